/*
 * Builds a panel seeded from a SkillOptionsMemory's values and turns whatever the widgets hold
 * back into a new SkillOptionsMemory. Callers can preset the bonus and dice, watch edits through
 * addOptionsListener, and then call buildMemory to read the result. A static map keyed by UIN
 * carries memories between views: saveMemory stores one and loadMemory seeds the next view.
 */
package com.calsatro.d20.common.creature.view.skill.declare;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actioncard.ActionCard;
import com.calsatro.d20.common.creature.skill.SkillOptionsMemory;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.DicePanel_Simple;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentListener;

/**
 * Edits the options of a skill use: bonus, extra dice, DC and the targeted, challenged, passive
 * and persistent flags. Nothing reaches a memory until buildMemory is called.
 */
public final class SkillOptionsMemoryView extends JComponent {

	/**
	 * Bonus and DC are both entered as text and start from the model's values.
	 */
	private D20TextFieldWithTumbler _tumblerBonus;
	private D20TextFieldWithTumbler _tumblerDC;
	private DicePanel_Simple _dice;
	private JCheckBox _checkTargeted, _checkChallenged, _checkPassive, _checkPersistent;

	/**
	 * The model is only read here; the view keeps no reference to it, so later edits never flow
	 * back into it.
	 */
	public SkillOptionsMemoryView(AbstractApp app, SkillOptionsMemory model) {
		buildContent(model);
	}

	private void buildContent(SkillOptionsMemory model) {
		JTextField textBonus = D20LF.T.tumbler();
		textBonus.setText(Integer.toString(model.getBonus()));
		_tumblerBonus = new D20TextFieldWithTumbler(textBonus, 1);

		JTextField textDC = D20LF.T.tumbler();
		textDC.setText(Integer.toString(model.getDC()));
		_tumblerDC = new D20TextFieldWithTumbler(textDC, 1);

		_dice = new DicePanel_Simple(model.getDice());

		_checkTargeted = D20LF.Bttn.check("Targeted");
		_checkTargeted.setSelected(model.isTargeted());
		_checkChallenged = D20LF.Bttn.check("Challenged");
		_checkChallenged.setSelected(model.isChallenged());
		_checkPassive = D20LF.Bttn.check("Passive");
		_checkPassive.setSelected(model.isPassive());
		_checkPersistent = D20LF.Bttn.check("Persistent");
		_checkPersistent.setSelected(model.isPersistent());

		// Top row: bonus, DC and dice, with a 2-pixel strut between each.
		JComponent line1 = Box.createHorizontalBox();
		line1.add(D20LF.Pnl.labeled("Bonus", _tumblerBonus));
		line1.add(Box.createHorizontalStrut(2));
		line1.add(D20LF.Pnl.labeled("DC", _tumblerDC));
		line1.add(Box.createHorizontalStrut(2));
		line1.add(_dice);

		// Bottom row: the four flags, in the same order buildMemory passes them.
		JComponent line2 = Box.createHorizontalBox();
		line2.add(_checkTargeted);
		line2.add(_checkChallenged);
		line2.add(_checkPassive);
		line2.add(_checkPersistent);

		// Zero rows with one column lets the grid take any number of rows, so the two lines stack
		// vertically 2 pixels apart.
		JComponent area = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
		area.setBorder(D20LF.Brdr.padded(2));
		area.add(PanelFactory.newHuggingPanelW(line1));
		area.add(PanelFactory.newHuggingPanelW(line2));

		setLayout(new BorderLayout());
		add(ActionCard.buildTitledArea("adjust", "actionLabel", "", area), BorderLayout.CENTER);
	}

	/**
	 * Only the displayed text changes; the value reaches a memory only when buildMemory is called.
	 */
	public void setBonus(int bonus) {
		_tumblerBonus.setText(Integer.toString(bonus));
	}

	/**
	 * The three parts are copied one by one, so 2d6+1 sets num 2, sides 6 and mod 1. A null dice
	 * throws NullPointerException.
	 */
	public void setDice(Dice dice) {
		_dice.updateNum(dice.getNum());
		_dice.updateSides(dice.getSides());
		_dice.updateMod(dice.getMod());
	}

	/**
	 * Returns the live check box, so a caller can read or change it directly.
	 */
	public JCheckBox accessTargeted() {
		return _checkTargeted;
	}

	/**
	 * Text edits reach the document listener, dice edits the change listener and flag toggles the
	 * item listener.
	 */
	public void addOptionsListener(DocumentListener textListener, ChangeListener diceListener, ItemListener flagListener) {
		// One document listener serves both fields, so telling bonus edits from DC edits needs the
		// event's document.
		_tumblerBonus.accessTextField().getDocument().addDocumentListener(textListener);
		_tumblerDC.accessTextField().getDocument().addDocumentListener(textListener);
		_dice.addChangeListener(diceListener);
		// One item listener is shared by all four flags.
		for (JCheckBox check : new JCheckBox[] { _checkTargeted, _checkChallenged, _checkPassive, _checkPersistent })
			check.addItemListener(flagListener);
	}

	/**
	 * Fields that are not whole numbers count as 0 (bonus) and 10 (DC).
	 */
	public SkillOptionsMemory buildMemory() {
		// The argument order is bonus, dice, DC, then targeted, challenged, passive and
		// persistent. For example, a blank DC field yields a DC of 10.
		return new SkillOptionsMemory(_tumblerBonus.resolveValue(0), _dice.resolveDice(), _tumblerDC.resolveValue(10),
				_checkTargeted.isSelected(), _checkChallenged.isSelected(), _checkPassive.isSelected(), _checkPersistent.isSelected());
	}

	///////////////////static///////////////////
	private static final Map<Long, SkillOptionsMemory> _memory = new HashMap<Long, SkillOptionsMemory>();

	/**
	 * A UIN that was never saved gets a fresh default memory, which is not stored.
	 */
	public static SkillOptionsMemory loadMemory(long UIN) {
		// The map is static, so every view shares it. The UIN is boxed to a Long key.
		SkillOptionsMemory memory = _memory.get(UIN);
		// A stored memory is returned as the same instance that was saved.
		return null != memory ? memory : new SkillOptionsMemory();
	}

	public static void saveMemory(long UIN, SkillOptionsMemory memory) {
		// Replaces any memory already saved under this UIN.
		_memory.put(UIN, memory);
	}
}
