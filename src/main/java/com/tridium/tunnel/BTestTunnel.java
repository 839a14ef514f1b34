package com.tridium.tunnel;

import java.io.IOException;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  This is a stripped down tunnel class used to figure out what minimal functionality
 *  is expected to work in a tunnel starting with BTunnel.
 */
public class BTestTunnel extends BTunnel
  implements TunnelConst
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type 
////////////////////////////////////////////////////////////////
  
  /**
   * Get the type.
   */
  
  public Type getType() { return TYPE; }
  /**
   * The type of this object.
   */
  public static final Type TYPE = Sys.loadType(BTestTunnel.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
public String getIdentifier()
{
  // The component's slot name serves as the tunnel identifier that clients ask for.
  return getName();
}

public void service(BTunnelConnection t) throws IOException
{
  // Server side
  byte[] buf = new byte[2];

  // The exchange runs in lockstep: each pair is sent, then read back and checked against the same
  // values, for i from 0 to 9.
  for (int i = 0; i < 10; i++)
  {
    buf[0] = (byte)i;
    buf[1] = (byte)(i + 1);

    // The buffer is reused for the reply, so the check compares what came back with i and i+1.
    t.write(buf, 0, 2);

    // read from the connection
    int n = t.read(buf, 0, 2);

    if ((n != 2) || (buf[0] != i) || (buf[1] != (i + 1)))
       System.out.println("Failed");
  }

  t.disconnect();
  System.out.println("done");
}

public void sessionClosed(BTunnelConnection t)
{
  System.out.println(toString() + " session closed");
}

/**
 * This test tunnel keeps no shared state, so any number of clients can connect at once.
 */
public boolean supportsConcurrentConnections() { return true; }

}
