/*
 * Embeds a JavaFX editor for one FeatureBehavior inside a Swing decision panel and shows a
 * one-line text summary of that behavior when the sub-body is collapsed. buildContent places an
 * empty JFXPanel in the Swing area at once, and the editor scene is set on it inside a
 * JFXThread.runSafe callback. The editor receives this object as its FxReplaceableSceneParent, and
 * restoreParent hands control back to the owning decision. Both commit and demand do nothing.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision;

import com.ralvavia.temp_extraction.feature.library.ui.fx.EditBehavoirPane;
import com.ralvavia.temp_extraction.feature.library.ui.fx.FxReplaceableSceneParent;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.evrenix.jfx.JFXCommon;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.decision.DecisionVCSubBody;
import com.calsatro.d20.common.lf.CanReplaceBody;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class DecisionSubBody_EditFeatureBehavior
        extends DecisionVCSubBody implements FxReplaceableSceneParent {
    private FeatureBehavior behavior;
    private AbstractApp abstractApp;

    public DecisionSubBody_EditFeatureBehavior(DecisionVC decision,
                                               CanReplaceBody replacer,
                                               FeatureBehavior behavior,
                                               AbstractApp app) {
        super(decision, replacer);
        this.behavior = behavior;
        this.abstractApp = app;
    }

    @Override
    protected String defineTitle() {
        return "Feature :" + behavior.getName();
    }

    @Override
    protected JComponent buildSubBody() {
        // Returns no sub-body component, because the whole editor is built in buildContent.
        return null;
    }

    @Override
    public void demand() {
        //do nothing
    }

    @Override
    protected JComponent buildContent() {
        // The panel is created and added to the Swing area right away, while its scene is set
        // inside the runSafe callback, so the returned area can appear before the editor does.
        JFXPanel fxPanel = new JFXPanel();
        JFXThread.runSafe(() -> {
            // Passing this as the scene parent lets the editor call setTempParent and
            // restoreParent on this sub-body.
            Pane editor = new EditBehavoirPane(behavior, this, abstractApp, false).getEditorPane();
            // Caps the editor at 320 by 500 pixels before it becomes the scene root.
            editor.setMaxWidth(320);
            editor.setMaxHeight(500);

            Scene scene = new Scene(editor);
            // The scene gets the stylesheet JFXLAF.peekCSS returns, before it is attached to the
            // panel.
            JFXCommon.loadCSS(scene, JFXLAF.peekCSS());

            fxPanel.setScene(scene);
        });

        JComponent area = PanelFactory.newClearPanel();
        area.add(fxPanel, BorderLayout.CENTER);
        // A 2-pixel padding surrounds the embedded editor.
        area.setBorder(D20LF.Brdr.padded(2));

        return area;
    }


    @Override
    protected JComponent accessCollapsedView() {
        // The summary is "empty" when there are no effects. Otherwise the effect descriptions are
        // separated by "; ". Duration and primary save are then appended, each after "; ". With no
        // effects and a non-instant duration, the text reads "empty; " plus the duration.
        String mods = "empty";


        if (!behavior.getFeatureEffects().isEmpty()) {
            mods = "";
            for (FeatureEffect modifier : behavior.getFeatureEffects()) {
                mods += (mods.isEmpty() ? "" : "; ") + modifier.getFullDescritpion();
            }
        }

        if (behavior.getFeatureUsage().isInstant() == false)
            mods = mods + "; " + behavior.getFeatureUsage().formatDuration();

        // Example: effects "A" and "B", a non-instant duration D and a primary save S give "A; B;
        // D; S".
        if (behavior.getFeatureUsage().getPrimarySave().hasSavingThrow())
            mods = mods + "; " + behavior.getFeatureUsage().getPrimarySave().formatSave();


        JComponent label = D20LF.L.labelCommon(
                mods, SwingConstants.LEFT, 16);
        label.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));

        JComponent area = PanelFactory.newClearPanel();
        area.add(label, BorderLayout.CENTER);

        // The tooltip repeats the full summary text, but only when the app's showTooltips returns
        // true.
        if (abstractApp.showTooltips())
            area.setToolTipText(mods);

        return area;
    }

    @Override
    public void commit()
            throws UserVisibleException, UserCancelledException {
        //do nothing
    }

    /**
     * Ignores the parent the editor offers, so nothing is swapped in here.
     */
    @Override
    public void setTempParent(Parent parent) {

    }

    @Override
    public void restoreParent() {
        // Asks the owning decision to restore its own body, undoing any replacement the editor
        // caused.
        accessDecision().restoreBody();
    }

}
