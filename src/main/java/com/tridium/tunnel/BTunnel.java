package com.tridium.tunnel;

import java.io.IOException;
import java.util.ArrayList;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTunnel is the base class of the tunnels that the tunnel service hands
 * its client connections to.  A started tunnel registers with the running
 * tunnel service under its identifier.
 */
public abstract class BTunnel extends BComponent
{

  /**
   * Whether the tunnel is enabled.
   */
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  public static final Property enabled = newProperty(0, true, null);

  /**
   * Number of open connections to this tunnel.
   */
  public int getConnections() { return getInt(connections); }
  public void setConnections(int v) { setInt(connections, v, null); }
  /**
   * Kept equal to the size of the connection list by addConnection and removeConnection.
   */
  public static final Property connections = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);

  /**
   * Disconnect all connections to this tunnel.
   */
  public void disconnectAll() { invoke(disconnectAll, null, null); }
  public static final Action disconnectAll = newAction(0, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTunnel.class);

////////////////////////////////////////////////////////////////
// Tunnel
////////////////////////////////////////////////////////////////

  /**
   * The name that clients ask for this tunnel by.
   */
  public abstract String getIdentifier();

  /**
   * Service the connection until it is closed.
   */
  public abstract void service(BTunnelConnection c) throws IOException;

  /**
   * Callback before closing the session.
   */
  public abstract void sessionClosed(BTunnelConnection c);

  public boolean supportsConcurrentConnections() { return false; }

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  public void started() throws Exception
  {
    super.started();
    // With no tunnel service running, the tunnel stays unregistered, and stopped and changed leave
    // it alone.
    service = (BTunnelService)Sys.getService(BTunnelService.TYPE);
    if (service != null)
      register();
  }

  public void stopped() throws Exception
  {
    if (service != null)
      service.unregister(this);
    // Cleared so that a property change after stopping does not register the tunnel again.
    service = null;
    super.stopped();
  }

  /**
   * A registered tunnel whose identifier changed registers again under the new one.
   */
  public void changed(Property p, Context c)
  {
    // Every property change comes here. Comparing with the identifier it registered under
    // re-registers only when the identifier really changed.
    if (service != null && !getIdentifier().equals(registeredId))
    {
      // Unregister before register records the new identifier.
      service.unregister(this);
      register();
    }
    super.changed(p, c);
  }

////////////////////////////////////////////////////////////////
// Connections
////////////////////////////////////////////////////////////////

  public void doDisconnectAll()
  {
    // Iterates a copy because each disconnect removes itself from the list. The lock is not held
    // while the sockets are closed.
    BTunnelConnection[] c = getTunnelConnectionsArray();
    for (int i = 0; i < c.length; i++)
      c[i].disconnect();
  }

  public BTunnelConnection[] getTunnelConnectionsArray()
  {
    synchronized(tunnelConnections)
    {
      return tunnelConnections.toArray(new BTunnelConnection[0]);
    }
  }

  protected void addConnection(BTunnelConnection c)
  {
    synchronized(tunnelConnections)
    {
      tunnelConnections.add(c);
      setConnections(tunnelConnections.size());
    }
  }

  protected void removeConnection(BTunnelConnection c)
  {
    synchronized(tunnelConnections)
    {
      tunnelConnections.remove(c);
      setConnections(tunnelConnections.size());
    }
  }

  private void register()
  {
    // Recorded before registering, because changed compares against it.
    registeredId = getIdentifier();
    service.register(this);
  }

  private final ArrayList<BTunnelConnection> tunnelConnections = new ArrayList<>();
  private BTunnelService service;
  private String registeredId;
}
