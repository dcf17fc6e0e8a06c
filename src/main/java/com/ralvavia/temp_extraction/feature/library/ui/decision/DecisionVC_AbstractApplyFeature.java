/*
 * Abstract base for decisions that apply a feature in progress to creatures. It holds the app, the
 * feature in progress and an optional effect in progress (null when the whole feature is decided),
 * plus an initialTargets flag. Subclasses supply the body, commit, and the target list accessors.
 * Sub-bodies such as DecisionSubBody_FeatureImpact read the app, the feature in progress and the
 * targets back through these accessors.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;

public abstract class DecisionVC_AbstractApplyFeature extends DecisionVC {

    protected final AbstractApp app;
    protected final FeatureBehaviorInProgress inProgress;
    /**
     * The effect this decision is about; null for a decision about the whole feature.
     */
    protected final FeatureEffectInProgress effectInProgress;
    /**
     * True while the decision works on the feature's initial targets rather than on the targets a
     * trigger picked.
     */
    protected boolean initialTargets = true;

    /**
     * Neither sub-body field is assigned in this class.
     */
    protected DecisionSubBody_EditFeatureBehavior subBodyEditBehavior;
    protected DecisionSubBody_FeatureImpact subBodyImpact;
    protected JTextField _textName;

    public DecisionVC_AbstractApplyFeature(String title,
                                           DM dm, FeatureBehaviorInProgress inProgress) {
        // Passes a null effect, which makes this a decision about the whole feature; the DM serves
        // as the AbstractApp.
        this(title, dm, inProgress, null);
    }

    public DecisionVC_AbstractApplyFeature(String title, AbstractApp app, FeatureBehaviorInProgress inProgress,
                                           FeatureEffectInProgress effectInProgress) {

        super(title);

        this.app = app;
        this.inProgress = inProgress;
        this.effectInProgress = effectInProgress;
    }

    public static Dimension defineSize() {
        // Returns a new 280 by 160 Dimension on each call, so callers may change it freely.
        return new Dimension(280, 160);
    }

    @Override
    protected abstract JComponent buildContent_Body();


    @Override
    public abstract void commit() throws UserVisibleException, UserCancelledException;

    @Override
    public void cleanup() {

    }

    public AbstractApp accessApp() {
        return this.app;
    }

    /**
     * Returns the same field as accessFeatureInProgress, under the spelling the sub-bodies call.
     */
    public FeatureBehaviorInProgress accessFeatureInPrgress() {
        return inProgress;
    }

    public FeatureBehaviorInProgress accessFeatureInProgress() {
        return inProgress;
    }

    public FeatureEffectInProgress accessEffectInProgress() {
        return effectInProgress;
    }

    public boolean isInitialTargets() {
        return initialTargets;
    }

    /**
     * DecisionSubBody_FeatureImpact copies this list into an array once, in its constructor.
     */
    public abstract List<AbstractCreatureInPlay> accessTargets();

    public abstract void assignTargets(List<AbstractCreatureInPlay> targets);

}
