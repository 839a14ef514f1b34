/*
 * Stand-in for the station host, which is not to be had here.
 */
package javax.baja.sys;

public final class BBoolean extends BObject
{
  public static final BBoolean TRUE = new BBoolean();

  private BBoolean() {}
}
