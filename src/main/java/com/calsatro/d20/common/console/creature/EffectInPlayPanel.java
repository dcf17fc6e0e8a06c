/*
 * Builds a tinted card for one effect. The header holds the effect's name, its rounds remaining
 * and an optional cancel button. Below it come the effect's detail text and, when an EffectControl
 * supplies targets, one row per target creature. Each target row shows the creature's portrait
 * button and name, plus an X that asks the control to drop only that target. The card is built
 * once in the constructor from the effect's state at that time, so it does not follow later
 * changes to the effect.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actioncard.ActorButton;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * Card for one effect: name and rounds remaining on top, then its modifiers and optional
 * per-target rows.
 */
public class EffectInPlayPanel extends D20TintPanel {

	private final AbstractApp _app;
	private final GenericEffectModel _effect;
	private final Action _cancelAction;
	/**
	 * Optional; null hides the target rows and their cancel buttons.
	 */
	private final EffectControl _perMiniControl;

	public EffectInPlayPanel(AbstractApp app, GenericEffectModel effect, Action cancelAction, EffectControl control) {
		super(38);

		this._app = app;
		this._effect = effect;
		this._cancelAction = cancelAction;
		this._perMiniControl = control;

		buildContent();
	}

	private void buildContent() {
		JComponent areaNorth = PanelFactory.newClearPanel();
		areaNorth.add(buildContent_Name(), BorderLayout.CENTER);

		// Without a cancel action the header gets no X button, so read-only views pass null.
		if (null != this._cancelAction)
			areaNorth.add(LAF.Button.miniXInWrapper(this._cancelAction), BorderLayout.EAST);

		JComponent box = Box.createVerticalBox();
		box.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));

		// Detail text is added only when it is non-null and non-empty, so an effect without detail
		// shows just its header.
		final String detail = this._effect.formatDetail(this._app);
		if (null != detail && detail.length() > 0) {
			final JTextArea textDetail = D20LF.T.info(detail, 14);
			textDetail.setEditable(false);
			box.add(textDetail);
		}

		// Target rows appear only when a control is given and it returns a non-null collection.
		if (null != this._perMiniControl) {
			final Collection<AbstractCreatureInPlay> targets = this._perMiniControl.defineEffectTargets(this._effect);
			if (null != targets)
				box.add(buildContent_Targets(targets));
		}

		setLayout(new BorderLayout());
		add(areaNorth, BorderLayout.NORTH);
		add(new D20LF.FixWidthPanel(box, 10), BorderLayout.SOUTH);
		setBorder(D20LF.Brdr.padded(2));
	}

	private JComponent buildContent_Targets(final Collection<AbstractCreatureInPlay> targets) {
		// One column with any number of rows and one-pixel gaps.
		JComponent area = PanelFactory.newClearPanel(new GridLayout(0, 1, 1, 1));
		area.setBorder(D20LF.Brdr.padded(2, 4, 2, 4));

		for (AbstractCreatureInPlay mini : targets)
			area.add(new TargetPanel(mini));

		return area;
	}

	private class TargetPanel extends JComponent implements ActorButton.RenderControl {

		private final AbstractCreatureInPlay _mini;

		private TargetPanel(final AbstractCreatureInPlay mini) {
			this._mini = mini;

			setLayout(new BorderLayout(2, 0));

			JLabel labelName = D20LF.L.labelCommon(mini.getName(), SwingConstants.LEFT, 18);
			// The portrait button is sized to the label's preferred height, giving a square that
			// matches the row height.
			final int h = labelName.getPreferredSize().height;

			// This row is the button's render control, so it supplies the button's color, image,
			// tooltip and click handling.
			ActorButton actorButton = new ActorButton(_app, this);
			actorButton.setPreferredSize(new Dimension(h, h));
			add(actorButton, BorderLayout.WEST);
			add(labelName, BorderLayout.CENTER);
			// Each row gets its own X, separate from the header's cancel action.
			add(LAF.Button.miniXInWrapper(new CancelTargetAction()), BorderLayout.EAST);
		}

		@Override
		public Color defineColor() {
			return CreatureReference.defineColor(_mini.getTemplate());
		}

		@Override
		public Image defineImage() {
			return CreatureReference.img(_app.accessImageProvider(), _mini.getTemplate());
		}

		@Override
		public void recognizeClick() {
			_app.recognizeDemand(this._mini);
		}

		@Override
		public String defineTooltip(AbstractApp app) {
			return this._mini.declareTooltip(app);
		}

		/**
		 * Removes only this creature from the effect's targets; the effect and the other targets
		 * remain.
		 */
		private class CancelTargetAction extends AbstractAction {
			private CancelTargetAction() {
				putValue(SHORT_DESCRIPTION, "Cancel " + _mini.getName() + " as a target of this Effect.  The Effect itself and any other targets will remain");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Uses the outer panel's control; these rows are only built when that control is
				// non-null.
				_perMiniControl.cancelEffectTarget(_effect, _mini);
			}
		}
	}

	private JComponent buildContent_Name() {
		// Turns the unlimited flag and the remaining rounds into the text shown at the header's
		// right.
		String remaining = D20LF.formatRoundsRemaining(this._effect.isUnlimited(), this._effect.getRoundsRemaining());

		JComponent area = new D20LF.FixWidthPanel(10);
		area.add(D20LF.F.goBold(D20LF.L.labelCommon(this._effect.getName(), SwingConstants.LEFT, 24)), BorderLayout.CENTER);
		area.add(D20LF.L.labelCommon(remaining, SwingConstants.LEFT, 18), BorderLayout.EAST);
		return area;
	}

	/**
	 * Callback for views that manage targets one creature at a time. defineEffectTargets may return
	 * null to hide the target list.
	 */
	public interface EffectControl {
		/**
		 * Returning null hides the list, while an empty collection still adds an empty, padded
		 * target area.
		 */
		Collection<AbstractCreatureInPlay> defineEffectTargets(final GenericEffectModel effect);

		void cancelEffectTarget(final GenericEffectModel effect, AbstractCreatureInPlay target);
	}
}
