// Stand-in for javax.comm, which no registry serves: the serial port is a device.
package javax.comm;

public class PortInUseException extends Exception {
}
