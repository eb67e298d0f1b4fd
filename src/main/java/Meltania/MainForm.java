package Meltania;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

//-------------------------
// MainForm
// Log of the gateway
//-------------------------
public class MainForm extends Form implements CommandListener{

	// GUI Command button
	private Command command[] = new Command[2];

	// Constructer
	MainForm(){
		super("Meltania Proxy");

		// Create Exit and Setting command buttons
		command[0] = new Command("Exit", Command.EXIT, 1);
		command[1] = new Command("Setting", Command.SCREEN, 2);

		addCommand(command[0]);
		addCommand(command[1]);

		setCommandListener(this);
	}

	// Add a log line; "Recent 5 only" keeps the five newest
	void log(String message){
		// Each call adds exactly one item, even when the message has several lines.
		append(message + "\n");
		if(!MeltaniaMIDlet.settingForm.isLogEnable()){
			// The oldest items go first. While logging is enabled nothing is removed, and
			// disabling it trims the backlog only at the next call.
			while(size() > 5){
				delete(0);
			}
		}
	}

	// Take action if user select command button
	public void commandAction(Command c, Displayable s) {
		// Exit button
		if (c == command[0]) {
			MeltaniaMIDlet.meltaniaMIDlet.exitApp();
		}

		// Setting button
		if (c == command[1]) {
			Display.getDisplay(MeltaniaMIDlet.meltaniaMIDlet).setCurrent(MeltaniaMIDlet.settingForm);
		}
	} //-----------------------
}
