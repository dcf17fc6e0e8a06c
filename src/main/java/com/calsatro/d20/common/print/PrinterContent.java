/*
 * Maps printing keywords to strategies that write one piece of a creature template into an
 * HTMLBuilder. The constructor builds one instance of each fixed strategy, then one ability and
 * one save strategy per ID in the rules' ability ID array, and stores them all in a HashMap under
 * their defineKey values. Callers look up a keyword through getStrategies and call the strategy's
 * parse on a template. Most strategies read the template directly, while some ask Rules, the app,
 * or ArmorClassModifiers for names, unit formatting or computed values.
 */
package com.calsatro.d20.common.print;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.PublicEffectInPlay;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.d20.common.game.effect.EffectModifierAC;
import com.calsatro.d20.common.game.feat.GenericFeat;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.skill.SkillBinder;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.rules.ArmorClassModifiers;
import com.calsatro.lf.HTMLBuilder;
import com.calsatro.res.server.RESEntity;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Maps creature print strategies by their keys.
 * @see CreaturePrintStrategyAbstract#key()
 * @see CreaturePrintStrategyAbstract#parse(HTMLBuilder, CreatureTemplate)
 */
public class PrinterContent {
	/**
	 * Placeholder form of a keyword; its inner text matches the key of PrintER.
	 */
	public final static String ER = "${ER}";

	private final Map<String, CreaturePrintStrategy> _strategy;
	private final AbstractApp _app;
	
	/**
	 * <h3>This class maps {@link CreaturePrintStrategy strategies} by keywords.</h3>
	 * @param app 
	 */
	public PrinterContent(AbstractApp app) {
		_app = app;
		
		List<CreaturePrintStrategy> strategies = new ArrayList<CreaturePrintStrategy>();
		strategies.add(new PrintHP());
		strategies.add(new PrintName());
		strategies.add(new PrintCreatureLevel());
		strategies.add(new PrintDescription());
		strategies.add(new PrintMaxHP());
		strategies.add(new PrintNotes());
		strategies.add(new PrintCreatureClass());
		strategies.add(new PrintAttacks());
		strategies.add(new PrintCreatureSize());
		strategies.add(new PrintMovement());
		strategies.add(new PrintBAB());
		strategies.add(new PrintSkills());
		strategies.add(new PrintFeats());
		strategies.add(new PrintItems());
		strategies.add(new PrintACNormal());
		strategies.add(new PrintACTouch());
		strategies.add(new PrintACFlat());
		strategies.add(new PrintACDetail());
		strategies.add(new PrintER());
		
		// Starts empty so that, if the rules lookup fails, no ability or save strategies are
		// added.
		byte[] IDS = new byte[0];

		try {
			IDS = (byte[]) Rules.getInstance().getFieldValue("Rules.Ability.IDS");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// The count is cast to byte, so it must stay at most 127; 128 would become -128 and the
		// loop would add nothing. The post-decrement makes the IDs run from length-1 down to 0;
		// for example, 6 IDs give 5, 4, 3, 2, 1, 0.
		byte idx = (byte) IDS.length;
		while( idx-->0 ){
			strategies.add(new PrintAbility(idx));
		}

		// Save strategies take their count from the ability ID array as well.
		idx = (byte) IDS.length;
		while( idx-->0 ){
			strategies.add(new PrintSave(idx));
		}
		
		// Keys must be distinct: a repeated key replaces the earlier strategy, for instance when
		// several ability name lookups fail and each yields "".
		_strategy = new HashMap<String, CreaturePrintStrategy>();
		for(CreaturePrintStrategy strategy:strategies)
			_strategy.put(strategy.defineKey(), strategy);
	}

	public Map<String, CreaturePrintStrategy> getStrategies() {
		return _strategy;
	}
	
	//##############################   Start Strategies List   ##############################
	private class PrintName extends CreaturePrintStrategyAbstract {
		@Override
		protected String key() {
			return "NAME";
		}

		@Override
		protected void parse(final HTMLBuilder val, CreatureTemplate template) {
			val.append(template.getName());
		}
	}

	private class PrintHP extends CreaturePrintStrategyAbstract {
		@Override
		protected void parse(final HTMLBuilder val, CreatureTemplate template) {
			val.append(template.getHP());
		}

		@Override
		protected String key() {
			return "HP";
		}
	}

	private class PrintDescription extends CreaturePrintStrategyAbstract {
		@Override
		protected String key() {
			return "DESCRIPTION";
		}

		@Override
		protected void parse(final HTMLBuilder val, CreatureTemplate template) {
			val.newLineToBR(template.getDescription());
		}
	}

	private class PrintMaxHP extends CreaturePrintStrategyAbstract {
		@Override
		protected String key() {
			return "MAXHP";
		}

		@Override
		protected void parse(final HTMLBuilder val, CreatureTemplate template) {
			val.append(template.getHPMax());
		}
	}

	private class PrintNotes extends CreaturePrintStrategyAbstract {
		@Override
		protected String key() {
			return "NOTES";
		}

		@Override
		protected void parse(final HTMLBuilder val, CreatureTemplate template) {
			val.newLineToBR(template.getNotes());
		}
	}
	
	/**
	 * One instance per ability ID; the key is the rules' name for that ID.
	 */
	private class PrintAbility extends CreaturePrintStrategyAbstract {
		private final byte _id;

		private PrintAbility(byte type) {
			_id = type;
		}

		@Override
		protected final String key() {
			String retv = "";

			try {
				// The key is resolved by name through Rules on every call; on failure it stays "".
				retv = (String) Rules.getInstance().invokeMethod("Rules.Ability.getName", _id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return retv;
		}

		@Override
		protected final void parse(final HTMLBuilder val, CreatureTemplate template) {
			final byte ability = template.getAbilityScore(_id);

			// -127 and 127 mark scores that are not applicable or unknown
			if (ability==-127
					|| ability==127)
				val.append("-");
			else
				val.append((short) ability);
		}
	}

	/**
	 * The key is "save_" followed by the rules' save name; a failed lookup is swallowed and leaves
	 * just "save_".
	 */
	private class PrintSave extends CreaturePrintStrategyAbstract {
		private final byte _id;

		private PrintSave(byte id) {
			_id = id;
		}

		@Override
		protected void parse(final HTMLBuilder val, CreatureTemplate template) {
			System.out.println("> " + _id);
			val.withPlus(template.getSave(_id));
		}

		@Override
		protected String key() {
			String retv = "";
			System.out.println("id: " + _id);
			try {
				retv = (String) Rules.getInstance().invokeMethod("Rules.Save.getName", _id);
			} catch (Exception e) {
				
			}
			System.out.println("key: " + retv);
			return "save_"+retv;
		}
	}

	private class PrintCreatureSize extends CreaturePrintStrategyAbstract {
		@Override
		protected String key() {
			return "SIZE";
		}

		@Override
		protected void parse(final HTMLBuilder val, CreatureTemplate template) {
			String size = "";
			
			try {
				// Converts the template's size code to its rules name; on failure nothing visible
				// is appended.
				size = (String) Rules.getInstance().invokeMethod("Rules.Size.getName", template.getSize());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			val.append(size);
		}
	}

	private class PrintMovement extends CreaturePrintStrategyAbstract {
		@Override
		protected String key() {
			return "MOVEMENT";
		}

		@Override
		protected void parse(final HTMLBuilder val, CreatureTemplate template) {
			// Uses the legacy speed, formatted in the app's units.
			final String movement = _app.formatUnits(template.accessSpeeds().accessLegacySpeed());
			val.append(movement);
		}
	}

	private class PrintBAB extends CreaturePrintStrategyAbstract {
		@Override
		protected String key() {
			return "BAB";
		}

		@Override
		protected void parse(final HTMLBuilder val, CreatureTemplate template) {
			val.append(template.getClasses().resolveBAB(_app, template));
		}
	}

	private class PrintItems extends CreaturePrintStrategyAbstract {
		@Override
		protected String key() {
			return "ITEMS";
		}

		@Override
		protected void parse(final HTMLBuilder val, CreatureTemplate template) {
			// Item names are joined with ", " and no trailing separator; for example Sword then
			// Rope gives "Sword, Rope".
			Iterator<ItemTemplate> i = template.getItems().accessItems().iterator();
			while (i.hasNext()) {
				final ItemTemplate item = i.next();
				val.append(item.getName());
				if (i.hasNext()) {
					val.append(", ");
				}
			}
		}
	}
	
	private class PrintFeats extends CreaturePrintStrategyAbstract {
		@Override
		protected String key() {
			return "FEATS";
		}

		@Override
		protected void parse(final HTMLBuilder val, CreatureTemplate template) {
			// A null or empty array appends nothing; otherwise the feats are sorted by name before
			// joining.
			final GenericFeat[] featsKnown = template.getFeats()
					.getFeats();
			if (null != featsKnown && featsKnown.length > 0) {
				Arrays.sort(featsKnown, new GenericFeat.ByNameComparator());
				for (int i = 0; i < featsKnown.length; i++) {
					if (i != 0)
						val.append(", ");
					
					val.append(featsKnown[i].toString());
				}
			}
		}
	}

	private class PrintSkills extends CreaturePrintStrategyAbstract {
		@Override
		protected String key() {
			return "SKILLS";
		}

		@Override
		protected void parse(final HTMLBuilder val, CreatureTemplate template) {
			// Only skills the app's skill binder recognizes are printed; others are logged and
			// skipped.
			final SkillBinder binder = _app.accessBinder_Skill();
			final GenericSkill[] rankedSkills = template.getSkills().getSkills();
			if (rankedSkills != null) {
				int numSkills = rankedSkills.length;

				// Set after the first printed skill, so a separator appears only between printed
				// entries even when unknown skills are dropped in between, as in "Climb +3, Swim
				// +1".
				boolean printed = false;
				for (int i = 0; i < numSkills; i++) {
					final String skillName = rankedSkills[i].getName();
					if (binder.hasSkill(skillName)) {
						if (printed)
							val.append(", ");
						printed = true;
						val.append(skillName).space();
						val.withPlus(rankedSkills[i].getCurrentBonus(template));
					} else {
						LoggingManager
								.warn(PrintSkills.class,
										"Dropping unrecognized skill: "
												+ skillName);
					}
				}
			}
		}
	}

	private class PrintCreatureClass extends CreaturePrintStrategyAbstract {
		@Override
		protected String key() {
			return "CLASS";
		}

		@Override
		protected void parse(final HTMLBuilder val, CreatureTemplate template) {
			// Class names are joined with '/', in the same order PrintCreatureLevel uses for
			// levels, so "Fighter/Wizard" pairs with "3/2".
			Iterator<GenericCreatureClass> i = template.getClasses().accessClasses().iterator();
			while (i.hasNext()) {
				final GenericCreatureClass creatureClass = i.next();

				val.append(creatureClass.getName());
				if (i.hasNext())
					val.append('/');
			}
		}
	}

	private class PrintCreatureLevel extends CreaturePrintStrategyAbstract {
		@Override
		protected String key() {
			return "LEVEL";
		}

		@Override
		protected void parse(final HTMLBuilder val, CreatureTemplate template) {
			Iterator<GenericCreatureClass> i = template.getClasses().accessClasses().iterator();
			while (i.hasNext()) {
				final GenericCreatureClass creatureClass = i.next();

				val.append((short) creatureClass.getLevel());
				if (i.hasNext())
					val.append('/');
			}
		}
	}

	private class PrintAttacks extends CreaturePrintStrategyAbstract {
		@Override
		public void parse(final HTMLBuilder val, CreatureTemplate template) {
			// Wraps the template in an in-play creature with ID 0 and empty lists so its attacks
			// can be resolved by the app.
			final PublicCreatureInPlay ctr = new PublicCreatureInPlay(0L, template,
					new ArrayList<PublicEffectInPlay>(), new ArrayList(),
					true);

			// One list item per attack: bold to-hit, then the name, then the damage in italics.
			val.ulOn();
			for (final DeclaredCreatureAttack attack : ctr
					.resolveAllAttacks(_app)) {
				val.li()
						.bold(attack.formatToHit(_app));

				val.space().append(attack.formatName())
						.space()
						.italic(attack.formatDamage(_app));
			}
			val.ulOff();
		}

		@Override
		protected String key() {
			return "ATTACKS";
		}
	}
	//##############################   End Strategies List   ##############################
	private static String getAC(String smallKey, int mod, int raw) {
		String result = "";
		result = Integer.toString(raw);
		result += Integer.toString((mod-raw));
		
		final StringBuilder ac = new StringBuilder();
		ac.append(withStar(mod, mod != raw));
	
		return ac.toString();
	}

	/**
	 * Finds the file key of the "CTR" resource whose ID equals the template's image ID, keeping
	 * the last match; nothing is appended to val.
	 */
	private abstract class PrintPortraitAbstract extends CreaturePrintStrategyAbstract {
		@Override
		protected final void parse(final HTMLBuilder val, CreatureTemplate template) {
			String imgLoc = "";

			try {
				final Collection<RESEntity> collection = _app.accessRES().getListing("CTR");
				for (final RESEntity entity : collection) {
					if (entity.getID() == template.getImageID())
						imgLoc = entity.getFilenameKey();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			System.out.println("imgLoc " + imgLoc);
		}

	}
	
	/**
	 * Subclasses choose which modified/raw AC pair to read; parse builds fresh modifiers from the
	 * template and a new EffectModifierAC.
	 */
	private abstract class PrintACAbstract extends CreaturePrintStrategyAbstract {
		
		protected abstract int modified(ArmorClassModifiers mods);

		protected abstract int raw(ArmorClassModifiers mods);

		@Override
		protected final void parse(final HTMLBuilder val, CreatureTemplate template) {
			ArmorClassModifiers mods = new ArmorClassModifiers(template, new EffectModifierAC());
			int modified = modified(mods);
			int raw = raw(mods);

			// The star marks an AC changed by modifiers: raw 14 with modified 16 prints "*16", and
			// equal values print plainly.
			if (modified != raw)
				val.append('*');
			
			val.append(modified);
		}
	}

	private class PrintACNormal extends PrintACAbstract {
		@Override
		protected String key() {
			return "AC_NORMAL";
		}

		@Override
		protected int modified(ArmorClassModifiers mods) {
			return mods.resolveNormal_Modified();
		}

		@Override
		protected int raw(ArmorClassModifiers mods) {
			return mods.resolveNormal_Raw();
		}
	}

	private class PrintACTouch extends PrintACAbstract {
		@Override
		protected String key() {
			return "AC_TOUCH";
		}

		@Override
		protected int modified(ArmorClassModifiers mods) {
			return mods.resolveTouch_Modified();
		}

		@Override
		protected int raw(ArmorClassModifiers mods) {
			return mods.resolveTouch_Raw();
		}
	}

	private class PrintACFlat extends PrintACAbstract {
		@Override
		protected String key() {
			return "AC_FLAT";
		}

	    @Override
		protected int modified(ArmorClassModifiers mods) {
			return mods.resolveFlat_Modified();
		}

		@Override
		protected int raw(ArmorClassModifiers mods) {
			return mods.resolveFlat_Raw();
		}
	}
	
	private class PrintACDetail extends CreaturePrintStrategyAbstract {
		@Override
		protected String key() {
			return "AC_DETAILS";
		}

		@Override
		protected void parse(final HTMLBuilder val, CreatureTemplate template) {
			ArmorClassModifiers ACMods = new ArmorClassModifiers(template, new EffectModifierAC());
			val.append(getACMods(ACMods));
		}
		
		private String getACMods(ArmorClassModifiers mods) {
			final ArrayList<String> details = new ArrayList<String>();

			// Its result is unused; the call runs before the component accessors read mods, and
			// that order should be kept.
			mods.resolveNormal_Modified();
			addIfNonZero(mods.accessSize(), details, "size");
			addIfNonZero(mods.accessDex(), details, "Dex");
			addIfNonZero(mods.accessDeflection(), details, "deflection");
			addIfNonZero(mods.accessArmor(), details, "armor");
			addIfNonZero(mods.accessShield(), details, "shield");
			addIfNonZero(mods.accessNatural(), details, "natural");
			addIfNonZero(mods.accessEnhancement(), details, "enhancement");
			addIfNonZero(mods.accessLuck(), details, "luck");
			addIfNonZero(mods.accessNoname(), details, "unnamed");

			// The components are listed in the fixed order above; with Dex 2 and armor 4 this
			// gives "+2 Dex, +4 armor", and with all zeros "no modifiers".
			String detail = (!details.isEmpty()) ? ObjectLibrary.formatList(
					details, ", ") : "no modifiers";
			
			return detail;
		}

		private void addIfNonZero(int mod, ArrayList<String> details, String name) {
			// Zero components are left out; negatives keep their own minus sign, as in "-1 size",
			// and only positives get '+'.
			if (mod != 0) {
				final StringBuffer txt = new StringBuffer();

				if (mod > 0)
					txt.append('+');
				txt.append(mod);
				txt.append(' ');
				txt.append(name);

				details.add(new String(txt));
			}
		}
	}

	/**
	 * Prefixes '*' when star is set: 12 with true gives "*12".
	 */
	private static String withStar(int num, boolean star) {
		String numWithStar = Integer.toString(num);
		if (star)
			numWithStar = '*' + numWithStar;
		return numWithStar;
	}

	private class PrintER extends CreaturePrintStrategyAbstract {
		@Override
		protected String key() {
			return "ER";
		}

		@Override
		protected void parse(final HTMLBuilder val, CreatureTemplate template) {
			val.append(template.getER().formatER());
		}
	}
}
