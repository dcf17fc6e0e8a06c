/*
 * Runs the decision in which a creature uses a special ability or casts a spell, around one
 * SpecialAbilityInProgress. The body shows the actor banner and an editable display name, plus
 * collapsed sub-bodies for the effect and the targets. Both sub-bodies get this object as their
 * provider, and their reads and writes go straight to the in-progress effect and targets. commit
 * checks the name and hands the in-progress object to the app's useSpecialAbility.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.creature.SpecialAbilityInProgress;
import com.calsatro.d20.common.decision.ActorBannerView;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class DecisionVC_UseSpecialAbility extends DecisionVC implements EditEffectProvider {
	
	private final AbstractApp _app;
	private final SpecialAbilityInProgress _inProgress;
	
	private final String _actionWord;
		
	private JTextField _textName;
	private DecisionSubBody_EditEffect _subBodyEditEffect;
	private DecisionSubBody_SelectTargets _subBodySelectTargets;
	
	/**
	 * Builds a new in-progress record from the ability's name and effect and the app's role. Only
	 * the static builders call this constructor.
	 */
	private DecisionVC_UseSpecialAbility(AbstractApp app, long ctrUIN, SpecialAbility ability, String title, String actionWord) {
		super(title);

		_app = app;
		_actionWord = actionWord;
		_inProgress = new SpecialAbilityInProgress(ctrUIN,
				ability.getName(),
				actionWord,
				ability.getEffect(),
				app.accessRole());
	}

	/**
	 * Reviews an in-progress record that already exists, keeping its own action word rather than
	 * picking one here.
	 */
	public DecisionVC_UseSpecialAbility(AbstractApp app, SpecialAbilityInProgress inProgress)
	{
		super("Review " + inProgress.getOwner() + " Effect");

		_app = app;
		_actionWord = inProgress.getActionWord();
		_inProgress = inProgress;

	}

	public static DecisionVC_UseSpecialAbility buildSpecialAbility(AbstractApp app, long ctrUIN, SpecialAbility ability) {
		DecisionVC_UseSpecialAbility vc = new DecisionVC_UseSpecialAbility(app, ctrUIN, ability, "Use Special Ability", "uses");
		return vc;
	}

	/**
	 * The caster's UIN is resolved through the game. The spell is wrapped as a SpecialAbility and
	 * then also recorded on the in-progress record.
	 */
	public static DecisionVC_UseSpecialAbility buildSpellCast(AbstractApp app, SpellBeingCast spell) {
		DecisionVC_UseSpecialAbility vc = new DecisionVC_UseSpecialAbility(app,
				spell.accessCaster(app.accessGame()).getUIN(),
				new SpecialAbility(spell), "Cast Spell", "casts");
		vc._inProgress.setSpellBeingCast(spell);
		return vc;
	}
	
	protected final SpecialAbilityInProgress getInProgress() {
		return _inProgress;
	}

	public SpecialAbilityInProgress accessInProgress() {
		return _inProgress;
	}

	/**
	 * Records the save total a target already rolled against the effect, so the effect's impact
	 * uses it instead of rolling again.
	 */
	public void assignSave(long creatureUIN, int total) {
		_inProgress.getEffect().setSave(creatureUIN, total);
	}
	
	protected JComponent buildContent_Body() {
		JComponent areaNorth = PanelFactory.newClearPanel(new BorderLayout(0,2));
		areaNorth.add(new ActorBannerView(_app, _inProgress.getActorUIN()), BorderLayout.NORTH);
		
		// The row labels line up by index with the contents built below: the action word with the
		// name field, "effect" with the effect summary, and "target" with the target summary.
		String[] headers = new String[] { _actionWord, "effect", "target" };
		JComponent[] wests = new JComponent[headers.length];
		for (int i = 0; i < headers.length; i++) {
			wests[i] = D20LF.L.labelCommon(headers[i]);
			PanelFactory.fixWidth(wests[i], 75);
		}
		
		// This object serves as both the effect provider and the body replacer, and the narrow
		// layout is used.
		_subBodyEditEffect = new DecisionSubBody_EditEffect(this, this, false);
		_subBodySelectTargets = new DecisionSubBody_SelectTargets(this);

		_textName = D20LF.T.field(_inProgress.getDisplayName(), 18);
		// Moving the caret to 0 keeps the start of a long name visible.
		_textName.setCaretPosition(0);

		JComponent[] contents = new JComponent[] { _textName,
				_subBodyEditEffect.buildCollapsedView(),
				_subBodySelectTargets.buildCollapsedView() };
		
		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0,6));
		area.setBorder(D20LF.Brdr.padded(2));
		area.add(areaNorth, BorderLayout.NORTH);
		area.add(D20LF.Pnl.labeled(wests, contents), BorderLayout.CENTER);
		
		area.setPreferredSize(defineSize());

		return area;
	}

	/**
	 * The preferred size of the body area.
	 */
	public static final Dimension defineSize()
	{
		return new Dimension(280, 160);
	}
	
	public void initialize() {
		// do nothing
	}
	
	protected void recognizeTitlePressed() {
		// do nothing
	}
	
	/**
	 * The effect and targets have already been written by the sub-bodies through the provider
	 * methods, so only the name is checked and stored here. A blank name, after trimming, is
	 * refused before the app is called.
	 */
	public void commit() throws UserVisibleException, UserCancelledException {
		String name = _textName.getText().trim();
		
		if( name.length()<1 )
		{
			_textName.requestFocus();
			throw new UserVisibleException("Please enter a name");
		}
		
		_inProgress.setDisplayName(name);

		_app.useSpecialAbility(_inProgress);
	}

	/**
	 * A double click does the same thing as pressing the commit button.
	 */
	public void recognizeDoubleClick() {
		doClick_Commit();
	}

	public void cleanup() {
	}

    public JComponent provideContent() {
        return null;
    }

	public AbstractApp accessApp() {
		return _app;
	}
	
	/**
	 * Serialization cloning gives the editor a detached copy, so uncommitted edits never touch the
	 * in-progress effect.
	 */
	public EffectModifiers copyEffectModifiers() {
		return (EffectModifiers)ObjectLibrary.deepCloneUsingSerialization(_inProgress.getEffect().getEffectModifiers());
	}

	/**
	 * Returns the live modifiers, which the collapsed summary reads.
	 */
	public EffectModifiers accessEffectModifiers() {
		return _inProgress.getEffect().getEffectModifiers();
	}

	public void assignEffectModifiers(EffectModifiers modifiers) {
		_inProgress.getEffect().setEffectModifiers(modifiers);
	}

	public SpellEffectTemplate accessEffect() {
		return _inProgress.getEffect();
	}

	/**
	 * Replaces the whole template, so duration and save settings are reset along with the
	 * modifiers.
	 */
	public void resetEffect() {
		_inProgress.setEffect(SpellEffectTemplate.buildDefault());
	}

	public void assignTargets(List targets) {
		_inProgress.assignTargets(targets);
	}

	/**
	 * Returns an empty array rather than null when no targets have been assigned.
	 */
	public AbstractCreatureInPlay[] accessTargets() {
		AbstractCreatureInPlay[] creatures;
		if( _inProgress.hasTargets() )
		{
			creatures = _inProgress.accessTargets( _app );
		}
		else
		{
			creatures = new AbstractCreatureInPlay[0];
		}
		
		return creatures;
	}
}
