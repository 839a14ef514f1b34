package com.tridium.tunnel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

/**
 * BTunnelConnection is a client's session with a tunnel: it reads and
 * writes the tunnel messages on the client's socket.
 */
public class BTunnelConnection extends BComponent
  implements TunnelConst
{

  /**
   * When the connection was established.
   */
  public BAbsTime getEstablished() { return (BAbsTime)get(established); }
  public void setEstablished(BAbsTime v) { set(established, v, null); }
  public static final Property established = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.DEFAULT, null);

  /**
   * When a message was last read.
   */
  public BAbsTime getLastRead() { return (BAbsTime)get(lastRead); }
  public void setLastRead(BAbsTime v) { set(lastRead, v, null); }
  public static final Property lastRead = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.DEFAULT, null);

  /**
   * When a message was last written.
   */
  public BAbsTime getLastWrite() { return (BAbsTime)get(lastWrite); }
  public void setLastWrite(BAbsTime v) { set(lastWrite, v, null); }
  public static final Property lastWrite = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.DEFAULT, null);

  /**
   * The protocol version of the client's hello.
   */
  public int getProtocolVersion() { return getInt(protocolVersion); }
  public void setProtocolVersion(int v) { setInt(protocolVersion, v, null); }
  public static final Property protocolVersion = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);

  /**
   * The name of the authenticated user.
   */
  public String getUserName() { return getString(userName); }
  public void setUserName(String v) { setString(userName, v, null); }
  public static final Property userName = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);

  /**
   * The client's host.
   */
  public String getRemoteHost() { return getString(remoteHost); }
  public void setRemoteHost(String v) { setString(remoteHost, v, null); }
  public static final Property remoteHost = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTunnelConnection.class);

  public BTunnelConnection(BUser user, DataInputStream in, DataOutputStream out, Socket socket,
                           BTunnel tunnel, BTunnelService service)
  {
    this.in = in;
    this.out = out;
    this.socket = socket;
    this.tunnel = tunnel;
    this.service = service;
    // Starts connected; disconnect turns it false once and never back.
    connected = true;
  }

////////////////////////////////////////////////////////////////
// Read
////////////////////////////////////////////////////////////////

  /**
   * Read up to len bytes of the client's data messages, blocking until
   * some arrive.  The rest of a message is kept for the next read.
   * Returns -1 once disconnected.
   */
  public int read(byte[] b, int off, int len) throws IOException
  {
    try
    {
      // Headers are read until a data message arrives, and other types such as pings only refresh
      // lastRead. remaining carries a message across calls: a 10-byte message read with len 4
      // gives 4, 4, then 2.
      while (remaining <= 0)
      {
        // Checked before each header, so a disconnect from another thread ends the read before it
        // blocks on the socket again.
        if (!connected) return -1;
        int msg = TunnelUtils.readMessage(in, "server");
        setLastRead(Clock.time());
        if (msg == MSG_DATA)
          remaining = in.readInt();
        else if (msg == MSG_DISCONNECT || msg <= 0)  // disconnect or end of stream
        {
          disconnect();
          return -1;
        }
      }
      // Capped at the rest of the message, so the next header is never taken as data.
      int n = in.read(b, off, Math.min(len, remaining));
      if (n < 0)
      {
        disconnect();
        return -1;
      }
      remaining -= n;
      return n;
    }
    catch (IOException e)
    {
      disconnect();
      return -1;
    }
  }

  /**
   * Bytes of the current data message that can be read without blocking.
   */
  public int bytesAvailable() throws IOException
  {
    // available may count bytes past this message, so it is capped. Between messages this gives 0
    // even when a header is waiting.
    return remaining > 0 ? Math.min(remaining, in.available()) : 0;
  }

////////////////////////////////////////////////////////////////
// Write
////////////////////////////////////////////////////////////////

  /**
   * Write the bytes to the client as one data message.
   */
  public void write(byte[] b, int off, int len) throws IOException
  {
    // Locked on out so a ping from another thread cannot fall between this header and its body;
    // send locks the same object.
    synchronized(out)
    {
      out.write(MAGIC);
      out.write(MSG_DATA);
      out.writeInt(len);
      out.write(b, off, len);
      out.flush();
    }
    // Only a write that did not throw moves lastWrite.
    setLastWrite(Clock.time());
  }

  public void sendPing() throws IOException
  {
    send(MSG_PING);
    // A ping counts as a write, so it restarts the time since the last write.
    setLastWrite(Clock.time());
  }

  private void send(int msg) throws IOException
  {
    synchronized(out)
    {
      out.write(MAGIC);
      out.write(msg);
      out.flush();
    }
  }

////////////////////////////////////////////////////////////////
// Connection
////////////////////////////////////////////////////////////////

  public boolean isConnected() { return connected; }

  /**
   * Tell the client, close the socket, and leave the tunnel and the service.
   */
  public void disconnect()
  {
    // Test and clear under the lock, so only the first of several callers tears down and the rest
    // return at once.
    synchronized(this)
    {
      if (!connected) return;
      connected = false;
    }
    // The client is told before the socket closes. A failure on a dead socket is ignored so the
    // cleanup below still runs.
    try { send(MSG_DISCONNECT); } catch (IOException ignore) {}
    try { socket.close(); } catch (IOException ignore) {}
    tunnel.removeConnection(this);
    service.removeConnection(this);
    tunnel.sessionClosed(this);
  }

  private final DataInputStream in;
  private final DataOutputStream out;
  private final Socket socket;
  private final BTunnel tunnel;
  private final BTunnelService service;
  /**
   * Volatile because read and isConnected look at it without the lock.
   */
  private volatile boolean connected;
  private int remaining;
}
