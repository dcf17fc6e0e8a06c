package com.calsatro.d20.common;

import com.calsatro.d20.common.creature.CreatureDamageReduction;
import com.calsatro.d20.common.creature.CreatureElementalResistance;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.creature.attack.CreatureAttackDamage;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.d20.common.rules.CriticalDamageRule;
import com.calsatro.d20.common.rules.CriticalDamage_Multiplier;
import com.calsatro.d20.common.target.Target_Abstract;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

/**
 * The built-in d20 (3.5 SRD) rules, loaded by {@link Rules} when no rules plug-in is chosen.
 * <p>
 * Rules reads this class reflectively by path: "Rules.Ability.NAMES" is the static field NAMES of
 * the nested class Ability, and "Rules.Ability.getMod" is its method getMod, called on a fresh
 * instance. Rules picks the first method with the name, so no nested class overloads a method
 * name. Numeric parameters are declared int (or Object), because reflection widens a Byte,
 * Short or Integer argument to int but never narrows one to byte.
 */
public final class D20Rules {
	private static final Logger lg = Logger.getLogger(D20Rules.class);

	private D20Rules() {
	}

	/**
	 * Index of name in names ignoring case, or -1.
	 */
	private static int indexOf(String[] names, String name) {
		if (null == name)
			return -1;
		String wanted = name.trim();
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(wanted))
				return i;
		}
		return -1;
	}

	private static String nameAt(String[] names, int id, String fallback) {
		return (id >= 0 && id < names.length) ? names[id] : fallback;
	}

	private static byte clampToByte(int value) {
		return (byte) Math.max(Byte.MIN_VALUE + 2, Math.min(Byte.MAX_VALUE - 1, value));
	}

	/**
	 * The six abilities. A score of NONE (or Byte.MAX_VALUE) means the creature lacks the ability,
	 * like an undead's Constitution; its modifier is 0.
	 */
	public static final class Ability {
		public static final byte STR = 0;
		public static final byte DEX = 1;
		public static final byte CON = 2;
		public static final byte INT = 3;
		public static final byte WIS = 4;
		public static final byte CHA = 5;
		public static final byte NONE = CreatureTemplate.NO_ABILITY;
		public static final String NONE_NAME = "None";

		public static final byte[] IDS = {STR, DEX, CON, INT, WIS, CHA};
		public static final String[] NAMES = {"Str", "Dex", "Con", "Int", "Wis", "Cha"};
		public static final String[] FULL_NAMES = {"Strength", "Dexterity", "Constitution", "Intelligence", "Wisdom", "Charisma"};

		/**
		 * (score - 10) / 2 rounded down: 10 and 11 give 0, 9 gives -1, 18 gives +4.
		 */
		public Integer getMod(int score) {
			if (score == NONE || score == Byte.MAX_VALUE)
				return 0;
			return Math.floorDiv(score - 10, 2);
		}

		public String getName(int id) {
			return nameAt(NAMES, id, NONE_NAME);
		}

		public String getFullName(int id) {
			return nameAt(FULL_NAMES, id, NONE_NAME);
		}

		/**
		 * Accepts the short or the full name in any case; anything else is NONE.
		 */
		public Byte getID(String name) {
			int id = indexOf(NAMES, name);
			if (id < 0)
				id = indexOf(FULL_NAMES, name);
			return id < 0 ? NONE : IDS[id];
		}

		/**
		 * The short name (the modify target of the ability) for a short or full name, or the
		 * label itself when it names no ability.
		 */
		public String getAbl(String label) {
			byte id = getID(label);
			return id == NONE ? label : NAMES[id];
		}
	}

	/**
	 * Armor class slots, in the order of the creature's AC block: 0 natural, 1 armor, 2 shield,
	 * 3 deflection, 4 unnamed, 5 dodge.
	 */
	public static final class AC {
		public static final byte NATURAL = 0;
		public static final byte ARMOR = 1;
		public static final byte SHIELD = 2;
		public static final byte DEFLECT = 3;
		public static final byte UNNAMED = 4;
		public static final byte DODGE = 5;

		public static final String[] NAMES = {"Natural", "Armor", "Shield", "Deflection", "Unnamed", "Dodge"};
		public static final boolean REQUIRE_BASE_AC = true;
		public static final int BASE_AC = 10;
		/**
		 * The d20 rules have no extra defenses beyond AC, touch and flat-footed.
		 */
		public static final ArrayList<String> CUSTOM_AC = new ArrayList<String>();

		public Byte getID(String name) {
			int id = indexOf(NAMES, name);
			if (id < 0 && "Deflect".equalsIgnoreCase(name))
				id = DEFLECT;
			return (byte) id;
		}

		public String getName(int id) {
			return nameAt(NAMES, id, "");
		}

		/**
		 * 10 plus every part. Callers pass natural, armor, shield, deflection, dodge, luck,
		 * unnamed, size and the (already capped) Dex bonus.
		 */
		public Integer resolveAC(int natural, int armor, int shield, int deflect, int dodge, int luck,
				int unnamed, int size, int dex) {
			return BASE_AC + natural + armor + shield + deflect + dodge + luck + unnamed + size + dex;
		}

		/**
		 * The Dex bonus allowed by the maximum Dex bonus; a maximum below 0 means no cap. A Dex
		 * penalty always counts in full.
		 */
		public Integer getDexBonus(int dex, int maxDex) {
			if (maxDex > -1 && dex > maxDex)
				return maxDex;
			return dex;
		}

		/**
		 * The total AC as text from the parts, given as numbers or number text (blank Dex counts
		 * as 0). maxDex caps the Dex bonus unless it is below 0. "?" when a part is not a number.
		 */
		public String totalArmorClass(Object natural, Object armor, Object shield, Object deflect, Object dodge,
				Object adds, Object unnamed, Object size, Object dex, Object maxDex) {
			try {
				int total = BASE_AC;
				for (Object part : new Object[]{natural, armor, shield, deflect, dodge, adds, unnamed, size}) {
					total += parse(part);
				}
				total += getDexBonus(parse(dex), parse(maxDex));
				return Integer.toString(total);
			} catch (NumberFormatException nfe) {
				return "?";
			}
		}

		private static int parse(Object part) {
			if (part instanceof Number)
				return ((Number) part).intValue();
			String text = null == part ? "" : part.toString().trim();
			if (text.isEmpty())
				return 0;
			if (text.startsWith("+"))
				text = text.substring(1);
			return Integer.parseInt(text);
		}
	}

	/**
	 * Fortitude, Reflex and Will, each keyed to an ability by MAP.
	 */
	public static final class Save {
		public static final byte FORT = 0;
		public static final byte REF = 1;
		public static final byte WILL = 2;
		public static final byte[] IDS = {FORT, REF, WILL};
		public static final String[] NAMES = {"Fort", "Ref", "Will"};
		public static final String[] FULL_NAMES = {"Fortitude", "Reflex", "Will"};
		/**
		 * The ability of each save: Con, Dex and Wis.
		 */
		public static final byte[] MAP = {Ability.CON, Ability.DEX, Ability.WIS};
		public static final String NEGATES = "Negates";
		public static final String HALF = "Half";
		/**
		 * What a successful save does to an effect, Negates first.
		 */
		public static final String[] IF_SAVED = {NEGATES, HALF};
		/**
		 * Evasion turns a successful Reflex save for half into no damage.
		 */
		public static final byte EVASION_SAVE = REF;

		public String getName(int id) {
			return nameAt(NAMES, id, "");
		}

		/**
		 * Same as getName; some callers spell it this way.
		 */
		public String GetName(int id) {
			return nameAt(NAMES, id, "");
		}

		public String getFullName(int id) {
			return nameAt(FULL_NAMES, id, "");
		}

		/**
		 * Accepts the short or the full name; -1 when it names no save.
		 */
		public Byte getID(String name) {
			int id = indexOf(NAMES, name);
			if (id < 0)
				id = indexOf(FULL_NAMES, name);
			return (byte) id;
		}

		/**
		 * The saves' keys in the creature menu: plain F, R and W.
		 */
		public KeyStroke getHotKey(int id) {
			KeyStroke[] keys = {CommonHotKeys.Creature.SAVE_FORT, CommonHotKeys.Creature.SAVE_REF, CommonHotKeys.Creature.SAVE_WILL};
			return keys[id];
		}
	}

	/**
	 * Creature sizes, smallest first; Medium has no modifier.
	 */
	public static final class Size {
		public static final byte FINE = 0;
		public static final byte DIMINUTIVE = 1;
		public static final byte TINY = 2;
		public static final byte SMALL = 3;
		public static final byte MEDIUM = 4;
		public static final byte LARGE = 5;
		public static final byte HUGE = 6;
		public static final byte GARGANTUAN = 7;
		public static final byte COLOSSAL = 8;
		public static final String[] NAMES = {"Fine", "Diminutive", "Tiny", "Small", "Medium", "Large", "Huge", "Gargantuan", "Colossal"};
		/**
		 * Size modifier to AC and attack rolls.
		 */
		private static final byte[] MODS = {8, 4, 2, 1, 0, -1, -2, -4, -8};
		/**
		 * Special size modifier to grapple checks.
		 */
		private static final byte[] GRAPPLE_MODS = {-16, -12, -8, -4, 0, 4, 8, 12, 16};
		/**
		 * Space in 5-foot squares (a creature smaller than Small still takes one map cell).
		 */
		private static final int[] SPACE = {1, 1, 1, 1, 1, 2, 3, 4, 6};
		/**
		 * Divisor of the cell size for the outline stroke of Fine, Diminutive, Tiny, Small and
		 * every larger size.
		 */
		public static final int[] PIXELS_PER_CELL = {80, 60, 45, 30, 20};
		/**
		 * Share of its cell a Fine, Diminutive, Tiny, Small and Medium creature is drawn at.
		 */
		public static final double[] RESIZE_BOUNDS = {0.25, 0.4, 0.5, 0.75, 1.0};

		private static int index(int size) {
			return Math.max(0, Math.min(NAMES.length - 1, size));
		}

		public Byte getMod(int size) {
			return MODS[index(size)];
		}

		public Byte accessGrappleMod(int size) {
			return GRAPPLE_MODS[index(size)];
		}

		public String getName(int size) {
			return nameAt(NAMES, size, "");
		}

		public Integer resolveSpace(int size) {
			return SPACE[index(size)];
		}
	}

	public static final class CreatureClass {
		public static final byte MAX_CLASS_LEVEL = 20;
		public static final String HD = "d8";

		/**
		 * Score = base + the creature's own modifier + the modifiers of the effects on it. A
		 * missing ability (NONE or Byte.MAX_VALUE as base) stays missing.
		 */
		public void calculateAbilityScore(CreatureTemplate creature, int id) {
			if (id < 0 || id >= creature.getAbilities().length || id >= creature.getAbilitiesBase().length)
				return;
			byte base = creature.getAbilityScoreBase((byte) id);
			if (base == Ability.NONE || base == Byte.MAX_VALUE) {
				creature.setAbilityScore((byte) id, base);
				return;
			}
			int mods = 0;
			byte[] own = creature.getAbilitiesMods();
			if (id < own.length)
				mods += own[id];
			byte[] fromEffects = creature.getCreatureTemplateModifiers().getAbilityScoreMods();
			if (id < fromEffects.length)
				mods += fromEffects[id];
			// A score never drops below 0 nor reaches the "missing" marker.
			creature.setAbilityScore((byte) id, (byte) Math.max(0, Math.min(Byte.MAX_VALUE - 1, base + mods)));
		}

		public void calculateAbilityScores(CreatureTemplate creature) {
			int count = Math.min(creature.getAbilities().length, creature.getAbilitiesBase().length);
			for (int id = 0; id < count; id++) {
				calculateAbilityScore(creature, id);
			}
		}

		/**
		 * Save = base + modifier (the creature's own and its effects') + the modifier of the
		 * save's ability. When the creature's classes are installed, the base is their combined
		 * progression: 2 + level/2 for a good save, level/3 for a poor one.
		 */
		public void calculateSaves(CreatureTemplate creature) {
			int[] classBases = resolveClassSaveBases(creature);
			byte[] ids = creature.getSavesIds();
			for (byte i = 0; i < ids.length; i++) {
				if (null != classBases && i < classBases.length)
					creature.setSaveBase(i, clampToByte(classBases[i]), false);
				byte base = creature.getSaveBase(i);
				if (base == Ability.NONE || base == Byte.MAX_VALUE) {
					creature.setSave(i, base);
					continue;
				}
				byte ability = creature.getSaveAbility(i);
				int abilityMod = (ability == Ability.NONE || ability == Byte.MAX_VALUE) ? 0 : creature.accessAbilityScoreMod(ability);
				creature.setSave(i, clampToByte(base + creature.getSaveMod(i) + abilityMod));
			}
		}

		/**
		 * The summed class save bases, or null when none of the classes has its template.
		 */
		private static int[] resolveClassSaveBases(CreatureTemplate creature) {
			List<GenericCreatureClass> classes = creature.getClasses().accessClasses();
			int[] bases = new int[Save.NAMES.length];
			boolean found = false;
			for (GenericCreatureClass creatureClass : classes) {
				CreatureClassTemplate template = creatureClass.accessClassTemplate();
				if (null == template)
					continue;
				found = true;
				int level = creatureClass.getLevel();
				for (int s = 0; s < bases.length; s++) {
					bases[s] += isGoodSave(template, s) ? 2 + level / 2 : level / 3;
				}
			}
			return found ? bases : null;
		}

		private static boolean isGoodSave(CreatureClassTemplate template, int save) {
			byte[] good = template.accessGoodSaves();
			if (null != good) {
				for (byte g : good) {
					if (g == save)
						return true;
				}
			}
			String[] names = template.getSaves();
			if (null != names) {
				for (String name : names) {
					if (null != name && (Save.NAMES[save].equalsIgnoreCase(name.trim()) || Save.FULL_NAMES[save].equalsIgnoreCase(name.trim())))
						return true;
				}
			}
			return false;
		}

		/**
		 * The BAB override when set, else the sum over the classes of level x attack rate,
		 * rounded down per class (1.0 full, 0.75 medium, 0.5 poor progression).
		 */
		public Integer resolveBAB(CreatureTemplate creature) {
			if (creature.hasOverrideBAB())
				return creature.getOverrideBAB();
			int bab = 0;
			for (GenericCreatureClass creatureClass : creature.getClasses().accessClasses()) {
				CreatureClassTemplate template = creatureClass.accessClassTemplate();
				if (null != template)
					bab += (int) Math.floor(creatureClass.getLevel() * template.getAttackProgression() + 0.0001f);
			}
			return bab;
		}

		/**
		 * The hit die of the class with the most levels (the first one on a tie), else HD.
		 */
		public String resolveHitDie(CreatureTemplate creature) {
			String hitDie = HD;
			int most = -1;
			for (GenericCreatureClass creatureClass : creature.getClasses().accessClasses()) {
				String die = creatureClass.getHD();
				if (creatureClass.getLevel() > most && null != die && !die.trim().isEmpty()) {
					most = creatureClass.getLevel();
					hitDie = die.trim();
				}
			}
			return hitDie;
		}

		/**
		 * The character level: the sum of the class levels. Null (no classes) is 0.
		 */
		public Integer resolveLevel(Map<String, GenericCreatureClass> classes) {
			int level = 0;
			if (null != classes) {
				for (GenericCreatureClass creatureClass : classes.values()) {
					level += creatureClass.getLevel();
				}
			}
			return level;
		}
	}

	public static final class Attack {
		/**
		 * A threat becomes a critical hit only when a second roll would also hit.
		 */
		public static final boolean CRIT_ROLL_TO_CONFIRM = true;
		/**
		 * Quality given to damage when the GM picks a custom critical damage rule: the rule's
		 * extra damage then comes from resolveCriticalDamage.
		 */
		public static final String CRIT_TYPE = "ct_rules";
		public static final String FLANK = "Flanking";
		public static final String[] DEFENSES = {"AC", "Flat", "Touch"};

		public String[] getDefenses() {
			return DEFENSES.clone();
		}

		/**
		 * Share of the Strength bonus added to damage by attack style.
		 */
		public Float getDamageMultiplierByType(String style) {
			if ("2-hand".equalsIgnoreCase(style))
				return 1.5f;
			if ("off-hand".equalsIgnoreCase(style))
				return 0.5f;
			return 1.0f;
		}

		/**
		 * The d20 rules add nothing of their own to the base attack bonus; ability, size and
		 * attack modifiers are added by the caller.
		 */
		public Integer getToHitMod(int bab, CreatureAttack attack) {
			return bab;
		}

		/**
		 * Outcome of an attack from the natural rolls: a 1 always misses and a 20 always hits;
		 * otherwise roll + toHit must reach the target AC. A hit on a roll in the threat range
		 * threatens, and the threat is a critical hit when the confirmation roll is not a 1 and
		 * also hits.
		 */
		public HashMap<String, Boolean> Survey(int toHit, int targetAC, int hitRoll, int critRoll, int critMinThreat) {
			boolean flub = hitRoll == 1;
			boolean hit = hitRoll == 20 || (!flub && hitRoll + toHit >= targetAC);
			boolean threat = hit && hitRoll >= critMinThreat;
			boolean crit = threat && critRoll != 1 && (critRoll == 20 || critRoll + toHit >= targetAC);
			HashMap<String, Boolean> results = new HashMap<String, Boolean>();
			results.put("hit", hit);
			results.put("threat", threat);
			results.put("crit", crit);
			results.put("flub", flub);
			return results;
		}

		/**
		 * Critical damage under the GM's critical damage rule (the multiplier rule when the app
		 * has none). The extra damage is added to naturalDamage and appended to msg; nothing is
		 * added unless the qualities carry "isCrit".
		 */
		public HashMap<String, Object> resolveCriticalDamage(StringBuffer msg, int critMultiplier, Dice dice,
				int naturalDamage, ArrayList<String> qualities) {
			int total = naturalDamage;
			if (null != qualities && qualities.contains("isCrit")) {
				CriticalDamageRule rule = null;
				try {
					rule = Rules.getInstance().getAbstractApp().getAdditionalRules().getCriticalDamageRule();
				} catch (Exception e) {
					lg.debug("No critical damage rule from the app, using the multiplier");
				}
				if (null == rule)
					rule = new CriticalDamage_Multiplier();
				total += rule.resolveCriticalDamage(dice, critMultiplier, naturalDamage, msg);
			}
			HashMap<String, Object> retv = new HashMap<String, Object>();
			retv.put("msg", msg);
			retv.put("naturalDamage", total);
			return retv;
		}

		/**
		 * One row per damage of a resolved attack: a check box to count it or not, and the damage
		 * dealt, starting at the rolled damage after the target's damage reduction and energy
		 * resistances and adjustable by the GM. The rows write back into each damage's enabled
		 * flag and final damage.
		 */
		public ArrayList<JComponent> ResolveDamageCardRows(AbstractApp app, Target_Abstract target,
				ArrayList<CreatureAttackDamage> damages) {
			ArrayList<JComponent> rows = new ArrayList<JComponent>();
			if (null == damages)
				return rows;
			for (CreatureAttackDamage damage : damages) {
				int dealt = damage.accessFinalDamage();
				if (!damage.hasQuality("Healing")) {
					dealt = new CreatureDamageReduction().applyDamageReduction(damage, target, dealt);
					dealt = CreatureElementalResistance.applyElementalResistance(damage, target, dealt);
				}
				damage.assignFinalDamage(dealt);
				rows.add(new DamageRow(damage));
			}
			return rows;
		}
	}

	/**
	 * A damage line of the resolve-damage card.
	 */
	private static final class DamageRow extends JComponent {
		private static final long serialVersionUID = 1L;
		private final CreatureAttackDamage _damage;
		private final JTextField _text;

		private DamageRow(CreatureAttackDamage damage) {
			_damage = damage;

			final JCheckBox check = D20LF.Bttn.check(damage.formatDescription());
			check.setSelected(damage.isEnabled());
			check.setToolTipText("Rolled " + damage.getRolls() + "; clear to ignore this damage");
			check.addActionListener(ae -> _damage.assignEnabled(check.isSelected()));

			_text = D20LF.T.fieldAnyInt(Integer.toString(damage.accessFinalDamage()), 24);
			_text.setHorizontalAlignment(SwingConstants.RIGHT);
			_text.getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(DocumentEvent e) { commit(); }
				public void removeUpdate(DocumentEvent e) { commit(); }
				public void changedUpdate(DocumentEvent e) { commit(); }
			});
			D20TextFieldWithTumbler tumbler = new D20TextFieldWithTumbler(_text, 1, new D20TumblerListener() {
				public void recognizeTumblerDelta(int delta) {
					_text.setText(Integer.toString(resolve() + delta));
				}
			});

			JLabel raw = D20LF.L.labelCommon("(" + damage.getRawDamage() + ") ", SwingConstants.RIGHT, 18);

			setLayout(new BorderLayout(4, 0));
			add(check, BorderLayout.CENTER);
			add(PanelFactory.newClearPairPanel(raw, tumbler), BorderLayout.EAST);
		}

		private int resolve() {
			try {
				return Integer.parseInt(_text.getText().trim());
			} catch (NumberFormatException nfe) {
				return _damage.accessFinalDamage();
			}
		}

		private void commit() {
			_damage.assignFinalDamage(resolve());
		}
	}

	public static final class ATTACK_QUALITIES {
		private static final String[] PHYSICAL = {"slashing", "piercing", "bludgeoning", "slash", "pierce", "bash"};

		/**
		 * Damage qualities offered by the editors. The last three choose how a critical hit adds
		 * damage (extra dice, extra dice with the modifier, the GM's critical damage rule).
		 */
		public static final ArrayList<String> LIST = new ArrayList<String>(Arrays.asList(
				"slashing", "piercing", "bludgeoning", "magic", "fire", "cold", "acid", "electricity", "sonic",
				"force", "arcane", "necrotic", "poison", "psychic", "radiant", "thunder", "good", "evil",
				"lawful", "chaotic", "epic", "silver", "cold iron", "admantine", "mithral", "subdual",
				"burst", "critical", "sneak attack", "healing", "dash",
				"ct_dice", "sf_dice", "ct_rules"));

		public Boolean isBurst(String quality) {
			return null != quality && quality.toLowerCase().contains("burst");
		}

		public Boolean isPhysical(String quality) {
			return indexOf(PHYSICAL, quality) >= 0;
		}
	}

	public static final class Actions {
		public static final boolean USE_POWERATTACK = true;
		public static final String TEXT_ATTACK_ROLL = "ATTACK ROLL";
		public static final String TEXT_CONFIRM_ROLL = "CONFIRM ROLL";
		/**
		 * Action of a feature effect to its types. "Effect" gets the installed statuses added by
		 * the feature library.
		 */
		public static final HashMap<String, List<String>> ACTIONS_MAP = new HashMap<String, List<String>>();

		static {
			ACTIONS_MAP.put("Effect", new ArrayList<String>());
			ACTIONS_MAP.put("Damage", new ArrayList<String>(ATTACK_QUALITIES.LIST.subList(0, ATTACK_QUALITIES.LIST.indexOf("dash"))));
			ACTIONS_MAP.put("Healing", new ArrayList<String>(Arrays.asList("Healing")));
		}
	}

	public static final class HP {
		/**
		 * Damage is taken as dealt; temporary hit points are spent by the creature itself.
		 */
		public Integer hurt(int damage, CreatureTemplate creature) {
			return Math.max(0, damage);
		}

		public Integer heal(int healing, boolean allowSurplus, CreatureTemplate creature) {
			return Math.max(0, healing);
		}
	}

	public static final class Skill {
		/**
		 * Base of a passive check in place of the d20.
		 */
		public static final int PASSIVE = 10;

		/**
		 * Highest rank and highest misc bonus the skill table offers.
		 */
		public static final byte MAX_RANKS = 40;
		public static final byte MAX_BONUS = 99;

		/**
		 * Each rank adds one.
		 */
		public Integer getSkillBonus(CreatureTemplate creature, int rank) {
			return rank;
		}
	}

	/**
	 * Durations are counted in 6-second rounds: 10 to the minute, 600 to the hour.
	 */
	public static final class Duration {
		public static final String INSTANT = "Instant";
		public static final String ROUNDS = "Rounds";
		public static final String MINUTES = "Minutes";
		public static final String HOURS = "Hours";
		public static final String DAYS = "Days";
		public static final String INFINITE = "Permanent";
		public static final String[] ALL = {INSTANT, ROUNDS, MINUTES, HOURS, DAYS, INFINITE};
		private static final int ROUNDS_PER_MINUTE = 10;
		private static final int ROUNDS_PER_HOUR = 600;
		private static final int ROUNDS_PER_DAY = 14400;

		/**
		 * Rounds in duration units of the mode; Instant is 0, Permanent Integer.MAX_VALUE, and an
		 * unknown mode counts as rounds.
		 */
		public Integer convertToRounds(int duration, String mode) {
			if (INSTANT.equalsIgnoreCase(mode))
				return 0;
			if (INFINITE.equalsIgnoreCase(mode))
				return Integer.MAX_VALUE;
			long rounds = duration;
			if (MINUTES.equalsIgnoreCase(mode))
				rounds *= ROUNDS_PER_MINUTE;
			else if (HOURS.equalsIgnoreCase(mode))
				rounds *= ROUNDS_PER_HOUR;
			else if (DAYS.equalsIgnoreCase(mode))
				rounds *= ROUNDS_PER_DAY;
			return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE - 1, rounds));
		}

		/**
		 * In the largest unit that divides the rounds evenly: 30 gives "3 minutes", 25 "25
		 * rounds". 0 is "Instant", Integer.MAX_VALUE "Permanent" and a negative count "".
		 */
		public String formatRounds(int rounds) {
			if (rounds < 0)
				return "";
			if (rounds == 0)
				return INSTANT;
			if (rounds == Integer.MAX_VALUE)
				return INFINITE;
			if (rounds % ROUNDS_PER_DAY == 0)
				return plural(rounds / ROUNDS_PER_DAY, "day");
			if (rounds % ROUNDS_PER_HOUR == 0)
				return plural(rounds / ROUNDS_PER_HOUR, "hour");
			if (rounds % ROUNDS_PER_MINUTE == 0)
				return plural(rounds / ROUNDS_PER_MINUTE, "minute");
			return plural(rounds, "round");
		}

		private static String plural(int count, String unit) {
			return count + " " + unit + (count == 1 ? "" : "s");
		}
	}

	public static final class Spell {
		public static final byte MAX_SPELL_LEVEL = 9;
		/**
		 * Spells known and spells prepared.
		 */
		public static final byte KNOWN_SPELL_CATEGORIES = 2;
		public static final boolean USE_ALL_SPELLS_IN_LINE = false;
		public static final boolean OVERRIDE_SPELL_REMOVE_FROM_MEMORY = false;
		public static final boolean USE_SECONDARY_DOMAIN = true;
		public static final boolean GENERIC_5E_PREPARED = false;
		/**
		 * No spell level costs other than one slot.
		 */
		public static final int[] OVERRIDE_DEBIT_SPELLS = new int[0];

		// Spell UI keys: 0 prepared, 1 known, 2 special (domain), 3 slots, 4 pool.
		public static final byte[] GENERIC_SPELL_UI = {0};
		public static final String[] GENERIC_SPELL_TABS = {"Spells Memorized", "Spells Known", "Special"};
		public static final byte[] WIZARD_SPELL_UI = {0, 1};
		public static final String[] WIZARD_SPELL_TABS = {"Spells Memorized", "Spellbook"};
		public static final byte[] CLERIC_SPELL_UI = {0, 2};
		public static final String[] CLERIC_SPELL_TABS = {"Spells Memorized", "Spells Known", "Domain"};
		public static final byte CLERIC_DOMAIN_SPELLS_PER_LEVEL = 1;
		public static final byte CLERIC_DOMAIN_MIN_LEVEL = 1;
		public static final byte CLERIC_DOMAIN_MAX_LEVEL = 9;
		public static final float CLERIC_DOMAIN_SPELL_RATE = 0.5f;
		public static final byte[] DRUID_SPELL_UI = {0};
		public static final byte[] PALADIN_SPELL_UI = {0};
		public static final byte[] RANGER_SPELL_UI = {0};
		public static final byte[] SORCERER_SPELL_UI = {1, 3};
		public static final String[] SORCERER_SPELL_TABS = {"Spells Per Day", "Spells Known"};
		public static final byte[] BARD_SPELL_UI = {1, 3};
		public static final String[] BARD_SPELL_TABS = {"Spells Per Day", "Spells Known"};

		/**
		 * Bonus spells per day for a high casting ability: none for cantrips or when the ability
		 * modifier is below the spell level, else 1 + (modifier - level) / 4.
		 */
		public Integer getBonusSpells(int spellLevel, int abilityScore) {
			if (spellLevel <= 0 || abilityScore == Ability.NONE || abilityScore == Byte.MAX_VALUE)
				return 0;
			int mod = Math.floorDiv(abilityScore - 10, 2);
			if (mod < spellLevel)
				return 0;
			return 1 + (mod - spellLevel) / 4;
		}

		/**
		 * Casting a spell always uses one slot of its own level.
		 */
		public Boolean overrideDebitSpellAtLevel(int level) {
			return false;
		}
	}

	/**
	 * Read under this name by one caller.
	 */
	public static final class Spells {
		public static final boolean USE_SECONDARY_DOMAIN = Spell.USE_SECONDARY_DOMAIN;
	}

	public static final class Money {
		public static final String[] NAMES = {"CP", "SP", "GP", "PP"};
		public static final String[] FULL_NAMES = {"Copper", "Silver", "Gold", "Platinum"};

		public Byte getID(String name) {
			int id = indexOf(NAMES, name);
			if (id < 0)
				id = indexOf(FULL_NAMES, name);
			return (byte) id;
		}

		public String getFullName(int id) {
			return nameAt(FULL_NAMES, id, "");
		}
	}

	public static final class Type {
		public static final String[] NAMES = {"Aberration", "Animal", "Construct", "Dragon", "Elemental", "Fey",
				"Giant", "Humanoid", "Magical Beast", "Monstrous Humanoid", "Ooze", "Outsider", "Plant", "Undead", "Vermin"};
		public static final String[] SUBTYPENAMES = {"", "Air", "Angel", "Aquatic", "Archon", "Augmented", "Chaotic",
				"Cold", "Dwarf", "Earth", "Elf", "Evil", "Extraplanar", "Fire", "Gnoll", "Gnome", "Goblinoid", "Good",
				"Halfling", "Human", "Incorporeal", "Lawful", "Native", "Orc", "Reptilian", "Shapechanger", "Swarm", "Water"};
	}

	public static final class MovementType {
		/**
		 * Verb of a move by the creature's current speed type.
		 */
		public static final HashMap<String, String> ACTIONS = new HashMap<String, String>();

		static {
			ACTIONS.put("Normal", "moves");
			ACTIONS.put("Fly", "flies");
			ACTIONS.put("Swim", "swims");
			ACTIONS.put("Climb", "climbs");
			ACTIONS.put("Burrow", "burrows");
		}
	}

	public static final class Usage {
		public static final String[] NAMES = {"At Will", "Per Day", "Per Init", "Charge", "Recharge"};
	}

	public static final class Uses {
		public static final String[] NAMES = {"At Will", "Per Day", "Per Init", "Charge"};
	}

	public static final class FeatureRecharge {
		/**
		 * A recharge rolls a d6.
		 */
		public static final int RECHARGE_MIN = 1;
		public static final int RECHARGE_MAX = 6;
		public static final String ON_ROLL = "On Roll";
		public static final String[] CONDITIONS = {ON_ROLL, "Short Rest", "Long Rest", "Per Day"};
	}

	public static final class Features {
		public static final HashMap<String, String> CLASSES_MAP = new HashMap<String, String>();

		static {
			CLASSES_MAP.put("Feature", "com.ralvavia.temp_extraction.plugin.feature.model.Feature");
			CLASSES_MAP.put("Spell", "com.calsatro.d20.common.game.spell.GenericSpell");
		}
	}

	/**
	 * Bonus types. A type that stacks (true) adds up with itself; any other keeps only the best
	 * bonus and the worst penalty of its type.
	 */
	public static final class ModifyType {
		public static final TreeMap<String, Boolean> MODIFY_TYPES = new TreeMap<String, Boolean>();

		static {
			for (String stacking : new String[]{"None", "Circumstance", "Dodge", "Untyped"})
				MODIFY_TYPES.put(stacking, Boolean.TRUE);
			for (String single : new String[]{"Alchemical", "Armor", "Competence", "Deflection", "Enhancement",
					"Insight", "Luck", "Morale", "Natural", "Profane", "Racial", "Resistance", "Sacred", "Shield", "Size"})
				MODIFY_TYPES.put(single, Boolean.FALSE);
		}

		public static final String[] BASIC = MODIFY_TYPES.keySet().toArray(new String[0]);
		/**
		 * Types handled by their own rule rather than by stacking; the d20 rules have none.
		 */
		public static final String[] UNIQUE = new String[0];

		/**
		 * Whether the type stacks with itself; an unknown type stacks.
		 */
		public Boolean isStack(String type) {
			Boolean stacks = null == type ? null : MODIFY_TYPES.get(type);
			if (null == stacks) {
				for (Map.Entry<String, Boolean> entry : MODIFY_TYPES.entrySet()) {
					if (entry.getKey().equalsIgnoreCase(type))
						return entry.getValue();
				}
				return true;
			}
			return stacks;
		}

		public List<String> getDontStack() {
			List<String> single = new ArrayList<String>();
			for (Map.Entry<String, Boolean> entry : MODIFY_TYPES.entrySet()) {
				if (!entry.getValue())
					single.add(entry.getKey());
			}
			return single;
		}
	}

	public static final class ModifyTarget {
		public static final String[] BASIC = {"AC", "To Hit", "To Damage", "Grapple", "HP", "Temp HP",
				"Fast Healing", "Initiative", "Speed", "Skill", "Fort", "Ref", "Will", "Max Dex"};
	}

	/**
	 * Modify groups of feature effects and the targets in each.
	 */
	public static final class ModifyGroupsAndTargets {
		public static final LinkedHashMap<String, List<String>> GROUP_TO_TARGET = new LinkedHashMap<String, List<String>>();

		static {
			GROUP_TO_TARGET.put("Ability", Arrays.asList(Ability.NAMES));
			List<String> ac = new ArrayList<String>(Arrays.asList(AC.NAMES));
			ac.add("Max Dex");
			GROUP_TO_TARGET.put("AC", ac);
			GROUP_TO_TARGET.put("Saves", Arrays.asList(Save.NAMES));
			GROUP_TO_TARGET.put("Attack Bonus", Arrays.asList("To Hit", "To Damage", "Grapple"));
			GROUP_TO_TARGET.put("HP", Arrays.asList("HP", "Temp HP", "Fast Healing"));
			GROUP_TO_TARGET.put("DR", Arrays.asList("DR and", "DR or"));
			GROUP_TO_TARGET.put("ER", Arrays.asList("Resistance", "Immunity", "Vulnerability"));
			// the feature library adds "All Skills" and the installed skills to both
			GROUP_TO_TARGET.put("Skill Rank", new ArrayList<String>());
			GROUP_TO_TARGET.put("Skill Misc", new ArrayList<String>());
		}

		/**
		 * A copy of the group's targets; empty for an unknown group.
		 */
		public List<String> getGroup(String group) {
			for (Map.Entry<String, List<String>> entry : GROUP_TO_TARGET.entrySet()) {
				if (entry.getKey().equalsIgnoreCase(group))
					return new ArrayList<String>(entry.getValue());
			}
			return new ArrayList<String>();
		}
	}

	/**
	 * The d20 rules have no custom trait pools.
	 */
	public static final class CustomTraits {
		public static final boolean USE_CUSTOM_TRAITS = false;
		public static final ArrayList<GenericTrait> CUSTOM_TRAITS = new ArrayList<GenericTrait>();
		public static final String[] POOLS = new String[0];
		public static final String[] ABRV = new String[0];

		public void setCustomTraits(CreatureTemplate creature) {
			// no custom traits to fill in
		}
	}

	public static final class Prefs {
		/**
		 * Add-on preferences of the rules; the d20 rules add none.
		 */
		public static final HashMap<String, Object> ADDON = new HashMap<String, Object>();
	}

	public static final class UI {
		public static final HashMap<String, Object> ADDON = new HashMap<String, Object>();
	}
}
