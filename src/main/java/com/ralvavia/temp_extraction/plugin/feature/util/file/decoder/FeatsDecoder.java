/*
 * Converts trait lines of the feats game file to FeatureTrigger objects and back, and splits a
 * file's lines into what stays and what is archived. decode and archive both parse through
 * decodeFeat, which returns null for blank, commented or malformed lines so callers can skip them.
 * encode writes only source and name, so a level or description read by decodeFeat is not written
 * back.
 */
package com.ralvavia.temp_extraction.plugin.feature.util.file.decoder;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.dm.DM;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * decodes FeatureTrigger, aka traits, also may support feats?
 * for trait library
 * 
 */
public class FeatsDecoder implements FileDecoder<FeatureTrigger> {
	
	public static final String DELIMITER = "\u007c";
	private static final Logger lg = Logger.getLogger(FeatsDecoder.class);
	public static final String KEY = "Trait";

	@Override
	public File getFile(DM dm) {
		try {
			return dm.accessGameFile(AbstractApp.ManualGameCategory.FEATS);
		} catch (Exception e) {
			lg.debug(e);
			return null;
		}
	}

	@Override
	public List<FeatureTrigger> decode(List<String> fileContent) {
		List<FeatureTrigger> triggers = new ArrayList<>();
		for (String s : fileContent) {
			FeatureTrigger res = decodeFeat(s);
			if(res != null)
				triggers.add(res);
			
		}
		
		return triggers;
	}

	@Override
	public List<String> encode(List<FeatureTrigger> objects) {
		List<String> res = new ArrayList<>();
		for (FeatureTrigger featureTrigger : objects) {
			res.add(encodeFeat(featureTrigger));
		}
		return res;

	}
	
	@Override
	public List<String> archive(List<String> original, List<FeatureTrigger> selected) {
		List<String> archive = new ArrayList<>();
		for (int i = 0; i < original.size(); i++) {
			// for each line, decode it and match against the selected traits
			String item = original.get(i);
			// Blank lines and lines containing "##" go to the archive pile, so they vanish from
			// the returned list; a line starting with a single "#" and no "##" stays.
			if(item.contains("##") || item.isEmpty()) archive.add(item);
			
			FeatureTrigger res = decodeFeat(item);
			if(res != null) {
				// Name match is exact and case-sensitive; removeAll then drops every line equal to
				// a matched one, changing the passed list in place.
				for(FeatureTrigger selelct: selected) {
					//compare decoded trait to each in select. find matches
					if(Objects.equals(res.getName(), selelct.getName())) archive.add(item);
				}
			}
		}
		
		//remove archive pile from original
		original.removeAll(archive);
		return original;
	}
	
	/**
	 * STRING ENCODING
	 * SOURCE | NAME
	 * 
	 * @param trigger - Trait to encode 
	 * @return String in game file format 
	 */
	private String encodeFeat(FeatureTrigger trigger)  {
		
		StringBuffer buf = new StringBuffer();
		buf.append(trigger.getSource());
		buf.append(DELIMITER);
		buf.append(trigger.getName());

		return buf.toString();
	}
	
	/**
	 * take token from the trait file, listed as "SOURCE | NAME"
	 * 
	 * @param token
	 * @return
	 */
	private FeatureTrigger decodeFeat(String token)  {
		
		token = token.trim();
		if(token.length() > 0 &&
           !token.startsWith("#")){ //if not empty or commented
	    
		    StringTokenizer sTokenFeat;
		    // Only the whole line is trimmed, so spaces around a DELIMITER stay inside tokens, and
		    // StringTokenizer skips empty fields between adjacent delimiters.
		    sTokenFeat = new StringTokenizer(token,DELIMITER); 
		    
		    try{
		    	
				// A line with fewer than two tokens throws NoSuchElementException here, caught
				// below, so it yields null.
				String source = sTokenFeat.nextToken();
				String name = sTokenFeat.nextToken();
		    	String level = null;
				String desc = null;
				if(sTokenFeat.hasMoreTokens()) {
					level = sTokenFeat.nextToken();
					try {
						desc = sTokenFeat.nextToken();
					}catch(NoSuchElementException e) {
						
					}
				}

			    FeatureTrigger featureTrigger = new GenericTrait();
			    
			    if(source != null) featureTrigger.setSource(source);
			    if(name != null) featureTrigger.setName(name);
			    if(level != null) {
			    	// A boolean in the level slot means level 0; any other non-integer makes
			    	// parseInt throw and the line yields null.
			    	if(level.equalsIgnoreCase("false")||level.equalsIgnoreCase("true")) featureTrigger.setLevel(0);
			    	else featureTrigger.setLevel(Integer.parseInt(level));
			    }
			    //current can assume 1 desc
			    if(desc != null) {
			    	// The one description token is wrapped as HTML and used as description, short
			    	// and long description alike.
			    	desc = "<html><body>" + desc + "</body></html>";
			    	featureTrigger.setDescription(desc);
			    	((GenericTrait) featureTrigger).setShortDescription(desc);
			    	((GenericTrait) featureTrigger).setLongDescription(desc);
			    }

			    if(sTokenFeat.hasMoreTokens()) {
					String[] tokens = new String[sTokenFeat.countTokens()];
					for(int i = 0; i < tokens.length; i++) {
					
						tokens[i] = sTokenFeat.nextToken();
						
						// Extra tokens pass silently if boolean or zero; other integers only log
						// the line, but a non-numeric token makes valueOf throw, discarding the
						// whole line. So "Core|Dodge|1|Text|0" decodes, ending in "|2" it logs,
						// ending in "|x" it gives null.
						if(tokens[i].equalsIgnoreCase("true")||tokens[i].equalsIgnoreCase("false") || Math.abs(Integer.valueOf(tokens[i])) <= 0) {
						}else {
							lg.warn(""+ token);
						}
					}
				}
				
			    return featureTrigger;
			    
		    } catch (Exception e) 
			{
		    	lg.warn("Malformed feat {}", e);
	            return null;
		    }
	    }
		return null;
	}
	
}
