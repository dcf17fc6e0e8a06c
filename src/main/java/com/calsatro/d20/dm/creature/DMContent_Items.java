/*
 * DM-side inventory tab for a creature. It supplies the footer actions and adds an Add action. Add
 * opens a chooser restricted to the enabled "Item" feature triggers. The chosen templates are
 * deep-cloned by serialization, the copies are added to the inventory, and the table's editor
 * opens on the first copy when the chooser reports that a new item was created.
 */
package com.calsatro.d20.dm.creature;

import com.calsatro.d20.common.creature.view.Content_Items;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.item.GenericItemChooser;
import com.calsatro.d20.common.item.ItemInventoryTable;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.common.ObjectLibrary;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.apache.log4j.Logger;

public class DMContent_Items extends Content_Items<DM> {
    private static final Logger lg = Logger.getLogger(DMContent_Items.class);

    public DMContent_Items(DM app, AbstractCreatureInPlay template, long originalUIN) {
        // The DM variant always passes true for the last flag, whatever the caller wants.
        super(app, template, originalUIN, true);
    }

    @Override
    protected Action[] defineFooterConsole() {
        // Only NewItemAction is defined here; the equip, drop, destroy and sync actions are
        // inherited from Content_Items.
        Action[] actions = {new Content_Items.EquipItemAction(), new DMContent_Items.NewItemAction(), new Content_Items.DropItemAction(), new Content_Items.DestroySelectedItemsAction(), new Content_Items.SyncItemAction()};
        return actions;
    }

    private class NewItemAction extends AbstractAction {
        private NewItemAction() {
            super("Add");
            this.putValue(SHORT_DESCRIPTION, "Add from the ItemLibrary to this creature's inventory.");
        }

        public void actionPerformed(ActionEvent ae) {
            // The first argument is true, and the chooser's list is only the feature triggers the
            // library reports as enabled for "Item"; the raw List cast lets that result be passed
            // as the chooser expects.
            GenericItemChooser chooser = new GenericItemChooser(true, DMContent_Items.this._app, (List) (DMContent_Items.this._app).accessFeatureTriggerLibrary().getEnabledFeatureTriggers("Item"));
            chooser.showDialog(DMContent_Items.this);
            if (!chooser.isCancelled()) {
                ItemTemplate[] items = chooser.getChosenItems();

                try {
                    // Work on copies so the library templates stay untouched
                    items = ((ItemTemplate[]) ObjectLibrary.deepCloneUsingSerialization(items));
                    DMContent_Items.this.addItems(items);
                    // Only items[0] is edited, so when the chooser created a new item the first
                    // chosen copy is the one opened.
                    if (chooser.isNewItemAdded()) {
                        ((ItemInventoryTable) DMContent_Items.this._table).runEditor(items[0]);
                    }
                } catch (Exception e) {
                    // An exception from cloning, adding or the editor ends up here and is only
                    // logged. If cloning fails, nothing is added to the inventory.
                    DMContent_Items.lg.error("Failed to clone items");
                }
            }

        }
    }
}
