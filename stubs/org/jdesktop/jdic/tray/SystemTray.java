// Stand-in for the JDIC tray, which no registry serves: the tray is the desktop's.
// Each tray icon is shown as a small undecorated window at the top right of the screen.
package org.jdesktop.jdic.tray;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JWindow;

public class SystemTray {

	private static final SystemTray defaultSystemTray = new SystemTray();

	public static SystemTray getDefaultSystemTray() {
		return defaultSystemTray;
	}

	public void addTrayIcon(TrayIcon trayIcon) {
		JWindow window = new JWindow();
		window.getContentPane().add(trayIcon.label);
		window.pack();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Every icon lands on this one corner, covering earlier ones.
		window.setLocation(screen.width - window.getWidth(), 0);
		window.setAlwaysOnTop(true);
		window.setVisible(true);
	}
}
