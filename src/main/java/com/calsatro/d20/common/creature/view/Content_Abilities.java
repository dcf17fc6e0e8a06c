/*
 * Swing panel listing a creature's ability scores, one row per ability: a button that sends an
 * ability roll to the listener, then a score label and a modifier label. When the panel is
 * editable, clicking either label opens EditGump to change the base score and the misc modifier.
 * Its commit records the edit in _changed and writes it into the template, then refresh redraws
 * every row and notifies listeners. That notification goes through the overridden
 * notifyCreatureContentChangedListener, which commits _changed again first. A score of -127 or 127
 * is shown as "-" and treated as an ability the creature lacks.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.CreatureTemplateModifiers;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.calsatro.d20.common.dice.AbilityRollListener;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.calsatro.d20.common.lf.D20PopupGump;
import com.calsatro.d20.common.lf.TextFieldPanel;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class Content_Abilities extends AbstractCreatureContent {
    public Content_Abilities(final AbstractApp<?> app, final AbstractCreatureInPlay template, final AbilityRollListener listener, boolean editable) {
        super(template, editable);

        this._listener = listener;

        // Scores are recomputed before any row reads them.
        template.getTemplate().refreshAbilityScores();

        // Rows follow the template's ability array, and each index starts with an unchanged
        // AbilityChanged so commit can scan every index.
        final int len = template.getTemplate().getAbilities().length;
        this._changed = new AbilityChanged[len];
        for (int i = 0; i < this._changed.length; i++)
            this._changed[i] = new AbilityChanged();

        this._scores = new ScoreAndMod[len];

        // Uses at least six grid rows, so a creature with fewer abilities leaves empty rows at the
        // same row height.
        setLayout(new GridLayout(Math.max(this._scores.length, 6), 1, 0, 2));
        for (byte i = 0; i < this._scores.length; i++) {
            final JPanel p = PanelFactory.newClearPanel();
            JButton btn = null;
            try {
                // RollAbilityAction's constructor can throw if a rules lookup fails, and the
                // exception is only printed.
                btn = LAF.Button.common(new RollAbilityAction(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
            btn.setSize(new Dimension(50, 26));

            p.add(btn);
            PanelFactory.fixWidth(p, 50);

            final JPanel area = PanelFactory.newClearPanel(new BorderLayout(3, 0));
            area.add(p, BorderLayout.WEST);
            // Row i fills _scores[i], which keeps _scores aligned with ability index i for the
            // roll action and refresh.
            area.add(this._scores[i] = new ScoreAndMod(app, i, template.getTemplate(), true, editable), BorderLayout.CENTER);
            add(area);
        }
    }

    private class RollAbilityAction extends AbstractAction {
        private RollAbilityAction(byte id) throws Exception {
            // The button text is the short ability name and the tooltip uses the full name, both
            // fetched from Rules by method-name string with the ability index.
            super((String) Rules.getInstance().invokeMethod("Rules.Ability.getName", id));
            this._id = id;
            putValue(SHORT_DESCRIPTION, "Roll an Ability check for " + ((String) Rules.getInstance().invokeMethod("Rules.Ability.getFullName", id)));
        }

        public void actionPerformed(final ActionEvent ae) {
            try {
                byte ability = Content_Abilities.this.accessCreature().getTemplate().getAbilityScore(this._id);
                // -127 and 127 mark an ability the creature lacks, so the user is told and no roll
                // is sent.
                if ((ability == -127) || (ability == 127)) {
                    D20LF.Dlg.showInfo((Component) ae.getSource(), "This Creature does not have a " + (String) Rules.getInstance().invokeMethod("Rules.Ability.getFullName", this._id) + '.');
                    return;
                }
                // The roll carries the ability index and the template's modifier for the current
                // score.
                int mod = Content_Abilities.this.accessCreature().getTemplate().getMod(ability);

                Content_Abilities.this._listener.recognizeAbilityRoll(new AbilityRoll(this._id, mod));
            } catch (NumberFormatException nfe) {
                Content_Abilities.this._scores[this._id].requestFocus();
                D20Sound.beep();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private final byte _id;
    }

    private class ScoreAndMod extends JComponent {
        private AbstractApp<?> _app;

        private final byte _id;
        private final JLabel _labelScore;
        private final JLabel _labelMod;

        private ScoreAndMod(final AbstractApp<?> app, final byte id, CreatureTemplate creature, final boolean highlight, boolean editable) {
            this._app = app;
            this._id = id;

            this._labelScore = D20LF.L.labelCommon(String.valueOf(""));
            this._labelScore.setBorder(BorderFactory.createCompoundBorder(D20LF.Brdr.outline(), D20LF.Brdr.padded(0, 2, 0, 2)));
            this._labelScore.setFont(D20LF.F.common(20f));
            this._labelScore.setBackground(Color.WHITE);
            this._labelScore.setOpaque(true);
            this._labelScore.setForeground(Color.BLACK);

            this._labelMod = D20LF.L.labelCommon("");
            this._labelMod.setBorder(BorderFactory.createCompoundBorder(D20LF.Brdr.outline(), D20LF.Brdr.padded(0, 2, 0, 2)));
            this._labelMod.setFont(D20LF.F.common(20f));
            this._labelMod.setBackground(Color.WHITE);
            this._labelMod.setOpaque(true);

            // Labels are only clickable on editable panels; either one opens the edit popup for
            // this ability.
            if (editable) {
                this._labelScore.setCursor(new Cursor(Cursor.HAND_CURSOR));
                new ButtonMimicAdapter(this._labelScore, new MouseClickAction());
                this._labelMod.setCursor(new Cursor(Cursor.HAND_CURSOR));
                new ButtonMimicAdapter(this._labelMod, new MouseClickAction());
            }

            refresh(creature);


            this._labelScore.setHorizontalAlignment(JLabel.CENTER);
            this._labelMod.setHorizontalAlignment(JLabel.CENTER);
            updateMod();

            setLayout(new GridLayout(1, 2, 3, 0));
            add(this._labelScore);
            add(this._labelMod);
        }

        public JLabel accessScore() {
            return this._labelScore;
        }

        private class MouseClickAction implements ActionListener {

            @Override
            public void actionPerformed(ActionEvent ae) {
                String label = "";
                try {
                    // When the full-name lookup fails, the popup title uses "?".
                    label = (String) Rules.getInstance().invokeMethod("Rules.Ability.getFullName", ScoreAndMod.this._id);
                } catch (Exception e) {
                    label = "?";
                }
                new EditGump(ScoreAndMod.this._id, label).showWindow(ScoreAndMod.this._app, _labelScore);
            }

        }

        private void refresh(CreatureTemplate creature) {
            byte base = creature.getAbilityScoreBase(this._id);
            // The second argument requests the modified score, which is compared with the base
            // below to pick the label color.
            byte ability = creature.getAbilityScore(this._id, true);

            // An absent score (-127 or 127) is shown as "-".
            String text = (ability != -127) && (ability != 127) ? Byte.toString(ability) : "-";
            this._labelScore.setText(text);
            this._labelScore.setToolTipText("Click to Modify Base Ability Score");
            
            // A score raised above its base and one lowered below it each get their own color; an
            // unchanged score stays black.
            if (ability > base)
                this._labelScore.setForeground(new Color(0, 109, 219));
            else if (ability < base)
                this._labelScore.setForeground(new Color(146, 0, 0));
            else
                this._labelScore.setForeground(Color.BLACK);

            PanelFactory.fixWidth(this._labelScore, 3);
            
            updateMod();
        }

        private void updateMod() {
            String scoreTxt = this._labelScore.getText().trim();
            // The modifier comes from the label text, not from the template: "14" gives the
            // template's mod for 14, shown with "+" when zero or more; a value outside ±127 is
            // read as 10, and blank or "-" gives "-".
            if ((!scoreTxt.isEmpty()) && !"-".equals(scoreTxt)) {
                int score = Integer.parseInt(scoreTxt);
                if ((score > 127) || (score < -127))
                    score = 10;
                int mod = Content_Abilities.this.accessCreature().getTemplate().getMod((byte) score);

                String txt = Integer.toString(mod);
                this._labelMod.setText(mod >= 0 ? "+" + txt : txt);
            } else {
                this._labelMod.setText("-");
            }
        }

        /**
         * Blank or "-" maps to -127 and a value outside ±127 maps to 10; otherwise the parsed
         * value is returned, and unparsable text becomes an IllegalStateException.
         */
        private byte getScore() {
            try {
                String text = this._labelScore.getText().trim();
                if ((text.isEmpty()) || "-".equals(text))
                    return -127;
                int score = Integer.parseInt(text);
                if ((score > 127) || (score < -127))
                    return 10;
                return (byte) score;
            } catch (NumberFormatException nfe) {
                throw new IllegalStateException("ScoreAndMod was never verified");
            }
        }
    }

    public void verify() throws VerificationException {
    }

    /**
     * Reloads template scores into every row, then notifies, and the overridden notify commits
     * pending changes as well.
     */
    public void refresh() {
        CreatureTemplate creature = accessCreature().getTemplate();
        creature.refreshAbilityScores();
        for (int i = 0; i < this._scores.length; i++)
            this._scores[i].refresh(creature);
        
        notifyCreatureContentChangedListener();
    }

    /**
     * Writes each recorded change into the given creature's template, then updateAbility writes it
     * again to the panel's own creature.
     */
    public void commit(final AbstractCreatureInPlay creatureModel) {
        final CreatureTemplate template = creatureModel.getTemplate();
        template.refreshAbilityScores();
        for (byte i = 0; i < this._changed.length; i++) {
            if (this._changed[i].isChanged()) {
                template.setAbilityScoreBase(i, this._changed[i].getValue(), true);
                template.setAbilityScoreMods(i, this._changed[i].getMod());
            }
            // updateAbility stores the entered mod minus the template-wide modifier, e.g. 3
            // entered with 1 already from modifiers stores 2; when creatureModel is the panel's
            // creature, this write replaces the one above.
            updateAbility(i);
        }
    }

    /**
     * Overridden so every notification first commits pending edits into the panel's own creature.
     */
    protected void notifyCreatureContentChangedListener() {
        commit(accessCreature());
        
        super.notifyCreatureContentChangedListener();
    }

    private byte getAbility(final int idAbility) {
        return this._scores[idAbility].getScore();
    }

    private void updateAbility(final byte id) {
        if (this._changed[id].isChanged()) {
            accessCreature().getTemplate().setAbilityScoreBase(id, this._changed[id].getValue(), true);
            accessCreature().getTemplate().setAbilityScoreMods(id, (byte) (this._changed[id].getMod() - accessCreature().getTemplate().getCreatureTemplateModifiers().getAbilityScoreMods()[id]));
        }
    }


    /**
     * Popup with two numeric fields, base score and misc modifier, seeded from the template's
     * values for one ability.
     */
    private class EditGump extends D20PopupGump {
        private TextFieldPanel _panel;
        private String _label;
        private String _retv;
        private String _modv;

        private byte _id;
        private byte _ability;
        private byte _bonus;

        public EditGump() {
            this((byte) 0, "?");
        }

        public EditGump(byte id, String label) {
            super("Edit Ability [" + label + "] ");
            this._label = label;
            this._id = id;
            this._retv = "Base";
            this._modv = "+";
            this._ability = accessCreature().getTemplate().getAbilityScoreBase(this._id);
            this._bonus = Content_Abilities.this.accessCreature().getTemplate().getAbilityScoreMods(this._id);
        }

        protected JComponent buildContent() {
            final String[] labels = {this._retv, this._modv};
            // An absent base score is shown as "-" in the field.
            String ability = ((this._ability != -127) && (this._ability != 127)) ? String.valueOf(this._ability) : "-";
            final String[] values = {ability, String.valueOf(this._bonus)};

            this._panel = new TextFieldPanel(labels, values, true, true);

            final JComponent area = PanelFactory.newFloatingPanelH(D20PanelFactory.labeledBeneath(this._panel, "Base + Misc Mods"));

            return area;
        }

        /**
         * The edit is flagged as changed only when the base or the mod differs from the starting
         * values; re-entering base 14 and mod 0 unchanged stores a false flag.
         */
        protected void commit() throws UserVisibleException {
            byte abilityr = (byte) this._panel.getNum(this._retv);
            byte modr = (byte) this._panel.getNum(this._modv);
            if ((this._ability == abilityr) && (this._bonus == modr))
                Content_Abilities.this._changed[this._id] = new AbilityChanged(this._id, false, abilityr, modr);
            else
                Content_Abilities.this._changed[this._id] = new AbilityChanged(this._id, true, abilityr, modr);

            // When the mod changed, the ability's target is cleared from the template modifiers,
            // with lookup failures ignored, then the new mod is stored and that one score
            // recomputed.
            if (this._bonus != this._panel.getNum(this._modv)) {
                CreatureTemplateModifiers ctm = accessCreature().getTemplate().getCreatureTemplateModifiers();
                try {
                    ctm.clearModTarget("Ability", (String) Rules.getInstance().invokeMethod("Rules.Ability.getAbl", this._label));
                } catch (final Exception e) {
                }

                accessCreature().getTemplate().setAbilityScoreMods(this._id, (byte) this._panel.getNum(this._modv));
                accessCreature().getTemplate().refreshAbilityScore(this._id);
            }

            // Applies the recorded edit, then refresh redraws all rows and notifies, which commits
            // _changed once more.
            updateAbility(this._id);
            Content_Abilities.this.refresh();
        }
    }

    /**
     * Pending edit for one ability; the no-argument form sets a false flag and -1 fields, so
     * commit skips it.
     */
    public class AbilityChanged {
        byte _id;
        boolean _changed;
        byte _value;
        byte _mod;

        public AbilityChanged() {
            init();
        }

        public AbilityChanged(final byte id, final boolean changed, final byte value, final byte mod) {
            this._id = id;
            this._changed = changed;
            this._value = value;
            this._mod = mod;
        }

        public void init() {
            this._id = -1;
            this._changed = false;
            this._value = -1;
            this._mod = -1;
        }

        public byte getID() {
            return this._id;
        }

        public boolean isChanged() {
            return this._changed;
        }

        public byte getValue() {
            return this._value;
        }

        public byte getMod() {
            return this._mod;
        }
    }

    private final AbilityRollListener _listener;
    private final ScoreAndMod[] _scores;

    /**
     * Indexed by ability; EditGump.commit replaces one entry at a time.
     */
    private AbilityChanged[] _changed;


    public static final byte NEGATIVE = 0x00;
    public static final byte NORMAL = 0x01;
    public static final byte POSITIVE = 0x02;

    private static final long serialVersionUID = 8973505466088744754L;

    private static final Logger lg = Logger.getLogger(Content_Abilities.class);
}
