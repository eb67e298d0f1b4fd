/*
 * Tests the Teldatec music player MIDlet in MicroEmulator with its file-system implementation. It
 * fills the emulated e/Music folder with audio and non-audio files, then checks the file list,
 * playback start and volume, the pause and volume keys, switching tracks, pausing the app and
 * exit. All tests share one running MIDlet and run in name order, so player state carries from one
 * test to the next.
 */
package Teldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import handset.Handset;

/**
 * Name order matters: test3 deletes a file and test5 ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TeldatecTest {

	// file:///e/Music of the JAD's Directry, under the user.home the build sets
	static final File MUSIC = new File(System.getProperty("user.home"), ".microemulator/filesystem/e/Music");

	static Handset handset;

	@BeforeClass
	public static void startMIDlet() throws Exception {
		MUSIC.mkdirs();
		// Removes files left from earlier runs, so only the six written below are present.
		for (File old : MUSIC.listFiles()) {
			old.delete();
		}
		// Mixed-case extensions check that matching ignores case; the text and image files must
		// not be listed.
		for (String name : new String[] { "one.mp3", "Two.AAC", "three.m4a", "gone.MP3", "notes.txt", "cover.jpg" }) {
			FileOutputStream out = new FileOutputStream(new File(MUSIC, name));
			out.write("ID3".getBytes());
			out.close();
		}
		// --impl loads MicroEmulator's file system, so the MIDlet's file URLs resolve to the
		// folder filled above.
		Handset.start("Teldatec.TeldatecMIDlet", "src/main/jad/Teldatec.jad", "--impl", "org.microemu.cldc.file.FileSystem");
		handset = Handset.of(TeldatecMIDlet.teldatecMIDlet);
		handset.shows(TeldatecMIDlet.playerCanvas);
	}

	// Opens a listed file as the handset does: the item's default command
	static Player open(String fileName) {
		for (int i = 0; i < TeldatecMIDlet.filerForm.size(); i++) {
			StringItem item = (StringItem) TeldatecMIDlet.filerForm.get(i);
			if (item.getText().equals(fileName)) {
				// Calls the form's item command handler directly, with the item as source, as the
				// item's default command would.
				TeldatecMIDlet.filerForm.commandAction(new Command("Open", Command.SCREEN, 0), item);
				// Whatever player the canvas holds after opening; it is null when opening failed.
				return TeldatecMIDlet.playerCanvas.player;
			}
		}
		throw new AssertionError(fileName + " is not listed");
	}

	static int level(Player player) {
		// Reads the player's level, which the tests expect to lie between 0 and 100.
		return ((VolumeControl) player.getControl("VolumeControl")).getLevel();
	}

	@Test
	public void test1StartShowsCanvas() {
		assertSame(TeldatecMIDlet.playerCanvas, handset.current());
		// The canvas is expected to offer exactly these two commands, in this order.
		assertEquals(Arrays.asList("Exit", "File"), handset.commands());
	}

	@Test
	public void test2FileListsAudioFilesOnly() {
		handset.press("File");
		handset.shows(TeldatecMIDlet.filerForm);
		HashSet<String> names = new HashSet<String>();
		for (int i = 0; i < TeldatecMIDlet.filerForm.size(); i++) {
			names.add(((StringItem) TeldatecMIDlet.filerForm.get(i)).getText());
		}
		// Compared as sets, so listing order does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("one.mp3", "Two.AAC", "three.m4a", "gone.MP3")), names);
	}

	@Test
	public void test3OpenPlaysAtVolume30() {
		Player player = open("one.mp3");
		assertEquals(Player.STARTED, player.getState());
		// Playback is expected to start at volume 30.
		assertEquals(30, level(player));
		handset.shows(TeldatecMIDlet.playerCanvas);

		// Opening a deleted file leaves no player on the canvas and still closes the one that was
		// playing.
		new File(MUSIC, "gone.MP3").delete();
		open("gone.MP3");
		assertNull(TeldatecMIDlet.playerCanvas.player);
		assertEquals(Player.CLOSED, player.getState());
	}

	@Test
	public void test4KeysPauseAndSetVolume() throws Exception {
		final Player player = open("Two.AAC");
		handset.shows(TeldatecMIDlet.playerCanvas);
		handset.key(Canvas.FIRE);
		// FIRE toggles pause: a paused player goes back to PREFETCHED, and a second press starts
		// it again.
		Handset.waitFor("pause", () -> player.getState() == Player.PREFETCHED);
		handset.key(Canvas.FIRE);
		Handset.waitFor("resume", () -> player.getState() == Player.STARTED);

		// The test expects nine UP presses from 30 to end at 100, and eleven DOWN presses to end
		// at 0, on both the canvas and the player.
		for (int i = 0; i < 9; i++) {
			handset.key(Canvas.UP);
		}
		Handset.waitFor("volume 100", () -> TeldatecMIDlet.playerCanvas.volume == 100 && level(player) == 100);
		for (int i = 0; i < 11; i++) {
			handset.key(Canvas.DOWN);
		}
		Handset.waitFor("volume 0", () -> TeldatecMIDlet.playerCanvas.volume == 0 && level(player) == 0);
	}

	@Test
	public void test5CancelSwitchPauseAndExit() throws Exception {
		handset.press("File");
		handset.shows(TeldatecMIDlet.filerForm);
		handset.press("Cancel");
		handset.shows(TeldatecMIDlet.playerCanvas);

		Player first = open("one.mp3");
		Player second = open("three.m4a");
		// Opening another file closes the previous player.
		assertEquals(Player.CLOSED, first.getState());
		assertEquals(Player.STARTED, second.getState());

		// pauseApp called through the emulator bridge must stop playback but keep the player
		// prefetched.
		MIDletBridge.getMIDletAccess(TeldatecMIDlet.teldatecMIDlet).pauseApp();
		assertEquals(Player.PREFETCHED, second.getState());

		handset.press("Exit");
		// The MIDlet context is gone once the MIDlet has ended; by then its player must be closed
		// and cleared.
		Handset.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(TeldatecMIDlet.teldatecMIDlet) == null);
		assertEquals(Player.CLOSED, second.getState());
		assertNull(TeldatecMIDlet.playerCanvas.player);
	}
}
