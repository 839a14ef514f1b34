/*
 * Stand-in for the station host, which is not to be had here.
 */
package javax.baja.user;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The service holding the station's users, as its children.
 */
public class BUserService extends BComponent implements BIService
{
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }
  public void serviceStarted() {}
  public void serviceStopped() {}

  public static final Type TYPE = Sys.loadType(BUserService.class);
}
