package com.calsatro.d20.common.target;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.util.ImageProvider;

import java.awt.Image;
import java.awt.Rectangle;

/**
 * Targets one creature, held by UIN and looked up in the game on each call. The game is transient,
 * so a target that crossed the network needs initializeTransient before it can resolve.
 */
public class Target_CreatureInPlay extends Target_Abstract {
	private static final long serialVersionUID = -5069221648125770455L;

	private final long _uin;
	private transient GenericInitModel _game;

	public Target_CreatureInPlay(long uin, GenericInitModel game) {
		_uin = uin;
		_game = game;
	}

	@Override
	public void initializeTransient(AbstractApp app) {
		_game = app.accessGame();
	}

	public long getUIN() {
		return _uin;
	}

	/**
	 * Null when the creature is no longer in the game.
	 */
	public AbstractCreatureInPlay accessTarget() {
		if (null == _game)
			return null;
		return (AbstractCreatureInPlay) _game.accessCreatureByUIN(_uin);
	}

	/**
	 * A fresh default template stands in for a creature that has left the game.
	 */
	public CreatureTemplate getTemplate() {
		AbstractCreatureInPlay ctr = accessTarget();
		if (null == ctr)
			return new CreatureTemplate();
		return ctr.getTemplate();
	}

	@Override
	public String declareName() {
		AbstractCreatureInPlay ctr = accessTarget();
		return null != ctr ? ctr.getName() : "";
	}

	@Override
	public Image declareImage(ImageProvider in) {
		return in.getCreatureImage(getTemplate().getImageID());
	}

	@Override
	public boolean isVisible() {
		AbstractCreatureInPlay ctr = accessTarget();
		return null != ctr && ctr.isVisible();
	}

	@Override
	public Rectangle accessFootprint() {
		AbstractCreatureInPlay ctr = accessTarget();
		return null != ctr ? ctr.getFootprint() : null;
	}
}
