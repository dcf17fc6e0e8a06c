/*
 * Feat that adds a fixed bonus to initiative, optionally applied only with some chance. It encodes
 * the bonus and, when not automatic, the probability as extra tokens.
 */
package com.calsatro.d20.common.game.feat;

import com.calsatro.d20.common.dice.Dice;
import com.lorbenix.common.logging.LoggingManager;

public final class Feat_InitModifier extends GenericFeat
{
	public static final String IMPROVED_INIT = "Improved Initiative";
	
	public static Feat_InitModifier buildStandard()
	{
		// Builds the standard Improved Initiative feat with a +4 bonus.
		return new Feat_InitModifier(IMPROVED_INIT, (short)4);
	}
	
	public Feat_InitModifier(final String name, final short bonus)
	{
		super(name);
		this._modifier = bonus;
		_probability = AUTOMATIC;
	}
	
	public Feat_InitModifier()
	{
		_probability = AUTOMATIC;
	}
	
	private short _modifier;
	private float _probability;
	
	private static final float AUTOMATIC = 1.0F;
	
	@Override
	protected String appendTokens()
	{
		StringBuffer buf = new StringBuffer(DELIMITER);
		buf.append(this._modifier);
		// The probability is written only when it differs from 1.0, so "|4" decodes back as
		// automatic.
		if(_probability != AUTOMATIC){
			buf.append(DELIMITER);
			buf.append(_probability);
		}

		return new String(buf);
	}
	
	@Override
	public void recognizeTokens(final String[] tokens)
	{
		_modifier = Short.parseShort(tokens[0]);
		// With a single token, the probability keeps its constructor default of 1.0.
		if(tokens.length == 2)
			_probability = Float.parseFloat(tokens[1]);
	}
	
	public void setModifier(final short mod)
	{
		this._modifier = mod;
	}
	
	/**
	 * Returns the raw bonus with no chance roll, unlike accessModifier.
	 */
	public short getModifier()
	{
		return _modifier;
	}
	
	/**
	 * For example, with probability 0.75 the threshold is 75: a d100 roll above 75 returns 0, and
	 * anything else returns the bonus.
	 */
	public short accessModifier()
	{
		if(_probability==AUTOMATIC)
			return _modifier;
		else if(Dice.d100()>(int)(_probability*100)){
			LoggingManager.info(Feat_InitModifier.class, "Modifier NOT applied");
			return 0;
		}
		else{
			LoggingManager.info(Feat_InitModifier.class, "Modifier is applied");
			return _modifier;
		}
	}
}
