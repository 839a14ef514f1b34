/*
 * Stand-in for the station host and its serial ports, which are not to be had here.
 */
package javax.baja.serial;

import java.io.InputStream;
import java.io.OutputStream;

public interface BISerialPort
{
  public InputStream getInputStream();
  public OutputStream getOutputStream();
  public void enableReceiveTimeout(int millis);
  public void close();
}
