/*
 * Stand-in for the station host, which is not to be had here.
 */
package javax.baja.sys;

public final class BIcon
{
  public static BIcon std(String file) { return new BIcon(); }

  private BIcon() {}
}
