/*
 * Checks that a loopback serial port can be tunnelled two ways: by a serial tunnel registered with
 * the tunnel service, and by a tunnel share that borrows the port of its parent BSerialShare.
 * build adds both before StationTest starts the station, and roundTrip sends two data messages and
 * expects each back unchanged. The tests also end the port's reader thread, rename the port and,
 * for the share, hold the port elsewhere.
 */
package com.tridium.tunnel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.Socket;

import javax.baja.serial.BISerialPort;

import org.junit.jupiter.api.Test;

class SerialTunnelTest extends StationTest
{
  final BSerialTunnel com1 = new BSerialTunnel();
  final BSerialShare share = new BSerialShare();
  final BSerialTunnelShare tunnelShare = new BSerialTunnelShare();

  void build()
  {
    com1.getSerialPortConfig().setPortName("COM1");
    service.add("com1", com1);
    share.getSerialPortConfig().setPortName("COM2");
    // Being a child of share lets BSerialShare.changed pass it a new port name, and lets it borrow
    // COM2 through accessPort.
    share.add("tunnel", tunnelShare);
    station.add("share", share);
  }

  /** Connects to the tunnel, and sends two texts through the port's loopback. */
  Socket roundTrip(String tunnel) throws Exception
  {
    Socket s = hello(tunnel);
    assertEquals(MSG_READY, expect(s));
    send(s, "one".getBytes());
    assertArrayEquals("one".getBytes(), data(s));
    send(s, "two".getBytes());
    assertArrayEquals("two".getBytes(), data(s));
    return s;
  }

  /** The port's reader thread fails to read, as on a fault of the port, and ends. */
  static void failRead(String thread) throws InterruptedException
  {
    // Interrupting the named thread and then joining it returns only once that reader has ended,
    // so the disconnect that follows meets a dead reader.
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().equals(thread)) { t.interrupt(); t.join(); }
  }

  @Test
  void serialTunnelBridgesItsPort() throws Exception
  {
    Socket s = roundTrip("COM1");
    // Only one client at a time: a second hello to the held port is refused as busy.
    assertEquals(MSG_TUNNEL_BUSY, expect(hello("COM1")));
    disconnect(s);
    disconnect(roundTrip("COM1"));
    s = roundTrip("COM1");
    failRead("tunPtoBCOM1");
    disconnect(s);
    disconnect(roundTrip("COM1"));

    com1.getSerialPortConfig().setPortName("COM3");
    assertEquals("COM3", com1.getIdentifier());
    assertEquals(MSG_UNKNOWN_TUNNEL, expect(hello("COM1")));
    roundTrip("COM3");
  }

  @Test
  void tunnelShareBorrowsTheSharesPort() throws Exception
  {
    disconnect(roundTrip("COM2"));
    disconnect(roundTrip("COM2"));
    Socket s = roundTrip("COM2");
    failRead("tunPtoB.COM2");
    disconnect(s);

    s = roundTrip("COM2");
    // The renamed share passes its new port name to tunnelShare, which registers under it while
    // the open session s keeps working.
    share.getSerialPortConfig().setPortName("COM4");
    assertEquals("COM4", tunnelShare.getIdentifier());
    assertEquals(MSG_UNKNOWN_TUNNEL, expect(hello("COM2")));
    send(s, "three".getBytes());
    assertArrayEquals("three".getBytes(), data(s));
    disconnect(s);

    // while another program holds the port, a connection is ended at its first data
    BISerialPort held = share.getSerialPortConfig().open("another program");
    s = hello("COM4");
    assertEquals(MSG_READY, expect(s));
    send(s, "four".getBytes());
    assertEquals(MSG_DISCONNECT, expect(s));
    waitFor(() -> service.getConnections() == 0);
    held.close();
    roundTrip("COM4");
  }
}
