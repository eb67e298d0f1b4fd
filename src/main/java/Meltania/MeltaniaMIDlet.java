package Meltania;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//-------------------------
// MeltaniaMIDlet
// All screens reach each other through these static fields
//-------------------------
public class MeltaniaMIDlet extends MIDlet{

	static MeltaniaMIDlet meltaniaMIDlet;
	static SettingForm settingForm;
	static MainForm mainForm;
	static BluetoothConnection bluetoothConnection;
	static Gateway gateway;

	// Constructer
	public MeltaniaMIDlet(){
		// Set first: SettingForm reads the application properties while it is built
		meltaniaMIDlet = this;
		// SettingForm is built before MainForm because log reads settingForm, so nothing may log
		// before this line.
		settingForm = new SettingForm();
		mainForm = new MainForm();
		bluetoothConnection = new BluetoothConnection();
		gateway = new Gateway();
		Display.getDisplay(this).setCurrent(mainForm);

		// Use the default device, or inquire one
		if(settingForm.getDefaultUrl() != null){
			// With a default device no inquiry runs, so no device list appears and nothing is
			// logged at start.
			bluetoothConnection.setUrl(settingForm.getDefaultUrl());
		}
		else{
			bluetoothConnection.startDeviceInquiry();
		}
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public void exitApp() {
		// Exceptions while ending are swallowed, so Exit never throws back into the command
		// listener.
		try{
			this.destroyApp(true);
			this.notifyDestroyed();
		} catch(Exception exception) {}
	}
}
