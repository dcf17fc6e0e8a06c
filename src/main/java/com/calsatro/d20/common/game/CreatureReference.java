/*
 * Refers to a creature by its UIN and looks it up in a GenericInitModel on every call, so the
 * reference outlives the creature leaving the game. Template, image, colour, name and tooltip all
 * come from that lookup. Each has a fallback for when no creature with the UIN is found: a default
 * template, or the user's name.
 */
package com.calsatro.d20.common.game;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.util.ImageProvider;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.awt.Image;

public final class CreatureReference
implements ActorReference
{
	private final long _uin;
	private final GenericInitModel _game;
	
	public CreatureReference( long ctrUIN, GenericInitModel game )
	{
		_uin = ctrUIN;
		_game = game;
	}
	
	/**
	 * These constructors take the game from app.accessGame(), or the UIN from an existing
	 * creature, and chain to the main constructor.
	 */
	public CreatureReference( long ctrUIN, AbstractApp app ){
		this( ctrUIN, app.accessGame() );
	}
	
	public CreatureReference( AbstractCreatureInPlay ctr, GenericInitModel game )
	{
		this( ctr.getUIN(), game );
	}
	
	public CreatureReference( AbstractCreatureInPlay ctr, AbstractApp app ){
		this( ctr, app.accessGame() );
	}
	
	public long getUIN()
	{
		return _uin;
	}
	
	public boolean existsInGame()
	{
		return null != (_game.accessCreatureByUIN(_uin));
	}
	
	public AbstractCreatureInPlay ctr(){
		// Returns null when no creature has this UIN. The cast assumes the game stores
		// AbstractCreatureInPlay instances.
		return (AbstractCreatureInPlay) _game.accessCreatureByUIN(_uin);
	}
	
	public CreatureTemplate template(){
		AbstractCreatureInPlay ctr = this.ctr();
		if(null == ctr) {
			// A missing creature yields a fresh default template, so img and defineColor still
			// return a value.
			LoggingManager.warn( CreatureReference.class, "Creature not available, using default template" );
			return new CreatureTemplate();
		}
		
		return ctr().getTemplate();
	}
	
	public Image img( ImageProvider imgProvider ){
		return img( imgProvider, template() );
	}
	
	/**
	 * Static so callers holding only a template can get an image or colour without a reference.
	 */
	public static Image img( ImageProvider imgProvider, CreatureTemplate template )
	{
		return imgProvider.getCreatureImage( template.getImageID() );
	}

	@Override
	public Color defineColor()
	{
		return defineColor( template() );
	}

	public static Color defineColor( CreatureTemplate template )
	{
		return D20LF.Team.color( template.getTeam() );
	}

	@Override
	public Image defineImage( ImageProvider imgProvider )
	{
		return img( imgProvider );
	}

	@Override
	public String defineName()
	{
		if(ctr() == null) {
			// A missing creature is named after the user of the running app from Rules, while
			// defineTooltip uses the app passed in.
			return Rules.getInstance().getAbstractApp().accessUsername();
		}else{
			return ctr().getName();
		}
	}

	@Override
	public String defineTooltip(AbstractApp app){
		if(ctr() == null) {
			return app.accessUsername();
		}else{
			return ctr().declareTooltip(app);
		}
	}

	
}
