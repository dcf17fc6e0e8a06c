package com.ralvavia.temp_extraction.plugin.feature.service.pool;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.item.ItemTemplate;

import java.io.Serializable;

/**
 * Spends the feature triggers of one creature, e.g. a potion or a quiver of arrows whose
 * consumable pool ran out.
 */
public class CreatureFeatureTriggersManager implements Serializable {
    private static final long serialVersionUID = 1806232963214393493L;

    private CreatureTemplate owner;

    public CreatureFeatureTriggersManager(CreatureTemplate owner) {
        this.owner = owner;
    }

    public CreatureTemplate getOwner() {
        return owner;
    }

    public void setOwner(CreatureTemplate owner) {
        this.owner = owner;
    }

    /**
     * Uses up one of the owner's items: the quantity drops by one and the item is removed when
     * none is left; a pool that is still carried starts full again. Only items can be consumed,
     * so any other trigger, or an item the owner does not carry, returns false.
     */
    public boolean consumeTrigger(FeatureTrigger trigger) {
        if (!(trigger instanceof ItemTemplate) || owner == null || owner.getItems() == null) {
            return false;
        }
        ItemTemplate consumed = null;
        for (ItemTemplate item : owner.getItemsList()) {
            if (item == trigger || item.equals(trigger)) {
                consumed = item;
                break;
            }
        }
        if (consumed == null) {
            return false;
        }
        consumed.decreaseQuantity(1);
        if (consumed.resolveQuantity() <= 0) {
            owner.getItems().removeItem(consumed);
        } else {
            consumed.restPoolIfExist();
        }
        return true;
    }
}
