/*
 * Shows the targets of an effect as creature rows sorted into save bins, read from the parent's
 * bin model, and lets the DM move a creature between bins or override its hit-point change. The
 * shared state is the parent's map of bin name to creature list. updateView rebuilds every row
 * from that map. The per-row buttons edit those lists directly, then ask the parent to recompute
 * that creature's delta and refresh. Clicking a creature's icon opens a popup that edits a
 * serialized copy of its delta entry and writes the copy back into the parent's delta map on
 * commit.
 */
package com.calsatro.d20.dm.console.creature;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_ImageIcon;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.d20.dm.DM;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.graphics.IconFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class CreatureBinView extends JComponent {
    private final DM _dm;
    private final DecisionSubBody_EffectImpact _parent;

    /**
     * Maps a bin key (the parent's MADE or FAIL constant) to the vertical box that holds that
     * bin's rows; buildBin fills it and updateView reads it.
     */
    private Map _areas;

    /**
     * The parent's model must already be filled, because building the content runs updateView
     * against it at once.
     */
    public CreatureBinView(DM dm, DecisionSubBody_EffectImpact parent) {
        _dm = dm;
        _parent = parent;
        buildContent();
    }

    private void buildContent() {
        setLayout(new BorderLayout());

        add(buildContentBins(), BorderLayout.CENTER);

        PanelFactory.fixHeight(this, 150);
        updateView();
    }

    private JComponent buildContentBins() {
        _areas = new HashMap();

        // Without a save only one bin exists, under the FAIL key, because the parent puts every
        // target in FAIL in that case; the model's MADE entry then has no box and updateView skips
        // it.
        if (!_parent.hasSave())
            return buildBin(DecisionSubBody_EffectImpact.FAIL, "No Save");

        // A GridLayout of one row and zero columns places the MADE and FAIL bins side by side at
        // equal widths, in array order.
        JComponent area = PanelFactory.newClearPanel(new GridLayout(1, 0, 2, 2));
        String[] bins = {DecisionSubBody_EffectImpact.MADE, DecisionSubBody_EffectImpact.FAIL};
        for (int i = 0; i < bins.length; i++) {
            String key = bins[i];
            area.add(buildBin(key, key));
        }
        return area;
    }

    private JComponent buildBin(String key, String title) {
        JComponent areaBin = Box.createVerticalBox();
        // Registering the box here is what lets updateView find it by bin name; a key passed twice
        // would replace the earlier box.
        _areas.put(key, areaBin);

        JPanel area = LAF.Area.Background.one();
        area.setBorder(D20LF.Brdr.padded(2));
        // Rows sit at the top of the background panel, so a short list is not stretched over the
        // scroll area.
        area.add(areaBin, BorderLayout.NORTH);
        JScrollPane sPane = LAF.Area.sPane(area, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        JComponent areaBoom = PanelFactory.newClearPanel(new BorderLayout(0, 2));
        areaBoom.add(D20LF.L.labelCommon_Left(title), BorderLayout.NORTH);
        areaBoom.add(sPane, BorderLayout.CENTER);
        return areaBoom;
    }

    public void updateView() {
        // Rows are rebuilt from scratch on each call, so moving a creature between model lists and
        // calling this again is enough to redraw both bins.
        Iterator i = _parent.getModel().entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            String binName = (String) entry.getKey();
            JComponent areaBin = (JComponent) _areas.get(binName);
            // A model bin with no registered box, such as MADE when the effect has no save, is
            // ignored.
            if (null == areaBin)
                continue;
            areaBin.removeAll();

            // The bin's current width, read before rows are added. Once the bin has been laid out,
            // each row is pinned to it so long names don't widen the column.
            int binWidth = areaBin.getSize().width;

            ArrayList ctrs = (ArrayList) entry.getValue();
            Iterator j = ctrs.iterator();
            while (j.hasNext()) {
                AbstractCreatureInPlay ctr = (AbstractCreatureInPlay) j.next();
                CreatureView view = new CreatureView(ctr, binName);
                if (binWidth > 0)
                    PanelFactory.fixWidth(view, binWidth);
                areaBin.add(view);
            }
        }
        // validate after removeAll and add makes the boxes lay out the new rows before the
        // repaint.
        validate();
        repaint();
    }

    /**
     * One row for a creature: its clickable icon, its name and, when the effect has a save, a
     * button that forces the opposite save outcome.
     */
    private class CreatureView extends JComponent {
        private AbstractCreatureInPlay _ctr;

        private CreatureView(AbstractCreatureInPlay ctr, String binName) {
            _ctr = ctr;

            String ctrName = ctr.getName();

            JComponent area = PanelFactory.newClearPanel(new BorderLayout(2, 2));
            area.add(new TargetedCreature(ctr), BorderLayout.WEST);
            area.add(D20LF.L.labelCommon_Left(ctrName), BorderLayout.CENTER);
            if (_dm.showTooltips())
                area.setToolTipText(ctrName);

            setLayout(new BorderLayout(2, 0));
            add(area, BorderLayout.CENTER);

            if (!_parent.hasSave())
                return;

            // A MADE row gets a force-fail button on its right; a FAIL row gets a force-save
            // button on its left, outside the icon-and-name area in the centre.
            if (DecisionSubBody_EffectImpact.MADE.equals(binName)) {
                add(LAF.Button.miniR(new ForceFailAction()), BorderLayout.EAST);
            } else if (DecisionSubBody_EffectImpact.FAIL.equals(binName)) {
                add(LAF.Button.miniL(new ForceSaveAction()), BorderLayout.WEST);
            }
        }

        private class ForceFailAction extends OverrideSaveAction {
            private ForceFailAction() {
                super(DecisionSubBody_EffectImpact.MADE, DecisionSubBody_EffectImpact.FAIL, "fail");
            }
        }

        private class ForceSaveAction extends OverrideSaveAction {
            private ForceSaveAction() {
                super(DecisionSubBody_EffectImpact.FAIL, DecisionSubBody_EffectImpact.MADE, "save");
            }
        }

        /**
         * Moves the row's creature from one bin list to the other inside the parent's live model,
         * then recomputes only that creature's delta for the new outcome and refreshes. For
         * example, ForceFail removes it from MADE, appends it to FAIL and calls updateDelta with
         * saved set to false.
         */
        private class OverrideSaveAction extends AbstractAction {
            private final String _from;
            private final String _to;
            private final String _action;

            private OverrideSaveAction(String from, String to, String tooltip) {
                super();
                putValue(SHORT_DESCRIPTION, "Force creature to " + tooltip + " its save");
                _from = from;
                _to = to;
                _action = tooltip;
            }

            public final void actionPerformed(ActionEvent ae) {
                Map model = _parent.getModel();

                ArrayList bin = (ArrayList) model.get(_from);
                // remove returns false when the creature is not in the source list; the model is
                // then left as it was and the case is only logged.
                if (bin.remove(_ctr)) {
                    ArrayList destination = (ArrayList) model.get(_to);
                    destination.add(_ctr);

                    // This must come before updateView, since the redraw reads the delta map that
                    // this call rewrites.
                    _parent.updateDelta(_ctr, _to.equals(DecisionSubBody_EffectImpact.MADE));
                    _parent.updateView();
                } else {
                    LoggingManager.severe(CreatureBinView.class, "Failed to override " + _action + " for nonexistent creature: " + _ctr);
                }

            }
        }
    }

    /**
     * A 50 by 50 creature icon that paints the creature's pending HP delta over itself and runs
     * OverrideDeltaDueAction through a ButtonMimicAdapter.
     */
    private class TargetedCreature extends JLabel {
        private final AbstractCreatureInPlay _ctr;
        private final Long _UIN;

        private TargetedCreature(AbstractCreatureInPlay ctr) {
            super(IconFactory.newImageIcon(_dm.accessImageProvider().getCreatureImage(ctr.getImageID()), new Dimension(50, 50), D20LF.OBS));
            _ctr = ctr;
            // The UIN is boxed once so that it can serve as the key into the parent's delta map on
            // each paint and click.
            _UIN = new Long(ctr.getUIN());

            if (ctr != null) {
                new ButtonMimicAdapter(this, new OverrideDeltaDueAction());

                if (_dm.showTooltips())
                    setToolTipText(ctr.declareTooltip(_dm));

                setCursor(new Cursor(Cursor.HAND_CURSOR));
            }
        }

        private class OverrideDeltaDueAction extends AbstractAction {
            public void actionPerformed(ActionEvent ae) {
                _dm.recognizeDemand(_ctr);
                // No popup opens when the creature has no delta entry, which is the case when the
                // effect carries no HP deltas.
                EffectImpactHPDeltaDue deltaDue = _parent.getHPDeltaDueMap().get(_UIN);
                if (null != deltaDue)
                    new EditOverrideGump(_UIN, deltaDue).showWindow(_dm, TargetedCreature.this);
            }
        }

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            Dimension size = getSize();

            Graphics2D g2 = (Graphics2D) g;
            EffectImpactHPDeltaDue deltaDue = _parent.getHPDeltaDueMap().get(_UIN);
            if (null != deltaDue)
                GameLogEntryToken_ImageIcon.paintDelta(g2, deltaDue);

            if (_dm.isCreatureIDShowing())
                D20LF.FX.paintMessageOverAlpha(g2, _UIN.toString(), new Rectangle(0, 0, size.width, size.height), size.height / 2);
        }
    }

    /**
     * A popup that edits one creature's HP delta override. It works on a deep copy made by
     * serialization, so the parent's map entry stays untouched until commit replaces it with the
     * edited copy.
     */
    private class EditOverrideGump extends D20PopupGump {
        private final Long _UIN;
        private final EffectImpactHPDeltaDue _due;

        private JCheckBox _checkOverride;
        private D20TextFieldWithTumbler _tumbleOverride;

        /**
         * Holds the last valid integer typed or tumbled, starting from the copy's resolved delta;
         * it is stored only if the checkbox is ticked at commit.
         */
        private int _override;

        private EditOverrideGump(Long UIN, EffectImpactHPDeltaDue due) {
            super();
            _UIN = UIN;
            _due = (EffectImpactHPDeltaDue) ObjectLibrary.deepCloneUsingSerialization(due);
            _override = _due.resolveDelta();
        }

        protected JComponent buildContent() {
            _checkOverride = D20LF.Bttn.check(new OverrideToggleAction());
            _tumbleOverride = new D20TextFieldWithTumbler(Integer.toString(_override), new TumbleDelta());

            JTextField text = _tumbleOverride.accessTextField();
            text.getDocument().addDocumentListener(new OverrideCapture());
            // Pressing Enter in the field calls doClick_OK, so the value can be confirmed straight
            // from the keyboard.
            text.addActionListener(new OverrideHammer());

            // An existing override starts with the box ticked and the field enabled; otherwise the
            // field starts disabled until the box is ticked.
            if (_due.hasOverride())
                _checkOverride.setSelected(true);
            else
                _tumbleOverride.setEnabled(false);

            JComponent area = PanelFactory.newClearPanel(new BorderLayout(1, 0));
            area.setBorder(D20LF.Brdr.padded(2));
            area.add(_checkOverride, BorderLayout.WEST);
            area.add(_tumbleOverride, BorderLayout.EAST);
            return area;
        }

        private class OverrideHammer implements ActionListener {
            public void actionPerformed(ActionEvent ae) {
                doClick_OK();
            }
        }

        private class OverrideCapture extends ContentChangedAdapter {
            protected void recognizeChange() {
                try {
                    // Text that does not parse, such as an empty field or a lone minus sign,
                    // leaves _override at its last valid value.
                    _override = Integer.parseInt(_tumbleOverride.accessTextField().getText());
                } catch (NumberFormatException e) {
                }
            }
        }

        private class TumbleDelta implements D20TumblerListener {
            public void recognizeTumblerDelta(int delta) {
                // The new text fires the document listener, which parses it back into _override;
                // for example, 7 tumbled by +1 writes "8" and _override becomes 8.
                int value = _override + delta;
                _tumbleOverride.accessTextField().setText(Integer.toString(value));
            }
        }

        /**
         * An unticked box clears any earlier override on the copy. The map entry is replaced even
         * when nothing changed, and the whole bin view repaints so the icons show the new figure.
         */
        protected void commit() throws UserVisibleException {
            if (_checkOverride.isSelected())
                _due.assignOverride(_override);
            else
                _due.clearOverride();
            _parent.getHPDeltaDueMap().put(_UIN, _due);
            CreatureBinView.this.repaint();
        }

        private class OverrideToggleAction extends AbstractAction {
            private OverrideToggleAction() {
                super("Override");
            }

            /**
             * Ticking the box enables the field and moves focus into it so a value can be typed
             * straight away.
             */
            public void actionPerformed(ActionEvent ae) {
                boolean override = _checkOverride.isSelected();
                _tumbleOverride.setEnabled(override);

                if (override)
                    _tumbleOverride.accessTextField().requestFocus();
            }
        }
    }
}
