/*
 * Lists the audio files in the directory named by the application property, once, when the form is
 * built. Choosing an entry makes the player canvas build a new player for that name and shows the
 * canvas. Cancel goes back without touching playback.
 */
package Teldatec;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public class FilerForm extends Form implements CommandListener, ItemCommandListener{

    /**
     * Read when the form is constructed, which is after TeldatecMIDlet has set teldatecMIDlet;
     * PlayerCanvas also joins this with "/" and a file name to build the player locator.
     */
    final String PATH = TeldatecMIDlet.teldatecMIDlet.getAppProperty("Directry");

    private Command command[] = new Command[1];
    private Enumeration files = null;
	private FileConnection fc = null;
	
    FilerForm(){
        super("Select a file");
    	command[0] = new Command("Cancel", Command.EXIT, 1);
    	this.addCommand(command[0]);
    	this.setCommandListener(this);
    	openDir();
    }
    
    
    /**
     * Opens the directory read-only and takes its listing. If either step throws, the method
     * returns before deleteAll, so the form stays empty.
     */
    private void openDir() {
        try {
            this.fc = (FileConnection)Connector.open(PATH ,Connector.READ);
            files = fc.list();
            fc.close();
        }catch (Exception e) {
            return;
        }
        this.deleteAll();
        while (files.hasMoreElements()) {
            String fileName = (String)files.nextElement();
            // The match ignores case, so "Song.MP3" is listed; every other entry is skipped.
            if((fileName.toLowerCase().endsWith(".mp3") || fileName.toLowerCase().endsWith(".aac") || fileName.toLowerCase().endsWith(".m4a"))){
            	this.addItem(fileName);        
            }
        }
    }
    
    
    private void addItem(String fileName) {
    	StringItem item = new StringItem("", fileName);
    	
    	item.setLayout(StringItem.LAYOUT_2|StringItem.LAYOUT_NEWLINE_AFTER);
    	item.setDefaultCommand(new Command("Open", Command.SCREEN, 0));
    	item.setItemCommandListener(this);
        this.append(item);
    }


	/**
	 * Runs for the Open default command of any entry, and the command argument is never checked.
	 * Any current player is closed first, so only one player exists at a time.
	 */
	public void commandAction(Command command, Item item) {
		if(TeldatecMIDlet.teldatecMIDlet.playerCanvas.player != null){
			TeldatecMIDlet.teldatecMIDlet.playerCanvas.closePlayer();
		}
		TeldatecMIDlet.teldatecMIDlet.playerCanvas.getPlayer(((StringItem) item).getText());
    	Display.getDisplay(TeldatecMIDlet.teldatecMIDlet).setCurrent(TeldatecMIDlet.teldatecMIDlet.playerCanvas);
		
	}


	public void commandAction(Command command,  Displayable displayable) {
		// The parameter shadows the field, so this.command[0] is what picks out the Cancel
		// command.
		if(command == this.command[0]){
	    	Display.getDisplay(TeldatecMIDlet.teldatecMIDlet).setCurrent(TeldatecMIDlet.teldatecMIDlet.playerCanvas);
		}
	}
}
