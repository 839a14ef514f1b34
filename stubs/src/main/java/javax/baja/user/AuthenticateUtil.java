/*
 * Stand-in for the station host, which is not to be had here.
 */
package javax.baja.user;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

public final class AuthenticateUtil
{
  /**
   * The user of that name and password in the service.
   */
  public static BUser authenticateUsernameAndPassword(String name, String password, BUserService service, Context cx)
    throws Exception
  {
    BComponent user = service.get(name);
    if (!(user instanceof BUser) || !((BUser)user).password.equals(password))
      throw new Exception("Wrong user name or password");
    return (BUser)user;
  }
}
