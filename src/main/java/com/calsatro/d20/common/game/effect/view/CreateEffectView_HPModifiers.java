/*
 * Builds the HP tab of the effect editor: tumbler fields for temporary hit points and fast
 * healing, plus an editable list of diced or fixed hit-point deltas. conformTo loads the model's
 * values and puts its delta list in _deltas. The add and delete actions change that list and call
 * populateDeltas to rebuild the rows. commit parses both fields into the model and returns the
 * list through assignDeltaHP. Call initialize, then conformTo, before any add action or commit,
 * because _deltas is only assigned in conformTo.
 */
package com.calsatro.d20.common.game.effect.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Acid;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Arcane;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Cold;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Electricity;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Fire;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Force;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Healing;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Necrotic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Poison;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Psychic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Radiant;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Sonic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Thunder;
import com.calsatro.d20.common.game.effect.EffectDeltaHP;
import com.calsatro.d20.common.game.effect.EffectDeltaHPDice;
import com.calsatro.d20.common.game.effect.EffectDeltaHPFixed;
import com.calsatro.d20.common.game.effect.EffectModifierHitPoints;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.EffectScoreModifier;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.d20.common.lf.DicePanel_Simple;
import com.calsatro.lf.win.MGWinUtil;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class CreateEffectView_HPModifiers implements CreateEffectView_Abstract {

    private D20TextFieldWithTumbler _tumbler;
    private D20TextFieldWithTumbler _tumblerFastHeal;

    private JComponent _areaDeltas;
    /**
     * Raw list of EffectDeltaHP objects. The row views and actions edit it in place, and commit
     * hands it to the model.
     */
    private ArrayList _deltas;

    public String formatName() {
        return "HP";
    }

    /**
     * Only the wide flag chooses the layout; both variants read the same HP modifiers and create
     * the same fields.
     */
    public JComponent initialize(AbstractApp app, EffectModifiers model, boolean wide) {
        EffectModifierHitPoints hp = model.getHPModifiers();

        if (wide) {
            return initWide(hp);
        } else {
            return initTall(hp);
        }
    }

    /**
     * Seeds both tumbler fields with the model's current values. Both layouts call this first so
     * the fields exist before their rows are built.
     */
    private void init(EffectModifierHitPoints hp) {
        _tumbler = new D20TextFieldWithTumbler(buildText(hp.getTempHP().getModifier()), 1);
        _tumblerFastHeal = new D20TextFieldWithTumbler(buildText(hp.getFastHeal().getModifier()), 1);
    }

    /**
     * Wide form: the two field rows share one line, the delta list scrolls only vertically, and
     * the add buttons hug the left edge.
     */
    private JComponent initWide(EffectModifierHitPoints hp) {
        init(hp);

        JComponent areaNorth = PanelFactory.newClearPanel(new GridLayout(1, 2));
        areaNorth.add(buildRow("Temporary hit points", _tumbler));
        areaNorth.add(buildRow("Fast Healing/DOT", _tumblerFastHeal));

        JComponent areaInScroll = LAF.Area.color(Color.WHITE);
        // The vertical box sits at the north of the white area, so a few rows stay at the top
        // rather than stretching; populateDeltas later fills this box.
        areaInScroll.add(_areaDeltas = Box.createVerticalBox(), BorderLayout.NORTH);
        JScrollPane sPane = D20LF.Spcl.sPane(areaInScroll, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sPane.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));

        JComponent areaSouth = PanelFactory.newClearPanel(new GridLayout(1, 2, 2, 0));
        areaSouth.add(LAF.Button.common(new AddDeltaAction_Dice()));
        areaSouth.add(LAF.Button.common(new AddDeltaAction_Fixed()));

        JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 2));
        area.add(areaNorth, BorderLayout.NORTH);
        area.add(sPane, BorderLayout.CENTER);
        area.add(PanelFactory.newHuggingPanelW(areaSouth), BorderLayout.SOUTH);

        return area;
    }

    /**
     * Tall form: the field rows stack, the add buttons span the width, and the whole panel is
     * wrapped in a further scroll pane.
     */
    private JComponent initTall(EffectModifierHitPoints hp) {
        init(hp);

        JComponent areaNorth = Box.createVerticalBox();
        areaNorth.add(buildRow("Temporary hit points", _tumbler));
        areaNorth.add(buildRow("Fast Healing/DOT", _tumblerFastHeal));

        JComponent areaInScroll = LAF.Area.color(Color.WHITE);
        areaInScroll.add(_areaDeltas = Box.createVerticalBox(), BorderLayout.NORTH);
        JScrollPane sPane = LAF.Area.sPane(areaInScroll, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sPane.setBorder(D20LF.Brdr.padded(2));

        JComponent areaSouth = PanelFactory.newClearPanel(new GridLayout(1, 2, 2, 0));
        areaSouth.add(LAF.Button.common(new AddDeltaAction_Dice()));
        areaSouth.add(LAF.Button.common(new AddDeltaAction_Fixed()));

        JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 2));
        area.add(areaNorth, BorderLayout.NORTH);
        area.add(sPane, BorderLayout.CENTER);
        area.add(areaSouth, BorderLayout.SOUTH);

        return LAF.Area.sPane(area);
    }

    private class AddDeltaAction_Fixed extends AbstractAction {
        private AddDeltaAction_Fixed() {
            super("Add Fixed");
        }

        public void actionPerformed(ActionEvent ae) {
            // Appends a new delta to the working list and rebuilds the rows, so it appears at the
            // bottom.
            _deltas.add(new EffectDeltaHPFixed());
            populateDeltas();
        }
    }

    private class AddDeltaAction_Dice extends AbstractAction {
        private AddDeltaAction_Dice() {
            super("Add Diced");
        }

        public void actionPerformed(ActionEvent ae) {
            _deltas.add(new EffectDeltaHPDice());
            populateDeltas();
        }
    }

    /**
     * Discards every row and creates a fresh view per delta in list order, so no view outlives its
     * delta. Revalidation and repaint follow because the box changed after layout.
     */
    private void populateDeltas() {
        _areaDeltas.removeAll();

        Iterator i = _deltas.iterator();
        while (i.hasNext()) {
            EffectDeltaHP delta = (EffectDeltaHP) i.next();
            // Dice deltas are tested first; a delta of any other subclass gets no row, though it
            // stays in the list.
            if (delta instanceof EffectDeltaHPDice) {
                _areaDeltas.add(new DeltaViewDice(delta));
            } else if (delta instanceof EffectDeltaHPFixed) {
                _areaDeltas.add(new DeltaViewFixed(delta));
            }
        }

        MGWinUtil.forceValidate(_areaDeltas);
        _areaDeltas.repaint();
    }

    /**
     * Puts the label on the west and the field on the east, wrapped to hug the east edge so the
     * fields line up on the right.
     */
    private JComponent buildRow(String name, JComponent content) {
        JComponent area = PanelFactory.newClearPanel(new BorderLayout(2, 0));
        area.add(D20LF.L.label(name, SwingConstants.RIGHT, D20LF.F.common(14f)), BorderLayout.WEST);
        area.add(content, BorderLayout.EAST);

        return PanelFactory.newHuggingPanelE(area);
    }

    private static JTextField buildText(int value) {
        return D20LF.T.fieldAnyInt(Integer.toString(value), 16);
    }

    /**
     * Both fields are parsed in one try block. If the temporary HP text is not a number, neither
     * value changes; if only the fast-healing text is bad, temporary HP is still written. The
     * delta list is assigned either way.
     */
    public void commit(EffectModifiers model) {
        try {
            String text = _tumbler.accessTextField().getText();
            EffectScoreModifier tempHP = model.getHPModifiers().getTempHP();
            tempHP.setModifier(Integer.parseInt(text));

            text = _tumblerFastHeal.accessTextField().getText();
            EffectScoreModifier tempFastHeal = model.getHPModifiers().getFastHeal();
            tempFastHeal.setModifier(Integer.parseInt(text));
        } catch (NumberFormatException nfe) {
        }

        model.assignDeltaHP(_deltas);
    }

    public void conformTo(EffectModifiers model) {
        _tumbler.accessTextField().setText(Integer.toString(model.getHPModifiers().getTempHP().getModifier()));
        _tumblerFastHeal.accessTextField().setText(Integer.toString(model.getHPModifiers().getFastHeal().getModifier()));

        // The list obtained here is the one the rows and actions edit and the one commit hands
        // back to the model.
        _deltas = model.accessCopyOfDeltaHP();
        populateDeltas();
    }

    /**
     * Builds fourteen choices: index 0 is the string "normal", index 1 a healing quality, and
     * indexes 2 to 13 the twelve qualities from buildApplicableQualities.
     */
    private static JComboBox buildTypeCombo(CreatureAttackQuality type) {
        CreatureAttackQuality[] qualities = buildApplicableQualities();
        Object[] choices = new Object[qualities.length + 2];
        System.arraycopy(qualities, 0, choices, 2, qualities.length);
        choices[0] = "normal";
        choices[1] = new CreatureAttackQuality_Healing();
        JComboBox combo = D20LF.Spcl.combo(choices);

        // A null type leaves the combo's default choice. Otherwise selection relies on the stored
        // quality matching one of these newly created instances through equals.
        if (null != type) {
            combo.setSelectedItem(type);
        }
        return combo;
    }

    /**
     * Shared row for one delta: the type combo on the west, the subclass editor in the center and
     * a delete button on the east.
     */
    private abstract class DeltaView extends JComponent {

        private final EffectDeltaHP _delta;

        private DeltaView(EffectDeltaHP delta) {
            _delta = delta;
            // This calls the subclass's buildContentConcrete before the subclass constructor body
            // runs. Subclass fields set there must not carry initializers, because those would run
            // afterwards and overwrite them.
            buildContent();
        }

        private void buildContent() {
            JComboBox comboType = buildTypeCombo(_delta.getType());
            comboType.addActionListener(new ChangeTypeAction());

            setLayout(new BorderLayout(2, 0));
            setBorder(D20LF.Brdr.padded(2));
            add(comboType, BorderLayout.WEST);
            add(PanelFactory.newHuggingPanelW(buildContentConcrete()), BorderLayout.CENTER);
            add(LAF.Button.miniXInWrapper(new DeleteDeltaAction()), BorderLayout.EAST);
        }

        protected EffectDeltaHP getDelta() {
            return _delta;
        }

        protected abstract JComponent buildContentConcrete();

        private class DeleteDeltaAction extends AbstractAction {
            public void actionPerformed(ActionEvent ae) {
                // Removes the delta from the working list and rebuilds all rows, which discards
                // this view.
                _deltas.remove(_delta);
                populateDeltas();
            }
        }

        private class ChangeTypeAction implements ActionListener {
            public void actionPerformed(ActionEvent ae) {
                JComboBox comboType = (JComboBox) ae.getSource();
                // Index 0 is the "normal" string, stored as a null type; every other entry is a
                // quality object, so the cast holds.
                if (comboType.getSelectedIndex() == 0) {
                    _delta.setType(null);
                } else {
                    _delta.setType((CreatureAttackQuality) comboType.getSelectedItem());
                }
            }
        }
    }

    private class DeltaViewFixed extends DeltaView {

        /**
         * Assigned during the superclass constructor through buildContentConcrete; it has no
         * initializer, so that assignment survives.
         */
        private D20TextFieldWithTumbler _tumbleFixed;

        private DeltaViewFixed(EffectDeltaHP delta) {
            super(delta);
        }

        protected JComponent buildContentConcrete() {
            EffectDeltaHPFixed delta = (EffectDeltaHPFixed) getDelta();

            _tumbleFixed = new D20TextFieldWithTumbler(Integer.toString(delta.getModifier()), new TumbleFixed());
            _tumbleFixed.accessTextField().getDocument().addDocumentListener(new TextFieldCapture());
            return _tumbleFixed;
        }

        /**
         * Applies a tumbler step to the delta's stored value and shows the result; e.g. a stored 5
         * with a step of -1 gives 4.
         */
        private class TumbleFixed implements D20TumblerListener {
            public void recognizeTumblerDelta(int delta) {
                EffectDeltaHPFixed deltaHP = (EffectDeltaHPFixed) getDelta();
                int value = deltaHP.getModifier() + delta;
                deltaHP.setModifier(value);

                _tumbleFixed.accessTextField().setText(Integer.toString(value));
            }
        }

        /**
         * Writes every parseable edit straight into the delta, so commit never has to read this
         * field. Text that is not an integer, such as a lone "-" while typing, keeps the last
         * valid value.
         */
        private class TextFieldCapture extends ContentChangedAdapter {
            protected void recognizeChange() {
                EffectDeltaHPFixed deltaHP = (EffectDeltaHPFixed) getDelta();
                try {
                    deltaHP.setModifier(Integer.parseInt(_tumbleFixed.accessTextField().getText()));
                } catch (NumberFormatException nfe) {
                }
            }
        }
    }

    /**
     * Returns new instances on each call, in the order buildTypeCombo places after "normal" and
     * healing; healing itself is not in this list.
     */
    public static CreatureAttackQuality[] buildApplicableQualities() {
        return new CreatureAttackQuality[]{
                new CreatureAttackQuality_Fire(),
                new CreatureAttackQuality_Acid(),
                new CreatureAttackQuality_Cold(),
                new CreatureAttackQuality_Electricity(),
                new CreatureAttackQuality_Sonic(),
                new CreatureAttackQuality_Force(),
                new CreatureAttackQuality_Arcane(),
                new CreatureAttackQuality_Necrotic(),
                new CreatureAttackQuality_Poison(),
                new CreatureAttackQuality_Psychic(),
                new CreatureAttackQuality_Radiant(),
                new CreatureAttackQuality_Thunder()
        };
    }

    private class DeltaViewDice extends DeltaView {
        private DeltaViewDice(EffectDeltaHP delta) {
            super(delta);
        }

        protected JComponent buildContentConcrete() {
            EffectDeltaHPDice deltaHP = (EffectDeltaHPDice) getDelta();
            // The panel receives the delta's own Dice object; commit does no separate write-back
            // for dice deltas.
            DicePanel_Simple dice = new DicePanel_Simple(deltaHP.getDice(), false);
            return dice;
        }
    }
}
