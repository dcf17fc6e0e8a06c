/*
 * Lets the DM edit a creature through the shared creature view, whose working copy, original and
 * content panels come from the base class. The picture can be changed by clicking it or dropping
 * an image file on it. Both routes open an entity chooser, and the chosen ID is assigned to the
 * status view. Pressing OK verifies and commits. If the creature is in the game, it is also synced
 * with the feature library, sent over the channels, announced as a population change and redrawn
 * on the map. Attack, skill, save, ability and spell requests go to the DM app only when the
 * original's UIN is found in the game. Otherwise an info dialog says the template must first be
 * dragged into the game.
 */
package com.calsatro.d20.dm.creature;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.view.AbstractCreatureView;
import com.calsatro.d20.common.creature.view.Content_Items;
import com.calsatro.d20.common.creature.view.CreatureStatusView;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.lf.res.CategoryEntityChooserView;
import com.calsatro.d20.common.util.AcquireImageLogic;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.res.server.RESEntity;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DMMergeCreatureView extends AbstractCreatureView<DM> {

    /**
     * Used only in the title; for example "Monster" gives "Edit Monster Creature".
     */
    private final String _source;
    public DMMergeCreatureView(DM app, CreatureInPlay creatureIP, String source) {
        super(app, creatureIP);
        this._source = source;
    }

    @Override
    protected JComponent buildContent_Pic() {
        // The status view is built over the working copy, not the original.
        _contentCreatureStatus = new CreatureStatusView(_app, _creatureWorkingCopy, false);
        // Makes the picture behave like a button, so a click runs Clicker, which opens the chooser
        // with no file.
        new ButtonMimicAdapter(_contentCreatureStatus, new Clicker());
        _contentCreatureStatus.setCursor(new Cursor(Cursor.HAND_CURSOR));
        if (_app.showTooltips())
            _contentCreatureStatus.setToolTipText("Click to change image");
        _contentCreatureStatus.setPreferredSize(new Dimension(128, 128));
        final JPanel area = PanelFactory.newClearPanel();
        area.add(_contentCreatureStatus, BorderLayout.CENTER);
        // The drop handler sits on the panel around the picture, so dropping a file there starts
        // chooseImage with that file.
        area.setTransferHandler(new Dropper());
        return area;
    }

    private class Dropper extends AcquireImageLogic.ImageDropper
    {
        protected boolean handleFile( final File accepted ) {
            // Deferred to the event queue, so handleFile returns true at once and the chooser
            // dialog opens after the drop finishes.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    chooseImage(accepted);
                }
            });
            return true;
        }
    }

    public static CategoryEntityChooserView buildChooser(DM appCommon, JComponent relatedComp)
    {
        return buildChooser(appCommon, relatedComp, null);
    }

    private static CategoryEntityChooserView buildChooser(DM appCommon, JComponent relatedComp, File accepted) {

        // The listing is fetched for this fixed category key, which is also passed to the chooser.
        final String sub = "CTR";
        Collection<RESEntity> rawList = null;

        try {
            rawList = appCommon.accessRES().getListing(sub);
        } catch (IOException ioe) {
            String msg = "Failed to get entity listing";
            LoggingManager.warn(DMMergeCreatureView.class, msg, ioe);
            D20LF.Dlg.showError(relatedComp, msg + " - see log");
            rawList = new ArrayList<RESEntity>();
        }

        return new CategoryEntityChooserView(appCommon, sub, rawList, accepted);
    }

    /**
     * file is null when called from a click, or the dropped file after a drop. The image ID
     * changes only if the chooser was not cancelled.
     */
    protected void chooseImage(final File file) 
    {
        CategoryEntityChooserView chooser = buildChooser(_app, parent, file);
        chooser.showDialog(parent);
        if(!chooser.isCancelled()) {
            final short entityID = chooser.getSelectedID();
            _contentCreatureStatus.assignImageID(entityID);
        }
    }

    private class Clicker implements ActionListener
    {
        public void actionPerformed(ActionEvent ae) {
            chooseImage(null);
        }
    }

    @Override
    protected Content_Items<DM> buildContent_Items(long originalUIN, boolean editable) {
        // Uses the DM items panel, built over the working copy and the original UIN.
        return new DMContent_Items(_app, _creatureWorkingCopy, originalUIN);
    }

    @Override
    public void recognizePressedOK() throws Exception {
        try{
            // Verification runs before anything is looked up or committed. A UserVisibleException
            // is rethrown unchanged; any other exception is logged as severe and wrapped in a
            // VerificationException.
            verify();
            // The lookup can return null, and commit is still called with that result. Library
            // sync, sending, population notice and map refresh run only for a non-null creature.
            CreatureInPlay cInPlay = _app.accessCreatureNative(_creatureOriginal.getUIN());
            commit(cInPlay);
            if(cInPlay != null) {
                _app.accessFeatureBehaviorLibrary().syncCreatureWithLibrary(cInPlay.getTemplate());
                _app.accessChannels().sendCreature(cInPlay);
                _app.accessGameNative().notifyPopulationChanged();
                _app.accessMapView().refresh();
            }

        } catch(UserVisibleException uve) {
            throw uve;
        } catch( Exception e ) {
            LoggingManager.severe(DMMergeCreatureView.class, "Unexpected error", e);
            throw new VerificationException("Unexpected error", e);
        }
    }

    public CreatureTemplate getTemplate() {
        return _creatureOriginal.getTemplate();
    }

    @Override
    public String getTitle() {
        return "Edit "+_source+" Creature";
    }

    @Override
    protected void establishListeners()
    {
        // Wires dependent panels: class changes update spells and the BAB override, ability
        // changes update AC and skills, and size changes update AC. The base listeners are added
        // last.
        _contentClasses.addListeningContent(_contentSpells);

        _contentClasses.addListeningContent(_contentOverrideBAB);

        _contentAbilities.addListeningContent(_contentAC);
        _contentAbilities.addListeningContent(_contentSkills);

        _contentSize.addListeningContent(_contentAC);

        super.establishListeners();
    }

    /**
     * A creature counts as in the game only when its original's UIN resolves to a creature in the
     * game.
     */
    private boolean isCreatureInGame() {
        return _app.accessGameNative().accessCreatureByUIN(_creatureOriginal.getUIN()) != null;
    }

    @Override
    public void recognizeAttack(DeclaredCreatureAttack dca) {
        if(isCreatureInGame())
            _app.recognizeAttack(dca);
        else
            D20LF.Dlg.showInfo(parent, "Attack rolling is not available because this is just a Creature Template.  Drag this Template to the game first.");
    }

    public void recognizeSkillRoll(GenericSkill genericSkill) {
        if(isCreatureInGame())
            _app.recognizeSkillRoll(_creatureOriginal, genericSkill);
        else
            D20LF.Dlg.showInfo(parent, "Skill rolling is not available because this is just a Creature Template.  Drag this Template to the game first.");
    }

    @Override
    public void recognizePassiveSkillRoll(GenericSkill skill)
    {
        if(isCreatureInGame())
            _app.recognizePassiveSkillRoll(_creatureOriginal, skill);
        else
            D20LF.Dlg.showInfo(parent, "Skill rolling is not available because this is just a Creature Template.  Drag this Template to the game first.");
    }

    public void recognizeSpellBeingCast(SpellBeingCast sbc) {
        if(isCreatureInGame()) {
            // Presses the dialog's OK before passing the spell on, so the edit is handled first.
            parent.doClick_OK();
            _app.recognizeSpellBeingCast(_creatureOriginal, sbc);
        } else
            D20LF.Dlg.showInfo(parent, "Spell Casting is not available because this is just a Creature Template.  Drag this Template to the game first.");
    }

    @Override
    public void recognizeSavingThrow(SavingThrow st) {
        if(isCreatureInGame())
            _app.recognizeSave(_creatureOriginal, st);
        else
            D20LF.Dlg.showInfo(parent, "Rolling Saving Throws is not available because this is just a Creature Template.  Drag this Template to the game first.");
    }

    @Override
    public void recognizeAbilityRoll(AbilityRoll ar) {
        if(isCreatureInGame())
            _app.recognizeAbilityRoll(_creatureOriginal, ar);
        else
            D20LF.Dlg.showInfo(parent, "Rolling Abilities is not available because this is just a Creature Template.  Drag this Template to the game first.");
    }

    @Override
    protected long accessUINForUsingSpecialAbilities() {
        // Gives 0 for a creature not in the game, in place of its UIN.
        if( isCreatureInGame()) 
            return _creatureOriginal.getUIN();
        else
            return 0;
    }
}
