/*
 * Edit view the DM uses for a creature, working on a copy of the original. Its picture area opens
 * the image chooser when clicked or when a file is dropped on it. On OK the view verifies the copy
 * and commits it into the original, then rebinds the creature's pool container and syncs it with
 * the feature behavior library. A creature that is not the DM's own is also broadcast over the
 * channels and shown in the game and map, and a temporary copy is deleted afterwards. Roll, attack
 * and spell requests go to the application only when the original's UIN is found in the running
 * game; otherwise an info dialog explains why.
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
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.util.AcquireImageLogic;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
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
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DMCreatureView extends AbstractCreatureView<DM> {
    /**
     * Used only to build the dialog title, e.g. "Edit " + source + " Creature".
     */
    private final String _source;

    public DMCreatureView(DM application, CreatureInPlay creatureInQuestion, String source) {
        super(application, creatureInQuestion);
        this._source = source;
    }

    @Override
    protected JComponent buildContent_Pic() {
        this._contentCreatureStatus = new CreatureStatusView(this._app, this._creatureWorkingCopy, false);
        // The adapter makes the status view act like a button, so a click runs Clicker, which
        // opens the image chooser without a file.
        new ButtonMimicAdapter(this._contentCreatureStatus, new Clicker());
        // The hand cursor marks the picture as clickable.
        this._contentCreatureStatus.setCursor(new Cursor(Cursor.HAND_CURSOR));
        if (this._app.showTooltips()) {
            this._contentCreatureStatus.setToolTipText("Click to change image");
        }

        this._contentCreatureStatus.setPreferredSize(new Dimension(128, 128));
        JPanel area = PanelFactory.newClearPanel();
        area.add(this._contentCreatureStatus, BorderLayout.CENTER);
        // The handler sits on the surrounding panel, so a file dropped anywhere in the 128x128
        // picture area reaches Dropper.
        area.setTransferHandler(new DMCreatureView.Dropper());
        return area;
    }

    @Override
    protected Content_Items<DM> buildContent_Items(long originalUIN, boolean isDM) {
        // The isDM argument is ignored here because the DM item tab always sets that flag itself.
        return new DMContent_Items(this._app, this._creatureWorkingCopy, originalUIN);
    }

    @Override
    public void recognizePressedOK() throws Exception {
        try {
            // Verification runs before anything is written, so a failure leaves the original
            // untouched.
            this.verify();
            this._creatureOriginal.getTemplate().setProperty("edit", "");
            this.commit(this._creatureOriginal);
            // The equipped-effects stash is cleared only when the committed creature has no
            // applied feature behaviors left.
            if (this._creatureOriginal.getAppliedFeatureBehaviorList().isEmpty()) {
                this._creatureOriginal.getTemplate().getStashForEquippedEffects().clear();
            }

            if (this._creatureOriginal != null) {
                // The owner is set back to the original's template before ids are synced and the
                // library sync runs, so the pools point at the committed template.
                this._creatureOriginal.getTemplate().getCreaturePoolContainer().setOwner(this._creatureOriginal.getTemplate());
                this._creatureOriginal.getTemplate().getCreaturePoolContainer().syncId();
                this._app.accessFeatureBehaviorLibrary().syncCreatureWithLibrary(this._creatureOriginal.getTemplate());
                // The DM's own creature is not broadcast; any other creature is sent to the
                // channels, and the game's population and the map are refreshed.
                if (this._app.accessDMCreature().getUIN() != this._creatureOriginal.getUIN()) {
                    this._app.accessChannels().sendCreature((CreatureInPlay) this._creatureOriginal);
                    this._app.accessGameNative().notifyPopulationChanged();
                    this._app.accessMapView().refresh();
                }
            }
        } catch (UserVisibleException uve) {
            throw uve;
        } catch (Exception e) {
            LoggingManager.severe(DMCreatureView.class, "Unexpected error", e);
            throw new VerificationException("Unexpected error", e);
        }

        try {
            // Cleanup runs only after the commit block finishes without throwing.
            ArrayList<AbstractCreatureInPlay> queue = new ArrayList<>();
            queue.add(this._creatureWorkingCopy);
            // Working copies with a UIN above this range are temporary and get removed
            if (this._creatureWorkingCopy.getUIN() > 999999L) {
                // For example, UIN 1000000 is deleted, while 999999 and below are kept.
                DM.deleteTemporaryCreatures(queue, this._app);
            }
        } catch (Exception e) {
            LoggingManager.severe(DMCreatureView.class, "Failed to cleanup after creature edit.", e);
            throw new VerificationException("Unexpected error", e);
        }
    }

    public CreatureTemplate getTemplate() {
        // Returns the original's template, not the working copy.
        return this._creatureOriginal.getTemplate();
    }

    public String getTitle() {
        return "Edit " + this._source + " Creature";
    }

    protected void establishListeners() {
        // Dependencies between tabs: class changes refresh spells and the BAB override, ability
        // changes refresh AC and skills, and size changes refresh AC. They are registered before
        // the superclass wiring runs.
        this._contentClasses.addListeningContent(this._contentSpells);
        this._contentClasses.addListeningContent(this._contentOverrideBAB);
        this._contentAbilities.addListeningContent(this._contentAC);
        this._contentAbilities.addListeningContent(this._contentSkills);
        this._contentSize.addListeningContent(this._contentAC);
        super.establishListeners();
    }

    private boolean isCreatureInGame() {
        // A creature counts as in game only when the game finds its UIN; a template being edited
        // outside play is not found.
        return this._app.accessGameNative().accessCreatureByUIN(this._creatureOriginal.getUIN()) != null;
    }

    public void recognizeAttack(DeclaredCreatureAttack attack) {
        if (this.isCreatureInGame()) {
            this._app.recognizeAttack(attack);
        } else {
            D20LF.Dlg.showInfo(this.parent, "Attack rolling is not available because this is just a Creature Template.  Drag this Template to the game first.");
        }

    }

    public void recognizeSkillRoll(GenericSkill skill) {
        if (this.isCreatureInGame()) {
            this._app.recognizeSkillRoll(this._creatureOriginal, skill);
        } else {
            D20LF.Dlg.showInfo(this.parent, "Skill rolling is not available because this is just a Creature Template.  Drag this Template to the game first.");
        }

    }

    public void recognizePassiveSkillRoll(GenericSkill skill) {
        if (this.isCreatureInGame()) {
            this._app.recognizePassiveSkillRoll(this._creatureOriginal, skill);
        } else {
            D20LF.Dlg.showInfo(this.parent, "Skill rolling is not available because this is just a Creature Template.  Drag this Template to the game first.");
        }

    }

    public void recognizeSpellBeingCast(SpellBeingCast spellBeingCast) {
        if (this.isCreatureInGame()) {
            // Clicking OK first commits the edits, so the spell is cast with the updated creature.
            this.parent.doClick_OK();
            this._app.recognizeSpellBeingCast(this._creatureOriginal, spellBeingCast);
        } else {
            D20LF.Dlg.showInfo(this.parent, "Spell Casting is not available because this is just a Creature Template.  Drag this Template to the game first.");
        }

    }

    public void recognizeSavingThrow(SavingThrow save) {
        if (this.isCreatureInGame()) {
            this._app.recognizeSave(this._creatureOriginal, save);
        } else {
            D20LF.Dlg.showInfo(this.parent, "Rolling Saving Throws is not available because this is just a Creature Template.  Drag this Template to the game first.");
        }

    }

    public void recognizeAbilityRoll(AbilityRoll roll) {
        if (this.isCreatureInGame()) {
            this._app.recognizeAbilityRoll(this._creatureOriginal, roll);
        } else {
            D20LF.Dlg.showInfo(this.parent, "Rolling Abilities is not available because this is just a Creature Template.  Drag this Template to the game first.");
        }

    }

    protected long accessUINForUsingSpecialAbilities() {
        // 0 is returned for a creature that is not in the game.
        return this.isCreatureInGame() ? this._creatureOriginal.getUIN() : 0L;
    }

    private class Dropper extends AcquireImageLogic.ImageDropper {
        private Dropper() {
        }

        protected boolean handleFile(final File file) {
            // chooseImage is deferred to the event thread so the drop can finish first; returning
            // true accepts every dropped file.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    DMCreatureView.this.chooseImage(file);
                }
            });
            return true;
        }
    }

    private class Clicker implements ActionListener {
        private Clicker() {
        }

        public void actionPerformed(ActionEvent ae) {
            // Unlike the drop path, a click passes no file to chooseImage.
            DMCreatureView.this.chooseImage((File) null);
        }
    }
}
