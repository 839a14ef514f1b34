package com.tridium.tunnel;

import com.tridium.driver.util.DrByteArrayUtil;

import java.io.IOException;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEchoTunnel
  extends BTunnel
  implements TunnelConst
{
//region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

////////////////////////////////////////////////////////////////
//region Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }  
  public static final Type TYPE = Sys.loadType(BEchoTunnel.class);

//endregion
//
////////////////////////////////////////////////////////////////
//region Support
////////////////////////////////////////////////////////////////

  public String getIdentifier(){ return this.getName(); }      

//endregion Support
  
//@formatter:on
//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/  
////////////////////////////////////////////////////////////////
// BTunnel
////////////////////////////////////////////////////////////////

  /**
   * Echo everything read back to the connection until the
   * connection is closed.
   */
  public void service(BTunnelConnection c)
    throws IOException
  {
    // Each pass reuses one 2048-byte buffer, and only the first n bytes read are written back and
    // printed.
    byte[] buf = new byte[2048];
    int n = c.read(buf, 0, buf.length);
    // The loop ends on the first read that returns zero or less, or once the connection drops,
    // whichever comes first.
    while (c.isConnected() && n > 0) {
      c.write(buf, 0, n);
      // This prints every echoed chunk to standard output, so the console output grows with the
      // traffic.
      System.out.println(DrByteArrayUtil.toString(buf, n));
      n = c.read(buf, 0, buf.length);
    }

    System.out.println("done");

  }

  /**
   * Callback before closing the session.
   */
  public void sessionClosed(BTunnelConnection c)
  {
    System.out.println(this+" session closed");
  }

  /**
   * We support concurrent tunnel connections.
   */
  public boolean supportsConcurrentConnections()
  {
    // The echo keeps no shared state between sessions, so each connection can be serviced on its
    // own.
    return true;
  }

}
