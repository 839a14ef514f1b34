/*
 * Runs a TCP listener that checks each caller's handshake and credentials and attaches the socket
 * to a registered BTunnel. The Server thread accepts sockets and passes them one at a time through
 * a single-slot handoff guarded by mutex to ServiceThreads, which run process on them. process
 * reads magic, hello, version and three length-prefixed strings, authenticates, looks up the
 * tunnel, checks permissions and busy state, registers a BTunnelConnection in sessions and the
 * tunnel, then runs the tunnel on that thread. While at least one session exists, a 15 s ticket
 * fires pingConnections, whose work runs on the queue started in started().
 */
package com.tridium.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.AuthenticateUtil;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.IFuture;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * BTunnelService manages client connections.
 */
public class BTunnelService extends BComponent
  implements BIService, BIStatus, TunnelConst
{

  /**
   * Whether the tunnel service is enabled.
   */
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  /**
   * Defaults to true; a change outside decoding restarts the listener through changed, and when
   * false startServer only marks the status disabled.
   */
  public static final Property enabled = newProperty(0, true, null);

  /**
   * The port the tunneling server listens on.
   */
  public int getServerPort() { return getInt(serverPort); }
  public void setServerPort(int v) { setInt(serverPort, v, null); }
  /**
   * Read by the Server thread only when it creates its ServerSocket, so a new value takes effect
   * through the restart done in changed.
   */
  public static final Property serverPort = newProperty(0, 9973, null);

  /**
   * Service status
   */
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }
  /**
   * Set to disabled by startServer, and to ok or fault by the Server thread depending on whether
   * the ServerSocket could be created.
   */
  public static final Property status = newProperty(67, BStatus.ok, null);

  /**
   * Number of tunnel connections.
   */
  public int getConnections() { return getInt(connections); }
  public void setConnections(int v) { setInt(connections, v, null); }
  /**
   * Mirrors the size of sessions; kept up to date by addConnection and removeConnection.
   */
  public static final Property connections = newProperty(67, 0, null);

  /**
   * Ping all tunnel connections
   */
  public void pingConnections() { invoke(pingConnections, null, null); }
  /**
   * Fired every 15 s by the ticket from startPing; the handler only queues the real work on the
   * async worker.
   */
  public static final Action pingConnections = newAction(Flags.HIDDEN | Flags.ASYNC, null);

////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  static final BIcon icon = BIcon.std("cloud.png");

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }
  public void serviceStarted() throws Exception {}
  public void serviceStopped() throws Exception {}

  /**
   * @inheritDoc
   */
  public void started() throws Exception
  {
    super.started();
    // The worker must be started before any postAsync call, or that call throws
    // NotRunningException.
    workQueue.start("Tunnel.Async");
    startServer();
  }

  /**
   * Stop server
   */
  public void stopped() throws Exception
  {
    super.stopped();
    // The listener is stopped before the worker, and once the worker is stopped postAsync throws
    // NotRunningException.
    stopServer();
    workQueue.stop();
  }

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  /**
   * @inheritDoc
   */
  public void changed(Property p, Context c)
  {
    // Values applied while decoding do not restart anything; started() starts the server once the
    // component runs.
    if(c != Context.decoding)
    {
      if ((p == enabled) || (p == serverPort))
      {
        // startServer returns early while alive is set, so stopServer must clear it first for the
        // new settings to be used.
        stopServer();
        startServer();
      }
    }
    super.changed(p, c);
  }

////////////////////////////////////////////////////////////////
// pingConnections
////////////////////////////////////////////////////////////////

  /**
   * Action handler: pings the connections on the async worker.
   */
  public void doPingConnections()
  {
    // Throws NotRunningException instead of queuing if the worker is not running.
    postAsync(
      new Runnable()
      {
        public final void run()
        {
          implPingConnections();
        }
      }
    );
  }

  public void implPingConnections()
  {
    // Works on a copy taken under the sessions lock, so the table can change while connections are
    // pinged or disconnected.
    BTunnelConnection[] conns = connections();
    for(int i = conns.length; --i >= 0;)
    {
      long now = System.currentTimeMillis();
      BTunnelConnection t = conns[i];

      if (t.isConnected())
      {
        BAbsTime lastRead = t.getLastRead();
        BAbsTime lastWrite = t.getLastWrite();
        // The idle-read rule wins: with a last read 61 s ago the connection is dropped; with a
        // read 5 s ago and a write 20 s ago it is pinged; with both recent nothing happens.
        if ((lastRead.getMillis() + 60000) < now)
        {
          log.message("Disconnecting idle connection " + SlotPath.unescape(t.toPathString()));
          t.disconnect();
        }
        else if ((lastWrite.getMillis() + 15000) < now)
        {
          try
          {
            t.sendPing();
          }
          catch (Exception e)
          {
            // A failure on a connection that has meanwhile disconnected is not logged.
            if (t.isConnected())
              log.error("While pinging " + SlotPath.unescape(t.toPathString()));
          }
        }
      }
    }
  }

////////////////////////////////////////////////////////////////
// Workers
////////////////////////////////////////////////////////////////

  /**
   * Posts a request to the async worker, if running. Executes
   * in the same order it was posted in.
   */
  public final IFuture postAsync(Runnable r)
  {
    if (!workQueue.isRunning())
      throw new NotRunningException();

    ((Queue)workQueue.getTodo()).enqueue(r);
    // Always returns null, so callers get no future to wait on.
    return null;
  }

////////////////////////////////////////////////////////////////
// Internal
////////////////////////////////////////////////////////////////

  protected BTunnelConnection[] connections()
  {
    synchronized(sessions)
    {
      // Size and enumeration are both taken under the lock, so the array holds exactly the
      // sessions present at that moment.
      int s = sessions.size();
      BTunnelConnection[] conns = new BTunnelConnection[s];
      Enumeration e = sessions.elements();
      for(int i = 0; i < s ; ++i)
        conns[i] = (BTunnelConnection)e.nextElement();
      return conns;
    }
  }

  protected void process(Socket socket)
  {
    DataInputStream in = null;
    DataOutputStream out = null;
    BTunnelConnection conn = null;
    // Declared outside the try because conn and tunnel are still used when the tunnel is run after
    // the handshake.
    BTunnel tunnel = null;
    try
    {
      // Captured before the handshake, so the established time is when processing of the socket
      // began.
      BAbsTime time = Clock.time();
      byte[] magic = new byte[4];
      // May do a reverse lookup; the name is used in logs and stored as the connection's remote
      // host.
      String callerHost = socket.getInetAddress().getHostName();
      // a caller has a minute to send its hello
      socket.setSoTimeout(60000);
      in = new DataInputStream(socket.getInputStream());
      out = new DataOutputStream(socket.getOutputStream());
      // read magic number
      in.readFully(magic);
      // A bad magic closes the socket without any reply.
      if (magic[0] != MAGIC[0] || magic[1] != MAGIC[1]
       || magic[2] != MAGIC[2] || magic[3] != MAGIC[3])
      {
        log.error("Invalid magic from " + callerHost);
        in.close();
        out.close();
        socket.close();
        return;
      }
      // read hello message
      int msg = in.read();
      // in.read returns -1 at end of stream, which is also reported as an invalid hello.
      if (msg != MSG_HELLO)
      {
        log.error("Invalid hello from " + callerHost + ": " + msg);
        out.write(MAGIC);
        out.write(MSG_EXPECTING_HELLO);
        in.close();
        out.close();
        socket.close();
        return;
      }
      // read protocol version
      int version = in.read();
      // Only version 1 is accepted; the rejection reply carries the supported version 1.
      if (version != 1)
      {
        log.error("Unsupported protocol version from " + callerHost
                  + ": " + version);
        out.write(MAGIC);
        out.write(MSG_UNSUPPORTED_PROTOCOL_VERSION);
        out.write(1);
        in.close();
        out.close();
        socket.close();
        return;
      }
      // read user
      String user = readString(in);
      // Only the user name is logged, never the password.
      log.trace(callerHost + " user: " + user);

      // read password
      String pass = readString(in);

      // read tunnel to connect to
      String tunnelName = readString(in);
      log.trace(callerHost + " requesting tunnel: " + tunnelName);
      // Once the three strings are read the timeout is cleared, so idleness is then handled by the
      // 60 s read check in implPingConnections.
      socket.setSoTimeout(0);
      BUser bUser = null;
      try
      {
        // An exception from authentication is treated the same as a null user and answered with
        // MSG_AUTH_FAIL.
        bUser = getUser(user, pass);
      }
      catch (Exception e)
      {

        log.error("Authentication failure for user "
                  + user + " from caller " + callerHost, e);
      }
      if (bUser == null)
      {
        out.write(MAGIC);
        out.write(MSG_AUTH_FAIL);
        in.close();
        out.close();
        socket.close();
        return;
      }
      // check tunnel exists
      tunnel = (BTunnel)tunnels.get(tunnelName);
      // Tunnels are looked up by the name sent in the hello, which must match an identifier given
      // to register.
      if (tunnel == null)
      {
        log.error(callerHost + " requested unknown tunnel >" + tunnelName + '<');
        out.write(MAGIC);
        out.write(MSG_UNKNOWN_TUNNEL);
        in.close();
        out.close();
        socket.close();
        return;
      }

      // check admin write
      if(!tunnel.getPermissions(bUser).hasAdminWrite())
      {
        // The user must have admin write on the tunnel itself; otherwise the reply is the same
        // MSG_AUTH_FAIL as bad credentials.
        log.error(user + " does not have admin write permission for tunnel " + tunnelName);
        out.write(MAGIC);
        out.write(MSG_AUTH_FAIL);
        in.close();
        out.close();
        socket.close();
        return;
      }

      // check concurrent connections
      if (!tunnel.supportsConcurrentConnections() && tunnel.getConnections() > 0)
      {
        // Busy is only reported for tunnels without concurrent support that already have a
        // connection.
        out.write(MAGIC);
        out.write(MSG_TUNNEL_BUSY);
        in.close();
        out.close();
        socket.close();
        return;
      }

      // send ready
      out.write(MAGIC);
      out.write(MSG_READY);
      // Flushed so the caller sees READY before the tunnel starts exchanging data.
      out.flush();
      // If stopServer ran during the handshake, the caller is told to disconnect right after
      // READY.
      if (!alive)
      {
        out.write(MAGIC);
        out.write(MSG_DISCONNECT);
        in.close();
        out.close();
        socket.close();
        return;
      }

      // create connection
      conn = new BTunnelConnection(bUser, in, out, socket, tunnel, this);
      conn.setEstablished(time);
      conn.setProtocolVersion(version);
      conn.setUserName(user);
      conn.setRemoteHost(callerHost);
      // Last read and write are set to now so the idle checks in implPingConnections count from
      // connection time.
      conn.setLastRead(Clock.time());
      conn.setLastWrite(Clock.time());
      // add connection
      synchronized(sessions)
      {
        // addConnection takes the same lock again, which Java allows for the same thread.
        addConnection(conn);
      }

      tunnel.addConnection(conn);
    }
    catch (Exception e)
    {
      // Any failure here, including a read timeout during the hello or a string length rejected by
      // readString, just closes the socket and is logged only at trace level.
      log.trace("Processing hello");
      try { socket.close(); } catch (Exception ignore) {}
      return;
    }

    // run tunnel
    try
    {
      // Runs on this ServiceThread until the tunnel returns; while it is busy, enqueue starts
      // another thread for the next caller.
      tunnel.service(conn);
    }
    catch (Exception e)
    {
      log.error(tunnel.getIdentifier(), e);
    }
  }

  protected void register(BTunnel tunnel)
  {
    String id = tunnel.getIdentifier();
    if (tunnels.get(id) != null)
      throw new IllegalArgumentException(id + " already in use.");
    // Identifiers are unique: a second tunnel with the same identifier is rejected above instead
    // of replacing the first.
    tunnels.put(id, tunnel);
  }

  protected void startPing()
  {
    if (pingTicket != null)
      return;
    // The 15 s period matches the 15 s write threshold in implPingConnections; a non-null ticket
    // prevents scheduling twice.
    pingTicket = Clock.schedulePeriodically(this, BRelTime.make(15000L), pingConnections, null);
  }

  protected void startServer()
  {
    if (alive) return;
    if (!getEnabled())
    {
      this.setStatus(BStatus.disabled);
    }
    else
    {
      this.setStatus(BStatus.ok);
      // alive is set before the thread starts so its run loop condition holds from the first
      // check.
      alive = true;
      server = new Server();
      server.start();
    }
  }

  protected void stopPing()
  {
    if (pingTicket == null)
      return;
    pingTicket.cancel();
    pingTicket = null;
  }

  protected void stopServer()
  {
    // Clearing alive ends the Server loop and the wait loops in enqueue and dequeue, and notifyAll
    // wakes any thread waiting in them.
    alive = false;
    synchronized(mutex)
    {
      mutex.notifyAll();
    }
    // Closing the ServerSocket makes a blocked accept throw, which the Server thread does not log
    // once alive is false.
    if (server != null)
      server.close();
    // Clearing server also ends the old thread through its server == this check, so a restart gets
    // a new thread.
    server = null;
  }

  protected void unregister(BTunnel tunnel)
  {
    // Removes the entry whose value is this tunnel, whatever its identifier.
    tunnels.values().remove(tunnel);
  }

////////////////////////////////////////////////////////////////
// Management
////////////////////////////////////////////////////////////////

  /**
   * Add a tunnel connection.
   */
  void addConnection(BTunnelConnection c)
  {
    synchronized(sessions)
    {
      // Each connection is stored keyed by itself, so the table acts as a set.
      sessions.put(c, c);
      setConnections(sessions.size());
      // The first connection starts the ping ticket and removing the last one stops it.
      if (sessions.size() == 1)
        startPing();
    }
  }

  /**
   * Remove a tunnel connection.
   */
  void removeConnection(BTunnelConnection c)
  {
    synchronized(sessions)
    {
      sessions.remove(c);
      setConnections(sessions.size());
      if (sessions.size() == 0)
        stopPing();
    }
  }

////////////////////////////////////////////////////////////////
// Threads
////////////////////////////////////////////////////////////////

  private class ServiceThread extends Thread
  {
    public ServiceThread()
    {
      super("Tunnel Service Thread");
    }

    public void run()
    {
      // dequeue returns null when another thread is already waiting or the server stopped with an
      // empty slot; either way this thread ends.
      while(true)
      {
        Socket s = dequeue();
        if (s == null) break;
        process(s);
      }
    }
  }

  private class Server extends Thread
  {
    public Server()
    {
      super("Tunnel Server");
    }

    public void close()
    {
      if (srvr != null)
      {
        try { srvr.close(); } catch (Exception ignore) {}
        srvr = null;
      }
    }

    public void run()
    {
      // The server == this check stops an old thread once stopServer or a restart has replaced it.
      while(alive && server == this)
      {
        try
        {
          // create socket
          if (srvr == null)
          {
            // The port is read only when the socket is created, so a port change needs the restart
            // done in changed.
            int port = getServerPort();
            srvr = new ServerSocket(port);
            log.trace("Tunnel server started on port " + port);
          }
          setStatus(BStatus.ok);
        }
        catch (Exception e)
        {
          // A bind failure marks the service faulted and stops the listener; nothing retries until
          // enabled or the port changes or the service restarts.
          setStatus(BStatus.fault);
          log.error("Cannot create server socket", e);
          alive = false;
          // wake up servicer thread
          synchronized(mutex)
          {
            mutex.notifyAll();
          }
          server = null;
          return;
        }

        try
        {
          Socket socket = srvr.accept();
          try { socket.setTcpNoDelay(true); } catch (Exception ignore) {}
          log.trace("Request received: " + socket.getInetAddress().getHostAddress());
          // Blocks until the handoff slot is free, so at most one accepted socket waits for a
          // service thread.
          enqueue(socket);
        }
        catch (Exception e)
        {
          // Exceptions caused by stopServer closing the socket are expected and not logged.
          if (alive && server == this)
            log.error("Server socket accept", e);
        }
      }
      log.trace("Tunnel server stopped.");
    }

    /**
     * Created and used by this thread, but closed from stopServer through close().
     */
    ServerSocket srvr;
  }

  ////////////////////////////////////////////////////////////////
  // Queue
  ////////////////////////////////////////////////////////////////

  private final Socket dequeue()
  {
    synchronized(mutex)
    {
      // If a thread is already waiting, this one gets null and exits, so at most one idle service
      // thread exists.
      if (threadAvailable) return null;
      threadAvailable = true;
      while(alive)
      {
        if (socket != null) break;
        try { mutex.wait(); } catch (Exception ignore) {}
      }
      Socket s = socket;
      socket = null;
      // The slot is emptied and the waiting flag cleared before notifyAll, so an enqueue blocked
      // on a full slot can proceed.
      threadAvailable = false;
      mutex.notifyAll();
      return s;
    }
  }

  private final void enqueue(Socket s)
  {
    synchronized(mutex)
    {
      // Waits while the slot still holds a socket not yet taken by a service thread.
      while(alive)
      {
        if (socket == null) break;
        try { mutex.wait(); } catch (Exception ignore) {}
      }
      socket = s;
      // Example: the first caller finds no waiting thread and starts one; after process returns,
      // that thread waits in dequeue and serves the next caller, but while it is inside
      // tunnel.service a new caller starts another thread.
      if (threadAvailable)
        mutex.notifyAll();
      else
        new ServiceThread().start();
    }
  }

  private final BUser getUser(String user, String pass) throws Exception
  {
    // Credentials are checked against the running user service found through Sys.getService.
    return AuthenticateUtil.authenticateUsernameAndPassword(user, pass, (BUserService)Sys.getService(BUserService.TYPE), null);
  }

  private final String readString(DataInputStream in) throws IOException
  {
    int len = in.readInt();
    // The length is a 4-byte int that must be between 0 and 65535.
    if (len < 0 || len > 65535) throw new IOException("Invalid string length: " + len);
    if (len == 0) return "";
    // grow the buffer only as bytes actually arrive
    byte[] chunk = new byte[Math.min(len, 1024)];
    ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
    int remaining = len;
    while (remaining > 0)
    {
      int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
      // A stream that ends before the declared length is reached fails with EOFException.
      if (n < 0) throw new EOFException();
      buf.write(chunk, 0, n);
      remaining -= n;
    }
    // The collected bytes are decoded as UTF-8, as the hello format in TunnelConst describes.
    return buf.toString("UTF-8");
  }

  private final void init()
  {
    alive = false;
    mutex = new Object();
    sessions = new Hashtable();
    threadAvailable = false;
    tunnels = new Hashtable();

    // create worker
    workQueue = new Worker(new Queue(100));
  }

  public BTunnelService() { init(); }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private Server server;
  /**
   * Guards socket and threadAvailable, and is also notified by stopServer to wake waiting threads.
   */
  private Object mutex;
  /**
   * Single-slot handoff from the Server thread to a service thread; null when empty.
   */
  private Socket socket;
  /**
   * True while a service thread is waiting in dequeue for the next socket.
   */
  private boolean threadAvailable;
  /**
   * Active connections, each keyed by itself; guarded by its own lock.
   */
  private Hashtable sessions;
  /**
   * Registered tunnels keyed by identifier, filled by register and looked up by process.
   */
  private Hashtable tunnels;
  /**
   * Set by startServer and cleared by stopServer or a bind failure; read by the Server, service
   * and caller threads.
   */
  private boolean alive;
  private Worker workQueue;
  /**
   * Non-null only while the periodic ping is scheduled.
   */
  private Clock.Ticket pingTicket;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static Log log = Log.getLog("tunnel");

  public static final Type TYPE = Sys.loadType(BTunnelService.class);
  public Type getType() { return TYPE; }
}
