package com.calsatro.d20.common.creature;

import com.calsatro.d20.common.game.feat.Feat_Evasion;
import com.calsatro.d20.common.game.feat.Feat_InitModifier;
import com.calsatro.d20.common.game.feat.GenericFeat;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * A null array means no feats; the getter hands out the array itself.
 */
public class CreatureTemplate_Feats
implements Serializable {

	private GenericFeat[] _feats;
	
	
	public CreatureTemplate_Feats() {
		_feats = null;
	}
	
	/** @param feats May be {@code null} */
	public void setFeats(GenericFeat[] feats) {
		_feats = feats;
	}
	
	public GenericFeat[] getFeats() {
		return _feats;
	}
	
	/** Returns {@code null} if this creature has no feats */
	public Feat_InitModifier[] getRelatedFeats_Init() {
		if( _feats == null ) {
			return null;
		}
		
		// Feats present but none modifying initiative give an empty array, not null.
		ArrayList<Feat_InitModifier> feats = new ArrayList<Feat_InitModifier>();
		for( int i = 0; i < _feats.length; i++ ) {
			if( _feats[i] instanceof Feat_InitModifier ) {
				feats.add( (Feat_InitModifier)_feats[i] );
			}
		}
		return feats.toArray(new Feat_InitModifier[0]);
	}
	
	/**
	 * Gives the highest quality version of Feat_Evasion that this creature has.
	 * Will return {@code null} if this creature has no Evasion related feats.
	 */
	public Feat_Evasion accessFeat_Evasion() {
		if( _feats == null ) {
			return null;
		}
		
		Feat_Evasion feat = null;
		// The first Evasion feat is kept unless a later one is improved and the kept one is not,
		// so the earliest improved feat wins.
		for( int i = 0; i < _feats.length; i++ ) {
			if( _feats[i] instanceof Feat_Evasion ) {
				if( feat == null ) {
					feat = (Feat_Evasion)_feats[i];
				} else if( !feat.isImproved() && ((Feat_Evasion)_feats[i]).isImproved() ) {
					feat = (Feat_Evasion)_feats[i];
				}
			}
		}
		
		return feat;
	}

	public boolean hasFeat(GenericFeat feat) {
		if( _feats == null ) {
			return false;
		}

		for(int i=0; i<_feats.length; i++) {
			// Matching relies on GenericFeat.equals; hasGenericFeat passes a probe with only a
			// name set.
			if ( feat.equals( _feats[i]) ) {
				return true;
			}
		}

		return false;
	}
	
	/** This is a convenience alternative to invoking hasFeat(GenericFeat) passing in a reference to a generic feat with the provided feat-name. */
	public boolean hasGenericFeat(String featName) {
		GenericFeat feat = new GenericFeat();
		feat.setName(featName);
		return hasFeat(feat);
	}
	
	/** Generates a feat instance using the provided token-string. */
	public static GenericFeat decodeFeat(String token) {
		// Format is "Type|Name|extra...": "Foo|Bar|1" makes a Feat_Foo named Bar and passes {"1"}
		// to recognizeTokens. The class needs a public no-argument constructor.
		StringTokenizer sTokenFeat = new StringTokenizer(token,"|");
		
		String classname = null;
		try {
			String featClass = sTokenFeat.nextToken();
			classname = "com.calsatro.d20.common.game.feat.Feat_"+featClass;
			GenericFeat feat = (GenericFeat)Class.forName(classname).newInstance();
	
			feat.setName(sTokenFeat.nextToken());
	
			if(sTokenFeat.hasMoreTokens()){
				String[] tokens = new String[sTokenFeat.countTokens()];
				for(int i=0; i<tokens.length; i++)
					tokens[i] = sTokenFeat.nextToken();
				
				feat.recognizeTokens(tokens);
			}
		
			return feat;
		} catch(ClassNotFoundException cnfe) {// This is not an issue, just an inability to render
			LoggingManager.warn(CreatureTemplate_Feats.class, "Ignoring unknown Feat type: "+classname);
			return null;
		} catch(Exception e) {
			LoggingManager.warn(CreatureTemplate_Feats.class, "Malformed feat", e);
			return null;
		}
	}
	
	public boolean hasFeat_Diehard(){
		return hasGenericFeat("Diehard");
	}
	
	@Override
	public boolean equals(Object o) {
		if( o instanceof CreatureTemplate_Feats ) {
			CreatureTemplate_Feats other = (CreatureTemplate_Feats)o;
			// Two null arrays are equal, and element order matters.
			return Arrays.deepEquals(_feats, other._feats);
		}
		return false;
	}
	
}
