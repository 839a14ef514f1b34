/*
 * Stand-in for the station host, which is not to be had here.
 */
package com.tridium.driver.util;

public final class DrByteArrayUtil
{
  /** The text of the first n bytes. */
  public static String toString(byte[] b, int n) { return new String(b, 0, n); }
}
