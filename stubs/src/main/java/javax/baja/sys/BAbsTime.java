/*
 * Stand-in for the station host, which is not to be had here.
 */
package javax.baja.sys;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class BAbsTime extends BValue
{
  public static final BAbsTime DEFAULT = new BAbsTime(0);

  public static BAbsTime make(long millis) { return new BAbsTime(millis); }

  private BAbsTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }

  /**
   * The time of day, to the second and millisecond where the facets ask for them.
   */
  public String toTimeString(BFacets facets)
  {
    String pattern = "HH:mm";
    if (facets.get(BFacets.SHOW_SECONDS) == BBoolean.TRUE) pattern += ":ss";
    if (facets.get("showMilliseconds") == BBoolean.TRUE) pattern += ".SSS";
    return new SimpleDateFormat(pattern).format(new Date(millis));
  }

  public boolean equals(Object o) { return o instanceof BAbsTime && ((BAbsTime)o).millis == millis; }
  public int hashCode() { return Long.hashCode(millis); }

  private final long millis;
}
