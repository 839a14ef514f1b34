/*
 * Stand-in for the station host, which is not to be had here.
 */
package javax.baja.user;

public final class BPermissions
{
  BPermissions(boolean adminWrite) { this.adminWrite = adminWrite; }

  public boolean hasAdminWrite() { return adminWrite; }

  private final boolean adminWrite;
}
