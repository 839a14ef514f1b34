/*
 * Stand-in for the station host, which is not to be had here.
 */
package javax.baja.user;

import javax.baja.sys.BComponent;

/**
 * A user of the station, held by the user service under its name.
 */
public class BUser extends BComponent
{
  public BUser(String password, boolean adminWrite)
  {
    this.password = password;
    this.permissions = new BPermissions(adminWrite);
  }

  public BPermissions getPermissions() { return permissions; }

  final String password;
  private final BPermissions permissions;
}
