/*
 * A log token that shows a creature as its image icon followed by its name, or as a GM placeholder
 * when no creature is given, and can overlay an HP change on the icon.
 */
package com.calsatro.d20.common.gamelog;

import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.lorbenix.common.logging.LoggingManager;

import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

public final class GameLogEntryToken_Creature extends GameLogEntryToken_Composite {

	private static final long serialVersionUID = -5782071560206604768L;

	GameLogEntryToken_Creature(short imageID, String name) {
		// Child order is fixed: index 0 is the icon and index 1 the name, and showHPDelta and
		// render both rely on it.
		super(new GameLogEntryToken_Abstract[] { GameLogTokenFactory.buildCtrIcon(imageID), GameLogTokenFactory.buildText(name) });
	}

	GameLogEntryToken_Creature(AbstractCreatureInPlay creature) {
		// A null creature yields image ID -127, the name "GM" and actor UIN 0.
		this(	(creature != null) ? creature.getTemplate().getImageID() : (short) -127 , 
				(creature != null) ? creature.getTemplate().getName() : "GM"
		);
		
		setActorUIN(creature != null ? creature.getUIN() : 0L);
	}
	
	public void showHPDelta(int delta) {
		((GameLogEntryToken_ImageIcon)getTokens()[0]).assignHPDelta(delta);
	}

	public static GameLogEntryToken_Creature makeAnonymousCreatureToken() {
		return new GameLogEntryToken_Creature((short)0,"Unknown");
	}

	@Override
	public void render(EnhancedGameLogPane view) {
		GameLogEntryToken[] tokens = getTokens();
		
		tokens[0].render( view );

		StyledDocument doc = view.getDocument();
		try {
			// Puts one space in the "standard" style between icon and name; if insertion fails it
			// is logged and the name is still rendered.
			view.getDocument().insertString(doc.getLength(), " ", doc.getStyle("standard")); 
		}
		catch (BadLocationException ble) { LoggingManager.warn(GameLogEntryToken_Creature.class,"Failed to insert string",ble); }
		
		tokens[1].render( view );
	}
}
