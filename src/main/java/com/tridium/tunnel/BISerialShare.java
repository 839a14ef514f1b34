/*
 * Declares a Baja interface type through which a BSerialTunnelShare obtains a serial port, hands
 * it back, and asks for a tunnel identifier.
 */
package com.tridium.tunnel;

import javax.baja.serial.BISerialPort;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface
  BISerialShare extends BInterface
{
  public static final Type TYPE = Sys.loadType(BISerialShare.class);

  abstract public BISerialPort accessPort(BSerialTunnelShare tunnelShare);

  abstract public void releaseAccess(BSerialTunnelShare tunnelShare);

  abstract public String getTunnelIdentifier() throws Exception;

}
