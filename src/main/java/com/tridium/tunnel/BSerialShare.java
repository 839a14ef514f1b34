package com.tridium.tunnel;

import javax.baja.serial.BISerialPort;
import javax.baja.serial.BSerialHelper;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSerialShare owns a serial port and lends it to its BSerialTunnelShare
 * children, one at a time.
 */
public class BSerialShare extends BComponent
  implements BISerialShare
{

  public BSerialHelper getSerialPortConfig() { return (BSerialHelper)get(serialPortConfig); }
  public void setSerialPortConfig(BSerialHelper v) { set(serialPortConfig, v, null); }
  public static final Property serialPortConfig = newProperty(0, new BSerialHelper(), null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialShare.class);

////////////////////////////////////////////////////////////////
// BISerialShare
////////////////////////////////////////////////////////////////

  /**
   * Open the port for the tunnel share, or null while another share holds it.
   */
  public synchronized BISerialPort accessPort(BSerialTunnelShare tunnelShare)
  {
    // A second share gets null at once rather than waiting, so the port is lent to one holder at a
    // time.
    if (holder != null) return null;
    try
    {
      // The port is opened anew for each access and closed on release, so it is held only while a
      // share uses it.
      port = getSerialPortConfig().open("SerialShare");
    }
    catch (Exception e)
    {
      System.out.println(getName() + ": " + e);
      // A failed open leaves holder null, so a later access tries to open the port again.
      return null;
    }
    holder = tunnelShare;
    return port;
  }

  /**
   * Take the port back from the tunnel share and close it.
   */
  public synchronized void releaseAccess(BSerialTunnelShare tunnelShare)
  {
    // A release from a share that does not hold the port is ignored, so it cannot close another
    // holder's port.
    if (holder != tunnelShare) return;
    holder = null;
    port.close();
    port = null;
  }

  public String getTunnelIdentifier()
  {
    return getSerialPortConfig().getPortName();
  }

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  /**
   * A new port name is the new identifier of the tunnel shares.
   */
  public void changed(Property p, Context c)
  {
    if (p == BSerialHelper.portName)
    {
      BComponent[] kids = getChildren();
      for (int i = 0; i < kids.length; i++)
        if (kids[i] instanceof BSerialTunnelShare)
          ((BSerialTunnelShare)kids[i]).tunnelIdChanged(getTunnelIdentifier());
    }
    super.changed(p, c);
  }

  private BSerialTunnelShare holder;
  private BISerialPort port;
}
