/*
 * Stand-in for the station host, which is not to be had here.
 */
package javax.baja.status;

public interface BIStatus
{
  public BStatus getStatus();
}
