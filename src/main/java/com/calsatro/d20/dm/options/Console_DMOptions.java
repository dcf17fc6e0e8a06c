/*
 * Builds the DM's options console as a tabbed pane of option pages, and supplies the DM-specific
 * General and Rules pages used in it. Every Rules widget takes its starting state from the DM's
 * stored preferences or its live additional rules. Most change handlers write the new value to the
 * preference key, copy it into the rules object kept inside the preferences (peekAdditonalRules)
 * and into the DM's live rules, then save the preferences. The death-condition and critical-damage
 * combos also put the chosen rule's own editor into a holder panel, which must be created before
 * those combos fire.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;
import com.calsatro.d20.common.lf.D20TextFieldWithOK;
import com.calsatro.d20.common.lf.DicePanel_Simple;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.d20.common.options.BasicPreferenceToggleAction;
import com.calsatro.d20.common.options.Console_AbstractOptions;
import com.calsatro.d20.common.options.Console_OptionsContent_About;
import com.calsatro.d20.common.options.Console_OptionsContent_General;
import com.calsatro.d20.common.options.Console_OptionsContent_Rules;
import com.calsatro.d20.common.options.Console_OptionsContent_Sounds;
import com.calsatro.d20.common.options.Console_OptionsContent_Theme;
import com.calsatro.d20.common.options.D20PreferenceModel_Units;
import com.calsatro.d20.common.rules.CriticalDamageRule;
import com.calsatro.d20.common.rules.CriticalDamage_Ability;
import com.calsatro.d20.common.rules.CriticalDamage_Fixed;
import com.calsatro.d20.common.rules.CriticalDamage_Multiplier;
import com.calsatro.d20.common.rules.CriticalDamage_Multiplier_Just_Dice;
import com.calsatro.d20.common.rules.CriticalDamage_PercMax;
import com.calsatro.d20.common.rules.CriticalDamage_PercReplace;
import com.calsatro.d20.common.rules.DeathConditionRule;
import com.calsatro.d20.common.rules.DeathCondition_Ability;
import com.calsatro.d20.common.rules.DeathCondition_Fixed;
import com.calsatro.d20.common.rules.DeathCondition_PercMax;
import com.calsatro.d20.common.rules.DeathCondition_PercSaves;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Options console for the DM; the page list is fixed when the content is first built.
 */
public class Console_DMOptions extends Console_AbstractOptions {
	/**
	 * The DM whose preferences and rules every page reads and writes; all inner pages reach it
	 * through the outer instance.
	 */
	private final DM _dm;

	public Console_DMOptions(DM dm) {
		this._dm = dm;
	}

	public String getName() {
		return ("Options");
	}

	/**
	 * The array order is the tab order, and each page's accessContent is asked for once, when the
	 * tab is added.
	 */
	protected JComponent buildContent_Initial() {

		TabbedStackContent[] options = new TabbedStackContent[] { new DMGeneralOptions(), new DMRulesOptions(),
				new Console_OptionsContent_Judge(this._dm), new Console_OptionsContent_FogOfWar(this._dm),
				new Console_OptionsContent_Network(this._dm), new Console_OptionsContent_Theme(this._dm),
				new Console_OptionsContent_Sounds(this._dm),
				new Console_OptionsContent_Developer(this._dm), new Console_OptionsContent_About() };

		JTabbedPane tabs = D20LF.Spcl.tabs();
		for (int i = 0; i < options.length; i++) {
			tabs.addTab(options[i].getName(), options[i].accessContent());
		}
		return tabs;
	}

	/**
	 * Nothing is released when the console is reaped; the pages stay bound to the DM.
	 */
	@Override
	public void reap() {
		// do nothing
	}

	/**
	 * General page with no DM-specific changes; it only binds the shared general options to this
	 * DM.
	 */
	private class DMGeneralOptions extends Console_OptionsContent_General {

		private DMGeneralOptions() {
			super(Console_DMOptions.this._dm);
		}

	}

	/**
	 * Rules page; each buildContent_* method returns one section, and the nested actions below
	 * write the choices back to the DM.
	 */
	private class DMRulesOptions extends Console_OptionsContent_Rules {

		private DMRulesOptions() {
			super(Console_DMOptions.this._dm);
		}

		protected JComponent buildContent_UnitsAndMeasure() {

			// The selection is set before the listener is attached, so building the combo does not
			// call the handler or reassign the units.
			JComboBox comboUnits = D20LF.Spcl.combo(D20PreferenceModel_Units.MODES);
			comboUnits.setSelectedItem(Console_DMOptions.this._dm.accessUnits());
			comboUnits.addActionListener(new ToggleMeasureUnitsAction());

			JComboBox comboCountDiagonal = D20LF.Spcl.combo(DIAG_MODES);
			// The stored boolean is shown as one of two label strings, and
			// ToggleCountDiagonalAction turns the selected text back into a boolean; the two
			// strings here and there must stay exactly equal.
			comboCountDiagonal.setSelectedItem(
					Console_DMOptions.this._dm.accessCountDiagonalAsExtra() ? "Diagonal counts as 1.5" : "Diagonal counts as 1");
			comboCountDiagonal.addActionListener(new ToggleCountDiagonalAction());

			JComboBox comboUnitResolution = D20LF.Spcl.combo(UNIT_RESOLUTION);
			// The stored unitResolution value is selected as it is, so it only shows as selected
			// if it equals one of the UNIT_RESOLUTION entries.
			comboUnitResolution.setSelectedItem(
					Console_DMOptions.this._dm.accessPreferences().accessObject("unitResolution"));
			comboUnitResolution.addActionListener(new ToggleUnitResolution());

			JComponent area = PanelFactory.newClearPanel(new BorderLayout(4, 0));
			area.add(D20LF.Pnl.labeled("Units are ", comboUnits), BorderLayout.WEST);
			area.add(comboCountDiagonal, BorderLayout.CENTER);
			return area;
		}

		protected JComponent buildContent_RulesOverrides() {
			// The preference may still hold a Dice object rather than text; it is turned into its
			// string form and saved at once, so the String cast just below cannot fail with a
			// ClassCastException.
			if (Console_DMOptions.this._dm.accessPreferences()
					.accessObject("gameSystemDice") instanceof Dice) {
				Console_DMOptions.this._dm.accessPreferences().assignObject(
						"gameSystemDice",
						((Dice) (Console_DMOptions.this._dm.accessPreferences())
								.accessObject("gameSystemDice")).toString());
				Console_DMOptions.this._dm.savePreferences();
			}
			String eventDice = (String) (Console_DMOptions.this._dm.accessPreferences())
					.accessObject("gameSystemDice");

			DicePanel_Simple systemDicePanel = new DicePanel_Simple();
			// Each change stores the dice as text under gameSystemDice, hands the Dice object to
			// the preferences' rules, and saves, so the stored text and the rules stay in step.
			systemDicePanel.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					Console_DMOptions.this._dm.accessPreferences().assignObject(
							"gameSystemDice", systemDicePanel.resolveDice().toString());
					Console_DMOptions.this._dm.accessPreferences().peekAdditonalRules()
							.setGameSystemDice(systemDicePanel.resolveDice());
					Console_DMOptions.this._dm.savePreferences();
				}
			});
			// The stored text is parsed and its count, sides and modifier are copied into the
			// panel; if the text does not parse, the stack trace is printed and the panel keeps
			// its default dice.
			try {
				Dice dice = new Dice(eventDice);
				systemDicePanel.updateNum(dice.getNum());
				systemDicePanel.updateSides(dice.getSides());
				systemDicePanel.updateMod(dice.getMod());
			} catch (DiceFormatException e) {
				e.printStackTrace();
			}

			JComponent area = PanelFactory.newClearPanel(new GridLayout(2, 1));

			JComponent diceRegion = Box.createVerticalBox();
			diceRegion.add(D20LF.Pnl.labeled("System event dice are ", systemDicePanel));
			area.add(diceRegion, BorderLayout.WEST);

			return area;
		}

		/**
		 * The URL can be committed two ways, by Enter in the field (SetCustomSheetURL) or by the
		 * OK button (OKAction); both store the field's current text under customSheetURL and save.
		 */
		protected JComponent buildContent_CustomSheetURL() {

			JTextField url = D20LF.T.field(
					(String) (Console_DMOptions.this._dm.accessPreferences()).accessObject("customSheetURL"),
					D20LF.T.DEFAULT_FONT_SIZE);
			url.addActionListener(new SetCustomSheetURL());
			JComponent area = Box.createHorizontalBox();

			// Local class, so it can read the url field captured from the enclosing method.
			class OKAction extends AbstractAction {
				OKAction() {
				}

				public void actionPerformed(ActionEvent ae) {
					Console_DMOptions.this._dm.accessPreferences().assignObject(
							"customSheetURL", url.getText());
					Console_DMOptions.this._dm.savePreferences();
				}
			}
			area.add(D20LF.Pnl.labeled("Custom Sheet URL", new D20TextFieldWithOK(url, new OKAction())));
			return area;
		}

		/**
		 * Same pattern as the sheet URL, for the customRollURL key.
		 */
		protected JComponent buildContent_CustomRollerURL() {
			JTextField url = D20LF.T.field(
					(String) (Console_DMOptions.this._dm.accessPreferences()).accessObject("customRollURL"),
					D20LF.T.DEFAULT_FONT_SIZE);
			url.addActionListener(new SetCustomRollURL());
			JComponent area = Box.createHorizontalBox();

			class OKAction extends AbstractAction {
				OKAction() {
				}

				public void actionPerformed(ActionEvent ae) {
					Console_DMOptions.this._dm.accessPreferences().assignObject(
							"customRollURL", url.getText());
					Console_DMOptions.this._dm.savePreferences();
				}
			}
			area.add(D20LF.Pnl.labeled("Custom Roller URL", new D20TextFieldWithOK(url, new OKAction())));
			return area;
		}

		/**
		 * Same pattern as the sheet URL, for the customCardURL key.
		 */
		protected JComponent buildContent_CustomCardsURL() {
			JTextField url = D20LF.T.field(
					(String) (Console_DMOptions.this._dm.accessPreferences()).accessObject("customCardURL"),
					D20LF.T.DEFAULT_FONT_SIZE);
			url.addActionListener(new SetCustomCardURL());
			JComponent area = Box.createHorizontalBox();

			class OKAction extends AbstractAction {
				OKAction() {
				}

				public void actionPerformed(ActionEvent ae) {
					Console_DMOptions.this._dm.accessPreferences().assignObject(
							"customCardURL", url.getText());
					Console_DMOptions.this._dm.savePreferences();
				}
			}
			area.add(D20LF.Pnl.labeled("Custom Cards URL", new D20TextFieldWithOK(url, new OKAction())));
			return area;
		}

		/**
		 * Shows the dice and card service addresses; an empty or missing custom URL is replaced by
		 * one built from this machine's IP address and the DM's Jetty port.
		 */
		@Override
		protected JComponent buildContent_RPC() {

			String url = "";
			String msg = "";
			String hostname = "localhost";
			// getLocalHost is called before any text is built, so if it throws
			// UnknownHostException the message stays empty and the area shows nothing.
			try {
				InetAddress ip = InetAddress.getLocalHost();
				hostname = ip.getHostName();

				// Dice manager
				url = (String) (Console_DMOptions.this._dm.accessPreferences())
						.accessObject("customRollURL");
				msg = (url == null || url.isEmpty()) ? "http://" + ip.getHostAddress() + ":" + Console_DMOptions.this._dm.getJettyPort()
						+ "/dice/dice/index.html\n" : url + "\n";

				// Card manager
				url = (String) (Console_DMOptions.this._dm.accessPreferences())
						.accessObject("customCardURL");
				// The card line is added after the dice line, giving at most two lines; a custom
				// card URL gets no trailing newline.
				msg = msg + ((url == null || url.isEmpty()) ? "http://" + ip.getHostAddress() + ":"
						+ Console_DMOptions.this._dm.getJettyPort() + "/cards/index.html\n" : url);

			} catch (UnknownHostException e) {
				// keep the empty defaults
			}

			JTextArea ta = new JTextArea(msg, 4, 40);

			JComponent da = D20LF.Pnl.labeled("Service URLS", ta);

			return da;

		}

		/**
		 * The check is selected from the live rules after the action's constructor has copied the
		 * stored enforceMapBounds preference into them, so it shows the saved setting.
		 */
		protected JComponent buildContent_MapBoundaries() {
			JCheckBox check = new ToggleEnforceMapBounds().wrapInCheck();
			check.setSelected(Console_DMOptions.this._dm.getAdditionalRules().getEnforceMapBoundaries());
			return check;
		}

		/**
		 * Toggle for enforceMapBounds; building it also pushes the stored value into the DM's live
		 * rules.
		 */
		private class ToggleEnforceMapBounds extends BasicPreferenceToggleAction {

			private ToggleEnforceMapBounds() {
				super(Console_DMOptions.this._dm, "Map boundaries limit movement",
						"enforceMapBounds");
				putValue(Action.SHORT_DESCRIPTION, "Map boundaries limit movement");

				Console_DMOptions.this._dm.getAdditionalRules()
						.setEnforceMapBoundaries(Console_DMOptions.this._dm.accessPreferences()
								.accessBoolean("enforceMapBounds"));
			}

		}

		/**
		 * Stores the source field's text as the maxClassLevel preference and saves; the event
		 * source must be a JTextField.
		 */
		private class SetCustomMaxClassLevel implements ActionListener {

			public final void actionPerformed(ActionEvent ae) {
				Console_DMOptions.this._dm.accessPreferences().assignObject("maxClassLevel",
						((JTextField) ae.getSource()).getText());
				Console_DMOptions.this._dm.savePreferences();
			}
		}

		/**
		 * Enter handler for the sheet URL field; the event source must be a JTextField or the cast
		 * throws.
		 */
		private class SetCustomSheetURL implements ActionListener {

			public final void actionPerformed(ActionEvent ae) {
				Console_DMOptions.this._dm.accessPreferences().assignObject(
						"customSheetURL",
						((JTextField) ae.getSource()).getText());
				Console_DMOptions.this._dm.savePreferences();
			}
		}

		private class SetCustomRollURL implements ActionListener {

			public final void actionPerformed(ActionEvent ae) {
				Console_DMOptions.this._dm.accessPreferences().assignObject(
						"customRollURL",
						((JTextField) ae.getSource()).getText());
				Console_DMOptions.this._dm.savePreferences();
			}
		}

		private class SetCustomCardURL implements ActionListener {

			public final void actionPerformed(ActionEvent ae) {
				Console_DMOptions.this._dm.accessPreferences().assignObject(
						"customCardURL",
						((JTextField) ae.getSource()).getText());
				Console_DMOptions.this._dm.savePreferences();
			}
		}

		/**
		 * Base for the combo handlers: the event source is cast to JComboBox and handed to
		 * doAction, so these listeners may only be attached to combos.
		 */
		private abstract class ToggleAction implements ActionListener {

			protected abstract void doAction(JComboBox combo);

			public final void actionPerformed(ActionEvent ae) {
				doAction((JComboBox) ae.getSource());
			}
		}

		private class ToggleMeasureUnitsAction extends ToggleAction {

			protected void doAction(JComboBox combo) {
				Console_DMOptions.this._dm.assignUnits((String) combo.getSelectedItem());
			}
		}

		private class ToggleCountDiagonalAction extends ToggleAction {

			protected void doAction(JComboBox combo) {
				// The constant is compared with equals on the string, so a null selection counts
				// as 1 and does not throw.
				Console_DMOptions.this._dm.assignCountDiagonalAsExtra("Diagonal counts as 1.5".equals(combo.getSelectedItem()));
			}
		}

		private class ToggleUnitResolution extends ToggleAction {

			protected void doAction(JComboBox combo) {
				Console_DMOptions.this._dm.assignUnitResolution((String) combo.getSelectedItem());
			}
		}

		/**
		 * Holder for the selected death rule's editor, created by buildContent_DeathRules and
		 * refilled by ToggleDeathRuleAction.
		 */
		private JComponent _areaDeathCondition;
		/**
		 * Holder for the selected critical damage rule's editor, created by
		 * buildContent_CriticalRules and refilled by ToggleCriticalDamageRuleAction.
		 */
		private JComponent _areaCriticalDamageRules;

		/**
		 * Offers a fixed set of critical damage rules; choosing one applies it, and editing the
		 * chosen rule's values applies it again through the Applier.
		 */
		private JComponent buildContent_CriticalRules() {
			CriticalDamageRule[] criticalRules = {
					new CriticalDamage_Fixed(),
					new CriticalDamage_Multiplier(),
					new CriticalDamage_Multiplier_Just_Dice(),
					new CriticalDamage_Ability(),
					new CriticalDamage_PercMax(),
					new CriticalDamage_PercReplace(),
			};

			// Each rule reports edits to its own values as a change event whose source is the
			// rule, and this re-applies that rule and saves.
			class Applier implements ChangeListener {
				public void stateChanged(ChangeEvent ce) {

					applyCriticalDamageRule((CriticalDamageRule) ce.getSource());
				}
			}

			Applier applier = new Applier();
			CriticalDamageRule criticalDamageRule = Console_DMOptions.this._dm.getAdditionalRules().getCriticalDamageRule();
			// Walks the array from the last index down to 0; a fresh rule equal to the DM's
			// current one is swapped for the current object, so its stored settings are kept and
			// the combo can select it, and every rule gets the shared applier.
			for (int i = criticalRules.length; i-- > 0;) {
				if (criticalRules[i].equals(criticalDamageRule))
					criticalRules[i] = criticalDamageRule;

				criticalRules[i].setListener(applier);
			}

			// The holder must exist before setSelectedItem below, because JComboBox fires its
			// action listeners on setSelectedItem and ToggleCriticalDamageRuleAction fills this
			// holder.
			this._areaCriticalDamageRules = LAF.Area.clear();
			JComboBox comboCritDamageRule = D20LF.Spcl.combo(criticalRules);
			comboCritDamageRule.addActionListener(new ToggleCriticalDamageRuleAction());
			// Selecting after the listener is attached runs the handler once now, which applies
			// and saves the current rule and puts its editor in the holder.
			comboCritDamageRule.setSelectedItem(criticalDamageRule);

			HTMLTooltip ttip = new HTMLTooltip();
			ttip.append("Critical Damage Rule = ");
			ttip.ulOn();
			ttip.li().append("Fixed").append(": add fixed value");
			ttip.li().append("Multiplier").append(": multiply damage by value");
			ttip.li().append("Multiply Dice").append(": multiply damage by value");
			ttip.li().append("Ability").append(": add ability modifier to rolled damage");
			ttip.li().append("%Max").append(": add percent (0 - 100) of damage in addition to rolled damage");
			ttip.li().append("%Replace").append(": use percentage of dice maximum (0 - 100) instead of damage rolled");
			ttip.ulOff();

			comboCritDamageRule.setToolTipText(ttip.conclude());
			// The combo is held at 70 pixels wide so the rule's editor takes the rest of the row.
			PanelFactory.fixWidth(comboCritDamageRule, 70);

			JComponent area = LAF.Area.clear(new BorderLayout(2, 0));
			area.add(comboCritDamageRule, BorderLayout.WEST);
			area.add(this._areaCriticalDamageRules, BorderLayout.CENTER);
			return area;
		}

		/**
		 * Builds a row with a check box bound to useAttributeOverrides and three tumbler fields
		 * laid out as first > second : third, the first starting at 10.
		 */
		private JComponent buildContent_ModifierOverridePanel() {
			JComponent area = LAF.Area.clear(new BorderLayout(2, 0));

			JTextField mid = D20LF.T.tumbler();
			mid.setText("10");

			Box hbox = Box.createHorizontalBox();

			hbox.add(Box.createHorizontalStrut(2));
			hbox.add(mid);
			hbox.add(Box.createHorizontalStrut(2));
			hbox.add(new JLabel(" > "));
			hbox.add(Box.createHorizontalStrut(2));
			hbox.add(D20LF.T.tumbler());
			hbox.add(Box.createHorizontalStrut(2));
			hbox.add(new JLabel(":"));
			hbox.add(Box.createHorizontalStrut(2));
			hbox.add(D20LF.T.tumbler());
			hbox.add(Box.createHorizontalStrut(2));
			hbox.add(new JLabel(new ImageIcon(D20LF.Icn.info(),
					"Defines the starting Attribute value and ratio of mod changes.")));

			Box vbox = Box.createVerticalBox();
			ToggleUseAttributeOverridesAction overrides = new ToggleUseAttributeOverridesAction();
			vbox.add(D20LF.Pnl.labeled(new JLabel("Use Attribute Overrides"), LAF.Check.common(overrides)));
			vbox.add(hbox);
			area.add(vbox);
			return area;
		}

		/**
		 * Offers the four death-condition rules and follows the same select, apply and editor-swap
		 * steps as the critical damage section.
		 */
		private JComponent buildContent_DeathRules() {
			DeathConditionRule[] deathRules = {
					new DeathCondition_Fixed(),
					new DeathCondition_Ability(),
					new DeathCondition_PercMax(),
					new DeathCondition_PercSaves()
			};

			class Applier implements ChangeListener {
				public void stateChanged(ChangeEvent ce) {
					applyDeathRule((DeathConditionRule) ce.getSource());
				}
			}

			Applier applier = new Applier();
			DeathConditionRule deathCondition = Console_DMOptions.this._dm.getAdditionalRules().getDeathCondition();
			// As in the critical rules: the equal fresh instance is replaced by the DM's current
			// rule so its values survive, and each rule gets the applier.
			for (int i = deathRules.length; i-- > 0;) {
				if (deathRules[i].equals(deathCondition))
					deathRules[i] = deathCondition;

				deathRules[i].setListener(applier);
			}

			// Created before setSelectedItem below, because that call fires ToggleDeathRuleAction,
			// which puts the selected rule's editor in this holder.
			this._areaDeathCondition = LAF.Area.clear();
			JComboBox comboDeathRule = D20LF.Spcl.combo(deathRules);
			comboDeathRule.addActionListener(new ToggleDeathRuleAction());
			// Firing here applies and saves the current death rule and shows its editor when the
			// section is built.
			comboDeathRule.setSelectedItem(deathCondition);

			HTMLTooltip ttip = new HTMLTooltip();
			ttip.append("Death occurs when HP = ");
			ttip.ulOn();
			ttip.li().append("-Value").append(": negative value (3.5 uses 10)");
			ttip.li().append("-Ability").append(": negative Ability (Pathfinder uses CON)");
			ttip.li().append("%Max").append(": negative value percent of Max HP (4E uses 50)");
			ttip.li().append("Saves").append(": negative value of Max HP (5e uses Max HP and Death Saves)");
			ttip.ulOff();

			comboDeathRule.setToolTipText(ttip.conclude());
			PanelFactory.fixWidth(comboDeathRule, 70);

			JComponent area = LAF.Area.clear(new BorderLayout(2, 0));
			area.add(comboDeathRule, BorderLayout.WEST);
			area.add(this._areaDeathCondition, BorderLayout.CENTER);
			return area;
		}

		@Override
		protected JComponent buildContent_AdditionalRules() {
			// The visible game system combo starts from the gameSystem preference;
			// ToggleGameSystemAction writes the choice back.
			JComboBox comboGameSystem = D20LF.Spcl.combo(Rules.getInstance().getAvailableGameSystems(Console_DMOptions.this._dm).toArray());
			comboGameSystem.setSelectedItem(Console_DMOptions.this._dm.accessPreferences()
					.accessObject("gameSystem"));
			comboGameSystem.addActionListener(new ToggleGameSystemAction());
			// Enabled and visible are set on purpose, unlike the hidden combos built below from
			// the same list.
			comboGameSystem.setEnabled(true);
			comboGameSystem.setVisible(true);

			// Choices are every Rules.PowerAttack value, with the DM's live setting selected.
			JComboBox comboPowerAttack = D20LF.Spcl.combo(Rules.PowerAttack.values());
			comboPowerAttack.setSelectedItem(Console_DMOptions.this._dm.getAdditionalRules().getPowerAttack());
			comboPowerAttack.addActionListener(new TogglePowerAttackAction());

			// hidden and disabled combos, not added to the panel
			JComboBox comboCharacterSheet = D20LF.Spcl
					.combo(Rules.getInstance().getAvailableGameSystems(Console_DMOptions.this._dm).toArray());
			comboCharacterSheet.setSelectedItem(Console_DMOptions.this._dm.getAdditionalRules().getGameSystem());
			comboCharacterSheet.addActionListener(new ToggleGameSystemAction());
			comboCharacterSheet.setEnabled(false);
			comboCharacterSheet.setVisible(false);

			JComboBox comboSaves = D20LF.Spcl.combo(Rules.getInstance().getAvailableGameSystems(Console_DMOptions.this._dm).toArray());
			comboSaves.setSelectedItem(Console_DMOptions.this._dm.getAdditionalRules().getGameSystem());
			comboSaves.addActionListener(new ToggleGameSystemAction());
			comboSaves.setEnabled(false);
			comboSaves.setVisible(false);

			JComboBox comboAttacks = D20LF.Spcl.combo(Rules.getInstance().getAvailableGameSystems(Console_DMOptions.this._dm).toArray());
			comboAttacks.setSelectedItem(Console_DMOptions.this._dm.getAdditionalRules().getGameSystem());
			comboAttacks.addActionListener(new ToggleGameSystemAction());
			comboAttacks.setEnabled(false);
			comboAttacks.setVisible(false);

			JComboBox comboSkills = D20LF.Spcl.combo(Rules.getInstance().getAvailableGameSystems(Console_DMOptions.this._dm).toArray());
			comboSkills.setSelectedItem(Console_DMOptions.this._dm.getAdditionalRules().getGameSystem());
			comboSkills.addActionListener(new ToggleGameSystemAction());
			comboSkills.setEnabled(false);
			comboSkills.setVisible(false);

			JComboBox comboSpellSlots = D20LF.Spcl.combo(Rules.getInstance().getAvailableGameSystems(Console_DMOptions.this._dm).toArray());
			comboSpellSlots.setSelectedItem(Console_DMOptions.this._dm.getAdditionalRules().getGameSystem());
			comboSpellSlots.addActionListener(new ToggleGameSystemAction());
			comboSpellSlots.setEnabled(false);
			comboSpellSlots.setVisible(false);

			JComboBox comboDeathSaves = D20LF.Spcl.combo(Rules.getInstance().getAvailableGameSystems(Console_DMOptions.this._dm).toArray());
			comboDeathSaves.setSelectedItem(Console_DMOptions.this._dm.getAdditionalRules().getGameSystem());
			comboDeathSaves.addActionListener(new ToggleGameSystemAction());
			comboDeathSaves.setEnabled(false);
			comboDeathSaves.setVisible(false);

			AbstractToggleAction[] toggles = new AbstractToggleAction[] { new ToggleUseDeathSavesAction(),
					new ToggleInspirationAction(), new ToggleForceBonusSpellsAction(),
					new ToggleUseSavesAsACAction() };

			// Each check box wraps one toggle action, and its state is then set from the matching
			// stored boolean; toggles is indexed in the order it was filled above.
			JCheckBox checkDeathSaves = LAF.Check.common(toggles[0]);
			checkDeathSaves.setSelected(
					Console_DMOptions.this._dm.accessPreferences().accessBoolean("useDeathSaves"));

			JCheckBox checkInspiration = LAF.Check.common(toggles[1]);
			checkInspiration.setSelected(
					Console_DMOptions.this._dm.accessPreferences().accessBoolean("useInspiration"));

			JCheckBox checkForceBonusSpells = LAF.Check.common(toggles[2]);
			checkForceBonusSpells.setSelected(
					Console_DMOptions.this._dm.accessPreferences().accessBoolean("forceBonusSpells"));

			JCheckBox checkUseSavesAsAC = LAF.Check.common(toggles[3]);
			checkUseSavesAsAC.setSelected(
					Console_DMOptions.this._dm.accessPreferences().accessBoolean("useSavesAsAC"));

			// @formatter:off
			final String[]  texts = new String[] { "* Game System is ", "Power Attack is", "Death condition is", "Show death saves ", "Show inspiration ", "Force bonus spells ", "Use saves as AC " };
			// texts and comps are paired by index, seven each; buildContent_DeathRules is called
			// here, and that call is what creates _areaDeathCondition.
			final JComponent[] comps = new JComponent[]{ comboGameSystem, comboPowerAttack, buildContent_DeathRules(), checkDeathSaves, checkInspiration, checkForceBonusSpells, checkUseSavesAsAC };
			// @formatter:on

			return D20LF.Pnl.labeled(texts, comps);
		}

		/**
		 * Binds every preference toggle to this DM; subclasses only pass a label and a preference
		 * key and override performAdditional.
		 */
		protected abstract class AbstractToggleAction extends BasicPreferenceToggleAction {
			protected AbstractToggleAction(String name, String preferenceKey) {
				super(Console_DMOptions.this._dm, name, preferenceKey);
			}
		}

		private class ToggleUseSavesAsACAction extends AbstractToggleAction {

			private ToggleUseSavesAsACAction() {
				super("Use saves as AC", "useSavesAsAC");
				putValue(Action.SHORT_DESCRIPTION, "Toggles use of Saving throws as Custom ACs");
			}

			/**
			 * The new state is stored under useSavesAsAC, copied into both rules objects, then
			 * saved, so the preferences and the game in progress agree.
			 */
			@Override
			protected void performAdditional(boolean on) {
				Console_DMOptions.this._dm.accessPreferences().assignObject("useSavesAsAC", on);
				Console_DMOptions.this._dm.accessPreferences().peekAdditonalRules().setUseSavesAsAC(on);
				Console_DMOptions.this._dm.getAdditionalRules().setUseSavesAsAC(on);
				Console_DMOptions.this._dm.savePreferences();
			}
		}

		private class ToggleInspirationAction extends AbstractToggleAction {

			private ToggleInspirationAction() {
				super("Use Inspiration", "useInspiration");
				putValue(Action.SHORT_DESCRIPTION, "Toggles whether to use inspiration.");
			}

			/**
			 * Same three-way update as the saves-as-AC toggle, for useInspiration.
			 */
			@Override
			protected void performAdditional(boolean on) {
				Console_DMOptions.this._dm.accessPreferences().assignObject("useInspiration", on);
				Console_DMOptions.this._dm.accessPreferences().peekAdditonalRules().setUseInspiration(on);
				Console_DMOptions.this._dm.getAdditionalRules().setUseInspiration(on);
				Console_DMOptions.this._dm.savePreferences();
			}
		}

		private class ToggleForceBonusSpellsAction extends AbstractToggleAction {

			private ToggleForceBonusSpellsAction() {
				super("Force Bonus Spells", "forceBonusSpells");
				putValue(Action.SHORT_DESCRIPTION, "Toggles whether to FORCE bonus spells.");
			}

			/**
			 * Same three-way update, for forceBonusSpells.
			 */
			@Override
			protected void performAdditional(boolean on) {
				Console_DMOptions.this._dm.accessPreferences().assignObject("forceBonusSpells", on);
				Console_DMOptions.this._dm.accessPreferences().peekAdditonalRules().setForceBonusSpells(on);
				Console_DMOptions.this._dm.getAdditionalRules().setForceBonusSpells(on);
				Console_DMOptions.this._dm.savePreferences();
			}
		}

		private class ToggleUseAttributeOverridesAction extends AbstractToggleAction {

			private ToggleUseAttributeOverridesAction() {
				super("Use Attribute Overrides", "useAttributeOverrides");
				putValue(Action.SHORT_DESCRIPTION, "Toggles the use of the attribute override rules.");
			}

			/**
			 * Only the preference is stored and saved; no rules object is changed here.
			 */
			@Override
			protected void performAdditional(boolean on) {
				Console_DMOptions.this._dm.accessPreferences().assignObject("useAttributeOverrides", on);
				Console_DMOptions.this._dm.savePreferences();
			}
		}

		private class ToggleUseDeathSavesAction extends AbstractToggleAction {

			private ToggleUseDeathSavesAction() {
				super("Use Death Saves", "useDeathSaves");
				putValue(Action.SHORT_DESCRIPTION, "Toggles whether to use death saves.");
			}

			/**
			 * Same three-way update, for useDeathSaves.
			 */
			@Override
			protected void performAdditional(boolean on) {
				Console_DMOptions.this._dm.accessPreferences().assignObject("useDeathSaves", on);
				Console_DMOptions.this._dm.accessPreferences().peekAdditonalRules().setUseDeathSaves(on);
				Console_DMOptions.this._dm.getAdditionalRules().setUseDeathSaves(on);
				Console_DMOptions.this._dm.savePreferences();
			}
		}

		/**
		 * The selected string is stored as gameSystem and set on both rules objects; after saving,
		 * the DM rebuilds its creature menu.
		 */
		private class ToggleGameSystemAction extends ToggleAction {
			protected void doAction(JComboBox combo) {
				String choice = (String) combo.getSelectedItem();
				Console_DMOptions.this._dm.accessPreferences().assignObject("gameSystem", choice);
				Console_DMOptions.this._dm.accessPreferences().peekAdditonalRules().setGameSystem(choice);
				Console_DMOptions.this._dm.getAdditionalRules().setGameSystem(choice);
				Console_DMOptions.this._dm.savePreferences();
				Console_DMOptions.this._dm.initializeCreatureMenu();
			}
		}

		/**
		 * Power attack has no key of its own here; it is set on the rules objects, and saving the
		 * preferences stores it through them.
		 */
		private class TogglePowerAttackAction extends ToggleAction {
			protected void doAction(JComboBox combo) {
				Rules.PowerAttack choice = (Rules.PowerAttack) combo.getSelectedItem();
				Console_DMOptions.this._dm.accessPreferences().peekAdditonalRules().setPowerAttack(choice);
				Console_DMOptions.this._dm.getAdditionalRules().setPowerAttack(choice);
				Console_DMOptions.this._dm.getAdditionalRules().setPowerAttack(choice);
				Console_DMOptions.this._dm.savePreferences();
			}
		}

		/**
		 * On the preferences' rules object the rule is both set and poked, while the live rules
		 * are only poked; then the preferences are saved and the choice is logged.
		 */
		private void applyDeathRule(DeathConditionRule choice) {
			LoggingManager.info(DMRulesOptions.class, "Applying death rule: " + choice);
			Console_DMOptions.this._dm.accessPreferences().peekAdditonalRules().setDeathCondition(choice);
			Console_DMOptions.this._dm.accessPreferences().peekAdditonalRules().pokeDeathCondition(choice);
			Console_DMOptions.this._dm.getAdditionalRules().pokeDeathCondition(choice);
			Console_DMOptions.this._dm.savePreferences();
		}

		/**
		 * Same steps as applyDeathRule, for the critical damage rule.
		 */
		private void applyCriticalDamageRule(CriticalDamageRule choice) {
			LoggingManager.info(DMRulesOptions.class, "Applying critical damage rule: " + choice);
			Console_DMOptions.this._dm.accessPreferences().peekAdditonalRules().setCriticalDamageRule(choice);
			Console_DMOptions.this._dm.accessPreferences().peekAdditonalRules().pokeCriticalDamageRule(choice);
			Console_DMOptions.this._dm.getAdditionalRules().pokeCriticalDamageRule(choice);
			Console_DMOptions.this._dm.savePreferences();
		}

		/**
		 * Applies the chosen death rule, then replaces the holder's content with that rule's own
		 * editor.
		 */
		private class ToggleDeathRuleAction extends ToggleAction {

			protected void doAction(JComboBox combo) {
				DeathConditionRule rule = ((DeathConditionRule) combo.getSelectedItem());

				applyDeathRule(rule);

				DMRulesOptions.this._areaDeathCondition.removeAll();
				DMRulesOptions.this._areaDeathCondition.add(rule.peekContent());
				// validate lays out the new child before repaint draws it; without it the swapped
				// editor may not appear until the next layout pass.
				DMRulesOptions.this._areaDeathCondition.validate();
				DMRulesOptions.this._areaDeathCondition.repaint();
			}

		}

		/**
		 * Applies the chosen critical damage rule and swaps its editor into the holder, like
		 * ToggleDeathRuleAction.
		 */
		private class ToggleCriticalDamageRuleAction extends ToggleAction {

			protected void doAction(JComboBox combo) {
				CriticalDamageRule rule = (CriticalDamageRule) combo.getSelectedItem();

				applyCriticalDamageRule(rule);

				DMRulesOptions.this._areaCriticalDamageRules.removeAll();
				DMRulesOptions.this._areaCriticalDamageRules.add(rule.peekContent());
				DMRulesOptions.this._areaCriticalDamageRules.validate();
				DMRulesOptions.this._areaCriticalDamageRules.repaint();
			}

		}
	}

}
