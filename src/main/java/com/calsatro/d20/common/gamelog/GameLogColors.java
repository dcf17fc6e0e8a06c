/*
 * Names the game log's colours, each with a built-in Color that can be overridden per name from
 * gamelogcolors.txt in the app's fixed preference folder. initialize parses that file into a
 * shared map keyed by constant name. If the file is missing, it writes the built-in colours there
 * instead and keeps the defaults for this run. getColor prefers the map, so overrides only apply
 * after initialize. applyColor sets this constant on the text tokens of a list or array and leaves
 * other tokens unchanged.
 */
package com.calsatro.d20.common.gamelog;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.AbstractApp;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public enum GameLogColors {
	DEFAULT(Color.LIGHT_GRAY),
	JUDGE(Color.RED),
	TELL(Color.YELLOW),
	OOC(new Color(173,255,47)),
	INFO(Color.ORANGE),
	SYSTEM(Color.RED),
	TELL_ERROR(new Color(255,239,213)),
	DIE_TOTAL(Color.CYAN),
	INDIVIDUAL_DIE(Color.ORANGE),
	DIE(Color.ORANGE),
	DAMAGE(Color.YELLOW),
	HEALING(Color.GREEN),
	NEUTRAL(Color.WHITE);

	
	private Color _color;
	
	/**
	 * Filled only by initializeDude and never cleared, so a later initialize replaces entries per
	 * name but keeps earlier ones.
	 */
	private static Map<String,Color> _colors;
	
	static{
		_colors = new HashMap<String,Color>();
	}
	
	private GameLogColors(Color color){
		_color = color;
	}
	
	public Color getColor(){
		Color color = _colors.get(toString());
		
		if(null!=color) return color;
		
		return _color;
	}
	
	private static File definePrefFile(AbstractApp app){
		return new File(app.getFixedPrefFolder(),"gamelogcolors.txt");
	}
	
	public static void initialize(AbstractApp app){
		File file = definePrefFile(app);
		
		if(!file.isFile()){
			LoggingManager.warn(GameLogColors.class, "No override file: "+file);
			// Writes the defaults so there is a file to edit next time; no override is loaded in
			// this run.
			populateWithOverrides(file);
			return;
		}
		
		Properties props = new Properties();
		
		try{
			FileLibrary.loadProperties(props, file);
			
			// Each constant is parsed separately, so one bad value is logged and the rest still
			// load.
			for(GameLogColors dude : values()){
				initializeDude(dude, props);
			}
		}catch(Exception e){
			LoggingManager.warn(GameLogColors.class, "Failed to initialize", e);
		}
	}
	
	private static void populateWithOverrides(File file) {
		try{
			Properties props = new Properties();
			
			for(GameLogColors dude : values()){
				
				Color color = dude._color;
				
				int rgb = color.getRGB();
				
				// Forcing the alpha byte to FF makes toHexString give eight digits, and dropping
				// the first two leaves RRGGBB. Example: Color.RED gives ffff0000, stored as
				// ff0000.
				rgb |= 0xFF000000;
				
				String hexString = Integer.toHexString(rgb);
				hexString = hexString.substring(2);

				props.setProperty(dude.toString(),hexString);
			}
			
			FileLibrary.storeProperties(props, file, null);
		}catch(Exception e){
			LoggingManager.warn(GameLogColors.class, "Failed to populateWithOverrides", e);
		}
	}


	/**
	 * Reads the first six characters as RRGGBB hex pairs; extra characters are ignored, and
	 * shorter or non-hex strings throw, which initializeDude catches.
	 */
	private static Color hex2Rgb(String colorStr) {
	    return new Color(
	            Integer.valueOf( colorStr.substring( 0, 2 ), 16 ),
	            Integer.valueOf( colorStr.substring( 2, 4 ), 16 ),
	            Integer.valueOf( colorStr.substring( 4, 6 ), 16 ) );
	}
	
	private static void initializeDude(GameLogColors dude, Properties props) {
		try{
			String property = props.getProperty(dude.toString());
			
			if(null!=property){
				Color color = hex2Rgb(property);
				_colors.put(dude.toString(), color);
			}else LoggingManager.warn(GameLogColors.class, "No color override for: "+dude+". Using fallback.");
			
		}catch(Exception e){
			LoggingManager.warn(GameLogColors.class, "Failed to initialize: "+dude, e);
		}
	}
	
	/**
	 * A positive amount gives DAMAGE, a negative one HEALING and zero NEUTRAL.
	 */
	public static GameLogColors resolveHPDelta(int amount){
		if(amount>0) return DAMAGE;
		else if(amount<0) return HEALING;
		else return NEUTRAL;
	}
	
	public void applyColor(final List<GameLogEntryToken> tokens){
		for(GameLogEntryToken token : tokens)
			if(token instanceof GameLogEntryToken_Text)
				((GameLogEntryToken_Text)token).setTextColor(this);
	}

	public void applyColor(final GameLogEntryToken[] tokens) {
		for(GameLogEntryToken token : tokens)
			if(token instanceof GameLogEntryToken_Text)
				((GameLogEntryToken_Text)token).setTextColor(this);
	}
	
}
