/*
 * Drives the tunnel service through a raw socket: echo and test tunnels carrying data messages,
 * refusals of malformed or unauthorised hellos, pings and disconnects of idle connections, the
 * enabled and serverPort properties, and StreamTunnel, which reads and writes through
 * TunnelInputStream and TunnelOutputStream instead of whole messages.
 */
package com.tridium.tunnel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;

import org.junit.jupiter.api.Test;

class TunnelServiceTest extends StationTest
{
  /** Sends back, through the tunnel streams, the first five bytes it reads. */
  static class StreamTunnel extends BTunnel
  {
    public String getIdentifier() { return getName(); }
    public void sessionClosed(BTunnelConnection c) {}

    public void service(BTunnelConnection c) throws IOException
    {
      byte[] b = new byte[5];
      // readFully needs five bytes, so it reads across data messages; the test below sends three
      // bytes and then two.
      new DataInputStream(new TunnelInputStream(c)).readFully(b);
      TunnelOutputStream out = new TunnelOutputStream(c);
      out.write(b);
      out.flush();
    }
  }

  void build() { service.add("streams", new StreamTunnel()); }

  @Test
  void echoSendsEachDataMessageBack() throws Exception
  {
    Socket s = hello("echo");
    assertEquals(MSG_READY, expect(s));
    send(s, "hello".getBytes());
    assertArrayEquals("hello".getBytes(), data(s));
    send(s, "again!".getBytes());
    assertArrayEquals("again!".getBytes(), data(s));
    assertEquals(1, service.getConnections());
    disconnect(s);

    // a message out of step with the magic ends the connection
    s = hello("echo");
    assertEquals(MSG_READY, expect(s));
    // Four bytes that are not the magic, followed by a well-formed data message, get a disconnect
    // rather than an echo.
    s.getOutputStream().write(new byte[] { 'q', 'm', 'k', MSG_DATA, 0, 0, 0, 1, 'x' });
    assertEquals(MSG_DISCONNECT, expect(s));
  }

  @Test
  void testTunnelSendsTenPairsThenDisconnects() throws Exception
  {
    Socket s = hello("test");
    assertEquals(MSG_READY, expect(s));
    // The test tunnel sends the pairs (0,1) through (9,10), one per message, and each is echoed
    // back before the next is expected.
    for (int i = 0; i < 10; i++)
    {
      byte[] pair = data(s);
      assertArrayEquals(new byte[] { (byte)i, (byte)(i + 1) }, pair);
      send(s, pair);
    }
    assertEquals(MSG_DISCONNECT, expect(s));
  }

  @Test
  void refusals() throws Exception
  {
    Socket s = connect(9973);
    s.getOutputStream().write(new byte[] { 1, 2, 3, 4 });
    // Bytes other than the magic get no reply: the server just closes, so read returns -1.
    assertEquals(-1, s.getInputStream().read());

    s = connect(9973);
    send(s, MSG_DATA);
    assertEquals(MSG_EXPECTING_HELLO, expect(s));

    s = connect(9973);
    send(s, MSG_HELLO);
    s.getOutputStream().write(2);
    assertEquals(MSG_UNSUPPORTED_PROTOCOL_VERSION, expect(s));
    // After refusing version 2, the server sends one more byte, 1, which is the version hello
    // uses.
    assertEquals(1, s.getInputStream().read());

    // a user name longer than any is refused at its length
    s = connect(9973);
    send(s, MSG_HELLO);
    // Version 1, then a four-byte big-endian length of 0x7F000000, which is 2130706432 bytes, and
    // the server closes without a reply.
    s.getOutputStream().write(new byte[] { 1, 0x7F, 0, 0, 0 });
    assertEquals(-1, s.getInputStream().read());

    assertEquals(MSG_AUTH_FAIL, expect(hello(9973, 1, "admin", "wrong", "echo")));
    // guest sends the same password as admin's working hellos, so only the user differs.
    assertEquals(MSG_AUTH_FAIL, expect(hello(9973, 1, "guest", "", "echo")));
    assertEquals(MSG_UNKNOWN_TUNNEL, expect(hello("nowhere")));
  }

  @Test
  void pingConnectionsPingsAndDisconnectsIdleConnections() throws Exception
  {
    Socket s = hello("echo");
    assertEquals(MSG_READY, expect(s));
    waitFor(() -> service.getConnections() == 1);
    BTunnelConnection c = service.connections()[0];

    // A last write 16 seconds back is old enough for a ping, and a last read 61 seconds back is
    // old enough to be disconnected.
    c.setLastWrite(BAbsTime.make(System.currentTimeMillis() - 16000));
    service.pingConnections();
    assertEquals(MSG_PING, expect(s));

    c.setLastRead(BAbsTime.make(System.currentTimeMillis() - 61000));
    service.pingConnections();
    assertEquals(MSG_DISCONNECT, expect(s));
    waitFor(() -> service.getConnections() == 0);
  }

  @Test
  void enabledAndServerPort() throws Exception
  {
    assertEquals(MSG_READY, expect(hello("echo")));
    service.setEnabled(false);
    assertEquals(BStatus.disabled, service.getStatus());
    // Disabling stops the listener on 9973.
    waitFor(() -> refused(9973));

    service.setEnabled(true);
    service.setServerPort(9974);
    assertEquals(MSG_READY, expect(hello(9974, 1, "admin", "", "echo")));
    assertEquals(MSG_READY, expect(hello(9974, 1, "admin", "", "test")));
    assertEquals(BStatus.ok, service.getStatus());
  }

  @Test
  void tunnelStreamsCarryBytesBothWays() throws Exception
  {
    Socket s = hello("streams");
    assertEquals(MSG_READY, expect(s));
    send(s, "abc".getBytes());
    send(s, "de".getBytes());
    assertArrayEquals("abcde".getBytes(), data(s));
  }
}
