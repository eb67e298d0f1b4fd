// Stand-in for javax.comm, which no registry serves: the serial port is a device.
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {

	/**
	 * Only this event type exists here; javax.comm defines others too.
	 */
	public static final int DATA_AVAILABLE = 1;

	private final int eventType;

	public SerialPortEvent(SerialPort source, int eventType) {
		super(source);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
