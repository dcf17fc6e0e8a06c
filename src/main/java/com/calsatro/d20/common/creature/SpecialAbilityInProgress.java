/*
 * Holds the state of a creature's special ability while it is in use: the acting creature's UIN, a
 * true name and a display name, an action word, a spell effect template, an owner string, and
 * optional targets and spell being cast. The constructor sets the display name to the true name
 * and leaves targets unset; setters later replace or fill in the other fields. Targets are wrapped
 * in a Target_MultipleCreatureInPlay and turned into creatures only through an AbstractApp, so
 * callers check hasTargets before accessTargets.
 */
package com.calsatro.d20.common.creature;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;
import com.calsatro.d20.common.target.Target_MultipleCreatureInPlay;

import java.io.Serializable;
import java.util.List;

public final class SpecialAbilityInProgress implements Serializable {
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SpecialAbilityInProgress)) return false;

		SpecialAbilityInProgress that = (SpecialAbilityInProgress) o;

		if (_actorUIN != that._actorUIN) return false;
		if (_actionWord != null ? !_actionWord.equals(that._actionWord) : that._actionWord != null) return false;
		if (_displayName != null ? !_displayName.equals(that._displayName) : that._displayName != null) return false;
		if (_effect != null ? !_effect.equals(that._effect) : that._effect != null) return false;
		// The true name is dereferenced without a null check here and in hashCode, so it must be
		// non-null.
		if (!_name.equals(that._name)) return false;
		if (_owner != null ? !_owner.equals(that._owner) : that._owner != null) return false;
		if (_spell != null ? !_spell.equals(that._spell) : that._spell != null) return false;
		if (_targets != null ? !_targets.equals(that._targets) : that._targets != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit UIN into an int by XOR-ing its high and low halves, e.g. (1L<<32)|5
		// gives 1^5 = 4.
		int result = (int) (_actorUIN ^ (_actorUIN >>> 32));
		// Every field that equals compares also feeds the hash, including the mutable ones, so
		// changing an instance while it sits in a hash-based collection leaves it unreachable
		// there.
		result = 31 * result + _name.hashCode();
		result = 31 * result + (_displayName != null ? _displayName.hashCode() : 0);
		result = 31 * result + (_actionWord != null ? _actionWord.hashCode() : 0);
		result = 31 * result + (_effect != null ? _effect.hashCode() : 0);
		result = 31 * result + (_targets != null ? _targets.hashCode() : 0);
		result = 31 * result + (_spell != null ? _spell.hashCode() : 0);
		result = 31 * result + (_owner != null ? _owner.hashCode() : 0);
		return result;
	}

	private long _actorUIN;
	private String
	_name, _displayName, _actionWord;
	private SpellEffectTemplate _effect;
	private Target_MultipleCreatureInPlay _targets;
	private SpellBeingCast _spell;
	private String _owner;
	
	public SpecialAbilityInProgress(long actorUIN, String name, String actionWord, SpellEffectTemplate effect, String owner){
		_actorUIN = actorUIN;
		_name = name;
		// The display name starts as the true name until setDisplayName overrides it.
		_displayName = name;
		_actionWord = actionWord;
		_effect = effect;
		_owner = owner;
		
		_targets = null;
	}
	
	public String getOwner(){
		return _owner;
	}
	
	public void setOwner(String owner){
		_owner = owner;
	}
	
	public long getActorUIN(){
		return _actorUIN;
	}
	
	public String getTrueName(){
		return _name;
	}
	
	public void setDisplayName(String name){
		_displayName = name;
	}
	
	public SpellEffectTemplate getEffect(){
		return _effect;
	}
	
	public void setEffect(SpellEffectTemplate effect) {
		_effect = effect;
	}
	
	public boolean hasTargets() {
		return null!=_targets;
	}
	
	public void assignTargets(List targets) {
		// A null or empty list clears the targets, so hasTargets then returns false.
		if (null==targets || targets.isEmpty()) {
			_targets = null;
			return;
		}
		_targets = new Target_MultipleCreatureInPlay(targets);
	}
	
	public AbstractCreatureInPlay[] accessTargets(AbstractApp app) {
		// Calling this with no targets assigned throws.
		if (null==_targets)
			throw new UnsupportedOperationException("access not supported for null _targets");
		
		return _targets.accessTargets(app);
	}
	
	public String getDisplayName(){
		return _displayName;
	}
	
	public String getActionWord(){
		return _actionWord;
	}
	
	public SpellBeingCast getSpellBeingCast() {
		return _spell;
	}
	
	public void setSpellBeingCast(SpellBeingCast spell) {
		_spell = spell;
	}
	
	/**
	 * Uses the true name, not the display name.
	 */
	public String toString(){
		return _actionWord + " " + _name;
	}
}
