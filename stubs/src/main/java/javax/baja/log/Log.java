/*
 * Stand-in for the station host, which is not to be had here.
 */
package javax.baja.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named log printing to standard output; its trace only where the system
 * property "trace" is true.
 */
public final class Log
{
  public static Log getLog(String name) { return logs.computeIfAbsent(name, Log::new); }
  public static void deleteLog(String name) { logs.remove(name); }

  private Log(String name) { this.name = name; }

  public String getLogName() { return name; }
  public boolean isTraceOn() { return TRACE; }

  public void trace(String msg) { if (isTraceOn()) print("TRACE", msg); }
  public void message(String msg) { print("MESSAGE", msg); }
  public void error(String msg) { print("ERROR", msg); }
  public void error(String msg, Throwable e) { print("ERROR", msg + ": " + e); }

  private void print(String level, String msg) { System.out.println(level + " [" + name + "] " + msg); }

  private static final boolean TRACE = Boolean.getBoolean("trace");
  private static final Map<String, Log> logs = new ConcurrentHashMap<>();
  private final String name;
}
