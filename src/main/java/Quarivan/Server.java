/*
 * Relays HTTP requests that arrive as raw bytes on a serial port. Each data-available event parses
 * the request line and headers, replays the request with HttpURLConnection, and writes the status
 * line, headers and body back over the same port. Control runs serialEvent, then readRequestHeader
 * (with processRequestHeader for each line), sendRequest, readResponseHeader and forwardResponse,
 * and all of them share per-request instance fields that serialEvent resets first. Failures become
 * small HTML pages with status 504, 501 or 500, and one log line is updated at each stage.
 * Socket-based helpers with polling reads serve streaming servers addressed by host and port in
 * the request URI.
 */
package Quarivan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/**
 * The request and response fields are reset by serialEvent before each parse, so values from one
 * request do not carry into the next.
 */
public class Server implements Runnable, SerialPortEventListener {

	private SerialPort comPort; // SerialPort
	/**
	 * cal and the date fields below are scratch values refilled by every getAccessTime call.
	 */
	private Calendar cal = null;

	private int year = 0;
	private String month = null;
	private int day_of_month = 0;
	private int hour = 0;
	private int minute = 0;
	private int second = 0;

	/**
	 * Taken when the request line is first logged and reused, so every later update of that log
	 * line shows the same time.
	 */
	private String accessTime = null;

	/**
	 * These wrap the port's own streams; they are recreated for every data-available event and
	 * closed in that event's finally block.
	 */
	private DataInputStream comReader; // Serial stream reader 
	private DataOutputStream comWriter; // Serial stream writer

	/**
	 * The connection for the current request; closeHttp disconnects it and sets it back to null.
	 */
	private HttpURLConnection hc = null; // HTTP connction
	private Socket socket = null; // HTTP socket

	private DataInputStream reader; // HTTP stream reader
	private DataOutputStream writer; // HTTP stream writer

	private String requestMethod = null;
	private String requestURI = null;
	private String requestProtocol = null;
	private String requestHost = null;
	private int requestPort = 80;
	/**
	 * processRequestHeader stores keys lower-cased, so lookups such as content-length must use
	 * lower case; a repeated header keeps only its last value.
	 */
	private Hashtable<String, String> requestHeaderField = new Hashtable<String, String>(); // Request header field(s)
	/**
	 * The POST body: empty when no content-length header was sent, and set to null once it has
	 * been written upstream.
	 */
	private byte[] postData = null;

	private String responseProtocol = null;
	private String responseCode = null;
	private String responseMessage = null;

	/**
	 * Counts the body bytes forwarded to the serial side for the current request; the log lines
	 * and the 500 handler both read it.
	 */
	private int byteTranfered = 0;

	/**
	 * When set, requests go to this host and port with the request URI as the file part; when
	 * null, the request URI must itself be an absolute URL.
	 */
	private String host = null;
	private int port = 80;

	/**
	 * Any failure while opening or configuring the port shows a dialog and ends the JVM with
	 * status 1. httpParam is either the literal text null, meaning no fixed host, or host:port,
	 * e.g. example.org:8080 gives host example.org and port 8080.
	 */
	Server(String comPortName, String httpParam) {

		// Open COM port
		CommPortIdentifier commPortId = null;
		try {
			commPortId = CommPortIdentifier.getPortIdentifier(comPortName);
		} catch (NoSuchPortException e) {
			QuarivanMain.showErrorDialog("Cannnot find COM port.");
			System.exit(1);
		}
		try {
			// The owner name "Quarivan" is reported to other applications that want the port.
			// The open waits up to 5000 ms for the port to be released.
			comPort = (SerialPort) commPortId.open("Quarivan", 5000);
		} catch (PortInUseException e) {
			QuarivanMain.showErrorDialog("COM port is in use.");
			System.exit(1);
		}

		// Config COM port
		try {
			// The port runs at 460800 baud with 8 data bits, 1 stop bit, no parity and no flow
			// control, so the device on the other end must use the same settings.
			comPort.setSerialPortParams(460800, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			comPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		} catch (UnsupportedCommOperationException e) {
			QuarivanMain.showErrorDialog("Cannnot configure COM port.");
			System.exit(1);
		}

		// Add event listener to COM port
		try {
			// This registration makes serialEvent the handler for the port's events; a port
			// accepts only one listener.
			comPort.addEventListener(this);
		} catch (TooManyListenersException e) {
			QuarivanMain.showErrorDialog("COM port error.");
			System.exit(1);
		}
		// Without this call the port raises no DATA_AVAILABLE events, and serialEvent never
		// handles a request.
		comPort.notifyOnDataAvailable(true);

		// Check proxy parameters
		if (!httpParam.equals("null")) {
			int separatorPosition = httpParam.indexOf(':');
			host = httpParam.substring(0, separatorPosition);
			port = Integer.valueOf(httpParam.substring(separatorPosition + 1));
		}

	}

	/*
	 * Close COM reader/writer
	 */
	private void closeCOM() {
		// Each stream is closed in its own try, so a failure on the reader still lets the writer
		// close; the fields are nulled so that a second call does nothing.
		try {
			if (comReader != null) {
				comReader.close();
				comReader = null;
			}
		} catch (IOException e) {
			QuarivanMain.showErrorDialog("Cannnot close input/output stream.");
		}
		try {
			if (comWriter != null) {
				comWriter.close();
				comWriter = null;
			}
		} catch (IOException e) {
			QuarivanMain.showErrorDialog("Cannnot close input/output stream.");
		}
	}

	/*
	 * Close URL connection
	 */
	private void closeHttp() {
		// The null checks let this run after a request that failed before some of these objects
		// were opened.
		try {
			if (reader != null) {
				reader.close();
				reader = null;
			}
		} catch (IOException e) {
			QuarivanMain.showErrorDialog("Cannnot close input/output stream.");
		}
		try {
			if (writer != null) {
				writer.close();
				writer = null;
			}
		} catch (IOException e) {
			QuarivanMain.showErrorDialog("Cannnot close input/output stream.");
		}
		if (hc != null) {
			hc.disconnect();
			hc = null;
		}
	}

	/*
	 * Close COM port
	 */
	private void closeCOMPort() {
		if (comPort != null) {
			comPort.close();
			comPort = null;
		}
	}

	/**
	 * The per-request streams and the connection are closed before the port they depend on.
	 */
	public void exitServer() {
		closeCOM();
		closeHttp();
		closeCOMPort();
	}

	/**
	 * Only DATA_AVAILABLE is handled, and each such event serves one request; all other event
	 * types are ignored.
	 */
	public void serialEvent(SerialPortEvent event) {

		switch (event.getEventType()) {
		case SerialPortEvent.DATA_AVAILABLE:
			try {
				QuarivanMain.togleIcon(true);

				// Create COM reader/writer
				comReader = new DataInputStream(comPort.getInputStream());
				comWriter = new DataOutputStream(comPort.getOutputStream());

				// Reset so that a request lacking a Host header or a body does not reuse the
				// previous request's values.
				requestMethod = "";
				requestURI = "";
				requestProtocol = "";
				requestHeaderField.clear();
				requestHost = "";
				requestPort = 80;
				postData = new byte[0];

				// Read request header
				readRequestHeader();
				// An empty method means no request line came before the blank line or the end of
				// stream; in that case nothing is sent or logged.
				if (!requestMethod.equals("")) {

					// Ouput log entry (first)
					accessTime = getAccessTime();
					QuarivanMain.logFrame.addElement("localhost - - [" + getAccessTime() + "] \"" +
							requestMethod + " " + requestURI + " " +
							requestProtocol + "\"");

					responseProtocol = "";
					responseCode = "";
					responseMessage = "";
					byteTranfered = 0;

					// Send request
					sendRequest();

					// Read response header
					readResponseHeader();

					// Ouput log entry (second)
					QuarivanMain.logFrame.addElementFraction("localhost - - [" + accessTime + "] \"" +
							requestMethod + " " + requestURI + " " +
							requestProtocol + "\" " + responseCode);

					// Forward response
					forwardResponse();

					// Ouput log entry (third) 
					if (responseCode.startsWith("30")) {
						// Status codes starting with 30 are logged with - in place of a byte
						// count, e.g. a 302 line ends in 302 -.
						QuarivanMain.logFrame.addElementFraction("localhost - - [" + accessTime + "] \"" +
								requestMethod + " " + requestURI + " " +
								requestProtocol + "\" " + responseCode + " -");
					} else {
						QuarivanMain.logFrame.addElementFraction("localhost - - [" + accessTime + "] \"" +
								requestMethod + " " + requestURI + " " +
								requestProtocol + "\" " + responseCode + " " + byteTranfered);
					}
				}
			} catch (UnknownHostException e) {
				// An unresolved host and a 30000 ms connect or read timeout both produce the 504
				// page.
				returnUnknownHostException(comWriter);
			} catch (SocketTimeoutException e) {
				returnUnknownHostException(comWriter);
			} catch (IOException e) {
				// An IOException from URL creation with an unsupported scheme carries "unknown
				// protocol" in its message and is answered with 501. All other I/O errors are
				// answered with 500, as are those without a message.
				if (e.getMessage() != null && e.getMessage().indexOf("unknown protocol") != -1) {
					returnUnknownProtocolException(comWriter);
				} else {
					returnInternalServerException(comWriter);
				}
			} finally {
				// Finish processing
				closeCOM(); // Close COM reader/writer
				// This runs after success and after every error page, so the next event starts
				// with no open streams or connection.
				closeHttp(); // Close URL connection
				QuarivanMain.togleIcon(false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Create new thread
	 */
	public void start() {
		// The thread only runs run(), which flushes standard output; requests are served in
		// serialEvent through the listener registered on the port.
		new Thread(this).start();
	}

	@Override
	public void run() {
		System.out.flush();
	}

	/*
	 * Read request header
	 */
	private void readRequestHeader() throws IOException {

		StringBuffer buffer = new StringBuffer();
		int requestHeaderCount = 0;
		int byteRead = -1;

		// Bytes are read one at a time and cast to char, so each byte maps to one character. CR
		// ends a line and LF is ignored, so a leftover LF from an earlier request is skipped; a CR
		// on an empty buffer is the blank line that ends the header.
		while ((byteRead = comReader.read()) != -1) {

			if ((char) byteRead == '\r') {
				if (buffer.length() != 0) {
					// The count tells processRequestHeader whether this line is the request line
					// (0) or a header field.
					processRequestHeader(buffer.toString(), requestHeaderCount);
					buffer.delete(0, buffer.length());
					requestHeaderCount++;
				} else {
					break;
				}
			} else if ((char) byteRead == '\n') {
				// Nothing to do
			} else {
				buffer.append((char) byteRead);
			}

		} // while
		buffer = null;

		if (requestMethod.equals("POST")) {
			// The loop stopped at the CR of the blank line, so its LF must be consumed here, or it
			// would be taken as the first body byte.
			comReader.read(); // Throw away LF character
			if (requestHeaderField.get("content-length") != null) {
				int contentLength = Integer.valueOf(requestHeaderField.get("content-length"));
				// A negative length aborts the request as an IOException, which serialEvent
				// answers with 500.
				if (contentLength < 0) {
					throw new IOException("Invalid content length: " + contentLength);
				}
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] chunk = new byte[2048];
				int remaining = contentLength;
				// Each read takes at most the remaining length, e.g. content-length 5000 reads up
				// to 2048, 2048 and 904 bytes. If the stream ends early, the body is shorter than
				// announced.
				while (remaining > 0 && (byteRead = comReader.read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
					body.write(chunk, 0, byteRead);
					remaining -= byteRead;
				}
				postData = body.toByteArray();
			}
		}
	}

	/*
	 * Process request header data
	 *  1. Request method, URI, Protocol
	 *  2. Request header field(s)
	 */
	private void processRequestHeader(String line, int lineNumber) throws IOException {

		String headerField = line.trim();

		if (lineNumber == 0) {
			int spacePosition = headerField.indexOf(' ');
			requestMethod = headerField.substring(0, spacePosition).trim();
			headerField = headerField.substring(spacePosition + 1).trim();
			spacePosition = headerField.indexOf(' ');
			requestURI = headerField.substring(0, spacePosition).trim();
			requestProtocol = headerField.substring(spacePosition + 1).trim();
		} else {
			int separatorPosition = headerField.indexOf(':');
			// Keys are lower-cased so that later lookups do not depend on the client's
			// capitalisation.
			String key = headerField.substring(0, separatorPosition).trim().toLowerCase();
			String val = headerField.substring(separatorPosition + 1).trim();
			if (key.equals("host")) {
				// A Host value with a port, e.g. example.org:8080, sets requestHost to example.org
				// and requestPort to 8080; without a colon the port stays at 80.
				int colonPosition = val.indexOf(':');
				if (colonPosition == -1) {
					requestHost = val;
				} else {
					requestHost = val.substring(0, colonPosition);
					requestPort = Integer.valueOf(val.substring(colonPosition + 1));
				}
			}
			// Host is also kept in the table, so sendRequest forwards it along with the other
			// fields.
			requestHeaderField.put(key, val);
		}
	}

	/*
	 * Send request
	 */
	private void sendRequest() throws MalformedURLException, ProtocolException, IOException {

		URL url = null;
		if (host != null) {
			// The request URI becomes the file part of a URL aimed at the fixed host and port.
			url = new URL("http", host, port, requestURI);
		} else {
			url = new URL(requestURI);
		}
		hc = (HttpURLConnection) url.openConnection();
		// Both waits are 30 s; exceeding either raises SocketTimeoutException, which is answered
		// with 504.
		hc.setConnectTimeout(30000);
		hc.setReadTimeout(30000);
		hc.setRequestMethod(requestMethod);

		// Hashtable enumeration order is unspecified, so headers may reach the server in a
		// different order than the client sent them.
		Enumeration keys = requestHeaderField.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String val = requestHeaderField.get(key);
			hc.setRequestProperty(key, val);
		}

		if (requestMethod.equals("POST")) {
			// Output must be enabled before connect, or getOutputStream will not accept the body.
			hc.setDoOutput(true);
			hc.connect();
			writer = new DataOutputStream(hc.getOutputStream());
			writer.write(postData);
			writer.flush();
			// Dropped once written, so a large body is not held until the next request.
			postData = null;
		} else {
			hc.connect();
		}
	}

	/*
	 * Read response header
	 */
	private void readResponseHeader() throws IOException {

		// getInputStream throws for an error status, whose body comes from the error stream, and
		// that stream is null when there is no body.
		InputStream stream = hc.getResponseCode() >= 400 ? hc.getErrorStream() : hc.getInputStream();
		// A missing error body becomes an empty stream, so forwardResponse reads it like any other
		// and forwards zero bytes.
		reader = new DataInputStream(stream != null ? stream : new ByteArrayInputStream(new byte[0]));

		// The status line always says HTTP/1.1 whatever version the upstream server used; the code
		// and message come from the connection.
		responseProtocol = "HTTP/1.1";
		responseCode = Integer.toString(hc.getResponseCode());
		responseMessage = hc.getResponseMessage();

		// Send HTTP header to Output stream
		comWriter.write((responseProtocol + " " + responseCode + " " + responseMessage + "\r\n").getBytes());

		// Send HTTP header field(s) to Output stream
		for (int fieldIndex = 1;; fieldIndex++) {
			// Index 0 of HttpURLConnection's header list is the status line, which has a null key,
			// so fields start at 1; the first null key after that marks the end.
			String headerFieldKey = hc.getHeaderFieldKey(fieldIndex);
			if (headerFieldKey == null) {
				break;
			} else {
				// Transfer-Encoding is dropped because the connection hands over the body already
				// de-chunked, and passing the header on would make the client expect chunk framing
				// that is not there.
				if (!headerFieldKey.equalsIgnoreCase("Transfer-Encoding")) {
					comWriter.write((headerFieldKey + ": " + hc.getHeaderField(fieldIndex) + "\r\n").getBytes());
				}
			}
		}

		// Send delimiter to Output stream
		comWriter.write("\r\n".getBytes());
	}

	/*
	 * Forward content
	 */
	private void forwardResponse() throws IOException {

		// getContentLength returns -1 when the length is unknown; a length of 0 also takes the
		// read-to-end path, which forwards nothing for an empty body.
		int contentLength = hc.getContentLength();
		if (contentLength <= 0) {
			// Content length unknown (e.g. chunked transfer): read until end of stream

			int byteRead = -1;
			byte[] buffer = new byte[2048];

			// Every chunk rewrites the log line with the running total, so the log shows progress
			// during long downloads.
			while ((byteRead = reader.read(buffer, 0, 2048)) != -1) {
				comWriter.write(buffer, 0, byteRead);
				byteTranfered += byteRead;
				QuarivanMain.logFrame.addElementFraction("localhost - - [" + accessTime + "] \"" +
						requestMethod + " " + requestURI + " " +
						requestProtocol + "\" " + responseCode + " " + byteTranfered);
			}
			buffer = null;
		} else {
			int bytesCount = 0;
			int byteRead = 0;
			byte[] buffer = new byte[2048];
			// The loop stops after contentLength bytes or at end of stream, e.g. 5000 bytes
			// arriving in reads of 2048, 2048 and 904 ends with bytesCount at 5000.
			while (bytesCount < contentLength && byteRead != -1) {
				byteRead = reader.read(buffer, 0, 2048);
				if (byteRead != -1) {
					comWriter.write(buffer, 0, byteRead);
					bytesCount += byteRead;
					byteTranfered += byteRead;
					QuarivanMain.logFrame.addElementFraction("localhost - - [" + accessTime + "] \"" +
							requestMethod + " " + requestURI + " " +
							requestProtocol + "\" " + responseCode + " " + byteTranfered);
				}
			}
			buffer = null;
		}

		// Flush output
		comWriter.flush();
	}

	/*
	 * Open socket to streaming server and send request
	 */
	private void sendStreamingRequest() throws IOException {

		// Create HTTP socket
		int separatorPosition = requestURI.lastIndexOf(':');
		if (separatorPosition == -1) {
			requestHost = requestURI;
			requestPort = 554;
		} else {
			requestHost = requestURI.substring(7, separatorPosition);
			requestPort = Integer.valueOf(requestURI.substring(separatorPosition + 1));
		}
		// This is a plain socket, so the request below is written by hand rather than through
		// HttpURLConnection.
		socket = new Socket(requestHost, requestPort);

		// Create HTTP writer
		writer = new DataOutputStream(socket.getOutputStream());

		// Send HTTP header to streaming server
		writer.write((requestMethod + " " + requestURI + " " + requestProtocol + "\r\n").getBytes());

		// Send HTTP header field(s) to streaming server
		Enumeration keys = requestHeaderField.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String val = requestHeaderField.get(key);
			// Connection and Host are left out; the remaining fields are written lower-cased, as
			// stored, in table order.
			if (key.equals("connection")) {
				// Skip connection field
			} else if (key.equals("host")) {
				// Skip host field
			} else {
				writer.write((key + ": " + val + "\r\n").getBytes());
			}
		}

		// Send delimiter to streaming server
		writer.write("\r\n".getBytes());
		// The flush makes the request leave before readStreamingResponse waits for the reply.
		writer.flush();
	}

	/*
	 * Forward streaming server's response header
	 */
	private void readStreamingResponse() throws IOException {

		// Create HTTP reader
		reader = new DataInputStream(socket.getInputStream());

		// Send HTTP response header to Output stream
		StringBuffer buffer = new StringBuffer();
		int responseHeaderCount = 0;
		int byteRead = -1;

		// Each byte is polled through readbuffer with 10 tries, so about one second without data
		// counts as end of stream. Lines are copied to the serial side with CRLF restored until
		// the blank line.
		while ((byteRead = readbuffer(reader, 10)) != -1) {
			if ((char) byteRead == '\r') {
				if (buffer.length() != 0) {
					comWriter.write((buffer.toString() + "\r\n").getBytes());
					buffer.delete(0, buffer.length());
					responseHeaderCount++;
				} else {
					break;
				}
			} else if ((char) byteRead == '\n') {
				// Needs to do nothing
			} else {
				buffer.append((char) byteRead);
			}
		} // while
		buffer = null;
		// Only the header and its closing blank line are forwarded here.
		comWriter.write("\r\n".getBytes());
		comWriter.flush();
	}

	private void returnUnknownHostException(DataOutputStream output) {

		// Send HTTP header to Output stream
		try {
			// The page names requestHost, which is empty when the request had no Host header. A
			// failed write to the serial side only raises a dialog, and the finally block logs the
			// 504 either way.
			output.write("HTTP/1.1 504 Gateway Timeout\r\n".getBytes());
			output.write("Content-Type: text/html\r\n\r\n".getBytes());
			output.write("<html>".getBytes());
			output.write("<head><title>Problem loading page</title></head>".getBytes());
			output.write("<body>".getBytes());
			output.write("<h1>Server not found</h1>".getBytes());
			output.write(("<p>Quarivan Proxy can't find the server at " + requestHost + ".</p>").getBytes());
			output.write("</body>".getBytes());
			output.write("</html>".getBytes());
			output.flush();
		} catch (IOException e) {
			QuarivanMain.showErrorDialog("Bluetooth connnection is not available.");
		} finally {
			responseProtocol = "HTTP/1.1";
			responseCode = "504";
			responseMessage = "Gateway Timeout";
			byteTranfered = 0;
			QuarivanMain.logFrame.addElementFraction("localhost - - [" + accessTime + "] \"" +
					requestMethod + " " + requestURI + " " +
					requestProtocol + "\" " + responseCode + " " + byteTranfered);
		}
	}

	private void returnInternalServerException(DataOutputStream output) {

		// Send HTTP header to Output stream
		try {
			// A page is written only if no body bytes were forwarded yet. Once body bytes have
			// gone out, the upstream status line and headers were already sent, so only the log
			// records the 500.
			if (byteTranfered == 0) {
				output.write("HTTP/1.1 500 Internal Server Error\r\n".getBytes());
				output.write("Content-Type: text/html\r\n\r\n".getBytes());
				output.write("<html>".getBytes());
				output.write("<head><title>Problem loading page</title></head>".getBytes());
				output.write("<body>".getBytes());
				output.write("<h1>500 Internal Server Error</h1>".getBytes());
				output.write("<p>Quarivan Proxy encountered an internal error.</p>".getBytes());
				output.write("</body>".getBytes());
				output.write("</html>".getBytes());
				output.flush();
			}
		} catch (IOException e) {
			QuarivanMain.showErrorDialog("Bluetooth connnection is not available.");
		} finally {
			responseProtocol = "HTTP/1.1";
			responseCode = "500";
			responseMessage = "Internal Server Error";
			// byteTranfered is not reset here, so the log shows how many bytes were forwarded
			// before the failure.
			QuarivanMain.logFrame.addElementFraction("localhost - - [" + accessTime + "] \"" +
					requestMethod + " " + requestURI + " " +
					requestProtocol + "\" " + responseCode + " " + byteTranfered);
		}
	}

	private void returnUnknownProtocolException(DataOutputStream output) {

		// Send HTTP header to Output stream
		try {
			// Sent when URL creation rejected the request's scheme; the log line records 501 with
			// 0 bytes.
			output.write("HTTP/1.1 501 Not Implemented\r\n".getBytes());
			output.write("Content-Type: text/html\r\n\r\n".getBytes());
			output.write("<html>".getBytes());
			output.write("<head><title>Problem loading page</title></head>".getBytes());
			output.write("<body>".getBytes());
			output.write("<h1>Protocol not supported</h1>".getBytes());
			output.write("<p>Quarivan Proxy can't support requested protocol.</p>".getBytes());
			output.write("</body>".getBytes());
			output.write("</html>".getBytes());
			output.flush();
		} catch (IOException e) {
			QuarivanMain.showErrorDialog("Bluetooth connnection is not available.");
		} finally {
			responseProtocol = "HTTP/1.1";
			responseCode = "501";
			responseMessage = "Not Implemented";
			byteTranfered = 0;
			QuarivanMain.logFrame.addElementFraction("localhost - - [" + accessTime + "] \"" +
					requestMethod + " " + requestURI + " " +
					requestProtocol + "\" " + responseCode + " " + byteTranfered);
		}
	}

	private String getAccessTime() {
		cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, hence the +1 before the switch. Day 7 of month index 2 at
		// 09:05:30 gives 07/Mar/ followed by the year and :09:05:30 +0900; the offset is fixed
		// text, not taken from the calendar's zone.
		switch (cal.get(Calendar.MONTH) + 1) {
		case 1:
			month = "Jan";
			break;
		case 2:
			month = "Feb";
			break;
		case 3:
			month = "Mar";
			break;
		case 4:
			month = "Apr";
			break;
		case 5:
			month = "May";
			break;
		case 6:
			month = "Jun";
			break;
		case 7:
			month = "Jul";
			break;
		case 8:
			month = "Aug";
			break;
		case 9:
			month = "Sep";
			break;
		case 10:
			month = "Oct";
			break;
		case 11:
			month = "Nov";
			break;
		case 12:
			month = "Dec";
			break;
		}
		day_of_month = cal.get(Calendar.DAY_OF_MONTH);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
		second = cal.get(Calendar.SECOND);
		return formatNum(day_of_month) + "/" + month + "/" + year + ":" +
				formatNum(hour) + ":" + formatNum(minute) + ":" + formatNum(second) + " +0900";
	}

	private String formatNum(int num) {
		// Pads single digits to two characters, e.g. 7 becomes 07 while 12 stays 12; getAccessTime
		// only passes calendar fields, which are never negative.
		if (num < 10) {
			return "0" + num;
		} else {
			return num + "";
		}
	}

	/*
	 * Poll the stream up to retries times, 100 ms apart; returns -1 if nothing arrived
	 */
	private static int readbuffer(DataInputStream stream, int retries) throws IOException {
		int byteRead = -1;
		// available() is checked first, so the read never blocks. Between checks the method sleeps
		// 100 ms, so 10 retries wait about 1000 ms in all before returning -1; an interrupt only
		// cuts one sleep short.
		for (int i = 0; i < retries; i++) {
			if (stream.available() != 0) {
				byteRead = stream.read();
				break;
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		} // for
		return byteRead;
	}

	/*
	 * Poll the stream up to retries times, 100 ms apart; returns -1 if nothing arrived
	 */
	private static int readbuffer(DataInputStream stream, byte[] buffer, int length, int retries) throws IOException {
		int byteRead = -1;
		// The polling is the same as in the single-byte version, but one read takes up to length
		// bytes into buffer and returns their count.
		for (int i = 0; i < retries; i++) {
			if (stream.available() != 0) {
				byteRead = stream.read(buffer, 0, length);
				break;
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		} // for
		return byteRead;
	}
}
