/*
 * Collects writes in memory and sends the buffered bytes to the connection only on flush, then
 * empties the buffer.
 */
package com.tridium.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * TunnelOutputStream.
 */
public class TunnelOutputStream extends ByteArrayOutputStream
{
  public TunnelOutputStream(BTunnelConnection conn)
  {
    this.conn = conn;
  }

  public void flush() throws IOException
  {
    conn.write(buf, 0, count);
    count = 0;
  }

  BTunnelConnection conn;
}
