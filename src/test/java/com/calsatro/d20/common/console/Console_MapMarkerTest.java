/*
 * Drives the game master's marker console against a DMMapModel without the full app. openConsole
 * installs a DM through MapShowingDM and puts the console in a hand-built main menu's Game Tools
 * tab. It then builds the view and refreshes it, and find walks the component tree to reach the
 * filter field and the table. Each test changes the filter text or the markers on the event
 * thread, then counts or checks table rows. The AfterEach clears the app from the shared Rules
 * instance so one test's DM cannot reach the next.
 */
package com.calsatro.d20.common.console;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.library.FixedTabGump;
import com.calsatro.d20.common.library.FixedTabGumpSection;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.MapShowingDM;
import com.calsatro.d20.dm.console.Console_MapMarker_Judge;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.lf.mainmenu.MainMenu;
import com.calsatro.lf.table.MultiSortTable;
import com.thoughtworks.xstream.converters.reflection.Sun14ReflectionProvider;

import java.awt.Component;
import java.awt.Container;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class Console_MapMarkerTest {

	/**
	 * Set by openConsole; the tests and the refresh calls use them after it returns.
	 */
	private DM dm;
	private Console_MapMarker_Judge console;

	@AfterEach
	void forgetApp() {
		Rules.getInstance().setAbstractApp(null);
	}

	@Test
	@Timeout(60)
	void markerCreatedWhileTheFilterHidesItIsListedOnceTheFilterClears() throws Exception {
		DMMapModel map = new DMMapModel();
		JComponent view = openConsole(map);
		JTextComponent filter = find(view, JTextComponent.class);
		MultiSortTable table = find(view, MultiSortTable.class);
		// The filter is set before the marker exists, so Tower is hidden the moment it is added.
		SwingUtilities.invokeAndWait(() -> filter.setText("Cave"));

		MapMarker marker = new MapMarker();
		marker.setName("Tower");
		marker.setType(MapMarker.PUBLIC);
		map.addMarker(marker, false);
		// as the marker editor hands the new marker over and the map view then refreshes the console
		SwingUtilities.invokeAndWait(() -> {
			((Console_MapMarker_Abstract<?>) console).setSelectionMemory(marker.buildKey());
			Console_MapMarker_Abstract.updateIfActiveConsole(dm);
		});
		// Tower does not match the filter "Cave", so no row shows.
		assertEquals(0, table.getRowCount());

		// Clearing the filter has to reveal the marker added while it was hidden, so the refresh
		// must have taken it into the table.
		SwingUtilities.invokeAndWait(() -> filter.setText(""));
		assertEquals(1, table.getRowCount());
	}

	@Test
	@Timeout(60)
	void demandedMarkerIsSelectedWhileTheFilterHidesAnother() throws Exception {
		DMMapModel map = new DMMapModel();
		// the map lists the newest marker first: Cave, then Tower
		MapMarker tower = new MapMarker();
		tower.setName("Tower");
		tower.setType(MapMarker.PUBLIC);
		map.addMarker(tower, false);
		MapMarker cave = new MapMarker();
		cave.setName("Cave");
		cave.setType(MapMarker.PUBLIC);
		map.addMarker(cave, false);

		JComponent view = openConsole(map);
		JTextComponent filter = find(view, JTextComponent.class);
		MultiSortTable table = find(view, MultiSortTable.class);
		// Of Cave and Tower, only Tower passes the filter.
		SwingUtilities.invokeAndWait(() -> filter.setText("Tower"));
		assertEquals(1, table.getRowCount());

		SwingUtilities.invokeAndWait(() -> ((Console_MapMarker_Abstract<?>) console).demandMarker(tower));
		// The assertion expects model row 0 selected, though Cave, which the filter hides, comes
		// first in the map's order.
		assertEquals(0, table.getSelectedModelRow());
	}

	/** The game master's marker console, shown while the map is open. */
	private JComponent openConsole(DMMapModel map) throws Exception {
		// install returns the DM with this map showing; the console is built on that DM.
		dm = MapShowingDM.install(map);
		console = new Console_MapMarker_Judge(dm);
		// the game master's menu holds the console under "Game Tools", as DM.defineTools puts it
		MainMenu menu = (MainMenu) new Sun14ReflectionProvider().newInstance(MainMenu.class);
		Map<String, FixedTabGump> tools = new LinkedHashMap<>();
		tools.put("Game Tools", new FixedTabGump("Game Tools", null, new FixedTabGumpSection[] { new FixedTabGumpSection(console, "gameToolMarker") }));
		// The MainMenu above comes from XStream's Sun14ReflectionProvider.newInstance, which makes
		// an object without running its constructor. set takes the declaring class, the object, a
		// field name and a value. It places the tools map in the menu's _tools and the menu in the
		// DM's _mainMenu.
		MapShowingDM.set(MainMenu.class, menu, "_tools", tools);
		MapShowingDM.set(AbstractApp.class, dm, "_mainMenu", menu);

		JComponent[] view = new JComponent[1];
		// Building the view and the first refresh both run on the event thread; the view leaves
		// through a one-element array.
		SwingUtilities.invokeAndWait(() -> {
			view[0] = console.buildView();
			Console_MapMarker_Abstract.updateIfActiveConsole(dm);
		});
		return view[0];
	}

	/**
	 * Depth-first: returns c itself if it is of the type, otherwise the first match among its
	 * descendants in component order, or null if there is none.
	 */
	private static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (null != found)
					return found;
			}
		return null;
	}
}
