package Meltania;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

//-------------------------
// SettingForm
// Settings form for the gateway
//-------------------------
public class SettingForm extends Form implements CommandListener{
	
	// GUI Command button
    private Command command[] = new Command[2];
    
    // ChoiceGroup
    private ChoiceGroup modeSetting;
    private ChoiceGroup checkConnection;
    private ChoiceGroup logSetting;
    private ChoiceGroup uaSetting;
    private ChoiceGroup filtering;
    
    // TextField
    private TextField filteringURL;

    // Gateway mode
    final int BLUETOOTH_MODE = 0;
    final int WAP_MODE = 1;
    private int gatewayMode = BLUETOOTH_MODE;
    
    // Log mode
    private boolean logEnable = false;
    
    // User Agent
    private int uaId = 0;
    
    // Filter flag and URL
    private boolean filter = false;
    /**
     * Read during field initialisation, after super() but before the constructor body, so
     * MeltaniaMIDlet.meltaniaMIDlet must already be set when this form is built.
     */
    private String filterURL = MeltaniaMIDlet.meltaniaMIDlet.getAppProperty("Filter"); // default URL 
    
    // Default device 
    private String defaultUrl = null;
    
    // Gateway mode setter/getter
    int getGatewayMode(){
    	return gatewayMode;
    }
    /**
     * The mode constants double as indices into modeSetting: Bluetooth is appended first (0) and
     * W-CDMA / GSM second (1). Only call this after both items exist.
     */
    int setGatewayMode(int gatewayMode){
    	
    	this.gatewayMode = gatewayMode;
    	modeSetting.setSelectedIndex(this.gatewayMode, true);
    	
    	return this.gatewayMode;
    }
    String getGatewayModeString(){
    	if (gatewayMode == BLUETOOTH_MODE){
    		return "[Bluetooth Mode]";
    	}
    	return "[W-CDMA / GSM Mode]";
    }
    
    // uncheck checkConnection 
    void uncheckCheckConnection(){
       	checkConnection.setSelectedIndex(0, false);
    }
    
    // Log mode setter/getter
    boolean isLogEnable(){
    	return logEnable;
    }
    /**
     * Index 0 is "Enable" and index 1 is "Recent 5 only", so false selects the second entry.
     */
    boolean setLogEnable(boolean logEnable){
    	this.logEnable = logEnable;  
    	if(logEnable){
    		logSetting.setSelectedIndex(0, true);
    	}
    	else{
    		logSetting.setSelectedIndex(1, true);
    	}  
    	return this.logEnable;
    }
    
    // User Agent setter/getter
    int getUaId(){
    	return uaId;
    }
    /**
     * uaId is an index into uaSetting, valid 0 to 2 in the order of the three User-Agent
     * properties.
     */
    int setUaId(int uaId){ 
    	this.uaId = uaId;  
    	uaSetting.setSelectedIndex(this.uaId,true);  
    	return this.uaId;
    }
    
    // Filter flag and URL setter/getter
    boolean isFilter(){
    	return filter;
    }
    /**
     * filtering is MULTIPLE, so this single call both checks and unchecks its only box.
     */
    boolean setFilter(boolean filter){
    	this.filter = filter;  
    	filtering.setSelectedIndex(0,this.filter);  
    	return this.filter;
    }
    String getFilterURL(){
    	return filterURL;
    }
    /**
     * Stores the value only; the filteringURL text field is not updated here.
     */
    String setFilterURL(String filterURL){
    	this.filterURL = filterURL;  
    	return this.filterURL;
    }
    
    // Default device setter/getter
    String getDefaultUrl(){
    	return defaultUrl;
    }
    String setDefaultUrl(String device){
    	defaultUrl = "btspp://" + device + ":1;authenticate=false;encrypt=false;master=false";
    	return defaultUrl;
    }
    
	// Constructer
	SettingForm(){
		// GUI object
		super("Meltania Proxy");
		
		// initilalize
		if (!MeltaniaMIDlet.meltaniaMIDlet.getAppProperty("Default-Device").equals("000000000000")){
			// A Default-Device of exactly "000000000000" leaves defaultUrl null, which hides "Use
			// default device" in the re-inquire list. The property must be present, because
			// equals() is called on it.
			setDefaultUrl(MeltaniaMIDlet.meltaniaMIDlet.getAppProperty("Default-Device"));
		}
		
        // Create Cancel and OK command buttons
        command[0] = new Command("Cancel", Command.EXIT, 1);
        command[1] = new Command("OK", Command.SCREEN, 2);

        addCommand(command[0]);  
        addCommand(command[1]); 

        setCommandListener(this);
        
        // Gateway mode settings
        modeSetting = new ChoiceGroup("Mode", ChoiceGroup.EXCLUSIVE);
        append(modeSetting);
        modeSetting.append("Bluetooth", null);
        modeSetting.append("W-CDMA / GSM", null);
        // Selecting before the items are appended would index an empty group, so this comes after
        // both appends.
        setGatewayMode(gatewayMode);
        
        // Bluetooth Connection check
        checkConnection = new ChoiceGroup("Bluetooth Connection", ChoiceGroup.MULTIPLE);
        append(checkConnection);
        checkConnection.append("Check now", null);
        // "Check now" is a one-shot action; it starts unchecked and uncheckCheckConnection()
        // clears it again.
        checkConnection.setSelectedIndex(0, false);
        
        // Log Mode
        logSetting = new ChoiceGroup("Log", ChoiceGroup.EXCLUSIVE);
        append(logSetting);
        logSetting.append("Enable", null);
        logSetting.append("Recent 5 only", null);
		setLogEnable(logEnable);
		
		// User Agent
        uaSetting = new ChoiceGroup("User Agent", ChoiceGroup.EXCLUSIVE);
        append(uaSetting);
        uaSetting.append(MeltaniaMIDlet.meltaniaMIDlet.getAppProperty("User-Agent"), null);
        uaSetting.append(MeltaniaMIDlet.meltaniaMIDlet.getAppProperty("User-Agent2"), null);
        uaSetting.append(MeltaniaMIDlet.meltaniaMIDlet.getAppProperty("User-Agent3"), null);
        setUaId(uaId);
        
        // Filter flag and URL
        filtering = new ChoiceGroup("Filtering", ChoiceGroup.MULTIPLE);
        append(filtering);
        filtering.append("Enable", null);
        setFilter(filter);
        
        filteringURL = new TextField("Filter's URL",filterURL,100,TextField.URL);
        append(filteringURL);
	}
	
	// Let user re-inquire new device if gateway mode was changed
	private void makeReinquireGUI(){ 
				
		final List choice = new List("Select a device", List.IMPLICIT);
		
		// The current device is offered only when both a device name and a URL exist. Picking it
		// just returns to the main form and keeps the current URL.
		if(MeltaniaMIDlet.bluetoothConnection.getSelectedDevice() != null &&
				MeltaniaMIDlet.bluetoothConnection.getUrl() != null){
			
			choice.append(MeltaniaMIDlet.bluetoothConnection.getSelectedDevice(), null);
		}
		choice.append("Inquire new device", null);
		if(MeltaniaMIDlet.settingForm.getDefaultUrl() != null){
			choice.append("Use default device", null);
		}
		
		choice.setCommandListener(new CommandListener(){
			public void commandAction(Command c, Displayable s){
				// The main form is shown before any action, so the device inquiry starts with the
				// main form on screen.
				Display.getDisplay(MeltaniaMIDlet.meltaniaMIDlet).setCurrent(MeltaniaMIDlet.mainForm);
				
				// What does user do?
				if(choice.getString(choice.getSelectedIndex()).equals("Inquire new device")){
					
					// Inquire new device
					MeltaniaMIDlet.bluetoothConnection.startDeviceInquiry();
				}
				
				// Use default device? -> Setting default device 
				if(choice.getString(choice.getSelectedIndex()).equals("Use default device")){
					MeltaniaMIDlet.bluetoothConnection.setUrl(MeltaniaMIDlet.settingForm.getDefaultUrl());
				}
				} //------------------
		});
		
		Display.getDisplay(MeltaniaMIDlet.meltaniaMIDlet).setCurrent(choice);
	}
	    
    // Take action if user select command button
    public void commandAction(Command c, Displayable s) {
        // Cancel button
        if (c == command[0]) {
        	// Turn back to MainForm
        	Display.getDisplay(MeltaniaMIDlet.meltaniaMIDlet).setCurrent(MeltaniaMIDlet.mainForm);
        }

        // OK button
        if (c == command[1]) {
        	// Turn back to MainForm
        	Display.getDisplay(MeltaniaMIDlet.meltaniaMIDlet).setCurrent(MeltaniaMIDlet.mainForm);
        	
        	// Log mode      
			if(logSetting.getSelectedIndex() == 0){
				// Any selection other than index 0, including "Recent 5 only", turns logging off.
				setLogEnable(true);
			}
			else{
				setLogEnable(false);
			} 
			
			// User Agent
			setUaId(uaSetting.getSelectedIndex());
			
			// Filter flag and URL
			if(filtering.isSelected(0) && (modeSetting.getSelectedIndex() == BLUETOOTH_MODE)){
				// Filtering stays on only if the form selects Bluetooth mode. Choosing W-CDMA /
				// GSM forces it off and unchecks the box.
				setFilter(true);
			}
			else{
				setFilter(false);
			}
			// The branches below compare the old gatewayMode with the form's new choice before
			// overwriting it. Keep setGatewayMode inside each branch.
			setFilterURL(filteringURL.getString());
			
        	// Mode setting
        	if((gatewayMode == BLUETOOTH_MODE) && (modeSetting.getSelectedIndex()==BLUETOOTH_MODE)){
        		// No change
        		setGatewayMode(modeSetting.getSelectedIndex());
        		
        		// Connection check
        		if(checkConnection.isSelected(0)){
        			// Check Now
        			MeltaniaMIDlet.gateway.checkConnection();
        		}
        		else{
        			// No check, just report idling
                	MeltaniaMIDlet.mainForm.log("Meltania Proxy " + getGatewayModeString() + " is idling...");
        		}
        	} 
        	else if((gatewayMode == WAP_MODE) && (modeSetting.getSelectedIndex()==BLUETOOTH_MODE)){
        		// Mode change WAP -> Bluetooth
        		setGatewayMode(modeSetting.getSelectedIndex());
        		// Connection check
        		if(checkConnection.isSelected(0)){
        			// Bluetooth is not enable on this device.
        			MeltaniaMIDlet.mainForm.log("Cannnot check bluetooth connection.\nMeltania Proxy " + getGatewayModeString() + " is idling...");
        			
        		}
        		else{
                	// Only the WAP to Bluetooth switch opens the device chooser. The connection
                	// check is reported as unavailable here, never run.
                	MeltaniaMIDlet.mainForm.log("Meltania Proxy " + getGatewayModeString() + " is idling...");
        		}
        		
        		// get new bluetooth connection  
        		makeReinquireGUI();
   
        	} 
        	else{
        		// Check flags
        		// mode setting
        		setGatewayMode(modeSetting.getSelectedIndex());
        		
        		// Connection check
        		if(checkConnection.isSelected(0)){
        			// Bluetooth is not enable on this device.
        			MeltaniaMIDlet.mainForm.log("Cannnot check bluetooth connection.\nMeltania Proxy " + getGatewayModeString() + " is idling...");
        			
        		}
        		else{
                	// Any change to W-CDMA / GSM mode lands here, and a requested connection check
                	// is reported as unavailable.
                	MeltaniaMIDlet.mainForm.log("Meltania Proxy " + getGatewayModeString() + " is idling...");
        		}
        	}
        		 
        }
    } //-----------------------

    
}
