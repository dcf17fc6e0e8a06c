/*
 * Shows one feature effect in progress as a Swing decision panel: a caster banner, then three
 * labeled rows for the effect description, the target selector and the impact summary. Clicking
 * the read-only description field opens a JavaFX workflow editor for single effects, and the
 * commit button and the parent's expand control stay disabled until that editor's stage is hidden.
 * New targets are stored as initial or triggered targets, according to the flag taken from the
 * parent, and then the impact and the parent are refreshed. Editor callbacks come in through
 * changed(), which moves its work onto the Swing event thread.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision.effect;

import com.ralvavia.temp_extraction.feature.library.ui.decision.DecisionVC_AbstractApplyFeature;
import com.ralvavia.temp_extraction.feature.library.ui.decision.DecisionVC_ParentApplyFeature;
import com.ralvavia.temp_extraction.feature.library.ui.fx.ObjectUpdateListener;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.panel.AbstractWorkflowEditorWindow;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.panel.EffectWorkflowWindow;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.ActorBannerView;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class DecisionVC_ApplyFeatureEffect extends DecisionVC_AbstractApplyFeature implements ObjectUpdateListener<FeatureBehavior> {
   /**
    * Set only by the five-argument constructor, after the four-argument one returns, and handed to
    * the impact sub-body when the body is built; with the four-argument constructor it stays null.
    */
   private TriggerDelayType delayType;
   /**
    * Gets the description field as its subject in buildContent_Body, which ties DemandAction to
    * that field.
    */
   private final ButtonMimicAdapter _clicker;
   /**
    * Non-null only while an editor window is open; cleared when its stage is hidden, so at most
    * one editor exists per panel.
    */
   private AbstractWorkflowEditorWindow abstractWorkflowEditorWindow;
   private DecisionSubBody_EffectTargetSelector targetSelector;
   private DecisionSubBody_EffectImpact subBodyImpact;

   private JTextField _textName;
   private DecisionVC_ParentApplyFeature parent;
   private FeatureEffectTrigger trigger;
   /**
    * Lets the inner action class pass this panel to the editor as a listener.
    */
   private DecisionVC_ApplyFeatureEffect thisInstance;
   private JTextField description;
   public DecisionVC_ApplyFeatureEffect(AbstractApp app, FeatureEffectInProgress effectInProgress, DecisionVC_ParentApplyFeature parent, FeatureEffectTrigger trigger, TriggerDelayType delayType) {
      this(app, effectInProgress, parent, trigger);
      this.delayType = delayType;
   }
   public DecisionVC_ApplyFeatureEffect(AbstractApp app, FeatureEffectInProgress effectInProgress, DecisionVC_ParentApplyFeature parent, FeatureEffectTrigger trigger) {
      // The title is built from the behavior's name, and both the behavior and the effect go to
      // the superclass.
      super("Apply " + effectInProgress.getFeatureBehaviorInProgress().getName(), app, effectInProgress.getFeatureBehaviorInProgress(),effectInProgress);
      this.parent = parent;
      this.trigger = trigger;
      setDecisionCustomColor(D20LF.C.Decision.darkTint());
      setLabelTextCustomColor(Color.ORANGE);
      this._clicker = new ButtonMimicAdapter(null, new DemandAction());
      this.thisInstance = this;
      // inherit
      this.initialTargets = this.parent.isInitialTargets();
   }

   @Override
   protected JComponent buildContent_Body() {
      JComponent areaNorth = PanelFactory.newClearPanel(new BorderLayout(0, 2));
      areaNorth.add(new ActorBannerView(app, this.accessFeatureInProgress().getCasterUIN()), "North");



      // Each header pairs by index with contents below, so the two arrays must keep the same order
      // and length.
      String[] headers = {"effect","target", "impact"};
      JComponent[] wests = new JComponent[headers.length];
      for (int i = 0; i < headers.length; i++) {
         wests[i] = D20LF.L.label(headers[i], Color.ORANGE);
         // A fixed label width keeps the three rows aligned.
         PanelFactory.fixWidth(wests[i], 75);
      }

      // Both sub-bodies are created here, so assignTargets, update and changed must not run before
      // the body is built.
      subBodyImpact = new DecisionSubBody_EffectImpact(this, trigger,initialTargets,this.delayType);
      this.targetSelector = new DecisionSubBody_EffectTargetSelector(this);
      this._textName = D20LF.T.field(this.inProgress.getDisplayName(), 18);
      // Caret at 0 shows the start of a long name rather than its end.
      this._textName.setCaretPosition(0);
      this.description = D20LF.T.field(this.effectInProgress.getEffect().getFullDescription(false), 18);
      // Only the DM app gets the full description as a tooltip; other apps see just the short
      // text.
      if(accessApp() instanceof DM) {
         this.description.setToolTipText(this.effectInProgress.getEffect().getFullDescription(true));
      }

      // The field is read-only because it serves as the click target that opens the editor.
      this.description.setEditable(false);
      this._clicker.setSubject(description);
      JComponent[] contents = {description, this.targetSelector.buildCollapsedView(),this.subBodyImpact.buildCollapsedView()};
      JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 6));
      area.setBorder(D20LF.Brdr.padded(2));
      area.add(areaNorth, "North");
      area.add(D20LF.Pnl.labeled(wests, contents), "Center");
      area.setPreferredSize(defineSize());
      PanelFactory.fixWidth(area, 400);
      PanelFactory.fixHeight(area, 250);
      return area;
   }

   public void setCommitButtonEnabled(boolean value) {
      this._buttonCommit.setEnabled(value);
   }

   public void commit() throws UserVisibleException, UserCancelledException {
   }

   public void cleanup() {
      parent.removeChild(this);

   }
   @Override
   public void discard() {
      // Marks the effect to be skipped for this round instead of removing it.
      this.effectInProgress.setIgnoreOnCurrentRound(true);
   }

   public List<AbstractCreatureInPlay> accessTargets() {
      // Returns an empty list instead of null, so callers can iterate without a check.
      List<AbstractCreatureInPlay> targets = effectInProgress.accessTargets(initialTargets, this.app);
      if(targets ==null) {
         targets = new ArrayList<>();
      }
      return  targets;
   }

   public void assignTargets(List<AbstractCreatureInPlay> targets) {
      // The inherited flag chooses the store: the initial targets, or the targets of a triggered
      // effect.
      if(initialTargets) {
         effectInProgress.assignTargets(targets);
      } else {
         effectInProgress.assignTriggeredTargets(targets);
      }
      // recalculate
      subBodyImpact.recalculateCreature(null);
      this.parent.update();
   }

   /**
    * Refreshes the parent first, then this panel's collapsed views and description.
    */
   public void update() {
      this.parent.update();
      this.subBodyImpact.updateCollapsedView();
      this.targetSelector.updateCollapsedView();
      this.description.setText(this.effectInProgress.getEffect().getFullDescription(false));
      if(accessApp() instanceof DM) {
         this.description.setToolTipText(this.effectInProgress.getEffect().getFullDescription(true));
      }
   }

   public void changed(FeatureBehavior featureBehavior) {
      // This panel is handed to the JavaFX editor as a listener, so the Swing updates are deferred
      // to the event thread.
      SwingUtilities.invokeLater(()-> {
         this.subBodyImpact.recalculateCreature(null);
         this.parent.update();
         this.description.setText(this.effectInProgress.getEffect().getFullDescription(false));
         if(accessApp() instanceof DM) {
            this.description.setToolTipText(this.effectInProgress.getEffect().getFullDescription(true));
         }
      });
   }

   private class DemandAction implements ActionListener {
      public void actionPerformed(ActionEvent ae) {
         // This first check, on the Swing side, avoids queuing JavaFX work while an editor is
         // already open.
         if (DecisionVC_ApplyFeatureEffect.this.abstractWorkflowEditorWindow == null) {
            JFXThread.runSafe(() -> {
               // Only single effects get an editor window. The field is checked again here, where
               // it is set, so a second click queued before this ran opens no second editor.
               if(!effectInProgress.getEffect().isMultipleEffect() && abstractWorkflowEditorWindow == null) {
                  // Swing controls are switched on the Swing thread, while the window below is
                  // built on the JavaFX side.
                  SwingUtilities.invokeLater(() -> {
                     DecisionVC_ApplyFeatureEffect.this.setCommitButtonEnabled(false);
                     DecisionVC_ApplyFeatureEffect.this.parent.setExpandEnabled(false);
                  });
                  // The editor notifies both this panel and the parent of changes to the effect.
                  abstractWorkflowEditorWindow = new EffectWorkflowWindow(new ObjectUpdateListener[]{thisInstance, parent}, effectInProgress.getEffect(), accessApp(), inProgress);
                  abstractWorkflowEditorWindow.build();
                  abstractWorkflowEditorWindow.getStage().setOnHidden((event) -> {
                     // Clearing the field before re-enabling the controls allows the next click to
                     // open a new editor.
                     abstractWorkflowEditorWindow = null;
                     SwingUtilities.invokeLater(() -> {
                        DecisionVC_ApplyFeatureEffect.this.setCommitButtonEnabled(true);
                        DecisionVC_ApplyFeatureEffect.this.parent.setExpandEnabled(true);
                     });
                  });
               }

            });
         }

      }
   }
}
