/*
 * Shows and edits a creature's feats as a stack of name rows, inside a panel that can switch to a
 * chooser that adds feats from a library or to a free-text entry view. The working list is the
 * _featsKnown array, and each add or delete replaces it with a new array. updateDefaultContent
 * rebuilds the rows from that array and also sorts it by name. Feats from the app's binder feed
 * the chooser, and typed names become new GenericFeat objects; both paths merge through
 * fuseWithKnown. commit writes the current array into the given template.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.decision.DiveInContext;
import com.calsatro.d20.common.decision.DivingContextPanelMVC;
import com.calsatro.d20.common.game.feat.Feat_InitModifier;
import com.calsatro.d20.common.game.feat.GenericFeat;
import com.calsatro.d20.common.lf.D20FilterMVC;
import com.calsatro.lf.win.MGWinUtil;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Content_Feats extends AbstractCreatureContent {
    /**
     * All feats offered by the Add chooser, taken once from the app's feat binder when the panel
     * is built.
     */
    private final GenericFeat[] _featsInBinder;
    /**
     * Not null after construction, because a missing feat list from the creature becomes an empty
     * array.
     */
    private GenericFeat[] _featsKnown;
    private final FeatsPanel _areaFeats;

    public Content_Feats(AbstractApp app, CreatureTemplate template, boolean editable) {
        super(template, editable);
        this._featsInBinder = app.accessBinder_Feat().accessFeats();
        this._featsKnown = accessCreature().getFeats().getFeats();
        if (null == this._featsKnown) {
            this._featsKnown = new GenericFeat[0];
        }
        this._areaFeats = new FeatsPanel();
        if (!editable) {
            // Without the console the Add and Custom buttons are absent, so a read-only panel
            // offers no way to add feats.
            this._areaFeats.hideConsole();
        }
        setLayout(new BorderLayout());
        add(this._areaFeats.buildView(), BorderLayout.CENTER);
    }

    private class SingleFeatPanel extends JPanel {
        private final GenericFeat _feat;

        private SingleFeatPanel(GenericFeat feat) {
            this._feat = feat;
            setLayout(new BorderLayout());
            setBorder(D20LF.Brdr.padded(2));
            add(D20LF.L.labelCommon_Left(feat.getName()));
            if (Content_Feats.this.isEditable()) {
                add(LAF.Button.miniXInWrapper(new DeleteFeatAction()), BorderLayout.EAST);
            }
            setBackground(Color.LIGHT_GRAY);
        }

        private class DeleteFeatAction extends AbstractAction {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Builds an array one shorter and copies every feat except the first one equal to
                // this row's feat; for [A, B, A], deleting A yields [B, A].
                GenericFeat[] survivors = new GenericFeat[(Content_Feats.this._featsKnown.length - 1)];
                int targetIndex = 0;
                boolean deleted = false;
                for (int i = 0; i < Content_Feats.this._featsKnown.length; i++) {
                    if (deleted || !SingleFeatPanel.this._feat.equals(Content_Feats.this._featsKnown[i])) {
                        int slot = targetIndex;
                        targetIndex++;
                        survivors[slot] = Content_Feats.this._featsKnown[i];
                    } else {
                        deleted = true;
                    }
                }
                Content_Feats.this._featsKnown = survivors;
                try {
                    // Rebuilds the rows from the new array; any failure is logged and does not
                    // leave the click handler.
                    Content_Feats.this._areaFeats.updateDefaultContent();
                } catch (Exception e) {
                    LoggingManager.severe(DeleteFeatAction.class, "Failed to updateDefaultContent", e);
                }
            }
        }
    }

    private class FeatsPanel extends DivingContextPanelMVC {
        private JComponent _area;

        @Override
        protected JComponent buildDefaultContent() {
            // One column with any number of rows and a 1-pixel gap between rows; _area must be set
            // before updateDefaultContent runs, because that method fills this panel.
            this._area = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 1));
            this._area.setBorder(D20LF.Brdr.padded(2));
            updateDefaultContent();
            // Scrolls vertically only, so long names do not add a horizontal scroll bar.
            return LAF.Area.sPane(PanelFactory.newHuggingPanelN(this._area), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        }

        @Override
        protected JComponent[] buildConsoleComponents() {
            return new JComponent[]{AbstractCreatureContent.reduceButton(LAF.Button.common(new AddFeatAction())), AbstractCreatureContent.reduceButton(LAF.Button.common(new CustomFeatAction()))};
        }

        @Override
        protected void updateDefaultContent() {
            this._area.removeAll();
            // An empty list shows a single "No Feats" label in place of rows.
            if (null == Content_Feats.this._featsKnown || Content_Feats.this._featsKnown.length <= 0) {
                this._area.add(D20LF.L.labelCommon("No Feats"));
            } else {
                // Sorts the working array in place, so after any rebuild the array later written
                // by commit is also in name order.
                Arrays.sort(Content_Feats.this._featsKnown, new GenericFeat.ByNameComparator());
                for (int i = 0; i < Content_Feats.this._featsKnown.length; i++) {
                    this._area.add(new SingleFeatPanel(Content_Feats.this._featsKnown[i]));
                }
            }
            // Forces layout after the children are swapped, then repaints so removed rows do not
            // stay on screen.
            MGWinUtil.forceValidate(this._area);
            this._area.repaint();
        }
    }

    private class AddFeatAction extends AbstractAction {
        private AddFeatAction() {
            super("Add");
            putValue(SHORT_DESCRIPTION, "Add an existing Feat");
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            Content_Feats.this._areaFeats.diveIntoContext(new AddFeatContext());
        }
    }

    private class CustomFeatAction extends AbstractAction {
        private CustomFeatAction() {
            super("Custom");
            putValue(SHORT_DESCRIPTION, "Add a custom Feat");
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            Content_Feats.this._areaFeats.diveIntoContext(new CustomFeatContext());
        }
    }

    @Override
    public void refresh() {
        this._areaFeats.updateDefaultContent();
    }

    @Override
    public void commit(CreatureTemplate template) {
        // Writes the working array, including any adds and deletes made since the panel was built.
        template.getFeats().setFeats(this._featsKnown);
    }

    private class CustomFeatContext extends DiveInContext {
        private JTextArea _textCustom;

        @Override
        protected JComponent buildContent() {
            this._textCustom = D20LF.T.info("", 14);
            JScrollPane sPane = LAF.Area.sPane(this._textCustom, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            sPane.setBorder(BorderFactory.createLoweredBevelBorder());
            JComponent area = PanelFactory.newClearPanel();
            area.add(sPane, BorderLayout.CENTER);
            area.add(buildStandardConsole(), BorderLayout.SOUTH);
            assignFocusMonger(this._textCustom);
            return area;
        }

        @Override
        protected void recognizePressedOK() {
            ArrayList<GenericFeat> feats = new ArrayList<>();
            // Names may be separated by new lines or commas; "Alertness, improved
            // initiative\nCleave" yields Alertness, the standard initiative feat and Cleave.
            StringTokenizer sToke = new StringTokenizer(this._textCustom.getText(), "\n,");
            while (sToke.hasMoreTokens()) {
                String featName = sToke.nextToken().trim();
                // Skips pieces that are only spaces, such as the middle piece of "Alertness,
                // ,Cleave".
                if (featName.isEmpty()) {
                    continue;
                }
                // Matched without regard to case; this name gets the prebuilt initiative-modifier
                // feat instead of a plain GenericFeat.
                if (featName.equalsIgnoreCase("Improved Initiative")) {
                    feats.add(Feat_InitModifier.buildStandard());
                } else {
                    feats.add(new GenericFeat(featName));
                }
            }
            Content_Feats.this.fuseWithKnown(feats.toArray(new GenericFeat[feats.size()]));
        }
    }

    private class AddFeatContext extends DiveInContext implements ChangeListener {
        private JList _chooser;
        private final D20FilterMVC _mvcFilter;

        private AddFeatContext() {
            this._mvcFilter = new D20FilterMVC();
        }

        @Override
        protected JComponent buildContent() {
            // The filter calls stateChanged on each change, which rebuilds the list.
            this._mvcFilter.addChangeListener(this);
            JComponent area = PanelFactory.newClearPanel();
            area.setLayout(new BorderLayout());
            area.add(this._mvcFilter.buildView(), BorderLayout.NORTH);
            area.add(buildContent_Chooser(), BorderLayout.CENTER);
            area.add(buildStandardConsole(), BorderLayout.SOUTH);
            area.setBorder(BorderFactory.createLoweredBevelBorder());
            assignFocusMonger(this._mvcFilter.declareInitialFocus());
            return area;
        }

        private JComponent buildContent_Chooser() {
            this._chooser = D20LF.Spcl.list(resolveFeatsVisible());
            pressOKWhenDoubleClicked(this._chooser);
            pressOKWhenLeftHeld(this._chooser);
            return D20LF.Spcl.sPane(this._chooser);
        }

        /**
         * Lists binder feats that the creature does not already have and whose names contain the
         * filter text, ignoring case; with the filter "init", a binder feat named "Improved
         * Initiative" shows unless it is already known.
         */
        private GenericFeat[] resolveFeatsVisible() {
            ArrayList<GenericFeat> visible = new ArrayList<>();
            // Membership uses the feats' equals and hashCode, the same test that fuseWithKnown
            // uses.
            Set<GenericFeat> known = new HashSet<>();
            for (int i = 0; i < Content_Feats.this._featsKnown.length; i++) {
                known.add(Content_Feats.this._featsKnown[i]);
            }
            boolean hasFilter = this._mvcFilter.hasFilter();
            String filter = null;
            if (hasFilter) {
                filter = this._mvcFilter.getFilter().toUpperCase();
            }
            for (int i = 0; i < Content_Feats.this._featsInBinder.length; i++) {
                GenericFeat feat = Content_Feats.this._featsInBinder[i];
                if (!known.contains(feat) && (!hasFilter || -1 != feat.getName().toUpperCase().indexOf(filter))) {
                    visible.add(feat);
                }
            }
            return visible.toArray(new GenericFeat[visible.size()]);
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            // A fresh model replaces the old one, so the list always reflects the current filter
            // and the known feats.
            DefaultListModel<GenericFeat> model = new DefaultListModel<>();
            GenericFeat[] feats = resolveFeatsVisible();
            for (int i = 0; i < feats.length; i++) {
                model.addElement(feats[i]);
            }
            this._chooser.setModel(model);
        }

        @Override
        protected void recognizePressedOK() {
            // Passes all selected entries; with nothing selected, the array keeps the same feats.
            Content_Feats.this.fuseWithKnown(this._chooser.getSelectedValues());
        }
    }

    /**
     * Merges new feats into _featsKnown without duplicates, either among the additions or against
     * feats already known; it only replaces the array and does not rebuild the rows.
     */
    private void fuseWithKnown(Object[] additional) {
        Set<Object> unique = new HashSet<>();
        for (Object candidate : additional) {
            unique.add(candidate);
        }
        GenericFeat[] feats = this._featsKnown;
        int length = feats.length;
        for (int i = 0; i < length; i++) {
            Object known = feats[i];
            // Drops each candidate that is already known; for known [A, B] and additions [B, C,
            // C], only C remains and the result is [A, B, C].
            if (unique.remove(known)) {
                LoggingManager.debug(Content_Feats.class, "Gutted redundant feat: " + known);
            }
        }
        // The remaining feats are appended after the existing ones in HashSet iteration order, not
        // input order; they are sorted by name only when updateDefaultContent next runs.
        Object[] remaining = unique.toArray(new Object[unique.size()]);
        GenericFeat[] updated = new GenericFeat[(this._featsKnown.length + remaining.length)];
        System.arraycopy(this._featsKnown, 0, updated, 0, this._featsKnown.length);
        System.arraycopy(remaining, 0, updated, this._featsKnown.length, remaining.length);
        this._featsKnown = updated;
    }
}
