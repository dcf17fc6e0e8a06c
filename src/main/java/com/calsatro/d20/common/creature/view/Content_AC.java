/*
 * Builds a Swing panel that shows a creature's armor class split into parts (natural, armor,
 * shield, deflect, unnamed, dodge, an optional enhancement, dex, size and max dex), keeps a
 * computed total beside them, and writes edits back to the creature template. The constructor and
 * refresh() show values from ArmorClassModifiers with effect modifiers applied; commit() subtracts
 * those modifiers again, so the template keeps the values without them. Slot indexes, labels,
 * override order and the total formula come from Rules lookups by name, each with a local fallback
 * when the lookup fails. Each field made by textAC reruns checkOverride() and updateTotal() on
 * every edit, and a max dex edit also commits and notifies listeners at once. A popup edits the
 * template's custom defense values, showing each as a total, a modifier and an editable base.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.effect.EffectModifierAC;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.EffectScoreModifier;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.d20.common.rules.ArmorClassModifiers;
import com.calsatro.d20.common.rules.ArmorClassType;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Shows and edits the values for each type of AC of a creature.
 */
public class Content_AC extends AbstractCreatureContent {

	private static final long serialVersionUID = 4012240245563357669L;

	private final AbstractApp _app;

	private final HashMap<String, JLabel> _values;

	private final JTextField _textDeflect;
	private final JTextField _textUnnamed;
	private final JTextField _textDodge;
	private final JTextField _textEnhancement;
	private final JTextField _textBase;
	private final JTextField _textNatural;
	private final JTextField _textArmor;
	private final JTextField _textShield;
	private final JTextField _textDex;
	private final JTextField _textSize;
	private final JTextField _textMaxDex;
	private final JTextField _textTotal;

	private byte[] _memoryACMods;

	/**
	 * Maps display labels to their fields, for the layout loop and for checkOverride; "Magic" is a
	 * second key for the deflect field, so a rules label of either name places the same component.
	 */
	private HashMap<String, JTextField> ACBits = new HashMap<String, JTextField>();

	/**
	 * Passed as the second argument of labelCommon for the equals and operator signs in the layout
	 * row.
	 */
	private static final int FF = 14;

	/**
	 * Slot indexes read from the rules in the constructor, or the fallback values; DEX selects the
	 * ability read for the dex field and ENHANCE indexes the enhancement slot of the raw and
	 * feature AC arrays.
	 */
	private byte NATURAL;
	private byte ARMOR;
	private byte SHIELD;
	private byte DEFLECT;
	private byte DODGE;
	private byte ENHANCE;
	private byte UNNAMED;
	private byte DEX;

	/**
	 * True only when the rules define Rules.AC.ENHANCE; then the enhancement field exists and
	 * takes part in the total, verify() and commit(), and commit() builds seven entries instead of
	 * six.
	 */
	private boolean useAdditionalTypes = false;

	/**
	 * AC modifiers from the template's creature modifiers, reloaded by refresh(); commit() checks
	 * the entry at each slot.
	 */
	private byte[] acFeature;

	/**
	 * -1 means no max dex; _maxDexBonus is the shown value, _maxDexBase the part stored on the
	 * template and _maxDexFeatureBonus the part added by template modifiers.
	 */
	private short _maxDex = -1;
	private short _maxDexBase = -1;
	private short _maxDexBonus = -1;
	private short _maxDexFeatureBonus = -1;

	private Changed[] _changed;

	public static final byte NEGATIVE = 0;
	public static final byte NORMAL = 1;
	public static final byte POSITIVE = 2;

	/**
	 * Holds a named AC entry with its id, a changed flag and base, modifier and stat bytes; the
	 * no-argument form starts every numeric field at -1 and the name empty.
	 */
	public class Changed {
		byte _id;
		String _name;
		boolean _changed;
		byte _base;
		byte _mod;
		byte _stat;

		public Changed() {
			init();
		}

		public Changed(String name, byte id, boolean changed, byte base,
				byte mod, byte stat) {
			_name = name;
			_id = id;
			_changed = changed;
			_base = base;
			_mod = mod;
			_stat = stat;
		}

		/**
		 * Resets to sentinel values, so -1 in any byte field means no value set.
		 */
		public void init() {
			_name = "";
			_id = -1;
			_changed = false;
			_base = -1;
			_mod = -1;
			_stat = -1;
		}

		public String getName() {
			return _name;
		}

		public byte getID() {
			return _id;
		}

		public boolean isChanged() {
			return _changed;
		}

		public byte getBase() {
			return _base;
		}

		public byte getMod() {
			return _mod;
		}

		public byte getStat() {
			return _stat;
		}
	}

	public Content_AC(AbstractApp app, AbstractCreatureInPlay template,
			boolean editable) {
		super(template, editable);

		_app = app;

		_values = new HashMap<String, JLabel>();

		// Raw stored AC values, read only for the enhancement slot below.
		byte ac[] = template.getTemplate().getAC();
		acFeature = template.getTemplate().getCreatureTemplateModifiers()
				.getACMods();

		// Replaced by the BorderLayout set near the end of the constructor, before any child is
		// added.
		setLayout(new GridLayout(6, 1));

		// First look for the indexes of the AC static fields

		byte r_NATURAL, r_ARMOR, r_SHIELD, r_DEFLECT, r_UNNAMED, r_DODGE, r_DEX;

		try {

			// Use this section to get the current rules
			r_NATURAL = (Byte) Rules.getInstance().getFieldValue("Rules.AC.NATURAL");
			r_ARMOR = (Byte) Rules.getInstance().getFieldValue("Rules.AC.ARMOR");
			r_SHIELD = (Byte) Rules.getInstance().getFieldValue("Rules.AC.SHIELD");
			r_DEFLECT = (Byte) Rules.getInstance().getFieldValue("Rules.AC.DEFLECT");
			r_UNNAMED = (Byte) Rules.getInstance().getFieldValue("Rules.AC.UNNAMED");
			r_DODGE = (Byte) Rules.getInstance().getFieldValue("Rules.AC.DODGE");
			r_DEX = (Byte) Rules.getInstance().getFieldValue("Rules.Ability.DEX");

			// The fields are set only after every lookup has succeeded, so one failing lookup (a
			// missing name or a value that is not a Byte) leaves all of them at the fallback
			// values rather than a mix.
			NATURAL = r_NATURAL;
			ARMOR = r_ARMOR;
			SHIELD = r_SHIELD;
			DEFLECT = r_DEFLECT;
			UNNAMED = r_UNNAMED;
			DODGE = r_DODGE;
			DEX = r_DEX;

		} catch (Exception e1) {
			
			// Fall back to default indexes when the rules do not define them
			
			NATURAL = 0;
			ARMOR = 1;
			SHIELD = 2;
			DEFLECT = 3;
			UNNAMED = 4;
			DODGE = 5;
			DEX = (byte) 1;

		}

		// The resolved arrays hold Base at index 0, then Natural, Armor, Shield, Deflect, Dodge,
		// Enhancement and Unnamed at 1 to 7, which is why Unnamed reads index 7 while it sits
		// beside Deflect on screen.
		EffectModifierAC finalACModifiers = EffectModifiers
				.getFinalACModifiers(template);
		ArmorClassModifiers ACMods = new ArmorClassModifiers(
				template.getTemplate(), finalACModifiers);
		int rawAC[] = ACMods.resolveNormal_RawArray();
		int modifiedAC[] = ACMods.resolveNormal_ModifiedArray();

		JTextField textNatural;
		JTextField textArmor;
		JTextField textShield;
		JTextField textDeflect;
		JTextField textUnnamed;
		JTextField textDodge;
		JTextField textBase;
		// If the resolved array is too short or a lookup throws, every field is rebuilt with 0,
		// and Base with 10, so no field keeps a half-filled value.
		try {
			textNatural = textAC(Integer.toString(modifiedAC[1]));
			textNatural.setToolTipText("Natural");
			textArmor = textAC(Integer.toString(modifiedAC[2]));
			textArmor.setToolTipText("Armor");
			textShield = textAC(Integer.toString(modifiedAC[3]));
			LoggingManager.debug(getClass(), "[SHIELD] R " + rawAC[3] + " M " + 
					modifiedAC[3]);
			textShield.setToolTipText("Shield");
			textDeflect = textAC(Integer.toString(modifiedAC[4]));
			textDeflect.setToolTipText("Deflect");
			textUnnamed = textAC(Integer.toString(modifiedAC[7]));
			textUnnamed.setToolTipText("Unnamed");
			textDodge = textAC(Integer.toString(modifiedAC[5]));
			LoggingManager.debug(getClass(), "TOTAL DODGE " +
					textDodge.getText());
			textDodge.setToolTipText("Dodge");
			textBase = textAC(Integer.toString(modifiedAC[0]));
			textBase.setToolTipText("Base");
			textBase.setEditable(false);
		} catch (Exception e) {

			LoggingManager.debug(getClass(), "Using Default AC values");

			textNatural = textAC("0");
			textNatural.setToolTipText("Natural");
			textArmor = textAC("0");
			textArmor.setToolTipText("Armor");
			textShield = textAC("0");
			textShield.setToolTipText("Shield");
			textDeflect = textAC("0");
			textDeflect.setToolTipText("Deflect");
			textUnnamed = textAC("0");
			textUnnamed.setToolTipText("Unnamed");
			textDodge = textAC("0");
			textDodge.setToolTipText("Dodge");
			textBase = textAC("10");
			textBase.setToolTipText("Base");
			textBase.setEditable(false);
		}

		_textNatural = textNatural;
		_textArmor = textArmor;
		_textShield = textShield;
		_textDeflect = textDeflect;
		_textUnnamed = textUnnamed;
		_textDodge = textDodge;
		_textBase = textBase;
		// The enhancement type is only used when the rules define it
		try {
			// Reading this name decides whether the enhancement field exists at all; any failure
			// leaves it null and keeps it out of the total and commit.
			ENHANCE = (Byte) Rules.getInstance().getFieldValue("Rules.AC.ENHANCE");
			useAdditionalTypes = true;
		} catch (Exception e) {
			useAdditionalTypes = false;
		}
		
		if (useAdditionalTypes == true) {
			// Starts from the raw stored value plus the template modifier; for example a stored 1
			// with a feature modifier of 2 shows 3.
			_textEnhancement = textAC(Integer.toString(ac[ENHANCE]+acFeature[ENHANCE]));
			_textEnhancement.setToolTipText("Enhancement");
		} else
			_textEnhancement = null;

		_maxDexBase = template.getTemplate().getMaxDexBase();
		LoggingManager.info(getClass(),"[1] Max Dex Base " + _maxDexBase);
		_maxDexBonus = template.getTemplate().getMaxDexBonus();
		LoggingManager.info(getClass(),"[1] Max Dex Bonus " + _maxDexBonus);
		_maxDexFeatureBonus = template.getTemplate().getCreatureTemplateModifiers()
		.getMaxDex();
		LoggingManager.info(getClass(),"[1] Max Dex from TemplateModfiers " +
				_maxDexFeatureBonus);
		
		// A stored -1 shows an empty box, which getMaxDexBonus reads back as -1 (no maximum).
		if ( _maxDexBonus > -1 )
			_textMaxDex = textAC(Short.toString(_maxDexBonus));
		else
			_textMaxDex = textAC("");
		_textMaxDex.setToolTipText("Set to max dex or leave blank to no max" );
		// On top of the textAC listener, this makes every max dex edit commit the whole panel and
		// notify listeners.
		_textMaxDex.getDocument().addDocumentListener(new Notifier());
		_textMaxDex.setEditable(true);
		
		
		final JTextField textDex;
		final JTextField textSize;
		{
			// These empty fields remain if a lookup below throws, and update() later sets both
			// texts again.
			JTextField tD = new JTextField();
			JTextField tS = new JTextField();
			try {
				int dex = template.getTemplate().accessAbilityScoreMod(DEX);
				// A dex modifier of zero or less shows blank here, which the fallback total counts
				// as 0; update() then replaces this text with the formatDex value.
				tD = textACReadOnly((dex > 0 ? String.valueOf(dex) : ""));
				tD.setToolTipText("Dex");
				// The size modifier comes from Rules.Size.getMod called on the creature's size
				// byte.
				tS = textACReadOnly(Integer.toString(((Byte) Rules
						.getInstance()
						.invokeMethod("Rules.Size.getMod",
								Byte.valueOf(template.getTemplate().getSize()))).byteValue()));
				tS.setToolTipText("Size");
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			textDex = tD;

			textSize = tS;

		}
		_textDex = textDex;
		_textSize = textSize;
		// Read-only and three columns wide; it shows "?" until updateTotal fills it.
		_textTotal = textACReadOnly("?", 3);
		_textTotal.setToolTipText("Total");

		// Base is already locked above, and dex, size and total are read-only; a read-only panel
		// also locks the six AC parts and max dex here.
		if (editable == false) {
			_textNatural.setEditable(false);
			_textArmor.setEditable(false);
			_textShield.setEditable(false);
			_textDeflect.setEditable(false);
			_textUnnamed.setEditable(false);
			_textDodge.setEditable(false);
			_textMaxDex.setEditable(false);
		}

		// Runs only once every field is assigned, since the total reads all of them.
		updateTotal();

		ACBits.put("Base", _textBase);
		ACBits.put("Armor", _textArmor);
		ACBits.put("Shield", _textShield);
		ACBits.put("Dex", _textDex);
		ACBits.put("Size", _textSize);
		ACBits.put("Natural", _textNatural);
		ACBits.put("Deflect", _textDeflect);
		ACBits.put("Dodge", _textDodge);
		ACBits.put("Unnamed", _textUnnamed);
		ACBits.put("Magic", _textDeflect);
		ACBits.put("Max Dex", _textMaxDex);
		if (useAdditionalTypes == true)
			ACBits.put("Enhancement", _textEnhancement);

		// Default order of the row; a Rules.AC.LABELS value replaces it and may mix in the
		// operator words plus, minus, or and and.
		String[] labels = { "Base", "Armor", "Shield", "Dex", "Size",
				"Natural", "Deflect", "Dodge", "Unnamed", "Max Dex" };
		// Try using the rules if there
		try {
			labels = (String[]) Rules.getInstance()
					.getFieldValue("Rules.AC.LABELS");

		} catch (Exception e) {
		}

		// Base and operator words get null, as does any label without an entry in ACBits, since
		// array slots start as null.
		JComponent[] comps = new JComponent[labels.length];
		for (int i = 0; i < labels.length; i++) {
			if (labels[i].equals("Base") || labels[i].equals("plus")
					|| labels[i].equals("or") || labels[i].equals("minus")
					|| labels[i].equals("and"))
				comps[i] = null;
			else if (ACBits.get(labels[i]) != null)
				comps[i] = ACBits.get(labels[i]);
		}

		JPanel content = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEADING,1,0));
		content.add(D20PanelFactory.labeledAbove(_textTotal, "Total"));
		content.add(D20PanelFactory.labeledAbove(D20LF.L.labelCommon(" = ",FF), " "));
		// Example with labels {"Base","Armor","or","Natural"}: Base is added bare, Armor gets a
		// "+" before it, "or" adds an arrow and advances i to 3, and Natural is then added without
		// a sign of its own.
		for (int i = 0; i < labels.length; i++) {
			if (labels[i].equals("Base")) {
				content.add(D20PanelFactory.labeledAbove(
						ACBits.get("Base"), labels[i]));
			} else {

				// Operator labels are drawn as a sign and consume the label slot
				if (i != 0) {
					if (labels[i].equals("minus")) {
						content.add(D20PanelFactory.labeledAbove(D20LF.L.labelCommon("-",FF), " "));
						i++;
					}
					else if (labels[i].equals("plus")) {
						content.add(D20PanelFactory.labeledAbove(D20LF.L.labelCommon("+",FF), " "));
						i++;
					}
					else if (labels[i].equals("or")) {
						content.add(D20PanelFactory
								.labeledAbove(D20LF.L.labelCommon("\u2192",FF), " "));
						i++;
					}
					else if (labels[i].equals("and")) {
						content.add(D20PanelFactory.labeledAbove(D20LF.L.labelCommon("&",FF),
								" "));
						i++;
					}

					else{
						content.add(D20PanelFactory.labeledAbove(D20LF.L.labelCommon("+",FF), " "));
					}
				}
				// A slot with no field, including an unknown label, adds only the sign written
				// above.
				if (comps[i] != null){
				
				// Max Dex gets a button to clear its value
				if (labels[i].equalsIgnoreCase("Max Dex" ))
				{
					// The X button clears the text, and through the Notifier that commits a max
					// dex of -1.
					JButton btn = LAF.Button.common(new ResetMaxDexAction(template.getTemplate()));
					btn.setText("X");
					btn.setToolTipText("Clear Max Dex Bonus");
					comps[i].setToolTipText("Set to max dex or leave blank to no max" );
					LoggingManager.info(getClass(),"We still have a MAX DEX of " + _maxDexBonus);
					JPanel p = PanelFactory.newClearPairPanel(btn,comps[i]);
					content.add(D20PanelFactory.labeledAbove(p,labels[i]));			
					
					
				}
				else
				{				
						content.add(D20PanelFactory.labeledAbove((JTextField)comps[i],labels[i]));
				}
				LoggingManager.info(getClass(),labels[i] + " has value of " + ((JTextField)comps[i]).getText());
				}
			}
		}
		
		// Fills dex, size, override state and the total from the creature as it stands now.
		update();
			
		setLayout(new BorderLayout());

		// With no custom defense names from the app the row sits in a labeled colour box;
		// otherwise an AC button beside it opens the custom defense popup.
		if (null == app.accessCustomDefense()) {
			add(D20PanelFactory.labeledLeftColorBox(content, "AC", null, null,
					LAF.Colors.TABLE_HEADER_TEXT, LAF.Colors.TABLE_HEADER_BG),
					BorderLayout.CENTER);
		} else {
			JButton acBtn = LAF.Button.common(new EditAllDefenseAction());
			acBtn.setText("AC");
			acBtn.setToolTipText("Edit additional ACs");

			JPanel p = PanelFactory.newClearPairPanel(acBtn,content);
			add(p);
		}
	}

	/**
	 * Keeps the template it is given but only empties the max dex box; the clear then flows
	 * through the document listeners.
	 */
	private class ResetMaxDexAction extends AbstractAction {
		CreatureTemplate template;

		ResetMaxDexAction(CreatureTemplate template) {
			this.template = template;
		
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			_textMaxDex.setText("");
		}
	}

	/** Notifies the content listener on any change to the max dex document */
	private class Notifier extends ContentChangedAdapter {
		@Override
		protected void recognizeChange() {
			try {
				Content_AC.this.notifyCreatureContentChangedListener();
			} catch (IllegalStateException ise) {
				// Other AC fields do not yet hold valid values, so nothing is committed now.
			}
		}
	}

	// Reads the max dex bonus from the text box; -1 when blank or invalid
	public short getMaxDexBonus() {
		String txt = _textMaxDex.getText().trim();
		LoggingManager.info(getClass(), "Found MAX DEX TEXT VALUE OF " + txt);
		if (txt.length() == 0)
			return -1;
		try {
			Short retv = Short.parseShort(txt);
			LoggingManager.info(getClass(), "getMaxDexBonus: retv = " + retv);
			if (retv <= 0)
				retv = 0;
			return retv;
		} catch (NumberFormatException nfe) {
			return -1;
		}
	}

	/**
	 * Returns a button labelled "C" that opens the custom defense popup anchored on itself.
	 */
	private JComponent buildContent_CustomDefense() {
		return LAF.Button.common(new ViewCustomDefenseAction());
	}

	private class ViewCustomDefenseAction extends AbstractAction {
		private ViewCustomDefenseAction() {
			super("C");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			new EditCustomDefenseGump().showWindow(Content_AC.this._app,
					(JComponent) ae.getSource());
		}
	}
	
	/**
	 * Reads one slot of the template's custom defense array; an index past its length throws.
	 */
	private int accessCustomDefense(int index) {
		return accessCreature().getTemplate().getCustomDefense()[index];
	}

	private String parseCustomDefense(int index) {
		return Integer.toString(accessCustomDefense(index));
	}

	/**
	 * Opens the same popup as ViewCustomDefenseAction, anchored on the clicked button.
	 */
	private class EditAllDefenseAction extends AbstractAction {
		private EditAllDefenseAction() {
			super("C");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			new EditCustomDefenseGump().showWindow(Content_AC.this._app,
					(JComponent) ae.getSource());
		}
	}

	/**
	 * Shows each custom defense as a total, its effect modifier and an editable base, and writes
	 * only the bases back on commit.
	 */
	private class EditCustomDefenseGump extends D20PopupGump {
			
		private transient JTextField[] _totals;
		private transient JTextField[] _texts;
		private transient JTextField[] _mods;
		/**
		 * Sized by the template's custom defense array, which also sizes the three field arrays
		 * below.
		 */
		private short[] _customACs;

		@Override
		protected JComponent buildContent() {
			// Stays empty when the rules do not define Rules.AC.CUSTOM_AC, so only the trailing
			// pass below then builds rows.
			ArrayList<String> customAC = new ArrayList<String>();
			_customACs = Content_AC.this.accessCreature()
			.getTemplate().getCustomDefense();

			EffectScoreModifier[] acMods =
				EffectModifiers.getFinalACModifiers(Content_AC.this
						.accessCreatureInPlay()).getCustomModifier();
			for (int i = 0; i<acMods.length; i++) {
				LoggingManager.debug(getClass(), "acmods " + acMods[i].getName() + " is " +
						acMods[i].getModifier());
				
			}

			
			
			_totals = new JTextField[_customACs.length];
			_texts = new JTextField[_customACs.length];
			_mods = new JTextField[_customACs.length];



			String[] labels;

			try {
				customAC = (ArrayList<String>) Rules.getInstance().getFieldValue(
						"Rules.AC.CUSTOM_AC");
			} catch (Exception e) {
			}

			
			// Each map entry holds three fields in a fixed order: total at 0, base at 1 and
			// modifier at 2, which the row-building loop depends on.
			labels = new String[_texts.length];
			HashMap<String,ArrayList<JTextField>> defenses = new HashMap<String,ArrayList<JTextField>>();

			for (int i = 0; i < customAC.size(); i++) {
				
				// Fields are built for every slot, named or not, so commit() can read each index
				// of _texts.
				_texts[i] = D20LF.T.fieldAnyInt(parseCustomDefense(i),18);
				if (acMods[i].getModifier() != 0) {
					_mods[i] = D20LF.T.fieldAnyInt(String.valueOf(acMods[i].getModifier()), 18);
				} else {
					_mods[i] = D20LF.T.fieldAnyInt("0",18);
				}
				if (_texts[i].getText().isEmpty()) {
					_texts[i] = D20LF.T.fieldAnyInt("0", 18);
				}

				// Total is the stored base plus the effect modifier; for example a base of 12 with
				// a modifier of -2 shows 10.
				int total = Integer.parseInt(_texts[i].getText()) + Integer.parseInt(_mods[i].getText());
				_totals[i] = D20LF.T.fieldAnyInt(String.valueOf(total),18);

				labels[i] = customAC.get(i);
				
				// Slots with an empty name keep their fields but get no row in the popup.
				if (labels[i].isEmpty() || labels[i].equals("")) {
					continue;
				}
				
				// A name used twice replaces the earlier entry, so only the later slot gets a row.
				defenses.put(customAC.get(i), new ArrayList<JTextField>());			
				
				_totals[i].setEditable(false);
				defenses.get(customAC.get(i)).add(_totals[i]);
	
				defenses.get(customAC.get(i)).add(_texts[i]);
				
				_mods[i].setEditable(false);
				defenses.get(customAC.get(i)).add(_mods[i]);

			}
			String[] ocd = _app.accessCustomDefense();
			
			// Second pass rebuilds the same slots with fresh fields named from the app's custom
			// defenses. The map is cleared first, since every first-pass field is replaced. acMods
			// and ocd must be at least as long as the slots read.
			defenses.clear();
			for (int i = 0; i < customAC.size(); i++) {
				
				_texts[i] = D20LF.T.fieldAnyInt(parseCustomDefense(i),18);
				
				if (acMods[i].getModifier() != 0) {
					_mods[i] = D20LF.T.fieldAnyInt(String.valueOf(acMods[i].getModifier()), 18);
				} else {
					_mods[i] = D20LF.T.fieldAnyInt("0",18);
				}
				
				if (_texts[i].getText().isEmpty()) {
					_texts[i] = D20LF.T.fieldAnyInt("0", 18);
				}

				int total = Integer.parseInt(_texts[i].getText()) + Integer.parseInt(_mods[i].getText());
				_totals[i] = D20LF.T.fieldAnyInt(String.valueOf(total),18);
				
				labels[i] = ocd[i];
				
				if (labels[i].isEmpty() || labels[i].equals("")) {
					continue;
				}
				
				defenses.put(ocd[i], new ArrayList<JTextField>());			
				
				_totals[i].setEditable(false);
				defenses.get(ocd[i]).add(_totals[i]);
	
				defenses.get(ocd[i]).add(_texts[i]);
				_mods[i].setEditable(false);
				defenses.get(ocd[i]).add(_mods[i]);
	
			}
			
			// Slots past the rules' list are named from the app's custom defenses as well, so ocd
			// must cover every slot of the array.
			for (int i = customAC.size(); i < _texts.length; i++) {
				_texts[i] = D20LF.T.fieldAnyInt(parseCustomDefense(i), 18);
				
				if (acMods[i].getModifier() != 0) {
					_mods[i] = D20LF.T.fieldAnyInt(String.valueOf(acMods[i].getModifier()), 18);
				} else {
					_mods[i] = D20LF.T.fieldAnyInt("0",18);
				}
				
				if (_texts[i].getText().isEmpty()) {
					_texts[i] = D20LF.T.fieldAnyInt("0", 18);
				}

				int total = Integer.parseInt(_texts[i].getText()) + Integer.parseInt(_mods[i].getText());
				_totals[i] = D20LF.T.fieldAnyInt(String.valueOf(total),18);
				
				labels[i] = ocd[i];
				
				if (labels[i].isEmpty() || labels[i].equals("")) {
					continue;
				}
				
				defenses.put(ocd[i], new ArrayList<JTextField>());			
				
				_totals[i].setEditable(false);
				defenses.get(ocd[i]).add(_totals[i]);
	
				defenses.get(ocd[i]).add(_texts[i]);
				
				_mods[i].setEditable(false);
				defenses.get(ocd[i]).add(_mods[i]);
	
			}
			int s = 0;
			
			// Row order follows the HashMap's key order, not slot order.
			String[] names = defenses.keySet().toArray(new String[defenses.keySet().size()]);
			
			JPanel[] panels = new JPanel[defenses.size()];
			JPanel[] parts = new JPanel[defenses.size()];
			for (; s < names.length; s++) {
				
				Font font = D20LF.F.common(Font.BOLD, 14.0F);
				// Total and modifier appear as fixed labels; only the base field, at index 1,
				// stays editable.
				JLabel total = D20LF.L.label((defenses.get(names[s]).get(0).getText() + " "),SwingConstants.CENTER,font);
				JLabel mod = D20LF.L.labelCommon(defenses.get(names[s]).get(2).getText() + " + ");
				parts[s] =  PanelFactory.newClearPairPanel(mod, defenses.get(names[s]).get(1));
				panels[s] = PanelFactory.newClearPairPanel(total, parts[s]);
			}
			JComponent area = D20LF.Pnl.labeled(names, panels);
			area.setBorder(D20LF.Brdr.padded(6));
			return PanelFactory.newFloatingPanelH(D20PanelFactory.labeledBeneath(
					area,
					  "              Total = Misc Mods + Base"));
		}

		@Override
		protected JComponent declareInitialFocus() {
			// Needs at least one custom defense slot.
			return _texts[0];
		}

		@Override
		protected void commit() throws UserVisibleException {
			short customDefense[] = Content_AC.this.accessCreature().getTemplate()
					.getCustomDefense();
			for (int i = 0; i < customDefense.length; i++)
				customDefense[i] = commit(_texts[i]);
		}

		/**
		 * Text that does not parse as a short is stored as 0.
		 */
		private short commit(final JTextField text) {
			try {
				return Short.parseShort(text.getText());
			} catch (NumberFormatException nfe) {
				return 0;
			}
		}
	}

	/**
	 * Every AC part field made here reruns checkOverride before updateTotal on each change, so the
	 * override state is current when the total is rebuilt.
	 */
	private JTextField textAC(final String initialText) {
		JTextField text = D20LF.T.fieldAnyInt(initialText, 16);
		text.getDocument().addDocumentListener(
				new ContentChangedAdapter() {
					protected void recognizeChange() {
						checkOverride();
						updateTotal();
					}
				});
		text.setHorizontalAlignment(SwingConstants.CENTER);

		text.setColumns(2);
		return text;
	}

	/**
	 * Display-only field two columns wide; it gets no listener, so changing its text does not
	 * recompute the total.
	 */
	private JTextField textACReadOnly(final String initialText) {
		JTextField text = D20LF.T.field(initialText, 16);
		text.setHorizontalAlignment(SwingConstants.CENTER);
		text.setEditable(false);

		text.setColumns(2);
		return text;
	}

	private JTextField textACReadOnly(final String initialText, int columns) {
		JTextField text = D20LF.T.field(initialText, 16);
		text.setHorizontalAlignment(SwingConstants.CENTER);
		text.setEditable(false);

		text.setColumns(columns);
		return text;
	}

	/**
	 * Without the enhancement type, "0" stands in so the formula always gets a numeric value for
	 * that part.
	 */
	public void updateTotal() {

		String adds = "0";
		if (useAdditionalTypes == true)
			adds = _textEnhancement.getText().trim();

		_textTotal.setText(totalArmorClass(_textNatural.getText().trim(),
				_textArmor.getText().trim(), _textShield.getText().trim(),
				_textDeflect.getText().trim(), _textDodge.getText().trim(),
				adds, _textUnnamed.getText().trim(), _textSize.getText().trim(),
				_textDex.getText().trim(), getMaxDexBonus()));
	}

	/**
	 * Prefers the rules' own formula; if that call throws, the parts are summed here. Example with
	 * the base of 10, armor 4, shield 2, size -1, dex "3" and max dex 1: dex is capped to 1,
	 * giving 10 + 4 + 2 - 1 + 1 = 16. The text of the Base field is not one of the inputs.
	 */
	public static String totalArmorClass(String natural, String armor,
			String shield, String deflect, String dodge, String adds,
			String unnamed, String size, String dexText, int maxDexBonus) {

		String totalArmorClass = "";
		try {
			totalArmorClass = (String) Rules
					.getInstance()
					.invokeMethod("Rules.AC.totalArmorClass", natural, armor,
							shield, deflect, dodge, adds, unnamed, size,
							dexText, maxDexBonus);

		} catch (Exception e) {
			// Rules do not provide a total, so sum the parts here
			try {

				int total = 10;

				try {
					// The rules' base AC replaces 10 only when REQUIRE_BASE_AC is true; a missing
					// or mistyped field keeps 10.
					if ((Boolean) Rules.getInstance().getFieldValue(
							"Rules.AC.REQUIRE_BASE_AC"))
						total = (Integer) Rules.getInstance().getFieldValue(
								"Rules.AC.BASE_AC");
					else
						total = 10;
				}

				catch (Exception et) {

					total = 10;
				}

				total += Integer.parseInt(armor);
				total += Integer.parseInt(deflect);
				total += Integer.parseInt(dodge);
				total += Integer.parseInt(adds);
				total += Integer.parseInt(unnamed);

				total += Integer.parseInt(natural);

				total += Integer.parseInt(shield);

				total += Integer.parseInt(size);

				int dex = 0;
				// A blank dex counts as 0, and the cap applies only when maxDexBonus is not -1 and
				// dex is above it; a negative dex is never raised.
				if (!dexText.isEmpty()) {
					dex = Integer.parseInt(dexText);
					if ((maxDexBonus > -1) && (dex > maxDexBonus))
						dex = maxDexBonus;
				}
				total += dex;

				totalArmorClass = Integer.toString(total);

			} catch (NumberFormatException nfe) {
				// Any blank or non-numeric part makes the whole total "?".
				totalArmorClass = "?";
			}

		}

		return totalArmorClass;

	}

	/**
	 * Checks only that each part is not blank, in this order, focusing the first empty field
	 * before throwing; a non-numeric value passes here and fails later in commit.
	 */
	public void verify() throws VerificationException {
		verify_Text(_textArmor, "Armor");
		verify_Text(_textDeflect, "Deflect");
		verify_Text(_textDodge, "Dodge");
		verify_Text(_textUnnamed, "Unnamed");
		verify_Text(_textNatural, "Natural");
		verify_Text(_textShield, "Shield");
		if (useAdditionalTypes == true)
			verify_Text(_textEnhancement, "Enhancement");
	}

	public void verifyMaxDex() throws VerificationException {
		// Blank or unparseable text fails here because getMaxDexBonus gives -1; a negative entry
		// is turned into 0 and passes.
		int MaxDexBonus = getMaxDexBonus();
		if (MaxDexBonus < 0)
			throw new VerificationException(
					"Creature must have at least a 0 Max Dex Bonus for Armor.  Leave blank to remove");
	}

	private void verify_Text(JTextField text, String name)
			throws VerificationException {
		if (text.getText().trim().length() == 0) {
			text.requestFocus();
			throw new VerificationException("AC: " + name
					+ " is not specified");
		}
	}

	@Override
	public void commit(AbstractCreatureInPlay template) {
		try {
			byte[] ac;
			// Entries follow the template's slot order: natural, armor, shield, deflect, unnamed,
			// dodge and, when present, enhancement; Byte.parseByte throws for anything outside
			// -128 to 127, which ends in the IllegalStateException below.
			if (useAdditionalTypes == true)
				ac = new byte[] {
						Byte.parseByte(_textNatural.getText().trim()),
						Byte.parseByte(_textArmor.getText().trim()),
						Byte.parseByte(_textShield.getText().trim()),
						Byte.parseByte(_textDeflect.getText().trim()),
						Byte.parseByte(_textUnnamed.getText().trim()),
						Byte.parseByte(_textDodge.getText().trim()),
						Byte.parseByte(_textEnhancement.getText().trim()) };
			else
				ac = new byte[] { Byte.parseByte(_textNatural.getText().trim()),
						Byte.parseByte(_textArmor.getText().trim()),
						Byte.parseByte(_textShield.getText().trim()),
						Byte.parseByte(_textDeflect.getText().trim()),
						Byte.parseByte(_textUnnamed.getText().trim()),
						Byte.parseByte(_textDodge.getText().trim()) };

			byte[] acBase = 
				template.getTemplate().getAC();

			// If no TEMP copy exists yet, the template's current AC is stored under a temporary
			// type and read again; here the copy is only written to the log.
			byte[] acs = template.getTemplate().accessACByType(
					new ArmorClassType("TEMP", 0), false);

			if(acs == null){
				template
				.getTemplate().setACByType(
						new ArmorClassType("Temp",0),acBase);
				acs = template.getTemplate().accessACByType(
						new ArmorClassType("TEMP", 0), false);


			}
			if(acs != null) {

				LoggingManager.debug(getClass(),"[C] Retrieved ACS Storage of AC from TEMP");

				for (int i = 0; i < acs.length; i++)
					LoggingManager.debug(getClass(),"[C] ACS " + acs[i]);
			}

			EffectModifierAC finalACModifiers = EffectModifiers.getFinalACModifiers(template);
			ArmorClassModifiers ACMods = new ArmorClassModifiers(template.getTemplate(),
					finalACModifiers);
			// Resolve here
			ACMods.resolveNormal_RawArray();
			ACMods.resolveNormal_ModifiedArray();
			int[] mods = ACMods.resolveMods_Array();

			// Store the values without their modifiers
			for (int i = 0; i < ac.length; i++) {
				byte zero = (byte) 0;

				// The resolved arrays hold Base at slot 0, then Natural, Armor, Shield, Deflect,
				// Dodge, Enhancement and Unnamed (see refresh), so the modifier for ac[i] is read
				// from its matching slot. Subtracting stores the value without its
				// effect modifier. For example, a Natural field showing 5 with a modifier of 2 is
				// stored as 3, and the next refresh shows 5 again.
				int m = (i == 4) ? 7 : (i > 4 ? i : i + 1);
				if ((mods[m] != zero) || (acFeature[i] != zero)) {
					ac[i] -= (byte) mods[m];
				}
			}

			template.getTemplate().setAC(ac);

			LoggingManager.debug(getClass(), "B " + _maxDexBase + " FB " + _maxDexFeatureBonus + " B " + _maxDexBonus);
			
			// The shown value becomes the bonus; the base is then derived by removing the part
			// from template modifiers.
			template.getTemplate().setMaxDexBonus(getMaxDexBonus());
			
			if ( _maxDexBase >= 0 ) // max dex base is set
			{
				short calc = getMaxDexBonus();
				LoggingManager.debug(getClass(), "B " + _maxDexBase + " FB " + _maxDexFeatureBonus + " B " + _maxDexBonus + " C " + calc);
				// Example: a shown 5 with a feature bonus of 2 stores a base of 3; a blank box
				// gives -1 - 2 = -3, so the base becomes -1.
				calc = (short)(calc-_maxDexFeatureBonus);
				if (calc >= 0)
				{
					
					template.getTemplate().setMaxDexBase(
							(short) (getMaxDexBonus() - _maxDexFeatureBonus));
				}
				else
					template.getTemplate().setMaxDexBase((short) -1);
			}
			else
			{
				// if not set, since the bonus now shows as base, store it as base
				// if it's above 0
				short calc = getMaxDexBonus();
				calc = (short) (calc - _maxDexFeatureBonus);
				LoggingManager.debug(getClass(), "B " + _maxDexBase + " FB " + _maxDexFeatureBonus + " B " + _maxDexBonus + " C " + calc);
				// Unlike the branch above, a result of exactly 0 here also stores -1.
				if (calc > 0)
					template.getTemplate().setMaxDexBase(calc);				
				else
					template.getTemplate().setMaxDexBase((short)-1);
			}

		} catch (NumberFormatException nfe) {
			// Reached when a field does not parse; the Notifier catches this exception while other
			// fields are still being typed.
			throw new IllegalStateException("Content_AC was never verified");
		}
		
		short[] customDefense = template.getTemplate().getCustomDefense();
		short[] defenseScores = accessCreature()
		.getTemplate().getCustomDefense();
 
		// Copies the creature's custom defense values into the given template's array index by
		// index, so the source array must be at least as long.
		for(int i = 0 ; i < customDefense.length ; i++) { 
			customDefense[i] = defenseScores[i];
		}
	}

	@Override
	protected void notifyCreatureContentChangedListener() {
		// Commits first so listeners see the stored values; an unparseable field throws
		// IllegalStateException before any listener is told.
		commit(accessCreature());
		super.notifyCreatureContentChangedListener();
	}

	/**
	 * Returns the rules' ability modifier for a score as text, or null after printing the error
	 * when the rules call fails.
	 */
	public static String formatDex(byte dex) {
		try {
			return Integer.toString((Integer) Rules.getInstance()
					.invokeMethod("Rules.Ability.getMod", dex));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void refresh() {

		CreatureTemplate template = 
			accessCreature().getTemplate();

		template.getAC();

		// Reloaded so a later commit checks the current template modifiers.
		acFeature = template.getCreatureTemplateModifiers()
		.getACMods();

		EffectModifierAC finalACModifiers = EffectModifiers.getFinalACModifiers(accessCreatureInPlay());
		ArmorClassModifiers ACMods = new ArmorClassModifiers(template,
				finalACModifiers);
		// Resolve here

		int[] modifiedAC = ACMods.resolveNormal_ModifiedArray();

		try {
			// Each setText fires the field's listener, so overrides and the total update as fields
			// are filled; an exception stops the filling and leaves the remaining fields as they
			// were.
			_textNatural.setText(Integer.toString(modifiedAC[1]));
			_textNatural.setToolTipText("Natural");
			_textArmor.setText(Integer.toString(modifiedAC[2]));
			_textArmor.setToolTipText("Armor");
			_textShield.setText(Integer.toString(modifiedAC[3]));
			_textShield.setToolTipText("Shield");
			_textDeflect.setText(Integer.toString(modifiedAC[4]));
			_textDeflect.setToolTipText("Deflect");
			_textUnnamed.setText(Integer.toString(modifiedAC[7]));
			_textUnnamed.setToolTipText("Unnamed");
			_textDodge.setText(Integer.toString(modifiedAC[5]));
			_textDodge.setToolTipText("Dodge");

			_textBase.setText(Integer.toString(modifiedAC[0]));
			_textBase.setToolTipText("Base");
			_textBase.setEditable(false);

		} catch (Exception e) {

		}

		if (useAdditionalTypes == true)
			_textEnhancement.setText(Integer.toString(modifiedAC[6]));
		
		_maxDexBase = template.getMaxDexBase();
		_maxDexFeatureBonus = template.getMaxDexFeatureBonus();
		// Recomputes the shown max dex only when base plus feature no longer matches it. For
		// example a base of -1 with a feature of 2 gives 2, and a base of 3 with a feature of 2
		// gives 5.
		if (_maxDexBase + _maxDexFeatureBonus != _maxDexBonus)
		{
			if (_maxDexBase == -1 && _maxDexFeatureBonus != 0)
			{
					_maxDexBonus = _maxDexFeatureBonus;
			}
			else
			{
				_maxDexBonus = (short)(_maxDexBase + _maxDexFeatureBonus);
			}
		}
		LoggingManager.debug(getClass(), "[2] maxDex = " + _maxDexBonus);
		// Setting this text fires the Notifier, so a refresh also commits and notifies listeners.
		if ( _maxDexBonus > -1 )
		{
			_textMaxDex.setText(Short.toString(_maxDexBonus));

		}
		else
			_textMaxDex.setText("");
		
	}

	@Override
	public void update() {

		// Runs first, since dex, size and the total below depend on the freshly set fields.
		refresh();

		byte dex = 0;
		try {
			// A missing rules index or a failed lookup counts as a score of 0.
			dex = accessCreature().getTemplate().getAbilityScore(
					(Byte) Rules.getInstance().getFieldValue(
					"Rules.Ability.DEX"));

		} catch (Exception e) {
			dex = 0;
		}
		_textDex.setText(formatDex(dex));
		try {
			_textSize.setText(Integer.toString((Byte) Rules.getInstance()
					.invokeMethod("Rules.Size.getMod",
							accessCreature().getTemplate().getSize())));
		} catch (Exception e) {
			_textSize.setText("0");
		}

		// Override state and the total are recomputed last so they include the new dex and size
		// text.
		checkOverride();
		updateTotal();
	}

	// Disables the fields overridden by a non-zero earlier field in the rules' override list
	public void checkOverride() {
		try {
			String[] override = (String[]) Rules.getInstance()
					.getFieldValue("Rules.AC.OVERRIDE");
			int o = 0;
			for (o = 0; o < override.length - 1; o++) {

				if (ACBits.get(override[o]).getText().equalsIgnoreCase("0")) {
					ACBits.get(override[o]).setEnabled(true);
					ACBits.get(override[o + 1]).setEnabled(true);
				} else {
					for (int d = o + 1; d < override.length; d++) {
						ACBits.get(override[d]).setEnabled(false);
					}
					break;
				}
			}
		} catch (Exception e) {

		}
	}

}
