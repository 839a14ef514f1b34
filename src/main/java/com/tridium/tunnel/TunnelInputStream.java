/*
 * Adapts a BTunnelConnection to InputStream by forwarding every read and available() to it; the
 * single-byte read fills a reused one-byte buffer and returns the byte as 0 to 255 or the
 * connection's negative result.
 */
package com.tridium.tunnel;

import java.io.IOException;
import java.io.InputStream;

/**
 * TunnelInputStream.
 */
public class TunnelInputStream extends InputStream
{
  public TunnelInputStream(BTunnelConnection conn)
  {
    init();
    this.conn = conn;
  }

  public int available() throws IOException
  {
    return conn.bytesAvailable();
  }

  public int read() throws IOException
  {
    int r = conn.read(single, 0, 1);
    if (r < 0)
      return r;
    return single[0] & 0xFF;
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    return conn.read(b, off, len);
  }

  private final void init()
  {
    single = new byte[1];
  }

  byte[] single;
  BTunnelConnection conn;
}
