/*
 * Stand-in for the station host and its serial ports, which are not to be had here.
 */
package javax.baja.serial;

import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BISerialService extends BIService
{
  public static final Type TYPE = Sys.loadType(BISerialService.class);

  /** The shortest receive timeout of the ports, in milliseconds. */
  public int getMinTimeout();
}
