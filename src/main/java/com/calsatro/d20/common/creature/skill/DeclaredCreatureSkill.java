package com.calsatro.d20.common.creature.skill;

import com.calsatro.d20.common.creature.action.DeclaredCreatureAction;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.skill.GenericSkill;

/**
 * A skill use declared by a creature in play, with the options chosen for it.
 */
public final class DeclaredCreatureSkill extends DeclaredCreatureAction {
	private static final long serialVersionUID = -1919364728112904785L;

	private final GenericSkill _skill;

	private AbstractCreatureInPlay _actor;

	private SkillOptionsMemory _options;

	public DeclaredCreatureSkill(GenericSkill skill, int index, AbstractCreatureInPlay actor, SkillOptionsMemory options) {
		super(skill, index, actor);
		_skill = skill;
		_actor = actor;
		_options = null != options ? options : new SkillOptionsMemory();
	}

	@Override
	public String getType() {
		return "Skill";
	}

	public GenericSkill getSkill() {
		return _skill;
	}

	public AbstractCreatureInPlay getActor() {
		return _actor;
	}

	public void setActor(AbstractCreatureInPlay actor) {
		_actor = actor;
	}

	public SkillOptionsMemory getOptions() {
		return _options;
	}

	public void setOptions(SkillOptionsMemory options) {
		_options = options;
	}

	/**
	 * The actor's total bonus for the skill as a signed number, for example "+5". With the
	 * options included, the option bonus and dice follow, as in "+5+2+1d6".
	 */
	public String formatSkill(boolean withOptions) {
		StringBuilder buf = new StringBuilder();
		int bonus = null != _actor ? _skill.getCurrentBonus(_actor) : 0;
		buf.append(formatSigned(bonus));
		if (withOptions && null != _options) {
			if (_options.getBonus() != 0)
				buf.append(formatSigned(_options.getBonus()));
			if (null != _options.getDice() && _options.getDice().getNum() > 0)
				buf.append('+').append(_options.getDice().toString());
		}
		return buf.toString();
	}

	private static String formatSigned(int value) {
		return value < 0 ? Integer.toString(value) : "+" + value;
	}

	@Override
	public String toString() {
		return _skill.getName() + " " + formatSkill(false);
	}
}
