/*
 * Represents a target made of several creatures, held as a set of UINs so that membership checks,
 * adds and removes compare identity numbers rather than object references. accessTargets turns the
 * UINs back into live creatures through the app, falls back to scanning the map view's creatures,
 * and drops any UIN that finds no creature.
 */
package com.calsatro.d20.common.target;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.util.ImageProvider;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Target_MultipleCreatureInPlay extends Target_Abstract {

	/**
	 * A hash set, so duplicate creatures collapse into one entry and accessTargets returns
	 * creatures in no fixed order.
	 */
	private Set<Long> _creatureUINs;

	public Target_MultipleCreatureInPlay(List<AbstractCreatureInPlay> creatures) {
		this._creatureUINs = new HashSet<Long>();

		if (!creatures.isEmpty()) {
			for (AbstractCreatureInPlay creatureInPlay : creatures) {
				this._creatureUINs.add(creatureInPlay.getUIN());
			}
		}
	}

	public Target_MultipleCreatureInPlay(AbstractCreatureInPlay[] creatures) {
		this._creatureUINs = new HashSet<Long>();

		if (creatures.length > 0) {
			for (AbstractCreatureInPlay creatureInPlay : creatures) {
				this._creatureUINs.add(creatureInPlay.getUIN());
			}
		}
	}

	public boolean containsTarget(AbstractCreatureInPlay creatureInPlay) {
		return this._creatureUINs.contains(creatureInPlay.getUIN());
	}

	public boolean removeTarget(AbstractCreatureInPlay creatureInPlay) {
		return this._creatureUINs.remove(creatureInPlay.getUIN());
	}

	public void addTarget(AbstractCreatureInPlay creatureInPlay) {
		this._creatureUINs.add(creatureInPlay.getUIN());
	}

	public AbstractCreatureInPlay[] accessTargets(AbstractApp app) {
		List<AbstractCreatureInPlay> targets = new ArrayList<AbstractCreatureInPlay>();

		for (Long uin : this._creatureUINs) {
			AbstractCreatureInPlay target = app.accessCreature(uin);
			// When the app lookup gives null, every creature on the map view is compared by UIN,
			// and the last match wins.
			if (target == null) {
				// parse through the map to find the creature
				for (AbstractCreatureInPlay ctr : (ArrayList<AbstractCreatureInPlay>) app.accessMapView()
						.accessCreatures())
					if (ctr.getUIN() == uin.longValue())
						target = ctr;
			}

			if (null != target) {
				targets.add(target);
			} else {
				// A missing creature is only logged; its UIN stays in the set and is tried again
				// on the next call.
				LoggingManager.info(Target_MultipleCreatureInPlay.class,
						"Target dropped becuase not found: " + uin);
			}
		}

		// The array is presized from the list, so its length equals the number of creatures
		// actually found, which can be fewer than the stored UINs.
		return targets
				.toArray(new AbstractCreatureInPlay[targets.size()]);

	}

	@Override
	public String declareName() {
		return "Multiple";
	}

	@Override
	public Image declareImage(ImageProvider imgProvider) {
		// Shows the same creature image for any group, whichever creatures it holds.
		return imgProvider.getCreatureImage((short) 0);
	}

	@Override
	public boolean isVisible() {
		throw new UnsupportedOperationException("todo");
	}

	@Override
	public Rectangle accessFootprint() {
		throw new UnsupportedOperationException("todo");
	}

	public void assignProviders(GenericInitModel game) {
	}

}
