/*
 * Stand-in for the station host, which is not to be had here.
 */
package javax.baja.sys;

public final class Flags
{
  public static final int READONLY = 1;
  public static final int TRANSIENT = 2;
  public static final int HIDDEN = 4;
  public static final int ASYNC = 16;
}
