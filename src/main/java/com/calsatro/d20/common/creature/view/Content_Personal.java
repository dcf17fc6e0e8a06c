/*
 * Shows a creature's special abilities in a list and lets the user add, edit, delete or use them.
 * The list sits in a diving context panel wrapped in a blocker. Add and edit each dive into a
 * sub-context that holds an editor for one ability, and pressing OK there stores that ability in
 * the creature from accessCreature(). The _isEditing flag is set when a sub-context opens and
 * cleared when the panel updates its default content, and verifyAbleToCommit refuses while it is
 * set. commit then copies the view's resolved abilities into the template it is given.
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
import javax.swing.JButton;
import javax.swing.JComponent;

public class Content_Personal extends AbstractCreatureContent {
	
	private final AbstractApp _app;
	private final BlockerView _blockable;
	private final ContextView _area;
	
	private final SpecialAbilitiesView _view;
	private final long _actorUIN;
	
	/**
	 * True from the moment Add or edit opens a sub-context until updateDefaultContent runs again.
	 */
	private boolean _isEditing;
	
	public Content_Personal(AbstractApp app, CreatureTemplate template, long actorUIN, boolean editable) {
		super(template, editable);
		
		_app=app;
		_actorUIN=actorUIN;
		
		_view=new SpecialAbilitiesView(app);
		_view.assignControl(new MCP());
		// Only _view has to exist here, since refresh does not touch _area or _blockable.
		refresh();
		
		//Build definite context area
		
		ContextView area=_area=new ContextView();
		// Hiding the console on read-only content removes the Add button.
		if (!editable)
			area.hideConsole();
		
		// The same blocker is passed to every ability editor built by ModifyContext.
		BlockerView blockable=_blockable=D20LF.Spcl.blocker(area.buildView());
		
		setLayout(new BorderLayout(0, 0));
		add(blockable, BorderLayout.CENTER);
		
		_isEditing=false;
	}
	
	private class ContextView extends DivingContextPanelMVC {

		@Override
		protected JComponent buildDefaultContent() {
			return _view;
		}

		@Override
		protected JComponent[] buildConsoleComponents() {
			JButton add=LAF.Button.common(new AddAction());
			return new JComponent[]{reduceButton(add)};
		}

		/**
		 * Runs when the panel shows the list again, so the list is reloaded and verifyAbleToCommit
		 * stops refusing.
		 */
		@Override
		protected void updateDefaultContent() {
			refresh();
			
			_isEditing=false;
		}
		
	}
	
	private class AddAction extends AbstractAction {

		private AddAction() {
			super("Add");
		}
		@Override
		public void actionPerformed(ActionEvent ae) {
			// The flag is set before diving, so a commit of the whole creature is refused while
			// the sub-context is open.
			_isEditing=true;
			_area.diveIntoContext(new AddContext());
		}
		
	}
	
	/**
	 * Holds the editor for one ability and swaps its body between the default editor and the
	 * bodies that the editor passes to substituteBody. Subclasses decide where the ability is
	 * stored on OK.
	 */
	private abstract class ModifyContext extends DiveInContext 
	implements CanReplaceBody
	{
		
		private final SpecialAbility _ability;
		private EditSpecialAbilityView _miniView;
		private JComponent _area;
		private JComponent _areaDefault;

		protected ModifyContext(SpecialAbility ability) {
			_ability=ability;
		}

		@Override
		protected JComponent buildContent() {
			// The editor gets the shared blocker, a provider backed by _ability, a listener that
			// ignores events, and this context as the body replacer.
			_miniView=new EditSpecialAbilityView(_blockable, _ability, new ContextProvider(), new NullHammer(), this, true);
			_areaDefault=PanelFactory.newClearPanel();
			_areaDefault.add(PanelFactory.newHuggingPanelS(_miniView), BorderLayout.CENTER);
			_areaDefault.add(buildStandardConsole(), BorderLayout.SOUTH);
			_areaDefault.setBorder(BorderFactory.createLoweredBevelBorder());
			assignFocusMonger(_miniView.declareInitialFocus());
			
			// The outer holder is what buildContent returns, so substituteBody and restoreBody can
			// swap its child without replacing the returned component.
			_area=PanelFactory.newClearPanel();
			_area.add(_areaDefault);
			return _area;
		}

		@Override
		protected void recognizePressedOK() throws UserVisibleException {
			// The editor's commit runs first, so if it throws, commit(_ability) is never reached
			// and nothing is stored.
			try{
				_miniView.commit();
				commit(_ability);
			}catch(UserCancelledException uce){
				// A cancel inside the editor becomes a SilentException that keeps the cause.
				throw new SilentException("canceled", uce);
			}
		}

		protected abstract void commit(SpecialAbility ability) throws UserVisibleException;

		/**
		 * Without validate and repaint, the new child would not be laid out or drawn after the
		 * swap.
		 */
		private void assignArea(JComponent content){
			_area.removeAll();
			_area.add(content);
			_area.validate();
			_area.repaint();
		}

		@Override
		public void substituteBody(BodyReplacer content) {
			assignArea(content.provideContent());
			
			// The body must be a DecisionSubBody_EditEffect, and demand() runs only after its
			// content is in place.
			DecisionSubBody_EditEffect demander=(DecisionSubBody_EditEffect)content;
			demander.demand();
		}

		@Override
		public void restoreBody() {
			assignArea(_areaDefault);
		}

		/**
		 * Reads and writes the effect of this context's _ability.
		 */
		private class ContextProvider implements EditEffectProvider{

			@Override
			public AbstractApp accessApp() {
				return _app;
			}

			@Override
			public EffectModifiers copyEffectModifiers() {
				// Gives a deep copy made by serialization, so changes to it reach the ability only
				// through assignEffectModifiers.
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

			/**
			 * This provider is never used as a body, so provideContent and demand always throw.
			 */
			@Override
			public JComponent provideContent() {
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
		
		/**
		 * Passed to the editor as a listener that does nothing with any event.
		 */
		private class NullHammer implements ActionListener {

			@Override
			public void actionPerformed(ActionEvent ae) {
				//Nothing
			}
			
		}
		
	}
	
	private class EditContext extends ModifyContext {
		
		/**
		 * Captured before any edit, so modifyAbility can find the stored entry even if the copy is
		 * renamed.
		 */
		private final String _originalName;

		private EditContext(SpecialAbility ability) {
			super(ability);
			
			_originalName=ability.getName();
		}

		@Override
		protected void commit(SpecialAbility ability) throws UserVisibleException {
			accessCreature().getSpecialAbilities().modifyAbility(_originalName, ability);
		}
		
	}
	
	private class AddContext extends ModifyContext {
		
		private AddContext() {
			// A blank ability that reaches the creature only through addAbility when OK is
			// pressed.
			super(new SpecialAbility());
		}

		@Override
		protected void commit(SpecialAbility ability)
				throws UserVisibleException {
			accessCreature().getSpecialAbilities().addAbility(ability);
		}
		
	}
	
	private class MCP implements SpecialAbilitiesView.SpecialAbilitiesController {

		@Override
		public void deleteSpecialAbility(AbstractApp app, SpecialAbility ability) {
			// Deletes by name, then reloads the list so the deleted row disappears.
			accessCreature().getSpecialAbilities().deleteAbility(ability.getName());
			refresh();
		}

		@Override
		public void useSpecialAbility(AbstractApp app, SpecialAbility ability) {
			// Hands the app a decision built for this content's actor and the chosen ability.
			app.demandDecision(DecisionVC_UseSpecialAbility.buildSpecialAbility(app, _actorUIN, ability));
		}

		@Override
		public void editSpecialAbility(AbstractApp app, SpecialAbility ability) {
			_isEditing=true;
			// Edits a serialized copy, so nothing changes in the listed ability unless OK stores
			// the copy.
			ability=(SpecialAbility) ObjectLibrary.deepCloneUsingSerialization(ability);
			_area.diveIntoContext(new EditContext(ability));
		}

		@Override
		public boolean isSpecialAbilityEditable() {
			// Edit controls in the list follow this content's own editable setting.
			return isEditable();
		}
		
	}
	
	@Override
	public void refresh() {
		final SpecialAbilitiesView view=_view;
		view.mimicCreature(accessCreature().getSpecialAbilities());
	}
	
	@Override
	public void verifyAbleToCommit() throws UserVisibleException {
		// Blocks the whole creature commit until the open add or edit is confirmed or cancelled.
		if (_isEditing)
			throw new VerificationException("You are currently editing a Special Ability.  Please commit or cancel the edit and try again.");
	}

	@Override
	public void commit(CreatureTemplate template) {
		// Takes the abilities from the view, not from the creature directly.
		template.setSpecialAbilities(_view.resolveAbilities());
	}

}
