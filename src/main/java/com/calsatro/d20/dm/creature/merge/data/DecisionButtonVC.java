package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * The button between two merge columns. It shows the op its side currently plays and bumps the
 * operator's op when clicked.
 */
public abstract class DecisionButtonVC extends D20AbstractMVC {

	/**
	 * Owner of the op a pair of buttons shows.
	 */
	public interface Operator {
		MergeOp activeOp();

		boolean allowMerge();

		void bumpActiveOp();
	}

	/**
	 * The buttons of one row (or of the header), refreshed together.
	 */
	public static final class Bundle {
		private final DecisionButtonVC[] _vcs;

		public Bundle(DecisionButtonVC... vcs) {
			_vcs = vcs;
		}

		public void updateIcons() {
			for (DecisionButtonVC vc : _vcs)
				vc.updateIcon();
		}
	}

	private JButton _button;

	/**
	 * The op to show on this side, or null for a blank button.
	 */
	protected abstract MergeOp determineOpToShow(boolean allowMerge);

	protected abstract Operator peekOperator();

	protected boolean isButtonEnabled() {
		return true;
	}

	private class BumpAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent ae) {
			peekOperator().bumpActiveOp();
			updateIcon();
		}
	}

	@Override
	protected JComponent buildContent_Initial() {
		_button = new JButton(new BumpAction());
		_button.setBorder(D20LF.Brdr.padded(4));
		_button.setContentAreaFilled(false);
		_button.setFocusable(false);
		Dimension size = TriColumnLayoutArea.buildEquals().getPreferredSize();
		_button.setPreferredSize(size);
		updateIcon();
		return _button;
	}

	final void updateIcon() {
		if (null == _button)
			return;

		Operator operator = peekOperator();
		MergeOp op = determineOpToShow(operator.allowMerge());
		_button.setIcon(null == op ? null : op.peekIcon());
		_button.setEnabled(isButtonEnabled());
		_button.setToolTipText("Now: " + operator.activeOp() + " (click to change)");
	}
}
