/*
 * Edit form for one special ability: a name field, remaining and total uses with a use-mode combo,
 * and a collapsed effect editor. The plus/minus tumblers write to the ability at once, while the
 * typed name, the typed use counts and the combo choice are copied in only by commit. The hammer
 * listener is attached to the name field and both use fields, so pressing Enter in them runs it.
 * showError passes a message to the blocker view through a short-lived task.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.lf.CanReplaceBody;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class EditSpecialAbilityView extends JComponent {
	private final BlockerView _blockable;
	private final SpecialAbility _ability;
	private final EditEffectProvider _provider;
	private final ActionListener _hammer;
	private JTextField _textName;
	private D20TextFieldWithTumbler _tumblerRemain;
	private D20TextFieldWithTumbler _tumblerTotal;
	private JComboBox _comboUseMode;
	private DecisionSubBody_EditEffect _subBodyEditEffect;
	private final CanReplaceBody _replacer;
	private final boolean _isWide;

	public EditSpecialAbilityView(BlockerView blockable,
			SpecialAbility ability, EditEffectProvider provider,
			ActionListener hammer, CanReplaceBody replacer, boolean wide) {
		this._blockable = blockable;
		this._provider = provider;
		this._ability = ability;
		this._hammer = hammer;
		this._replacer = replacer;
		this._isWide = wide;
		// The body is built last because buildContent_Body reads the ability, provider, replacer,
		// width flag and hammer assigned above.
		setLayout(new BorderLayout());
		add(buildContent_Body(), BorderLayout.CENTER);
	}

	public void showError(String msg) {
		if (null != msg) {
			new ErrorMsgTask(msg);
		}
	}

	/**
	 * BlockerControl task that carries the message to the blocker view with a block delay of 0.
	 * Its work is only a 2000 ms wait, and an interrupted wait is logged as a warning.
	 */
	private class ErrorMsgTask extends BlockerControl {
		private ErrorMsgTask(String msg) {
			super(ErrorMsgTask.class.getName(), msg, EditSpecialAbilityView.this._blockable,
					false);
			setBlockDelay(0);
			startThread();
		}

		@Override
		protected void work() {
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException ie) {
				LoggingManager.warn(ErrorMsgTask.class, "Sleep interrupted", ie);
			}
		}
	}

	protected JComponent buildContent_Body() {
		// labels and the contents array below are parallel, with row i pairing labels[i] with
		// contents[i], so both must keep the same order and length.
		String[] labels = {"name", "amount", "effect"};

		int FF = 20;
		JComponent[] wests = new JComponent[labels.length];
		for (int i = 0; i < labels.length; i++) {
			wests[i] = D20LF.L.labelCommon(labels[i]);
			// Every label is fixed at 75 pixels wide, so the three rows share one label column
			// width.
			com.lorbenix.jadvanced.panel.PanelFactory.fixWidth(wests[i], 75);
		}

		this._textName = D20LF.T.field(this._ability.getName(), 20);
		this._textName.addActionListener(this._hammer);

		// Only the effect sub-body's collapsed view goes into the form.
		this._subBodyEditEffect = new DecisionSubBody_EditEffect(
				this._provider, this._replacer, this._isWide);
		JComponent[] contents = {this._textName, buildContent_Uses(this._hammer),
				this._subBodyEditEffect.buildCollapsedView()};

		return D20LF.Pnl.labeled(wests, contents);
	}

	public JComponent declareInitialFocus() {
		return this._textName;
	}

	private JComponent buildContent_Uses(ActionListener hammer) {
		this._tumblerRemain = new D20TextFieldWithTumbler(
				Short.toString(this._ability.getUsesRemain()),
				new TumbleRemain());

		this._tumblerRemain.accessTextField().addActionListener(hammer);

		this._tumblerTotal = new D20TextFieldWithTumbler(
				Short.toString(this._ability.getUsesTotal()), new TumbleTotal());

		this._tumblerTotal.accessTextField().addActionListener(hammer);

		this._comboUseMode = D20LF.Spcl.combo(SpecialAbility.Uses.NAMES);
		// The stored use mode is used directly as a combo index, so it must follow the order of
		// SpecialAbility.Uses.NAMES.
		this._comboUseMode.setSelectedIndex(this._ability.getUseMode());

		JComponent box = Box.createHorizontalBox();
		box.add(this._tumblerRemain);
		box.add(D20LF.L.labelCommon(" / ", 14));
		box.add(this._tumblerTotal);

		JComponent area = com.lorbenix.jadvanced.panel.PanelFactory
				.newClearPanel(new BorderLayout(2, 0));
		area.add(box, BorderLayout.WEST);
		area.add(this._comboUseMode, BorderLayout.CENTER);
		return area;
	}

	/**
	 * Text that is not a valid short, including blank or out-of-range input, resets the field to
	 * the ability's current remaining uses and returns that value. No lower bound is applied.
	 */
	private short resolveUsesRemaining() {
		try {
			return Short.parseShort(this._tumblerRemain.accessTextField()
					.getText());
		} catch (NumberFormatException nfe) {
			short remain = this._ability.getUsesRemain();
			this._tumblerRemain.accessTextField().setText(
					Short.toString(remain));
			return remain;
		}
	}

	/**
	 * Same fallback as resolveUsesRemaining, but a parsed total below 1 is raised to 1, so "0" or
	 * "-3" gives 1; the field text is not changed in that case.
	 */
	private short resolveUsesTotal() {
		try {
			short total = Short.parseShort(this._tumblerTotal.accessTextField()
					.getText());
			if (total < 1) {
				total = 1;
			}
			return total;
		} catch (NumberFormatException nfe) {
			short total = this._ability.getUsesTotal();
			this._tumblerTotal.accessTextField().setText(Short.toString(total));
			return total;
		}
	}

	/**
	 * Applies the step straight to the ability, so 3 remaining with a delta of -1 stores 2, and
	 * then shows the stored value in the field.
	 */
	private class TumbleRemain implements D20TumblerListener {
		@Override
		public void recognizeTumblerDelta(int delta) {
			int value = EditSpecialAbilityView.this._ability.getUsesRemain() + delta;
			EditSpecialAbilityView.this._ability.setUsesRemain((short) value);
			EditSpecialAbilityView.this._tumblerRemain.accessTextField().setText(
					Short.toString(EditSpecialAbilityView.this._ability.getUsesRemain()));
		}
	}

	/**
	 * Like TumbleRemain, but the total is clamped to at least 1, so stepping down from 1 stays at
	 * 1.
	 */
	private class TumbleTotal implements D20TumblerListener {
		@Override
		public void recognizeTumblerDelta(int delta) {
			int value = EditSpecialAbilityView.this._ability.getUsesTotal() + delta;
			if (value < 1) {
				value = 1;
			}
			EditSpecialAbilityView.this._ability.setUsesTotal((short) value);
			EditSpecialAbilityView.this._tumblerTotal.accessTextField().setText(
					Short.toString(EditSpecialAbilityView.this._ability.getUsesTotal()));
		}
	}

	/**
	 * Copies the form into the ability: the trimmed name, the parsed remaining and total uses, and
	 * the combo index as the use mode. Remaining is written before total, and the two values are
	 * never compared with each other.
	 */
	public void commit() throws UserVisibleException, UserCancelledException {
		this._ability.setName(this._textName.getText().trim());
		this._ability.setUsesRemain(resolveUsesRemaining());
		this._ability.setUsesTotal(resolveUsesTotal());
		this._ability.setUseMode((short) this._comboUseMode.getSelectedIndex());
	}
}
