/*
 * Stand-in for the station host, which is not to be had here.
 */
package javax.baja.sys;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Sys
{
  /**
   * This makes a new Type on each call, unlike the host's one Type per class, and getService
   * matches types by identity.
   */
  public static Type loadType(Class<?> cls) { return new Type(); }

  /**
   * The running service of that type, or null.
   */
  public static BIService getService(Type type)
  {
    for (BIService s : services)
      for (Type t : s.getServiceTypes())
        if (t == type) return s;
    return null;
  }

  static final List<BIService> services = new CopyOnWriteArrayList<>();
}
