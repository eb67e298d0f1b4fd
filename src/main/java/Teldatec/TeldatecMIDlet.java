/*
 * Creates the player canvas and the file form and shows the canvas first. It stops playback when
 * the MIDlet is paused and releases the player when it is destroyed.
 */
package Teldatec;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * All screens reach each other through these static fields, so the constructor must set
 * teldatecMIDlet before building the screens.
 */
public class TeldatecMIDlet extends MIDlet{

	static TeldatecMIDlet teldatecMIDlet;
	static PlayerCanvas playerCanvas;	
	static FilerForm filerForm;
	
    public TeldatecMIDlet(){

    	teldatecMIDlet = this;
    	playerCanvas = new PlayerCanvas();
    	filerForm = new FilerForm();
        Display.getDisplay(this).setCurrent(playerCanvas);

    }

    /**
     * Empty because the constructor already shows the canvas, so resuming does not reset the
     * screen.
     */
    public void startApp() {     
    }
    
    
    /**
     * Only a playing player is stopped. It stays loaded, so FIRE on the canvas resumes it.
     */
    public void pauseApp() {
    	if(playerCanvas.player != null){
        	if(playerCanvas.player.getState() == Player.STARTED){
        		try {
     				playerCanvas.player.stop();
     				playerCanvas.repaint();
     			} catch (Exception e) {
     				playerCanvas.closePlayer();
     			}
        	}
    	}
    }


	public void destroyApp(boolean unconditional) {     
		playerCanvas.closePlayer();
    }
    
	
	/**
	 * Any exception from destroyApp or notifyDestroyed is swallowed.
	 */
	public void exitApp() {
		try{
			this.destroyApp(true);
			this.notifyDestroyed();
		} catch(Exception exception) {}
	}
}
