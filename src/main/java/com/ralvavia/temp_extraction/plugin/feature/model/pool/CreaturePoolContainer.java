package com.ralvavia.temp_extraction.plugin.feature.model.pool;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.item.ItemTemplate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * The pools of one creature: its own local pools plus the pools of its traits and items.
 */
public class CreaturePoolContainer implements Serializable {
    private static final long serialVersionUID = -3985474116393604612L;

    private CreatureTemplate owner;
    private List<Pool> localPools = new ArrayList<>();

    public CreaturePoolContainer(CreatureTemplate owner) {
        this.owner = owner;
    }

    public void setOwner(CreatureTemplate owner) {
        this.owner = owner;
    }

    public List<Pool> getLocalPools() {
        return localPools;
    }

    public void setLocalPools(List<Pool> localPools) {
        this.localPools = localPools;
    }

    /**
     * Local pools first, then the pools of the owner's traits and items.
     */
    public List<Pool> getAllPools() {
        List<Pool> all = new ArrayList<>(localPools);
        for (FeatureTrigger trigger : ownerTriggers()) {
            if (trigger.getPools() != null) {
                all.addAll(trigger.getPools());
            }
        }
        return all;
    }

    /**
     * Finds a pool by its id among all pools of the creature.
     */
    public Optional<Pool> directPoolFetch(String id) {
        return getAllPools().stream().filter(pool -> id.equals(pool.getId())).findFirst();
    }

    /**
     * Gives every pool without an id a fresh one and links trigger pools to their trigger, so
     * usages can find the exact pool again.
     */
    public void syncId() {
        for (Pool pool : localPools) {
            if (pool.getId() == null) {
                pool.setId(UUID.randomUUID().toString());
            }
        }
        for (FeatureTrigger trigger : ownerTriggers()) {
            if (trigger.getPools() == null) {
                continue;
            }
            for (Pool pool : trigger.getPools()) {
                if (pool.getId() == null) {
                    pool.setId(UUID.randomUUID().toString());
                }
                pool.setSourceLink(trigger);
            }
        }
    }

    private List<FeatureTrigger> ownerTriggers() {
        List<FeatureTrigger> triggers = new ArrayList<>();
        if (owner == null) {
            return triggers;
        }
        if (owner.getTraits() != null) {
            for (GenericTrait trait : owner.getTraits().values()) {
                triggers.add(trait);
            }
        }
        if (owner.getItems() != null) {
            for (ItemTemplate item : owner.getItemsList()) {
                triggers.add(item);
            }
        }
        return triggers;
    }
}
