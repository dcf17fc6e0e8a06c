/*
 * Applies a creature snapshot that arrives from elsewhere to the player client's local game state,
 * then refreshes the map. The constructor stores the client and the snapshot, and the blocker base
 * class drives work(), which only queues the real update on the Swing event thread. That update
 * either merges the snapshot into the creature already held under the same UIN or adopts the
 * snapshot object itself. It then registers the creature in the game's active list and the map
 * view's creature list. Finally it repaints, unless the client is paused.
 */
package com.calsatro.d20.pc.game.event;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.rest.util.CreatureChangesStorage;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.pc.PC;
import com.calsatro.d20.pc.options.D20OptionsControlPanel_PC;
import com.lorbenix.common.logging.LoggingManager;

import javax.swing.SwingUtilities;

public class UpdateCreatureTask extends BlockerControl{

    /**
     * Incoming snapshot; its values overwrite the local creature's, and it becomes the local
     * creature when none exists.
     */
    private PublicCreatureInPlay _creature;
    private PC _pc;

    public UpdateCreatureTask(PC pc, PublicCreatureInPlay creature){
        super("UpdateCreatureTask","Updating creature...", pc.accessAppBlockerView(), false);

        _pc = pc;
        _creature = creature;
    }

    /**
     * The task itself, for the caller's thread pool to run; nothing starts it before.
     */
    public Runnable getRunnable(){
        return this;
    }

    /**
     * Queueing the update with invokeLater means it runs on the event thread, so game lists and
     * map view state are only changed there, after work() has already returned.
     */
    @Override
    protected void work(){
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                LoggingManager.debug(getClass(), "UpdateCreatureTask [start] ");

                final long UIN = _creature.getUIN();

                // Lookup by UIN decides between the merge branch (found) and the adopt branch
                // (null).
                PublicCreatureInPlay mob = (PublicCreatureInPlay)_pc.accessGameNative().accessCreatureByUIN(UIN);
                if(mob != null){
                    mob.mimic(_creature);

                    // Map membership has three cases, and movement is cleared only when the
                    // creature changes between being on a map and having none. Leaving a map
                    // (incoming null, local set) blanks the UIN and name. Joining a map copies
                    // both. In any other case the map fields are copied and the current movement
                    // is kept.
                    if (_creature.getMapUIN() == null
                            && mob.getMapUIN() != null){
                        mob.setMapUIN(null);
                        mob.setMapName("");
                        mob.setMovement(null);
                    } else if (_creature.getMapUIN() != null
                            && mob.getMapUIN() == null){
                        mob.setMapUIN(_creature.getMapUIN());
                        mob.setMapName(_creature.getMapName());
                        mob.setMovement(null);
                    } else {
                        mob.setMapUIN(_creature.getMapUIN());
                        mob.setMapName(_creature.getMapName());
                    }

                    mob.setOwner(_creature.getOwner());
                    mob.setImmobilized(_creature.isImmobilized());
                    mob.setVisible(_creature.isVisible());
                    mob.setVisibilityMask(_creature.getVisibilityMask());
                    mob.setInit(_creature.getInit());
                    mob.setAppliedFeatureBehaviorList(_creature.getAppliedFeatureBehaviorList());
                    mob.getTemplate().setStashForEquippedEffects(_creature.getTemplate().getStashForEquippedEffects());
                    mob.getTemplate().setLocalBehaviorsContainer(_creature.getTemplate().getLocalBehaviorsContainer());
                    mob.setElevation(_creature.getElevation());

                    // Records the UIN as modified before the template merge below.
                    CreatureChangesStorage.getInstance().logModification(UIN);

                    CreatureTemplate template = _creature.getTemplate();
                    // The template is merged through the client's creature class binder, and saves
                    // are recalculated afterwards so they reflect the merged template.
                    mob.getTemplate().mimic(template, _pc.accessBinder_CreatureClass());
                    mob.getTemplate().calculateSaves();

                    // With no map loaded, the task asks for a broadcast and returns at once.
                    // Everything below is skipped, including the repaint and the end timing log.
                    if(_pc.accessMapView().accessMap() == null){
                        _pc.requestBroadcast(true);
                        return;
                    }
                    if(mob.getMapUIN()!=null && mob.getMapUIN()==_pc.accessMapView().accessMap().getUIN()){
                        // Only UINs below 100000 are placed in the lists. A creature with UIN 42
                        // is re-added, while one with UIN 100000 is left out. Removing before
                        // adding keeps the creature from being listed twice.
                        if(mob.getUIN() < 100000){
                            if(_pc.accessGameNative().getActives().contains(mob))
                                _pc.accessGameNative().getActives().remove(mob);
                            _pc.accessGameNative().getActives().add(mob);
                            _pc.accessMapView().assignMobLocation(mob, mob.getLocation());
                            if(_pc.accessMapView().accessCreatures().contains(mob))
                                _pc.accessMapView().accessCreatures().remove(mob);
                            _pc.accessMapView().accessCreatures().add(mob);
                        }
                    } else if (mob.getMapUIN() == null) {
                        _pc.accessMapView().accessCreatures().remove(mob);
                    }
                } else {
                    // No local creature exists, so the snapshot object itself becomes the local
                    // one.
                    mob = _creature;

                    mob.mimic(_creature);
                    mob.setMapUIN(_creature.getMapUIN());
                    mob.setMapName(_creature.getMapName());
                    mob.setOwner(_creature.getOwner());
                    mob.setInit(_creature.getInit());
                    mob.setVisibilityMask(_creature.getVisibilityMask());
                    mob.setAppliedFeatureBehaviorList(_creature.getAppliedFeatureBehaviorList());
                    mob.getTemplate().setStashForEquippedEffects(_creature.getTemplate().getStashForEquippedEffects());
                    mob.setElevation(_creature.getElevation());
                    mob.setVisible(_creature.isVisible());

                    CreatureChangesStorage.getInstance().logModification(UIN);

                    CreatureTemplate template = _creature.getTemplate();
                    mob.getTemplate().mimic(template, _pc.accessBinder_CreatureClass());
                }

                // Both branches reach this block, so a merged creature is registered again here.
                if(mob != null && mob.getUIN() < 100000){
                    if(_pc.accessGameNative().getActives().contains(mob))
                        _pc.accessGameNative().getActives().remove(mob);
                    _pc.accessGameNative().getActives().add(mob);
                    if(_pc.accessMapView().accessMap() == null){
                        _pc.requestBroadcast(true);
                        return;
                    }
                    if(mob.getMapUIN()==_pc.accessMapView().accessMap().getUIN())
                        _pc.accessMapView().assignMobLocation(mob, mob.getLocation());
                    if(_pc.accessMapView().accessCreatures().contains(mob))
                        _pc.accessMapView().accessCreatures().remove(mob);
                    if(_pc.accessMapView().accessCreatures().contains(mob))
                        _pc.accessMapView().accessCreatures().remove(mob);
                    // A creature is added to the map view only when its map UIN equals the loaded
                    // map's UIN. One on another map stays only in the game's active list.
                    if(_pc.accessMapView().accessMap().getUIN().equals(mob.getMapUIN()))
                        _pc.accessMapView().accessCreatures().add(mob);
                }

                // While paused, nothing is redrawn and the options panel is not refreshed.
                if(!_pc.isPaused()){
                    _pc.accessMapView().makeBufferDirty();
                    _pc.accessMapView().repaint();
                    ((D20OptionsControlPanel_PC)_pc.accessOptionsControlPanel()).update();
                }

                long estimatedTime = System.currentTimeMillis() - startTime;
                LoggingManager.debug(getClass(), "UpdateCreatureTask [stop] "+estimatedTime);
            }
        });
    }

}
