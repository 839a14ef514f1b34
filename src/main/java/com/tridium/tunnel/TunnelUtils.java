/*
 * Reads a message header by checking four bytes against MAGIC, throwing an IOException that names
 * who on a mismatch or early end, then returns the next message byte, or -1 at end of stream.
 */
package com.tridium.tunnel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Class to read a tunnel message.
 */
public class TunnelUtils implements TunnelConst
{

  public static int readMessage(DataInputStream in, String who) throws IOException
  {
    int msg = 0;
    try
    {
      // read magic
      if (in.read() != MAGIC[0] ||
          in.read() != MAGIC[1] ||
          in.read() != MAGIC[2] ||
          in.read() != MAGIC[3]) throw new IOException(who + ": Invalid magic");

      msg = in.read();
      switch (msg)
      {
        case MSG_DATA:
          break;
      }
    }
    catch (IOException e)
    {
      throw e;
    }
    return msg;
  }
}
