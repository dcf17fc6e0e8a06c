/*
 * Builds the player client's options console as a tab strip with general, rules, theme, developer
 * and about pages. The rules page shows game settings as read-only labels. These labels are
 * created once, and updateOptions refills them from the client on activate() and whenever a rules
 * section is built. Three URL fields store their text under fixed preference keys, then save
 * preferences. This happens both when Enter is pressed in the field and when its OK button is
 * pressed.
 */
package com.calsatro.d20.pc.options;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20TextFieldWithOK;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.d20.common.options.BasicPreferenceToggleAction;
import com.calsatro.d20.common.options.Console_AbstractOptions;
import com.calsatro.d20.common.options.Console_OptionsContent_About;
import com.calsatro.d20.common.options.Console_OptionsContent_General;
import com.calsatro.d20.common.options.Console_OptionsContent_Rules;
import com.calsatro.d20.common.options.Console_OptionsContent_Theme;
import com.calsatro.d20.dm.options.Console_OptionsContent_Developer;
import com.calsatro.d20.pc.PC;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class Console_PCOptions extends Console_AbstractOptions {

	private final PC _pc;
	/**
	 * These labels start empty and are reused, so updateOptions changes their text in place
	 * instead of rebuilding the rules page.
	 */
	private final JLabel _labelUnits,_labelSegments,_labelCountExtra,_labelPowerAttack, _labelCharacterSheet, _labelSystemDice;

	public Console_PCOptions(PC pc) {
		_pc = pc;
		_labelUnits = D20LF.L.labelCommon_Left("");
		_labelSegments = D20LF.L.labelCommon_Left("");
		_labelCountExtra = D20LF.L.labelCommon_Left("");
		_labelPowerAttack = D20LF.L.labelCommon_Left("");
		_labelCharacterSheet = D20LF.L.labelCommon_Left("");
		_labelSystemDice = D20LF.L.labelCommon_Left("");
	}

	@Override
	public String getName() {
		return "Options";
	}

	/**
	 * The order of this array sets the tab order, left to right.
	 */
	protected JComponent buildContent_Initial() {
		TabbedStackContent[] content = {
				new PCGeneralOptions(),
				new PCRulesOptions(),
				new Console_OptionsContent_Theme(_pc),
				new Console_OptionsContent_Developer(_pc),
				new Console_OptionsContent_About()
		};
		JTabbedPane tabs = D20LF.Spcl.tabs();
		for (int i = 0; i < content.length; i++) {
			tabs.addTab(content[i].getName(), content[i].accessContent());
		}
		return tabs;
	}

	private class PCGeneralOptions extends Console_OptionsContent_General {

		private PCGeneralOptions() {
			super(_pc);
		}
		
	}
	
	private class PCRulesOptions extends Console_OptionsContent_Rules {

		private PCRulesOptions() {
			super(_pc);
		}
		
		@Override
		protected JComponent buildContent_UnitsAndMeasure() {
			// Refills the labels first, so the section never shows empty text when first laid out.
			updateOptions();

			JComponent area = Box.createHorizontalBox();
			area.add(D20LF.Pnl.labeled("Units are ", _labelUnits));
			area.add(D20LF.L.labelCommon(", "));
			area.add(_labelCountExtra);

			return PanelFactory.newHuggingPanelW(area);
		}
		
		protected JComponent buildContent_RulesOverrides() {
			updateOptions();

			JComponent area = Box.createHorizontalBox();
			area.add(D20LF.Pnl.labeled("System event dice are ", _labelSystemDice));

			return PanelFactory.newHuggingPanelW(area);
		}
		
		protected JComponent buildContent_CustomSheetURL() {
			// The stored preference is cast to String, so a non-String value under this key throws
			// ClassCastException. The field is given two save paths: Enter fires
			// SetCustomSheetURL, and the OK button fires OKAction. Both write the same key.
			final JTextField url = D20LF.T.field((String) (_pc.accessPreferences()).accessObject("customSheetURL"), D20LF.T.DEFAULT_FONT_SIZE);
			url.addActionListener(new SetCustomSheetURL());
			JComponent area = Box.createHorizontalBox();
			class OKAction extends AbstractAction {
				public void actionPerformed(ActionEvent ae) {
					_pc.accessPreferences().assignObject("customSheetURL", url.getText());
					_pc.savePreferences();
				}
			}
			area.add(D20LF.Pnl.labeled("Custom Sheet URL", new D20TextFieldWithOK(url, new OKAction())));
			
			return area;
		}
		
		protected JComponent buildContent_CustomRollerURL() {
			final JTextField url = D20LF.T.field((String) (_pc.accessPreferences()).accessObject("customRollURL"), D20LF.T.DEFAULT_FONT_SIZE);
			url.addActionListener(new SetCustomRollerURL());
			JComponent area = Box.createHorizontalBox();
			class OKAction extends AbstractAction {
				public void actionPerformed(ActionEvent ae) {
					_pc.accessPreferences().assignObject("customRollURL", url.getText());
					_pc.savePreferences();
				}
			}
			area.add(D20LF.Pnl.labeled("Custom Roller URL", new D20TextFieldWithOK(url, new OKAction())));
			
			return area;
		}
		
		protected JComponent buildContent_CustomCardsURL() {
			final JTextField url = D20LF.T.field((String) (_pc.accessPreferences()).accessObject("customCardURL"), D20LF.T.DEFAULT_FONT_SIZE);
			url.addActionListener(new SetCustomCardsURL());
			JComponent area = Box.createHorizontalBox();
			class OKAction extends AbstractAction {
				public void actionPerformed(ActionEvent ae) {
					_pc.accessPreferences().assignObject("customCardURL", url.getText());
					_pc.savePreferences();
				}
			}
			area.add(D20LF.Pnl.labeled("Custom Cards URL", new D20TextFieldWithOK(url, new OKAction())));
			
			return area;
		}
		
		/**
		 * Shows the roller and card addresses, one block each, separated by a blank line. The text
		 * area's content is not read back anywhere.
		 */
		protected JComponent buildContent_RPC() {
			String url = ""; //$NON-NLS-1$
			String msg = ""; //$NON-NLS-1$
			url = (String) (_pc.accessPreferences()).accessObject("customRollURL");
			msg = (url!=null&&!url.isEmpty())?url:"http://localhost:"+_pc.getJettyPort()+"/dice/dice/index.html"; //$NON-NLS-1$
			msg += "\n\n";
			url = (String) (_pc.accessPreferences()).accessObject("customCardURL");
			msg += (url!=null&&!url.isEmpty())?url:"http://localhost:"+_pc.getJettyPort()+"/cards/index.html"; //$NON-NLS-1$
			JComponent area = Box.createVerticalBox();
			JTextArea ta = new JTextArea(msg, 3, 40);
			area.add(ta);
			
			return area;
		}

		
		@Override
		protected JComponent buildContent_AdditionalRules() {
			return D20LF.Pnl.labeled("Power Attack is", _labelPowerAttack);
		}

		/**
		 * The player's own preference; the player's map pointer honours it.
		 */
		@Override
		protected JComponent buildContent_MapBoundaries() {
			// The toggle reads and writes the preference key enforceMapBounds.
			return new BasicPreferenceToggleAction(_pc, "Map boundaries limit movement", "enforceMapBounds") {
			}.wrapInCheck();
		}
		
	}

	/**
	 * Reads the text from whichever field fired the event, which here is always a JTextField.
	 */
	private class SetCustomSheetURL implements ActionListener {
		public final void actionPerformed(ActionEvent ae) {
			_pc.accessPreferences().assignObject("customSheetURL", ((JTextField) ae.getSource()).getText());
			_pc.savePreferences();
		}
	}
	
	private class SetCustomRollerURL implements ActionListener {
		public final void actionPerformed(ActionEvent ae) {
			_pc.accessPreferences().assignObject("customRollURL", ((JTextField) ae.getSource()).getText());
			_pc.savePreferences();
		}
	}
	
	private class SetCustomCardsURL implements ActionListener {
		public final void actionPerformed(ActionEvent ae) {
			_pc.accessPreferences().assignObject("customCardURL", ((JTextField) ae.getSource()).getText());
			_pc.savePreferences();
		}
	}
	
	@SuppressWarnings("boxing")
	private void updateOptions() {
		_labelUnits.setText(_pc.accessUnits());

		String segments = "2";

		// The label depends on the client's diagonal setting. When it is true the label reads
		// "Diagonal counts as 1.5"; otherwise it reads "Diagonal counts as 1".
		_labelCountExtra.setText(_pc.accessCountDiagonalAsExtra() ? "Diagonal counts as 1.5" : "Diagonal counts as 1");
		_labelPowerAttack.setText(_pc.getAdditionalRules().getPowerAttack().name);
		// The system dice label shows the gameSystemDice preference, cast to String.
		_labelSystemDice.setText((String) _pc.accessPreferences().accessObject("gameSystemDice"));
		
	}

	@Override
	public void activate() {
		updateOptions();
	}

	@Override
	public void reap() {
	}
}
