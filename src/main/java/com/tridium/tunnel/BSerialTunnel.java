/*
 * Bridges tunnel connections and one serial port, one connection at a time. Adding a connection
 * opens the port and starts two threads: one copies port input into an in-memory pipe, the other
 * drains the pipe and writes to every tunnel connection, while service() writes connection data
 * straight to the port. Removing the connection, closing the session or stopping the component
 * runs stopSerialTunnel, which clears the shared volatile connected flag, closes the streams and
 * joins both threads. Traffic can be traced in hex, with debugBytes marking each change of
 * direction.
 */
package com.tridium.tunnel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.baja.log.Log;
import javax.baja.serial.BISerialHelperParent;
import javax.baja.serial.BISerialPort;
import javax.baja.serial.BISerialService;
import javax.baja.serial.BSerialHelper;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ByteArrayUtil;

/**
* Passes data between tunnel connections and a
* serial port.  Used for accessing serial networks
* using an IP tunnel.
*/
public class BSerialTunnel
    extends BTunnel
    implements TunnelConst, BISerialHelperParent
{
////////////////////////////////////////////////////////////////
//region Property
////////////////////////////////////////////////////////////////

  public String getIdentifier() { return getString(identifier); }
  public void setIdentifier(String v) { setString(identifier, v, null);}
  public static final Property identifier = newProperty(Flags.READONLY, "none", null);

  public BSerialHelper getSerialPortConfig() { return (BSerialHelper)get(serialPortConfig); }
  public void setSerialPortConfig(BSerialHelper v) { set(serialPortConfig, v, null); }
  public static final Property serialPortConfig = newProperty(0, new BSerialHelper(), null);

//endregion Property

////////////////////////////////////////////////////////////////
//region Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }  
  public static final Type TYPE = Sys.loadType(BSerialTunnel.class);

////////////////////////////////////////////////////////////////
//region Fields
////////////////////////////////////////////////////////////////

  // data direction markers used in the trace output
  private static boolean IN_FROM_TUNNEL_OUT_TO_COMM;
  /**
   * The static block at the end sets these, comm-to-tunnel to true and tunnel-to-comm to false.
   */
  private static boolean IN_FROM_COMM_OUT_TO_TUNNEL;

  /**
   * Both threads and service() write newDirection before tracing, and debugBytes compares it with
   * oldDirection to spot a change of direction.
   */
  boolean newDirection;
  boolean oldDirection;
  
    /**
     * Both directions start as tunnel-to-comm, so the first outgoing trace line gets no marker.
     */
    private final void initFields()
    {
        newDirection = IN_FROM_TUNNEL_OUT_TO_COMM;
        oldDirection = IN_FROM_TUNNEL_OUT_TO_COMM;
        log = null;
        connected = false;
    }
    
    private Log           log;
    /**
     * Volatile because the two worker threads and the stopping thread all read or write it, and
     * every loop exits on it.
     */
    private volatile boolean connected;
    private BISerialPort    comm;
    private InputStream   comPortIn;
    private OutputStream  comPortOut;

    /**
     * Set by startSerialTunnel and cleared at the end of stopSerialTunnel; a null rcvDriver means
     * no session is running.
     */
    private ReadDataFromComPortDriver rcvDriver;
    private Thread rcvThread;
    private SendDataToTunnelDriver    tunSndDriver;
    private Thread    tunSndThread;

    /**
     * The pipe carries serial input from the reader thread to the sender thread; the input end is
     * buffered with 8000 bytes.
     */
    private PipedInputStream pipedInput;
    private PipedOutputStream pipedOutput;
    private BufferedInputStream bufferedPipeIn;

//endregion Fields 

////////////////////////////////////////////////////////////////
//region Construction
////////////////////////////////////////////////////////////////
    public BSerialTunnel() {
        super();
        this.initFields();
    }
////////////////////////////////////////////////////////////////
//region Lifecycle
////////////////////////////////////////////////////////////////

  public void started()
    throws Exception
  {
    // Registers this tunnel as the helper's parent, then names the tunnel after the configured
    // port, before the base class starts.
    getSerialPortConfig().setSerialHelperParent(this);     
    setIdentifier(getSerialPortConfig().getPortName());
    super.started();
  }

  public void stopped()
    throws Exception
  { 
      // Any running session is torn down before the base class stops.
      this.doDisconnectAll(); 
      super.stopped(); 
  }

  /**
   * Callback when a property value has changed.
   */
  public void changed(Property property, Context context)
  {
    // Changes delivered while decoding are skipped, so only later edits reset the identifier or
    // the log.
    if (context != Context.decoding)
    {
        // Keeps the read-only identifier in step with the configured port name.
        if(property==BSerialHelper.portName) {
            this.setIdentifier(this.getSerialPortConfig().getPortName());
        } else if(property==identifier) {
            String oldName = "none";
            // Dropping the cached log makes the next log() call fetch a log named after the new
            // identifier.
            if(log != null) {
                Log.deleteLog(log.getLogName());
                this.log = null;
                this.log().trace("changed name from "+oldName);
            }
        }
    }
    // The base class is notified in every case, decoding included.
    super.changed(property, context);
  }

//endregion Lifecycle

////////////////////////////////////////////////////////////////
//region Server Session
////////////////////////////////////////////////////////////////

    /**
     * Service the connection until the connection
     * is closed.
     */
    public void service(BTunnelConnection c)
            throws IOException
    {
        // The buffer holds 1024 bytes, but each read asks for at most 1000.
        byte[] buf = new byte[1024];
        while(c.isConnected()) {
            // Reads that return 0 or less send nothing, and the loop only ends once the connection
            // reports it is closed.
            int n = c.read(buf, 0, 1000);
            if (n > 0) {
                newDirection = IN_FROM_TUNNEL_OUT_TO_COMM;
                try {
                    // Tracing is wrapped so a RuntimeException while formatting does not stop data
                    // reaching the port.
                    if (log().isTraceOn())
                        log().trace("snd:"+debugBytes(ByteArrayUtil.toHexString(buf, 0, n)));
                } catch(RuntimeException nullpa) {/* ignore for now */}
                // comPortOut is null when the port failed to open, the tunnel is disabled, or the
                // session was stopped; the connection is then dropped, which ends the loop.
                if(comPortOut != null)
                    this.comPortOut.write(buf, 0, n);
                else {
                    log().error("comPortOut is null");
                    c.disconnect();
                }
            }
        }
    }

  /**
   * Returns the hex text unchanged while the direction is unchanged; on a change it prefixes a
   * newline and "<" for comm-to-tunnel or ">" for tunnel-to-comm, then records the new direction.
   * Example: after outgoing bytes, incoming 0304 traces as "rcv:" then a new line "<0304".
   */
  public String debugBytes(String debugInfo)
  {
      StringBuffer sb = new StringBuffer();
      if(newDirection==oldDirection) sb.append(debugInfo);
      else {
          if(newDirection==IN_FROM_COMM_OUT_TO_TUNNEL) sb.append("\n<"+debugInfo);
          else sb.append("\n>"+debugInfo);
          this.oldDirection = newDirection;
      }
      return sb.toString();
  }

  /**
   * Callback before closing the session.
   */
  public void sessionClosed(BTunnelConnection c)
  {
    // stopSerialTunnel returns early if removeConnection already stopped the session, because
    // rcvDriver is then null.
    doDisconnectAll();
  }

  /**
   * By default the serial tunnel does not support concurrent session.
   */
  public boolean supportsConcurrentConnections()
  {
    // The port is opened per connection in addConnection, so only one tunnel connection is allowed
    // at a time.
    return false;
  }


  /**
   * Callback after adding first connection
   */
  protected void addConnection(BTunnelConnection c)
  {
      // The base class records the connection before the port is opened and the threads start.
      super.addConnection(c);
      // The result is ignored; if opening fails, comPortOut stays null and service() drops the
      // connection.
      this.startSerialTunnel();
  }

  /**
   * Callback after removing connection.
   */
  protected void removeConnection(BTunnelConnection c)
  {
      super.removeConnection(c);
      this.stopSerialTunnel();
  }

  /**
   * Required by BISerialHelperParent; does nothing here.
   */
  public final void reopenPort() {/* implemented to meet interface BISerialHelperParent */}

//endregion Server Session

////////////////////////////////////////////////////////////////
//region Serial Tunnel
////////////////////////////////////////////////////////////////

  class ReadDataFromComPortDriver
    implements Runnable
  {
    /**
     * Built in the constructor around pipedOutput, so a driver must be created only after
     * startSerialTunnel has made the pipe.
     */
    BufferedOutputStream bufferedPipeOut;

    private final void initFields()
    {
        bufferedPipeOut = new BufferedOutputStream(pipedOutput, 8000);
    }

    ReadDataFromComPortDriver() 
     {
         super();
         this.initFields();
     }

    public void run()
    {
      log().trace("ReadDataFromComPortDriver.run()::thread="+Thread.currentThread().getName());

      byte[] buf = new byte[1024];
      while(connected) {
        int n = 0;
        try {
          // Reads with the receive timeout set in startSerialTunnel, then the loop rechecks
          // connected.
          n = comPortIn.read(buf);
        }
        catch(Exception rcvE)
        {
          // A failure while still connected is logged and clears connected so the sender thread
          // exits too; after a stop, the closed streams cause it and the thread exits quietly.
          if(connected) {
            log().error("ReadDataFromComPortDriver.run()::thread="+Thread.currentThread().getName()+" Exception:"+rcvE);
            rcvE.printStackTrace();
              connected = false;
            break;
          } else {
              log().trace("exiting "+Thread.currentThread().getName()+"...");
            break;// exit while( true )
          }
        }
        try {
          if (n > 0) {
              log().trace(Thread.currentThread().getName()+" comm input: "+n+" bytes");
              newDirection = IN_FROM_COMM_OUT_TO_TUNNEL;
              try {
                if(n > 0 && log().isTraceOn())
                  log().trace("rcv:"+debugBytes(ByteArrayUtil.toHexString(buf, 0, n)));
              } catch(RuntimeException nullpa) {/* ignore for now */}
              // Checked again so no bytes go into the pipe once a stop has begun.
              if(connected)
                bufferedPipeOut.write(buf, 0, n);
              // Flushing at once pushes the bytes into the pipe instead of waiting for the
              // 8000-byte buffer to fill.
              bufferedPipeOut.flush();
          }
        }
        catch(Exception rcvE)
        {
          log().error("ReadDataFromComPortDriver.run()::thread="+Thread.currentThread().getName()+" Exception:"+rcvE);
            rcvE.printStackTrace();
        }
      }
      try {
        bufferedPipeOut.close();
        // Closing the writing end lets reads on the pipe's input side see end of stream.
        pipedOutput.close();
      } catch(Exception closeE) {}
      log().trace(Thread.currentThread().getName()+" is stopped!");
    }
  }

  /**
   * Drains the pipe and writes each chunk to every tunnel connection, exiting when connected is
   * cleared or a read fails.
   */
  class SendDataToTunnelDriver
    implements Runnable
  {
    public void run()
    {
        byte[] buf = new byte[1024];
        while(connected) {
        int n;
            try{ n = bufferedPipeIn.read(buf); } catch(Exception e)
            {
                if(connected)
                {
                    log().error("Exception in SerialTunnel SendDataToTunnelDriver in.read():"+e);
                    connected = false;
                    break;
                }
                else
                {
                    log().trace("closing SerialTunnel SendDataToTunnelDriver...");
                    break;
                }
            }

            try {
                // -1 means the pipe has reached end of stream; the loop goes back to the connected
                // check instead of writing.
                if (n == -1)
                    continue;

                // The connection list is fetched again on every pass, so the writes follow the
                // connections current at that moment.
                BTunnelConnection[] tcArray = getTunnelConnectionsArray();

                for(int i=0; i < tcArray.length; i++)
                {
                    if(connected)
                        tcArray[i].write(buf, 0, n);
                }
            } catch(Exception rcvE) {
                log().error("SendDataToTunnelDriver.run()while::thread="+Thread.currentThread().getName()+" Exception:"+rcvE);
            }
        }
        try {
            // Null checks are needed because stopSerialTunnel may already have closed and nulled
            // these fields.
            if(bufferedPipeIn != null)
                bufferedPipeIn.close();
            if(pipedInput != null)
                pipedInput.close();
        } catch(IOException iOE) {}
        log().trace(Thread.currentThread().getName()+" is stopped!");
    }
  }

  /////////////////////////////////////////////////////////////////////////
  // Public
  /////////////////////////////////////////////////////////////////////////

  public Log log()
  {
    if(log==null)
      log  = Log.getLog("Tunnel_"+getIdentifier().toLowerCase());
    return log;
  }


  /**
   * Open the com port from the serial port config and
   * start the threads moving data to and from it.
   */
  public boolean startSerialTunnel()
  {
    // A disabled tunnel reports success without opening the port, leaving comPortOut null.
    if(!getEnabled()) return true;

    log().trace("start()::thread="+Thread.currentThread().getName());


    try
    {
      log().trace("opening com port...");
      comm = getSerialPortConfig().open("SerialTunnel");

      BISerialService serialService = (BISerialService)Sys.getService(BISerialService.TYPE);
      // The receive timeout comes from the serial service's minimum timeout.
      comm.enableReceiveTimeout(serialService.getMinTimeout());
      comPortIn = comm.getInputStream();
      comPortOut = comm.getOutputStream();

    // The pipe must exist before ReadDataFromComPortDriver is constructed, because its constructor
    // wraps pipedOutput.
    pipedInput = new PipedInputStream();
    pipedOutput = new PipedOutputStream(pipedInput);
    bufferedPipeIn = new BufferedInputStream(pipedInput, 8000);

      // connected is set only after every stream exists, so the threads never start with missing
      // streams.
      connected = true;
    }
    catch(Exception e)
    {
        // On failure no threads start, the port streams are nulled and false is returned.
        log().trace("SerialTunnel exception: "+e);
      e.printStackTrace();
      connected = false;
      comPortIn = null;
      comPortOut = null;
      return false;
    }

    rcvDriver = new ReadDataFromComPortDriver();
    // Thread names add the identifier, e.g. "tunPtoBCOM1" for the reader.
    rcvThread = new Thread(rcvDriver,"tunPtoB"+getIdentifier());
    log().trace("SerialTunnel > starting ReadDataFromComPortDriver");
    rcvThread.start();
    rcvThread.setPriority(Thread.NORM_PRIORITY);

    tunSndDriver = new SendDataToTunnelDriver();
    tunSndThread = new Thread(tunSndDriver,"tunBtoT"+getIdentifier());
    log().trace("SendDataToTunnelDriver.start()");
    tunSndThread.start();
    tunSndThread.setPriority(Thread.NORM_PRIORITY);

    return true;
  }

  /**
   * Gracefully exit the thread.
   */

  public void stopSerialTunnel()
  {
        // Returns early if no session was started or it was already stopped.
        if(rcvDriver == null) return;
        log().trace("stop()::thread="+Thread.currentThread().getName());

    // Clearing the flag first makes the workers' catch blocks take the quiet exit path when their
    // streams close.
    connected = false;

    if(rcvDriver != null) {
        rcvThread.interrupt();
    }
    if(tunSndDriver != null) {
        tunSndThread.interrupt();
    }
    try {
      // Closing the streams unblocks reads the worker threads may be waiting in.
      bufferedPipeIn.close();
      pipedOutput.close();
      pipedInput.close();
      comPortIn.close();
      comPortOut.close();
      comm.close();

        bufferedPipeIn = null;
        pipedInput = null;
        pipedOutput = null;
        comPortIn=null;
        comPortOut=null;
        comm=null;
      } catch(Exception eClose){
        log().error("SerialTunnel exception: "+eClose);
        eClose.printStackTrace();
    }
    // Both threads are waited for, so that neither acts on the streams or flag of a next session.
    try { rcvThread.join(); tunSndThread.join(); } catch (InterruptedException ignore) {}
    // Clearing the drivers marks the session stopped for the next early-return check.
    rcvDriver = null;
    tunSndDriver = null;
  }

//endregion Serial Tunnel 

////////////////////////////////////////////////////////////////
//region Miscellaneous
////////////////////////////////////////////////////////////////
  static
  {
        // These values make the two direction markers distinct, so debugBytes can tell the
        // directions apart.
        IN_FROM_COMM_OUT_TO_TUNNEL = true;
        IN_FROM_TUNNEL_OUT_TO_COMM = false;
    }

//endregion Miscellaneous
}
