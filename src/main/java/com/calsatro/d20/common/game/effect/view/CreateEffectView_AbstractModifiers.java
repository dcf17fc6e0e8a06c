/*
 * Base for effect-editor tabs that show a labelled list of score-modifier editors. initialize asks
 * the subclass for its editors, names and layout. It then builds one label-and-editor row per
 * editor inside a height-capped scroll pane and keeps the editors in _vcs. commit later has each
 * editor write back and then runs the commitAdditional hook. initialize must run before commit or
 * any other use of _vcs.
 */
package com.calsatro.d20.common.game.effect.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public abstract class CreateEffectView_AbstractModifiers implements CreateEffectView_Abstract {

    protected EffectScoreModifierVC[] _vcs;

    protected abstract EffectScoreModifierVC[] declareVCs(EffectModifiers model);

    protected abstract String[] declareNames();

    /**
     * Two columns only when wide with more than three items; e.g. wide with 3 items still gives
     * one column.
     */
    protected LayoutManager declareLayout(boolean wide, int numItems) {
        if (wide && numItems > 3) {
            return new GridLayout(0, 2, 8, 2);
        }

        return new GridLayout(0, 1, 8, 2);
    }

    public final JComponent initialize(AbstractApp<?> app, EffectModifiers model, boolean wide) {
        _vcs = declareVCs(model);
        // Names are read with the same index as _vcs, so this array must be at least as long.
        String[] NAMES = declareNames();
        JLabel[] labels = new JLabel[_vcs.length];

        JComponent area = PanelFactory.newClearPanel(declareLayout(wide, _vcs.length));

        for (int i = 0; i < _vcs.length; i++) {
            labels[i] = D20LF.L.label(NAMES[i], SwingConstants.RIGHT, D20LF.F.common(16f));
            labels[i].setToolTipText(NAMES[i]);
            // Caps each label at 80 pixels before matchSize evens them out, which keeps long names
            // from widening the column; the tooltip carries the full text.
            PanelFactory.fixWidth(labels[i], Math.min(80, labels[i].getPreferredSize().width));

            area.add(buildContent_Row(labels[i], _vcs[i]));
        }
        PanelFactory.matchSize(labels);

        return processContent(area);
    }

    protected JComponent processContent(JComponent area) {
        JScrollPane sPane = LAF.Area.sPane(PanelFactory.newHuggingPanelN(PanelFactory.newHuggingPanelE(area)));
        // Caps the visible height at 150 pixels, so taller content scrolls.
        PanelFactory.fixHeight(sPane, Math.min(150, sPane.getPreferredSize().height));
        return sPane;
    }

    private static JComponent buildContent_Row(JLabel name, EffectScoreModifierVC vc) {
        JComponent area = PanelFactory.newClearPanel(new BorderLayout(2, 0));

        area.add(name, BorderLayout.WEST);
        area.add(vc.buildView(), BorderLayout.CENTER);

        return area;
    }

    public final void commit(EffectModifiers model) {
        for (int i = 0; i < _vcs.length; i++) {
            _vcs[i].commit();
        }

        commitAdditional(model);
    }

    protected void commitAdditional(EffectModifiers model) {
    }
}
