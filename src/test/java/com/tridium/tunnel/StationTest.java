package com.tridium.tunnel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.baja.serial.BLoopbackSerialService;
import javax.baja.sys.BComponent;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * A started station with a user service, a serial service and the tunnel
 * service on 9973 holding the echo and test tunnels; a plain socket plays
 * the remote client.
 */
abstract class StationTest implements TunnelConst
{
  final BComponent station = new BComponent();
  final BTunnelService service = new BTunnelService();
  private final List<Socket> sockets = new ArrayList<>();

  /** Components the test adds before the station starts. */
  void build() {}

  @BeforeEach
  void startStation() throws Exception
  {
    BUserService users = new BUserService();
    users.add("admin", new BUser("", true));
    users.add("guest", new BUser("", false));
    station.add("users", users);
    station.add("serial", new BLoopbackSerialService());
    service.add("echo", new BEchoTunnel());
    service.add("test", new BTestTunnel());
    station.add("service", service);
    // Added before start, so the test's components start with the station.
    build();
    station.start();
  }

  @AfterEach
  void stopStation() throws Exception
  {
    station.stop();
    for (Socket s : sockets) s.close();
    // The next test binds 9973 again, so wait until nothing listens there.
    waitFor(() -> refused(9973));
  }

  /** Whether nothing listens on the port: a closed server socket may take a moment to go. */
  static boolean refused(int port)
  {
    try (Socket s = new Socket("127.0.0.1", port)) { return false; }
    catch (IOException e) { return true; }
  }

  Socket connect(int port) throws Exception
  {
    // Retried for up to 5 s at 20 ms steps, since the service may not be listening yet just after
    // start.
    for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20))
    {
      try
      {
        Socket s = new Socket("127.0.0.1", port);
        // A missing reply fails the test after 10 s rather than hanging it.
        s.setSoTimeout(10000);
        // Kept so that stopStation closes it.
        sockets.add(s);
        return s;
      }
      catch (IOException e)
      {
        if (System.currentTimeMillis() > end) throw e;
      }
    }
  }

  Socket hello(int port, int version, String user, String password, String tunnel) throws Exception
  {
    Socket s = connect(port);
    DataOutputStream out = new DataOutputStream(s.getOutputStream());
    out.write(MAGIC);
    out.write(MSG_HELLO);
    // The version is one byte. Each text follows as a 4-byte big-endian length and its UTF-8
    // bytes, so "echo" is 0 0 0 4 'e' 'c' 'h' 'o'.
    out.write(version);
    for (String text : new String[] { user, password, tunnel })
    {
      out.writeInt(text.getBytes("UTF-8").length);
      out.write(text.getBytes("UTF-8"));
    }
    return s;
  }

  Socket hello(String tunnel) throws Exception { return hello(9973, 1, "admin", "", tunnel); }

  /** Asks to disconnect, is told so, and the service has no connections left. */
  void disconnect(Socket s) throws Exception
  {
    send(s, MSG_DISCONNECT);
    assertEquals(MSG_DISCONNECT, expect(s));
    // The connection count can drop just after the reply, so it is polled.
    waitFor(() -> service.getConnections() == 0);
  }

  /** The type of the next message, after its magic. */
  static int expect(Socket s) throws IOException
  {
    byte[] magic = new byte[4];
    new DataInputStream(s.getInputStream()).readFully(magic);
    assertArrayEquals(MAGIC, magic);
    // Gives -1 when the stream ends right after the magic.
    return s.getInputStream().read();
  }

  static void send(Socket s, int msg) throws IOException
  {
    s.getOutputStream().write(MAGIC);
    s.getOutputStream().write(msg);
  }

  static void send(Socket s, byte[] data) throws IOException
  {
    DataOutputStream out = new DataOutputStream(s.getOutputStream());
    // A data message is the magic, the type, a 4-byte length and that many bytes.
    send(s, MSG_DATA);
    out.writeInt(data.length);
    out.write(data);
  }

  /** The body of the next message, which must be a data message. */
  static byte[] data(Socket s) throws IOException
  {
    if (expect(s) != MSG_DATA) throw new IOException("not a data message");
    DataInputStream in = new DataInputStream(s.getInputStream());
    byte[] b = new byte[in.readInt()];
    in.readFully(b);
    return b;
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    // Checked every 20 ms, and fails once 5 s have passed.
    for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20))
      assertTrue(System.currentTimeMillis() < end, "timed out");
  }
}
