/*
 * Checks that a Default-Device value in the JAD makes the MIDlet use a ready serial-port URL and
 * skip the device inquiry.
 */
package Meltania;

import static org.junit.Assert.assertEquals;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import handset.Handset;

public class MeltaniaDefaultDeviceTest {

	@Test
	public void startUsesDefaultDeviceWithoutInquiry() throws Exception {
		String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/Meltania.jad")), "UTF-8");
		FileOutputStream out = new FileOutputStream("target/MeltaniaDefaultDevice.jad");
		// Writes a changed copy under target, so the source JAD is not modified.
		out.write(jad.replace("Default-Device: 000000000000", "Default-Device: 0B1000000005").getBytes("UTF-8"));
		out.close();
		Handset.start("Meltania.MeltaniaMIDlet", "target/MeltaniaDefaultDevice.jad");
		assertEquals("btspp://0B1000000005:1;authenticate=false;encrypt=false;master=false", MeltaniaMIDlet.bluetoothConnection.getUrl());
		// An empty log shows that startDeviceInquiry, which always logs first, never ran.
		assertEquals(0, MeltaniaMIDlet.mainForm.size());
	}
}
