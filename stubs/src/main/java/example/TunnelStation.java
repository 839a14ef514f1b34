/*
 * Does the station host's part, which is not to be had here: builds the station of this
 * module's components, starts it, and reads typed commands until "quit":
 *   NAME ACTION           invokes the action on the station's component of that name
 *   NAME PROPERTY VALUE   sets the property
 * The password of the user "admin" is the first argument (empty when none).
 */
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.baja.serial.BLoopbackSerialService;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

import com.tridium.tunnel.BEchoTunnel;
import com.tridium.tunnel.BSerialShare;
import com.tridium.tunnel.BSerialTunnel;
import com.tridium.tunnel.BSerialTunnelShare;
import com.tridium.tunnel.BTestClient;
import com.tridium.tunnel.BTestTunnel;
import com.tridium.tunnel.BTunnelService;

public class TunnelStation
{
  public static void main(String[] args) throws Exception
  {
    BUserService users = new BUserService();
    users.add("admin", new BUser(args.length > 0 ? args[0] : "", true));

    BTunnelService service = new BTunnelService();
    service.add("echo", new BEchoTunnel());
    service.add("test", new BTestTunnel());
    BSerialTunnel com1 = new BSerialTunnel();
    com1.getSerialPortConfig().setPortName("COM1");
    service.add("com1", com1);

    BSerialShare share = new BSerialShare();
    share.getSerialPortConfig().setPortName("COM2");
    share.add("tunnel", new BSerialTunnelShare());

    BComponent station = new BComponent();
    station.add("users", users);
    station.add("serial", new BLoopbackSerialService());
    station.add("service", service);
    station.add("share", share);
    station.add("client", new BTestClient());
    station.start();
    System.out.println("station started: NAME ACTION, NAME PROPERTY VALUE, or quit");

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); )
    {
      String[] words = line.trim().split("\\s+", 3);
      BComponent c = station.get(words[0]);
      if (words[0].isEmpty())
        continue;
      if (c == null || words.length < 2)
        System.out.println("no component " + words[0] + " with an action or property to name");
      else if (words.length == 2)
      {
        Action a = c.getAction(words[1]);
        if (a == null) System.out.println("no action " + words[1] + " on " + words[0]);
        else c.invoke(a, null, null);
      }
      else
      {
        Property p = c.getProperty(words[1]);
        if (p == null) System.out.println("no property " + words[1] + " on " + words[0]);
        else set(c, p, words[2]);
      }
    }
    station.stop();
    // the host's process ends with the station, and with it any session still open
    System.exit(0);
  }

  /**
   * Set the property from the text, as the kind of value it holds.
   */
  private static void set(BComponent c, Property p, String text)
  {
    Object v = c.get(p);
    if (v instanceof Boolean) c.set(p, Boolean.valueOf(text), null);
    else if (v instanceof Integer)
    {
      try { c.set(p, Integer.valueOf(text), null); }
      catch (NumberFormatException e) { System.out.println("not a number: " + text); }
    }
    else if (v instanceof String) c.set(p, text, null);
    else System.out.println("cannot set " + v.getClass().getSimpleName() + " from text");
  }
}
