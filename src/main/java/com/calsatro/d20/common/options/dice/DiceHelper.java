/*
 * Stores custom dice as XML files in the relative folder "user/dice", one file per die, and parses
 * roll strings such as "3d6+2" into dice count, face count and modifier. Loading reads every
 * regular file in that folder. Saving and deleting rebuild the file path from the die's encoded
 * name. Errors are logged, not thrown.
 */
package com.calsatro.d20.common.options.dice;

import com.calsatro.d20.common.dice.CustomDice;
import com.calsatro.d20.common.util.XML;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;

public class DiceHelper {
	/**
	 * A relative path, so it resolves against the process's working directory.
	 */
	private static String getPath() {
		return "user/dice";
	}
    ///
    // Static setup Methods
    /**
     * Loads the custom dice from the disk.
     * @return An ArrayList of the loaded dice. If none are found, then this will be empty.
     */
    public static ArrayList loadSavedDice(){
        ArrayList<CustomDice> diceList = new ArrayList<CustomDice>();
        try{
            File folder = new File(getPath());
            if(folder.exists()){
                File[] _files = folder.listFiles();
                for(int i = 0; i < _files.length; i++){
                    if(_files[i].isFile()){
                        File file = _files[i];
                        // The inner try lets one unreadable file be skipped while the remaining
                        // files still load.
                        try{
                            CustomDice die = (CustomDice)XML.fromXML(file);
                            // The die's name is taken from its decoded file name, not from the XML
                            // content.
                            die.assignName(FileLibrary.decodeIllegalCharacters(file.getName()));
                            diceList.add(die);
                        }catch(Exception e){
                            LoggingManager.warn(DiceHelper.class, "Failed to load dice from: "+file.getAbsolutePath(), e);
                        }
                    }
                }
            }
        }catch(Exception e){
            LoggingManager.severe(DiceHelper.class, "Failed to load saved dice",e);
        }
        return diceList;
    }

    public static void saveDice(CustomDice die) {
        try{
            // The name is encoded here and decoded again on load, so renaming a die means saving
            // under a new file.
            File file = new File(getPath(),FileLibrary.encodeIllegalCharacters(die.accessName()));
            XML.toXML(die,file);
        }catch(Exception e){
            LoggingManager.severe(DiceHelper.class, "Error occured while saving the custom dice: ", e);
        }
        
    }
    
    public static void deleteDice(final CustomDice dice){
    	try{
            File file = new File(getPath(),FileLibrary.encodeIllegalCharacters(dice.accessName()));
            FileLibrary.deleteOrThrow(file);
        }catch(Exception e){
            LoggingManager.severe(DiceHelper.class, "Error occured while deleting the custom dice.", e);
        }
    }
    
    public static int determineFace(String roll){
    	String dieType="";
    	// Stays 4 when the roll has no "d" or the text after it does not parse.
    	int rtn = 4;
    	roll = roll.toLowerCase().trim();
    	try{
    		int index = roll.indexOf("d");
    		if(index >= 0) {
    			dieType = roll.substring(index+1);
    			// Trace "3d6+2": dieType is "6+2", the split gives "6", and the result is 6. "+"
    			// is checked before "-".
    			if(dieType.contains("+")) {
    				String[] tmp = dieType.split("\\+");
    				rtn = Integer.parseInt(tmp[0]);
    			} else if(dieType.contains("-")) {
    				String[] tmp = dieType.split("\\-");
    				rtn = Integer.parseInt(tmp[0]);
    			} else {
    				rtn = Integer.parseInt(dieType);
    			}
    		}
    	}catch(Exception e){
    		LoggingManager.warn(CustomDice.class, "Error occured while trying to determine the face value of this roll.\n"+e.getMessage());
    	}
    	return rtn;
    }
    
    public static int determineDiceCount(String roll){
    	int rtnValue = 1;
    	roll = roll.toLowerCase().trim();
    	try{
        	int index = roll.indexOf("d");
        	if(index >= 0) {
        		// "d8" gives 1 and "3d6" gives 3. A prefix that does not parse, such as "xd6",
        		// leaves the default 1.
        		if(index == 0) {
        			rtnValue = 1;
        		}
        		else {
        			String value = roll.substring(0, index);
        			rtnValue = Integer.parseInt(value);
        		}
        	}
    	}catch(Exception e){
    		LoggingManager.warn(CustomDice.class, "Error occured while trying to determine the number of dice to roll.", e);
    	}
    	return rtnValue;
    }

    /**
	 * Determines the modifier of the roll, or 0 if it has none.
	 */
	public static int determineModifier(String roll) {
		int mod = 0;
		roll = roll.toLowerCase().trim();
    	try{
			// "2d6-1" splits into "2d6" and "1" and gives -1. "2d6+" gives 0, because split drops
			// the trailing empty piece and reading index 1 throws.
			if (roll.contains("+")) {
				String[] tmp = roll.split("\\+");
    				mod = Integer.parseInt(tmp[1]);
			} else if (roll.contains("-")) {
				String[] tmp = roll.split("\\-");
    				mod = 0 - Integer.parseInt(tmp[1]);
    		}
    	}catch(Exception e){
			LoggingManager.warn(CustomDice.class,
					"Error occured while trying to determine the face value of this roll.", e);
    	}
		return mod;
	}
}
