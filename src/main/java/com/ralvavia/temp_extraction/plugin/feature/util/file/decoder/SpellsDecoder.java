/*
 * Converts spell lines of the spells game file to FeatureBehavior objects and back, and splits a
 * file's lines into kept and archived. decodeSpell builds each spell from the default "Spell"
 * behavior of the DM's feature behavior library, reached through the Rules singleton, and returns
 * null for blank, commented or malformed lines. encode writes source then feature name; archive
 * follows the same line rules as the trait decoder.
 */
package com.ralvavia.temp_extraction.plugin.feature.util.file.decoder;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.dm.DM;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * decodes FeatureBehaviors, specifically should be Spells
 * for spell library
 * 
 */
public class SpellsDecoder implements FileDecoder<FeatureBehavior> {

	public static final String DELIMITER = "\u007c";
	private static final Logger lg = Logger.getLogger(SpellsDecoder.class);
	public static final String KEY = "Spell";

	
	@Override
	public File getFile(DM dm) {
		try {
			return dm.accessGameFile(AbstractApp.ManualGameCategory.SPELLS);
		} catch (Exception e) {
			lg.debug(e);
			return null;
		}
	}

	@Override
	public List<FeatureBehavior> decode(List<String> fileContent) {
		List<FeatureBehavior> features = new ArrayList<>();
		for (String s : fileContent) {
			FeatureBehavior res = decodeSpell(s);
			if(res != null)
				features.add(res);
			
		}
		
		return features;
	}

	@Override
	public List<String> encode(List<FeatureBehavior> objects) {
		List<String> res = new ArrayList<>();
		for (FeatureBehavior feature : objects) {
			res.add(encodeSpell(feature));
		}
		return res;

	}
	
	@Override
	public List<String> archive(List<String> original, List<FeatureBehavior> selected) {
		List<String> archive = new ArrayList<>();
		for (int i = 0; i < original.size(); i++) {
			// for each line, decode it and match against the selected spells
			String item = original.get(i);
			// Blank lines and lines containing "##" go to the archive pile and so drop out of the
			// returned list, which is the caller's list changed in place by removeAll.
			if(item.contains("##") || item.isEmpty()) archive.add(item);
			
			FeatureBehavior res = decodeSpell(item);
			if(res != null) {
				// Feature names are compared exactly; every line equal to a matched one is removed
				// below.
				for(FeatureBehavior select: selected) {
					//compare decoded spell to each in select. find matches
					if(Objects.equals(res.getFeature().getFeatureName(), select.getFeature().getFeatureName())) archive.add(item);
				}
			}
		}
		
		//remove archive pile from original
		original.removeAll(archive);
		return original;
	}
	
	/**
	 * we need the name and the source
	 * Source | Name
	 * 
	 * @param feature
	 * @return
	 */
	private String encodeSpell(FeatureBehavior feature)  {
		
		StringBuffer buf = new StringBuffer();
		buf.append(feature.getSource());
		buf.append(DELIMITER);
		buf.append(feature.getFeature().getFeatureName());

		return buf.toString();
	}
	
	/**
	 * properly handle tokens for loh. 
	 * 
	 * @param token
	 * @return
	 */
	private FeatureBehavior decodeSpell(String token)  {
		
		token = token.trim();
		if(token.length() > 0 &&
           !token.startsWith("#")){ //if not empty or commented
	    
		    StringTokenizer sTokenFeat;
		    sTokenFeat = new StringTokenizer(token,DELIMITER); 
		    
		    try{
				// Every decoded spell gets source and group "imported"; the first token is taken
				// as the name.
				String source = "imported";
				String name = sTokenFeat.nextToken();

				// If the app instance is not a DM, the cast throws and the line yields null
				// through the catch below.
				FeatureBehavior feature = ((DM)Rules.getInstance().getAbstractApp()).accessFeatureBehaviorLibrary().buildDefaultBehavior("Spell");
				
			    feature.setName(name);
			    feature.setSource(source);
			    feature.setGroup(source); 
			    feature.getFeature().setCost(1);
			    feature.setEnabled(true);
				
				if(sTokenFeat.hasMoreTokens()) {
					String[] tokens = new String[sTokenFeat.countTokens()];
					for(int i = 0; i < tokens.length; i++) {
					
						tokens[i] = sTokenFeat.nextToken();
						
						// Trailing tokens are only checked: "Fireball|0" decodes quietly,
						// "Fireball|3" logs the line but still decodes, and "Fireball|fire" makes
						// valueOf throw so the line yields null.
						if(tokens[i].equalsIgnoreCase("true")||tokens[i].equalsIgnoreCase("false") || Math.abs(Integer.valueOf(tokens[i])) <= 0) {
						}else {
							lg.warn(""+ token);
						}
					}
				}
			    return feature;
			    
		    } catch (Exception e) 
			{
		    	lg.warn("Malformed spell {}", e);
	            return null;
		    }
	    }
		return null;
	}
	

}
