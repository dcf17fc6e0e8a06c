/*
 * Loads feats from a text file, one encoded feat per line, and keeps the result as an array. The
 * public load first reads the file as UTF-8. If that decoding fails, it rereads the file with
 * standard decoding. Any other failure, or a missing file, is logged and leaves the previous array
 * in place.
 */
package com.calsatro.d20.common.game.feat;

import com.evrenix.common.FileCommon;
import com.calsatro.d20.common.creature.CreatureTemplate_Feats;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class FeatBinder{
	
	private static final Logger lg = Logger.getLogger(FeatBinder.class);
	
	/**
	 * Starts empty, so accessFeats never returns null before a load.
	 */
	private GenericFeat[] _feats = new GenericFeat[0];
	
	public GenericFeat[] accessFeats(){
		return _feats;
	}

	private static GenericFeat[] load(File file, FileCommon.BufferedReaderProvider readerProvider) throws IOException {
		ArrayList<GenericFeat> feats = new ArrayList<GenericFeat>();
    	
    	BufferedReader reader = null;
		try {
			reader = readerProvider.provide(file);
			
			String line;
			while((line = reader.readLine()) != null){
				line = line.trim();

				// Blank lines and lines starting with # after trimming are skipped.
				if(line.length() > 0 && (!line.startsWith("#"))){
					GenericFeat feat = CreatureTemplate_Feats.decodeFeat(line);
	    			
	    			// Lines that decode to null are dropped silently.
	    			if(feat != null){
	    				lg.debug("Loaded feat: " + feat);
	    				feats.add(feat);
	    			}
				}
			}
			return feats.toArray(new GenericFeat[0]);
		}finally{
			if(reader!=null){
				try{
					reader.close();
				}catch (Exception e){
					lg.warn("Failed to close reader", e);
				}
			}
		}
	}

	public void load(File file){
    	if(file.exists()){
	    	try{
	    		_feats = load(file, FileCommon.BuffereReaderProvider_UTF_8());
	    		
			}catch(CharacterCodingException cce){
				lg.info("Unable to decode Feats with UTF-8, falling back to standard decoding");
				try{
					_feats = load(file, FileCommon.BuffereReaderProvider_Standard());
		    		
				}catch(Exception e2){
					lg.warn("Failed reading Feats", e2);
				}
			}catch(Exception e){
				lg.warn("Failed reading Feats (UTF-8)", e);
			}
		}else
			lg.warn("Feat file not found: " + file.getAbsolutePath());
	}
}
