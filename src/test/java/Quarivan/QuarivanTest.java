/*
 * Tests the Quarivan serial-line HTTP proxy from outside. socat supplies a pseudo-terminal pair,
 * and a local HTTP server supplies the web. The test writes raw requests on the phone end of the
 * line and checks the answers, the log window, the tray icon and its menu. All tests share one
 * running proxy and run in name order. A security manager records System.exit instead of ending
 * the JVM, and a latch holds the /slow answer so the connected icon can be seen.
 */
package Quarivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.Permission;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.comm.CommPortIdentifier;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import handset.Handset;

/**
 * Name order matters: test6 aborts and restarts the connection and test7 quits the proxy, so both
 * must run last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuarivanTest {

	/**
	 * The pseudo-terminal links are created in this directory.
	 */
	static final File DIR = new File("target/serial");
	static final String BANNER = "Quarivan Proxy (2007-07-14) started.";

	// A serial line: socat joins the port Quarivan opens to the phone's end
	static class Line {
		final String port;
		final Process socat;
		final InputStream fromProxy;
		final OutputStream toProxy;

		Line(String name) throws Exception {
			port = new File(DIR, name).getAbsolutePath();
			String phone = port + "-phone";
			// Joins two raw ptys with echo off, so bytes pass through unchanged; the proxy opens
			// port and the test uses the "-phone" end.
			socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + phone).start();
			// socat creates the links some time after it starts, so the test waits for both.
			Handset.waitFor("socat", () -> new File(phone).exists() && new File(port).exists());
			// Both streams use the phone end: answers are read from it and requests are written to
			// it.
			fromProxy = new FileInputStream(phone);
			toProxy = new FileOutputStream(phone);
		}

		// Writes a request and reads the answer until it holds the given text
		String ask(String request, String until) throws Exception {
			// ISO-8859-1 maps each character to exactly one byte, so the bytes sent match the
			// text.
			toProxy.write(request.getBytes("ISO-8859-1"));
			final ByteArrayOutputStream answer = new ByteArrayOutputStream();
			Handset.waitFor("an answer with " + until, () -> {
				// Reads only bytes already available, so a poll never blocks; bytes build up in
				// answer across polls.
				while (fromProxy.available() > 0) {
					answer.write(fromProxy.read());
				}
				return answer.toString("ISO-8859-1").contains(until);
			});
			// Returns everything read so far, which can go past the text waited for.
			return answer.toString("ISO-8859-1");
		}
	}

	static Line line;
	static HttpServer web;
	static String webUrl; // http://127.0.0.1:port
	/**
	 * Volatile because the server's handler thread writes these and the test thread reads them.
	 */
	static volatile String requestLine, requestBody;
	/**
	 * Counted down once, in test2; after that /slow answers without waiting.
	 */
	static final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Null means no exit has been attempted yet.
	 */
	static volatile Integer exitStatus;

	@BeforeClass
	public static void startProxy() throws Exception {
		// The local web: every path answers "answer to <path>", chunked, /missing with 404; /slow waits for the test
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			// Reads the whole body, so POST bodies can be compared.
			for (int b; (b = in.read()) != -1;) {
				body.write(b);
			}
			requestLine = exchange.getRequestMethod() + " " + exchange.getRequestURI();
			requestBody = body.toString();
			if (exchange.getRequestURI().getPath().equals("/slow")) {
				try {
					// Waits at most 10 seconds for the latch; on timeout or interrupt it still
					// answers.
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			// The answer shows this header as "X-test", which is what test2 checks for.
			exchange.getResponseHeaders().add("X-Test", "yes");
			// A length of 0 makes HttpServer send the body chunked; test2 expects the proxy to
			// pass it on without transfer-encoding.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, 0);
			// "answer to /slow" is 15 bytes, which is the size test2 expects in the log line.
			exchange.getResponseBody().write(("answer to " + exchange.getRequestURI().getPath()).getBytes());
			exchange.close();
		});
		web.start();
		// Port 0 let the system pick a free port, so the actual port is read back here.
		webUrl = "http://127.0.0.1:" + web.getAddress().getPort();

		// System.exit is recorded, not done
		System.setSecurityManager(new SecurityManager() {
			// Allows every other permission, so only exit calls are changed.
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				exitStatus = status;
				// Throwing stops the exit in the calling thread after the status has been stored.
				throw new SecurityException("exit " + status);
			}
		});

		DIR.mkdirs();
		line = new Line("quarivan");
		// Started in this JVM, so the tests can reach QuarivanMain's static log frame and icons.
		QuarivanMain.main(new String[] { line.port, "null" });
	}

	@AfterClass
	public static void stop() {
		// Removes the recorder, so later code in the JVM can exit normally.
		System.setSecurityManager(null);
		web.stop(0);
		line.socat.destroy();
	}

	static Vector<Object> log() throws Exception {
		// Running an empty task to completion on the event thread makes sure every log addition
		// queued earlier has been applied.
		SwingUtilities.invokeAndWait(() -> {}); // lines are added on the event thread
		JList list = (JList) ((JScrollPane) QuarivanMain.logFrame.getComponent(0)).getViewport().getView();
		ListModel model = list.getModel();
		Vector<Object> lines = new Vector<Object>();
		for (int i = 0; i < model.getSize(); i++) {
			lines.add(model.getElementAt(i));
		}
		return lines;
	}

	static String lastLog() throws Exception {
		return (String) log().lastElement();
	}

	/**
	 * Depth-first search that also checks the root itself; a null root adds nothing and has no
	 * children.
	 */
	static <T extends Component> Vector<T> find(Class<T> type, Component component, Vector<T> found) {
		if (type.isInstance(component)) {
			found.add(type.cast(component));
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				find(type, child, found);
			}
		}
		return found;
	}

	// The menu item or dialog with this text in a window on screen
	static <T extends Component> T showing(Class<T> type, String text) {
		for (Window window : Window.getWindows()) {
			// An invisible window is passed as null and so yields nothing.
			for (T component : find(type, window.isVisible() ? window : null, new Vector<T>())) {
				// Menu items are matched by text, and anything else is cast to JDialog and matched
				// by title, so only these two types may be requested.
				if (text.equals(component instanceof JMenuItem ? ((JMenuItem) component).getText() : ((JDialog) component).getTitle())) {
					return component;
				}
			}
		}
		return null;
	}

	static JLabel trayIcon() {
		// The tray icon is expected to be a showing JWindow whose first content component is a
		// JLabel.
		for (Window window : Window.getWindows()) {
			if (window instanceof JWindow && window.isShowing()) {
				return (JLabel) ((JWindow) window).getContentPane().getComponent(0);
			}
		}
		throw new AssertionError("no tray icon");
	}

	static void clickTrayIcon(int button) throws Exception {
		Point p = trayIcon().getLocationOnScreen();
		Robot robot = new Robot();
		// Moves 8 pixels in from the corner, so the click lands inside the icon.
		robot.mouseMove(p.x + 8, p.y + 8);
		robot.mousePress(button);
		robot.mouseRelease(button);
	}

	// Right click on the tray icon, then the menu item
	static void menu(final String item) throws Exception {
		clickTrayIcon(InputEvent.BUTTON3_DOWN_MASK);
		Handset.waitFor("menu item " + item, () -> showing(JMenuItem.class, item) != null);
		final JMenuItem menuItem = showing(JMenuItem.class, item);
		// Clicked later on the event thread, so a modal dialog opened by the item does not block
		// the test thread.
		SwingUtilities.invokeLater(() -> menuItem.doClick());
	}

	static JOptionPane dialog(final String title) {
		Handset.waitFor("dialog " + title, () -> showing(JDialog.class, title) != null);
		// The first option pane in the dialog, used to read its message or to close it.
		return find(JOptionPane.class, showing(JDialog.class, title), new Vector<JOptionPane>()).get(0);
	}

	static boolean portInUse(String port) throws Exception {
		try {
			// Opening and closing works only if nobody holds the port; PortInUseException means
			// the proxy has it open.
			CommPortIdentifier.getPortIdentifier(port).open("test", 0).close();
			return false;
		} catch (javax.comm.PortInUseException e) {
			return true;
		}
	}

	@Test
	public void test1StartShowsLogTrayAndOpensPort() throws Exception {
		Handset.waitFor("the log window", () -> QuarivanMain.logFrame.isShowing());
		assertEquals(Arrays.asList(BANNER), log());
		assertEquals(QuarivanMain.normalIcon, trayIcon().getIcon());
		assertEquals("Quarivan Proxy", trayIcon().getToolTipText());
		assertTrue(portInUse(line.port));

		clickTrayIcon(InputEvent.BUTTON3_DOWN_MASK);
		for (String item : new String[] { "Abort Connection", "Clear Log", "About", "Quit" }) {
			Handset.waitFor("menu item " + item, () -> showing(JMenuItem.class, item) != null);
		}
		Robot robot = new Robot();
		// Escape closes the popup menu, so it does not stay open for later tests.
		robot.keyPress(KeyEvent.VK_ESCAPE);
		robot.keyRelease(KeyEvent.VK_ESCAPE);
	}

	@Test
	public void test2GetIsFetchedAndAnswered() throws Exception {
		// Written directly rather than through ask, because the answer is held until the latch is
		// released.
		line.toProxy.write(("GET " + webUrl + "/slow HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
		// The test expects the connected icon while a request is still in progress.
		Handset.waitFor("the connected icon", () -> trayIcon().getIcon() == QuarivanMain.connectedIcon);
		release.countDown();
		// An empty request only collects the answer.
		String answer = line.ask("", "answer to /slow");
		assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(answer, answer.contains("\r\nX-test: yes\r\n"));
		// The chunked encoding from the server must not reach the phone; the body arrives plain.
		assertFalse(answer, answer.toLowerCase().contains("transfer-encoding"));
		assertTrue(answer, answer.endsWith("\r\n\r\nanswer to /slow"));
		// The web server sees only the path, not the absolute URL the phone sent.
		assertEquals("GET /slow", requestLine);
		Handset.waitFor("the log line", () -> lastLog().endsWith("\"GET " + webUrl + "/slow HTTP/1.1\" 200 15"));
	}

	@Test
	public void test3PostCarriesItsBody() throws Exception {
		String answer = line.ask("POST " + webUrl + "/form HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 9\r\n\r\nname=test", "answer to /form");
		assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
		assertEquals("POST /form", requestLine);
		assertEquals("name=test", requestBody);

		// A body that was never sent is not sent with the next POST
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		line.ask("POST http://127.0.0.1:" + closed.getLocalPort() + "/ HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 4\r\n\r\nlost", "</html>");
		answer = line.ask("POST " + webUrl + "/empty HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", "answer to /empty");
		assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
		assertEquals("POST /empty", requestLine);
		// The body "lost" from the failed POST must not be sent with this POST, which has no
		// Content-Length.
		assertEquals("", requestBody);
	}

	@Test
	public void test4UpstreamProxyGetsTheRequest() throws Exception {
		Line second = new Line("proxied");
		// This second proxy forwards to the web server as its upstream, which then sees the full
		// absolute URL, so the invalid host is never looked up.
		Server proxied = new Server(second.port, "127.0.0.1:" + web.getAddress().getPort());
		proxied.start();
		String answer = second.ask("GET http://quarivan.invalid/page HTTP/1.1\r\nHost: quarivan.invalid\r\n\r\n", "answer to /page");
		assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
		assertEquals("GET http://quarivan.invalid/page", requestLine);
		// Stops this proxy and its line, so only the main proxy stays in use.
		proxied.exitServer();
		second.socat.destroy();
	}

	@Test
	public void test5ErrorAnswers() throws Exception {
		// The request before this one was answered with a body
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		String answer = line.ask("GET http://127.0.0.1:" + closed.getLocalPort() + "/ HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", "</html>");
		// A refused connection is answered with 500.
		assertTrue(answer, answer.startsWith("HTTP/1.1 500 Internal Server Error\r\n"));

		answer = line.ask("GET " + webUrl + "/missing HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", "answer to /missing");
		// The upstream 404 is passed through.
		assertTrue(answer, answer.startsWith("HTTP/1.1 404 Not Found\r\n"));

		answer = line.ask("GET rtsp://127.0.0.1/stream RTSP/1.0\r\nHost: 127.0.0.1\r\n\r\n", "</html>");
		// A non-HTTP scheme gets 501, and its log line ends with size 0.
		assertTrue(answer, answer.startsWith("HTTP/1.1 501 Not Implemented\r\n"));
		Handset.waitFor("the 501 log line", () -> lastLog().endsWith("\" 501 0"));

		answer = line.ask("GET http://no-such-host.invalid/ HTTP/1.1\r\nHost: no-such-host.invalid\r\n\r\n", "</html>");
		// An unknown host gets 504 with a page that names the host.
		assertTrue(answer, answer.startsWith("HTTP/1.1 504 Gateway Timeout\r\n"));
		assertTrue(answer, answer.contains("can't find the server at no-such-host.invalid."));

		new Thread(() -> {
			try {
				// A Server on a port that does not exist shows a dialog and then exits; it runs on
				// its own thread because the dialog blocks, and the SecurityException from the
				// recorded exit ends that thread quietly.
				new Server(new File(DIR, "missing").getPath(), "null");
			} catch (SecurityException exit) {
			}
		}).start();
		JOptionPane problem = dialog("Problem occured");
		assertEquals("Cannnot find COM port.", problem.getMessage());
		// Pressing OK lets the Server go on to exit with status 1.
		SwingUtilities.invokeLater(() -> problem.setValue(JOptionPane.OK_OPTION));
		Handset.waitFor("exit 1", () -> Integer.valueOf(1).equals(exitStatus));
	}

	@Test
	public void test6TrayMenuAndIcon() throws Exception {
		menu("Clear Log");
		// Clear Log leaves only the banner.
		Handset.waitFor("the cleared log", () -> log().equals(Arrays.asList(BANNER)));

		menu("About");
		JOptionPane about = dialog("About Quarivan Proxy");
		assertTrue(about.getMessage().toString().startsWith("Quarivan Proxy (2007-07-14)"));
		SwingUtilities.invokeLater(() -> about.setValue(JOptionPane.OK_OPTION));

		// Hides the log window; a left click on the tray icon must show it again.
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(QuarivanMain.logFrame).setVisible(false));
		clickTrayIcon(InputEvent.BUTTON1_DOWN_MASK);
		Handset.waitFor("the log window", () -> QuarivanMain.logFrame.isShowing());

		menu("Abort Connection");
		// Abort Connection releases the port and then opens it again, and a request afterwards
		// must still work.
		Handset.waitFor("the port to close", () -> !portInUse(line.port));
		Handset.waitFor("the restart", () -> lastLog().equals("Restarting... Done."));
		assertTrue(portInUse(line.port));
		assertTrue(line.ask("GET " + webUrl + "/again HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", "answer to /again").startsWith("HTTP/1.1 200 OK"));
	}

	@Test
	public void test7Quit() throws Exception {
		// Cleared because test5 recorded exit status 1.
		exitStatus = null;
		menu("Quit");
		// Quit must exit with status 0, log that it stopped and release the port.
		Handset.waitFor("exit 0", () -> Integer.valueOf(0).equals(exitStatus));
		assertTrue(log().contains("Quarivan Proxy stopped"));
		assertFalse(portInUse(line.port));
	}
}
