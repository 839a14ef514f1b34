package com.tridium.tunnel;

import com.tridium.driver.util.DrByteArrayUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.baja.log.Log;
import javax.baja.serial.BISerialPort;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BSerialTunnelShare defines an entry under BSerialShare to support multiple tunnels
 *  to a shared serial port.
 */
public class BSerialTunnelShare extends BTunnel
  implements TunnelConst
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "identifier"
////////////////////////////////////////////////////////////////
  
  /*
   * identifier
   */
  public static final Property identifier = newProperty(Flags.READONLY, "none", null);
  
  /**
   * Get the identifier property.
   * identifier
   */
  public String getIdentifier() { return getString(identifier); }
  
  /**
   * Set the identifier property.
   * identifier
   */
  public void setIdentifier(String v) { setString(identifier, v, null); }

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
  public static final Type TYPE = Sys.loadType(BSerialTunnelShare.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
public static final BFacets showMilliSecs = 
  BFacets.make(BFacets.SHOW_SECONDS, BBoolean.TRUE, "showMilliseconds", BBoolean.TRUE);

/**
 * Created lazily by log(), because the identifier it is named from is not known until started().
 */
private Log log;                // log for this driver
/**
 * Also serves as the run flag for both pump threads; clearing it makes each loop stop at its next
 * check.
 */
private volatile boolean connected; // is the serial tunnel running
private OutputStream comPortOut;// serial port output stream
private InputStream comPortIn;  // serial port input stream
private ReadSerial rcvDriver;   // serial port to pipe, runnable
private Thread rcvThread;       // serial port to pipe thread
private WriteTunnel tunSndDriver;// pipe to tunnel connection, runnable
private Thread tunSndThread;    // pipe to tunnel connection thread
private PipedInputStream pipedInput;   // piped stream to tunnel
private PipedOutputStream pipedOutput; // piped stream to tunnel
/**
 * The 8000-byte buffer lets WriteTunnel read serial data in larger chunks than the pipe hands
 * over.
 */
private BufferedInputStream bufferedPipeIn;

public boolean isParentLegal(BComponent c) { return (c instanceof BISerialShare); }
private final BISerialShare getSerialShare() { return (BISerialShare)getParent(); }

/**
 * started
 */
public void started() throws Exception
{
  // The identifier has to be set before super.started(), because log() and the thread names are
  // built from it.
  setIdentifier(getSerialShare().getTunnelIdentifier());
  super.started();
}

/**
 * stopped
 */
public void stopped() throws Exception
{
  // Disconnect all active connections and stop piping.
  doDisconnectAll();
  super.stopped();
}

/**
 * If a tunnel is running, it is restarted so that its threads and log pick up the new identifier.
 */
public void tunnelIdChanged(String identifier)
{
  setIdentifier(identifier);
  if (connected)
  {
    stopSerialTunnel();
    startSerialTunnel();
  }
}

/**
 *  Read data from the tunnel connection and write it to the com port
 *  for as long as the connection stays up.
 */
public void service(BTunnelConnection tun) throws IOException
{
  // The buffer is 1024 bytes, but each read asks for at most 1000 of them.
  byte[] buf = new byte[1024];

  while (tun.isConnected())
  {
    // Read from the tunnel connection
    int n = tun.read(buf, 0, 1000);

    // A read of zero or less sends nothing to the port, and the loop asks again while the
    // connection stays up.
    if (n > 0)   // if there is something in the buffer then it is from TCP connection
    {
      log().trace(toDebugString("to Serial:   ", buf, n));
      // This happens when no port was opened for this connection; disconnecting ends the loop
      // rather than spinning on every read.
      if (comPortOut == null)
      {
        log().error("comPortOut is null");
        tun.disconnect();
      }
      else
        comPortOut.write(buf, 0, n);
    }
  }

}

/**
 * I don't care about this
 */
public void sessionClosed(BTunnelConnection session) { }


/**
 *  Does the traffic on this tunnel allow multiple simultaneous connections?
 *
 * @return false, because there is only one serial port share
 */
public boolean supportsConcurrentConnections()
{
  // Only one client at a time can own the shared port.
  return false;
}

/*
* BTunnel abstract - to keep track of connections, call these methods to add and
* remove them from the internal array of BTunnelConnections.
*/

/**
 * Called by BTunnel to add the connection to the internal array of connections.
 * Starts the serial tunnel threads.
 */
protected void addConnection(BTunnelConnection conn)
{
  // The connection is registered before the threads start, so WriteTunnel finds it in the
  // connection array at once.
  super.addConnection(conn);
  startSerialTunnel();
}

/**
 * Called by BTunnel to remove the connection from the internal array of connections.
 * Stops the serial tunnel threads.
 */
protected void removeConnection(BTunnelConnection conn)
{
  // The connection is removed before the threads are stopped, so no more serial data is written to
  // it.
  super.removeConnection(conn);
  stopSerialTunnel();
}


/*
************************ END of BTunnel abstract support *************************
*/

public Log log()
{
  if (log == null)
  {
    // The log name is Tunnel_ followed by the lowercased identifier, for example "Tunnel_com1".
    log = Log.getLog("Tunnel_"+getIdentifier().toLowerCase());
  }
  return log;
}

///////////////////////////////////////////////////////////////////////////////////
// open serial port, create two threads to make tunnel connection
///////////////////////////////////////////////////////////////////////////////////
public boolean startSerialTunnel()
{
  // A disabled tunnel counts as started, but no port is opened and no threads run.
  if (!getEnabled()) return true;

  log().trace("start()::thread="+Thread.currentThread().getName());
  try
  {
    log().trace("opening com port...");
    // The port is borrowed from the parent share, and stopSerialTunnel must hand it back with
    // releaseAccess.
    BISerialPort port = getSerialShare().accessPort(this);
    if (port == null) throw new Exception("Unable to access comm port.");

    comPortOut = port.getOutputStream();
    comPortIn = port.getInputStream();
    pipedInput = new PipedInputStream();
    // The pipe has to be connected before ReadSerial is built, because its constructor wraps
    // pipedOutput.
    pipedOutput = new PipedOutputStream(pipedInput);
    bufferedPipeIn = new BufferedInputStream(pipedInput, 8000);
    connected = true;
  }
  catch(Exception ex)
  {
    log().trace("SerialTunnel exception: " + ex);
    ex.printStackTrace();
    connected = false;
    return false;
  }
  // Allocate and start the read port driver thread.  Get bytes from the port's
  // inputStream and send them to the piped outputStream.
  rcvDriver = new ReadSerial();
  rcvThread = new Thread(rcvDriver, "tunPtoB." + getIdentifier());
  log().trace("SerialTunnel > starting ReadSerial");
  rcvThread.start();
  // The priority is set after start(), so the thread runs for a short time at whatever priority it
  // inherited.
  rcvThread.setPriority(Thread.NORM_PRIORITY);

  // allocate and start the write tunnel thread.  This will get bytes from the piped input
  // stream and send it to the active tunnel connections.
  tunSndDriver = new WriteTunnel();
  tunSndThread = new Thread(tunSndDriver, "tunBtoT." + getIdentifier());
  log().trace("WriteTunnel.start()");
  tunSndThread.start();
  tunSndThread.setPriority(Thread.NORM_PRIORITY);
  return true;
}

public void stopSerialTunnel()
{
  // This guard makes a second stop do nothing, so the port is never released twice.
  if (rcvDriver == null) return;
  log().trace("stop()::thread="+Thread.currentThread().getName());
  // The flag is cleared before the interrupts and stream closes, so that the exceptions these
  // cause in the threads are logged as a normal exit.
  connected = false;
  if (rcvDriver!=null)
    rcvThread.interrupt();

  if (tunSndDriver!=null)
    tunSndThread.interrupt();

  // The port is released before the pipe streams are closed, so a failure while closing cannot
  // keep it held.
  getSerialShare().releaseAccess(this);

  try
  {
    bufferedPipeIn.close();
    pipedOutput.close();
    pipedInput.close();
    bufferedPipeIn = null;
    pipedInput = null;
    pipedOutput = null;
  }
  catch(Exception ex)
  {
    log().error("SerialTunnel exception: " + ex);
    ex.printStackTrace();
  }
  // Both threads are waited for, so that neither acts on the streams or flag of a next session.
  try { rcvThread.join(); tunSndThread.join(); } catch (InterruptedException ignore) {}
  rcvDriver = null;
  tunSndDriver = null;
  comPortOut = null;
  comPortIn = null;
}


//////////////////////////////////////////////////////////////////////////
// generate trace message string
//////////////////////////////////////////////////////////////////////////
String toDebugString(String label, byte[] buf, int n)
{
  // The capacity allows about three characters per byte plus the label and timestamp; for n=10 it
  // reserves 60.
  StringBuffer sb = new StringBuffer(30 + (n * 3));

  sb.append(label).append(timeStamp());
  sb.append("|");
  sb.append(DrByteArrayUtil.toString(buf, n));

  return sb.toString();
}

public static String timeStamp()
{
  return BAbsTime.make(System.currentTimeMillis()).toTimeString(showMilliSecs);
}

/**
 *  READSERIAL class - handles data flow from serial port to piped output stream.
 */
class ReadSerial implements Runnable
{
  // Buffered piped output stream
  BufferedOutputStream bufferedPipeOut;

  /**
   * While the tunnel is still connected, read data from the
   * comPortIn stream into a buffer and then write it to the
   * buffered piped output stream.
   */
  public void run()
  {
    log().trace("ReadSerial.run()::thread="+Thread.currentThread().getName());
    byte[] buf = new byte[1024];
    int n = 0;

    while (connected)
    {
      try
      {
        n = comPortIn.read(buf); // block in here until data is available
      }
      catch(Exception ex)
      {
        // An exception while still connected is a real port failure, and it also stops the tunnel
        // by clearing the flag.
        if (connected )
        {
          //a real exception has occured
          log().error("ReadSerial.run()::thread="+Thread.currentThread().getName()+" Exception:"+ex);
          ex.printStackTrace();
          connected = false;
        }
        else
        {
          log().trace("exiting "+Thread.currentThread().getName()+"...");
        }
        break;
      }

      try
      {
        if (n > 0)
        {
          log().trace(toDebugString("from Serial: ", buf, n));
          // Data that arrives after disconnect is dropped and not pushed into a pipe that is
          // closing.
          if (connected)
            bufferedPipeOut.write(buf, 0, n);
          // always flush
          bufferedPipeOut.flush();
        }
      }
      catch (Exception ex)
      {
        log().error("ReadSerial.run()::thread="+Thread.currentThread().getName()+" Exception:"+ex);
        ex.printStackTrace();
      }
    } // while it is connected

    // close all streams at this end if the tunnel connection has been broken
    try
    {
      // Closing the write end gives WriteTunnel end of stream, so its blocked read returns.
      bufferedPipeOut.close();
      pipedOutput.close();
    }
    catch (Exception ex)
    {
      // nothing to do if closing fails
    }

    log().trace(Thread.currentThread().getName() + " is stopped!");
  }

  private final void initStreams()
  {
    // The buffer belongs to this thread only, and is flushed after each read so that small serial
    // frames are not held back.
    bufferedPipeOut = new BufferedOutputStream(pipedOutput, 8000);
  }

  ReadSerial()
  {
    initStreams();
  }
}

//////////////////////////////////////////////
// WriteTunnel - read data from piped input, write to tunnel connection
//////////////////////////////////////////////

class WriteTunnel implements Runnable
{
  public void run()
  {
    byte[] buf = new byte[1024];
    int n;

    while (connected)
    {
      try
      {
        // The read blocks until ReadSerial flushes, the pipe closes, or the thread is interrupted.
        n = bufferedPipeIn.read(buf);
      }
      catch(Exception ex)
      {
        if (connected==false)
        {
          // this is an expected exception - connection has been closed.
          log().trace("closing SerialTunnel WriteTunnel...");
        }
        else
        {
          log().error("Exception in SerialTunnel WriteTunnel in.read():"+ex);
          connected = false;
        }
        break; // get out of while (connected)
      }

      try
      {
        // Only -1 means end of stream; a read of zero bytes is passed on as an empty write.
        if (n != -1)
        {
          log().trace(toDebugString("to tunnel:   ", buf, n));

          // A fresh array is taken for each chunk, so connections added or removed between reads
          // are picked up.
          BTunnelConnection[] tun = getTunnelConnectionsArray();
          for (int i = 0; i < tun.length; i++)
          {
            if (connected)
              tun[i].write(buf, 0, n);
          }
        }
      } // try
      catch (Exception ex)
      {
        // A write failure on one connection is logged, and the loop goes on reading.
        log().error("WriteTunnel.run()while::thread="+Thread.currentThread().getName()+" Exception:"+ex);
      }
    } // while (connected)
    try
    {
      // These fields may already be null, because stopSerialTunnel clears them while this thread
      // is shutting down.
      if (bufferedPipeIn != null)
        bufferedPipeIn.close();
      if (pipedInput != null)
        pipedInput.close();
    }
    catch (IOException ex)
    {
      // there really isn't anything to do with this exception, so ignore it
    }
    log().trace(Thread.currentThread().getName() + " is stopped!");
  }

}

 private final void initFields()
{
  log = null;
  connected = false;
}

public BSerialTunnelShare()
{
  initFields();
}
}
