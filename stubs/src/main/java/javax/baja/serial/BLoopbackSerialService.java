/*
 * Stand-in for the station host and its serial ports, which are not to be had here.
 */
package javax.baja.serial;

import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

/**
 * The station's serial service, over ports with a loopback plug on them.
 */
public class BLoopbackSerialService extends BComponent implements BISerialService
{
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }
  public void serviceStarted() {}
  public void serviceStopped() {}

  public int getMinTimeout() { return 50; }
}
