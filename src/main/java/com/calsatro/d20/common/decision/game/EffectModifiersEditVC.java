/*
 * Builds a tabbed editor with six views over one EffectModifiers model. Each view becomes a tab in
 * array order and is loaded from the model once the tabs exist. conformTo replaces the model and
 * reloads every view. commit writes every view back into the current model. The ability and attack
 * tabs are inner classes that wrap each score modifier in an EffectScoreModifierVC.
 */
package com.calsatro.d20.common.decision.game;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.effect.EffectModifierAbilityScores;
import com.calsatro.d20.common.game.effect.EffectModifierAttack;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.view.CreateEffectView_ACModifiers;
import com.calsatro.d20.common.game.effect.view.CreateEffectView_Abstract;
import com.calsatro.d20.common.game.effect.view.CreateEffectView_AbstractModifiers;
import com.calsatro.d20.common.game.effect.view.CreateEffectView_HPModifiers;
import com.calsatro.d20.common.game.effect.view.CreateEffectView_SaveModifiers;
import com.calsatro.d20.common.game.effect.view.CreateEffectView_SkillModifiers;
import com.calsatro.d20.common.game.effect.view.EffectScoreModifierVC;
import com.lorbenix.jadvanced.mvc.AbstractMVC;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * Edits all modifiers of an effect in one tab per kind: abilities, attack, AC, saves, skills and
 * hit points. Edits reach the model only on commit.
 */
public class EffectModifiersEditVC extends AbstractMVC {
	private final AbstractApp<?> _app;
	private final boolean _wide;
	/**
	 * Not final because conformTo can replace it, and commit always writes into whichever model
	 * was set last.
	 */
	private EffectModifiers _model;
	private final CreateEffectView_Abstract[] _views;

	public EffectModifiersEditVC(AbstractApp<?> app, EffectModifiers model, boolean wide) {
		_app = app;
		_model = model;
		_wide = wide;
		// The array order is the tab order, because buildContent_Initial adds tabs by walking this
		// array.
		_views = new CreateEffectView_Abstract[] {
				new AbilityModifiers(),
				new AttackModifiers(),
				new CreateEffectView_ACModifiers(app),
				new CreateEffectView_SaveModifiers(),
				new CreateEffectView_SkillModifiers(app),
				new CreateEffectView_HPModifiers() };
	}

	@Override
	protected JComponent buildContent_Initial() {
		JTabbedPane tabs = D20LF.Spcl.tabs();
		// Each tab is titled by the view's formatName and holds the component that initialize
		// returns for this model and width flag.
		for (CreateEffectView_Abstract view : _views)
			tabs.addTab(view.formatName(), view.initialize(_app, _model, _wide));
		// Views that keep state apart from the model (the HP deltas) need it loaded once.
		for (CreateEffectView_Abstract view : _views)
			view.conformTo(_model);
		return tabs;
	}

	/**
	 * Loads the model into every tab; later commits write into this model.
	 */
	public void conformTo(EffectModifiers model) {
		// The field is set before the views are loaded, so a later commit targets this new model.
		_model = model;
		getView();
		for (CreateEffectView_Abstract view : _views)
			view.conformTo(model);
	}

	public void commit() {
		getView();
		for (CreateEffectView_Abstract view : _views)
			view.commit(_model);
	}

	public EffectModifiers peekModifiers() {
		return _model;
	}

	private static String[] abilityNames() {
		try {
			// Ability names come from the rules object by field name. Any exception yields an
			// empty array instead of failing the tab.
			return (String[]) Rules.getInstance().getFieldValue("Rules.Ability.FULL_NAMES");
		} catch (Exception e) {
			return new String[0];
		}
	}

	private static class AbilityModifiers extends CreateEffectView_AbstractModifiers {
		@Override
		public String formatName() {
			return "Ability";
		}

		@Override
		protected EffectScoreModifierVC[] declareVCs(EffectModifiers model) {
			EffectModifierAbilityScores abilities = model.getAbilityScoresModifiers();
			// One editor is built per ability score modifier, in the order that getMods returns.
			EffectScoreModifierVC[] vcs = new EffectScoreModifierVC[abilities.getMods().length];
			for (int i = 0; i < vcs.length; i++)
				vcs[i] = new EffectScoreModifierVC(abilities.getMods()[i]);
			return vcs;
		}

		@Override
		protected String[] declareNames() {
			return abilityNames();
		}

		@Override
		public void conformTo(EffectModifiers model) {
			EffectModifierAbilityScores abilities = model.getAbilityScoresModifiers();
			// Both lengths bound the loop, so only the shared prefix is loaded. For example, 6
			// editors and 5 modifiers load indices 0 to 4.
			for (int i = 0; i < _vcs.length && i < abilities.getMods().length; i++)
				_vcs[i].conformTo(abilities.getMods()[i]);
		}
	}

	private static class AttackModifiers extends CreateEffectView_AbstractModifiers {
		/**
		 * The order must match declareVCs and conformTo: index 0 is to-hit, 1 is damage and 2 is
		 * grapple.
		 */
		private static final String[] NAMES = { "To Hit", "Damage", "Grapple" };

		@Override
		public String formatName() {
			return "Attack";
		}

		@Override
		protected EffectScoreModifierVC[] declareVCs(EffectModifiers model) {
			EffectModifierAttack attack = model.getAttackModifiers();
			return new EffectScoreModifierVC[] {
					new EffectScoreModifierVC(attack.getToHitModifier()),
					new EffectScoreModifierVC(attack.getDamageModifier()),
					new EffectScoreModifierVC(attack.getGrappleModifier()) };
		}

		@Override
		protected String[] declareNames() {
			return NAMES;
		}

		@Override
		public void conformTo(EffectModifiers model) {
			EffectModifierAttack attack = model.getAttackModifiers();
			// The indices follow the order in which declareVCs created the three editors.
			_vcs[0].conformTo(attack.getToHitModifier());
			_vcs[1].conformTo(attack.getDamageModifier());
			_vcs[2].conformTo(attack.getGrappleModifier());
		}
	}
}
