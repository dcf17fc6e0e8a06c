/*
 * "Effects" tab of a creature console, listing the creature's status names, its generic effects
 * and its applied feature behaviors, each optionally with a cancel X. requestContent must run
 * before refresh, since it creates the scrolled container that refresh empties and refills on
 * every call. Cancelling is off by default: allowCancel returns false and the three cancel hooks
 * throw. A subclass that enables cancelling has to override the hooks too. Every X button ends in
 * one of those hooks, either directly or, for generic effects, after re-finding the matching
 * effect on the creature.
 */
package com.calsatro.d20.common.console.creature;

import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureStatusBinder;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.d20.dm.game.EffectInPlay;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class CreatureTab_Effects extends CreatureTab_Abstract {

  /**
   * Created once in requestContent and reused by every refresh, which replaces all of its
   * children.
   */
  private JComponent _area;

  @Override
  public String declareName() {
    return "Effects";
  }

  @Override
  public JComponent requestContent() {
    this._area = PanelFactory.newClearPanel();
    this._area.setBorder(D20LF.Brdr.padded(2));
    JScrollPane sPane = LAF.Area.sPane(this._area, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    return sPane;
  }

  @Override
  public void refresh() {
    // The old cards are discarded and rebuilt from the creature's current lists, then validate and
    // repaint make the already displayed container show the new children.
    this._area.removeAll();

    JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 4));

    area.add(new CreatureStatusArea(accessApp().accessBinder_Status()), BorderLayout.NORTH);

    area.add(PanelFactory.newHuggingPanelN(new CreatureEffectsArea()), BorderLayout.CENTER);

    this._area.add(area, BorderLayout.CENTER);
    this._area.validate();
    this._area.repaint();
  }

  /**
   * Builds the generic effect cards first, then the applied behavior cards, in list order. A
   * 2-pixel strut goes only between neighbours of the same list, so none separates the last
   * generic effect from the first behavior.
   */
  private class CreatureEffectsArea extends JComponent {

    private CreatureEffectsArea() {
      // The generic list may be null and is checked. The behavior list is used without a null
      // check.
      ArrayList effects = accessCreature().getEffects();
      List<AppliedFeatureBehavior> appliedFeatureEffects = accessCreature().getAppliedFeatureBehaviorList();

      JComponent area = Box.createVerticalBox();

      if (effects != null) {
        for (Iterator i = effects.iterator(); i.hasNext(); ) {
          area.add(buildEffectPanel((GenericEffectModel) i.next()));

          if (i.hasNext())
            area.add(Box.createVerticalStrut(2));
        }
      }

      if (!appliedFeatureEffects.isEmpty()) {
        for (Iterator i = appliedFeatureEffects.iterator(); i.hasNext(); ) {
          area.add(buildAppliedFeatureEffectPanel((AppliedFeatureBehavior) i.next()));

          if (i.hasNext())
            area.add(Box.createVerticalStrut(2));
        }
      }

      // The placeholder label replaces the box only when the generic list is null and there are no
      // behaviors. An empty but non-null generic list with no behaviors leaves the empty box.
      if (effects == null && appliedFeatureEffects.isEmpty())
        area = D20LF.L.labelDecision("No effects present");

      setLayout(new BorderLayout());
      add(area, BorderLayout.CENTER);
    }

    private EffectInPlayPanel buildEffectPanel(GenericEffectModel effect) {
      Action cancelAction = null;
      // The cast assumes the creature's effects are EffectInPlay whenever cancelling is allowed.
      if (allowCancel())
        cancelAction = new CancelEffectAction((EffectInPlay) effect);

      return new EffectInPlayPanel(accessApp(), effect, cancelAction, null);
    }


    private AppliedFeatureEffectPanel buildAppliedFeatureEffectPanel(AppliedFeatureBehavior effect) {
      Action cancelAction = null;
      if (allowCancel())
        cancelAction = new AppliedFeatureEffectCancelAction(effect);

      // Null control and false showTargets, so behavior cards on this tab never list target rows.
      return new AppliedFeatureEffectPanel(accessApp(), effect, cancelAction, null, false);
    }

  }

  private class CreatureStatusArea extends JComponent {

    /**
     * Status names come from the creature's template. The binder supplies each row's icon, and
     * each row is fixed-width with an X only when cancelling is allowed.
     */
    private CreatureStatusArea(CreatureStatusBinder binder) {
      List<String> statusList = accessCreature().getTemplate().accessStatusList();

      JComponent area;
      if (statusList == null || statusList.isEmpty())
        area = D20LF.L.labelDecision("No status present");
      else {
        area = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));

        for (String status : statusList) {
          JLabel label = D20LF.L.labelCommon_Left(status);
          label.setIcon(binder.accessIcon(status));
          label.setToolTipText(status);
          PanelFactory.fixWidth(label, 10);

          JComponent areaStatus = PanelFactory.newClearPanel();
          areaStatus.add(label, BorderLayout.CENTER);
          if (allowCancel())
            areaStatus.add(LAF.Button.miniXInWrapper(new CancelStatusAction(status)), BorderLayout.EAST);

          area.add(areaStatus);
        }
      }

      setLayout(new BorderLayout());
      add(area, BorderLayout.CENTER);
    }

    private class CancelStatusAction extends AbstractAction {
      private final String _statusName;

      private CancelStatusAction(String statusName) {
        this._statusName = statusName;
        this.putValue(SHORT_DESCRIPTION, "Cancel " + statusName + " on this Creature");
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        cancelStatus(this._statusName);
      }
    }
  }

  /**
   * Reached only through X buttons, which exist only when allowCancel returns true.
   */
  protected void cancelEffect(GenericEffectModel effect) {
    throw new UnsupportedOperationException("subclass does not extend");
  }

  protected void cancelAppliedFeatureEffect(AppliedFeatureBehavior matchingEffect) {
    throw new UnsupportedOperationException("subclass does not extend");
  }

  protected void cancelStatus(String status) {
    throw new UnsupportedOperationException("subclass does not extend");
  }

  /**
   * Gates every X button on this tab: generic effects, applied behaviors and statuses.
   */
  protected boolean allowCancel() {
    return false;
  }

  private class CancelEffectAction extends AbstractAction {
    private final com.calsatro.d20.dm.game.EffectInPlay _effect;

    private CancelEffectAction(com.calsatro.d20.dm.game.EffectInPlay effect) {
      this._effect = effect;
      this.putValue(SHORT_DESCRIPTION, "Cancel " + effect.getName() + " on this Creature");
    }

    /**
     * Cancels the creature's own effect that matches the stored one, not the stored object itself.
     * Nothing happens when the creature has no effects or none match, and the first match is used.
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
      AbstractCreatureInPlay creature = (AbstractCreatureInPlay) accessCreature();
      if (!creature.hasEffects())
        return;

      EffectInPlay matchingEffect = null;
      for (Iterator i = creature.getEffects().iterator(); i.hasNext(); ) {
        EffectInPlay effect = (EffectInPlay) i.next();
        if (effect.matches(this._effect)) {
          matchingEffect = effect;
          break;
        }
      }

      if (matchingEffect != null)
        cancelEffect(matchingEffect);
    }
  }

  private class AppliedFeatureEffectCancelAction extends AbstractAction {
    private final AppliedFeatureBehavior _effect;

    private AppliedFeatureEffectCancelAction(AppliedFeatureBehavior effect) {
      this._effect = effect;
      this.putValue(SHORT_DESCRIPTION, "Cancel " + effect.getName() + " on this Creature");
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
      // Unlike generic effects, the stored behavior is passed on as-is, with no lookup on the
      // creature.
      cancelAppliedFeatureEffect(this._effect);
    }
  }
}
