/*
 * Lays out a decision as a tinted, outlined panel, with the title bar and a separator line on top,
 * the decision's body wrapper in the centre, and the console with a line at the bottom.
 */
package com.calsatro.d20.common.decision;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.calsatro.d20.common.lf.D20TintPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

public class DecisionVCView extends D20TintPanel {
    private DecisionVC _decision;

    DecisionVCView(DecisionVC decision, JComponent titleBar, JComponent console) {
        this(decision, titleBar, console, D20LF.C.Decision.whiteTint());
    }

    DecisionVCView(DecisionVC decision, JComponent titleBar, JComponent console, Color tint) {
        super(tint);

        _decision = decision;

        // Two pixels of padding are added only on an edge that has no title bar or console,
        // keeping content off the outline. For example, with no console the inner border is 0, 2,
        // 2, 2.
        int padN = 2;
        if(titleBar!=null) {
            add(D20PanelFactory.buildContent_NorthWithLine(titleBar), BorderLayout.NORTH);
            padN = 0;
        }
        // Asks the decision to build its body here, so constructing a view also replaces the
        // decision's saved body and wrapper.
        add(decision.buildContent_BodyWrapper(), BorderLayout.CENTER);
        int padS = 2;
        if(console!=null) {
            add(D20PanelFactory.buildContent_SouthWithLine(console), BorderLayout.SOUTH);
            padS = 0;
        }

        setBorder(BorderFactory.createCompoundBorder(D20LF.Brdr.outline(), BorderFactory.createEmptyBorder(padN, 2, padS, 2)));
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D)g;

        // Antialiasing is switched on before the parent paints, so whatever it draws is smoothed.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        super.paintComponent(g);
    }

    final DecisionVC accessDecision() {
        return _decision;
    }
}
