/*
 * Models one declared attack by an in-play creature and turns it into display values: a to-hit
 * total and a list of resolved damage entries. The constructor stores the clone returned by
 * ObjectLibrary.deepCloneUsingSerialization, not the passed attack. resolveToHit first asks the
 * Rules object to compute the value reflectively. It builds the total locally only when that call
 * throws, summing BAB, size, iterative penalty, attack modifiers, template bonuses, effects and
 * options. resolveDamages folds every modifier into the first damage entry's dice, adds flat
 * entries from the template's Attack Bonus group, and appends sneak dice last.
 */
package com.calsatro.d20.common.creature.attack;

import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.action.DeclaredCreatureAction;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.target.Target_Abstract;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class DeclaredCreatureAttack extends DeclaredCreatureAction
		implements Serializable {
	private static final long serialVersionUID = -2716929207876575878L;

	private CreatureAttack _attack;

	/**
	 * Iterative attack number: in the fallback to-hit each step of the index costs 5 points.
	 */
	private final int _index;



	private AbstractCreatureInPlay _attacker;

	private Target_Abstract _target;

	/**
	 * May be null; both resolve methods read it only after a null check.
	 */
	private AttackOptionsMemory _options;

	/**
	 * Transient, so it reads false again after deserialization.
	 */
	private transient boolean _fromPlayer;

	/**
	 * Compared with the attack's ability-to-damage in resolveDamages. Being static, every
	 * constructor whose Rules read succeeds overwrites it for all instances; a failed read keeps
	 * the previous value.
	 */
	private static byte NONE = Byte.MIN_VALUE + 1; // fallback when Rules.Ability.NONE cannot be read

	/**
	 * Held per declaration and not serialized: setting the ammo pool or item changes only what
	 * this instance returns.
	 */
	private transient Pool _ammoPool;

	private transient ItemTemplate _ammoItem;

	public DeclaredCreatureAttack(CreatureAttack attack, int index, AbstractCreatureInPlay attacker) {
		super(attack, index, attacker);

		_attack = (CreatureAttack) ObjectLibrary.deepCloneUsingSerialization(attack);
		_index = index;
		_attacker = attacker;

		try {
			// A failing reflective read or a non-Byte result only prints the stack trace, and
			// construction still completes.
			NONE = (Byte) Rules.getInstance().getFieldValue("Rules.Ability.NONE");
		} catch (final Exception fieldEx) {
			fieldEx.printStackTrace();
		}
	}

	@Override
	public String getType() {
		return "Attack";
	}

	@Override
	public void markPlayer() {
		_fromPlayer = true;
	}

	@Override
	public boolean isMarkedPlayer() {
		return _fromPlayer;
	}

	public CreatureAttack getAttack() {
		return _attack;
	}

	public AbstractCreatureInPlay getAttacker() {
		return _attacker;
	}

	public Pool getAmmoPool() {
		return _ammoPool;
	}

	public ItemTemplate getAmmoItem() {
		return _ammoItem;
	}

	@Override
	public int getIndex() {
		return _index;
	}

	/**
	 * Resets the defense index to 0 when it points at or past the end of the defense choices, e.g.
	 * 5 choices and index 7 gives 0.
	 */
	public void sanityCheckDefense(AbstractApp app) {
		final int index = _attack.getDefense();
		if (index >= AttackOptionsMemory.buildDefenseChoices(app).length) {
			_attack.setDefense((byte)0);
		}
	}

	public String resolveDefense(AbstractApp app) {
		final byte key = _attack.getDefense();
		final String[] defenses = AttackOptionsMemory.buildDefenseChoices(app);
		if (key < defenses.length) {
			return defenses[key];
		} else {
			// Keys past the built-in choices are numbered from 1: with 4 choices, key 4 gives
			// "Custom1" and key 5 gives "Custom2".
			return "Custom" + (key - defenses.length + 1);
		}
	}

	public void setAttack(CreatureAttack attack) {
		_attack = attack;
	}

	public void setAttacker(AbstractCreatureInPlay attacker) {
		_attacker = attacker;
	}

	public void setOptions(AttackOptionsMemory options) {
		_options = options;
	}

	public void setAmmoPool(Pool ammoPool) {
		_ammoPool = ammoPool;
	}

	public void setAmmoItem(ItemTemplate ammoItem) {
		_ammoItem = ammoItem;
	}

	public AttackOptionsMemory getOptions() {
		return _options;
	}

	public String formatName() {
		// Only a positive range is shown, in parentheses after the name.
		if (_attack.getRange() > 0)
			return _attack.getName() + " (" + _attack.getFormattedRange() + ")";
		return _attack.getName();
	}

	public String formatToHit(AbstractApp app) {
		return D20LF.Frmt.formatPlusMinus(resolveToHit(app));
	}

	public int resolveToHit(AbstractApp app) {
		// Without an attacker nothing is computed and Rules is not consulted.
		if (_attacker == null)
			return 0;

		try {
			// The Rules result is returned as is; any exception, including a failed cast, falls
			// through to the local computation below.
			return (Integer) Rules.getInstance().invokeMethod("Rules.Attack.resolveToHit", app, this);
		} catch (final Exception runtimeBail) {
			final CreatureTemplate creature = _attacker.getTemplate();

			final int BAB = creature.getClasses().resolveBAB(app, creature);
			int toHit;
			int mod = 0;

			try {
				// If the rule lookup fails, the total starts at the raw BAB.
				toHit = (Integer) Rules.getInstance().invokeMethod("Rules.Attack.getToHitMod", BAB, _attack);
			} catch (final Exception SKIP) {
				toHit = BAB;
			}

			try {
				// On failure the size modifier stays 0 and the computation continues.
				mod = (Byte) Rules.getInstance().invokeMethod("Rules.Size.getMod", creature.getSize());
			} catch (final Exception fieldEx) {
				fieldEx.printStackTrace();
			}
			toHit += mod;

			// Index 2, for example, subtracts 10.
			if (_index > 0)
				toHit -= _index * 5;

			toHit += _attack.getTotalToHitModifiers();
			toHit += _attack.resolveAttackModifier(creature);

			Map<String, Integer> toHitBonus = new HashMap<String, Integer>();

         // Adds only the "To Hit" entries of the "Attack Bonus" group, skipping keys equal to
         // "none" in any letter case.
         if (_attacker.getTemplate().getCreatureTemplateModifiers().getGroup("Attack Bonus") != null) {
             toHitBonus = _attacker.getTemplate().getCreatureTemplateModifiers().getGroup("Attack Bonus").get("To Hit");

             if (toHitBonus != null && !toHitBonus.isEmpty()) {
                 for (Map.Entry<String, Integer> entry : toHitBonus.entrySet()) {
                     if (!entry.getKey().equalsIgnoreCase("none")) {
                         toHit += entry.getValue();
                     }
                 }
             }
         }

			if(_attacker.hasEffects()){
				final ArrayList effects = _attacker.getEffects();
				((GenericEffectModel) effects.get(0)).getEffectModifiers();
				// The combined to-hit modifier of all the attacker's effects is added only when it
				// has effects.
				toHit+=EffectModifiers.getFinalAttackModifiers(_attacker).getToHitModifier().getModifier();
			}


			if (_options != null) {
				toHit += _options.getToHit();
				// Flanking adds +2 only while the "useAD" preference is off.
				if (_options.isFlank()) {
					final boolean useAD = app.accessPreferences().accessBoolean(
																	  "useAD");
					if (!useAD) {
						toHit += 2;
					}
				}
				if (_options.isPowerAttack()) {
					toHit -= resolvePowerAttackToHitModifier(app);
				}
			}

			return toHit;
		}
	}

	/**
	 * ThreeFive returns the amount chosen in the options, so it needs non-null options. Pathfinder
	 * returns 1 + BAB/4 with integer division, e.g. BAB 9 gives 3. Any other mode is logged and
	 * yields 0.
	 */
	public int resolvePowerAttackToHitModifier(AbstractApp app) {
		final Rules.PowerAttack mode = app.getAdditionalRules().getPowerAttack();
		switch (mode) {
			case ThreeFive:{
				return _options.getPowerAttack();
			}
			case Pathfinder:{
				CreatureTemplate ctr = _attacker.getTemplate();
				int CL = ctr.getClasses().resolveBAB(app, ctr);
				int mod = 1+CL/4;
				return mod;
			}
		default:
			LoggingManager.severe(DeclaredCreatureAttack.class, "Unsupported power attack: "
						+ mode);
		}

		return 0;
	}

	public String formatDamage(AbstractApp app) {
		return CreatureAttackDamage.formatDamageDescription(resolveDamages(app));
	}

	public ArrayList<CreatureAttackDamage> resolveDamages(AbstractApp app) {
		final ArrayList damages = _attack.getDamages();
		final ArrayList<CreatureAttackDamage> resolvedDamages = new ArrayList<CreatureAttackDamage>(
				damages.size());
		boolean appliedMods = false;

		// The crit quality comes from Rules only when the "customCritType" preference is on. A
		// failed read leaves the empty string, which means no quality is added.
		final boolean customCrit = app.accessPreferences().accessBoolean(
				"customCritType");
		String critType = "";
		if (customCrit) {
			try {
				critType = (String) Rules.getInstance().getFieldValue(
						"Rules.Attack.CRIT_TYPE");
			} catch (final Exception EX) {
				critType = "";
			}
		}

		CreatureTemplate creature = null;
		if (_attacker != null)
			creature = _attacker.getTemplate();

		for (final Iterator i = damages.iterator(); i.hasNext();) {
			// Works on makeCopy() results, so setting the modifier below targets the copy rather
			// than the stored entry.
			final CreatureAttackDamage damage = ((CreatureAttackDamage) i
					.next()).makeCopy();
			
			CreatureAttackDamage additional = null;
			final ArrayList<CreatureAttackDamage> additionals = new ArrayList<CreatureAttackDamage>();

			if (!critType.isEmpty())
				damage.addQuality(critType);

			// The flag lets this block run only for the first damage entry; later entries keep
			// their own modifier.
			if (!appliedMods) {
				appliedMods = true;

				final Dice dice = damage.getDice();
				int mod = dice.getMod();
				final int abilityMod = _attack.getAbilityToDamage();
				// The ability bonus applies only when the attack's ability differs from NONE and a
				// creature exists. Only positive values are scaled by the style multiplier: +3
				// with a multiplier of 2 becomes +6, while -1 stays -1.
				if (abilityMod != NONE && creature != null) {
					int dmgMod = _attack.resolveDamageModifier(creature);
					if (dmgMod > 0) {
						dmgMod *= _attack.getStyle().declareDamageMultiplier();
					}
					mod += dmgMod;
				}

				if(_attacker!=null && _attacker.hasEffects()){
					final ArrayList effects = _attacker.getEffects();
					((GenericEffectModel) effects.get(0)).getEffectModifiers();
					mod+=EffectModifiers.getFinalAttackModifiers(_attacker).getDamageModifier().getModifier();
				}

				if (_options != null && creature != null) {
					mod += _options.getToDamage();
					if (_options.isPowerAttack()) {
						final int powerAttack = _options.getPowerAttack();
						mod += _attack.getStyle().resolvePowerAttackDamage(app,
								creature, powerAttack);
					}
				}

				// Ability, effect, option and power-attack bonuses all end up in this one dice
				// modifier.
				dice.setMod(mod);

            Map<String, Integer> damageBonus = new HashMap<String, Integer>();

            if (_attacker != null) {
                //this part is for additional damage bonus effects
                if (_attacker.getTemplate().getCreatureTemplateModifiers().getGroup("Attack Bonus") != null) {
                    damageBonus = _attacker.getTemplate().getCreatureTemplateModifiers().getGroup("Attack Bonus").get("To Damage");

                    if (damageBonus != null && !damageBonus.isEmpty()) {

                        // Each non-"none" "To Damage" bonus becomes its own flat entry: one die
                        // with zero sides, modifier equal to the bonus, and the key as its
                        // quality. A "Fire" bonus of 5, for example, gives an entry with modifier
                        // 5 tagged "Fire".
                        for (Map.Entry<String, Integer> entry : damageBonus.entrySet()) {
                            if (!entry.getKey().equalsIgnoreCase("none")) {
                                additional = new CreatureAttackDamage();
                                additional.addQuality(entry.getKey());
                                Dice md = new Dice();
                                md.setMod(entry.getValue());
                                md.setSides(0);
                                md.setNum(1);
                                additional.setDice(md);
                                additionals.add(additional);
                            }
                        }
                    }
                }
            }

			} else if (!appliedMods) {
				appliedMods = true;

				final Dice dice = damage.getDice();
				int mod = dice.getMod();
				if (_options != null)
					mod += _options.getToDamage();
				dice.setMod(mod);
			}

			resolvedDamages.add(damage);
			// Bonus entries follow the first damage entry, since only that iteration fills the
			// list.
			resolvedDamages.addAll(additionals);
		}
		// Sneak damage is a separate entry appended after all others and carries the crit quality
		// as well.
		if (_options != null && _options.isSneak()) {
			final CreatureAttackDamage damage = new CreatureAttackDamage();
			damage.setDice(_options.getSneakDice());
			damage.addQuality("Sneak");
			if (!critType.isEmpty())
				damage.addQuality(critType);
			resolvedDamages.add(damage);
		}

		return resolvedDamages;
	}

	@Override
	public void setTarget(Target_Abstract target) {
		_target = target;
	}

	@Override
	public Target_Abstract getTarget() {
		return _target;
	}

	@Override
	public String toString() {
		return formatName();
	}
}
