package com.calsatro.d20.common.creature.action;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.target.Target_Abstract;

import java.io.Serializable;

/**
 * Something a creature in play declares it does (an attack, a skill use), aimed at an optional
 * target. Players' declarations are marked so the judge's side can tell them apart. Subclasses
 * keep the feature and the creature in their own typed fields.
 */
public abstract class DeclaredCreatureAction implements Serializable {
	private static final long serialVersionUID = 3152237414587204511L;

	private final int _index;

	private Target_Abstract _target;

	/**
	 * Transient, so after serialization this reads false until markPlayer is called again.
	 */
	private transient boolean _fromPlayer;

	protected DeclaredCreatureAction(Feature feature, int index, AbstractCreatureInPlay actor) {
		_index = index;
	}

	/**
	 * A short name of the kind of action, for example "Attack".
	 */
	public abstract String getType();

	public int getIndex() {
		return _index;
	}

	public void markPlayer() {
		_fromPlayer = true;
	}

	public boolean isMarkedPlayer() {
		return _fromPlayer;
	}

	public void setTarget(Target_Abstract target) {
		_target = target;
	}

	public Target_Abstract getTarget() {
		return _target;
	}
}
