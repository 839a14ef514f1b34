/*
 * Stand-in for the station host, which is not to be had here.
 */
package javax.baja.sys;

public final class Property
{
  Property(Object defaultValue) { this.defaultValue = defaultValue; }

  final Object defaultValue;
}
