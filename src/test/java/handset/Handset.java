package handset;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * A MIDlet started in MicroEmulator in this JVM, driven through its soft keys and keypad.
 */
public class Handset {

	private final MIDlet midlet;

	private Handset(MIDlet midlet) {
		this.midlet = midlet;
	}

	// Starts the MIDlet with the system class loader, so its static fields are the test's own
	public static void start(String midletClass, String jad, String... options) {
		// Options go after the loader choice and before the MIDlet class name; the JAD path is
		// always last.
		Vector<String> args = new Vector<String>();
		args.add("--appclassloader");
		args.add("system");
		for (String option : options) {
			args.add(option);
		}
		args.add(midletClass);
		args.add("--propertiesjad");
		args.add(jad);
		Headless.main(args.toArray(new String[0]));
	}

	public static Handset of(MIDlet midlet) {
		return new Handset(midlet);
	}

	private DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	public Object current() {
		return display().getCurrent();
	}

	// Waits until the screen is the given one
	public void shows(final Object screen) {
		waitFor("screen " + screen, new Condition() {
			public boolean holds() {
				// Identity, not equals: only this very screen object ends the wait.
				return current() == screen;
			}
		});
	}

	// The labels of the current screen's commands
	public Vector<String> commands() {
		Vector<String> labels = new Vector<String>();
		for (Object command : display().getCurrentUI().getCommandsUI()) {
			labels.add(((CommandUI) command).getCommand().getLabel());
		}
		return labels;
	}

	// Presses the soft key of the current screen's command with this label
	public void press(String label) {
		for (Object commandUI : display().getCurrentUI().getCommandsUI()) {
			Command command = ((CommandUI) commandUI).getCommand();
			if (command.getLabel().equals(label)) {
				// The command goes to whatever screen is current when it fires, so a screen change
				// mid-loop is followed.
				display().commandAction(command, display().getCurrent());
				return;
			}
		}
		// If several commands share the label, the first one listed is pressed.
		throw new AssertionError("no command " + label + " on " + current());
	}

	// Presses the key of a game action (Canvas.FIRE, UP, DOWN) on the current canvas
	public void key(int gameAction) {
		// Throws ClassCastException when the current screen is not a Canvas.
		display().keyPressed(((Canvas) current()).getKeyCode(gameAction));
	}

	// Selects an entry of the current implicit List
	public void select(String entry) {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				// Only the first entry with this text is selected, then SELECT_COMMAND fires as on
				// an implicit List.
				list.setSelectedIndex(i, true);
				display().commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError("no entry " + entry + " in " + list.getTitle());
	}

	/**
	 * Any exception thrown here fails the wait at once instead of retrying.
	 */
	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition) {
		try {
			// 300 tries 50 ms apart: about 15 s, plus the time the checks take.
			for (int i = 0; i < 300; i++) {
				if (condition.holds()) {
					return;
				}
				Thread.sleep(50);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		throw new AssertionError("timed out waiting for " + what);
	}
}
