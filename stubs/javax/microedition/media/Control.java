// Stand-in for the handset's media player (MMAPI), a device: MicroEmulator's createPlayer returns null.
// Found ahead of the emulator's classes on the classpath. It makes no sound.
package javax.microedition.media;

public interface Control {
}
