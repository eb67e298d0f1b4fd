// Stand-in for javax.comm, which no registry serves: the serial port is a device.
// It reads and writes the tty at the port's path; the line itself is set up outside (stty, socat).
package javax.comm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

public class SerialPort {

	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int PARITY_NONE = 0;
	public static final int FLOWCONTROL_NONE = 0;

	private final CommPortIdentifier identifier;
	private final FileInputStream device;
	private final FileOutputStream deviceWriter;
	private volatile boolean open = true;

	private SerialPortEventListener listener = null;
	private volatile boolean notifyOnDataAvailable = false;

	// Line settings, only kept
	private int baudRate, dataBits, stopBits, parity, flowControlMode;

	// Reads wait for data while the port is open; the stream ends when the port is closed.
	// Closing the stream itself leaves it usable.
	private final InputStream input = new InputStream() {
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
		}

		public int read(byte[] buffer, int offset, int length) throws IOException {
			try {
				while (device.available() == 0) {
					Thread.sleep(10);
				}
				return device.read(buffer, offset, Math.min(length, device.available()));
			} catch (InterruptedException e) {
				return -1;
			} catch (IOException e) {
				if (open) {
					throw e;
				}
				return -1;
			}
		}
	};

	private final OutputStream output = new OutputStream() {
		public void write(int b) throws IOException {
			deviceWriter.write(b);
		}

		public void write(byte[] buffer, int offset, int length) throws IOException {
			deviceWriter.write(buffer, offset, length);
		}
	};

	SerialPort(CommPortIdentifier identifier, String path) throws IOException {
		this.identifier = identifier;
		device = new FileInputStream(path);
		deviceWriter = new FileOutputStream(path);

		// The port's event thread: one DATA_AVAILABLE event at a time while bytes are waiting
		Thread events = new Thread("SerialPort " + path) {
			public void run() {
				try {
					while (open) {
						if (notifyOnDataAvailable && listener != null && device.available() > 0) {
							listener.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
						} else {
							Thread.sleep(20);
						}
					}
				} catch (Exception e) {
					// The port was closed under the listener, or the device is gone
				}
			}
		};
		events.setDaemon(true);
		events.start();
	}

	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
		// Values are not checked, so this never throws, unlike javax.comm for unsupported
		// settings.
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}

	public void setFlowControlMode(int flowControlMode) throws UnsupportedCommOperationException {
		this.flowControlMode = flowControlMode;
	}

	public void addEventListener(SerialPortEventListener listener) throws TooManyListenersException {
		if (this.listener != null) {
			throw new TooManyListenersException();
		}
		this.listener = listener;
	}

	public void notifyOnDataAvailable(boolean enable) {
		notifyOnDataAvailable = enable;
	}

	public InputStream getInputStream() throws IOException {
		return input;
	}

	public OutputStream getOutputStream() throws IOException {
		return output;
	}

	// Ends the event thread and frees the device
	public void close() {
		if (!open) {
			return;
		}
		open = false;
		try {
			device.close();
			deviceWriter.close();
		} catch (IOException e) {
		}
		identifier.release();
	}
}
