/*
 * Stand-in for the station host, which is not to be had here.
 */
package javax.baja.naming;

public final class SlotPath
{
  /**
   * The text with each escape, a $ and two hex digits, back to its character.
   */
  public static String unescape(String s)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      if (s.charAt(i) == '$' && i + 2 < s.length())
      {
        sb.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
      }
      else
        sb.append(s.charAt(i));
    }
    return sb.toString();
  }
}
