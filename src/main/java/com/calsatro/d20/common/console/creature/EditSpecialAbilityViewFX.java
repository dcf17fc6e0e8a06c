/*
 * Swing editor for a SpecialAbility's name, remaining and total uses, use mode and effect. The
 * constructor stores its collaborators and builds one labeled body in which the effect row comes
 * from a DecisionSubBody_EditEffect. Tumbler steps write to the ability at once, while typed text,
 * the name and the combo choice reach it only when commit() is called. showError briefly blocks
 * the view through a self-starting background task.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.lf.BodyReplacer;
import com.calsatro.d20.common.lf.CanReplaceBody;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class EditSpecialAbilityViewFX extends JComponent implements CanReplaceBody
{
	private final BlockerView _blockable;
	private final SpecialAbility _ability;
	private final EditEffectProvider _provider;
	/**
	 * Added to the name field and both uses text fields, so Enter in any of them fires it.
	 */
	private final ActionListener _hammer;
	
	private JTextField _textName;
	private D20TextFieldWithTumbler _tumblerRemain, _tumblerTotal;
	private JComboBox _comboUseMode;

	private DecisionSubBody_EditEffect _subBodyEditEffect;

	private final CanReplaceBody _replacer;
	private final boolean _isWide;
	
	public EditSpecialAbilityViewFX(BlockerView blockable, SpecialAbility ability, EditEffectProvider provider, ActionListener hammer, CanReplaceBody replacer, boolean wide)
	{
		this._blockable = blockable;
		this._provider = provider;
		this._ability = ability;
		this._hammer = hammer;
		this._replacer = replacer;
		this._isWide = wide;
		setLayout(new BorderLayout());

		add(buildContent_Body(), BorderLayout.CENTER);
	}

	public void showError(String msg)
	{
		// Null messages are ignored; the task starts its own thread in its constructor, so
		// creating it is enough.
		if(null!=msg)
			new ErrorMsgTask(msg);
	}

	/**
	 * Both CanReplaceBody methods are empty here; the _replacer given to the constructor, not this
	 * view, is what the effect sub-body receives.
	 */
	@Override
	public void substituteBody(BodyReplacer content)
	{
		// Does nothing
	}

	@Override
	public void restoreBody()
	{
		// Does nothing
	}
	
	/**
	 * Blocks the view for a moment while showing the given message.
	 */
	private class ErrorMsgTask extends BlockerControl
{
		private ErrorMsgTask(String msg)
		{
			super(ErrorMsgTask.class.getName(), msg, _blockable, false);

			// The two-second sleep in work() is what holds the block, and with a zero delay it
			// starts without waiting.
			setBlockDelay(0);

			startThread();
		}

		@Override
		
		protected void work()
		{
			try
			{
				Thread.sleep(2000);
			}
			catch (InterruptedException ie)
			{
				// An interrupt is only logged, so the block simply ends early.
				LoggingManager.warn(ErrorMsgTask.class, "Sleep interrupted", ie);
			}
		}
	}

	protected JComponent buildContent_Body()
	{
		// The three labels pair by position with the three entries of contents below, so both
		// arrays must keep the same order.
		String[] labels = {"Name", "Uses", "Effect"};
		
		int FF = 20;

		JComponent[] wests = new JComponent[labels.length];
		for (int i = 0; i < labels.length; i++)
		{
			wests[i] = D20LF.L.labelCommon(labels[i]);
			PanelFactory.fixWidth(wests[i], 75);
		}

		_textName = D20LF.T.field(_ability.getName(), FF);
		_textName.addActionListener(_hammer);

		_subBodyEditEffect = new DecisionSubBody_EditEffect(_provider, _replacer, this._isWide, false);

		JComponent uses = buildContent_Uses(_hammer);
		
		JComponent[] contents = new JComponent[]
		                                       {
				_textName,
				uses,
				_subBodyEditEffect.buildCollapsedView()
		                                       };

		return D20LF.Pnl.labeled(wests, contents);
	}

	public JComponent declareInitialFocus()
	{
		return _textName;
	}
	

	private JComponent buildContent_Uses(ActionListener hammer)
	{
		_tumblerRemain = new D20TextFieldWithTumbler(Short.toString(_ability.getUsesRemain()), new TumbleRemain());
		_tumblerRemain.accessTextField().addActionListener(hammer);
		
		_tumblerTotal = new D20TextFieldWithTumbler(Short.toString(_ability.getUsesTotal()), new TumbleTotal());
		_tumblerTotal.accessTextField().addActionListener(hammer);

		_comboUseMode = D20LF.Spcl.combo(SpecialAbility.Uses.NAMES);
		// The stored use mode is used directly as an index into Uses.NAMES, and commit() writes
		// the selected index back.
		_comboUseMode.setSelectedIndex(_ability.getUseMode());
		
		// remaining / total
		JComponent box = Box.createHorizontalBox();
		box.add(_tumblerRemain);
		box.add(D20LF.L.labelCommon(" / ", 14));
		box.add(_tumblerTotal);
		
		JComponent area = PanelFactory.newClearPanel(new BorderLayout(2, 0));
		area.add(box, BorderLayout.WEST);
		area.add(_comboUseMode, BorderLayout.CENTER);
		return area;
	}

	private short resolveUsesRemaining()
	{
		try
		{
			// Remaining has no bounds check; text that fails to parse, such as "abc", is replaced
			// in the field by the stored value.
			return Short.parseShort(_tumblerRemain.accessTextField().getText());
		}
		catch(NumberFormatException nfe)
		{
			short remain = _ability.getUsesRemain();
			_tumblerRemain.accessTextField().setText(Short.toString(remain));
			return remain;
		}
	}
	
	private short resolveUsesTotal()
	{
		try
		{
			short total = Short.parseShort(_tumblerTotal.accessTextField().getText());
			
			
			// Typed totals are floored at 1, so "0" or "-3" commits 1.
			if(total < 1)
				total = 1;
			
			return total;
		}
		catch(NumberFormatException nfe)
		{
			// Unparsable text, including values outside short range such as "40000", falls back to
			// the stored total and is shown again.
			short total = _ability.getUsesTotal();
			_tumblerTotal.accessTextField().setText(Short.toString(total));
			return total;
		}
	}
	
	private class TumbleRemain implements D20TumblerListener
	{
		@Override
		public void recognizeTumblerDelta(int delta)
		{
			// The step is added to the stored value, not to the field text, so unsaved typing in
			// the field is overwritten; remaining has no lower bound and may go negative.
			int value = _ability.getUsesRemain()+delta;
			
			_ability.setUsesRemain( (short) value);
			_tumblerRemain.accessTextField().setText(Short.toString(_ability.getUsesRemain()));
		}
	}
	
	private class TumbleTotal implements D20TumblerListener
	{
		@Override
		public void recognizeTumblerDelta(int delta)
		{
			int value = _ability.getUsesTotal()+delta;
			
			// With a total of 1 and a delta of -1 the result 0 is raised back to 1.
			if(value < 1 )
				value = 1;
			
			_ability.setUsesTotal( (short) value);
			_tumblerTotal.accessTextField().setText(Short.toString(_ability.getUsesTotal()));
		}
	}

	/**
	 * Reads every widget in turn, trimming the name and resolving both counts, which may rewrite
	 * bad text in their fields.
	 */
	public void commit() throws UserVisibleException, UserCancelledException
	{
		_ability.setName(_textName.getText().trim());
		_ability.setUsesRemain(resolveUsesRemaining());
		_ability.setUsesTotal(resolveUsesTotal());
		_ability.setUseMode( (short) this._comboUseMode.getSelectedIndex());
	}
}
