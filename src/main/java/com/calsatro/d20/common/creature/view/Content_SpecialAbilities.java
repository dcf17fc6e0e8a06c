/*
 * Shows a creature's special abilities in a list view that can dive into an add or edit sub-panel
 * inside a blockable context area. Adding and editing both go through ModifyContext, which builds
 * an EditSpecialAbilityView over one SpecialAbility. On OK it commits the view into that ability
 * and then stores the ability in the creature's special abilities. Edits work on a serialized deep
 * copy, so cancelling leaves the stored ability untouched. The _isEditing flag is set on entering
 * a sub-panel and cleared when the default list returns, and verifyAbleToCommit refuses while it
 * is set.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.creature.DecisionSubBody_EditEffect;
import com.calsatro.d20.common.console.creature.DecisionVC_UseSpecialAbility;
import com.calsatro.d20.common.console.creature.EditEffectProvider;
import com.calsatro.d20.common.console.creature.EditSpecialAbilityView;
import com.calsatro.d20.common.console.creature.SpecialAbilitiesView;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.decision.DiveInContext;
import com.calsatro.d20.common.decision.DivingContextPanelMVC;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;
import com.calsatro.d20.common.lf.BodyReplacer;
import com.calsatro.d20.common.lf.CanReplaceBody;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.SilentException;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;

public class Content_SpecialAbilities extends AbstractCreatureContent {
	private final AbstractApp _app;

	private final BlockerView _blockable;

	private final ContextView _area;

	private final SpecialAbilitiesView _view;

	private final long _actorUIN;

	/**
	 * True while an add or edit sub-panel is open, so a template commit cannot happen in the
	 * middle of an edit.
	 */
	private boolean _isEditing;

	public Content_SpecialAbilities(AbstractApp app, CreatureTemplate template, long actorUIN, boolean editable) {
		super(template, editable);
		_app = app;
		_actorUIN = actorUIN;

		_view = new SpecialAbilitiesView(app);
		_view.assignControl(new MCP());
		// Fills the view before the context area wraps it, so the first display already mirrors
		// the creature's abilities.
		refresh();

		_area = new ContextView();
		// Read-only content hides the console, which holds the only Add button.
		if (!editable)
			_area.hideConsole();

		// The same blocker is handed to every edit view as _blockable.
		_blockable = D20LF.Spcl.blocker(_area.buildView());

		setLayout(new BorderLayout(0, 0));

		add(_blockable, BorderLayout.CENTER);
		_isEditing = false;
	}

	private class ContextView extends DivingContextPanelMVC {

		@Override
		protected JComponent buildDefaultContent() {
			return _view;
		}

		@Override
		protected JComponent[] buildConsoleComponents() {
			return new JComponent[] { AbstractCreatureContent.reduceButton(LAF.Button.common(new AddAction())) };
		}

		/**
		 * Re-reads the list from the creature and clears the editing flag, so verifyAbleToCommit
		 * passes again once the list is back.
		 */
		@Override
		protected void updateDefaultContent() {
			refresh();
			_isEditing = false;
		}
	}

	private class AddAction extends AbstractAction {
		private AddAction() {
			super("Add");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {

			// Set before diving, so a commit attempted while the add panel is open is rejected.
			_isEditing = true;
			_area.diveIntoContext(new AddContext());
		}
	}

	/**
	 * Shared base for add and edit; subclasses decide only where the finished ability is stored.
	 */
	private abstract class ModifyContext extends DiveInContext implements CanReplaceBody {

		private final SpecialAbility _ability;

		private EditSpecialAbilityView _miniView;

		/**
		 * Outer holder whose single child is swapped between _areaDefault and a substituted body.
		 */
		private JComponent _area;

		private JComponent _areaDefault;

		protected ModifyContext(SpecialAbility ability) {
			_ability = ability;
		}

		@Override
		protected JComponent buildContent() {
			// The context passes itself as the CanReplaceBody, so the edit view can swap the panel
			// body through substituteBody and restoreBody.
			_miniView = new EditSpecialAbilityView(_blockable, _ability, new ContextProvider(), new NullHammer(), this, true);
			_areaDefault = PanelFactory.newClearPanel();

			_areaDefault.add(PanelFactory.newHuggingPanelS(_miniView), BorderLayout.CENTER);
			_areaDefault.add(buildStandardConsole(), BorderLayout.SOUTH);
			_areaDefault.setBorder(BorderFactory.createLoweredBevelBorder());

			assignFocusMonger(_miniView.declareInitialFocus());

			_area = PanelFactory.newClearPanel();
			_area.add(_areaDefault);
			return _area;
		}

		protected abstract void commit(SpecialAbility ability) throws UserVisibleException;

		@Override
		protected void recognizePressedOK() throws UserVisibleException {
			// The edit view's fields are written into _ability first, and only then does the
			// subclass store it; a user cancel during this is rethrown as a SilentException rather
			// than a visible error.
			try {
				_miniView.commit();
				commit(_ability);

			} catch (UserCancelledException uce) {
				throw new SilentException("canceled", uce);
			}
		}

		/**
		 * Replaces the holder's only child and revalidates, so the new body shows at once.
		 */
		private void assignArea(JComponent content) {
			_area.removeAll();
			_area.add(content);
			_area.validate();
			_area.repaint();
		}

		//
		// implements CanReplaceBody
		//

		@Override
		public void substituteBody(BodyReplacer content) {
			// The cast requires any body given here to be a DecisionSubBody_EditEffect, and demand
			// runs only after that body is on screen.
			assignArea(content.provideContent());
			((DecisionSubBody_EditEffect) content).demand();
		}

		@Override
		public void restoreBody() {
			assignArea(_areaDefault);
		}

		private class ContextProvider implements EditEffectProvider {

			@Override
			public AbstractApp accessApp() {
				return _app;
			}

			@Override
			public EffectModifiers copyEffectModifiers() {
				// The serialized deep copy lets the effect editor change modifiers without
				// touching the ability until assignEffectModifiers is called.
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
				// Replaces the whole effect with a fresh default rather than clearing the current
				// one.
				_ability.setEffect(SpellEffectTemplate.buildDefault());
			}

			@Override
			public JComponent provideContent() {
				// This provider offers no content or decision of its own: provideContent and
				// demand throw, and provideDecision returns null.
				throw new UnsupportedOperationException("whoops");
			}

			public void demand() {
				throw new UnsupportedOperationException("whoops");
			}

			@Override
			public DecisionVC provideDecision() {
				return null;
			}
		}

		private class NullHammer implements ActionListener {

			@Override
			public void actionPerformed(ActionEvent ae) {
			}

		}
	}

	private class EditContext extends ModifyContext {

		/**
		 * Captured before editing, so a renamed ability still replaces the old entry: renaming
		 * "Breath" to "Fire Breath" calls modifyAbility("Breath", ability).
		 */
		private final String _originalName;

		private EditContext(SpecialAbility ability) {
			super(ability);
			_originalName = ability.getName();
		}

		@Override
		protected void commit(SpecialAbility ability) throws UserVisibleException {
			accessCreature().getSpecialAbilities().modifyAbility(_originalName, ability);
		}
	}

	private class AddContext extends ModifyContext {
		private AddContext() {
			// Adding starts from a new empty ability, which becomes part of the creature only if
			// OK succeeds.
			super(new SpecialAbility());
		}

		@Override
		protected void commit(SpecialAbility ability) throws UserVisibleException {
			accessCreature().getSpecialAbilities().addAbility(ability);
		}
	}

	private class MCP implements SpecialAbilitiesView.SpecialAbilitiesController {
		@Override
		public void deleteSpecialAbility(AbstractApp app, SpecialAbility ability) {
			// Abilities are removed by name, and the list is re-read right after so the view
			// matches.
			accessCreature().getSpecialAbilities().deleteAbility(ability.getName());
			refresh();
		}

		@Override
		public void useSpecialAbility(AbstractApp app, SpecialAbility ability) {
			app.demandDecision(DecisionVC_UseSpecialAbility.buildSpecialAbility(app, _actorUIN, ability));
		}

		@Override
		public void editSpecialAbility(AbstractApp app, SpecialAbility ability) {
			_isEditing = true;
			// Edits in the sub-panel change only this copy; the creature keeps the original until
			// OK stores the copy through modifyAbility.
			ability = (SpecialAbility) ObjectLibrary.deepCloneUsingSerialization(ability);
			_area.diveIntoContext(new EditContext(ability));
		}

		@Override
		public boolean isSpecialAbilityEditable() {
			return isEditable();
		}
	}

	@Override
	public void refresh() {
		_view.mimicCreature(accessCreature().getSpecialAbilities());
	}

	@Override
	public void verifyAbleToCommit() throws UserVisibleException {
		if (_isEditing)
			throw new VerificationException("You are currently editing a Special Ability.  Please commit or cancel the edit and try again.");
	}

	@Override
	public void commit(CreatureTemplate template) {
		// The list comes from the view, not from the creature, so the template receives exactly
		// what the view resolves.
		template.setSpecialAbilities(_view.resolveAbilities());
	}

}
