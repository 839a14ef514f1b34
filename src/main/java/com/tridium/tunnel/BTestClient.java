package com.tridium.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ByteArrayUtil;
import javax.baja.util.IFuture;

/**
 *  Takes the role of a remote client for testing the tunnel activity.
 * <p> - Make socket connection
 * <p> - Send request for specified tunnel
 * <p> - Send txData, print rxData
 */
public class BTestClient extends BComponent
  implements TunnelConst
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "tunnelName"
////////////////////////////////////////////////////////////////
  
  /*
   * tunnelName
   */
  public static final Property tunnelName = newProperty(0, "test", null);
  
  /**
   * Get the tunnelName property.
   * tunnelName
   */
  public String getTunnelName() { return getString(tunnelName); }
  
  /**
   * Set the tunnelName property.
   * tunnelName
   */
  public void setTunnelName(String v) { setString(tunnelName, v, null); }

////////////////////////////////////////////////////////////////
// Property "tunnelServer"
////////////////////////////////////////////////////////////////
  
  /*
   * tunnelServer
   */
  public static final Property tunnelServer = newProperty(0, "127.0.0.1", null);
  
  /**
   * Get the tunnelServer property.
   * tunnelServer
   */
  public String getTunnelServer() { return getString(tunnelServer); }
  
  /**
   * Set the tunnelServer property.
   * tunnelServer
   */
  public void setTunnelServer(String v) { setString(tunnelServer, v, null); }

////////////////////////////////////////////////////////////////
// Property "tunnelUserName"
////////////////////////////////////////////////////////////////
  
  /*
   * tunnelUserName
   */
  public static final Property tunnelUserName = newProperty(0, "admin", null);
  
  /**
   * Get the tunnelUserName property.
   * tunnelUserName
   */
  public String getTunnelUserName() { return getString(tunnelUserName); }
  
  /**
   * Set the tunnelUserName property.
   * tunnelUserName
   */
  public void setTunnelUserName(String v) { setString(tunnelUserName, v, null); }

////////////////////////////////////////////////////////////////
// Property "tunnelPassword"
////////////////////////////////////////////////////////////////
  
  /*
   * tunnelPassword
   */
  public static final Property tunnelPassword = newProperty(0, "", null);
  
  /**
   * Get the tunnelPassword property.
   * tunnelPassword
   */
  public String getTunnelPassword() { return getString(tunnelPassword); }
  
  /**
   * Set the tunnelPassword property.
   * tunnelPassword
   */
  public void setTunnelPassword(String v) { setString(tunnelPassword, v, null); }

////////////////////////////////////////////////////////////////
// Property "lastRead"
////////////////////////////////////////////////////////////////
  
  /*
   * lastRead
   */
  public static final Property lastRead = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.DEFAULT, null);
  
  /**
   * Get the lastRead property.
   * lastRead
   */
  public BAbsTime getLastRead() { return (BAbsTime)get(lastRead); }
  
  /**
   * Set the lastRead property.
   * lastRead
   */
  public void setLastRead(BAbsTime v) { set(lastRead, v, null); }

////////////////////////////////////////////////////////////////
// Property "lastWrite"
////////////////////////////////////////////////////////////////
  
  /*
   * lastWrite
   */
  public static final Property lastWrite = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.DEFAULT, null);
  
  /**
   * Get the lastWrite property.
   * lastWrite
   */
  public BAbsTime getLastWrite() { return (BAbsTime)get(lastWrite); }
  
  /**
   * Set the lastWrite property.
   * lastWrite
   */
  public void setLastWrite(BAbsTime v) { set(lastWrite, v, null); }

////////////////////////////////////////////////////////////////
// Property "txData"
////////////////////////////////////////////////////////////////
  
  /*
   * txData
   */
  public static final Property txData = newProperty(0, "do do do de da da da", null);
  
  /**
   * Get the txData property.
   * txData
   */
  public String getTxData() { return getString(txData); }
  
  /**
   * Set the txData property.
   * txData
   */
  public void setTxData(String v) { setString(txData, v, null); }

////////////////////////////////////////////////////////////////
// Property "rxData"
////////////////////////////////////////////////////////////////
  
  /*
   * rxData
   */
  public static final Property rxData = newProperty(0, "", null);
  
  /**
   * Get the rxData property.
   * rxData
   */
  public String getRxData() { return getString(rxData); }
  
  /**
   * Set the rxData property.
   * rxData
   */
  public void setRxData(String v) { setString(rxData, v, null); }

////////////////////////////////////////////////////////////////
// Action "connect"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>connect</code> action.
   * @see #connect()
   */
  public static final Action connect = newAction(Flags.ASYNC, null);
  
  /**
   * Invoke the <code>connect</code> action.
   * @see #connect
   */
  public void connect() { invoke(connect, null, null); }

////////////////////////////////////////////////////////////////
// Action "sendData"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>sendData</code> action.
   * @see #sendData()
   */
  public static final Action sendData = newAction(Flags.ASYNC, null);
  
  /**
   * Invoke the <code>sendData</code> action.
   * @see #sendData
   */
  public void sendData() { invoke(sendData, null, null); }

////////////////////////////////////////////////////////////////
// Action "disconnect"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>disconnect</code> action.
   * @see #disconnect()
   */
  public static final Action disconnect = newAction(Flags.ASYNC, null);
  
  /**
   * Invoke the <code>disconnect</code> action.
   * @see #disconnect
   */
  public void disconnect() { invoke(disconnect, null, null); }

////////////////////////////////////////////////////////////////
// Action "pingConnections"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>pingConnections</code> action.
   * @see #pingConnections()
   */
  public static final Action pingConnections = newAction(Flags.HIDDEN | Flags.ASYNC, null);
  
  /**
   * Invoke the <code>pingConnections</code> action.
   * @see #pingConnections
   */
  public void pingConnections() { invoke(pingConnections, null, null); }

////////////////////////////////////////////////////////////////
// Type 
////////////////////////////////////////////////////////////////
  
  /**
   * Get the type.
   */
  
  public Type getType() { return TYPE; }
  /**
   * The type of this object.
   */
  public static final Type TYPE = Sys.loadType(BTestClient.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

private Object writeMutex;

private Clock.Ticket pingTicket;
/**
 * These are assigned by doConnect; until then doSendData, doDisconnect and sendPing have no stream
 * to write to.
 */
DataInputStream in;
DataOutputStream out;

public void changed(Property p, Context cx)
{
  // Editing txData while connected sends it at once; before any connect, out is null and nothing
  // is sent.
  if (p == txData && out != null)
  {
    doSendData();
  }
}

public void doConnect()
{
  System.out.println("doConnect()");
  Socket sock = null;
  try
  {
    int msgType = 0;
    boolean quit = false;
    // The server port is fixed at 9973, and only the host comes from tunnelServer.
    sock = new Socket(InetAddress.getByName(getTunnelServer()), 9973);
    in = new DataInputStream(sock.getInputStream());
    out = new DataOutputStream(sock.getOutputStream());
    // write client hello magic cookie

    out.write(MAGIC);

    //and now the data
    out.write(MSG_HELLO);
    // The hello message is MAGIC, MSG_HELLO, version 1, then user name, password and tunnel name,
    // each sent as a 4-byte length followed by UTF-8 bytes.
    out.write(1); // protocol version

    byte[] buf = getTunnelUserName().getBytes("UTF-8");
    out.writeInt(buf.length);
    out.write(buf);
    buf = getTunnelPassword().getBytes("UTF-8");
    out.writeInt(buf.length);
    out.write(buf);

    String name = getTunnelName();
    System.out.println("requesting tunnel: " + name);
    buf = name.getBytes("UTF-8");
    out.writeInt(buf.length);
    out.write(buf);

  //////////////////////////
  // listen for server responses...
  // exit conditions: disconnect or tunnel busy or illegal message
  // hand bytes off to TunnelUtils.readMessage
  //////////////////////////
    while (msgType != MSG_DISCONNECT && msgType != MSG_TUNNEL_BUSY && !quit)
    {
      // The loop stops after a disconnect, a busy reply, or an unrecognised type, which
      // sets quit.
      msgType = TunnelUtils.readMessage(in, "client");
      setLastRead(Clock.time());
      System.out.println("doConnect() 9");
      switch( msgType )
      {
        case MSG_UNKNOWN_TUNNEL:
          System.out.println("MSG_UNKNOWN_TUNNEL");
          break;
        case MSG_TUNNEL_BUSY:
          System.out.println("MSG_TUNNEL_BUSY");
          break;
        case MSG_AUTH_FAIL:
          System.out.println("MSG_AUTH_FAIL");
          break;
        case MSG_DATA:
          System.out.println("MSG_DATA");
          // A data message carries a 4-byte length, then that many bytes, which are decoded with
          // the default charset.
          int length = in.readInt();
          System.out.println("rec length="+length);
          buf = readData(in, length);
          setRxData(new String(buf));
          System.out.println("***************");
          // This prints the same text that was just stored in rxData.
          System.out.println(new String(buf));
          break;
        case MSG_DISCONNECT:
          System.out.println("MSG_DISCONNECT");
          stopPing();
          break;
        case MSG_READY:
          System.out.println("MSG_READY");
          // Pinging begins only after MSG_READY, and startPing ignores repeated ready messages.
          startPing();
          break;
        case MSG_PING:
          System.out.println("MSG_PING");
        break;
        case MSG_HELLO:
          System.out.println("MSG_HELLO");
          break;
        case MSG_EXPECTING_HELLO:
          System.out.println("MSG_EXPECTING_HELLO");
          break;
        case MSG_UNSUPPORTED_PROTOCOL_VERSION:
          System.out.println("MSG_UNSUPPORTED_PROTOCOL_VERSION");
          break;
        default:
          System.out.println("received message type illegal: " + msgType);
          try
          {
            // This drains at most 1024 bytes, and only if any are waiting.
            byte[] junkBytes = new byte[1024];
            if (in.available() > 0)
            {
              in.read(junkBytes);
              System.out.println("junkBytes:" + ByteArrayUtil.toHexString(junkBytes));
            }
          }
          catch (SocketException ex)
          {
            System.out.println("no msgType match 1: " + ex);
            quit = true;
            break;
          }
          catch (Exception ex)
          {
            System.out.println("n0 msgTypeMatch 2:" + ex);
            ex.printStackTrace();
          }
          quit = true;
          break;
      }

      try
      {
        // The half-second pause after each message sets a lower limit on how fast responses are
        // processed.
        Thread.sleep(500);
      }
      catch (Exception ex)
      {
        System.out.println("thread sleep exception:" + ex);
        quit = true;
        break;
      }
    } // while receiving bytes from server
    System.out.println("closing socket");
    sock.close();
    // Stopping the ping is required on every exit path so the periodic timer is not left writing
    // to a closed socket.
    stopPing();
  }
  catch (Exception ex)
  {
    System.out.println("doConnect exception:" + ex);
    ex.printStackTrace();
    try { if (sock != null) sock.close(); } catch (IOException ignore) {}
    stopPing();
  }
}

/**
 *  Read length bytes of message data, growing the buffer as the bytes arrive.
 */
private static byte[] readData(DataInputStream in, int length) throws IOException
{
  // A negative length from the wire is refused here before any buffer is sized from it.
  if (length < 0) throw new IOException("invalid data length: " + length);
  // The first allocation is capped at 1024 bytes, so a huge claimed length only costs memory as
  // bytes actually arrive.
  ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(length, 1024));
  byte[] chunk = new byte[1024];
  while (bytes.size() < length)
  {
    // Each read asks only for the bytes still missing, so nothing from the next message is taken.
    int n = in.read(chunk, 0, Math.min(chunk.length, length - bytes.size()));
    // The stream closed before the declared length was reached.
    if (n < 0) throw new EOFException();
    bytes.write(chunk, 0, n);
  }
  return bytes.toByteArray();
}

/**
 *  Send the txData...
 */
public void doSendData()
{
  System.out.println("doSendData()");
  if (out == null) return;
  try
  {
    // Sends, pings and disconnects share this lock, so their MAGIC, type and payload bytes never
    // interleave on the socket.
    synchronized(writeMutex)
    {
      out.write(MAGIC);   // magic cookie
      out.write(MSG_DATA);

      String dataToSend = getTxData();
      // Text starting with "&" is sent as it is; any other text gets a trailing newline, so "abc"
      // goes out as 4 bytes.
      if (!dataToSend.startsWith("&"))
        dataToSend += '\n'; // regular data ends with newline char

      // Encode string into bytes using the default charset
      byte[] bytes = dataToSend.getBytes();
      // write number of bytes of data, then the data
      out.writeInt(bytes.length);
      out.write(bytes, 0, bytes.length);

      System.out.println("   length="+bytes.length);
      // This prints the array reference, not its contents.
      System.out.println("   data  ="+bytes);
      setLastWrite(Clock.time());
      out.flush();
    }
  }
  catch (IOException ex)
  {
    // remote client has disconnected.  quit.
    disconnect();
  }
}

/**
 * Send a disconnect message to the other side...
 */
public void doDisconnect()
{
  try
  {
    synchronized(writeMutex)
    {
      out.write(MAGIC);   // magic cookie
      out.write(MSG_DISCONNECT);
      out.flush();
    }
  }
  catch (Exception ex)
  {
    System.out.println(ex);
    ex.printStackTrace();
  }
  stopPing();
}

////////////////////////////////////////////////////////////////
// Invokes
////////////////////////////////////////////////////////////////

public IFuture post(final Action a, final BValue arg, final Context cx)
{
  // Connect runs on its own thread, because doConnect blocks in its read loop for the whole
  // session.
  if (a == connect)
  {
    new Thread()
    {
      public final void run()
      {
        doConnect();
      }
    }.start();
    return null;
  }
  else
    return super.post(a, arg, cx);
}

/*
************************ PING SUPPORT *************************
*/

protected void startPing()
{
  System.out.println("startPing()");
  if (pingTicket != null) return;
  // The ping check runs every 15 s and only schedules once; stopPing must clear the ticket before
  // it can be scheduled again.
  pingTicket = Clock.schedulePeriodically(this, BRelTime.make(15000L), pingConnections, null);
}

protected void stopPing()
{
  System.out.println("stopPing()");
  if (pingTicket == null) return;
  pingTicket.cancel();
  pingTicket = null;
}

/**
 * Disconnects an idle connection, otherwise sends a ping if nothing
 * has been written recently.
 */
public void doPingConnections()
{
  System.out.println("doPingConnections()");
  long now = System.currentTimeMillis();

  // The connection is dropped after 60 s with nothing read; otherwise a ping is sent after 15 s
  // with nothing written.
  if (getLastRead().getMillis() + 60000L < now)
  {
    System.out.println("Disconnecting idle connection ");
    disconnect();
  }
  else
  {
    if (getLastWrite().getMillis() + 15000L < now)
    {
      sendPing();
    }
  }
}

void sendPing()
{
  System.out.println("sendPing()");
  try
  {
    synchronized(writeMutex)
    {
      out.write(MAGIC);   // magic cookie
      out.write(MSG_PING);
      // Recording the write time here means the next ping is not due for another 15 s.
      setLastWrite(Clock.time());
      out.flush();
    }
  }
  catch (IOException ex)
  {
    // remote client has disconnected.  quit.
    disconnect();
  }
}

private final void initFields()
{
  writeMutex = new Object();
}

public BTestClient()
{
  initFields();
}
}
