/*
 * Stand-in for the station host, which is not to be had here.
 */
package javax.baja.sys;

/**
 * The type of a class, one per class: services are found by it.
 */
public final class Type
{
  Type() {}
}
