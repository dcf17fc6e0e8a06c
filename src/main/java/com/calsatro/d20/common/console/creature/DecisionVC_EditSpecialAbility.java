/*
 * Dialog that lets the user correct a refused special ability and then retries adding or changing
 * it on the creature identified by the UIN. The two factories differ only in title and in whether
 * a from-name is kept. A null from-name makes commit add; otherwise commit modifies the ability
 * stored under that name. The dialog also acts as the effect provider for its editor view and
 * exposes the ability's own effect and modifiers, so edits land on the same ability object that
 * commit hands to the app.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;

import javax.swing.JComponent;

/**
 * Asks again for a special ability whose add or edit was refused (for example because its name
 * is already taken), showing why. Committing retries the add or the edit.
 */
public final class DecisionVC_EditSpecialAbility extends DecisionVC implements EditEffectProvider {
	private final AbstractApp _app;
	private final long _ctrUIN;
	private final SpecialAbility _ability;
	/**
	 * Name the ability had when the dialog opened; null marks an add.
	 */
	private final String _fromName;
	private final String _errorMessage;

	private EditSpecialAbilityView _view;

	private DecisionVC_EditSpecialAbility(AbstractApp app, long ctrUIN, SpecialAbility ability, String fromName, String errorMessage, String title) {
		super(title);
		_app = app;
		_ctrUIN = ctrUIN;
		_ability = ability;
		_fromName = fromName;
		_errorMessage = errorMessage;
	}

	/**
	 * Retries adding the ability to the creature.
	 */
	public static DecisionVC_EditSpecialAbility add(AbstractApp app, long ctrUIN, SpecialAbility ability, String errorMessage) {
		return new DecisionVC_EditSpecialAbility(app, ctrUIN, ability, null, errorMessage, "Add Special Ability");
	}

	/**
	 * Retries changing the creature's ability, which is stored under the ability's current name.
	 */
	public static DecisionVC_EditSpecialAbility edit(AbstractApp app, long ctrUIN, SpecialAbility ability, String errorMessage) {
		// Taken now, before the view can change the name, so the modify call still finds the
		// stored entry.
		return new DecisionVC_EditSpecialAbility(app, ctrUIN, ability, ability.getName(), errorMessage, "Edit Special Ability");
	}

	@Override
	protected JComponent buildContent_Body() {
		JComponent holder = PanelFactory.newClearPanel();
		BlockerView blocker = D20LF.Spcl.blocker(holder);

		_view = new EditSpecialAbilityView(blocker, _ability, this, useAsActionListener(), this, false);
		holder.add(_view, BorderLayout.CENTER);
		// The refusal reason is shown as soon as the body is built.
		_view.showError(_errorMessage);

		return blocker;
	}

	@Override
	protected JComponent declareInitialFocus() {
		return null != _view ? _view.declareInitialFocus() : null;
	}

	@Override
	public void commit() throws UserVisibleException, UserCancelledException {
		// Runs before the app call, so if the view's commit throws, the app is not called.
		_view.commit();
		if (null == _fromName)
			_app.addSpecialAbility(_ctrUIN, _ability);
		else
			_app.modifySpecialAbility(_ctrUIN, _fromName, _ability);
	}

	@Override
	public void cleanup() {
	}

	@Override
	public AbstractApp accessApp() {
		return _app;
	}

	@Override
	public EffectModifiers copyEffectModifiers() {
		// Deep copy by serialization, so the editor can change the copy without touching the
		// ability until assignEffectModifiers.
		return (EffectModifiers) ObjectLibrary.deepCloneUsingSerialization(_ability.getEffect().getEffectModifiers());
	}

	@Override
	public EffectModifiers accessEffectModifiers() {
		return _ability.getEffect().getEffectModifiers();
	}

	@Override
	public void assignEffectModifiers(EffectModifiers modifiers) {
		_ability.getEffect().setEffectModifiers(modifiers);
	}

	@Override
	public SpellEffectTemplate accessEffect() {
		return _ability.getEffect();
	}

	@Override
	public void resetEffect() {
		_ability.setEffect(SpellEffectTemplate.buildDefault());
	}
}
