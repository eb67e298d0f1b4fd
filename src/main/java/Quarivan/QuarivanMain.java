package Quarivan;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

import org.jdesktop.jdic.tray.SystemTray;
import org.jdesktop.jdic.tray.TrayIcon;

public class QuarivanMain implements ActionListener
{
	// Proxy name etc
	static final String proxyName = "Quarivan Proxy";
	static final String version = "2007-07-14";
	
	// Quarivan main
	static QuarivanMain quarivanMain;
	
	// LogFrame
	static LogFrame logFrame;
	
	// Frame
	JFrame frame;
	
	// Server
	static Server server;
	
	// Tray Object
	static SystemTray tray = SystemTray.getDefaultSystemTray();
	static TrayIcon trayIcon;
	static final ImageIcon normalIcon = new ImageIcon(ClassLoader.getSystemResource("images/tray.gif")); // ImageIcon object created from image resource
	static final ImageIcon connectedIcon = new ImageIcon(ClassLoader.getSystemResource("images/traycon.gif")); // ImageIcon object created from image resource
	
	// parameters
	static String com;
	static String proxy;
	
	QuarivanMain(String com, String proxy){  
		
		// get parameters
		QuarivanMain.com = com;
		QuarivanMain.proxy = proxy;
		
		try {
			UIManager.setLookAndFeel(
		            UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) { 
			// A look-and-feel failure only shows a dialog, and startup continues with the default
			// look.
			QuarivanMain.showErrorDialog("Cannnot create GUI.");
		}
			
		// Example: java.version "1.5.0_11" gives character "5" at index 2; a version that doesn't
		// start with "1." (such as "17.0.21") is 9 or later. Popup relocation is turned off on 1.5
		// and later runtimes.
		if(!System.getProperty("java.version").startsWith("1.") || Integer.parseInt(System.getProperty("java.version").substring(2, 3)) >= 5){
			System.setProperty("javax.swing.adjustPopupLocationToFit","false");
				// disable this feature
				
		}
		
		// Create system tray menu
		JPopupMenu popup = new JPopupMenu("A Menu");
		
		JMenuItem abortConnection = new JMenuItem("Abort Connection");   
		abortConnection.addActionListener(this);
		popup.add(abortConnection);
		
		JMenuItem clearLog = new JMenuItem("Clear Log");   
		clearLog.addActionListener(this);
		popup.add(clearLog);

		popup.addSeparator();
		
		JMenuItem about = new JMenuItem("About");   
		about.addActionListener(this);
		popup.add(about);
		
		JMenuItem quit = new JMenuItem("Quit");   
		quit.addActionListener(this);
		popup.add(quit);
		
		// Create tray icon
		trayIcon = new TrayIcon(normalIcon, proxyName , popup);
		trayIcon.setIconAutoSize(true);;
		
		// Show LogFrame on trayIcon action
		trayIcon.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(ActionEvent e) {
				logFrame.showLog();
			}
		});//------------------------
		
		
		// Add trayIcon to the SystemTray
		tray.addTrayIcon(trayIcon);

		// Create logFrame and show it
		logFrame = new LogFrame();
		// This banner is also re-added after Clear Log, so both strings must stay the same.
		logFrame.addElement(proxyName + " (" + version + ") started.");
		logFrame.showLog();
		
		// start server
		server = new Server(com, proxy);
		server.start();
	}

	// Object's action performed
	public void actionPerformed(ActionEvent event) {
		// Menu actions are chosen by item text (case-insensitive), so the labels created in the
		// constructor must match these strings.
		String item = ((JMenuItem)event.getSource()).getText();

		// Abort Connection
		if(item.equalsIgnoreCase("Abort Connection")){
			try{
				// The 3-second wait blocks the calling thread. If it is interrupted, no new Server
				// is created and the old one stays stopped.
				server.exitServer();
				logFrame.addElement("Restarting...");
				Thread.sleep(3000);
				server = new Server(com, proxy);
				server.start();
				logFrame.addElementFraction("Restarting... Done.");
			}
			catch (InterruptedException e){
				
			}
			
		}
		
		// Clear Log 
		if(item.equalsIgnoreCase("Clear Log")){
			// The clear and the banner are queued in order, so the banner is always the first line
			// left.
			logFrame.clear();
			logFrame.addElement(proxyName + " (" + version + ") started.");
		}
		
		// About dialog
		if(item.equalsIgnoreCase("About")){
			showAboutDialog();
		}
		 
		// Quit application
		if(item.equalsIgnoreCase("Quit")){
			
			logFrame.addElement(proxyName + " stopped");
			
			// stop server
			server.exitServer();
			// Gives the server a second to stop before the JVM exits. An interrupt skips the wait.
			try{Thread.sleep(1000);}catch(InterruptedException e){}
			
			//close Application
			System.exit(0);
		}
	} //----------------------------
	
	// Display error
	public static void showErrorDialog(String Message){
		JOptionPane.showMessageDialog(null, Message, "Problem occured",JOptionPane.ERROR_MESSAGE);
	}
	
	// Display About dialog
	public static void showAboutDialog(){
		JOptionPane.showMessageDialog(null, proxyName + " (" + version + ") \n\nCreated 2007 by Mettala (author@mail.example)\nVisit http://project.example/ for details.", "About " + proxyName,JOptionPane.INFORMATION_MESSAGE);
	}
	
	// Icon togle
	public static void togleIcon(boolean connected){
		if(connected){
			trayIcon.setIcon(connectedIcon);
		}
		else{
			trayIcon.setIcon(normalIcon);
		}
	}
	
	// Main
	public static void main(String [ ] args){
		// Start the proxy
		new QuarivanMain(args[0], args[1]);
	}

	static final class FrameButtonListener
		implements ActionListener
	{

		FrameButtonListener(QuarivanMain main, JButton cancel, JButton ok)
		{
			quarivanMain = main;
			cancelButton = cancel;
			okButton = ok;
		}

		/**
		 * Both buttons only hide the frame; neither applies any setting.
		 */
		public void actionPerformed(ActionEvent e)
		{
			if(e.getSource() == cancelButton)
			{
				quarivanMain.frame.setVisible(false);
				return;
			}
			if(e.getSource() == okButton)
				quarivanMain.frame.setVisible(false);
		}

		final JButton cancelButton;
		final JButton okButton;
		final QuarivanMain quarivanMain;
	}
}
