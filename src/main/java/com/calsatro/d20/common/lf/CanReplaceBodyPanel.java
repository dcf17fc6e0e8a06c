/*
 * Shows one swappable body inside a transparent layered pane. The original content is remembered
 * and placed in an inner clear panel; substituteBody swaps in a replacer's component, and
 * restoreBody puts the original back. Each swap empties the inner panel before adding, then
 * revalidates and repaints it.
 */
package com.calsatro.d20.common.lf;

import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class CanReplaceBodyPanel extends JLayeredPane implements CanReplaceBody {
    /**
     * Body that restoreBody puts back; it may be null, in which case restoring leaves the inner
     * panel empty.
     */
    private JComponent _originalContent;
    /**
     * Inner panel holding whichever body is showing; swaps touch only this panel, not the layered
     * pane itself.
     */
    private final JComponent _area;

    public CanReplaceBodyPanel() {
        this(null);
    }

    public CanReplaceBodyPanel(JComponent originalContent) {
        this._originalContent = originalContent;

        _area = PanelFactory.newClearPanel();
        if (null != this._originalContent) {
            _area.add(this._originalContent, 0);
        }

        setOpaque(false);

        // LAYOUT
        setLayout(new BorderLayout());
        add(_area, BorderLayout.CENTER, 0);
    }

    /**
     * Replaces the remembered content and shows it at once, discarding any substituted body.
     */
    public void assignOriginalContent(JComponent originalContent) {
        _originalContent = originalContent;
        restoreBody();
    }

    public Component getGlassPane() {
        if (this.getRootPane().getGlassPane() == null) {
            this.getRootPane().setGlassPane(new JPanel());
        }

        return this.getRootPane().getGlassPane();
    }

    public boolean isOriginalContent() {
        System.out.println("gump has parts: " + _area.getComponents().length);

        Component[] parts = _area.getComponents();
        // True when the first child is the original; with no children it is true only when there
        // is no original, so a null original counts as showing.
        return parts.length > 0 ? parts[0] == _originalContent : null == _originalContent;
    }

    private void assignBody(JComponent body) {
        // REMOVE existing Contents
        _area.removeAll();

        // ENSURE we have Contents
        if (null != body) {
            // Add Body
            _area.add(body, BorderLayout.CENTER);
        }

        // RESET
        _area.validate();
        _area.repaint();
    }

    @Override
    public void restoreBody() {
        assignBody(this._originalContent);
    }

    @Override
    public void substituteBody(BodyReplacer content) {
        assignBody(content.provideContent());
    }

}
