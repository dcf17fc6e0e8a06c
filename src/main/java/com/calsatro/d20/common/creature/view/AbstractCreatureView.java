/*
 * Builds the Swing editor for a creature in play. Edits go to a deep-cloned working copy and are
 * copied onto a target creature only when commit is called. The constructor clones the creature,
 * gives the clone a temporary UIN and adds it to the game's passives. buildContent then creates
 * the content panels, and each one appends itself to _registeredContent. refresh, verify, commit
 * and recognizeEquipAction all walk that list. establishListeners wires the traits, items and
 * classes panels to the panels that depend on them. buildContent must run before refresh, verify
 * or commit, and init must supply the parent before an image is chosen.
 */
package com.calsatro.d20.common.creature.view;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.dice.AbilityRollListener;
import com.calsatro.d20.common.dice.AttackRollListener;
import com.calsatro.d20.common.dice.SavingThrowRollListener;
import com.calsatro.d20.common.dice.SkillRollListener;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.spell.SpellBeingCastListener;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.res.CategoryEntityChooserView;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.creature.DMCreatureView;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.pc.PC;
import com.calsatro.res.server.RESEntity;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Edit a game creature, so working copy of creature is not immediately applied.
 */
public abstract class AbstractCreatureView<A extends AbstractApp<?>> implements AttackRollListener, SkillRollListener, SpellBeingCastListener, SavingThrowRollListener, AbilityRollListener, OnEquipFeatureListener {
    private static final long serialVersionUID = 3505298794133662758L;

    /**
     * Application that supplies the game, preferences, resources, image provider and role.
     * Subclasses narrow its type through A.
     */
    protected final A _app;

    /**
     * Creature passed in. Its UIN is used by the items and special-ability panels, and the GM path
     * of recognizeWindowClosed sends it back out.
     */
    protected final AbstractCreatureInPlay _creatureOriginal;

    /**
     * Clone that every content panel reads and edits. It carries a temporary UIN instead of the
     * original's.
     */
    protected final AbstractCreatureInPlay _creatureWorkingCopy;

    protected final ImageProvider _imageProvider;

    /**
     * Picture panel bound to the working copy. commit copies its image ID onto the target.
     */
    protected CreatureStatusView _contentCreatureStatus;

    private Content_Name _contentName;

    private Content_ModuleName _contentModuleName;

    /**
     * Each content field stays null until the build method that creates it runs. verify and
     * establishListeners dereference many of them, so buildContent must come first.
     */
    protected Content_Size _contentSize;

    private Content_Team _contentTeam;
    private Content_Alignment _contentAlign;
    protected Content_Speed _contentSpeed;
    private Content_XP _contentXP;
    protected Content_CR _contentCR;
    protected Content_SpaceAndReach _contentSpaceAndReach;
    protected Content_HP _contentHP;
    protected Content_HitDice _contentHitDice;
    protected Content_Abilities _contentAbilities;
    protected Content_AC _contentAC;
    protected Content_OverrideBAB _contentOverrideBAB;
    protected Content_Saves _contentSaves;
    protected Content_DeathSaves _contentDeathSaves;
    protected Content_InitOverride _contentInitOverride;
    protected Content_Classes _contentClasses;
    protected Content_DamageReduction _contentDR;
    protected Content_ElementalResistance _contentER;
    protected Content_Attacks _contentAttacks;
    protected Content_Traits _contentTraits;
    protected Content_Feats _contentFeats;
    protected Content_Skills _contentSkills;
    protected Content_Items<A> _contentItems;
    protected Content_Spells _contentSpells;
    protected Content_SpecialAbilities _contentSpecialAbilities;
    protected Content_Description _contentDescription;
    protected Content_Notes _contentNotes;
    protected Content_Rules _contentRules;
    protected Content_GMNotes _contentGMNotes;
    protected Content_Scripts _contentScripts;
    protected Content_CustomTraits _contentCustomTraits;
    protected Content_FastHealing _contentFastHealing;
    protected Content_Inspiration _contentInspiration;

    /**
     * Panels in creation order, with no duplicate check. buildContent_Tabs registers its tab
     * panels before calling buildContent_D20, so the General panels come after them.
     * buildContent_Personal and buildContent_D20 each create a Content_XP, so calling both
     * registers two, and _contentXP keeps only the later one.
     */
    private final ArrayList<AbstractCreatureContent> _registeredContent;

    /**
     * Assigned in buildContent_Tabs. selectTab needs it set.
     */
    private JTabbedPane _tabs;

    /**
     * Dialog anchor for the image chooser. It stays null until init is called.
     */
    protected D20OKCancelReadyPanel parent;

    public void init(D20OKCancelReadyPanel parent) {
        this.parent = parent;
    }

    /**
     * When true, build methods pin panel widths, for example 520 for the General tab and 128 for
     * the abilities column.
     */
    private boolean _fixed = true;

    /**
     * Height applied to the tab area. buildContent always overwrites this default before using it.
     */
    private int _fixedHeight = 250;

    protected AbstractCreatureView(A app, AbstractCreatureInPlay creature) {

        _app = app;

        _creatureOriginal = creature;

        // The cast assumes the clone is the same in-play type as the creature given.
        _creatureWorkingCopy = (AbstractCreatureInPlay) ObjectLibrary.deepCloneUsingSerialization(creature);

        // A fresh temporary UIN keeps the clone from sharing the original's identity.
        // recognizeWindowClosed later checks this UIN to decide whether to delete the clone on the
        // server.
        _creatureWorkingCopy.setUIN(GameModel.generateUIN(GameModel.UINType.Temporary));

        /**This is temporary, so add it to our passives so it can be calculated against.*/
        app.accessGame().getPassives().add(_creatureWorkingCopy);

        // Java serialization leaves transient fields at their defaults, so the cloned template's
        // references are restored before any panel uses it.
        _creatureWorkingCopy.getTemplate().restoreTransientReferences(app);

        _imageProvider = app.accessImageProvider();

        // Starts empty and is filled only as the build methods create panels.
        _registeredContent = new ArrayList<>();
    }

    /**
     * Iterates the live list, so registering panels during the iteration makes ArrayList's
     * iterator throw ConcurrentModificationException.
     */
    public Iterator<AbstractCreatureContent> accessRegisteredContent() {
        return _registeredContent.iterator();
    }

    /**
     * Appends even if the same panel is already present.
     */
    protected void registerContent(AbstractCreatureContent content) {
        _registeredContent.add(content);
    }

    protected JComponent buildContent() {
        // Reads the rule before either column is built, because buildContent_Abilities and
        // buildContent_D20 read _fixed while sizing. A missing field, a null or a non-Boolean
        // value all land in the catch and leave the current value.
        try {
            _fixed = (Boolean) Rules.getInstance().getFieldValue("Rules.UI.FIXED_CREATURE_VIEW");
        } catch (Exception e) {
            /**
             * Missing rules fields are not an error; the default is kept.
             */
        }
        // Left column, with the picture above the ability scores.
        JPanel areaI = PanelFactory.newClearPanel(new BorderLayout(0, 4));
        areaI.add(buildContent_Pic(), BorderLayout.NORTH);
        areaI.add(buildContent_Abilities(), BorderLayout.SOUTH);

        // Building the tabs also registers every tab panel and the General panels.
        JComponent areaII = buildContent_Tabs();

        // Resets _fixed and derives the height from the left column, with a floor of 300. A column
        // preferred at 420 gives 420, and one at 250 gives 300. If only the first rule read
        // succeeds, _fixed takes the rule and the height keeps this computed value.
        _fixed = true;
        _fixedHeight = Math.max(areaI.getPreferredSize().height, 300);
        try {
            _fixed = (Boolean) Rules.getInstance().getFieldValue("Rules.UI.FIXED_CREATURE_VIEW");
            _fixedHeight = (Integer) Rules.getInstance().getFieldValue("Rules.UI.FIXED_CREATURE_VIEW_HEIGHT");
        } catch (Exception e) {
            /**
             * Missing rules fields are not an error; the values set above are kept.
             */
        }
        // The height is pinned even when _fixed is false.
        PanelFactory.fixHeight(areaII, _fixedHeight);

        // Runs only after every panel it references has been created above.
        establishListeners();

        // Final layout puts the left column WEST and the tabs CENTER, with an 8-pixel gap and
        // padding.
        JComponent area = LAF.Area.Background.two();
        area.setLayout(new BorderLayout(8, 0));
        area.setBorder(D20LF.Brdr.padded(8));
        area.add(areaI, BorderLayout.WEST);
        area.add(areaII, BorderLayout.CENTER);
        return area;
    }

    /**
     * Subclasses decide what OK does, typically with verify and commit.
     */
    public abstract void recognizePressedOK() throws Exception;

    /**
     * The status view shows the working copy. The adapter makes a click on it behave like a button
     * that opens the image chooser.
     */
    protected JComponent buildContent_Pic() {
        _contentCreatureStatus = new CreatureStatusView(_app, _creatureWorkingCopy, false);
        new ButtonMimicAdapter(_contentCreatureStatus, new Clicker());
        _contentCreatureStatus.setPreferredSize(new Dimension(128, 128));

        JPanel area = PanelFactory.newClearPanel();
        area.add(_contentCreatureStatus, BorderLayout.CENTER);
        return area;
    }

    private class Clicker implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent ae) {
            chooseImage(null);
        }
    }

    /**
     * Uses parent as the dialog anchor, so init must have run. Cancelling leaves the image
     * unchanged. The chosen ID goes only to the status view until commit copies it.
     */
    protected void chooseImage(File file) {
        CategoryEntityChooserView view = buildChooser(_app, parent, file);
        view.showDialog(parent);
        if (view.isCancelled()) return;

        short id = view.getSelectedID();
        _contentCreatureStatus.assignImageID(id);
    }

    public CategoryEntityChooserView buildChooser(AbstractApp app, JComponent anchor) {
        return buildChooser(app, anchor, null);
    }

    /**
     * Lists the "CTR" resource entities. If the listing fails, the IOException is logged, an error
     * dialog is shown and an empty list is used, so the chooser still opens with no entries.
     */
    protected CategoryEntityChooserView buildChooser(AbstractApp app, JComponent anchor, File file) {
        // Load creature images from resource file
        String category = "CTR";
        Collection<RESEntity> entities = null;
        try {
            entities = app.accessRES().getListing("CTR");
        } catch (IOException ioe) {
            String msg = "Failed to get entity listing";
            LoggingManager.warn(DMCreatureView.class, msg, ioe);
            D20LF.Dlg.showError(anchor, msg + " - see log");
            entities = new ArrayList<>();
        }
        return new CategoryEntityChooserView(app, category, entities, file);
    }

    /**
     * Adds a fixed 6-pixel gap between items on a row.
     */
    private void spaceH(Box box) {
        box.add(Box.createHorizontalStrut(6));
    }

    /**
     * The value is passed to each panel when it is built, so a subclass must override this rather
     * than change it later.
     */
    protected boolean isTemplateEditable() {
        return true;
    }

    /**
     * Single-row panel holding only a new XP panel, fixed at 580 wide when _fixed is set.
     */
    public JComponent buildContent_Personal() {
        boolean editable = isTemplateEditable();
        _creatureWorkingCopy.getTemplate();

        registerContent(_contentXP = new Content_XP(_creatureWorkingCopy.getTemplate(), editable));
        Box line1 = Box.createHorizontalBox();
        line1.add(_contentXP);
        spaceH(line1);

        Box box = Box.createVerticalBox();
        box.add(line1);
        box.add(Box.createVerticalStrut(4));

        JComponent area = PanelFactory.newClearPanel();
        area.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        area.add(box, BorderLayout.NORTH);
        if (_fixed)
            PanelFactory.fixWidth(area, 580);
        return area;
    }

    /**
     * Builds the General tab: name, module, team and alignment on the first row, then size through
     * HP, then saves, then AC. Classes and the resistance or override panels sit below.
     */
    public JComponent buildContent_D20() {
        boolean editable = isTemplateEditable();

        registerContent(_contentName = new Content_Name(_creatureWorkingCopy.getTemplate(), editable));
        registerContent(_contentModuleName = new Content_ModuleName(_creatureWorkingCopy.getTemplate(), editable));
        registerContent(_contentTeam = new Content_Team(_creatureWorkingCopy.getTemplate(), editable));
        registerContent(_contentAlign = new Content_Alignment(_creatureWorkingCopy.getTemplate(), editable));
        Box line1East = Box.createHorizontalBox();
        spaceH(line1East);
        line1East.add(_contentModuleName);
        spaceH(line1East);
        line1East.add(_contentTeam);
        spaceH(line1East);
        line1East.add(_contentAlign);
        JComponent line1 = PanelFactory.newClearPanel();
        line1.add(_contentName, BorderLayout.CENTER);
        line1.add(line1East, BorderLayout.EAST);

        // on line
        registerContent(_contentSize = new Content_Size(_creatureWorkingCopy.getTemplate(), editable));
        registerContent(_contentSpaceAndReach = new Content_SpaceAndReach(_creatureWorkingCopy.getTemplate(), editable));
        registerContent(_contentSpeed = new Content_Speed(_app, _creatureWorkingCopy.getTemplate(), editable));
        registerContent(_contentXP = new Content_XP(_creatureWorkingCopy.getTemplate(), editable));
        registerContent(_contentCR = new Content_CR(_app, _creatureWorkingCopy.getTemplate(), editable));
        registerContent(_contentHP = new Content_HP(_creatureWorkingCopy.getTemplate(), editable));
        // Inspiration is always registered, so it is refreshed, verified and committed even when
        // the preference hides it.
        registerContent(_contentInspiration = new Content_Inspiration(_creatureWorkingCopy, editable));

        Box line2 = Box.createHorizontalBox();
        line2.add(_contentSize);
        spaceH(line2);
        line2.add(_contentSpaceAndReach);
        spaceH(line2);
        line2.add(_contentSpeed);
        spaceH(line2);
        line2.add(_contentXP);
        spaceH(line2);
        line2.add(_contentCR);
        spaceH(line2);
        line2.add(_contentHP);
        if (_app.accessPreferences().accessBoolean("useInspiration")) {
            spaceH(line2);
            line2.add(_contentInspiration);
        }

        // on line (two)
        registerContent(_contentSaves = new Content_Saves(_app, _creatureWorkingCopy, this, editable));
        registerContent(_contentDeathSaves = new Content_DeathSaves(_creatureWorkingCopy.getTemplate(), editable));
        // Swing treats a null maximum size as "compute it again", so the saves panel is no longer
        // capped at a preset maximum.
        _contentSaves.setMaximumSize(null);
        Box line3 = Box.createHorizontalBox();
        line3.add(_contentSaves);

        // Death saves are registered either way but shown on this row only when the preference is
        // set.
        if (_app.accessPreferences().accessBoolean("useDeathSaves")) {
            line3.add(Box.createHorizontalStrut(10));
            line3.add(_contentDeathSaves);
        }

        // on line (three)
        registerContent(_contentAC = new Content_AC(_app, _creatureWorkingCopy, editable));

        Box box = Box.createVerticalBox();
        box.add(line1);
        box.add(Box.createVerticalStrut(4));
        box.add(PanelFactory.newHuggingPanelW(line2));
        box.add(Box.createVerticalStrut(8));
        box.add(PanelFactory.newHuggingPanelW(line3));
        box.add(Box.createVerticalStrut(10));
        box.add(_contentAC);

        // now, bring in the features that didn't fit elsewhere

        registerContent(_contentClasses = new Content_Classes(_app, _creatureWorkingCopy, editable));

        registerContent(_contentDR = new Content_DamageReduction(_app, _creatureWorkingCopy.getTemplate(), editable));
        registerContent(_contentER = new Content_ElementalResistance(_app, _creatureWorkingCopy.getTemplate(), editable));
        registerContent(_contentFastHealing = new Content_FastHealing(_creatureWorkingCopy.getTemplate(), editable));
        registerContent(_contentInitOverride = new Content_InitOverride(_creatureWorkingCopy.getTemplate(), editable));
        registerContent(_contentOverrideBAB = new Content_OverrideBAB(_app, _creatureWorkingCopy.getTemplate(), editable));

        // Custom traits default to off. The panel is created only when the rule is true, so
        // _contentCustomTraits stays null otherwise and is guarded again below.
        boolean useCustomTraits = false;
        String[] customTraits = new String[0];
        try {
            useCustomTraits = (Boolean) Rules.getInstance().getFieldValue("Rules.CustomTraits.USE_CUSTOM_TRAITS");
        } catch (Exception e) {
            /**
             * Missing rules fields are not an error; the default above is kept.
             */
        }
        if (useCustomTraits) {
            registerContent(_contentCustomTraits = new Content_CustomTraits(_creatureWorkingCopy, editable));
        }

        JComponent area1 = Box.createHorizontalBox();
        area1.add(_contentER);
        area1.add(_contentDR);

        JComponent areaResists = Box.createVerticalBox();

        boolean useAlt = false;
        useAlt = _app.accessPreferences().accessBoolean("useUIAlt");

        Box alt = Box.createHorizontalBox();
        if (useCustomTraits) {
            alt.add(Box.createHorizontalStrut(6));
            alt.add(_contentCustomTraits);
        }
        // A Swing component can have only one parent, so adding death saves and inspiration here
        // removes them from the rows above if they were placed there.
        if (useAlt) {
            alt.add(Box.createHorizontalStrut(6));
            alt.add(_contentDeathSaves);
            alt.add(Box.createHorizontalStrut(6));
            alt.add(_contentInspiration);
        }
        areaResists.add(alt);
        areaResists.add(area1);

        JComponent overrides = Box.createHorizontalBox();
        overrides.add(_contentOverrideBAB);
        overrides.add(Box.createHorizontalStrut(4));
        overrides.add(_contentInitOverride);
        areaResists.add(PanelFactory.newHuggingPanelW(overrides));
        areaResists.add(_contentFastHealing);
        // In the alternate layout only the ER label is passed for size matching. Otherwise the DR
        // and ER labels are matched to each other.
        if (useAlt)
            PanelFactory.matchSize(new JComponent[]{_contentER.accessLabel()});
        else
            PanelFactory.matchSize(new JComponent[]{_contentDR.accessLabel(), _contentER.accessLabel()});

        // area info
        JComponent areaCenter = PanelFactory.newClearPanel();
        areaCenter.add(_contentClasses, BorderLayout.WEST);

        // The hugging panel keeps the resistance stack at the top of the center area.
        areaCenter.add(PanelFactory.newHuggingPanelN(areaResists), BorderLayout.CENTER);

        // total area
        JComponent area = PanelFactory.newClearPanel();
        area.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        area.add(box, BorderLayout.NORTH);
        area.add(areaCenter, BorderLayout.CENTER);
        if (_fixed)
            PanelFactory.fixWidth(area, 520);
        return area;
    }

    public JComponent buildContent_FiveE() {
        return null;
    }

    /**
     * The abilities panel gets this view as its roll listener. Its 128 width matches the 128-pixel
     * picture.
     */
    protected JComponent buildContent_Abilities() {
        registerContent(_contentAbilities = new Content_Abilities(_app, _creatureWorkingCopy, this, isTemplateEditable()));

        JPanel area = PanelFactory.newClearPanel();
        area.add(_contentAbilities, BorderLayout.CENTER);
        if (_fixed)
            PanelFactory.fixWidth(area, 128);
        return area;
    }

    /**
     * Returns the original creature's UIN rather than the clone's temporary one, so item and
     * special-ability use is tied to the real creature. Subclasses may override this.
     */
    protected long accessUINForUsingSpecialAbilities() {
        return _creatureOriginal.getUIN();
    }

    /**
     * Registers the tab panels first. Feats, scripts and rules are registered but get no tab here,
     * yet they still take part in refresh, verify and commit.
     */
    protected JComponent buildContent_Tabs() {
        boolean editable = isTemplateEditable();

        registerContent(_contentAttacks = new Content_Attacks(_app, _creatureWorkingCopy, this, editable));
        registerContent(_contentTraits = new Content_Traits(_app, _creatureWorkingCopy, editable));
        registerContent(_contentFeats = new Content_Feats(_app, _creatureWorkingCopy.getTemplate(), editable));
        registerContent(_contentSkills = new Content_Skills(_app, _creatureWorkingCopy, this, editable));
        registerContent(_contentItems = buildContent_Items(accessUINForUsingSpecialAbilities(), editable));
        registerContent(_contentSpells = new Content_Spells(_app, _creatureWorkingCopy, this, editable));
        registerContent(_contentSpecialAbilities = new Content_SpecialAbilities(_app, _creatureWorkingCopy.getTemplate(), accessUINForUsingSpecialAbilities(), editable));
        registerContent(_contentScripts = new Content_Scripts(_app, _creatureWorkingCopy, editable));
        registerContent(_contentDescription = new Content_Description(_creatureWorkingCopy.getTemplate(), editable));
        registerContent(_contentNotes = new Content_Notes(_app, _creatureWorkingCopy.getTemplate(), editable));
        registerContent(_contentRules = new Content_Rules(_app, _creatureWorkingCopy, editable));
        registerContent(_contentGMNotes = new Content_GMNotes(_app, _creatureWorkingCopy, editable));

        _tabs = D20LF.Spcl.tabs();
        _tabs.setTabPlacement(JTabbedPane.BOTTOM);

        _tabs.addTab("General", buildContent_D20());
        _tabs.addTab("Attack", _contentAttacks);
        _tabs.addTab("Traits", _contentTraits);
        _tabs.addTab("Skill", _contentSkills);
        _tabs.addTab("Item", _contentItems);
        _tabs.addTab("Spell", _contentSpells);

        // The Ability tab appears only if the template has at least one ability. The preference
        // forces it. Otherwise any ability not named "spontaneous ability", ignoring case, is
        // enough. Only "Spontaneous Ability" gives no tab, while that plus "Breath" gives one.
        if (_creatureWorkingCopy.getTemplate().getSpecialAbilities().countAbilities() > 0) {
            boolean hasAbility = false;
            if (_app.accessPreferences().accessBoolean("useSpecialAbilities"))
                hasAbility = true;
            else {
                for (SpecialAbility ability : _creatureWorkingCopy.getTemplate().getSpecialAbilities().getAbilities()) {
                    if (ability.getName().equalsIgnoreCase("spontaneous ability"))
                        continue;
                    hasAbility = true;
                }
            }
            if (hasAbility) {
                _tabs.addTab("Ability", _contentSpecialAbilities);
            }
        }
        _tabs.addTab("Description", _contentDescription);
        _tabs.addTab("Notes", _contentNotes);
        // Uses an exact, case-sensitive match on the role.
        if ("GM".equals(_app.accessRole())) {
            _tabs.addTab("GM Notes", _contentGMNotes);
        }

        return _tabs;
    }

    /**
     * The component passed in must be one of the tabs added to _tabs.
     */
    protected void selectTab(JComponent contentInTab) {
        _tabs.setSelectedComponent(contentInTab);
    }

    /**
     * The uin passed in comes from accessUINForUsingSpecialAbilities.
     */
    protected abstract Content_Items<A> buildContent_Items(long uin, boolean editable);

    public String getTitle() {
        return "View Game Creature";
    }

    /**
     * Updates the contents of the current instance, if it can.
     *
     * @param creature the creature with which it refreshes
     */
    public void refresh(GenericCreatureModel creature) {
        if (_contentCreatureStatus.accessCreature().getUIN() != creature.getUIN()) {
            // a UIN mismatch is currently tolerated
        }

        // Copies the incoming template into the working copy through the class binder, then
        // rebinds the picture to the same working copy.
        _creatureWorkingCopy.getTemplate().mimic(creature.getTemplate(), _app.accessBinder_CreatureClass());
        _contentCreatureStatus.assignCreature(_creatureWorkingCopy);

        /**Suppress all listeners first and then refresh so we don't fire off a ton of updates*/
        for (AbstractCreatureContent acc : _registeredContent) {
            acc.setListenerSuppression(true);
        }

        // Every panel is already suppressed here, so a refresh that would notify listening panels
        // later in the list does not trigger extra refreshes.
        for (AbstractCreatureContent acc : _registeredContent) {
            acc.refresh();
        }

        /**Ok, now we can turn listener suppression back off*/
        for (AbstractCreatureContent acc : _registeredContent) {
            acc.setListenerSuppression(false);
        }
    }

    public AbstractCreatureInPlay accessCreatureWorkingCopy() {
        return _creatureWorkingCopy;
    }

    public AbstractCreatureInPlay accessOriginalCreature() {
        return _creatureOriginal;
    }

    /**
     * Checks the key General-tab fields first, then each registered panel in order. The first
     * panel that fails has its tab selected and the exception rethrown, so later panels are not
     * checked.
     */
    protected final void verify() throws UserVisibleException {
        _contentName.verify();
        _contentModuleName.verify();
        _contentHP.verify();
        _contentAC.verify();
        _contentSpeed.verify();
        _contentAbilities.verify();

        Iterator<AbstractCreatureContent> i = accessRegisteredContent();
        while (i.hasNext()) {
            AbstractCreatureContent content = i.next();
            try {
                content.verifyAbleToCommit();
            } catch (Exception uve) {
                selectTab(content);
                throw uve;
            }
        }
    }

    /**
     * Copies changes to the original
     */
    protected final void commit(AbstractCreatureInPlay template) {
        template.getTemplate().setImageID(_contentCreatureStatus.getImageID());
        commitEquipped(template, _creatureWorkingCopy);
        Iterator<AbstractCreatureContent> i = accessRegisteredContent();
        while (i.hasNext()) {
            AbstractCreatureContent content = i.next();
            content.commit(template);
        }
        template.getTemplate().setVersion(D20.VERSION);
    }

    /**
     * Moves only features whose caster is the clone. Their effect targets, caster UIN and
     * impact-data key all switch from the clone's UIN to orig's. With clone UIN T and orig UIN 42,
     * the map {T: data} becomes {42: data}, and the data's UIN becomes 42. The same feature object
     * is then added to orig's list.
     */
    private void commitEquipped(AbstractCreatureInPlay orig, AbstractCreatureInPlay clone) {
        /**Move the features cast by the working copy over to the original*/
        for (AppliedFeatureBehavior feature : clone.getAppliedFeatureBehaviorList()) {
            if (feature.getInProgress().getCasterUIN() == clone.getUIN()) {
                FeatureBehaviorInProgress inProgress = feature.getInProgress();

                for (FeatureEffectInProgress effectInProgress : inProgress.getEffectInProgresses()) {
                    effectInProgress.removeTarget(clone);
                    effectInProgress.addTarget(Long.valueOf(orig.getUIN()));
                }

                inProgress.setCasterUIN(orig.getUIN());

                CreaturesFeatureImpactData impactData = inProgress.getImpactDataMap().remove(clone.getUIN());
                impactData.setUIN(orig.getUIN());
                inProgress.getImpactDataMap().put(orig.getUIN(), impactData);

                orig.getAppliedFeatureBehaviorList().add(feature);
            }
        }

        // Template modifiers and equipped-effect stash are handed over from the working copy's
        // template object.
        orig.getTemplate().setCreatureTemplateModifiers(_creatureWorkingCopy.getTemplate().getCreatureTemplateModifiers());
        orig.getTemplate().setStashForEquippedEffects(_creatureWorkingCopy.getTemplate().getStashForEquippedEffects());
    }

    /**
     * Refreshes every panel without turning on suppression, so panels may also notify their
     * listeners.
     */
    @Override
    public void recognizeEquipAction(FeatureTrigger trigger) {
        for (AbstractCreatureContent content : _registeredContent) {
            content.refresh();
        }
    }

    /**
     * Changes in traits or items notify the ability, attack, AC, save, skill, DR, ER, speed,
     * fast-healing and HP panels, and changes in classes notify the traits panel.
     */
    protected void establishListeners() {
        _contentTraits.addListeningContent(_contentAbilities);
        _contentTraits.addListeningContent(_contentAttacks);
        _contentTraits.addListeningContent(_contentAC);
        _contentTraits.addListeningContent(_contentSkills);
        _contentTraits.addListeningContent(_contentDR);
        _contentTraits.addListeningContent(_contentER);
        _contentTraits.addListeningContent(_contentSpeed);
        _contentTraits.addListeningContent(_contentFastHealing);
        _contentTraits.addListeningContent(_contentHP);
        _contentTraits.addListeningContent(_contentSaves);

        _contentItems.addListeningContent(_contentAbilities);
        _contentItems.addListeningContent(_contentAttacks);
        _contentItems.addListeningContent(_contentAC);
        _contentItems.addListeningContent(_contentSaves);
        _contentItems.addListeningContent(_contentSkills);
        _contentItems.addListeningContent(_contentDR);
        _contentItems.addListeningContent(_contentER);
        _contentItems.addListeningContent(_contentSpeed);
        _contentItems.addListeningContent(_contentFastHealing);
        _contentItems.addListeningContent(_contentHP);

        _contentClasses.addListeningContent(_contentTraits);
    }

    /**
     * Compares the role ignoring case. The clone is deleted on the server only when its UIN is
     * above 999999, and any failure is ignored. On the GM side, the original creature is then sent
     * out whether or not the deletion ran.
     */
    public void recognizeWindowClosed() {
        String role = _app.accessRole();

        if (role.equalsIgnoreCase("GM")) {
            /** First, if we can, delete the creature on the server*/
            DM dm = (DM) _app;
            dm.accessGameNative();
            ArrayList<AbstractCreatureInPlay> queue = new ArrayList<>();
            queue.add(_creatureWorkingCopy);

            try {
                if (_creatureWorkingCopy.getUIN() > 999999L)
                    DM.deleteTemporaryCreatures(queue, dm);
            } catch (Exception e1) {
                /**We aren't too worried about the server not having the creature yet.  If it is in our app, soon it will be gone*/
            }

            /**Now, once we may have deleted from the server, let's get back the original creature*/
            dm.accessChannels().sendCreature((CreatureInPlay) _creatureOriginal);
        } else {
            /** First, if we can, delete the creature on the server*/
            try {
                ArrayList<AbstractCreatureInPlay> queue = new ArrayList<>();
                queue.add(_creatureWorkingCopy);
                if (_creatureWorkingCopy.getUIN() > 999999L) {
                    PC pc = (PC) _app;
                    PC.deleteTemporaryCreatures(queue, (PC) _app);
                }
            } catch (Exception e1) {
                /**We aren't too worried about the server not having the creature yet.  If it is in our app, soon it will be gone*/
            }
        }
    }
}
