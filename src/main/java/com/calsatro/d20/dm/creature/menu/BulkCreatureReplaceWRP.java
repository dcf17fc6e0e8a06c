/*
 * A non-modal dialog panel takes one creature template dropped from a library and overwrites the
 * templates of a list of creatures with it. The constructor sorts the given creatures by team,
 * then name, and shows one removable row per creature. The template slot accepts drops through
 * Xfer, which hands the dropped template to updateTemplate. OK stays disabled until a template is
 * set; pressing it asks for confirmation, copies the template into every remaining target row,
 * notifies the game of a population change and clears the map float.
 */
package com.calsatro.d20.dm.creature.menu;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.D20TitledArea;
import com.calsatro.d20.common.lf.ScaledIconByCreatureImageIDCellRenderer;
import com.calsatro.d20.common.target.CreatureDestinationView;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.creature.CreatureTemplateTransferable;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.ScrollPaneConstants;
import javax.swing.TransferHandler;

final class BulkCreatureReplaceWRP extends D20OKCancelReadyPanel {
    private final DM _dm;
    private final JComponent _areaTemplate, _areaCtrs;
    /**
     * Holds the template from the last successful drop, or null while the placeholder is shown;
     * recognizePressedOK copies from it.
     */
    private CreatureTemplate _archtype;

    BulkCreatureReplaceWRP(DM dm, AbstractCreatureInPlay[] targetedCreatures) {
        _dm = dm;

        {
            HTMLTooltip txt = new HTMLTooltip();
            txt.append("Drag a Creature from").br().append("the Library here.");
            txt.br().br().append("Its stats will be copied").br().append("to the replaced Creatures.");
            txt.br().br().append("Please be mindful.");
            JLabel labelTarget = LAF.Label.dialog(txt.toString());
            labelTarget.setTransferHandler(new Xfer());
        }

        _areaTemplate = LAF.Area.clear();
        _areaTemplate.setTransferHandler(new Xfer());
        // Puts the placeholder view into the empty slot and disables OK before any drop has
        // happened.
        updateTemplate(null);
        {
            // Sort the Creatures
            List<AbstractCreatureInPlay> ctrs = new ArrayList<AbstractCreatureInPlay>(targetedCreatures.length);
            for (AbstractCreatureInPlay ctr : targetedCreatures) {
                ctrs.add(ctr);
            }
            // Rows are added in sorted order, so the list reads by team first and then by name.
            Collections.sort(ctrs, new CreatureDestinationView.TeamThenNameComparator());
            // Zero rows with one column lets the grid grow to any number of creature rows, stacked
            // with a 2 pixel vertical gap.
            _areaCtrs = LAF.Area.clear(new GridLayout(0, 1, 0, 2));
            for (AbstractCreatureInPlay ctr : ctrs) {
                _areaCtrs.add(new TargetCreatureView(ctr));
            }
        }
        JComponent sPane = LAF.Area.sPane(LAF.Area.Hugging.top(_areaCtrs), ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        setLayout(new BorderLayout());
        add(new D20TitledArea("Template Creature", _areaTemplate), BorderLayout.NORTH);
        add(new D20TitledArea("Target Creatures", sPane), BorderLayout.CENTER);
        setPreferredSize(new Dimension(300, 400));

        _archtype = null;
        setModal(false);
        setResizable(true);
        // OK is enabled again only by updateTemplate once a non-null template arrives.
        setEnabled_OK(false);
    }

    /**
     * Swaps the slot's content for a view of the new template, or for the placeholder on null. It
     * validates and repaints because the child is replaced after the panel may already be on
     * screen.
     */
    private void updateTemplate(CreatureTemplate template) {
        _archtype = template;
        setEnabled_OK(null != template);

        _areaTemplate.removeAll();
        _areaTemplate.add(null != template ? new TemplateCreatureView(template, true) : new TemplateCreatureView());
        _areaTemplate.validate();
        _areaTemplate.repaint();
    }

    /**
     * A row built from a 32 by 32 icon, the template name and, when showDelete is set, a small X
     * button that calls doDelete. Rows with the button show the creature's own tooltip; rows
     * without it show the drag hint.
     */
    abstract private class CreatureView extends JComponent {
        protected final AbstractCreatureInPlay _ctr;

        CreatureView(AbstractCreatureInPlay ctr, boolean showDelete) {
            _ctr = ctr;

            setLayout(new BorderLayout(2, 0));
            CreatureTemplate template = _ctr.getTemplate();
            ImageIcon icon = ScaledIconByCreatureImageIDCellRenderer.buildIcon(template, new Dimension(32, 32), _dm.accessImageProvider(), this);
            add(new JLabel(icon), BorderLayout.WEST);
            JLabel label = showDelete ? LAF.Label.left(template.getName()) : LAF.Label.common(template.getName());
            add(label, BorderLayout.CENTER);
            if (showDelete) {
                add(LAF.Button.miniX(new AbstractAction("Delete") {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        doDelete();
                    }
                }), BorderLayout.EAST);

                setToolTipText(ctr.declareTooltip(_dm));
            } else {
                setToolTipText("Drag a Creature from the Creature Library to use as the Template");
            }
            PanelFactory.fixWidth(this, 50);
        }

        protected abstract void doDelete();
    }

    private class TemplateCreatureView extends CreatureView {

        TemplateCreatureView() {
            // The placeholder wraps a template whose name is the drag instruction and is built
            // without a delete button.
            this(new CreatureTemplate("<Drag Template from Library>", (short) 0, (byte) 0), false);
        }

        TemplateCreatureView(CreatureTemplate template, boolean showDelete) {
            // Wraps the template in a new CreatureInPlay because CreatureView reads its icon and
            // name from a creature in play.
            super(new CreatureInPlay(template), showDelete);
        }

        @Override
        protected void doDelete() {
            updateTemplate(null);
        }
    }

    private class TargetCreatureView extends CreatureView {

        TargetCreatureView(AbstractCreatureInPlay ctr) {
            super(ctr, true);
        }

        @Override
        protected void doDelete() {
            // Removing the row also removes the creature from the overwrite, since extractTargets
            // reads the rows still in _areaCtrs.
            _areaCtrs.remove(this);
            BulkCreatureReplaceWRP.this.validate();
            BulkCreatureReplaceWRP.this.repaint();
        }
    }

    private class Xfer extends TransferHandler {
        @Override
        public boolean canImport(TransferSupport support) {
            // Accepts any transfer that offers the library's creature template flavor, whatever
            // other flavors it carries.
            for (DataFlavor flavor : support.getDataFlavors()) {
                if (CreatureTemplateTransferable.FLAVOR.equals(flavor)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public boolean importData(TransferSupport support) {
            if (!canImport(support)) {
                return false;
            }

            Transferable goods = support.getTransferable();
            try {
                if (goods.isDataFlavorSupported(CreatureTemplateTransferable.FLAVOR)) {
                    // Any failure while reading the dropped data is reported with a beep, an error
                    // dialog and a warning log, and the slot keeps its previous content.
                    CreatureTemplate archtype = (CreatureTemplate) goods.getTransferData(CreatureTemplateTransferable.FLAVOR);
                    updateTemplate(archtype);
                }
            } catch (Exception e) {
                D20Sound.beep();
                D20LF.Dlg.showError(BulkCreatureReplaceWRP.this,
                        "If this problem persists please contact support");
                LoggingManager.warn(Xfer.class,
                        "Failed to import: " + goods,
                        e);
            }
            return false;
        }
    }

    private List<AbstractCreatureInPlay> extractTargets() {
        int numTargets = _areaCtrs.getComponentCount();
        List<AbstractCreatureInPlay> targets = new ArrayList<AbstractCreatureInPlay>(numTargets);
        for (int i = 0; i < numTargets; i++) {
            // The cast holds because the constructor adds only TargetCreatureView rows to
            // _areaCtrs.
            CreatureView tv = (CreatureView) _areaCtrs.getComponent(i);
            targets.add(tv._ctr);
        }
        return targets;
    }

    @Override
    protected void recognizePressedOK() throws Exception {
        // The count is the number of rows left: if four creatures were given and one row was
        // deleted, the message says 3. If the user declines, haltOKRecognition is called before
        // any template is changed.
        if (!D20LF.Dlg.showConfirmation(this,
                "You are about to overwrite " + _areaCtrs.getComponentCount() + " Target Creatures with the Template Creature. This cannot be undone.\n\nAre you sure?"))
            haltOKRecognition();

        CreatureClassBinder binder = _dm.accessBinder_CreatureClass();
        for (AbstractCreatureInPlay ctr : extractTargets()) {
            // Each target's own template takes on the archetype's stats through mimic, using the
            // DM's class binder.
            ctr.getTemplate().mimic(_archtype, binder);
        }

        // Sent once, after every target has been changed, rather than once for each creature.
        _dm.accessGameNative().notifyPopulationChanged();

        // Clear the float
        _dm.accessMapView().clearFloat();
    }

    @Override
    public String getTitle() {
        return "Bulk Replace";
    }
}
