/*
 * Stand-in for the station host and its serial ports, which are not to be had here.
 */
package javax.baja.serial;

public interface BISerialHelperParent
{
  public void reopenPort();
}
