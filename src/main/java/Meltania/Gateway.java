package Meltania;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

//-------------------------
// Gateway
// Bluetooth connection to the proxy
//-------------------------
public class Gateway{

	// Check the connection to the selected device
	void checkConnection(){
		String result;
		// Without a URL nothing is opened.
		if(MeltaniaMIDlet.bluetoothConnection.getUrl() == null){
			result = "No bluetooth device selected.";
		}
		else{
			try {
				// The connection is closed right away; the check reports only whether opening it
				// succeeded.
				StreamConnection connection = (StreamConnection)Connector.open(MeltaniaMIDlet.bluetoothConnection.getUrl());
				connection.close();
				result = "Bluetooth connection is available.";
			} catch (IOException e) {
				result = "Bluetooth connection is not available.";
			}
		}
		// The result and the idle line form one log entry, so "Recent 5 only" counts them as one
		// line.
		MeltaniaMIDlet.mainForm.log(result + "\nMeltania Proxy " + MeltaniaMIDlet.settingForm.getGatewayModeString() + " is idling...");

		// "Check now" is a one-shot action
		MeltaniaMIDlet.settingForm.uncheckCheckConnection();
	}
}
