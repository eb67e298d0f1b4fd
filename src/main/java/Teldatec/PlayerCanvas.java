/*
 * Plays one chosen file through a single MMAPI player and draws its state. getPlayer builds and
 * starts the player. Key presses toggle play and pause or step the volume, and closePlayer
 * releases it. paint reads the player's state, the file name and the shared volume field to draw
 * the play or pause icon, the name and the level.
 */
package Teldatec;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class PlayerCanvas extends Canvas implements CommandListener{

    Player player = null;
    private VolumeControl vc = null;
    private String musicFile = null;
    /**
     * Outlives any one player: getPlayer applies it to each new player, so the chosen level
     * carries over to the next file.
     */
    int volume = 30;
    
    private Command command[] = new Command[2];	
    
    PlayerCanvas(){
    	command[0] = new Command("Exit", Command.EXIT, 1);
    	command[1] = new Command("File", Command.SCREEN, 2);
    	this.addCommand(command[0]);
    	this.addCommand(command[1]);
    	this.setCommandListener(this);
    }


    
    /**
     * On any exception the half-built player is closed and player set to null, so paint falls back
     * to a blank white screen.
     */
    void getPlayer(String fileName) {

        try {
        	musicFile = fileName;
            player = Manager.createPlayer(TeldatecMIDlet.filerForm.PATH + "/" + musicFile);
            player.realize();
            repaint();
            vc = (VolumeControl)player.getControl("VolumeControl");
        	vc.setLevel(volume);
            player.start();
            repaint();
        } catch (Exception e) {
            closePlayer();
        }
    }
    
    
    public void paint(Graphics graphics){
    	int width = getWidth();
    	int height = getHeight();
    	graphics.setColor(255, 255, 255);
    	graphics.fillRect(0, 0, width, height);
    	graphics.setColor(0, 0, 0);

    	if(player != null){
        	// A loaded but stopped player is PREFETCHED and shows the play triangle, and a playing
        	// one shows two pause bars. A player still only REALIZED, as at the first repaint in
        	// getPlayer, shows neither.
        	if(player.getState() == Player.PREFETCHED){
				graphics.fillTriangle(width/2-35, height/2-55, width/2-35, height/2+25, width/2+35, height/2-15);
        	}
    		else if(player.getState() == Player.STARTED ){
    			graphics.fillRect(width/2-35, height/2-55, 20, 80);
    			graphics.fillRect(width/2+15, height/2-55, 20, 80);
    		}
    		graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    		// Names over 26 characters are cut to 24 plus "...": a 30-character name is drawn as
    		// its first 24 characters and three dots.
    		if(musicFile.length() > 26){
        		graphics.drawString(musicFile.substring(0, 24)+"...", width-10, height-50, Graphics.RIGHT|Graphics.TOP);
    		}
    		else{
        		graphics.drawString(musicFile, width-10, height-50, Graphics.RIGHT|Graphics.TOP);
    		}
    		try {
				Image image = Image.createImage("/volume.png");
				graphics.drawImage(image, width-40, height-29, Graphics.RIGHT|Graphics.TOP);
			} catch (IOException e) {
			}
    		// Drawn in tens, so volume 30 shows "3". The up arrow is hidden at 100 and the down
    		// arrow at 0.
    		graphics.drawString(Integer.toString(volume/10), width-20, height-30, Graphics.RIGHT|Graphics.TOP);
    		if(volume != 100){
    			graphics.fillTriangle(width-14, height-29, width-18, height-22, width-10, height-22);
    		}
    		if(volume != 0){
    			graphics.fillTriangle(width-14, height-13, width-18, height-20, width-10, height-20);
    		}
    	}
    }
    
    
    void closePlayer() {

        if (player != null) {
            player.close();
            player = null;
        }
        repaint();
    }
    
    
    public void keyPressed(int key) {
        if(player != null){
	    	// FIRE toggles playback; stop() returns the player to PREFETCHED, so the next FIRE
	    	// resumes it from there.
	    	if(this.getGameAction(key) == Canvas.FIRE){
	        	if(player.getState() == Player.PREFETCHED){
	        		try {
						player.start();
						repaint();
					} catch (Exception e) {
						closePlayer();
					}

	        	}
	        	else if(player.getState() == Player.STARTED){
	        		try {
						player.stop();
						repaint();
					} catch (Exception e) {
						closePlayer();
					}
	        	}
	        }
	        if(this.getGameAction(key) == Canvas.UP){
	        	// setLevel returns the level actually set, clamped to 0–100. At 100 a press asks
	        	// for 110, and 100 is stored back, keeping paint's arrows right.
	        	volume = vc.getLevel();
	        	volume += 10;
	        	volume = vc.setLevel(volume);
	        	repaint();
	        }
	        if(this.getGameAction(key) == Canvas.DOWN){
	        	volume = vc.getLevel();
	        	volume -= 10;
	        	volume = vc.setLevel(volume);
	        	repaint();
	        }
        }
    }

    
    
    public void commandAction(Command command,  Displayable displayable) {
        // Exit releases the player before the MIDlet ends; File shows the form without stopping
        // playback.
        if(command == this.command[0]){
        	closePlayer();
        	TeldatecMIDlet.teldatecMIDlet.exitApp();
        }
        if(command == this.command[1]){
        	Display.getDisplay(TeldatecMIDlet.teldatecMIDlet).setCurrent(TeldatecMIDlet.teldatecMIDlet.filerForm);
        }
	}
}
