// Stand-in for the handset's media player (MMAPI), a device: MicroEmulator's createPlayer returns null.
// Found ahead of the emulator's classes on the classpath. It makes no sound.
package javax.microedition.media;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.control.VolumeControl;

public final class Manager {

	public static Player createPlayer(String locator) {
		return new FilePlayer(locator);
	}

	// Plays a file:// locator, with the MMAPI life cycle and a volume control
	private static class FilePlayer implements Player, VolumeControl {

		private final String locator;
		private int state = UNREALIZED;
		private int level = 100;

		FilePlayer(String locator) {
			this.locator = locator;
		}

		public void realize() throws MediaException {
			// A closed player returns quietly here and can start again; MMAPI throws
			// IllegalStateException.
			if (state != UNREALIZED) {
				return;
			}
			try {
				FileConnection file = (FileConnection) Connector.open(locator, Connector.READ);
				try {
					file.openInputStream().close();
				} finally {
					file.close();
				}
			} catch (IOException e) {
				throw new MediaException("Cannot read " + locator + ": " + e.getMessage());
			}
			state = REALIZED;
		}

		public void start() throws MediaException {
			realize();
			state = STARTED;
		}

		public void stop() {
			if (state == STARTED) {
				state = PREFETCHED;
			}
		}

		public void close() {
			state = CLOSED;
		}

		public int getState() {
			return state;
		}

		public Control getControl(String controlType) {
			return controlType.equals("VolumeControl") ? this : null;
		}

		public int setLevel(int level) {
			this.level = Math.max(0, Math.min(100, level));
			return this.level;
		}

		public int getLevel() {
			return level;
		}
	}
}
