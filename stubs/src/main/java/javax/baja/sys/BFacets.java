/*
 * Stand-in for the station host, which is not to be had here.
 */
package javax.baja.sys;

import java.util.HashMap;
import java.util.Map;

public final class BFacets
{
  public static final String SHOW_SECONDS = "showSeconds";

  public static BFacets make(String key1, BObject value1, String key2, BObject value2)
  {
    BFacets f = new BFacets();
    f.map.put(key1, value1);
    f.map.put(key2, value2);
    return f;
  }

  public BObject get(String key) { return map.get(key); }

  private final Map<String, BObject> map = new HashMap<>();
}
