/*
 * Stand-in for the station host, which is not to be had here.
 */
package javax.baja.sys;

public interface BInterface
{
}
