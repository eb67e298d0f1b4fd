/*
 * Drives the Meltania MIDlet from start to end on an emulated Bluetooth stack. A second emulated
 * device offers a serial-port service, and the phone side finds it, selects it, checks the
 * connection and changes settings through the setting form. All tests share one MIDlet and run in
 * name order. Each one starts from what the one before it left behind: the chosen URL, the form
 * choices, the log and the state of the serial-port service.
 */
package Meltania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.EmulatorTestsHelper;

import handset.Handset;

/**
 * Order matters: later tests rely on the device picked in test1, and test5 relies on the service
 * that test3 closes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MeltaniaTest {

	/**
	 * The line logged after OK in Bluetooth mode; test4 shows that the bracketed mode text follows
	 * the gateway mode.
	 */
	static final String IDLING = "Meltania Proxy [Bluetooth Mode] is idling...";

	static Handset handset;
	/**
	 * Volatile because the emulator thread writes it while the test thread polls it in waitFor.
	 */
	static volatile String peer; // address of the other device
	static StreamConnectionNotifier serialPort; // its serial-port service

	@BeforeClass
	public static void startMIDlet() throws Exception {
		// The emulator stack and its in-process server must be running before any LocalDevice
		// call, on either device.
		System.setProperty("bluecove.stack", "emulator");
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
					// Registers a service with the serial port UUID, so the MIDlet's search finds
					// exactly one matching record.
					serialPort = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + new UUID(0x1101) + ";name=Serial");
					// peer is set only after the service exists, so waiting for peer also waits
					// for the service.
					peer = LocalDevice.getLocalDevice().getBluetoothAddress();
					while (true) {
						// Accepts and closes each connection, which lets Gateway's open-and-close
						// check succeed; closing the notifier makes acceptAndOpen throw, which
						// ends the loop.
						serialPort.acceptAndOpen().close();
					}
				} catch (IOException e) {
					// the service was closed
				}
			}
		});
		Handset.waitFor("the other device", () -> peer != null);
		// This thread, and the MIDlet's threads started from it, are the phone
		EmulatorTestsHelper.useThreadLocalEmulator();
		// test1 expects this start, which uses the unchanged JAD, to begin an inquiry at once.
		Handset.start("Meltania.MeltaniaMIDlet", "src/main/jad/Meltania.jad");
		handset = Handset.of(MeltaniaMIDlet.meltaniaMIDlet);
	}

	static ChoiceGroup choice(int index) {
		return (ChoiceGroup) MeltaniaMIDlet.settingForm.get(index);
	}

	static String log(int index) {
		String line = ((StringItem) MeltaniaMIDlet.mainForm.get(index)).getText();
		// Drops the newline that MainForm.log appends to every message.
		return line.substring(0, line.length() - 1);
	}

	static String lastLog() {
		return log(MeltaniaMIDlet.mainForm.size() - 1);
	}

	// Setting, then the choices of the form (group index, entry index), then OK
	static void settings(int... choices) {
		handset.press("Setting");
		handset.shows(MeltaniaMIDlet.settingForm);
		// Arguments come in pairs: settings(0, 1, 4, 0) selects entry 1 of group 0 and entry 0 of
		// group 4. settings() with no arguments only presses OK, which logs one more line.
		for (int i = 0; i < choices.length; i += 2) {
			choice(choices[i]).setSelectedIndex(choices[i + 1], true);
		}
		handset.press("OK");
		// Waits until another screen replaces the form, so the next step reads the log only after
		// OK has been handled.
		Handset.waitFor("the form to close", () -> handset.current() != MeltaniaMIDlet.settingForm);
	}

	static Vector<String> deviceList() {
		// The list appears only after the inquiry callback has run, so it is polled for.
		Handset.waitFor("the device list", () -> handset.current() instanceof List);
		List list = (List) handset.current();
		Vector<String> entries = new Vector<String>();
		for (int i = 0; i < list.size(); i++) {
			entries.add(list.getString(i));
		}
		return entries;
	}

	@Test
	public void test1StartInquiresAndPicksDevice() {
		handset.shows(MeltaniaMIDlet.mainForm);
		assertEquals("Inquiring bluetooth devices...", log(0));
		// Only the other emulated device is found, named after its address.
		assertEquals(Arrays.asList("EmuDevice" + peer), deviceList());
		handset.select("EmuDevice" + peer);
		handset.shows(MeltaniaMIDlet.mainForm);
		// The service search reports through callbacks, so the test polls the log until the
		// selection message appears.
		Handset.waitFor("the service search", () -> lastLog().equals("Selected EmuDevice" + peer + "."));
		assertEquals("btspp://" + peer + ":1;authenticate=false;encrypt=false;master=false", MeltaniaMIDlet.bluetoothConnection.getUrl());
		assertEquals("EmuDevice" + peer, MeltaniaMIDlet.bluetoothConnection.getSelectedDevice());
	}

	@Test
	public void test2SettingsOkStoresCancelKeeps() {
		SettingForm form = MeltaniaMIDlet.settingForm;
		handset.press("Setting");
		handset.shows(form);
		choice(2).setSelectedIndex(0, true); // Log: Enable
		choice(3).setSelectedIndex(2, true); // User-Agent3
		choice(4).setSelectedIndex(0, true); // Filtering
		((TextField) form.get(5)).setString("http://filter.example/");
		handset.press("OK");
		handset.shows(MeltaniaMIDlet.mainForm);
		assertTrue(form.isLogEnable());
		assertEquals(2, form.getUaId());
		assertTrue(form.isFilter());
		assertEquals("http://filter.example/", form.getFilterURL());
		assertEquals(IDLING, lastLog());

		handset.press("Setting");
		handset.shows(form);
		// Changes followed by Cancel must not reach the getters: the user agent stays 2 and
		// filtering stays on.
		choice(3).setSelectedIndex(0, true);
		choice(4).setSelectedIndex(0, false);
		handset.press("Cancel");
		handset.shows(MeltaniaMIDlet.mainForm);
		assertEquals(2, form.getUaId());
		assertTrue(form.isFilter());
	}

	@Test
	public void test3CheckNowInBluetoothMode() throws Exception {
		// Group 1 entry 0 is Check now; the test expects the result followed by the idling line,
		// and the choice unchecked again afterwards.
		settings(1, 0);
		assertEquals("Bluetooth connection is available.\n" + IDLING, lastLog());
		assertFalse(choice(1).isSelected(0));

		String url = MeltaniaMIDlet.bluetoothConnection.getUrl();
		// With no URL the check reports that no device is selected; the URL is then put back for
		// the checks and tests that follow.
		MeltaniaMIDlet.bluetoothConnection.setUrl(null);
		settings(1, 0);
		assertEquals("No bluetooth device selected.\n" + IDLING, lastLog());
		MeltaniaMIDlet.bluetoothConnection.setUrl(url);

		serialPort.close(); // the device no longer answers
		settings(1, 0);
		assertEquals("Bluetooth connection is not available.\n" + IDLING, lastLog());
	}

	@Test
	public void test4WcdmaThenBluetoothOffersDevices() {
		SettingForm form = MeltaniaMIDlet.settingForm;
		// The test expects filtering to read false in W-CDMA / GSM mode, even though it was
		// selected in the same OK.
		settings(0, 1, 4, 0); // W-CDMA / GSM, Filtering
		assertEquals(form.WAP_MODE, form.getGatewayMode());
		assertFalse(form.isFilter());
		assertEquals("Meltania Proxy [W-CDMA / GSM Mode] is idling...", lastLog());
		settings(1, 0); // Check now
		// In this mode the check does not try Bluetooth and only logs that it cannot.
		assertEquals("Cannnot check bluetooth connection.\nMeltania Proxy [W-CDMA / GSM Mode] is idling...", lastLog());

		// With a default set, going back to Bluetooth offers the device found earlier plus entries
		// to inquire again or to use the default.
		form.setDefaultUrl("0B1000000009"); // as a Default-Device in the JAD
		// Unchecks Check now, so the next OK only changes the mode.
		choice(1).setSelectedIndex(0, false);
		settings(0, 0); // Bluetooth
		assertEquals(form.BLUETOOTH_MODE, form.getGatewayMode());
		assertEquals(Arrays.asList("EmuDevice" + peer, "Inquire new device", "Use default device"), deviceList());
		handset.select("Use default device");
		handset.shows(MeltaniaMIDlet.mainForm);
		// Using the default yields its serial-port URL without any service search.
		assertEquals("btspp://0B1000000009:1;authenticate=false;encrypt=false;master=false", MeltaniaMIDlet.bluetoothConnection.getUrl());
	}

	@Test
	public void test5InquireNewDeviceWithoutSerialPort() {
		// Switching to W-CDMA / GSM and back to Bluetooth brings up the device list again.
		settings(0, 1);
		settings(0, 0);
		deviceList();
		handset.select("Inquire new device");
		handset.shows(MeltaniaMIDlet.mainForm);
		assertEquals("Inquiring bluetooth devices...", lastLog());
		assertEquals(Arrays.asList("EmuDevice" + peer), deviceList());
		handset.select("EmuDevice" + peer);
		// The service was closed in test3, so the search finds no serial-port record.
		Handset.waitFor("the service search", () -> lastLog().equals("No serial port service found."));
	}

	@Test
	public void test6LogRecentFiveOrAll() {
		// After this OK only the five newest lines are kept; the five further OKs then fill the
		// log with idling lines.
		settings(2, 1); // Recent 5 only
		for (int i = 0; i < 5; i++) {
			settings();
		}
		assertEquals(5, MeltaniaMIDlet.mainForm.size());
		for (int i = 0; i < 5; i++) {
			assertEquals(IDLING, log(i));
		}
		settings(2, 0); // Enable
		settings();
		// With logging enabled nothing is deleted: the five kept lines, plus the line for the
		// Enable OK and the line for the last OK, make seven.
		assertEquals(7, MeltaniaMIDlet.mainForm.size());
	}
}
