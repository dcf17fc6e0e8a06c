/*
 * Builds the player's item tab of a creature editor, always passed as editable, with five footer
 * actions. The add action opens an item chooser given the enabled Item feature triggers. It
 * replaces the chosen array with the result of a serialization clone and adds those items. When
 * the chooser reports a newly created item, it opens the table editor on the first of them.
 */
package com.calsatro.d20.pc.console.creature;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.view.Content_Items;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.item.GenericItemChooser;
import com.calsatro.d20.common.item.ItemInventoryTable;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.pc.PC;
import com.calsatro.common.ObjectLibrary;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.apache.log4j.Logger;

final class PlayerContent_Items extends Content_Items<PC>
{
	private static final Logger lg = Logger.getLogger(PlayerContent_Items.class);
	public PlayerContent_Items(PC app, AbstractCreatureInPlay creatureWorkingCopy, long originalUIN)
	{
		super(app, creatureWorkingCopy, originalUIN, true);
	}

	protected Action[] defineFooterConsole()
	{
		Action[] actions = new Action[] { new EquipItemAction(), new NewItemAction(), new DropItemAction(), new DestroySelectedItemsAction(), new SyncItemAction()};
		return actions;		
	}
	
	private class NewItemAction extends AbstractAction
	{
		private NewItemAction()
		{
			super("Add");
			putValue(SHORT_DESCRIPTION, "Create a new blank item");
		}

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			GenericItemChooser chooser = new GenericItemChooser(true, _app,(List) (_app).accessFeatureTriggerLibrary().getEnabledFeatureTriggers("Item"));
			chooser.showDialog(PlayerContent_Items.this);
			if(!chooser.isCancelled())
			{
				ItemTemplate[] items = chooser.getChosenItems();
				try
				{
					// The array returned by the clone, not the chooser's own array, is what gets
					// added and later edited.
					items = (ItemTemplate[]) ObjectLibrary.deepCloneUsingSerialization(items);
					addItems(items);
					// This treats index 0 as the new item; an error from cloning, adding or
					// editing lands in the catch below.
					if(chooser.isNewItemAdded())
					{
						((ItemInventoryTable) _table).runEditor(items[0]);
					}
				}
				catch (Exception e)
				{
					// Any failure in cloning, adding or editing is logged and shown to the user.
					// A failed clone adds nothing.
					lg.error("Failed to clone items", e);
					D20LF.Dlg.showError(PlayerContent_Items.this, "Failed to add items.", e);
				}
			}
		}
	}
}
