/*
 * Shows the DM the dice for one declared creature skill, lets the DM override any roll or
 * modifier, and turns the chosen outcome button into a ResolvedCreatureSkill that opens a
 * ResolvedSkillCard. The constructor rolls two actor dice and one challenge die, using the
 * "gameSystemDice" preference when it parses, plain d20 rolls otherwise, and 10 for passive
 * skills. updateDice is the shared refresh path: it rereads bonuses, takes a Survey of which row
 * wins, and repaints the three dice rows. The roll and bonus fields are written by the
 * constructor, the override listeners and RefreshAction, and read by Survey and every
 * ResolutionAction. Option edits click the hidden refresh button, and onPostBuildContent may start
 * a timer that clicks OK or an outcome button on its own.
 */
package com.calsatro.d20.dm.actioncard;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.actioncard.ActionCard;
import com.calsatro.d20.common.actioncard.CardRow_Actor;
import com.calsatro.d20.common.actioncard.CardRow_RowVsRow;
import com.calsatro.d20.common.actioncard.CardRow_SkillOptions;
import com.calsatro.d20.common.creature.skill.DeclaredCreatureSkill;
import com.calsatro.d20.common.creature.skill.ResolvedCreatureSkill;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.ActorReference;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.skill.GenericSkillTemplate;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.animation.MapAnimationFactory;
import com.calsatro.d20.common.map.instrument.MapInstrument_TargetAction;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.target.Target_Abstract;
import com.calsatro.d20.common.target.Target_Cell;
import com.calsatro.d20.common.target.Target_CreatureInPlay;
import com.calsatro.d20.common.target.Target_ItemInPlay;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.laf.TimerWithCancelLogic;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.layout.AbsoluteLayout;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The interface that prompts for determination of whether
 * a skill was a success, hit etc.
 *
 */
public class ResolveSkillCard extends ActionCard {
    /**
     * Font size for the plain dice labels built by label() and for the vs-skill label.
     */
    private static final int FONT = 32;

    /**
     * Source of preferences, sounds, images, hints and card display for every step of this card.
     */
    private final DM _dm;
    /**
     * Shows the actor against the target; the same row object is passed into every
     * ResolvedCreatureSkill.
     */
    private final CardRow_RowVsRow _rowActors;

    private JLabel _header;
    /**
     * Actor's first roll; shown always and highlighted when Survey sets _success.
     */
    private final CardRow_SkillDice _rowRoll1;
    /**
     * Actor's second roll; only made visible in buildCenter when isAD is true, highlighted from
     * _success2.
     */
    private final CardRow_SkillDice _rowRoll2;
    /**
     * Challenge roll; visible only while the skill is targeted or challenged, and its override
     * accepts any integer.
     */
    private final CardRow_SkillDice _rowRoll3;
    private final CardRow_VsSkill _rowVsSkill;
    private final CardRow_VsSkillDice _rowVsSkillDice1;
    private final CardRow_VsSkillDice _rowVsSkillDice2;
    /**
     * GM options view; any edit in it fires the hidden refresh button, and its buildMemory() is
     * copied into the skill on refresh and on resolution.
     */
    private final CardRow_SkillOptions _rowOptions;

    private final DeclaredCreatureSkill _skill;
    /**
     * Set true by CritFailureAction and false by FailureAction just before they build their
     * result.
     */
    private boolean isCritMiss = false;
    /**
     * Advantage mode, set in buildCenter from the rules add-on map; buildCommands hides the
     * advantage and disadvantage buttons from whatever value it holds at that point.
     */
    private boolean isAD = false;
    /**
     * Natural value of the first actor roll: 10 when passive, otherwise the rolled total, or a 1
     * to 20 value typed into the override prompt.
     */
    private int _skillRoll;

    private int _skillBonus;
    /**
     * Full roll result for the first roll; stays null for passive skills, when no dice preference
     * is set, or when the dice string fails to parse.
     */
    private Dice.RollResult _skillRollResult;

    private int _skillRoll2;
    private int _skillBonus2;
    private Dice.RollResult _skillRollResult2;

    /**
     * Natural value of the challenge roll, rolled the same way as the actor rolls.
     */
    private int _challengeRoll;
    private int _challengeBonus;
    private Dice.RollResult _challengeRollResult;
    /**
     * Name of the skill the challenge row resists with; rewritten on each updateDice from the
     * combo selection and passed to every resolution.
     */
    private String _challengeSkillName;

    /**
     * Holds the "Resist with" label and combo; shown and hidden together with the challenge row.
     */
    private JPanel _resistArea;

    private JButton _bCritFailure;
    private JButton _bFailure;
    private JButton _bSuccess;
    private JButton _bThreatSuccess;
    private JButton _bCritSuccess;
    private JButton _bAdvantage;
    private JButton _bDisadvantage;

    private JButton _bOKAction;
    private JButton _bRefresh;
    /**
     * Lists every skill template from the rules skill binder; its selection decides the challenge
     * skill and so the challenge bonus.
     */
    private JComboBox _resistWithCombo;

    /**
     * Only set when the target is a creature in play; null for items, cells, other targets and
     * untargeted skills, which makes the challenge bonus 0.
     */
    private AbstractCreatureInPlay _target;
    /**
     * Font size of the header label that names the dice and skill.
     */
    private int HEADER = 14;
    private int DICE = 24;


    /**
     * Prefix of the header text, e.g. "Skill Roll (" followed by the dice string and formatted
     * skill.
     */
    private static String TEXT_SKILL_ROLL = "Skill Roll";
    /**
     * Snapshot of the auto-approve preference at construction; passed to every resolution except
     * OKAction, which always passes true.
     */
    private boolean _autoApproved = false;

    /**
     * Becomes true when the roll-change notification preference is on and an override changes a
     * value; never reset, and copied onto the resolution.
     */
    private boolean _altered = false;

    public ResolveSkillCard(DM dm, DeclaredCreatureSkill skill) {
        this._dm = dm;
        // Read once here; onPostBuildContent reads the same preference again to decide on the
        // auto-approve timer.
        this._autoApproved = this._dm.accessPreferences().accessBoolean("autoApproveSkills");
        this._rowActors = new CardRow_RowVsRow(_dm);
        // Each dice row gets its own listener, which writes only into the matching roll and bonus
        // fields of this card.
        this._rowRoll1 = new CardRow_SkillDice(new RollOneListener());
        this._rowRoll2 = new CardRow_SkillDice(new RollTwoListener());
        this._rowRoll3 = new CardRow_SkillDice(new RollThreeListener());
        this._header = buildSkillHeader("", HEADER);
        this._rowVsSkill = new CardRow_VsSkill();
        this._rowVsSkillDice1 = new CardRow_VsSkillDice();
        this._rowVsSkillDice2 = new CardRow_VsSkillDice();
        this._rowOptions = new CardRow_SkillOptions();
        this._skill = skill;

        //Remove temporary bonus from skill
        skill.getSkill().clearBonus();

        //Define target
        if (this._skill.getOptions().isTargeted()) {
            // Only a creature target sets _target; an item or any other non-null target leaves it
            // null, so its challenge bonus is 0.
            if (this._skill.getTarget() instanceof Target_CreatureInPlay) {
                if (((Target_CreatureInPlay) this._skill.getTarget()).accessTarget() instanceof AbstractCreatureInPlay) {
                    this._target = ((Target_CreatureInPlay) this._skill.getTarget()).accessTarget();
                }
            } else if (this._skill.getTarget() instanceof Target_ItemInPlay) {
                this._target = null;
            } else if (this._skill.getTarget() != null) {
                this._target = null;
            }
        } else {
            this._target = null;
        }


        //Build skills combo box.
        this._resistWithCombo = LAF.Combo.simpleCombo(Rules.getInstance().getAbstractApp().accessBinder_Skill().accessSkills());
        // Choosing another resist skill recomputes the challenge bonus and the Survey through
        // updateDice.
        this._resistWithCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateDice();
            }
        });
        // Defaults to the first item; the last template whose name matches the declared skill's
        // name, ignoring case, becomes the selection.
        int idx = 0;
        for (int i = 0; i < this._resistWithCombo.getItemCount(); i++) {
            Object item = this._resistWithCombo.getItemAt(i);
            if (item != null) {
                // Every non-null combo item is cast to GenericSkillTemplate here, so the binder
                // must only hold templates.
                if (((GenericSkillTemplate) item).getName().equalsIgnoreCase(this._skill.getSkill().getName())) {
                    idx = i;
                }
            }
        }
        this._resistWithCombo.setSelectedIndex(idx);

        // When the selection is not a GenericSkill instance, the declared skill itself is used as
        // the challenge skill; updateDice later resolves the selection by template name instead.
        Object cs = this._resistWithCombo.getSelectedItem();
        GenericSkill challengeSkill = null;
        if (cs instanceof GenericSkill) {
            challengeSkill = (GenericSkill) cs;
        }
        if (challengeSkill == null) {
            challengeSkill = this._skill.getSkill();
        }
        this._challengeSkillName = challengeSkill.getName();

        //Set dice standard rolls and modifiers.
        if (Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice") != null) {
            if (Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice") instanceof Dice) {
                Rules.getInstance().getAbstractApp().accessPreferences().assignObject("gameSystemDice", ((Dice) Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice")).toString());
                Rules.getInstance().getAbstractApp().savePreferences();
            }
            // Dice notation string; it is parsed into a Dice below and a DiceFormatException falls
            // back to d20 rolls.
            String eventDice = (String) Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice");
            String skillRollIndividual = "";
            String skillRoll2Individual = "";
            String challengeRollIndividual = "";
            // Passive skills take 10 on both actor rolls and on the challenge roll, so no roll
            // result objects are kept.
            if (this._skill.getOptions().isPassive()) {
                this._skillRoll = this._skillRoll2 = 10;
                // Both actor bonuses start equal, from the declared skill's current bonus for the
                // actor.
                this._skillBonus = this._skillBonus2 = this._skill.getSkill().getCurrentBonus(this._skill.getActor());
                this._challengeRoll = 10;
                // With no creature target the challenge bonus is 0, so the challenge total is just
                // the challenge roll.
                if (this._target != null && this._target instanceof AbstractCreatureInPlay) {
                    this._challengeBonus = challengeSkill.getCurrentBonus(this._target);
                } else {
                    this._challengeBonus = 0;
                }
            } else {
                try {
                    // One Dice object is rolled three times, in order: first actor roll, second
                    // actor roll, challenge roll.
                    Dice dice = new Dice(eventDice);
                    this._skillRollResult = dice.roll();
                    this._skillRoll = this._skillRollResult.total();
                    // Joins the individual dice with ", ", so rolls of 4 then 6 build "4, 6".
                    for (int r : this._skillRollResult.getIndividualRolls()) {
                        if (skillRollIndividual.isEmpty()) {
                            skillRollIndividual += r;
                        } else {
                            skillRollIndividual += ", " + r;
                        }
                    }

                    this._skillRollResult2 = dice.roll();
                    this._skillRoll2 = this._skillRollResult2.total();
                    for (int r : this._skillRollResult2.getIndividualRolls()) {
                        if (skillRoll2Individual.isEmpty()) {
                            skillRoll2Individual += r;
                        } else {
                            skillRoll2Individual += ", " + r;
                        }
                    }

                    this._skillBonus = this._skillBonus2 = this._skill.getSkill().getCurrentBonus(this._skill.getActor());

                    this._challengeRollResult = dice.roll();
                    this._challengeRoll = this._challengeRollResult.total();
                    for (int r : this._challengeRollResult.getIndividualRolls()) {
                        if (challengeRollIndividual.isEmpty()) {
                            challengeRollIndividual += r;
                        } else {
                            challengeRollIndividual += ", " + r;
                        }
                    }

                    if (this._target != null && this._target instanceof AbstractCreatureInPlay) {
                        this._challengeBonus = challengeSkill.getCurrentBonus(this._target);
                    } else {
                        this._challengeBonus = 0;
                    }
                } catch (DiceFormatException dfe) {
                    this._skillRoll = Dice.d20();
                    this._skillRoll2 = Dice.d20();
                    this._skillBonus = this._skillBonus2 = this._skill.getSkill().getCurrentBonus(this._skill.getActor());
                    this._challengeRoll = Dice.d20();
                    if (this._target != null && this._target instanceof AbstractCreatureInPlay) {
                        this._challengeBonus = challengeSkill.getCurrentBonus(this._target);
                    } else {
                        this._challengeBonus = 0;
                    }
                }
            }
        } else {
            // Without a dice preference the same passive or d20 rules apply as in the fallback
            // above.
            if (this._skill.getOptions().isPassive()) {
                this._skillRoll = this._skillRoll2 = 10;
                this._skillBonus = this._skillBonus2 = this._skill.getSkill().getCurrentBonus(this._skill.getActor());
                this._challengeRoll = 10;
                if (this._target != null && this._target instanceof AbstractCreatureInPlay) {
                    this._challengeBonus = challengeSkill.getCurrentBonus(this._target);
                } else {
                    this._challengeBonus = 0;
                }
            } else {
                this._skillRoll = Dice.d20();
                this._skillRoll2 = Dice.d20();
                this._skillBonus = this._skillBonus2 = this._skill.getSkill().getCurrentBonus(this._skill.getActor());
                this._challengeRoll = Dice.d20();
                if (this._target != null && this._target instanceof AbstractCreatureInPlay) {
                    this._challengeBonus = challengeSkill.getCurrentBonus(this._target);
                } else {
                    this._challengeBonus = 0;
                }
            }
        }

        // Fills the actor row from the declared skill before the first updateDice so it shows both
        // sides at once.
        assignSkillActors(this._dm, skill, this._rowActors);

        this._rowOptions.assignModel(this._dm, this._skill.getOptions());
        // Text, change and item edits in the options view all click the hidden refresh button;
        // _bRefresh is only created in buildCommands, so these listeners rely on the commands
        // being built before any option changes.
        this._rowOptions.accessView().addOptionsListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                _bRefresh.doClick();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                _bRefresh.doClick();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                _bRefresh.doClick();
            }
        }, new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                _bRefresh.doClick();
            }
        }, new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                _bRefresh.doClick();
            }
        });

        // First pass that sets the header, rereads bonuses, takes a Survey and fills the three
        // dice rows.
        updateDice();
        dm.triggerHint("skill_roll_override");
    }

    @Override
    public String defineTitle() {
        return "Resolve Skill";
    }

    @Override
    protected JComponent buildCenter() {
        JComponent areaCenter = LAF.Area.Floating.vertical();

        //Apply dice string to skill roll title.
        String dice = (String) this._dm.accessPreferences().accessObject("gameSystemDice");

        // isAD is reset on every build and only becomes true when the rules field "Rules.UI.ADDON"
        // maps "useAD" to true; any exception, such as a missing map or value, leaves it false.
        isAD = false;
        try {
            HashMap<String, Object> map = ((HashMap<String, Object>) Rules.getInstance().getFieldValue("Rules.UI.ADDON"));
            if ((Boolean) map.get("useAD")) {
                isAD = true;
            }
        } catch (Exception e) {
            isAD = false;
        }
        if (isAD) {
            if (this._skill.getOptions().isTargeted() || this._skill.getOptions().isChallenged()) {
                isAD = true;
            }
        }


        // Uses the dice preference as read just above, e.g. header text "Skill Roll (" + dice +
        // formatted skill + ")".
        this._header.setText(TEXT_SKILL_ROLL + " (" + dice + this._skill.formatSkill(true) + ")");


        areaCenter.add(this._header);
        areaCenter.add(this._rowRoll1);
        areaCenter.add(this._rowRoll2);
        // The second actor row starts hidden and is only shown in advantage mode.
        this._rowRoll2.setVisible(false);

        JLabel space = new JLabel(" ");
        if (isAD) {
            this._rowRoll2.setVisible(true);
        }

        // The resist area puts a gray "Resist with" label west, the combo center and a blank label
        // east as padding.
        this._resistArea = PanelFactory.newClearPanel(new BorderLayout());
        this._resistWithCombo.setMaximumSize(this._resistWithCombo.getPreferredSize());

        JLabel label = D20LF.L.labelCommonRight("        Resist with ");
        label.setForeground(Color.GRAY);
        this._resistArea.add(label, BorderLayout.WEST);
        this._resistArea.add(this._resistWithCombo, BorderLayout.CENTER);
        this._resistArea.add(D20LF.L.labelCommon_Left("         "), BorderLayout.EAST);
        areaCenter.add(this._resistArea);
        areaCenter.add(this._rowRoll3);
        // Resist area and challenge row are hidden by default and shown only for targeted or
        // challenged skills; RefreshAction applies the same rule after option edits.
        this._resistArea.setVisible(false);
        this._rowRoll3.setVisible(false);
        if (this._skill.getOptions().isTargeted() || this._skill.getOptions().isChallenged()) {
            this._resistArea.setVisible(true);
            this._rowRoll3.setVisible(true);
        }


        // Actor row on top, dice rows in the middle, GM options at the bottom.
        JPanel area = LAF.Area.clear();
        area.add(this._rowActors, BorderLayout.NORTH);
        area.add(areaCenter, BorderLayout.CENTER);
        area.add(this._rowOptions, BorderLayout.SOUTH);
        return area;
    }

    @Override
    protected JComponent[] buildCommands() {
        // names and actions are matched by position, and the fields below read buttons by the same
        // index, so reordering either array needs the assignments changed too.
        final String[] names = {"CritMiss", "Miss", "Hit", "Advantage", "Disadvantage", "Threat", "Crit", "Refresh", "OK"};
        final Action[] actions = {new CritFailureAction(), new FailureAction(), new SuccessAction(), new AdvantageAction(), new DisadvantageAction(), new SuccessThreatAction(), new CritSuccessAction(), new RefreshAction(), new OKAction()};

        final JButton[] buttons = new JButton[actions.length];
        int i = buttons.length;
        // Counts down from the last index to 0, building each button from the "action" + name icon
        // and its action.
        while (i-- > 0)
            buttons[i] = LAF.Button.png("action" + names[i], actions[i]);

        this._bCritFailure = buttons[0];
        this._bFailure = buttons[1];
        this._bSuccess = buttons[2];
        this._bAdvantage = buttons[3];
        this._bDisadvantage = buttons[4];
        this._bThreatSuccess = buttons[5];
        this._bCritSuccess = buttons[6];
        this._bRefresh = buttons[7];
        // Refresh stays hidden; only the option listeners click it.
        this._bRefresh.setVisible(false);
        this._bOKAction = buttons[8];

        // Outside advantage mode the advantage and disadvantage buttons are hidden, leaving seven
        // visible buttons.
        if (!this.isAD) {
            this._bDisadvantage.setVisible(false);
            this._bAdvantage.setVisible(false);
        }

        return buttons;
    }

    @Override
    protected void onPostBuildContent() {
        // Auto-approve clicks OK after a 1000 delay; otherwise a marked player's skill is resolved
        // by the Survey after the trusted-player delay, multiplied by 1000 to match that unit.
        if (this._dm.accessPreferences().accessBoolean("autoApproveSkills")) {
            final SafeRunnable callback = new SafeRunnable("ResolveSkill") {
                @Override
                protected void safeRun() {
                    if (isObsolete())
                        return;
                    _bOKAction.doClick();
                }
            };
            new TimerWithCancelLogic(accessView().blocker(), "Resolving Skill", callback, 1000);
        } else if (this._skill.isMarkedPlayer() && this._dm.accessPreferences().arePlayersTrusted()) {
            final SafeRunnable callback = new SafeRunnable("ResolveSkill") {
                @Override
                protected void safeRun() {
                    if (isObsolete())
                        return;

                    // Taken again at fire time, so any overrides made while the timer ran are
                    // counted.
                    Survey survey = new Survey();

                    if (!survey._success && !survey._success2) {
                        if (survey._challenger) {
                            // This reads the natural die of roll one, not a stored total.
                            if (_skillRoll <= 1) {
                                _bCritFailure.doClick();
                            } else {
                                _bFailure.doClick();
                            }
                        } else {
                            _bSuccess.doClick();
                        }
                    } else if ((survey._success ? _skillRoll : _skillRoll2) >= 20) {
                        _bCritSuccess.doClick();
                    } else {
                        _bSuccess.doClick();
                    }
                }
            };

            new TimerWithCancelLogic(accessView().blocker(), "Resolving Skill", callback, _dm.accessPreferences().peekTrustedPlayerDelay() * 1000);
        }
        // Repaints rows and Survey after the content is built, so the rows shown match the current
        // fields.
        updateDice();
    }

    @Override
    protected void commit() throws UserVisibleException, UserCancelledException {
        throw new UnsupportedOperationException("this card doesn't commit in this way");
    }

    /**
     * Assigns the actor and the target of the declared skill to the row.
     *
     * @param dm    the DM instance.
     * @param skill the skill that was declared.
     * @param row   the row that will support the actors.
     */
    public static void assignSkillActors(final DM dm, final DeclaredCreatureSkill skill, final CardRow_RowVsRow row) {
        final Target_Abstract target = skill.getTarget();

        ActorReference actorA;
        if (skill.getActor() == null) {
            actorA = new ActorReference() {

                @Override
                public String defineName() {
                    return dm.accessUsername();
                }

                @Override
                public Image defineImage(final ImageProvider imgProvider) {
                    return null;
                }

                @Override
                public Color defineColor() {
                    return null;
                }

                @Override
                public String defineTooltip(final AbstractApp app) {
                    return null;
                }

            };
        } else {
            actorA = new CreatureReference(skill.getActor(), dm);
        }

        ActorReference actorB = null;
        if (target instanceof Target_CreatureInPlay) {
            actorB = new CreatureReference(((Target_CreatureInPlay) skill.getTarget()).accessTarget(), dm);
        } else if (target instanceof Target_Cell) {
            final Object object = ((Target_Cell) target).getTarget();
            String name = "";
            if (object instanceof MapMarker) {
                actorB = new ActorReference() {

                    @Override
                    public String defineName() {
                        return ((MapMarker) object).getName();
                    }

                    @Override
                    public Image defineImage(final ImageProvider imgProvider) {
                        // Marker icons come from the "MARKERS" image group by the marker's icon
                        // id.
                        return dm.accessImageProvider().getImage("MARKERS", ((MapMarker) object).getIconId());
                    }

                    @Override
                    public Color defineColor() {
                        return null;
                    }

                    @Override
                    public String defineTooltip(final AbstractApp app) {
                        return null;
                    }
                };
            } else if (object instanceof MapTemplate) {
                actorB = new ActorReference() {
                    @Override
                    public String defineName() {
                        return ((MapTemplate) object).getName();
                    }

                    @Override
                    public Image defineImage(final ImageProvider imgProvider) {
                        // A new 50 by 50 image filled with the template's color is built on each
                        // call.
                        final BufferedImage bimg = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);
                        final Graphics2D g2d = bimg.createGraphics();
                        g2d.setPaint(defineColor());
                        g2d.fillRect(0, 0, bimg.getWidth(), bimg.getHeight());
                        g2d.dispose();

                        return bimg;
                    }

                    @Override
                    public Color defineColor() {
                        return ((MapTemplate) object).getColor();
                    }

                    @Override
                    public String defineTooltip(final AbstractApp app) {
                        return null;
                    }
                };
            }
        } else if (target instanceof Target_ItemInPlay) {
            final PublicItemInPlay item = ((Target_ItemInPlay) target).getItem();
            actorB = new ActorReference() {

                @Override
                public String defineName() {
                    return item.getName();
                }

                @Override
                public Image defineImage(final ImageProvider imgProvider) {
                    // Item images come from the "ITEM" image group by the item's image id.
                    return dm.accessImageProvider().getImage("ITEM", item.accessItem().accessImageID());
                }

                @Override
                public Color defineColor() {
                    return null;
                }

                @Override
                public String defineTooltip(final AbstractApp app) {
                    return null;
                }
            };
        } else if (target != null) {
            actorB = new CardRow_Actor.Amorphous("the ground");
        }

        row.assignActors(actorA, actorB, skill.getSkill().getName());
    }

    private static JLabel buildSkillHeader(final String txt, final int size) {
        // Gray label at the given size; the constructor passes empty text and fills it later from
        // updateDice.
        JLabel label = D20LF.L.labelCommon(txt, size);
        label.setForeground(Color.GRAY);
        return label;
    }

    private void updateDice() {
        // Survey is taken before the bonuses are reread below, so its win flags use the bonus
        // fields as they stood on entry; it also stores the winning total on the skill.
        Survey survey = new Survey();
        //Apply dice string to skill roll title.
        String dice = (String) this._dm.accessPreferences().accessObject("gameSystemDice");
        this._header.setText(TEXT_SKILL_ROLL + " (" + dice + this._skill.formatSkill(true) + ")");

        // Both actor bonuses are reread from the declared skill on every call, overwriting the
        // bonus fields.
        this._skillBonus = this._skillBonus2 = this._skill.getSkill().getCurrentBonus(this._skill.getActor());
        // Rows one and two are highlighted from their own Survey flag, with no outline and not
        // marked as the challenge row.
        this._rowRoll1.assignDice(this._skillRoll, this._skillBonus, survey._success, null, true, false);

        this._rowRoll2.assignDice(this._skillRoll2, this._skillBonus2, survey._success2, null, true, false);

        Object cs = this._resistWithCombo.getSelectedItem();
        GenericSkill challengeSkill = null;
        // For a creature target the skill of the same name is looked up on the target's template;
        // without one a GenericSkill is built from the template with both short values 0.
        if (cs instanceof GenericSkillTemplate) {
            if (this._target != null && this._target instanceof AbstractCreatureInPlay) {
                challengeSkill = this._target.getTemplate().getSkills().getSkill(((GenericSkillTemplate) cs).getName());
            } else {
                challengeSkill = new GenericSkill((GenericSkillTemplate) cs, (short) 0, (short) 0);
            }
        }

        // A lookup that finds nothing on the target falls back to the declared skill, so the
        // challenge row never lacks a skill.
        if (challengeSkill == null) {
            challengeSkill = this._skill.getSkill();
        }
        this._challengeSkillName = challengeSkill.getName();

        if (this._target != null && this._target instanceof AbstractCreatureInPlay) {
            this._challengeBonus = challengeSkill.getCurrentBonus(this._target);
        } else {
            this._challengeBonus = 0;
        }

        // Marked as the challenge row so its override prompt accepts any integer.
        this._rowRoll3.assignDice(this._challengeRoll, this._challengeBonus, survey._challenger, null, false, true);
    }

    /**
     * Each outcome button subclasses this: resolution() stores the rolls and builds the result,
     * then the options are copied into the skill, the map animation plays, the altered flag is set
     * and a ResolvedSkillCard is demanded.
     */
    private abstract class ResolutionAction extends AbstractAction {
        private ResolutionAction(final String name) {
            super(name);
        }

        @SuppressWarnings("unused")
        @Override
        public final void actionPerformed(final ActionEvent ae) {
            // resolution() runs before the try, so an exception it throws skips both the log and
            // discardCard.
            final ResolvedCreatureSkill _resolution = resolution();
            try {
                if (_resolution != null) {

                    _skill.setOptions(_rowOptions.accessView().buildMemory());
                    MapAnimationFactory.playAction(_dm, _skill, true);
                    _resolution.setAltered(_altered);
                    final ResolvedSkillCard card = new ResolvedSkillCard(_dm, _resolution);
                    _dm.demandCard(card);
                }
            } catch (Exception e) {
                // Failures after resolution are only logged; the card is still discarded below.
                LoggingManager.severe(ResolutionAction.class, "Failed to resolve skill action", e);
            }

            // The card is discarded even when resolution returns null.
            discardCard();
        }

        protected abstract ResolvedCreatureSkill resolution();
    }

    /**
     * Index and display name of each command button; index matches its position in buildCommands.
     */
    private enum BUTTONS {
        CritMiss(0, "CritMiss"), Miss(1, "Miss"), Hit(2, "Hit"), Advantage(3, "Advantage"), Disadvantage(4, "Disadvantage"), Threat(5, "Threat"), Crit(6, "Crit"), Refresh(7, "Refresh"), OK(8, "Okay");
        private int index;
        private String name;

        BUTTONS(int i, String n) {
            this.index = i;
            this.name = n;
        }

        public int getIndex() {
            return this.index;
        }

        public String getName() {
            return this.name;
        }

        /**
         * valueOf takes the constant name, so "OK" works but "Okay" throws
         * IllegalArgumentException.
         */
        public int getIndex(String name) {
            return BUTTONS.valueOf(name).index;
        }
    }

    /**
     * Critical failure: plays the crit-miss sound on GM and players and passes false, true, false,
     * false as the four outcome flags.
     */
    private class CritFailureAction extends ResolutionAction {
        private CritFailureAction() {
            super(BUTTONS.CritMiss.getName());

            final HTMLTooltip ttip = new HTMLTooltip();
            ttip.append("Press if skill roll is a ").bold("CRITICAL FAILURE").append('.');
            putValue(SHORT_DESCRIPTION, ttip.conclude());
        }

        @Override
        protected ResolvedCreatureSkill resolution() {
            isCritMiss = true;
            // Sound plays before the result is built, even if building it then fails.
            _dm.playSoundOnGMandPCs(D20Sound.ID.CRIT_MISS.getId());

            //Store the rolls on the skill.
            _skill.getSkill().setStoredRoll(_skillRoll);
            _skill.getSkill().setStoredRoll2(_skillRoll2);

            return new ResolvedCreatureSkill(_skill, _rowActors, _skillRoll, _skillRollResult, _skillRoll2, _skillRollResult2,
                    _challengeSkillName, _challengeRoll, _challengeRollResult, false, true, false, false, _autoApproved);
        }
    }

    /**
     * Plain failure: plays the miss sound and passes all four outcome flags false.
     */
    private class FailureAction extends ResolutionAction {
        private FailureAction() {
            super(BUTTONS.CritMiss.getName());

            final HTMLTooltip ttip = new HTMLTooltip();
            ttip.append("Press if skill roll is a ").bold("FAILURE").append('.');
            putValue(SHORT_DESCRIPTION, ttip.conclude());
        }

        @Override
        protected ResolvedCreatureSkill resolution() {
            isCritMiss = false;
            _dm.playSoundOnGMandPCs(D20Sound.ID.MISS.getId());

            //Store the rolls on the skill.
            _skill.getSkill().setStoredRoll(_skillRoll);
            _skill.getSkill().setStoredRoll2(_skillRoll2);

            return new ResolvedCreatureSkill(_skill, _rowActors, _skillRoll, _skillRollResult, _skillRoll2, _skillRollResult2, _challengeSkillName, _challengeRoll, _challengeRollResult, false, false, false, false, _autoApproved);
        }
    }

    /**
     * Normal success: no sound, outcome flags true, false, false, false.
     */
    private class SuccessAction extends ResolutionAction {

        private SuccessAction() {
            super(BUTTONS.Hit.getName());

            final HTMLTooltip ttip = new HTMLTooltip();
            ttip.append("Press if skill roll is a normal ").bold("SUCCESS").append('.');
            putValue(SHORT_DESCRIPTION, ttip.conclude());
        }

        @Override
        protected ResolvedCreatureSkill resolution() {

            //Store the rolls on the skill.
            _skill.getSkill().setStoredRoll(_skillRoll);
            _skill.getSkill().setStoredRoll2(_skillRoll2);

            return new ResolvedCreatureSkill(_skill, _rowActors, _skillRoll, _skillRollResult, _skillRoll2, _skillRollResult2, _challengeSkillName, _challengeRoll, _challengeRollResult, true, false, false, false, _autoApproved);
        }
    }

    /**
     * Clicked by the auto-approve timer; same outcome flags as SuccessAction but always passes
     * true as the last argument.
     */
    private class OKAction extends ResolutionAction {

        private OKAction() {
            super(BUTTONS.OK.getName());

            final HTMLTooltip ttip = new HTMLTooltip();
            ttip.append("Press if skill roll is a normal skill check.");
            putValue(SHORT_DESCRIPTION, ttip.conclude());
        }

        @Override
        protected ResolvedCreatureSkill resolution() {

            //Store the rolls on the skill.
            _skill.getSkill().setStoredRoll(_skillRoll);
            _skill.getSkill().setStoredRoll2(_skillRoll2);

            return new ResolvedCreatureSkill(_skill, _rowActors, _skillRoll, _skillRollResult, _skillRoll2, _skillRollResult2, _challengeSkillName, _challengeRoll, _challengeRollResult, true, false, false, false, true);
        }
    }

    /**
     * Success with a critical threat: outcome flags true, false, true, false.
     */
    private class SuccessThreatAction extends ResolutionAction {
        private SuccessThreatAction() {
            super(BUTTONS.Threat.getName());

            final HTMLTooltip ttip = new HTMLTooltip();
            ttip.append("Press if skill roll is a ").bold("SUCCESS").append(" and a ").bold("CRITICAL").append(" threat.");
            putValue(SHORT_DESCRIPTION, ttip.conclude());
        }

        @Override
        protected ResolvedCreatureSkill resolution() {

            //Store the rolls on the skill.
            _skill.getSkill().setStoredRoll(_skillRoll);
            _skill.getSkill().setStoredRoll2(_skillRoll2);

            return new ResolvedCreatureSkill(_skill, _rowActors, _skillRoll, _skillRollResult, _skillRoll2, _skillRollResult2, _challengeSkillName, _challengeRoll, _challengeRollResult, true, false, true, false, _autoApproved);
        }
    }

    /**
     * Runs after any GM option edit; applies the options, handles targeting being turned on or
     * off, updates which rows are shown, and refreshes the dice.
     */
    private class RefreshAction extends AbstractAction {
        private RefreshAction() {
            super(BUTTONS.Refresh.getName());

            final HTMLTooltip ttip = new HTMLTooltip();
            ttip.append("Press to refresh the dice view after GM Option change");
            putValue(SHORT_DESCRIPTION, ttip.conclude());
        }

        @SuppressWarnings("deprecation")
        @Override
        public void actionPerformed(ActionEvent e) {
            _skill.setOptions(_rowOptions.accessView().buildMemory());
            ActorReference actorA = new CreatureReference(_skill.getActor(), _dm);

            // Turning targeting on with no target asks to re-roll; on confirm the skill goes to a
            // target-picking map instrument and this card is discarded, on decline the box is
            // unticked again.
            if (_skill.getOptions().isTargeted() && _skill.getTarget() == null) {
                if (D20LF.Dlg.showConfirmation(_dm.accessMapViewNative(), "Changing targeting will re-roll all dice for this action. Are you sure you wish to proceed?")) {
                    DeclaredCreatureSkill actions[] = new DeclaredCreatureSkill[1];
                    _skill.getOptions().getProperties().replace("isTargeted", true);
                    actions[0] = _skill;
                    _dm.accessMapConsoleView().assignInstrument(new MapInstrument_TargetAction(_dm, actions));
                    ResolveSkillCard.this.discardCard();
                } else {
                    _rowOptions.accessView().accessTargeted().setSelected(false);
                    _skill.getOptions().getProperties().replace("isTargeted", false);
                }
                // Both branches stop here, so no dice refresh happens after a targeting prompt.
                return;
            } else if (!_skill.getOptions().isTargeted() && _skill.getTarget() != null) {
                // Turning targeting off drops the target and redraws the actor row with no right
                // side, labelled with the skill name and formatted skill.
                _skill.setTarget(null);
                ActorReference actorB = new CardRow_Actor.Amorphous("");
                _rowActors.assignActors(actorA, null, (_skill.getSkill().getName() + " " + _skill.formatSkill(false)));
                _rowActors.repaint();
            }

            if (!_skill.getOptions().isTargeted() && !_skill.getOptions().isChallenged()) {
                _resistArea.setVisible(false);
                _rowRoll3.setVisible(false);
            } else {
                _resistArea.setVisible(true);
                _rowRoll3.setVisible(true);
            }

            // Switching to passive sets both actor rolls to 10 but leaves the challenge roll as it
            // was.
            if (_skill.getOptions().isPassive()) {
                _skillRoll = _skillRoll2 = 10;
            }

            updateDice();
        }
    }

    /**
     * Critical success: outcome flags true, true, false, false.
     */
    private class CritSuccessAction extends ResolutionAction {
        private CritSuccessAction() {
            super(BUTTONS.Crit.getName());
            final HTMLTooltip ttip = new HTMLTooltip();
            ttip.append("Press if skill roll is a ").bold("CRITICAL SUCCESS").append('.');
            putValue(SHORT_DESCRIPTION, ttip.conclude());
        }

        @Override
        protected ResolvedCreatureSkill resolution() {

            //Store the rolls on the skill.
            _skill.getSkill().setStoredRoll(_skillRoll);
            _skill.getSkill().setStoredRoll2(_skillRoll2);
            GenericSkillTemplate skillTmp = (GenericSkillTemplate) _resistWithCombo.getSelectedItem();
            String resistSkill = skillTmp.getName();

            return new ResolvedCreatureSkill(_skill, _rowActors, _skillRoll, _skillRollResult, _skillRoll2, _skillRollResult2, _challengeSkillName, _challengeRoll, _challengeRollResult, true, true, false, false, _autoApproved);
        }
    }

    /**
     * Success with advantage: outcome flags true, false, false, true.
     */
    private class AdvantageAction extends ResolutionAction {
        private AdvantageAction() {
            super(BUTTONS.Advantage.getName());

            final HTMLTooltip ttip = new HTMLTooltip();
            ttip.append("Press if skill roll is a ").bold("SUCCESS").append(" with ").bold("ADVANTAGE.");
            putValue(SHORT_DESCRIPTION, ttip.conclude());
        }

        @Override
        protected ResolvedCreatureSkill resolution() {

            //Store the rolls on the skill.
            _skill.getSkill().setStoredRoll(_skillRoll);
            _skill.getSkill().setStoredRoll2(_skillRoll2);

            return new ResolvedCreatureSkill(_skill, _rowActors, _skillRoll, _skillRollResult, _skillRoll2, _skillRollResult2, _challengeSkillName, _challengeRoll, _challengeRollResult, true, false, false, true, _autoApproved);

        }
    }

    /**
     * Success with disadvantage: outcome flags true, false, false, true.
     */
    private class DisadvantageAction extends ResolutionAction {
        private DisadvantageAction() {
            super(BUTTONS.Disadvantage.getName());

            final HTMLTooltip ttip = new HTMLTooltip();
            ttip.append("Press if skill roll is a ").bold("SUCCESS").append(" with ").bold("DISADVANTAGE.");
            putValue(SHORT_DESCRIPTION, ttip.conclude());
        }

        @Override
        protected ResolvedCreatureSkill resolution() {

            //Store the rolls on the skill.
            _skill.getSkill().setStoredRoll(_skillRoll);
            _skill.getSkill().setStoredRoll2(_skillRoll2);

            return new ResolvedCreatureSkill(_skill, _rowActors, _skillRoll, _skillRollResult, _skillRoll2, _skillRollResult2, _challengeSkillName, _challengeRoll, _challengeRollResult, true, false, false, true, _autoApproved);
        }
    }

    /**
     * Applies overrides typed into the first row; a change is flagged as altered only when the
     * notification preference is on and the new value differs.
     */
    private class RollOneListener implements RollOverrideListener {

        @Override
        public void updateRoll(int roll) {
            if (_dm.accessPreferences().accessBoolean("rollsModifiedNotification")) {
                if (_skillRoll != roll) {
                    _altered = true;
                }
            }
            ResolveSkillCard.this._skillRoll = roll;
            updateDice();
        }

        @Override
        public void updateMod(int mod) {
            if (_dm.accessPreferences().accessBoolean("rollsModifiedNotification")) {
                if (_skillBonus != mod) {
                    _altered = true;
                }
            }
            ResolveSkillCard.this._skillBonus = mod;
            updateDice();
        }
    }

    /**
     * Same override handling for the second actor row and its own bonus field.
     */
    private class RollTwoListener implements RollOverrideListener {

        @Override
        public void updateRoll(int roll) {
            if (_dm.accessPreferences().accessBoolean("rollsModifiedNotification")) {
                if (_skillRoll2 != roll) {
                    _altered = true;
                }
            }
            ResolveSkillCard.this._skillRoll2 = roll;
            updateDice();
        }

        @Override
        public void updateMod(int mod) {
            if (_dm.accessPreferences().accessBoolean("rollsModifiedNotification")) {
                if (_skillBonus2 != mod) {
                    _altered = true;
                }
            }
            ResolveSkillCard.this._skillBonus2 = mod;
            updateDice();
        }
    }

    /**
     * Same override handling for the challenge row; the roll has no 1 to 20 limit here.
     */
    private class RollThreeListener implements RollOverrideListener {

        @Override
        public void updateRoll(int roll) {
            if (_dm.accessPreferences().accessBoolean("rollsModifiedNotification")) {
                if (_challengeRoll != roll) {
                    _altered = true;
                }
            }
            ResolveSkillCard.this._challengeRoll = roll;
            updateDice();
        }

        @Override
        public void updateMod(int mod) {
            if (_dm.accessPreferences().accessBoolean("rollsModifiedNotification")) {
                if (_challengeBonus != mod) {
                    _altered = true;
                }
            }
            ResolveSkillCard.this._challengeBonus = mod;
            updateDice();
        }
    }

    /**
     * One roll line of five labels: clickable die, sign, absolute modifier, "=", total.
     */
    private static class CardRow_SkillDice extends JComponent {

        private int _roll;

        private int _mod;
        private boolean _isChallengeRow;
        private final JLabel[] _text;
        private Color _outlined;
        private static final Color SUCCESS_TEXT = Color.RED;
        private final Color FAIL_TEXT = Color.GRAY;

        private final RollOverrideListener _listener;

        private CardRow_SkillDice(final RollOverrideListener listener) {
            this._listener = listener;
            this._text = new JLabel[]{new D20RollLabel(), label(), label(), label(), label()};
            this._text[3].setText("=");

            // Only the die label gets the hand cursor and the click handler.
            this._text[0].setCursor(new Cursor(Cursor.HAND_CURSOR));
            this._text[0].addMouseListener(new Clicker());

            this._outlined = null;

            setLayout(new AbsoluteLayout());
            for (final JLabel text : this._text)
                add(text);
        }

        /**
         * The die label draws a hit or miss die from relevant, and the other labels are tinted red
         * when relevant and gray otherwise.
         */
        private void assignDice(final int roll, final int mod, final boolean relevant, final Color outlined, boolean attack, boolean challengeRow) {
            this._roll = roll;
            this._mod = mod;
            this._outlined = outlined;
            this._isChallengeRow = challengeRow;

            this._text[0].setText(Integer.toString(_roll));
            ((D20RollLabel) this._text[0])._isHit = relevant;
            // A modifier of -3 shows "-" and "3", and a roll of 12 then totals 9; 0 shows "+".
            this._text[1].setText(mod >= 0 ? "+" : "-");
            this._text[2].setText(Integer.toString(Math.abs(_mod)));
            this._text[4].setText(Integer.toString(_roll + _mod));


            for (int i = 1; i < this._text.length; i++) {
                if (attack) {
                    this._text[i].setForeground(relevant ? SUCCESS_TEXT : FAIL_TEXT);
                } else {
                    this._text[i].setForeground(relevant ? SUCCESS_TEXT : FAIL_TEXT);
                }
            }

            // validate re-runs doLayout because label widths change with the new text.
            validate();
            repaint();
        }

        @Override
        public void doLayout() {
            final Dimension size = getSize();

            int i = this._text.length;
            while (i-- > 0) {
                final JLabel label = this._text[i];
                final Dimension prefSize = label.getPreferredSize();
                // Label i is centered at (i + 1)/6 of the width, so a 600 wide row centers its
                // five labels at 100, 200, 300, 400 and 500.
                final int cX = (int) (size.width * ((i + 1) / 6.0f));
                label.setBounds(cX - prefSize.width / 2, 0, prefSize.width, size.height);
            }
        }

        @Override
        protected void paintComponent(final Graphics g) {
            super.paintComponent(g);

            if (null != this._outlined) {
                D20LF.AA(g);

                final Dimension size = getSize();
                g.setColor(this._outlined);
                final int arc = size.height;
                // The outline is inset so it covers 85% of the height; a height of 40 gives 34 and
                // a gap of 3 on each side.
                final int gap = (size.height - (int) (size.height * 0.85)) / 2;
                g.drawRoundRect(gap, gap, size.width - gap * 2, size.height - gap * 2, arc, arc);
            }
        }

        private class Clicker extends EliteMouseAdapter {

            protected void leftClicked(final MouseEvent me) {
                // Only single left clicks open the prompt.
                if (me.getClickCount() == 1) {
                    JLabel label = (JLabel) me.getSource();

                    if (me.getSource() instanceof D20RollLabel) {
                        try {
                            String override = D20LF.Dlg.showPromptForText(label, "Override Roll", label.getText(), 3);
                            int roll = Integer.parseInt(override);

                            //Don't limit roll for challenge.
                            if (!_isChallengeRow) {
                                // Actor rows accept only 1 to 20; any other number is ignored
                                // without a message.
                                if (roll >= 1 && roll <= 20) {
                                    _listener.updateRoll(roll);
                                }
                            } else {
                                _listener.updateRoll(roll);
                            }

                        } catch (NumberFormatException e) {

                        } catch (UserCancelledException e) {

                        }
                    } else {
                        try {
                            String override = D20LF.Dlg.showPromptForText(label, "Override Modifier", label.getText(), 3);
                            int mod = Integer.parseInt(override);
                            _listener.updateMod(mod);
                        } catch (NumberFormatException e) {

                        } catch (UserCancelledException e) {

                        }
                    }
                }
            }
        }
    }

    /**
     * Vs-skill line: a label of the chosen defensive skill with a pulldown to pick another, and a
     * label showing the options' DC.
     */
    private class CardRow_VsSkill extends JComponent {

        private int[] _targetDCs;
        private String[] _choices;
        private byte _defensiveSkill;

        private final VsArea _areaVs;
        private final JLabel _labelTargetDC;

        private CardRow_VsSkill() {
            this._areaVs = new VsArea();
            this._labelTargetDC = label();

            setLayout(new AbsoluteLayout());

            add(this._areaVs);
            add(this._labelTargetDC);
        }

        private class VsArea extends JComponent {
            private final JLabel _labelVs;
            private final Component _buttonPad;
            private final JComponent _button;

            private VsArea() {
                this._labelVs = D20LF.L.labelCommon("", SwingConstants.LEFT, FONT);
                this._button = PanelFactory.newFloatingPanelV(LAF.Button.pulldown(new PopupVsAction()));
                // An empty strut as wide as the pulldown sits on the west so the label stays
                // centered between them.
                this._buttonPad = Box.createHorizontalStrut(this._button.getPreferredSize().width);

                setLayout(new BorderLayout());
                add(this._labelVs, BorderLayout.CENTER);
                add(this._button, BorderLayout.EAST);
                add(this._buttonPad, BorderLayout.WEST);
            }

            /**
             * Hides strut and button together so the label stays centered.
             */
            private void showButton(final boolean visible) {
                this._button.setVisible(visible);
                this._buttonPad.setVisible(visible);
            }

            private class PopupVsAction extends AbstractAction {

                @Override
                public void actionPerformed(final ActionEvent ae) {
                    // One menu item per choice, indexed by byte; the popup opens under the label's
                    // text center.
                    final JPopupMenu popup = D20LF.Mn.popup();
                    for (byte d = 0; d < CardRow_VsSkill.this._choices.length; d++)
                        popup.add(D20LF.Mn.menuItem(new ChangeVsAction(d)));

                    popup.show(VsArea.this._labelVs, 0, VsArea.this._labelVs.getSize().height / 2 + VsArea.this._labelVs.getPreferredSize().height / 2);
                }

                private class ChangeVsAction extends AbstractAction {

                    private final byte _vsDefense;

                    private ChangeVsAction(final byte defense) {
                        super(CardRow_VsSkill.this._choices[defense]);

                        this._vsDefense = defense;
                    }

                    @Override
                    public void actionPerformed(final ActionEvent ae) {
                        // Records the chosen index, updates the label and DC text, then reruns the
                        // outer updateDice.
                        CardRow_VsSkill.this._defensiveSkill = this._vsDefense;

                        VsArea.this.updateVs(CardRow_VsSkill.this._choices[CardRow_VsSkill.this._defensiveSkill]);
                        CardRow_VsSkill.this.updateTargetDC();

                        updateDice();
                        CardRow_VsSkill.this.validate();
                        VsArea.this.repaint();
                    }

                }
            }

            private void updateVs(final String type) {
                this._labelVs.setText(type);
            }
        }

        private void assignDefender(final DeclaredCreatureSkill skill) {
            final Target_Abstract target = skill.getTarget();

            // Creature targets list their template's skills as choices, start on the first one,
            // and show the pulldown.
            if (target instanceof Target_CreatureInPlay) {
                final GenericSkill[] skills = ((Target_CreatureInPlay) target).getTemplate().getSkills().getSkills();
                ArrayList<String> skillNamesList = new ArrayList<String>();
                for (int i = 0; i < skills.length; i++) {
                    skillNamesList.add(skills[i].getName());
                }
                this._choices = skillNamesList.toArray(new String[skillNamesList.size()]);

                final Target_CreatureInPlay targetCreature = (Target_CreatureInPlay) target;

                this._defensiveSkill = 0;
                CardRow_VsSkill.this._areaVs.updateVs(this._choices[this._defensiveSkill]);

                final CreatureInPlay creature = (CreatureInPlay) targetCreature.accessTarget();
                int skillIdx = skills[this._defensiveSkill].getCurrentBonus(creature);

                this._targetDCs = new int[this._choices.length];
                final String[] choices = new String[this._choices.length];

                this._choices = choices;

                this._areaVs.showButton(true);
            } else {
                // Other targets use the rules field "Rules.AC.BASE_AC" as the single DC, 10 when
                // it is missing or of another type, and hide the pulldown.
                int base = 10;
                try {
                    base = ((Integer) Rules.getInstance().getFieldValue("Rules.AC.BASE_AC")).intValue();
                } catch (Exception e) {
                    base = 10;
                }

                this._targetDCs = new int[]{base};

                this._areaVs.showButton(false);
                this._areaVs.updateVs("the ground");
            }

            updateTargetDC();

            repaint();
        }

        private void updateTargetDC() {
            // Shows the DC from the skill options, not from _targetDCs.
            this._labelTargetDC.setText(Integer.toString(_skill.getOptions().getDC()));
        }
    }

    private static class CardRow_VsSkillDice extends JComponent {

    }

    private static JLabel label() {
        // Empty label in the shared dice font.
        return D20LF.L.labelCommon("", FONT);
    }

    /**
     * Die label for a roll: fixed 48 by 48 size, white text over a hit or miss die icon.
     */
    private static class D20RollLabel extends JLabel {
        private boolean _isHit;

        private D20RollLabel() {
            super("???", SwingConstants.CENTER);
            setForeground(Color.WHITE);
            setFont(D20LF.F.common(32));
            this._isHit = false;
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(48, 48);
        }

        @Override
        protected void paintComponent(final Graphics g) {
            final Dimension size = getSize();
            final ImageIcon icon = this._isHit ? LAF.Icons.HIT_DICE : LAF.Icons.MISS_DICE;
            final int w = icon.getIconWidth();
            final int h = icon.getIconHeight();
            // The icon is centered and drawn first so the roll number paints over it.
            g.drawImage(icon.getImage(), (size.width - w) / 2, (size.height - h) / 2, this);
            super.paintComponent(g);
        }
    }


    /**
     * Decides which row wins. For passive, targeted or challenged skills the highest total wins,
     * with ties going to roll one, then roll two, before the challenger, and the winning actor
     * total is stored on the skill. Otherwise roll one always wins and nothing is stored. E.g. 15,
     * 15, 15 marks _success; 12, 14, 14 marks _success2; 10, 11, 13 marks _challenger.
     */
    private class Survey {
        public boolean _challenger;
        public boolean _success;
        public boolean _success2;

        Survey() {
            // Totals are natural roll plus bonus, e.g. roll 12 with bonus 3 gives 15.
            final int s1 = _skillRoll + _skillBonus;
            final int s2 = _skillRoll2 + _skillBonus2;
            final int c1 = _challengeRoll + _challengeBonus;

            this._challenger = false;
            this._success = false;
            this._success2 = false;

            if (_skill.getOptions().isPassive() || (_skill.getOptions().isTargeted() || _skill.getOptions().isChallenged())) {
                if (s1 >= s2 && s1 >= c1) {
                    this._success = true;
                    _skill.getSkill().setStoredRoll(s1);
                } else if (s2 >= s1 && s2 >= c1) {
                    this._success2 = true;
                    _skill.getSkill().setStoredRoll(s2);
                } else {
                    this._challenger = true;
                }
            } else {
                this._success = true;
            }
        }
    }

    /**
     * Callback from a dice row to this card for an overridden roll or modifier.
     */
    private interface RollOverrideListener {
        void updateRoll(int roll);

        void updateMod(int mod);
    }
}
