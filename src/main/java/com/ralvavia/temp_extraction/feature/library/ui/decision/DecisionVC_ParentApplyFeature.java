/*
 * Provides an abstract Swing decision view for applying a feature behavior. It owns the child
 * effect decisions, the impact, overcasting and saves sub-bodies, and the console buttons. The
 * Expand button switches between asking the subclass for child effect decisions and committing
 * those children, while Commit All commits the children and then fires the commit click. changed
 * is called by the feature editor that DemandAction opens and by the saves editor, and it queues a
 * recalculation and refresh on the Swing thread. Subclasses supply demandEffectDecisions and the
 * calculate, recalculate and apply steps.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision;

import com.ralvavia.temp_extraction.feature.library.ui.decision.effect.DecisionVC_ApplyFeatureEffect;
import com.ralvavia.temp_extraction.feature.library.ui.fx.ObjectUpdateListener;
import com.ralvavia.temp_extraction.feature.library.ui.fx.elements.WebViewWindow;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.panel.AbstractWorkflowEditorWindow;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.panel.FeatureEditorWindow;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.lf.BodyReplacer;
import com.calsatro.d20.common.map.template.MapInstrument_Template;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public abstract class DecisionVC_ParentApplyFeature extends DecisionVC_AbstractApplyFeature implements ObjectUpdateListener<FeatureBehavior> {
    protected final FeatureEffectTrigger trigger;
    /**
     * Routes its clicks to DemandAction, which opens the feature editor window.
     */
    protected final ButtonMimicAdapter _clicker;
    /**
     * Holds the open child effect decisions. A non-empty list means the view is expanded.
     * commitChilds, discaredChilds and removeChild are what empty it.
     */
    protected List<DecisionVC_ApplyFeatureEffect> effectDecisions;
    protected DecisionSubBody_TotalFeatureImpact impact;
    protected DecisionSubBody_Overcasting overcasting;
    protected DecisionSubBody_Saves savesEditor;
    protected JTextField description;
    protected JTextField dc;
    protected AbstractWorkflowEditorWindow abstractWorkflowEditorWindow;
    protected JLabel picLabel = new JLabel(new ImageIcon(D20LF.Icn.info()));
    private JButton _buttonCommitAll;
    private JButton _buttonExpand;
    /**
     * Lets the editor-building lambda pass this object as the editor's update listener.
     */
    private DecisionVC_ParentApplyFeature thisInstance = this;
    /**
     * Set on the Swing event thread while an editor is being opened or is open.
     */
    private boolean editorOpening;

    public DecisionVC_ParentApplyFeature(String title, AbstractApp dm, FeatureBehaviorInProgress inProgress, FeatureEffectInProgress effectInProgress, FeatureEffectTrigger trigger, boolean review) {
        super(title, dm, inProgress, effectInProgress);
        this._clicker = new ButtonMimicAdapter(null, new DecisionVC_ParentApplyFeature.DemandAction());
        this.trigger = trigger;
        this.effectDecisions = new ArrayList<>();
        if (inProgress.getBehavior().getFeatureUsage().isTemplate() && review) {
            // Re-place the feature's templates on the map silently for review
            MapInstrument_Template _instrument = new MapInstrument_Template(this.app, this.app.getTemplateCommands());
            // Set before any template is created, so every placement made in the loop below is
            // silent.
            _instrument.setSilentPlacing(true);
            this.app.accessMapConsoleView().assignInstrument(_instrument);

            for (MapTemplate template : inProgress.getTemplates()) {
                _instrument.accessCommands().createTemplate(template);
            }

            this.app.accessMapConsoleView().dismissCurrentInstrument(_instrument);
        }

        // A click on the info icon opens the description window for the feature given to the
        // constructor.
        this.picLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                DecisionVC_ParentApplyFeature.this.runInfoWindow(inProgress);
            }
        });
    }

    /**
     * The window is built through JFXThread.runSafe because it is a JavaFX window, while the mouse
     * click arrives on the Swing event thread.
     */
    private void runInfoWindow(final FeatureBehaviorInProgress inProgress) {
        JFXThread.runSafe(() -> {
            WebViewWindow info = new WebViewWindow(inProgress.getBehavior().getFeatureUsage().getDescription());
            info.setTitle(inProgress.getName());
            info.show();
        });
    }

    /**
     * reExpand is read before commitChilds empties the list. For example, with two children open,
     * both are committed, the list becomes empty, and expandLogic then asks for fresh child
     * decisions that match the recalculated feature.
     */
    public void changed(FeatureBehavior behavior) {
        SwingUtilities.invokeLater(() -> {
            boolean reExpand = !this.effectDecisions.isEmpty();
            this.commitChilds();
            this.callRecalculate();
            if (this.savesEditor != null) {
                this.savesEditor.accessCollapsedView();
            }
            this.description.setText(this.inProgress.getEffectDescription(false));
            // The detailed description appears as a tooltip only when the app is a DM instance.
            if (this.accessApp() instanceof DM) {
                this.description.setToolTipText(this.inProgress.getEffectDescription(true));
            }

            this.update();
            if (reExpand) {
                this.expandLogic();
            }

        });
    }

    /**
     * Commit All and Expand stay disabled while another body is shown, and restoreBody enables
     * them again.
     */
    public void substituteBody(BodyReplacer content) {
        super.substituteBody(content);
        this._buttonCommitAll.setEnabled(false);
        this._buttonExpand.setEnabled(false);
    }

    public void restoreBody() {
        super.restoreBody();
        this._buttonCommitAll.setEnabled(true);
        this._buttonExpand.setEnabled(true);
    }

    public void setExpandEnabled(boolean value) {
        this._buttonExpand.setEnabled(value);
    }

    /**
     * Switches the hidden plain commit button together with Commit All, so whichever one is
     * visible follows the same state.
     */
    public void setCommitButtonEnabled(boolean value) {
        this._buttonCommitAll.setEnabled(value);
        this._buttonCommit.setEnabled(value);
    }

    /**
     * Hides the inherited commit button and adds Commit All and Expand next to it.
     */
    protected JComponent buildContent_Console() {
        JPanel area = (JPanel)super.buildContent_Console();
        this._buttonCommit.setVisible(false);
        this._buttonCommitAll = LAF.Button.okAll(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                DecisionVC_ParentApplyFeature.this.commitAll_Logic();
            }
        });
        this._buttonExpand = LAF.Button.expand(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                DecisionVC_ParentApplyFeature.this.expandLogic();
            }
        });
        area.add(this._buttonCommitAll);
        area.add(this._buttonExpand);
        return area;
    }

    /**
     * When collapsed, it asks for child decisions and shows the plain commit button, disabled
     * until removeChild sees the last child leave. When expanded, it commits every child and
     * brings Commit All back.
     */
    private void expandLogic() {
        if (this.effectDecisions.size() == 0) {
            this.demandEffectDecisions();
            this._buttonCommit.setVisible(true);
            this._buttonCommit.setEnabled(false);
            this._buttonCommitAll.setVisible(false);
        } else {
            this.commitChilds();
            this._buttonCommit.setVisible(false);
            this._buttonCommitAll.setVisible(true);
        }

    }

    protected abstract void demandEffectDecisions();

    /**
     * Children are committed first, so their values are in place before the subclass applies the
     * feature.
     */
    public void commit() throws UserVisibleException, UserCancelledException {
        this.commitChilds();
        this.callApply();
    }

    public void update() {
        this.impact.updateCollapsedView();
        if (this.overcasting != null) {
            this.overcasting.updateCollapsedView();
        }

        if (this.savesEditor != null) {
            this.savesEditor.updateCollapsedView();
        }

    }

    /**
     * Commits the children first, then fires the commit button's click.
     */
    protected void commitAll_Logic() {
        this.commitChilds();
        this.doClick_Commit();
    }

    public void discard() {
        this.discaredChilds();
    }

    /**
     * Does nothing unless the usage is a template. Otherwise it deletes each of the feature's map
     * templates by id.
     */
    protected void removeTemplateIfNeeded() {
        if (this.accessFeatureInProgress().getBehavior().getFeatureUsage().isTemplate()) {
            MapInstrument_Template inst = new MapInstrument_Template(this.app, this.app.getTemplateCommands());

            for (MapTemplate template : this.accessFeatureInProgress().getTemplates()) {
                inst.accessCommands().deleteTemplate(template.getId(), true);
            }

            this.app.accessMapConsoleView().dismissCurrentInstrument(inst);
        }

    }

    /**
     * Each element is removed before its discard is clicked. If the child's handler calls
     * removeChild, the element is already gone, so the list is not changed under the iterator.
     */
    protected void discaredChilds() {
        ListIterator litr = this.effectDecisions.listIterator();

        while(litr.hasNext()) {
            DecisionVC element = (DecisionVC)litr.next();
            litr.remove();
            element.doClick_Discard();
        }

    }

    /**
     * Same removal order as discaredChilds, here followed by a commit click on each child.
     */
    public void commitChilds() {
        ListIterator litr = this.effectDecisions.listIterator();

        while(litr.hasNext()) {
            DecisionVC element = (DecisionVC)litr.next();
            litr.remove();
            element.doClick_Commit();
        }

    }

    /**
     * ArrayList.remove drops only the first matching entry. Commit is re-enabled once no children
     * remain.
     */
    public void removeChild(DecisionVC decisionVC) {
        this.effectDecisions.remove(decisionVC);
        if (this.effectDecisions.size() == 0) {
            this.setEnabledCommitButton(true);
        }

    }

    protected abstract void callCalculate();

    protected abstract void callRecalculate();

    protected abstract void callApply();

    /**
     * True for any trigger other than OnEnter, OnExit and OnStay.
     */
    private boolean checkEffectTemplateTriggered(FeatureEffect effect) {
        return !effect.getTrigger().equals(FeatureEffectTrigger.OnEnter) && !effect.getTrigger().equals(FeatureEffectTrigger.OnExit) && !effect.getTrigger().equals(FeatureEffectTrigger.OnStay);
    }

    /**
     * True for any trigger other than OnTarget, OnCaster and OnCancel.
     */
    private boolean checkRoundTriggered(FeatureEffect effect) {
        return !effect.getTrigger().equals(FeatureEffectTrigger.OnTarget) && !effect.getTrigger().equals(FeatureEffectTrigger.OnCaster) && !effect.getTrigger().equals(FeatureEffectTrigger.OnCancel);
    }

    // Opens the feature editor window once; buttons are re-enabled when it is hidden
    private class DemandAction implements ActionListener {
        private DemandAction() {
        }

        public void actionPerformed(ActionEvent ae) {
            // The null check and the opening flag keep at most one editor open. Both are cleared
            // again from the stage's onHidden handler.
            if (DecisionVC_ParentApplyFeature.this.abstractWorkflowEditorWindow == null && !DecisionVC_ParentApplyFeature.this.editorOpening) {
                // The flag is set at once on the Swing thread. The window field is only assigned
                // later on the JavaFX thread, and the flag covers that gap against a second click.
                DecisionVC_ParentApplyFeature.this.editorOpening = true;
                // Open children are committed first, so the editor starts from their applied
                // values.
                DecisionVC_ParentApplyFeature.this.commitChilds();
                DecisionVC_ParentApplyFeature.this.setExpandEnabled(false);
                DecisionVC_ParentApplyFeature.this.setCommitButtonEnabled(false);
                JFXThread.runSafe(() -> {
                    DecisionVC_ParentApplyFeature.this.abstractWorkflowEditorWindow = new FeatureEditorWindow(new ObjectUpdateListener[]{DecisionVC_ParentApplyFeature.this.thisInstance}, DecisionVC_ParentApplyFeature.this.inProgress, DecisionVC_ParentApplyFeature.this.accessApp());
                    DecisionVC_ParentApplyFeature.this.abstractWorkflowEditorWindow.build();
                    // onHidden runs on the JavaFX thread. The window field is cleared there, while
                    // the flag and the buttons are reset on the Swing thread through invokeLater.
                    DecisionVC_ParentApplyFeature.this.abstractWorkflowEditorWindow.getStage().setOnHidden((event) -> {
                        DecisionVC_ParentApplyFeature.this.abstractWorkflowEditorWindow = null;
                        SwingUtilities.invokeLater(() -> {
                            DecisionVC_ParentApplyFeature.this.editorOpening = false;
                            DecisionVC_ParentApplyFeature.this.setExpandEnabled(true);
                            DecisionVC_ParentApplyFeature.this.setCommitButtonEnabled(true);
                        });
                    });
                });
            }

        }
    }
}
