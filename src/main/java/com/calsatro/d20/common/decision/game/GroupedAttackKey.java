package com.calsatro.d20.common.decision.game;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;

import java.util.Objects;

/**
 * What two declared attacks must share to be offered as one group (for example the iterative
 * attacks of one weapon): name, style, damage and defense. The to-hit values may differ.
 */
public final class GroupedAttackKey {
	private final String _name;
	private final String _style;
	private final String _damage;
	private final byte _defense;

	public GroupedAttackKey(AbstractApp app, DeclaredCreatureAttack attack) {
		_name = attack.formatName();
		_style = null != attack.getAttack().getStyle() ? attack.getAttack().getStyle().declareName() : null;
		_damage = attack.formatDamage(app);
		_defense = attack.getAttack().getDefense();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof GroupedAttackKey))
			return false;
		GroupedAttackKey other = (GroupedAttackKey) o;
		return _defense == other._defense && Objects.equals(_name, other._name) && Objects.equals(_style, other._style)
				&& Objects.equals(_damage, other._damage);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_name, _style, _damage, _defense);
	}
}
