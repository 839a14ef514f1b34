/*
 * Stand-in for the station host, which is not to be had here.
 */
package javax.baja.util;

import java.util.HexFormat;

public final class ByteArrayUtil
{
  public static String toHexString(byte[] b) { return toHexString(b, 0, b.length); }
  public static String toHexString(byte[] b, int off, int len) { return HexFormat.ofDelimiter(" ").formatHex(b, off, off + len); }
}
