/*
 * Stand-in for the station host, which is not to be had here.
 */
package javax.baja.sys;

public final class Action
{
  Action(int flags) { this.flags = flags; }

  final int flags;
}
