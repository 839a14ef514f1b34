package com.tridium.tunnel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.Socket;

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

  @Test
  void serialTunnelBridgesItsPort() throws Exception
  {
    Socket s = roundTrip("COM1");
    assertEquals(MSG_TUNNEL_BUSY, expect(hello("COM1")));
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

    share.getSerialPortConfig().setPortName("COM4");
    assertEquals("COM4", tunnelShare.getIdentifier());
    assertEquals(MSG_UNKNOWN_TUNNEL, expect(hello("COM2")));
    roundTrip("COM4");
  }
}
