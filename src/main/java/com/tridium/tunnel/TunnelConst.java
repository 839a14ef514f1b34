package com.tridium.tunnel;

/**
 * TunnelConst
 */
public interface TunnelConst
{

  /**
   * Every message in either direction starts with these four bytes, followed by one message code
   * byte. A rejected hello is answered with this prefix and a code below.
   */
  public static final byte[] MAGIC =
      new byte[] { (byte)0x7F, 'q', 'm' , 'k' };

  /**
   * Data communication.
   */
  public static final int MSG_DATA = 11;

  /**
   * Hello for caller request, followed by the protocol version byte,
   * then the user name, the password and the tunnel name, each as a
   * 32-bit int length followed by the UTF-8 bytes of the string.
   */
  public static final int MSG_HELLO = 13;

  /**
   * Ready for remote request.
   */
  public static final int MSG_READY = 17;

  /**
   * Ping message.
   */
  public static final int MSG_PING = 19;

  /*
   * Disconnect.
   */
  public static final int MSG_DISCONNECT = 23;

  /**
   * Auth failure
   */
  public static final int MSG_AUTH_FAIL = 29;

  /**
   * Unknown tunnel
   */
  public static final int MSG_UNKNOWN_TUNNEL = 31;

  /**
   * Tunnel busy
   */
  public static final int MSG_TUNNEL_BUSY = 37;

  /**
   * Returned by server.
   */
  public static final int MSG_UNSUPPORTED_PROTOCOL_VERSION = 41;

  /**
   * Returned by server.
   */
  public static final int MSG_EXPECTING_HELLO = 43;

}
