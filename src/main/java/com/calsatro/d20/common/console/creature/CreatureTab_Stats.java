/*
 * Fills a creature console's Stats tab, either from an HTML template or from a merge view built
 * for the creature. requestContent creates the empty area, and each refresh either renders the
 * template into a read-only editor pane or rebuilds the merge view inside that area. inject
 * renders the template through a chain of string replacements: freeform notes first, then hit
 * points, armor class, abilities, saves, size, movement, base attack, notes and custom defenses,
 * each step working on the previous step's output. A value that differs from its unmodified base
 * is shown with a leading star.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.effect.EffectModifierAC;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.EffectScoreModifier;
import com.calsatro.d20.common.rules.ArmorClassModifiers;
import com.calsatro.d20.dm.creature.merge.data.MergeableData;
import com.calsatro.lf.HTMLBundleWithTextInjector;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.apache.log4j.Logger;

public class CreatureTab_Stats extends CreatureTab_Abstract {
	private static final Logger lg;

	static {
		lg = Logger.getLogger(CreatureTab_Stats.class);
	}

	private static final String RAW = "Raw";
	private static final String BUFF = "Buff";
	private final AbstractApp _app;
	private JEditorPane _text;
	private final HTMLBundleWithTextInjector _html;
	private JScrollPane _sPane;

	/**
	 * Separator between freeform note segments; injectFreeform uses the same two characters as
	 * literals.
	 */
	public static final String FREEFORM_DELIM = "<>";
	/**
	 * Container returned by requestContent; refresh adds to it, so requestContent must run before
	 * the first refresh.
	 */
	private JPanel _area;

	public CreatureTab_Stats(AbstractApp app)
			throws ClassNotFoundException, IllegalAccessException,
			InstantiationException {
		this._app = app;
		this._html = app.accessStatsHTML();
	}

	@Override
	public String declareName() {
		return "Stats";
	}

	@Override
	public JComponent requestContent() {
		this._area = LAF.Area.clear();
		return this._area;
	}

	/**
	 * Adds an entry such as "+2 dodge" or "-1 size" to mods. Positive values get an explicit plus,
	 * negatives already carry their minus, and zero adds nothing, so only contributing modifiers
	 * are listed.
	 */
	private static void addIfNonZero(int mod, ArrayList<String> mods,
			String name) {
		if (mod != 0) {
			StringBuffer txt = new StringBuffer();
			if (mod > 0) {
				txt.append('+');
			}
			txt.append(mod);
			txt.append(' ');
			txt.append(name);
			mods.add(new String(txt));
		}
	}

	@Override
	public void refresh() {
		// A non-null template selects the HTML branch; a null one falls back to the merge view
		// built for the creature.
		String html = this._html.accessHTML();
		if (null != html) {
			// The editor pane and its scroll pane are created and added to the area only on the
			// first template refresh; later refreshes just replace the text.
			if (null == this._text) {
				this._text = new JEditorPane("text/html", "");
				this._text.setOpaque(false);
				this._text.setEditable(false);

				this._text.setBorder(D20LF.Brdr.padded(2));
				com.lorbenix.jadvanced.panel.PanelFactory.fixWidth(this._text,
						228);
				JScrollPane sPane = LAF.Area.sPane(this._text, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
				this._area.add(sPane, BorderLayout.CENTER);
				this._area.validate();
				this._area.repaint();
			}
			// The caret is saved before setText and then restored, clamped to the new document
			// length; a caret at 500 in a 420-character result is set to 420.
			int caret = this._text.getCaretPosition();
			String txt = inject(html);
			this._text.setText(txt);
			this._text.setCaretPosition(Math.min(caret,
					this._text.getDocument().getLength()));
		} else {
			JComponent content;
			try {
				GenericCreatureModel creature = accessCreature();
				content = MergeableData.buildForCreature(this._app,
						creature.getTemplate(),
						(AbstractCreatureInPlay) creature);
				// The old scroll pane's view position is copied onto the new one, so rebuilding
				// the view on refresh keeps the scrolled position.
				JScrollPane sPane = LAF.Area.sPaneVertical(content);
				if (null != this._sPane) {
					sPane.getViewport()
							.setViewPosition(
									this._sPane.getViewport()
											.getViewPosition());
				}
				this._sPane = sPane;
				content = sPane;
			} catch (UserVisibleException uve) {
				lg.error("Failed to build for creature", uve);
				content = LAF.Label.common(uve.getMessage());
			}
			// removeAll leaves the area holding only the newly built content; validate and repaint
			// make Swing lay it out and draw it.
			this._area.removeAll();
			this._area.add(content, BorderLayout.CENTER);
			this._area.validate();
			this._area.repaint();
		}
		String txt = null != html ? inject(html) : accessCreature()
				.declareConsole(accessApp());
	}

	/**
	 * Returns the template with each known placeholder replaced. The creature is cast to
	 * AbstractCreatureInPlay, and one ArmorClassModifiers built from its template and final AC
	 * modifiers serves the AC summary and all three AC variants.
	 */
	private String inject(String html) {
		AbstractCreatureInPlay mini = (AbstractCreatureInPlay) accessCreature();
		CreatureTemplate ctr = mini.getTemplate();
		EffectModifierAC finalACModifiers = EffectModifiers
				.getFinalACModifiers(mini);
		ArmorClassModifiers ACMods = new ArmorClassModifiers(ctr,
				finalACModifiers);

		String result = html;

		// Freeform notes go first, so placeholder text inside a freeform value, such as $maxHP, is
		// also replaced by the later steps.
		result = injectFreeform(result, ctr.getNotes());

		result = result.replace("$currentHP", Short.toString(ctr.getHP()));
		result = result.replace("$maxHP", Short.toString(ctr.getHPMax()));

		result = injectACDetail(result, ACMods);
		result = injectAC(result, "normal", ACMods.resolveNormal_Modified(),
				ACMods.resolveNormal_Raw());
		result = injectAC(result, "touch", ACMods.resolveTouch_Modified(),
				ACMods.resolveTouch_Raw());
		result = injectAC(result, "flat", ACMods.resolveFlat_Modified(),
				ACMods.resolveFlat_Raw());

		String[] names = new String[0];
		byte[] ids = new byte[0];
		// Ability names and ids are read by field name as parallel arrays, where index i of one
		// matches index i of the other. If either lookup throws, the arrays stay empty and no
		// ability placeholders are filled.
		try {
			names = (String[]) Rules.getInstance().getFieldValue(
					"Rules.Ability.NAMES");
			ids = (byte[]) Rules.getInstance().getFieldValue(
					"Rules.Ability.IDS");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Keys come from the lower-cased name; a name Foo fills $fooScore, $fooScoreRaw,
		// $fooScoreBuff and $fooMod.
		for (int i = 0; i < names.length; i++) {
			result = injectAbility(result, ctr, names[i].toLowerCase(), ids[i]);
		}

		result = injectSaves(result, ctr.getSaves());

		// If the size lookup fails, $size is replaced with an empty string.
		String size = "";
		try {
			size = (String) Rules.getInstance().invokeMethod(
					"Rules.Size.getName", ctr.getSize());
		} catch (Exception e) {
			e.printStackTrace();
		}
		result = result.replace("$size", size);

		result = result
				.replace("$movement", this._app.formatUnits(ctr.accessSpeeds()
						.accessLegacySpeed()));

		result = result.replace("$bab",
				Integer.toString(ctr.getClasses().resolveBAB(this._app, ctr)));

		result = injectQuickNotes(result, ctr.getQuickNotes());

		// Otherwise $gmQuickNotes is left in the output as is.
		if (this._app.accessRole() == "GM") {
			result = injectGMQuickNotes(result, ctr.getGMQuickNotes());
		}

		result = injectCustomDefense(result, this._app.accessCustomDefense(),
				ctr.getCustomDefense(), finalACModifiers);

		return result;
	}

	private String injectQuickNotes(String result, String quickNotes) {
		String value = null != quickNotes ? quickNotes : "...";
		return result.replace("$quickNotes", value);
	}

	private String injectGMQuickNotes(String result, String gmQuickNotes) {
		String value = null != gmQuickNotes ? gmQuickNotes : "...";
		return result.replace("$gmQuickNotes", value);
	}

	/**
	 * Save keys are 1-based: saves[0] fills $save1, saves[1] fills $save2 and so on, formatted so
	 * that 3 becomes "+3".
	 */
	private String injectSaves(String result, byte[] saves) {
		for (int i = 0; i < saves.length; i++) {
			String key = "$save" + Integer.toString(i + 1);
			result = result.replace(key, withPlus(saves[i]));
		}
		return result;
	}

	/**
	 * Reads key/value pairs from the notes and replaces each key in the result with its value.
	 * Segments alternate between active and skipped, starting active only when the notes begin
	 * with "<>". For "<>$hp 12<>comment", $hp becomes 12 and "comment" is skipped.
	 */
	private String injectFreeform(String result, String notes) {
		// StringTokenizer skips empty segments between adjacent markers, which would break the
		// alternation, so a space is inserted to give each empty segment a token.
		String cleanedNotes = notes.replace("<><>", "<> <>");
		// StringTokenizer treats '<' and '>' each as a delimiter, so either character on its own
		// also splits segments.
		StringTokenizer sToke = new StringTokenizer(cleanedNotes, "<>");
		boolean armed = notes.startsWith("<>");
		while (sToke.hasMoreTokens()) {
			String freeform = sToke.nextToken();
			if (armed) {
				// An active segment must be key, one space, value. The value is everything after
				// the first space, so "$x a b" maps $x to "a b". A malformed segment is logged and
				// skipped but still flips the alternation.
				int spaceAt = freeform.indexOf(' ');
				if (spaceAt == -1) {
					LoggingManager
							.warn(CreatureTab_Stats.class,
									"Malformed token needs a space between key and value: "
											+ freeform);
				} else if (spaceAt == 0) {
					LoggingManager.warn(CreatureTab_Stats.class,
							"Malformed token cannot begin with a space: "
									+ freeform);
				} else if (spaceAt == freeform.length() - 1) {
					LoggingManager.warn(CreatureTab_Stats.class,
							"Malformed token cannot end with a space: "
									+ freeform);
				} else {
					String key = freeform.substring(0, spaceAt);
					String value = freeform.substring(spaceAt + 1);
					result = result.replace(key, value);
				}
			}
			armed = !armed;
		}
		return result;
	}

	/**
	 * Fills $customD1 to $customD3 from scores and the matching custom AC modifiers; with no
	 * custom names the result comes back unchanged. Both arrays need at least three entries. A
	 * score of 14 with a +2 modifier gives Raw 14, Buff 2 and *16.
	 */
	private String injectCustomDefense(String result, String[] customNames,
			short[] scores, EffectModifierAC finalACModifiers) {
		if (null == customNames) {
			return result;
		}
		EffectScoreModifier[] customMods = finalACModifiers
				.getCustomModifier();
		for (int i = 0; i < 3; i++) {
			String key = "$customD" + Integer.toString(i + 1);
			StringBuilder dee = new StringBuilder();
			int score = scores[i];
			int value = score + customMods[i].getModifier();
			dee.append(withStar(value, value != score));

			// suffixed keys first, so the plain key does not consume them
			result = result.replace(key + "Raw", Integer.toString(score));
			result = result.replace(key + "Buff", Integer.toString(value
					- score));
			result = result.replace(key, dee.toString());
		}
		return result;
	}

	/**
	 * Suffixed keys are replaced before the plain key so that it does not consume them. For
	 * "touch" with a modified value of 13 and a raw value of 11, $touchACRaw is 11, $touchACBuff
	 * is 2 and $touchAC is *13.
	 */
	private String injectAC(String result, String smallKey, int mod, int raw) {
		String key = "$" + smallKey + "AC";
		result = result.replace(key + "Raw", Integer.toString(raw));
		result = result.replace(key + "Buff", Integer.toString(mod - raw));
		StringBuilder ac = new StringBuilder();

		ac.append(withStar(mod, mod != raw));

		return result.replace(key, ac.toString());
	}

	/**
	 * Lists the non-zero AC components for $acMods in a fixed order from size to unnamed. Size 1
	 * and Dex 3 with all else zero gives "+1 size, +3 Dex"; all zeros give "no modifiers".
	 */
	private String injectACDetail(String result, ArmorClassModifiers ACMods) {
		ArrayList<String> mods = new ArrayList<>();
		ACMods.resolveNormal_Modified();
		addIfNonZero(ACMods.accessSize(), mods, "size");
		addIfNonZero(ACMods.accessDex(), mods, "Dex");
		addIfNonZero(ACMods.accessDeflection(), mods, "deflection");
		addIfNonZero(ACMods.accessDodge(), mods, "dodge");
		addIfNonZero(ACMods.accessArmor(), mods, "armor");
		addIfNonZero(ACMods.accessShield(), mods, "shield");
		addIfNonZero(ACMods.accessNatural(), mods, "natural");
		addIfNonZero(ACMods.accessLuck(), mods, "luck");
		addIfNonZero(ACMods.accessNoname(), mods, "unnamed");
		String detail = !mods.isEmpty() ? ObjectLibrary
				.formatList(mods, ", ") : "no modifiers";
		return result.replace("$acMods", detail);
	}

	/**
	 * A base of -127 or 127 counts as no score, and all four keys then show "-". Otherwise Raw is
	 * the base, Buff comes from accessAbilityScoreMod, the plain key shows the current score,
	 * starred if it differs from the base, and Mod is getMod of that score, with a plus when
	 * positive.
	 */
	private String injectAbility(String result, CreatureTemplate ctr,
			String smallKey, byte id) {
		ctr.refreshAbilityScores();

		int base = ctr.getAbilityScoreBase(id);
		String key = "$" + smallKey + "Score";
		String mod;
		if (base != -127 && base != 127) {
			int score = ctr.getAbilityScore(id);
			int buff = ctr.accessAbilityScoreMod(id);
			String formattedScore = withStar(score, score != base);
			// suffixed keys first, so the plain key does not consume them
			result = result.replace(key + "Raw", Integer.toString(base));
			result = result.replace(key + "Buff", Integer.toString(buff));
			result = result.replace(key, formattedScore);

			int bonus = 0;
			// The score is narrowed to a byte for getMod, so values outside -128 to 127 wrap.
			bonus = ctr.getMod((byte) score);
			mod = withPlus(bonus);
		} else {
			result = result.replace(key + "Raw", "-");
			result = result.replace(key + "Buff", "-");
			result = result.replace(key, "-");

			mod = "-";
		}
		result = result.replace("$" + smallKey + "Mod", mod);
		return result;
	}

	/**
	 * Adds a "*" prefix when star is set, so (16, true) gives "*16".
	 */
	private static String withStar(int num, boolean star) {
		String numWithStar = Integer.toString(num);
		if (star) {
			numWithStar = '*' + numWithStar;
		}
		return numWithStar;
	}

	/**
	 * Only positives gain "+": 2 gives "+2", while 0 and -1 stay "0" and "-1".
	 */
	private static String withPlus(int num) {
		String numWithPlus = Integer.toString(num);
		if (num > 0) {
			numWithPlus = "+" + numWithPlus;
		}
		return numWithPlus;
	}
}
