/*
 * Prompts the user to use a feature behavior, or to review one already in progress, and applies it
 * on commit. buildUseFeature deep-copies a behavior into a new in-progress record, while the
 * public constructor wraps an existing record and marks the view as a review. buildContent_Body
 * lays out an actor banner above a name field, a collapsed behavior editor and a collapsed target
 * selector. commit checks the name, stores it and hands the record to the app's feature behavior
 * manager. The target methods read and write that same record's targets.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.ActorBannerView;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Prompts user for activation of a feature.
 *
 */
public class DecisionVC_UseFeature extends DecisionVC {

    private final AbstractApp app;

    private final String actionWord;

    private FeatureBehaviorInProgress inProgress;

    private JTextField _textName;

    /**
     * True only when the review constructor builds the view; the use path leaves it false.
     */
    private boolean isReview;

    private DecisionSubBody_EditFeatureBehavior subBodyEditBehavior;
    private DecisionSubBody_FeatureTargetSelector subBodySelectTargets;

    private DecisionVC_UseFeature(AbstractApp app, long ctrUIN, FeatureBehavior behavior, String title, String actionWord) {
        super(title);
        this.app = app;
        this.actionWord = actionWord;

        // Serialization deep-copies the behavior, so edits made through the behavior editor change
        // the copy and never the behavior passed in.
        FeatureBehavior toUse = (FeatureBehavior) ObjectLibrary.deepCloneUsingSerialization(behavior);
        this.inProgress = new FeatureBehaviorInProgress(ctrUIN, behavior.getName(), actionWord, toUse, app.accessRole());
    }

    public DecisionVC_UseFeature(AbstractApp app, FeatureBehaviorInProgress inProgress) {
        super("Review " + inProgress.getOwner() + " Effect");
        this.isReview = true;
        this.app = app;
        this.actionWord = inProgress.getActionWord();
        this.inProgress = inProgress;
    }

    public static DecisionVC_UseFeature buildUseFeature(AbstractApp app, long ctrUIN, FeatureBehavior behavior) {
        // For example, a behavior of type Spell gets the title "Use Spell", and "uses" heads the
        // first row.
        DecisionVC_UseFeature vc = new DecisionVC_UseFeature(app, ctrUIN, behavior, "Use " + behavior.getType(), "uses");
        return vc;
    }

    public static final Dimension defineSize() {
        return new Dimension(280, 160);
    }

    public boolean isReview() {
        return this.isReview;
    }

    protected final FeatureBehaviorInProgress getInProgress() {
        return this.inProgress;
    }

    protected JComponent buildContent_Body() {
        JComponent areaNorth = PanelFactory.newClearPanel(new BorderLayout(0, 2));
        areaNorth.add(new ActorBannerView(this.app, this.inProgress.getActorUIN()), "North");

        // The three headers pair by index with the three contents built below.
        String[] headers = {this.actionWord, "effect", "target"};
        JComponent[] wests = new JComponent[headers.length];
        for (int i = 0; i < headers.length; ++i) {
            wests[i] = D20LF.L.labelCommon(headers[i]);
            PanelFactory.fixWidth(wests[i], 50);
        }

        this.subBodyEditBehavior = new DecisionSubBody_EditFeatureBehavior(this, this, this.inProgress.getBehavior(), this.app);
        this.subBodySelectTargets = new DecisionSubBody_FeatureTargetSelector(this);

        this._textName = D20LF.T.field(this.inProgress.getDisplayName(), 18);
        this._textName.setCaretPosition(0);

        JComponent[] contents = {this._textName, this.subBodyEditBehavior.buildCollapsedView(), this.subBodySelectTargets.buildCollapsedView()};

        JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 6));
        area.setBorder(D20LF.Brdr.padded(2));

        area.add(areaNorth, "North");
        area.add(D20LF.Pnl.labeled(wests, contents), "Center");

        area.setPreferredSize(defineSize());

        return area;
    }

    public void initialize() {
    }

    public JComponent provideContent() {
        return null;
    }

    protected void recognizeTitlePressed() {
    }

    public void commit() throws UserVisibleException, UserCancelledException {
        String name = this._textName.getText().trim();
        // A blank or whitespace-only entry such as "  " trims to length 0, so focus returns to the
        // field and the commit stops before anything is applied.
        if (name.length() < 1) {
            this._textName.requestFocus();
            throw new UserVisibleException("Please enter a name");
        }

        // The checked name is stored before applying, so the manager receives the edited name.
        this.inProgress.setDisplayName(name);
        this.app.accessFeatureBehaviorManager().applyFeatureBehavior(this.inProgress);
    }

    public void recognizeDoubleClick() {
        // Double-clicking goes through the same commit path, including the name check.
        doClick_Commit();
    }

    public void cleanup() {
    }

    public AbstractApp accessApp() {
        return this.app;
    }

    /**
     * The raw list is passed on unchecked to the in-progress record.
     */
    public void assignTargets(List targets) {
        this.inProgress.assignTargets(targets);
    }

    /**
     * This never returns null and gives an empty list when no targets are assigned.
     */
    public List<AbstractCreatureInPlay> accessTargets() {
        if (this.inProgress.hasTargets()) {
            // A fresh copy is returned, so changes callers make to it do not reach the record's
            // own targets.
            return new ArrayList<>(this.inProgress.accessTargets(this.app));
        }
        return new ArrayList<>();
    }

}
