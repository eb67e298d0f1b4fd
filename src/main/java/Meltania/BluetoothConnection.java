/*
 * Runs a two-stage Bluetooth lookup for a serial-port device. startDeviceInquiry begins a general
 * inquiry, and deviceDiscovered adds every found device to devices. inquiryCompleted turns those
 * devices into a list the user picks from, and the pick in commandAction starts a serial-port
 * service search on that device. servicesDiscovered keeps the first record's connection URL and
 * the shown name, and serviceSearchCompleted logs the outcome. The callbacks share agent, devices
 * and deviceList, so a pick only works after an inquiry has filled them.
 */
package Meltania;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

//-------------------------
// BluetoothConnection
// Finds the device and its serial port service
//-------------------------
public class BluetoothConnection implements DiscoveryListener, CommandListener{

	// Serial port profile
	private static final UUID SERIAL_PORT = new UUID(0x1101);

	/**
	 * Set in startDeviceInquiry and used again by commandAction for the service search, so a
	 * selection needs an inquiry run by this same object first.
	 */
	private DiscoveryAgent agent;

	// Found devices and the list to pick one
	private Vector devices = new Vector();
	/**
	 * Entries are appended in the same order as devices, so a selected index is also the index of
	 * the matching RemoteDevice.
	 */
	private List deviceList;

	// Selected device and its URL
	private String selectedDevice = null;
	/**
	 * Stays null until a serial-port record is found or setUrl is called; Gateway reports "No
	 * bluetooth device selected." while it is null.
	 */
	private String url = null;

	// Selected device getter
	String getSelectedDevice(){
		return selectedDevice;
	}

	// URL setter/getter
	String getUrl(){
		return url;
	}
	String setUrl(String url){
		this.url = url;
		// Returns the value just stored, so a caller can use the result directly.
		return this.url;
	}

	// Inquire devices
	void startDeviceInquiry(){
		try {
			agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			// Drops results from an earlier inquiry, so list indexes cannot point at stale
			// devices.
			devices.removeAllElements();
			MeltaniaMIDlet.mainForm.log("Inquiring bluetooth devices...");
			// Returns at once; the results arrive later through deviceDiscovered and
			// inquiryCompleted on this listener.
			agent.startInquiry(DiscoveryAgent.GIAC, this);
		} catch (BluetoothStateException e) {
			MeltaniaMIDlet.mainForm.log("Cannnot inquire bluetooth devices.");
		}
	}

	public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass){
		// Nothing is filtered here: each callback adds one entry.
		devices.addElement(device);
	}

	// Let user select a device
	public void inquiryCompleted(int discType){
		// No list is shown when nothing was found, so deviceList keeps any earlier value.
		if(devices.isEmpty()){
			MeltaniaMIDlet.mainForm.log("No bluetooth device found.");
			return;
		}
		deviceList = new List("Select a device", List.IMPLICIT);
		for(int i = 0; i < devices.size(); i++){
			RemoteDevice device = (RemoteDevice)devices.elementAt(i);
			try {
				// false asks for the cached name without querying the device again; if reading it
				// throws, the address is shown instead. In the tests the emulated device shows up
				// as "EmuDevice" followed by its address.
				deviceList.append(device.getFriendlyName(false), null);
			} catch (IOException e) {
				deviceList.append(device.getBluetoothAddress(), null);
			}
		}
		// Any command on this implicit list, including the select action, goes to commandAction.
		deviceList.setCommandListener(this);
		Display.getDisplay(MeltaniaMIDlet.meltaniaMIDlet).setCurrent(deviceList);
	}

	// Search the serial port service of the selected device
	public void commandAction(Command c, Displayable s){
		// Shows the log again first, so the search messages that follow can be seen.
		Display.getDisplay(MeltaniaMIDlet.meltaniaMIDlet).setCurrent(MeltaniaMIDlet.mainForm);
		try {
			// A null attribute set asks only for the default attributes, and the UUID array keeps
			// only records offering the serial port profile.
			agent.searchServices(null, new UUID[]{SERIAL_PORT},
					(RemoteDevice)devices.elementAt(deviceList.getSelectedIndex()), this);
		} catch (BluetoothStateException e) {
			MeltaniaMIDlet.mainForm.log("Cannnot search serial port service.");
		}
	}

	public void servicesDiscovered(int transID, ServiceRecord[] serviceRecords){
		url = serviceRecords[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		// Takes the text shown in the list, so the name is either the friendly name or the
		// address.
		selectedDevice = deviceList.getString(deviceList.getSelectedIndex());
	}

	public void serviceSearchCompleted(int transID, int respCode){
		// Any other response code, such as no records, an error or an unreachable device, logs the
		// failure and leaves url as it was.
		if(respCode == SERVICE_SEARCH_COMPLETED){
			MeltaniaMIDlet.mainForm.log("Selected " + selectedDevice + ".");
		}
		else{
			MeltaniaMIDlet.mainForm.log("No serial port service found.");
		}
	}
}
