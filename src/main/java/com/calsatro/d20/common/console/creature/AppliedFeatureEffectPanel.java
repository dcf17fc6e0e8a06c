/*
 * Swing card for one applied feature effect or one whole applied feature behavior, showing its
 * name, rounds remaining, description, optional detail and an optional list of affected creatures.
 * Exactly one of the effect and behavior fields is set, depending on the constructor, and each
 * accessor picks whichever is non-null. buildContent runs once from the constructor, and every
 * part after that is built from those fields. Cancelling the whole card goes through the supplied
 * Action. Cancelling one creature's row goes through the AppliedFeatureEffectControl callbacks.
 */
package com.calsatro.d20.common.console.creature;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureEffect_PC;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actioncard.ActorButton;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class AppliedFeatureEffectPanel extends D20TintPanel {

  /**
   * Supplies creature targets for behaviors, effect detail text, tooltip settings, image lookup
   * and click handling for target rows.
   */
  private final AbstractApp _app;
  /**
   * The applied effect shown; null when the panel shows a whole applied behavior.
   */
  private final AppliedFeatureEffect _effect;
  /**
   * The applied behavior shown; null when the panel shows a single applied effect.
   */
  private final AppliedFeatureBehavior _behavior;
  /**
   * Drives the X in the card header; when null, no header X is shown.
   */
  private final Action _cancelAction;
  /**
   * Receives per-creature cancels from target rows; target rows exist only when this is non-null.
   */
  private final AppliedFeatureEffectControl _perMiniControl;
  /**
   * Fixed at construction; when false, defineTargets returns null and no target rows are built.
   */
  private final boolean _showTargets;

  public AppliedFeatureEffectPanel(AbstractApp app, AppliedFeatureEffect effect, Action cancelAction, AppliedFeatureEffectControl control) {
    super(38);

    this._app = app;
    this._effect = effect;
    this._behavior = null;
    this._cancelAction = cancelAction;
    this._perMiniControl = control;
    // A single-effect card lists targets whenever a control is given, although the control's
    // default defineEffectTargets returns null, which still yields no rows.
    this._showTargets = null != control;

    buildContent();
  }

  /**
   * Card for a whole applied feature behavior. With showTargets, each creature it affects gets a
   * row whose X cancels the behavior on that creature through the control.
   */
  public AppliedFeatureEffectPanel(AbstractApp app, AppliedFeatureBehavior behavior, Action cancelAction, AppliedFeatureEffectControl control, boolean showTargets) {
    super(38);

    this._app = app;
    this._effect = null;
    this._behavior = behavior;
    this._cancelAction = cancelAction;
    this._perMiniControl = control;
    // Both the flag and a control are required, so target rows never exist without a control to
    // receive their cancels.
    this._showTargets = showTargets && null != control;

    buildContent();
  }

  /**
   * Relies on the constructors leaving exactly one of _effect and _behavior set; the effect is
   * checked first.
   */
  private FeatureBehaviorInProgress accessInProgress() {
    return null != _effect ? _effect.getFeatureBehaviorInProgress() : _behavior.getFeatureBehaviorInProgress();
  }

  /**
   * Targets come from two different sources: an effect asks the control, while a behavior asks
   * itself via getTargets. A null result means no target section at all, which is different from
   * an empty grid.
   */
  private Collection<AbstractCreatureInPlay> defineTargets() {
    if (!_showTargets)
      return null;
    if (null != _effect)
      return _perMiniControl.defineEffectTargets(_effect);
    return _behavior.getTargets(_app);
  }

  /**
   * Header (name, remaining rounds, optional X) goes NORTH. The description, optional detail and
   * optional targets are stacked vertically in a fixed-width panel at SOUTH.
   */
  private void buildContent() {
    JComponent areaNorth = PanelFactory.newClearPanel();

    areaNorth.add(buildContent_Name(), BorderLayout.CENTER);

    if (null != this._cancelAction)
      areaNorth.add(LAF.Button.miniXInWrapper(this._cancelAction), BorderLayout.EAST);

    final JTextArea textDescription = D20LF.T.info(accessInProgress().getBehavior().getEffectDescription(), 14);
    textDescription.setEditable(false);
    D20LF.F.goItalic(textDescription);

    JComponent box = Box.createVerticalBox();
    {
      box.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
      box.add(textDescription);

      // Behavior cards get an empty string here, so only effect cards can show a detail area.
      final String detail = null != this._effect ? this._effect.formatDetail(this._app) : "";
      // Skips an empty text area so no blank gap appears under the description.
      if (detail.length() > 0) {
        final JTextArea textDetail = D20LF.T.info(detail, 14);
        textDetail.setEditable(false);
        box.add(textDetail);
      }

      {
        final Collection<AbstractCreatureInPlay> targets = defineTargets();
        if (null != targets)
          box.add(buildContent_Targets(targets));
      }
    }

    {
      setLayout(new BorderLayout());
      add(areaNorth, BorderLayout.NORTH);
      add(new D20LF.FixWidthPanel(box, 10), BorderLayout.SOUTH);
      setBorder(D20LF.Brdr.padded(2));
    }
  }

  /**
   * GridLayout with 0 rows and 1 column gives one row per target, however many there are, with
   * 1-pixel gaps. An empty collection yields an empty padded panel.
   */
  private JComponent buildContent_Targets(final Collection<AbstractCreatureInPlay> targets) {
    JComponent area = PanelFactory.newClearPanel(new GridLayout(0, 1, 1, 1));
    area.setBorder(D20LF.Brdr.padded(2, 4, 2, 4));

    for (AbstractCreatureInPlay mini : targets) {
      TargetPanel panel = new TargetPanel(mini);
      area.add(panel);
    }

    return area;
  }

  /**
   * One row per affected creature: a square actor button, the name, and an X. The button asks this
   * row, through the RenderControl methods, for the creature's color, image, tooltip and click
   * handling.
   */
  private class TargetPanel extends JComponent implements ActorButton.RenderControl {

    private final AbstractCreatureInPlay _mini;

    private TargetPanel(final AbstractCreatureInPlay mini) {

      this._mini = mini;

      setLayout(new BorderLayout(2, 0));

      JLabel labelName = D20LF.L.labelCommon(mini.getName(), SwingConstants.LEFT, 18);
      // The button is sized h by h from the label's preferred height, so the icon is exactly as
      // tall as the name text.
      final int h = labelName.getPreferredSize().height;

      ActorButton actorButton = new ActorButton(_app, this);
      actorButton.setPreferredSize(new Dimension(h, h));
      add(actorButton, BorderLayout.WEST);
      add(labelName, BorderLayout.CENTER);
      add(LAF.Button.miniXInWrapper(new CancelTargetAction()), BorderLayout.EAST);
    }

    @Override
    public Color defineColor() {
      return CreatureReference.defineColor(_mini.getTemplate());
    }

    @Override
    public Image defineImage() {
      return CreatureReference.img(_app.accessImageProvider(), _mini.getTemplate());
    }

    @Override
    public void recognizeClick() {
      // A click on the actor button hands the creature to the app rather than acting on it here.
      _app.recognizeDemand(this._mini);
    }

    @Override
    public String defineTooltip(AbstractApp app) {
      return this._mini.declareTooltip(app);
    }


    private class CancelTargetAction extends AbstractAction {
      private CancelTargetAction() {
        putValue(SHORT_DESCRIPTION, "Cancel " + _mini.getName() + " as a target of this Effect.  The Effect itself and any other targets will remain");
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        // _perMiniControl cannot be null here, because rows exist only when _showTargets was set,
        // and that requires a control. An effect card cancels only that effect on this creature. A
        // behavior card cancels the whole behavior on this creature.
        if (null != _effect)
          _perMiniControl.cancelEffectTarget(_effect, _mini);
        else
          _perMiniControl.cancelWholeFeature(_behavior, _mini);
      }
    }
  }

  /**
   * The name always comes from the in-progress behavior. The remaining-rounds text comes from
   * whichever of effect or behavior is set.
   */
  private JComponent buildContent_Name() {
    String name = accessInProgress().getName();

    String remaining = null != this._effect
        ? D20LF.formatRoundsRemaining(this._effect.isUnlimited(), this._effect.getRoundsRemaining())
        : D20LF.formatRoundsRemaining(this._behavior.isUnlimited(), this._behavior.getRoundsRemaining());

    JComponent area = new D20LF.FixWidthPanel(10);
    {
      area.add(D20LF.F.goBold(D20LF.L.labelCommon(name, SwingConstants.LEFT, 24)), BorderLayout.CENTER);

      area.add(D20LF.L.labelCommon(remaining, SwingConstants.LEFT, 18), BorderLayout.EAST);

      // The HTML tooltip needs the effect, so behavior cards never get one even when tooltips are
      // enabled.
      if (this._app.showTooltips() && null != this._effect)
        area.setToolTipText(AppliedFeatureEffect_PC.formatHTMLTooltip(this._app, this._effect));
    }

    return area;
  }

  /**
   * Every method has a default, so an implementor overrides only the callbacks it needs. The
   * defaults list no effect targets and make every cancel a no-op.
   */
  public interface AppliedFeatureEffectControl {
    /**
     * The creatures to list under a single applied effect; null lists none.
     */
    default Collection<AbstractCreatureInPlay> defineEffectTargets(final AppliedFeatureEffect effect) {
      return null;
    }

    /**
     * Called from the X on a target row of a single-effect card.
     */
    default void cancelEffectTarget(final AppliedFeatureEffect effect, AbstractCreatureInPlay target) {
    }

    /**
     * Cancels one effect of an applied behavior on one creature.
     */
    default void cancelFeatureEffectTarget(final FeatureEffectInProgress effectInProgress, AbstractCreatureInPlay target) {
    }

    /**
     * Cancels the whole applied behavior on one creature.
     */
    default void cancelWholeFeature(final AppliedFeatureBehavior effect, AbstractCreatureInPlay target) {
    }
  }
}
