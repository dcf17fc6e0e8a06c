/*
 * Builds and runs the decision panel that applies a feature, treated as a spell cast, for a
 * caster. The constructor first fixes the feature's level from the source pool when one is set,
 * then calculates the feature unless opened for review. buildContent_Body calculates again and
 * lays out rows for name, level/cost, effect, save and targets, giving the DM an extra tooltip.
 * demandEffectDecisions opens one child decision per effect in progress, and callApply executes
 * the feature between a reset and a clear of the game log entry queue.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision;

import com.ralvavia.temp_extraction.feature.library.ui.TableUpdateRequiredListener;
import com.ralvavia.temp_extraction.feature.library.ui.decision.effect.DecisionVC_ApplyFeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.util.SerializablePair;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.ActorBannerView;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * Ui for applying a feature when casting the spell.
 */
@SuppressWarnings("serial")
public class DecisionVC_ApplyFeature extends DecisionVC_ParentApplyFeature implements TableUpdateRequiredListener
	{
	private JTextField _textName;
	
	private DecisionVC_ApplyFeature thisInstance = this;
	/**
	 * Same object handed to the superclass; the constructor changes the level of its behavior's
	 * feature in place.
	 */
	private FeatureBehaviorInProgress _inProgress;
	/**
	 * Routes clicks to UpdateDCAction; it is built with a null subject.
	 */
	protected final ButtonMimicAdapter _dcClicker;
	
	public DecisionVC_ApplyFeature(
			final AbstractApp app,
			final FeatureBehaviorInProgress inProgress,
			boolean review)
		{
		// The title joins owner and feature name, e.g. "Apply Bob feature: Fireball".
		super(
				"Apply " + inProgress.getOwner()  + " feature: " + inProgress.getBehavior().getFeature().getFeatureName(),
				app, inProgress, null, null, review);
		
		// With the verbose preference on, the message goes out at warn level, so it still appears
		// when the logger filters out info.
		if (app.accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
			lg.warn("[info] Applying feature " + inProgress.getBehavior().getFeature().getFeatureName() + " for " + inProgress.getOwner());
		} else {
			lg.info("Applying feature " + inProgress.getBehavior().getFeature().getFeatureName() + " for " + inProgress.getOwner());
		}
		this._inProgress = inProgress;

		_dcClicker = new ButtonMimicAdapter(null, new UpdateDCAction());

		// Without a source pool the feature keeps its own level. With one, three cases follow: a
		// positive cast-as level with a named class, a positive cast-as level with class "none",
		// and otherwise (cast-as level zero or below) the source link's level.
		if (this._inProgress.getSourcePool() != null) {
			
			// this means we have customized this spell and need to apply the level to override
			if (this._inProgress.getSourcePool().getCastAsLevel().intValue() > 0 && !this._inProgress.getSourcePool().getCastAsClass().equalsIgnoreCase("none")) {
				
				// case : cast this spell with the caster's effective level (ie automatically from class)
				if (this._inProgress.getSourcePool().isUseHigherLevel()) {
					
					// If the caster lacks the named class, the cast-as level is used.
					if (app.accessCreature(this._inProgress.getCasterUIN()).getTemplate().getClasses().hasClass(this._inProgress.getSourcePool().getCastAsClass())) {

						// Caster's level in the named class. Example: cast-as level 5 and class
						// level 7 gives 7; class level 3 gives 5.
						int level = app.accessCreature(this._inProgress.getCasterUIN()).getTemplate().getClasses().accessClass(this._inProgress.getSourcePool().getCastAsClass()).getLevel();
						
						if (level > this._inProgress.getSourcePool().getCastAsLevel().intValue()) {
							
							this._inProgress.getBehavior().getFeature().setLevel((byte) level);
						
						} else {
							
							// otherwise use what the SourcePool says
							this._inProgress.getBehavior().getFeature().setLevel((byte) this._inProgress.getSourcePool().getCastAsLevel().intValue());						
						}
						
					} else {
						// The caster lacks the named class, so the cast-as level is used.
						this._inProgress.getBehavior().getFeature().setLevel((byte) this._inProgress.getSourcePool().getCastAsLevel().intValue());
					}
				
				// case : cast spell with SourcePool level
				} else {
					
					// otherwise use what the SourcePool says
					this._inProgress.getBehavior().getFeature().setLevel((byte) this._inProgress.getSourcePool().getCastAsLevel().intValue());					
				}

			// case : cast a spell with the Creature's Level (rather than using some other class)
			} else if (this._inProgress.getSourcePool().getCastAsLevel().intValue() > 0 && this._inProgress.getSourcePool().getCastAsClass().equalsIgnoreCase("none")) {
				
				// Class "none" compares against the creature's overall template level instead of a
				// class level.
				if (this._inProgress.getSourcePool().isUseHigherLevel()) {
					
					// Example: template level 9 against cast-as level 6 gives 9; template level 4
					// gives 6.
					int level = app.accessCreature(this._inProgress.getCasterUIN()).getTemplate().getLevel();
					
					if (level > this._inProgress.getSourcePool().getCastAsLevel().intValue()) {
						
						// only override the level if the creature's level is higher
						this._inProgress.getBehavior().getFeature().setLevel((byte) level);
											
					} else {
					
						// otherwise use what the SourcePool says
						this._inProgress.getBehavior().getFeature().setLevel((byte) this._inProgress.getSourcePool().getCastAsLevel().intValue());					
					}
					
				} else {
				
					// otherwise use what the SourcePool says
					this._inProgress.getBehavior().getFeature().setLevel((byte) this._inProgress.getSourcePool().getCastAsLevel().intValue());				
					
				}
				
			} else {
				
				// Reached only when the cast-as level is zero or below, whatever the class.
				this._inProgress.getBehavior().getFeature().setLevel((byte) this._inProgress.getSourcePool().getSourceLink().getLevel());
				
			}
			
		} 
		
		// In review the constructor skips calculation, but buildContent_Body still calls
		// callCalculate.
		if (!review) {
			callCalculate();				
		}
		
		// Set after calculation and passed to the total-impact sub-body when the body is built.
		initialTargets = true;
		}
	
	/**
	 * Only the height, 250, is used when sizing the body; the width is worked out from the name.
	 */
	public static Dimension defineSize()
		{
		return new Dimension(300, 250);
		}

	@Override
	protected JComponent buildContent_Body()
		{
		JComponent areaNorth = PanelFactory.newClearPanel(new BorderLayout(0, 2));
		// Calculating here lets the description and cost reflect the current state each time the
		// body is built.
		callCalculate();
		
		String actionWord = accessFeatureInProgress().getActionWord();
		// Capitalises the first letter, e.g. "casts" becomes "Casts"; an empty action word would
		// throw here.
		actionWord = actionWord.substring(0, 1).toUpperCase() + actionWord.substring(1);
		JComponent ActorAndAction = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		ActorAndAction.add(new ActorBannerView(this.app, accessFeatureInProgress().getCasterUIN()));

		ActorAndAction.add(D20LF.L.labelCommon("  \"" + actionWord + "\"", 25));
		areaNorth.add(ActorAndAction, BorderLayout.NORTH);
		
		// Header order matches the order of the contents array passed to the labeled panel below.
		String[] headers = {"0. Name", "1. Level/Cost", "2. Effect", "3. Save", "4. Target(s)"};
		JComponent[] wests = new JComponent[headers.length];
		
		for(int i=0; i<headers.length; i++)
			{
			wests[i] = D20LF.L.labelCommon_Left(headers[i]);
			// A fixed 75 px width keeps the left labels aligned.
			PanelFactory.fixWidth(wests[i], 75);
			}
		
		description = D20LF.T.field(accessFeatureInProgress().getEffectDescription(false), 15);
		
		// check app instance, provide extra description for DM only
		if(this.accessApp() instanceof DM)
			{
			// The extended description (argument true) goes only into the DM's tooltip; other apps
			// see just the plain one.
			String descriptionPlus = accessFeatureInProgress().getEffectDescription(true);
			description.setToolTipText(descriptionPlus);
			}
		
		// An empty description marks the feature as "Inert" with cost 1, unless the source pool
		// lists a custom cost for a feature of the same name (compared ignoring case). When
		// several entries match, the last one wins.
		if (description.getText().isEmpty()) {
			description.setText("Inert");
			inProgress.getBehavior().getFeature().setCost(1);
			
			Feature f = accessFeatureInProgress().getBehavior().getFeature();
			if (inProgress.getSourcePool() != null && inProgress.getSourcePool().getCustomCost().size() > 0) {
				for (SerializablePair<Feature, Integer> p : inProgress.getSourcePool().getCustomCost()) {
					Feature nf = p.getFst();
					if (nf.getFeatureName().equalsIgnoreCase(f.getFeatureName())) {
						inProgress.getBehavior().getFeature().setCost(p.getSnd().intValue());
					}
				}
			}
			
		}

		
		description.setEditable(false);
		// The parent's clicker now reacts to clicks on the description field.
		this._clicker.setSubject(description);
		impact = new DecisionSubBody_TotalFeatureImpact(this,null,this.initialTargets);
		overcasting = new DecisionSubBody_Overcasting(this);
		_textName = D20LF.T.field(accessFeatureInProgress().getDisplayName(),18);
		_textName.setCaretPosition(0);
		
		// Wrap picture into box with the name:
		JComponent contentPane = PanelFactory.newClearPanel();
		
		contentPane.setLayout(new BoxLayout(contentPane,BoxLayout.LINE_AXIS));
		contentPane.add(_textName);
		// picLabel comes from the parent and sits to the right of the name field.
		contentPane.add(picLabel);
		
		savesEditor = new DecisionSubBody_Saves(this);
		JComponent[] contents = {contentPane, overcasting.buildCollapsedView(),description,
				savesEditor.buildCollapsedView(), impact.buildCollapsedView()};
		
		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 6));
		area.setBorder(D20LF.Brdr.padded(2));
		area.add(areaNorth, BorderLayout.NORTH);
		area.add(D20LF.Pnl.labeled(wests, contents), BorderLayout.CENTER);
		
		// Keep Sizing:
		int width = accessFeatureInProgress().getDisplayName().length() * (_textName.getFont().getSize()-5);
		if(width<400)
			width = 400;
		Dimension dSize = new Dimension(width,defineSize().height);
		area.setPreferredSize( dSize);
		return area;
		}
	
	@Override
	protected void demandEffectDecisions()
		{
		// Each effect in progress gets its own child decision, kept in effectDecisions and
		// demanded from the app one by one.
		List<FeatureEffectInProgress> effectInProgresseses = accessFeatureInProgress().getEffectInProgresses();
		for(FeatureEffectInProgress featureEffectInProgress : effectInProgresseses)
			{
			DecisionVC_ApplyFeatureEffect decision = new DecisionVC_ApplyFeatureEffect(
					this.accessApp(), featureEffectInProgress, this,null);
			this.effectDecisions.add(decision);
			this.accessApp().demandDecision(decision);
			}
		}

	@Override
	public void discard()
		{
		// Child decisions are discarded before the template is removed.
		discaredChilds();
		removeTemplateIfNeeded();
		}

	@Override
	protected void callCalculate()
		{
		// calculate is used for the first pass; callRecalculate delegates to recalculate on the
		// same manager.
		this.accessApp().accessFeatureBehaviorManager().calculate(accessFeatureInProgress());
		}
	
	@Override
	protected void callRecalculate()
		{
		this.accessApp().accessFeatureBehaviorManager().recalculate(accessFeatureInProgress());
		}
	
	@Override
	protected void callApply()
		{
		// Execution runs between a reset and a clear of the game log entry queue.
		this.app.accessGameLog().resetEntryQueue();		
		this.app.accessFeatureBehaviorManager().executeFeature(accessFeatureInProgress());
		this.app.accessGameLog().clearEntryQueue();
		}
	
	@Override
	public List<AbstractCreatureInPlay> accessTargets()
		{
		// Targets are looked up from the stored UINs on every call, so the current creature
		// objects are returned.
		return this.app.accessCreatures(accessFeatureInProgress().accessTargetsUINS());
		}
	
	@Override
	public void assignTargets(List<AbstractCreatureInPlay> targets)
		{
		this.accessFeatureInProgress().assignTargets(targets);
		}

	/**
	 * Table update notifications are ignored by this panel.
	 */
	@Override
	public void update(Object commonPool)
		{
		}

	private class UpdateDCAction implements ActionListener
		{
		@Override
		public void actionPerformed(ActionEvent ae)
			{
			// Only prints to standard output; the DC is not changed.
			System.out.println("we're going to edit the DC now!!");
			}
		}
	
	private static final Logger lg = Logger.getLogger(DecisionVC_ApplyFeature.class);	
}
