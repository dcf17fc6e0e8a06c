/*
 * Shows the DM the outcome of one resolved skill roll as a card, then records it when OK is
 * pressed. The constructor asks the DM to build the roll's log tokens once, and the card keeps
 * that list for its whole life. buildCenter joins the token texts into rows, each closed by a
 * token ending in a period, and places them under headers. It also makes one clickable label per
 * token. Clicking a label lets the DM type replacement text, which replaces both the label text
 * and the token at the same index, so commit hands the edited list to the DM. onPostBuildContent
 * can start a timer that presses OK without the DM.
 */
package com.calsatro.d20.dm.actioncard;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actioncard.ActionCard;
import com.calsatro.d20.common.actioncard.CardRow_RowVsRow;
import com.calsatro.d20.common.actioncard.PagedRowsArea;
import com.calsatro.d20.common.creature.skill.ResolvedCreatureSkill;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;
import com.calsatro.d20.common.gamelog.GameLogEntryToken;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_D20;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_Dice;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_Text;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.EffectInPlay;
import com.calsatro.d20.laf.TimerWithCancelLogic;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

import org.jsoup.Jsoup;

public class ResolvedSkillCard extends ActionCard {

    /**
     * Rows per page in the paged area that holds the per-token labels.
     */
    private static final int NUM_ROWS = 5;
    /**
     * Halved for both header and row fonts, so the log text is drawn at size 16.
     */
    private static int FONT = 32;
    private final DM _dm;
    private final CardRow_RowVsRow _rowActors;
    private final PagedRowsArea _rowsSkills;
    private final ResolvedCreatureSkill _skill;
    private final CreatureInPlay _actor;
    /**
     * Built by the DM in the constructor. Click overrides replace entries in place, and commit
     * passes this list on, edits included.
     */
    private ArrayList<GameLogEntryToken> _tokens;
    /**
     * Index-aligned with _tokens: label i shows the text of token i. Filled in buildCenter.
     */
    private JLabel[] _labels;    // Text Labels

    public ResolvedSkillCard(DM dm, ResolvedCreatureSkill sres) {
        this._skill = sres;
        this._dm = dm;
        this._rowActors = _skill.getRowActors();
        // The cast requires the skill's actor to be a CreatureInPlay; any other actor type throws
        // ClassCastException here.
        this._actor = (CreatureInPlay) _skill.getSkill().getActor();

        this._tokens = _dm.buildSkillRollTokens(sres);
        this._rowsSkills = new PagedRowsArea(NUM_ROWS);
    }

    @Override
    protected void onPostBuildContent() {

        // Both branches press OK automatically and differ only in delay: a fixed 100 for
        // auto-approved rolls, or the trusted-player preference times 1000 for a marked player
        // when players are trusted. In every other case the DM must press OK.
        if (_skill.isAutoApproved()) {
            SafeRunnable callback = new SafeRunnable("ResolvedSkill") {
                @Override
                protected void safeRun() {
                    // Skips the automatic click once isObsolete() reports true.
                    if (isObsolete())
                        return;

                    accessOK().doClick();
                }
            };

            new TimerWithCancelLogic(accessView().blocker(), "Resolving Skill ", callback, 100);
        } else if (_skill.getSkill().isMarkedPlayer() && _dm.accessPreferences().arePlayersTrusted()) {

            SafeRunnable callback = new SafeRunnable("ResolvedSkill") {
                @Override
                protected void safeRun() {
                    if (isObsolete())
                        return;

                    accessOK().doClick();
                }
            };

            // The preference is multiplied by 1000, so a stored value of 3 gives a delay of 3000.
            new TimerWithCancelLogic(accessView().blocker(), "Resolving Skill ", callback, _dm.accessPreferences().peekTrustedPlayerDelay() * 1000);
        }
    }

    public String defineTitle() {
        return "Resolved Skill";
    }

    @Override
    protected JComponent buildCenter() {
        JPanel area = LAF.Area.clear();
        area.add(_rowActors, BorderLayout.NORTH);

        // One label slot per token, filled inside the loop below.
        _labels = new JLabel[_tokens.size()];

        // Row slots indexed by paneCount, so the grouping loop can hold at most six rows.
        JComponent[] textPane = new JComponent[6];
        for (int i = 0; i < 6; i++) {
            textPane[i] = D20LF.L.labelCommon("");
        }

        JPanel pane = new JPanel();
        pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

        String rowText = "";
        int paneCount = 0;
        float x = 0;
        // Token texts gather in rowText until one ends with a period, which closes the row.
        // Example: "Bob", then "rolls 12", then "on Hide." gives " Bob rolls 12", then the closing
        // text is added with no space, so the row reads " Bob rolls 12on Hide.". Text after the
        // last period never becomes a row.
        for (int i = 0; i < _tokens.size(); i++) {

            String html = _tokens.get(i).toLogfileString();
            // Jsoup strips the markup from the log-file HTML, leaving the plain text shown and
            // matched below.
            String text = Jsoup.parse(html).text();

            if (text.trim().endsWith(".")) {

                pane.add(Box.createVerticalStrut(15));
                rowText = rowText + text;
                Font header = D20LF.F.common(Font.BOLD, FONT / 2);
                // The first row always gets the actor header. A later row gets the defender header
                // if it contains "rolls", else the summary header if it contains "the skill", else
                // no header.
                if (paneCount == 0) {
                    textPane[paneCount] = D20LF.L.label("Actor Action Log                  ", SwingConstants.LEFT, header);
                    pane.add(textPane[paneCount], (float) 0);
                } else {
                    if (rowText.contains("rolls")) {
                        textPane[paneCount] = D20LF.L.label("Defender Action Log               ", SwingConstants.LEFT, header);
                        pane.add(textPane[paneCount], (float) 0);
                    } else if (rowText.contains("the skill")) {
                        textPane[paneCount] = D20LF.L.label("Action Summary                    ", SwingConstants.LEFT, header);
                        pane.add(textPane[paneCount], (float) 0);
                    }
                }

                Font font = D20LF.F.common(Font.PLAIN, FONT / 2);
                // Reuses the slot that held the header label; the pane already holds both
                // components. The html wrapper lets the label render the text as HTML, and the
                // tooltip shows the raw row text.
                textPane[paneCount] = D20LF.L.label("<html>" + rowText + "</html>", SwingConstants.LEFT, font);
                textPane[paneCount].setToolTipText(rowText);
                pane.add(textPane[paneCount], (float) 0);
                paneCount++;

                // Cleared so the next row starts empty; the else branch prefixes each token with a
                // space.
                rowText = "";

            } else {
                rowText = rowText + " " + text;
            }
            // Tie each textLabel to the submitted tokens for a later (potential) update
            _labels[i] = D20LF.L.labelCommon(text, 14);
            // Further make each label react to mouse hovering and clicking (for logEntry token overrides)
            _labels[i].setCursor(new Cursor(Cursor.HAND_CURSOR));
            // Tie the particular label to its mouse adapter and to a parent modifier
            _labels[i].addMouseListener(new ResolvedSkillCard.Clicker(new OverrideListener(), i));
        }
        // Jaunty empty-border technique to make sure content is margin-aware
        int b = 5;
        pane.setBorder(BorderFactory.createEmptyBorder(b, b, b, b));

        // The grouped log rows fill the center, between the actor row above and the per-token
        // labels below.
        area.add(pane, BorderLayout.CENTER);
        // The per-token labels, which a click overrides, go below the log rows.
        _rowsSkills.assignRows(_labels);
        area.add(_rowsSkills, BorderLayout.SOUTH);

        return area;

    }

    @Override
    protected JComponent[] buildCommands() {
        // OK is the only command and is the same button both auto-approve timers click.
        return new JComponent[]{accessOK()};
    }

    @Override
    protected void commit() throws UserVisibleException, UserCancelledException {
        // A persistent skill is also kept on the actor as a named effect. Example: a roll of 14
        // with a current bonus of 3 gives 17, and for a skill named Hide the description becomes
        // "Hide: 17".
        if (_skill.getSkill().getOptions().isPersistent()) {
            // The value of the skill roll is the rolled value plus the skill bonus
            int skillRoll = _skill.getSkillRoll() + _skill.getSkill().getSkill().getCurrentBonus(_skill.getSkill().getActor());

            String description = _skill.getSkill().getSkill().getName() + ": " + skillRoll;

            SpellEffectTemplate template = SpellEffectTemplate.buildNamedInfinite(_skill.getSkill().getSkill().getName(), skillRoll);

            EffectInPlay effect = new EffectInPlay(template);
            ArrayList<AbstractCreatureInPlay> targets = new ArrayList<AbstractCreatureInPlay>();
            targets.add(_skill.getSkill().getActor());
            // The only target is the acting creature.
            effect.assignToTargets(targets);
            effect.getEffectModifiers().setDescription(description);
            _dm.accessGameNative().addEffect(effect);
        }


        // Runs for every skill, after any effect is added, and passes the tokens with any click
        // overrides.
        _dm.recognizeSkillRoll(_actor, _skill, _tokens);
    }

    private static JLabel label() {
        return D20LF.L.labelCommon("", 14);
    }


    /**
     * Lets a Clicker hand a replacement token and its index back to the card.
     */
    private static interface LogOverrideListener {
        void updateTokens(GameLogEntryToken token, int index);
    }

    private class OverrideListener implements LogOverrideListener {

        /**
         * Ignores a null token. Otherwise it rewrites the visible label text and replaces the
         * token at the same index, so commit sends the override.
         */
        public void updateTokens(GameLogEntryToken token, int labelNum) {
            if (token == null)
                return;
            String html = token.toLogfileString();
            String type = "text";
            if (token instanceof GameLogEntryToken_Text)
                type = "text";
            else if (token instanceof GameLogEntryToken_Dice)
                type = "dice";
            else if (token instanceof GameLogEntryToken_D20)
                type = "d20";

            _labels[labelNum].setText(Jsoup.parse(html).text());
            _tokens.set(labelNum, token);
        }

    }

    /**
     * Attached to each per-token label with that label's index. On a single left click it prompts
     * with the label's current text.
     */
    private class Clicker extends EliteMouseAdapter {

        private final int _index;
        private final LogOverrideListener _listener;

        public Clicker(LogOverrideListener listener, int index) {
            this._listener = listener;
            this._index = index;
        }

        protected void leftClicked(MouseEvent me) {
            // Only a click count of 1 acts; a double click is ignored.
            if (me.getClickCount() == 1) {
                JLabel label = (JLabel) me.getSource();
                try {
                    String override = "";
                    GameLogEntryToken token = _tokens.get(_index);
                    GameLogEntryToken newToken = null;
                    if (token instanceof GameLogEntryToken_Text) {
                        override = D20LF.Dlg.showPromptForText(label, "", label.getText(), 20);
                        // Whatever the old token's type, the replacement is always a text token
                        // holding the typed text.
                        newToken = new GameLogEntryToken_Text(override, 1.0F);

                    } else {
                        override = D20LF.Dlg.showPromptForText(label, "", label.getText(), 20);
                        newToken = new GameLogEntryToken_Text(override, 1.0F);
                    }
                    _listener.updateTokens(newToken, _index);

                } catch (NumberFormatException nfe) {
                    // A cancelled prompt or a NumberFormatException returns without changing the
                    // label or the token.
                    return;
                } catch (UserCancelledException uce) {
                    return;
                }
            }
        }
    }

    /**
     * Records whether the user is dragging a scroll bar: an adjusting event sets the flag, and
     * userRelinguishesControl clears it.
     */
    private class GameLogTextPane extends JTextPane implements AdjustmentListener, AbstractApp.SurrendersSpecialKeyEvents {

        private boolean _userTookControl = false;

        public GameLogTextPane() {
            setName("GameLogPreview");
            setFont(D20LF.F.chat());
        }

        public void adjustmentValueChanged(AdjustmentEvent e) {
            if (e.getValueIsAdjusting()) {
                _userTookControl = true;
            }
        }

        public boolean userTakenControl() {
            return _userTookControl;
        }

        public void userRelinguishesControl() {
            _userTookControl = false;
        }
    }
}
