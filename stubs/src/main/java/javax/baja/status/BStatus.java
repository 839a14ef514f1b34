/*
 * Stand-in for the station host, which is not to be had here.
 */
package javax.baja.status;

import javax.baja.sys.BValue;

public final class BStatus extends BValue
{
  /**
   * There are only three fixed statuses here, unlike the host's statuses, which are bits that
   * combine.
   */
  public static final BStatus ok = new BStatus("ok");
  public static final BStatus disabled = new BStatus("disabled");
  public static final BStatus fault = new BStatus("fault");

  private BStatus(String name) { this.name = name; }

  public String toString() { return name; }

  private final String name;
}
