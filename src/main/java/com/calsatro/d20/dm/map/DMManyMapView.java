/*
 * Keeps one button per open map in a vertical strip and switches the map console between the maps
 * those buttons hold. `_listMapButtons` holds the order (which the Alt+digit hotkeys index),
 * `_containerMapButtons` shows the same buttons, `_memoryOpenMaps` is the game model's record of
 * open maps, and `_currentMapButton` marks the map on screen. Opening goes through `showMapHelper`
 * or `applyMapMemory`, and switching is done with `doClick`. `updateToButtonsMap` loads a button's
 * map and state into the console and notifies listeners. Closing shows a save/save-as/discard
 * dialog, takes the map's creatures out of the game and selects a neighbouring map. The broadcast
 * methods hand their work to `SwingSafe` as named runnables.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.CommonKeyboardShortcuts;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.MainView;
import com.calsatro.d20.common.console.creature.CreatureConsoleGump;
import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapViewLabelBlankness;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.console.mapeditor.Console_MapLibrary;
import com.calsatro.d20.dm.console.mapeditor.CreateMapTask;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.SwingLibrary;
import com.calsatro.lf.HTMLTooltip;
import com.evrenix.jfx.thread.MinPause;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGump;
import com.calsatro.storedobject.UnknownReferenceException;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Judge-side component that stacks the map buttons under a single top button; it is built and its
 * hotkeys registered once, in the constructor.
 */
public final class DMManyMapView extends JComponent {

	/**
	 * Judge object that supplies every console, view, preference, menu and game model this class
	 * touches.
	 */
	private final DM _dm;
	/**
	 * Buttons in opening order; index i is the map reached by Alt+(i+1). Removal has to update
	 * this list and `_containerMapButtons` together.
	 */
	private ArrayList<MapAccessButton> _listMapButtons;
	/**
	 * Taken from the game model in `applyMapMemory`; until then it is null and `accessOpenMaps`
	 * returns an empty list.
	 */
	private OpenMapMemory _memoryOpenMaps;
	private JComponent _containerMapButtons;
	/**
	 * The single top button: its action is "Open Map" while no map is open and "Close All"
	 * otherwise.
	 */
	private JButton _cancelAllButton;
	/**
	 * Button whose map is loaded in the console, or null. It is cleared before a programmatic
	 * re-click so that `updateToButtonsMap` does not treat the click as a repeat.
	 */
	private MapAccessButton _currentMapButton;
	private AbstractAction closeAll, openMaps;

	/**
	 * The content is built before the key triggers are registered, so the triggers always find the
	 * list and the container in place.
	 */
	public DMManyMapView(final DM dm) {
		_dm = dm;
		_listeners = new LinkedList<>();
		buildContent();
		registerKeyTriggers();
	}

	/**
	 * Receives the newly selected map, a map just saved, each restored map, and null once the last
	 * map is closed.
	 */
	private final List<MapListener> _listeners;

	public static interface MapListener {
		void mapUpdated(DMMapModel map);
	}

	public void addListener(final MapListener listener) {
		_listeners.add(listener);
	}

	private void notifyListeners(final DMMapModel map) {
		for (final MapListener listener : this._listeners) {
			listener.mapUpdated(map);
		}
	}

	/**
	 * A second commit of the button that is already current is only logged, so the console is not
	 * reloaded. Otherwise the old button is deselected, the console gets the button's map together
	 * with its stored state, the map view is refreshed, the button becomes current, the library
	 * table is refreshed, the button is selected and listeners are told of the map.
	 */
	void updateToButtonsMap(MapAccessButton button) {
		if (_currentMapButton != null && _currentMapButton == button) {
			LoggingManager.debug(DMManyMapView.class, "Re-commit of map ignored.");
		} else {
			if (_currentMapButton != null)
				_currentMapButton.setSelected(false);

			if (button != null) {
				DMMapModel map = button.accessMap();
				_dm.accessMapConsoleView().assignMapPlusState(map, button.accessState());
				_dm.accessMapView().refresh();
				_currentMapButton = button;
				Console_MapLibrary.peek(_dm).updateTable();
				button.setSelected(true);
				notifyListeners(map);
			} else {
				System.err.println("TODO commit");
			}
		}
	}

	/**
	 * Drops every button and forgets every open map without showing the close dialog or removing
	 * creatures from the game, then shows the blank help panel in the console.
	 */
	public void reset() {
		_listMapButtons.clear();
		_containerMapButtons.removeAll();
		_containerMapButtons.validate();
		_containerMapButtons.repaint();
		_currentMapButton = null;
		_memoryOpenMaps.reset();
		_dm.accessMapConsoleView().discardMapPlusState(buildBlankness());
	}

	/**
	 * Builds the three-column HTML help panel that the console shows when no map is open.
	 */
	public JComponent buildBlankness() {
		// Count of line breaks padding the first column; the third column gets extend - 2, so 14
		// and 12.
		int extend = 14;
		HTMLTooltip tooltip = new HTMLTooltip();
		tooltip.append("<table>");
		tooltip.append("<tr><th colspan=3><h2> Getting started with D20PRO </h2></th></tr>");
		tooltip.append(
				"<tr><th align='left' >To open a Map:</th><th align='left' >To download Kobolds' Revenge:</th><th align='left' >To download free starter content:</th></tr>");
		tooltip.append("<tr><td style='padding: 2em; width: 307px' >");
		tooltip.olOn();
		tooltip.li().append("Click the D20 Menu icon");
		tooltip.li().append("Choose Content Library");
		tooltip.li().append("Create or Open a Map");
		tooltip.olOff();
		for (int i = 0; i < extend; i++) {
			tooltip.append("<br/>");
		}
		tooltip.append("</td><td style='vertical-align: top; padding: 2em; width: 411px' >");
		tooltip.olOn();
		tooltip.li().append("Click the D20 Menu icon");
		tooltip.li().append("Choose Marketplace");
		tooltip.li().append("Click Launch Marketplace");
		tooltip.li().append("Enter your account password");
		tooltip.li().append("Search for <i>kobolds</i>");
		tooltip.li().append("Click Kobolds' Revenge 1");
		tooltip.li().append("Click Download");
		tooltip.li().append("Click Import");
		tooltip.li().append("Click Ok to import everything");
		tooltip.li().append("Click the D20 Menu icon");
		tooltip.li().append("Click Library");
		tooltip.li().append("Open the map called, The Pre-Gens");
		tooltip.li().append("Open the map called, 1 Cloak and Dagger");
		tooltip.li().append("From the Library, click the paper clip icon (Handouts)");
		tooltip.li().append("Open the Adventure Handout by clicking the magnafining glass icon");
		tooltip.olOff();
		tooltip.append(
				"</td><td style='vertical-align: top; padding: 2em; width: 307px' >");
		tooltip.olOn();
		tooltip.li().append("From the D20PRO Launcher, Log in to your account");
		tooltip.li().append("Click on Install Campaign Templates");
		tooltip.li().append("Click 'yes' for each Template you wish to install");
		tooltip.li().append("After the templates are installed, click Log Off");
		tooltip.li().append("Click on (GM) Host");
		tooltip.li().append("Click Manage to create a new campaign");
		tooltip.li().append("Choose the correct Campaign Template");
		tooltip.li().append("Click 'OK' to launch the campaign");
		tooltip.li().append("Wait for D20PRO to initialize the new campaign");
		tooltip.li().append("Click the D20 Menu icon");
		tooltip.li().append("Choose Marketplace");
		tooltip.li().append("Click Launch Marketplace");
		tooltip.li().append("Enter your account password");
		tooltip.li().append("Search for <i>starter</i> or <i>free</i>");
		tooltip.li().append("Acquire the content to grant access to your account");
		tooltip.li().append("From the in-app marketplace window, click 'Sync' to update your owned products");
		tooltip.li().append("Click 'download' to download the product to your D20PRO install");
		tooltip.li().append("Click 'import' to import the content into the current campaign");
		tooltip.li().append("If you imported a Starter Pack, please restart D20PRO to initialize all the new content");
		tooltip.olOff();
		for (int i = 0; i < (extend - 2); i += 1) {
			tooltip.append("<br/>");
		}
		tooltip.append("</td></tr></table>");
		return new MapViewLabelBlankness(tooltip.conclude());
	}

	/**
	 * Finds the button by identity and throws when the list is empty or the button is not in it.
	 * Cancel leaves the map open. Save and Discard end with the map removed. If the user cancels
	 * the Save As name prompt, the whole dialog is shown again.
	 */
	void closeMap(final MapAccessButton button) {
		int numMaps = this._listMapButtons.size();

		if (numMaps == 0) {
			throw new IllegalStateException("Can't discard if no current map");
		}

		for (int i = 0; i < numMaps; i++) {
			if (this._listMapButtons.get(i) == button) {
				CloseMapWRP wrp = new CloseMapWRP(button, this);
				// The main menu is dismissed first, and the dialog is anchored on the application
				// blocker view.
				_dm.accessMenu().dismissMainMenu();
				JComponent anchor = _dm.accessAppBlockerView();
				wrp.showDialog(anchor);
				CloseMapWRP.Result result = wrp.getResult();
				if (CloseMapWRP.Result.Cancel != result) {
					switch (result) {
						case Save:
							mapSave(button);
							break;
						case SaveAs:
							try {
								mapSaveAs(button);
							} catch (UserCancelledException uce) {
								// The recursive call handles the repeated dialog and any removal;
								// returning here keeps this call from removing the map a second
								// time.
								closeMap(button);// re-present dialog
								return;
							}
							break;
						case Discard:
							// Discarding asks for confirmation only when the `confirmMapDiscard`
							// preference is true, and a "no" leaves the map open.
							if (_dm.accessPreferences().accessBoolean("confirmMapDiscard")) {
								String msg = "The working copy of this Map";
								// The wording mentions creatures only when the map holds at least
								// one.
								msg += !button.accessMap().getCreatures().isEmpty()
										? " and all Creatures on it are"
										: " is";
								msg += " about to be discarded. Any copy of this Map in the Library will not be affected. Are you sure you wish to discard this Map?";
								msg += "\n\nNote: this prompt may be suppressed in Options->Judge.";
								if (!D20LF.Dlg.showConfirmation(anchor, msg))
									return;
							}// else continue
							break;
					}// switch

					// Close regardless
					removeMap(button);
				}
				return;
			}// if (this._listMapButtons.get(i) == button)
		}// for i
		// Reached only when no button in the list is the given one.
		throw new IllegalStateException("Failed to discard");
	}

	/**
	 * Shows one dialog with no button. Without apply-to-all, that dialog's result is not used and
	 * each map goes through its own `closeMap` dialog. With apply-to-all, Cancel does nothing,
	 * Save saves every map and Discard may ask for confirmation. Any result other than Cancel then
	 * removes all the maps at once.
	 */
	void closeAllMaps() {
		if (_listMapButtons.isEmpty())
			throw new IllegalStateException("Can't discard if no current map");

		CloseMapWRP wrp = new CloseMapWRP(null, this);
		_dm.accessMenu().dismissMainMenu();
		JComponent anchor = _dm.accessAppBlockerView();
		wrp.showDialog(anchor);
		CloseMapWRP.Result result = wrp.getResult();

		// A snapshot copy, because `closeMap` removes buttons from `_listMapButtons` while the
		// maps are being walked.
		List<MapAccessButton> toDel = new ArrayList<>(this._listMapButtons);
		if (!wrp.isApplyToAll()) {
			toDel.forEach(this::closeMap);
		} else if (CloseMapWRP.Result.Cancel != result) {
			switch (result) {
				case Save:
					mapSave(this._listMapButtons);
					break;
				case Discard:
					if (_dm.accessPreferences().accessBoolean("confirmMapDiscard")) {
						String msg = "The working copy of this Map and all Creatures on it are";
						msg += " about to be discarded. Any copy of this Maps in the Library will not be affected. Are you sure you wish to discard this Maps?";
						msg += "\n\nNote: this prompt may be suppressed in Options->Judge.";
						if (!D20LF.Dlg.showConfirmation(anchor, msg))
							return;
					}// else continue
					break;
			}// switch

			// Close regardless
			removeMaps(toDel);
		}
	}

	/**
	 * Does nothing when no map is current.
	 */
	public void saveCurrentMap() {
		if (null != _currentMapButton)
			mapSave(_currentMapButton);
	}

	/**
	 * Looks the map's reference up again in the library; an `UnknownReferenceException` is treated
	 * as no reference. When a reference exists and matches the map, the map is put into it and
	 * committed by a background `SaveMapTask`. Otherwise the user is told, and a clone is created
	 * as a new library map. Listeners are notified on every path, even after an error dialog.
	 */
	private void mapSave(final MapAccessButton button) {
		final java.awt.Component parent = DMManyMapView.this;
		final DMMapModel map = button.accessMap();

		try {
			StoredMapReference reference;
			try {
				reference = _dm.refreshStoredMapReference(map.getReferenceID());
			} catch (UnknownReferenceException ure) {
				LoggingManager.info(DMManyMapView.class, "Map was orphaned by Library, saving as new Map");
				reference = null;
			}

			if (reference != null && map.equalsReference(reference)) {
				// Save directly
				reference.assignMap(map);
				new SaveMapTask(reference);
			} else {
				D20LF.Dlg.showInfo(parent, "This Map no longer exists in the Library so it will be created anew.");
				createMap(map);// going to result in new ID for reference
			}
		} catch (final UserVisibleException uve) {
			D20LF.Dlg.showError(parent, uve);
		}

		notifyListeners(map);
	}

	/**
	 * Saves each map in list order; each save runs its own task.
	 */
	private void mapSave(List<MapAccessButton> maps) {
		for (MapAccessButton button : maps) {
			mapSave(button);
		}
	}

	/**
	 * Suggests "Copy of " plus the current name. A cancelled prompt raises
	 * `UserCancelledException`, which `closeMap` catches. The open map is renamed before it is
	 * cloned, so the open copy and the new library map both carry the new name.
	 */
	private void mapSaveAs(final MapAccessButton button) throws UserCancelledException {
		final DMMapModel map = button.accessMap();
		String mapName = "Copy of " + map.getName();

		mapName = D20LF.Dlg.showPromptForText(_dm.accessAppBlockerView(),
				"Map Name", mapName, 40);

		map.setName(mapName);
		createMap(map);
	}

	/**
	 * For each creature on the map, closes any creature console gump showing that creature, then
	 * removes the creature from the game model. A failure for one creature is logged and the loop
	 * goes on. The population change is announced once, after all creatures.
	 */
	private void removeCreaturesFromGame(MapAccessButton button) {
		DMMapModel map = button.accessMap();
		ArrayList<AbstractCreatureInPlay> creatures = map.getCreatures();
		GameModel game = DMManyMapView.this._dm.accessGameNative();
		TabletopAndGumpView tabletop = _dm.accessTabletop();
		ArrayList<TabletopGump> creatureGumps = _dm.accessMenu().retrieveGumps(CreatureConsoleGump.class);
		try {
			for (AbstractCreatureInPlay creature : creatures) {
				try {
					for (TabletopGump gump : creatureGumps) {
						if (((CreatureConsoleGump) gump).ctr().matches(creature)) {
							gump.accessFrame(tabletop).closeGroupedGump(gump);
						}
					}
					game.removeCreature((CreatureInPlay) creature, false);
				} catch (Exception e) {
					LoggingManager.severe(DMManyMapView.class, "Unexpected exception in game.removeCreature()", e);
				}
			}
		} catch (ClassCastException cce) {
			map.getCreatures().clear();
		}
		game.notifyPopulationChanged();
	}

	/**
	 * Takes the map's creatures out of the game, removes the button, and forgets the map in the
	 * memory. If the closed map was selected, the map before it is clicked, or the new first map
	 * when it was at index 0. Example: with [A,B,C] and B selected at index 1, closing B clicks A;
	 * closing a selected A clicks B.
	 */
	private void removeMap(final MapAccessButton button) {
		removeCreaturesFromGame(button);

		// `closeMap` only calls this for a button it found in the list, so the index is a valid
		// position.
		int index = this._listMapButtons.indexOf(button);
		if (this._listMapButtons.remove(index) == null)
			throw new IllegalStateException(
					"failed to remove _button from _listMapButtons");

		// Read before the button leaves the container; it decides whether a neighbour must be
		// selected.
		boolean isSelected = button.isSelected();

		this._containerMapButtons.remove(button);
		Component parent = SwingLibrary.scanAbove(this, MainView.class);
		this._containerMapButtons.invalidate();
		parent.validate();
		parent.repaint();// is doing coverage on the _containerMapMutton
		// Forgetting the map here keeps `applyMapMemory` from restoring it later.
		this._memoryOpenMaps.recognizeMapClosed(button.accessMap());
		Console_MapLibrary.peek(_dm).updateTable();
		// When the closed map was current, this is cleared before the doClick below so
		// updateToButtonsMap does not take the click as a repeat of the current map.
		if (isSelected || _currentMapButton == button)
			_currentMapButton = null;

		// With the last map gone, the console gets the blank help panel and listeners are told
		// there is no map.
		if (_listMapButtons.isEmpty()) {
			this._dm.accessMapConsoleView().discardMapPlusState(buildBlankness());
			notifyListeners(null);
		} else if (isSelected) {
			if (index == 0) {
				_listMapButtons.get(0).doClick();
			} else {
				_listMapButtons.get(index - 1).doClick();
			}
		}

		showOrHideCancelButton();
	}

	/**
	 * Closes several maps at once with no per-map dialog; buttons no longer in the list are
	 * skipped. The finally block refreshes layout, clears the current button and selects the first
	 * remaining map even when a removal throws. `showOrHideCancelButton` runs only if no exception
	 * escaped.
	 */
	private void removeMaps(List<MapAccessButton> buttons) {
		try {
			for (MapAccessButton button : buttons) {
				if (_listMapButtons.contains(button)) {
					if (_listMapButtons.remove(button)) {
						this.removeCreaturesFromGame(button);
						_containerMapButtons.remove(button);
						this._memoryOpenMaps.recognizeMapClosed(button.accessMap());
					} else {
						throw new IllegalStateException("failed to remove _button from _listMapButtons");
					}
				}
			}
		} finally {
			Component parent = SwingLibrary.scanAbove(this, MainView.class);
			this._containerMapButtons.invalidate();
			parent.validate();
			parent.repaint();// is doing coverage on the _containerMapMutton
			Console_MapLibrary.peek(_dm).updateTable();
			_currentMapButton = null;

			if (_listMapButtons.isEmpty()) {
				this._dm.accessMapConsoleView().discardMapPlusState(buildBlankness());
				notifyListeners(null);
			} else {
				_listMapButtons.get(0).doClick();
			}
		}
		showOrHideCancelButton();
	}

	/**
	 * Save job that blocks the application view from the start (block delay 0) and starts its own
	 * thread in the constructor, so just creating one is enough to save.
	 */
	private class SaveMapTask extends BlockerControl {
		private final StoredMapReference _reference;

		private SaveMapTask(final StoredMapReference reference) {
			super(SaveMapTask.class, "Saving " + reference.getMapName()
					+ "...", DMManyMapView.this._dm.accessAppBlockerView());
			setBlockDelay(0);
			_reference = reference;
			startThread();
		}

		@Override
		protected void work() {
			// The commit sits between `MinPause.quick()` and `conclude()`. Any failure is shown in
			// an error dialog on this view rather than thrown.
			try {
				MinPause paws = MinPause.quick();
				_reference.commit(true);
				paws.conclude();
			} catch (final Exception e) {
				D20LF.Dlg.showError(DMManyMapView.this,
						"Failed to save Map.", e);
			}
		}
	}

	/**
	 * The deep clone keeps the map being created from sharing objects with the open working copy,
	 * so later edits to the open map do not reach it.
	 */
	private void createMap(DMMapModel map) {
		// Clone
		map = (DMMapModel) ObjectLibrary.deepCloneUsingSerialization(map);

		new CreateMapTask(_dm, map, _dm.accessAppBlockerView());
	}

	/**
	 * `GridLayout(0, 1, 2, 2)` gives one column with as many rows as there are buttons and 2-pixel
	 * gaps. The top button sits above them.
	 */
	protected void buildContent() {
		_listMapButtons = new ArrayList<>();
		_containerMapButtons = PanelFactory.newClearPanel(new GridLayout(0, 1,
				2, 2));
		_containerMapButtons.setBorder(D20LF.Brdr.padded(2));

		buildTopButtons();

		this.setLayout(new BorderLayout());
		this.add(_cancelAllButton, BorderLayout.NORTH);
		this.add(_containerMapButtons, BorderLayout.CENTER);
	}

	/**
	 * Creates both actions once so `showOrHideCancelButton` can swap between them. The list is
	 * always empty when this runs from `buildContent`, so the button starts as "Open Map". Its
	 * width is fixed at 130.
	 */
	private JButton buildTopButtons() {
		closeAll = new AbstractAction("Close All") {
			{
				putValue(AbstractAction.SHORT_DESCRIPTION, "Closes all maps");
			}

			public void actionPerformed(final ActionEvent e) {
				closeAllMaps();
			}
		};
		openMaps = new AbstractAction("Open Map") {
			{
				putValue(AbstractAction.SHORT_DESCRIPTION, "Open map library");
			}

			public void actionPerformed(final ActionEvent e) {
				_dm.demandLibraryConsole(Console_MapLibrary.class);
			}
		};
		if (_listMapButtons.isEmpty()) {
			_cancelAllButton = LAF.Button.common(openMaps);
		} else {
			_cancelAllButton = LAF.Button.common(closeAll);
		}

		PanelFactory.fixWidth(_cancelAllButton, 130);
		return _cancelAllButton;
	}

	/**
	 * Swaps the action to match whether any map is open. `updateUI` re-applies the look after the
	 * action changes.
	 */
	private void showOrHideCancelButton() {
		if (_listMapButtons.isEmpty()) {
			_cancelAllButton.setAction(openMaps);
		} else {
			_cancelAllButton.setAction(closeAll);
		}
		_cancelAllButton.updateUI();
	}

	/**
	 * Alt+digit hotkey: `VK_1 + index` gives Alt+1 for index 0 up to Alt+9 for index 8. An index
	 * past the open maps beeps and shows a system message.
	 */
	private class SwitchToMapTrigger extends AbstractKeyTrigger {
		private final int _index;

		private SwitchToMapTrigger(final int index) {
			super(CommonKeyboardShortcuts.onAlt(KeyEvent.VK_1 + index));
			_index = index;
		}

		@Override
		protected void trigger() {
			if (_index < _listMapButtons.size())
				_listMapButtons.get(_index).doClick();
			else {
				D20Sound.beep();
				_dm.displaySystemMessage("You do not have this many Maps open.");
			}
		}
	}

	/**
	 * Registers the broadcast and close-current hotkeys, then nine map-switch triggers for indexes
	 * 0 to 8.
	 */
	private void registerKeyTriggers() {
		class BroadcastTrigger extends AbstractKeyTrigger {
			BroadcastTrigger() {
				super(JudgeHotKeys.Map.BROADCAST);
			}

			@Override
			protected void trigger() {
				// The hotkey passes a null set of moved creatures.
				System.out.println("this one?");
				DMManyMapView.this.broadcast(null);
			}
		}
		_dm.registerKeyTrigger(new BroadcastTrigger());

		class CloseMapTrigger extends AbstractKeyTrigger {
			CloseMapTrigger() {
				super(JudgeHotKeys.Map.CLOSE);
			}

			@Override
			protected void trigger() {
				if (null != _currentMapButton)
					closeMap(_currentMapButton);
			}
		}
		_dm.registerKeyTrigger(new CloseMapTrigger());

		for (int i = 0; i < 9; i++)
			_dm.registerKeyTrigger(new SwitchToMapTrigger(i));
	}

	/**
	 * Static counter shared by all four broadcast methods and all instances. It only gives each
	 * runnable a distinct name and grows by one per runnable built.
	 */
	private static long _broadcastCount = 0;

	/**
	 * Runs a full broadcast through `SwingSafe` with the game blocker view, passing along the IDs
	 * of creatures that just moved.
	 */
	public final void broadcast(final Set<Long> creaturesThatJustMoved) {
		class BroadcastLogic extends SafeRunnable {
			BroadcastLogic() {
				super(BroadcastLogic.class.getName() + (_broadcastCount++));
			}

			@Override
			protected void safeRun() {
				LoggingManager
						.debug(this.getClass(), " in the ManyMapView broadcastLogic");
				_dm.accessBroadcast(true).broadcast(creaturesThatJustMoved, _dm.accessGameBlockerView(), false);
			}
		}

		SwingSafe.runSafe(new BroadcastLogic());
	}

	/**
	 * The map is broadcast first, then the game state with the moved creature IDs; both calls use
	 * the same `center` flag.
	 */
	public final void broadcast(final Set<Long> creaturesThatJustMoved, boolean useBlocker, boolean center) {
		class BroadcastLogic extends SafeRunnable {
			BroadcastLogic() {
				super(BroadcastLogic.class.getName() + (_broadcastCount++));
			}

			@Override
			protected void safeRun() {
				if (useBlocker) {
					_dm.accessBroadcast(center).broadcastMap(_dm.accessGameBlockerView(), center);
					_dm.accessBroadcast(center).broadcastGame(creaturesThatJustMoved);
				} else {
					_dm.accessBroadcast(center).broadcastMap(_dm.accessGameBlockerView(), center);
					_dm.accessBroadcast(center).broadcastGame(creaturesThatJustMoved);
				}
			}
		}

		SwingSafe.runSafe(new BroadcastLogic());
	}

	/**
	 * Broadcasts only the map, not the game state.
	 */
	public final void broadcastMap(boolean useBlocker, boolean center) {
		class BroadcastLogic extends SafeRunnable {
			BroadcastLogic() {
				super(BroadcastLogic.class.getName() + (_broadcastCount++));
			}

			@Override
			protected void safeRun() {
				_dm.accessBroadcast(center).broadcastMap(_dm.accessGameBlockerView(), center);
			}
		}

		SwingSafe.runSafe(new BroadcastLogic());
	}

	/**
	 * Same order as the three-argument broadcast, but passes `source` to both calls and prints it
	 * first.
	 */
	public final void broadcastWithSource(final Set<Long> creaturesThatJustMoved, String source, boolean useBlocker,
			boolean center) {
		System.out.println("[GM:broadcastWithSource] source: " + source);
		class BroadcastLogic extends SafeRunnable {
			BroadcastLogic() {
				super(BroadcastLogic.class.getName() + (_broadcastCount++));
			}

			@Override
			protected void safeRun() {
				if (useBlocker) {
					_dm.accessBroadcast(center).broadcastMap(_dm.accessGameBlockerView(), source, center);
					_dm.accessBroadcast(center).broadcastGame(creaturesThatJustMoved, source);
				} else {
					_dm.accessBroadcast(center).broadcastMap(_dm.accessGameBlockerView(), source, center);
					_dm.accessBroadcast(center).broadcastGame(creaturesThatJustMoved, source);
				}
			}
		}

		SwingSafe.runSafe(new BroadcastLogic());
	}

	/**
	 * Used when restoring memory: unlike `showMapHelper`, it neither registers the map with the
	 * memory (it is already there) nor clicks the button. Each creature is stamped with the map's
	 * name and UIN, which `recognizeDemand` later resolves through `getMapByUIN`; objects of other
	 * types are skipped.
	 */
	private void applyInitialMap(DMMapModel map) {
		final MapAccessButton button = new MapAccessButton(map, this);
		this._listMapButtons.add(button);

		Iterator<AbstractCreatureInPlay> i = map.getCreatures().iterator();
		while (i.hasNext()) {
			Object o = i.next();
			CreatureInPlay creature;
			if (o instanceof AbstractCreatureInPlay) {
				creature = (CreatureInPlay) o;
			} else if (o instanceof CreatureInPlay) {
				creature = (CreatureInPlay) o;
			} else if (o instanceof PublicCreatureInPlay) {
				creature = (CreatureInPlay) o;
			} else {
				continue;
			}
			creature.setMapName(map.getName());
			creature.setMapUIN(map.getUIN());
		}

		this._containerMapButtons.add(button);
		showOrHideCancelButton();
	}

	/**
	 * Registers the map as open, adds its button, clears the map view's blank panel, then clicks
	 * the button so the new map becomes current.
	 */
	private void showMapHelper(final DMMapModel map) {

		final MapAccessButton button = new MapAccessButton(map, this);

		this._memoryOpenMaps.recognizeMapOpen(map);
		this._listMapButtons.add(button);
		this._containerMapButtons.add(button);

		this._containerMapButtons.validate();
		this._containerMapButtons.validate();
		this._containerMapButtons.repaint();// is doing coverage on the
		// _containerMapMutton
		this._dm.accessMapView().setBlankness(null);

		button.doClick();
		showOrHideCancelButton();
	}

	/**
	 * Matches by object identity and throws when the map has no button; `demandMap` catches that
	 * and logs it.
	 */
	private MapAccessButton findMapButton(final DMMapModel map) {
		for (MapAccessButton button : _listMapButtons)
			if (button.accessMap() == map)
				return button;

		throw new IllegalArgumentException("Map " + map.getName()
				+ " is not shown");
	}

	/**
	 * Closes the first map whose library reference ID equals `id`. It returns true once the dialog
	 * has run, even if the user cancelled it.
	 */
	public boolean closeMap(final Short id) {
		for (MapAccessButton button : _listMapButtons) {
			if (id.equals(button.accessMap().getReferenceID())) {
				closeMap(button);
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches on the reference's short ID against each open map's reference ID.
	 */
	private MapAccessButton findMapButton(final StoredMapReference mapRef) {
		Short id = mapRef.accessIDAsShort();
		for (MapAccessButton button : _listMapButtons)
			if (id.equals(button.accessMap().getReferenceID()))
				return button;

		throw new IllegalArgumentException("Map " + mapRef.getMapName()
				+ " is not shown");
	}

	/**
	 * Selects the map by clicking its button; a map that is not shown is logged, not thrown.
	 */
	public void demandMap(final DMMapModel map) {
		try {
			findMapButton(map).doClick();
		} catch (Exception e) {
			LoggingManager.severe(DMManyMapView.class, "Failed to demand: "
					+ map, e);
		}
	}

	public void demandMap(StoredMapReference mapRef) {
		try {
			findMapButton(mapRef).doClick();
		} catch (Exception e) {
			LoggingManager.severe(DMManyMapView.class, "Failed to demand: "
					+ mapRef, e);
		}
	}

	/**
	 * Searches the open-map memory, not the buttons, and throws when the UIN is absent.
	 */
	public DMMapModel getMapByUIN(final Long mapUIN) {
		for (DMMapModel map : _memoryOpenMaps.getMaps()) {
			if (map.getUIN().equals(mapUIN))
				return map;
		}

		throw new IllegalArgumentException(mapUIN + " is not an open map");
	}

	/**
	 * Must run on the event thread. The map is shown and made current before its creatures are
	 * added to the game model.
	 */
	public void addMapToGame(final DMMapModel map) {
		D20LF.throwIfNotEventThread();

		showMapHelper(map);
		_dm.accessGameNative().addCreaturesFromMap(map);
		showOrHideCancelButton();
	}

	/**
	 * Adopts the game model's memory object, so later open and close calls update that same
	 * record. An empty memory only shows the blank panel. Otherwise one button is added per
	 * remembered map, in memory order, with listeners notified for each. The remembered current
	 * map is then reselected. Any failure is logged, and buttons already added stay.
	 */
	public void applyMapMemory() {
		this._memoryOpenMaps = _dm.accessGameNative().getMapMemory();

		if (this._memoryOpenMaps.isEmpty()) {
			this._dm.accessMapConsoleView().accessGenericMapView()
					.setBlankness(buildBlankness());
			return;
		}

		final ArrayList<DMMapModel> maps = this._memoryOpenMaps.getMaps();

		try {
			for (DMMapModel map : maps) {
				applyInitialMap(map);
				notifyListeners(map);
			}

			applyMapMemory_RestoreCurrentMap();

			_containerMapButtons.validate();
			_containerMapButtons.validate();
			_containerMapButtons.repaint();// is doing coverage on the
			// _containerMapMutton

			_dm.resetMissingImageIDs();
		} catch (final Exception e) {
			LoggingManager.severe(DMManyMapView.class, "Failed to load open maps", e);
		}
	}

	/**
	 * Matches with `equals` rather than identity; with no match, no map is selected.
	 */
	private void applyMapMemory_RestoreCurrentMap() {
		DMMapModel currentMap = this._memoryOpenMaps.accessCurrentMap();
		if (currentMap == null) {// no map selected
			return;
		}

		for (MapAccessButton button : this._listMapButtons) {
			if (currentMap.equals(button.accessMap())) {
				button.doClick();
				return;
			}
		}
	}

	/**
	 * Removes the creature from every open map that holds it.
	 */
	public void removeCreature(final CreatureInPlay creature) {
		for (DMMapModel map : accessOpenMaps())
			if (map.hasCreature(creature))
				map.removeCreature(creature);
	}

	/**
	 * Gives an empty list before `applyMapMemory` has run.
	 */
	public ArrayList<DMMapModel> accessOpenMaps() {
		if (_memoryOpenMaps == null)
			return new ArrayList<>();

		return _memoryOpenMaps.getMaps();
	}

	/**
	 * Returns null when no open map has that UIN.
	 */
	public DMMapModel accessOpenMap(final Long mapUIN) {
		for (final DMMapModel map : accessOpenMaps())
			if (map.getUIN().equals(mapUIN))
				return map;

		return null;
	}

	public DMMapConsoleView accessConsoleView() {
		return (DMMapConsoleView) _dm.accessMapConsoleView();
	}

	/**
	 * Read from the console's map view rather than from `_currentMapButton`; null when that view
	 * is absent.
	 */
	public DMMapModel accessCurrentMap() {
		final GenericMapView mapView = _dm.accessMapConsoleView().accessGenericMapView();
		return mapView != null ? (DMMapModel) mapView.accessMap()
				: null;
	}

	public OpenMapMemory accessOpenMapMemory() {
		return _memoryOpenMaps;
	}

	/**
	 * Returns false when the creature has no map UIN. When its map is not open, the creature is
	 * put in limbo and false is returned. Otherwise the creature is brought to the front, its map
	 * is selected, the view is recentred on the creature and true is returned.
	 */
	public final boolean recognizeDemand(final CreatureInPlay creature) {
		Long mapID = creature.getMapUIN();
		if (mapID != null) {
			DMMapModel map = null;

			try {
				map = getMapByUIN(mapID);
			} catch (IllegalArgumentException e) {
				creature.putInLimbo();
				return false;
			}

			if (map != null) {
				map.creatureToFront(creature);
				demandMap(map);
				_dm.accessMapConsoleView().refocusMap(creature.resolveCenter());
				return true;
			} else
				LoggingManager.severe(DMManyMapView.class, "Expected but didn't find map by name: " + mapID);
		}

		return false;
	}

	public DM getDM() {
		return this._dm;
	}

	/**
	 * Returns the open map whose reference ID matches, or null.
	 */
	public DMMapModel accessMap(StoredMapReference reference) {
		Short id = reference.accessIDAsShort();
		for (final MapAccessButton button : this._listMapButtons) {
			DMMapModel map = button.accessMap();
			Short referenceID = map.getReferenceID();
			if (id.equals(referenceID))
				return map;
		}

		return null;
	}

	/**
	 * True only when a current map exists and its reference ID equals the reference's; any
	 * exception while comparing gives false.
	 */
	public boolean isMapCurrent(StoredMapReference reference) {
		DMMapModel map = accessCurrentMap();
		if (null != map) {
			try {
				if (!reference.accessIDAsShort().equals(
						map.getReferenceID()))
					return false;
			} catch (Exception e) {
				return false;
			}
		} else
			return false;

		return true;
	}

	/**
	 * Any exception while reading or comparing IDs gives false.
	 */
	public boolean isMapOpen(final StoredMapReference reference) {
		try {

			Short id = reference.accessIDAsShort();
			for (final MapAccessButton button : this._listMapButtons) {
				Short referenceID = button.accessMap().getReferenceID();
				if (id.equals(referenceID))
					return true;
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	/**
	 * Renames every button whose map has this reference ID, not just the first one.
	 */
	public void updateMap(StoredMapReference reference) {
		Short id = reference.accessIDAsShort();
		for (MapAccessButton button : _listMapButtons) {
			Short referenceID = button.accessMap().getReferenceID();
			if (id.equals(referenceID))
				button.pokeName(reference.getMapName());
		}
	}

}
