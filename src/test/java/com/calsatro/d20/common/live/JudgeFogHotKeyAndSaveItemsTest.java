/*
 * Drives a game master app in a second JVM and prints marker lines that the two tests look for in
 * its output. main sets the Fog of War tool to draw mode, sends a Ctrl press, a Ctrl+V press and a
 * Ctrl release through the DM's key dispatcher, and prints the mode name before and after. It then
 * adds a creature carrying a Lantern to the open Cave map, clicks Location > Save Items in the
 * creature's menu, answers Yes in the dialog and polls the feature trigger library for an item
 * named Lantern. The tests only search the captured text, so each one depends on main reaching its
 * println.
 */
package com.calsatro.d20.common.live;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.instrument.fow.MapInstrument_FogOfWar;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The game master's Ctrl+V in the Fog of War tool, and Location > Save Items on a creature, in the
 * app started behind the licence check.
 */
@Timeout(180)
class JudgeFogHotKeyAndSaveItemsTest extends ForkedGameMasterTest {

	@Test
	void ctrlVPutsTheFogOfWarToolInVisibilityMode() {
		// Passes only when the mode read before the keys is Draw, as forced by setMode in main,
		// and the mode read after them is Visibility.
		assertTrue(out.contains("FOW before=Draw after=Visibility"), out);
	}

	@Test
	void saveItemsPutsTheCreaturesItemsInTheItemsLibrary() {
		assertTrue(out.contains("SAVED ITEMS in library=true"), out);
	}

	/** Runs in the forked JVM. */
	public static void main(String[] args) throws Exception {
		DM dm = AppLaunch.<DM>launchDM();
		GameUpdatesToPlayersTest.openMap(dm, "Cave");

		SwingUtilities.invokeAndWait(() -> {
			MapInstrument_FogOfWar fow = dm.peekFowConsole().getInstrument();
			// Draw mode is forced first so the before value is known and a change made by Ctrl+V
			// can be seen.
			fow.setMode(fow.getDrawMode());
			String before = fow.peekMode().getName();
			Component source = dm.accessFrame().getRootPane();
			// All three events are built with time 0 and handed to the DM's dispatchKeyEvent
			// inside this invokeAndWait block, and the mode is read in the same block right after
			// the calls.
			dm.dispatchKeyEvent(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
			dm.dispatchKeyEvent(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_V, KeyEvent.CHAR_UNDEFINED));
			dm.dispatchKeyEvent(new KeyEvent(source, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
			System.out.println("FOW before=" + before + " after=" + fow.peekMode().getName());

			// a creature carrying a Lantern, then Location > Save Items in its menu
			CreatureTemplate template = new CreatureTemplate();
			template.setName("Porter");
			ItemTemplate lantern = new ItemTemplate();
			lantern.assignName("Lantern");
			template.getItems().accessItems().add(lantern);
			template.restoreTransientReferences(dm);
			JPopupMenu menu = dm.accessCreatureMenu(dm.accessGameNative().addCreature(template, dm.accessMapViewNative().accessMap(), new Point(0, 1), null, false));
			// Goes from the popup's sub elements to the Location menu, then through that menu's
			// own popup to the Save Items entry, both looked up by their texts.
			JMenuItem save = (JMenuItem) JudgeCommandsKeysAndOpenersTest.item(((JMenu) JudgeCommandsKeysAndOpenersTest.item(menu.getSubElements(), "Location")).getPopupMenu().getSubElements(), "Save Items");
			// Clicked later rather than here, because the click asks for a confirmation; if that
			// dialog is modal, clicking inside this invokeAndWait block would hold the block open,
			// and the polling loop below would never start.
			SwingUtilities.invokeLater(save::doClick);
		});
		// the confirmation it asks for
		AbstractButton[] yes = { null };
		// Polls every 300 ms, on the event thread where Swing windows are read, until a showing
		// JDialog has a Yes button, and clicks that button; there is no limit on the number of
		// tries.
		while (null == yes[0]) {
			Thread.sleep(300);
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && null != AppLaunch.button(w, "Yes"))
						(yes[0] = AppLaunch.button(w, "Yes")).doClick();
			});
		}
		boolean saved = false;
		// Saving may finish after the click, so the library is checked up to 20 times at 300 ms,
		// about six seconds, stopping as soon as a trigger of the item type is named Lantern.
		for (int i = 0; i < 20 && !saved; i++) {
			Thread.sleep(300);
			for (FeatureTrigger trigger : dm.accessFeatureTriggerLibrary().getFeatureTriggers(ItemTemplate.TYPE_ITEM))
				saved |= "Lantern".equals(trigger.getName());
		}
		System.out.println("SAVED ITEMS in library=" + saved);
		// Printed last, after both results.
		System.out.println("READY");
	}
}
