/*
 * Stand-in for a serial port device, which is not to be had here: a port with a loopback
 * plug on it, so that what is written to it is read back from it.
 */
package javax.baja.serial;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class LoopbackPort implements BISerialPort
{
  static BISerialPort open(String name, String owner) throws IOException
  {
    String holder = owners.putIfAbsent(name, owner);
    if (holder != null) throw new IOException(name + " is in use by " + holder);
    return new LoopbackPort(name);
  }

  private LoopbackPort(String name) { this.name = name; }

  public InputStream getInputStream() { return in; }
  public OutputStream getOutputStream() { return out; }
  public synchronized void enableReceiveTimeout(int millis) { timeout = millis; }

  /**
   * Close the port, ending a read in progress.
   */
  public synchronized void close()
  {
    if (closed) return;
    closed = true;
    owners.remove(name);
    notifyAll();
  }

  /**
   * Wait for bytes to read: 0 of them once the receive timeout passes; an exception
   * once the port is closed or the reading thread interrupted.
   */
  private synchronized int read(byte[] b, int off, int len) throws IOException
  {
    long end = System.currentTimeMillis() + timeout;
    while (received.size() == 0)
    {
      if (closed) throw new IOException(name + " is closed");
      long wait = end - System.currentTimeMillis();
      if (timeout > 0 && wait <= 0) return 0;
      try { wait(timeout > 0 ? wait : 0); }
      catch (InterruptedException e) { throw new InterruptedIOException(); }
    }
    byte[] all = received.toByteArray();
    int n = Math.min(len, all.length);
    System.arraycopy(all, 0, b, off, n);
    received.reset();
    received.write(all, n, all.length - n);
    return n;
  }

  private synchronized void write(byte[] b, int off, int len) throws IOException
  {
    if (closed) throw new IOException(name + " is closed");
    received.write(b, off, len);
    notifyAll();
  }

  private final InputStream in = new InputStream()
  {
    public int read() throws IOException
    {
      byte[] b = new byte[1];
      return read(b, 0, 1) > 0 ? b[0] & 0xFF : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException { return LoopbackPort.this.read(b, off, len); }
  };

  private final OutputStream out = new OutputStream()
  {
    public void write(int b) throws IOException { write(new byte[] { (byte)b }, 0, 1); }
    public void write(byte[] b, int off, int len) throws IOException { LoopbackPort.this.write(b, off, len); }
  };

  private static final Map<String, String> owners = new ConcurrentHashMap<>();
  private final String name;
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();
  private int timeout;
  private boolean closed;
}
