/*
 * Stand-in for the station host and its serial ports, which are not to be had here.
 */
package javax.baja.serial;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;

/**
 * The settings of a serial port, held as a property value by the component that uses it.
 */
public class BSerialHelper extends BComponent
{
  public String getPortName() { return getString(portName); }
  public void setPortName(String v) { setString(portName, v, null); }
  public static final Property portName = newProperty(0, "none", null);

  /** A loopback port has no settings to reopen it for. */
  public void setSerialHelperParent(BISerialHelperParent parent) {}

  /**
   * Open the named port for the owner; it is refused while another owner holds it.
   */
  public BISerialPort open(String owner) throws Exception
  {
    return LoopbackPort.open(getPortName(), owner);
  }
}
