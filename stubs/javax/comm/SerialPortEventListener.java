// Stand-in for javax.comm, which no registry serves: the serial port is a device.
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {

	void serialEvent(SerialPortEvent event);
}
