/*
 * Stand-in for the station host, which is not to be had here.
 */
package javax.baja.sys;

public interface Context
{
  /** The context of values being read back from the saved station. */
  public static final Context decoding = new Context() {};
}
