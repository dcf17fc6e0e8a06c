package com.calsatro.d20.common.actor;

import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.util.ImageProvider;

import java.awt.Image;

/**
 * A creature in play as actor. The creature may be null (not found), which shows as "Unknown".
 */
public class D20Actor_AbstractCreatureInPlay implements D20Actor {
	private final AbstractCreatureInPlay _creature;

	public D20Actor_AbstractCreatureInPlay(AbstractCreatureInPlay creature) {
		_creature = creature;
	}

	public AbstractCreatureInPlay accessCreature() {
		return _creature;
	}

	@Override
	public String declareName() {
		return null != _creature ? _creature.getName() : "Unknown";
	}

	@Override
	public Image declareImage(ImageProvider imgProvider) {
		short imageID = null != _creature ? _creature.getImageID() : 0;
		return imgProvider.getCreatureImage(imageID);
	}
}
