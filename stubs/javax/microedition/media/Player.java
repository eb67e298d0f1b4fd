// Stand-in for the handset's media player (MMAPI), a device: MicroEmulator's createPlayer returns null.
// Found ahead of the emulator's classes on the classpath. It makes no sound.
package javax.microedition.media;

public interface Player {

	int CLOSED = 0;
	int UNREALIZED = 100;
	int REALIZED = 200;
	int PREFETCHED = 300;
	int STARTED = 400;

	void realize() throws MediaException;

	void start() throws MediaException;

	void stop() throws MediaException;

	void close();

	int getState();

	Control getControl(String controlType);
}
