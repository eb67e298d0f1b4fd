// Stand-in for javax.comm, which no registry serves: the serial port is a device.
// A port is named by the path of its tty (/dev/rfcomm0 for a Bluetooth serial port, or a pty).
package javax.comm;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class CommPortIdentifier {

	private static final Hashtable<String, CommPortIdentifier> identifiers = new Hashtable<String, CommPortIdentifier>();

	private final String name;
	private SerialPort port = null; // the open port, null while the device is free

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	public static synchronized CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
		// Any existing path counts as a port here; javax.comm accepts only ports its driver lists.
		if (!new File(portName).exists()) {
			throw new NoSuchPortException();
		}
		CommPortIdentifier identifier = identifiers.get(portName);
		if (identifier == null) {
			identifier = new CommPortIdentifier(portName);
			identifiers.put(portName, identifier);
		}
		return identifier;
	}

	// Waits up to timeout ms for an open port to be closed
	public synchronized SerialPort open(String appName, int timeout) throws PortInUseException {
		long end = System.currentTimeMillis() + timeout;
		while (port != null) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				throw new PortInUseException();
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				throw new PortInUseException();
			}
		}
		try {
			port = new SerialPort(this, name);
		} catch (IOException e) {
			throw new PortInUseException();
		}
		return port;
	}

	synchronized void release() {
		port = null;
		notifyAll();
	}
}
