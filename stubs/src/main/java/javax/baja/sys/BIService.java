/*
 * Stand-in for the station host, which is not to be had here.
 */
package javax.baja.sys;

/**
 * A component that the host finds by its service types while it runs.
 */
public interface BIService
{
  public Type[] getServiceTypes();
  public void serviceStarted() throws Exception;
  public void serviceStopped() throws Exception;
}
