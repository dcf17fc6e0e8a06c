/*
 * Builds a one-line, semicolon-separated text summary of an EffectModifiers object for display.
 * formatEffectModifiers resets a reused buffer, then walks ability scores, attack, AC, custom AC,
 * saves, hit points, skills and HP deltas in that fixed order, passing each value to addModifier.
 * addModifier drops zero or null entries and appends "name +n". Ability and save labels come from
 * Rules at call time, and custom AC labels come from the app passed in. If nothing was appended,
 * the result is "inert".
 */
package com.calsatro.d20.common.game.effect;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;

public class EffectModifiersFormatter implements EffectConstants
{
	/**
	 * Label tables are loaded from Rules on each format call. They start empty, so if loading
	 * fails on the first call, no ability or save entries are written.
	 */
	private String[] FULL_NAMES;
	private String[] NAMES;
	private byte[] MAP;

    private final EffectModifiers _modifiers;
    private final StringBuffer _msg;
	/**
	 * Static, so the app passed to the latest formatEffectModifiers call on any instance is the
	 * one held here.
	 */
	private static AbstractApp _app;

    public EffectModifiersFormatter( EffectModifiers modifiers )
    {
		FULL_NAMES = new String[0];
	    NAMES = new String[0];
	    MAP = new byte[0];
        this._modifiers = modifiers;
        this._msg = new StringBuffer();
    }

    public String formatEffectModifiers( AbstractApp app )
    {
        // Clears output from any earlier call, since this instance reuses the same buffer.
        this._msg.setLength( 0 );
	    this._app = app;

        EffectModifierAbilityScores abilities = this._modifiers.getAbilityScoresModifiers();
		/**
		 * Accesses ability and save arrays from Rules.
		 **/
        try
        {
			// Any failure is printed and ignored, and the arrays keep their previous values (empty
			// on the first call).
			this.FULL_NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.FULL_NAMES");
	        this.NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
			this.MAP = (byte[]) Rules.getInstance().getFieldValue("Rules.Save.MAP");
        }
        catch (Exception e) {e.printStackTrace();}

		for( byte i = 0; i < this.FULL_NAMES.length; i++ )
            this.addModifier(this.NAMES[i], abilities.accessModifier(i) );

        EffectModifierAttack attack = this._modifiers.getAttackModifiers();
        this.addModifier("to hit", attack.getToHitModifier());
        this.addModifier("damage", attack.getDamageModifier());
        this.addModifier("grapple", attack.getGrappleModifier());

        EffectModifierAC ac = this._modifiers.getACModifiers();
        this.addModifier("AC", ac.getUnnamedModifier());
        this.addModifier("AC (armor)", ac.getArmorModifier());
        this.addModifier("AC (shield)", ac.getShieldModifier());
        this.addModifier("AC (natural)", ac.getNaturalModifier());
        this.addModifier("AC (deflection)", ac.getDeflectionModifier());
        this.addModifier("AC (luck)", ac.getLuckModifier());
        this.addModifier("AC (dodge)", ac.getDodgeModifier());
	    if( null != this._app.accessCustomDefense() )
	        for( int i = 0; i < ac.getCustomModifier().length; i++ )
		        this.addModifier( "AC (" + this._app.accessCustomDefense()[i] + ")", ac.getCustomModifier()[i] );

        EffectModifierSaves saves = this._modifiers.getSavingThrowModifiers();
		// Each MAP entry is an index into NAMES, so a save is labelled with the ability name at
		// that position.
		for(byte i=0; i < this.MAP.length; i++)  this.addModifier(this.NAMES[this.MAP[i]], saves.accessSave(i));

        EffectModifierHitPoints hp = this._modifiers.getHPModifiers();
        this.addModifier("temp HP", hp.getTempHP());
        final int fastHealModifier = hp.getFastHeal().getModifier();
        // A positive fast-heal value is shown as "fast heal" and a negative one as "DOT"; zero
        // adds nothing.
        if( fastHealModifier > 0 )
            this.addModifier("fast heal", hp.getFastHeal());
        else if( fastHealModifier < 0 )
            this.addModifier("DOT", hp.getFastHeal());

	    EffectModifiersSkills skills = this._modifiers.getSkillModifiers();
		for( String skill : skills.peekModifiedSkills() ) {
			// A null key is the all-skills entry, shown with the ALL_SKILLS label.
			String name = null != skill ? skill : EffectModifiersSkills.ALL_SKILLS;
	    	this.addModifier( name, skills.peekModifier( skill ) );
		}

        // Deltas go last, each in its unresolved form and separated by "; " like the modifiers.
        this.addHPDeltas();

	    // Empty only when every value was zero or missing and there were no HP deltas.
	    if( this._msg.length() < 1 )
            return "inert";
        else
            return new String( this._msg );
    }

    private void addHPDeltas()
    {
        EffectDeltaHP[] deltas = this._modifiers.getDeltaHP();
        if( null == deltas )
        	return;

	    for( int i = 0; i < deltas.length; i++ ) {
            if( this._msg.length() > 0 )
                this._msg.append("; ");

            this._msg.append( deltas[i].formatUnresolvedForm() );
        }
    }

    /**
     * Example: after earlier text, a modifier of 2 named "to hit" appends "; to hit +2". A value
     * of -1 appends "to hit -1", since the minus sign comes from the number itself.
     */
    private void addModifier( String name, EffectScoreModifier model )
    {
        int modifier = 0;
        if( null != model )
        	modifier = model.getModifier();

        if( modifier == 0 )
            return;	// skip inconsequential modifiers

        if( this._msg.length() > 0 )
            this._msg.append("; ");

        this._msg.append(name).append(' ');
        if( modifier >= 0 )
            this._msg.append('+');
        this._msg.append(modifier);
    }

    /**
     * Maps a modifier type code from 0 to 21 to its label; any other code gives "unknown type".
     */
    public static String formatEffectType( int type )
    {
        switch( type )
        {
            case 0:
                return "unnamed";
            case 1:
                return "alchemical";
            case 2:
                return "armor";
            case 3:
                return "circumstance";
            case 4:
                return "competence";
            case 5:
                return "deflection";
            case 6:
                return "dodge";
            case 7:
                return "enhancement";
            case 8:
                return "inherent";
            case 9:
                return "insight";
            case 10:
                return "luck";
            case 11:
                return "morale";
            case 12:
                return "natural armor";
            case 13:
                return "profane";
            case 14:
                return "racial";
            case 15:
                return "resistance";
            case 16:
                return "sacred";
            case 17:
                return "shield";
            case 18:
                return "size";
	        case 19:
		        return "custom AC1";
	        case 20:
		        return "custom AC2";
	        case 21:
		        return "custom AC3";
            default:
                return "unknown type";
        }
    }
}
