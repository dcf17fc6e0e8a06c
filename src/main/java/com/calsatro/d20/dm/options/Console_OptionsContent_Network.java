/*
 * Builds the "Network/App" tab of the Judge's options console. It stacks a campaign row and a grid
 * of action buttons above a column of preference check boxes, and wraps the lot in a scroll pane
 * that only scrolls vertically. Each button or check box is backed by an inner Action class that
 * reaches the application through the DM passed to the constructor. Preference toggles extend
 * BasicPreferenceToggleAction with a label and a preference key, and some override
 * performAdditional to update the title bar, the map view or another check box. Refreshing
 * resources runs as a BlockerControl task started when its button is pressed.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.command.CommandAsAction;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.d20.common.options.BasicPreferenceToggleAction;
import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.command.DMSaveGameAndMapsCommand;
import com.calsatro.d20.dm.creature.menu.JudgeMenu_Creature_Main;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.lf.HTMLTooltip;
import com.evrenix.jfx.thread.MinPause;
import com.calsatro.util.BrowserLauncher;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class Console_OptionsContent_Network extends TabbedStackContent {
	/**
	 * Dependencies
	 */
	private final DM _dm;

	/**
	 * Only stores the DM; nothing is built until buildContent is called, so the DM's campaign,
	 * frame and map view must be available by then.
	 */
	public Console_OptionsContent_Network(DM dm) {
		this._dm = dm;
	}

	@Override
	public String getName() {
		// Tab title shown by the tabbed stack for this page.
		return "Network/App";
	}

	@Override
	public JComponent buildContent() {
		// The campaign row and the button grid go into a vertical box that is placed at NORTH, so
		// it keeps its preferred height while the check-box list takes the CENTER area with an 8
		// pixel gap.
		JComponent box = Box.createVerticalBox();
		box.add(buildContent_Campaign());
		box.add(Box.createVerticalStrut(4));
		box.add(buildContent_ActionButtons());
		box.add(Box.createVerticalStrut(8));
		box.add(Box.createVerticalStrut(8));
		box.setBorder(D20LF.Brdr.padded(2));

		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 8));
		area.add(box, BorderLayout.NORTH);
		area.add(buildContent_Additional(), BorderLayout.CENTER);

		// The horizontal scroll bar is disabled, so the tab only scrolls vertically, and the
		// scroll pane's border is removed.
		JScrollPane sPane = LAF.Area.sPane(PanelFactory.newHuggingPanelN(area), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sPane.setBorder(null);
		return sPane;
	}

	private JComponent buildContent_Campaign() {
		// The campaign name is shown in bold and repeated as the tooltip, so a name cut short by
		// the layout can still be read in full by hovering.
		CampaignBootstrap_DM campaign = this._dm.accessCampaignConcrete();
		String campaignName = campaign.accessCampaignName();
		JLabel labelCampaign = D20LF.L.labelCommon_Left(campaignName);
		D20LF.F.goBold(labelCampaign);
		labelCampaign.setToolTipText(campaignName);

		// One row of two equal cells: the game-log button and the campaign's open-root button.
		JComponent areaE = LAF.Area.clear(new GridLayout(1, 2, 2, 0));
		// Declared locally because it is only used for the icon button in this row; it reaches the
		// DM through the outer instance.
		class ShowGameLogAction extends AbstractAction {

			ShowGameLogAction() {
				putValue(SHORT_DESCRIPTION, "Ask the operating system to view the complete game log history in a browser.");
			}

			public void actionPerformed(ActionEvent e) {
				try {
					// The log file is resolved as Game.html in the game folder on each click, not
					// when the panel is built, so a log written after the tab opened is still
					// found; isFile is false both for a missing file and for a directory, and
					// either case shows the "empty" message instead.
					File file = new File(Console_OptionsContent_Network.this._dm.accessCampaignConcrete().getGameFolder(), "Game.html");
					if (file.isFile()) {
						BrowserLauncher.openURL(file);
					} else {
						D20LF.Dlg.showInfo(Console_OptionsContent_Network.this._dm.accessFrame(), "Your game log history is empty.");
					}
				} catch (BrowserLauncher.BrowserNotAvailbleException bnae) {
					D20LF.Dlg.showError(Console_OptionsContent_Network.this._dm.accessFrame(), bnae);
				}
			}
		}

		areaE.add(LAF.Button.icon(LAF.Icons.loadList(), new ShowGameLogAction()));
		areaE.add(campaign.buildOpenRootButton());

		JComponent area = LAF.Area.clear();
		area.add(D20LF.Pnl.labeled("Campaign:", labelCampaign));
		// The labeled campaign name is added without a constraint and the button pair is pinned to
		// the east side.
		area.add(areaE, BorderLayout.EAST);

		return area;
	}
	
	/**
	 * Opens the bulk image dialog anchored to the component that fired the event; the cast relies
	 * on the source being a JComponent, which holds for the buttons built in this panel.
	 */
	private class ConvertImageAction extends AbstractAction {
		private ConvertImageAction() {
			super("Process Images...");
			this.putValue(SHORT_DESCRIPTION, "Launches a utility window for processing images in a variety of ways");
		}

		public void actionPerformed(ActionEvent ae) {
			new BulkImageWRP(Console_OptionsContent_Network.this._dm).showDialog((JComponent) ae.getSource());
		}
	}
	
	/**
	 * Opens the scale-to values editor, at most once.
	 */
	private class SetScaleToValues extends AbstractAction {
		private AbstractApp _app;
		private boolean open = false;

		private SetScaleToValues(AbstractApp app) {
			this._app = app;
		}

		public void actionPerformed(ActionEvent ae) {
			if(open)
				return;
			
			new ScaleToValuesEditor(this._app);
			// The flag is set only after the editor has been constructed, so if construction
			// throws, the next click tries again.
			open = true;
		}
	}

	/**
	 * Each toggle passes the DM as the app, the check-box label and the preference key; the key
	 * string names the stored preference that the check box reads and writes.
	 */
	private class ToggleAutoBroadcastAction extends BasicPreferenceToggleAction {

		private ToggleAutoBroadcastAction() {
			super(_dm, "Broadcast game when a Player connects", "autoBroadcast");
			putValue(SHORT_DESCRIPTION, "Whether to automatically broadcast the game state when a Player connects.  When this options if off the Judge will get a Decision prompt to broadcast the game.");
		}
	}
	
	private class ToggleAutoMergeCreatureAction extends BasicPreferenceToggleAction {

		private ToggleAutoMergeCreatureAction() {
			super(_dm, "Merge creatures automatically", "autoMerge");
			putValue(SHORT_DESCRIPTION, "Automatically accept and merge creatures edited by a players "
							+ " When this options if off the Judge will get a Decision prompt to merge creatures.");
		}
	}
	
	private class ToggleAutoStopEexhaustedPool extends BasicPreferenceToggleAction {

		private ToggleAutoStopEexhaustedPool() {
			super(_dm, "Automatically block usage of features with exhausted pool", "autoStopFeatureUsage");
			putValue(SHORT_DESCRIPTION, "Automatically block appearance of a decision window for features with exhausted pool counters.");
		}
	}

	private class ToggleInitAutosaveAction extends BasicPreferenceToggleAction {

		private ToggleInitAutosaveAction() {
			super(_dm, "Quick Save every initiative change", "autoSaveOnInit");
			putValue(SHORT_DESCRIPTION, "Whether to automatically Quick Save every time a Creature goes in initiative");
		}
	}

	private class ToggleConfirmDownloadedContentDeleteAction extends BasicPreferenceToggleAction {

		private ToggleConfirmDownloadedContentDeleteAction() {
			super(_dm, "Prompt before deleting downloaded Content", "confirmDlcDelete");
			putValue(SHORT_DESCRIPTION, "Whether to show a confirmation dialog when deleting downloaded Content");
		}
	}

	private class ToggleConfirmMapDiscardAction extends BasicPreferenceToggleAction {

		private ToggleConfirmMapDiscardAction() {
			super(_dm, "Prompt before discarding a Map", "confirmMapDiscard");
			putValue(SHORT_DESCRIPTION, "Whether to show a confirmation dialog when discarding a Map");
		}
	}

	private class ToggleConfirmPolygonDeleteAction extends BasicPreferenceToggleAction {

		private ToggleConfirmPolygonDeleteAction() {
			super(_dm, "Prompt before deleting a Polygon", "confirmPolygonDelete");
			putValue(SHORT_DESCRIPTION, "Whether to show a confirmation dialog when deleting a Fog of War Polygon on the open Map");
		}
	}

	private class ToggleConfirmTileDeleteAction extends BasicPreferenceToggleAction {

		private ToggleConfirmTileDeleteAction() {
			super(_dm, "Prompt before deleting a Tile", "confirmTileDelete");
			putValue(SHORT_DESCRIPTION, "Whether to show a confirmation dialog when deleting a Tile on the open Map");
		}
	}

	private class ToggleUseRetroMarketplaceAction extends BasicPreferenceToggleAction {

		private ToggleUseRetroMarketplaceAction() {
			super(_dm, "Enable the Retro Marketplace", "useRetroMarketplace");
			putValue(SHORT_DESCRIPTION, "Whether to show the original Marketplace experience");
		}
	}

	private class ToggleShowIPAction extends BasicPreferenceToggleAction {

		/**
		 * The key showIP is also read directly in buildContent_Additional, so the two strings must
		 * stay equal.
		 */
		private ToggleShowIPAction() {
			super(_dm, "Show my IP in the application title bar", "showIP");
			putValue(SHORT_DESCRIPTION, "Toggle the visibility of your IP address in the applications title bar.");
		}

		protected void performAdditional(boolean isOn) {
			// Passes the toggle's state on, so the title bar shows or hides the IP to match the
			// check box.
			_dm.updateTitle(isOn);
		}
	}

	private class ToggleAutoSaveRecoveryAction extends BasicPreferenceToggleAction {

		private ToggleAutoSaveRecoveryAction() {
			super(_dm, "Enable Autosave", "autoSave");
			putValue(SHORT_DESCRIPTION, "Whether to automatically save the Campaign every 5 minutes in the background.");
		}

		protected void performAdditional(boolean isOn) {
			// isOn is not used: either way the user is only told that a restart is needed.
			D20LF.Dlg.showInfo(Console_OptionsContent_Network.this._dm.accessMainView(), "Please restart D20PRO for this change to take effect");
		}
	}

	/**
	 * Shared base for settings that change how the map is drawn: its performAdditional refreshes
	 * the map view so the change shows at once; subclasses that override it, such as the two FoW
	 * prompt actions, replace that refresh.
	 */
	private class AbstractRotateShowAction extends BasicPreferenceToggleAction {
		private AbstractRotateShowAction(AbstractApp app, String name, String key) {
			super(app, name, key);
		}

		protected void performAdditional(boolean isOn) {
			_dm.accessMapView().refresh();
		}
	}

	private class ShowRotatePicAction extends AbstractRotateShowAction {

		private ShowRotatePicAction() {
			super(_dm, "Show rotated Creature picture", "showRotatedPic");
			putValue(SHORT_DESCRIPTION, "Global toggle whether to draw Creature pictures that rotate");
		}
	}

	private class ShowRotateArrowAction extends AbstractRotateShowAction {

		private ShowRotateArrowAction() {
			super(_dm, "Show rotated Creature arrow", "showRotatedArrow");
			putValue(SHORT_DESCRIPTION, "Global toggle whether to render a directional arrow on a rotated Creature");
		}
	}

	private class InvertRotateAction extends AbstractRotateShowAction {

		private InvertRotateAction() {
			super(_dm, "Invert rotation picture", "invertedRotate");
			putValue(SHORT_DESCRIPTION, "Global toggle whether to rotate Creature pictures by 180 degrees");
		}
	}

	private class PromptFogOfWarAction extends AbstractRotateShowAction {

		private PromptFogOfWarAction() {
			super(_dm, "FoW Regions react to Players", "promptFogOfWar");
			putValue(SHORT_DESCRIPTION,
					"When selected, the Judge will be prompted to show the map as Players' Minis enter areas of the map hidden by FoW.");
		}

		protected void performAdditional(boolean isOn) {
			// Enables the auto-show check box only while this option is on, which is the
			// dependency described in AutoReactFogOfWarAction's tooltip.
			_autoReactFogOfWarAction.peekCheck().setEnabled(isOn);
		}
	}

	private class LightsPromptFogOfWarAction extends AbstractRotateShowAction {

		private LightsPromptFogOfWarAction() {
			super(_dm, "FoW Regions react to Lights", "lightsPromptFogOfWar");
			putValue(SHORT_DESCRIPTION,
					"When selected, the Judge will be prompted to reveal the map a light source enter areas of the map hidden by FoW.");
		}

		protected void performAdditional(boolean isOn) {
			// Same enabling rule as PromptFogOfWarAction, driven by this toggle's own state.
			_autoReactFogOfWarAction.peekCheck().setEnabled(isOn);
		}
	}

	private class AutoReactFogOfWarAction extends AbstractRotateShowAction {

		private AutoReactFogOfWarAction() {
			super(_dm, "Auto show reactive FoW Regions", "autoAcceptFogOfWar");
			putValue(SHORT_DESCRIPTION,
					"When selected, FoW regions will automatically be shown without prompt. Either of the above options must also be selected to enable this one.");
		}
	}

	/**
	 * Reached by PromptFogOfWarAction and LightsPromptFogOfWarAction through peekCheck() to enable
	 * or disable its check box.
	 */
	private AutoReactFogOfWarAction _autoReactFogOfWarAction;

	private JComponent buildContent_Additional() {
		// A single column with as many rows as check boxes; the order of the adds below is the
		// top-to-bottom order on screen.
		JComponent area = PanelFactory.newClearPanel(new GridLayout(0, 1));

		area.add(new ToggleAutoBroadcastAction().wrapInCheck());
		area.add(new ToggleAutoMergeCreatureAction().wrapInCheck());
		area.add(new ToggleAutoStopEexhaustedPool().wrapInCheck());
		area.add(new ToggleUseRetroMarketplaceAction().wrapInCheck());
		area.add(new ToggleShowIPAction().wrapInCheck());

		// performAdditional only runs when the box is toggled, so the title bar is set from the
		// stored showIP value here when the tab is built; the value is read through the Rules
		// singleton's app preferences rather than through _dm.
		this._dm.updateTitle(Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("showIP"));

		JScrollPane sPane = LAF.Area.sPane(PanelFactory.newHuggingPanelN(area), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sPane.setBorder(null);
		return sPane;
	}

	private JComponent buildContent_ActionButtons() {
		// Quick Save wraps the save-game-and-maps command in an Action, so it can sit in the same
		// button grid as the plain actions.
		CommandAsAction actionQuickSave = new CommandAsAction(new DMSaveGameAndMapsCommand(this._dm));
		actionQuickSave.putValue(Action.SHORT_DESCRIPTION, "Saves all game state for this Campaign (F9)");

		// The first button depends on mode: session details in a game session, connection details
		// otherwise. The two-column grid fills left to right, so seven actions give four rows and
		// this order sets their positions.
		Action[] actions = new Action[] {
				this._dm.isGameSession() ? new GameSessionAction() : new GetIPAddressAction(),
				actionQuickSave,
				new SynchronizeMapViewAction(),
				new ResetGameAction(),
				new RefreshResAction(),
				new ConvertImageAction(),
				new ClearPassiveRoster(),
			};

		JComponent area = PanelFactory.newClearPanel(new GridLayout(0, 2, 2, 2));
		for (int i = 0; i < actions.length; i++) {
			// Each button takes its text and tooltip from its Action's NAME and SHORT_DESCRIPTION.
			area.add(LAF.Button.common(actions[i]));
		}

		return area;
	}

	private class GetIPAddressAction extends AbstractAction {
		private GetIPAddressAction() {
			super("Get Connection Details");
			putValue(SHORT_DESCRIPTION, "Provides IP and Link code information if available.");
		}

		public void actionPerformed(ActionEvent ae) {
			// The connection-details dialog is anchored to the pressed button.
			new WhatIsMyIPAddressWRP(_dm).showDialog((JComponent) ae.getSource());
		}
	}

	private class GameSessionAction extends AbstractAction {
		private GameSessionAction() {
			super("Session Details");
			putValue(SHORT_DESCRIPTION, "Show current session's details");
		}

		public void actionPerformed(ActionEvent ae) {
			// Shown instead of the connection-details button when the DM is in a game session.
			new GameSessionDetailsWRP(_dm).showDialog((JComponent) ae.getSource());
		}
	}

	private class SynchronizeMapViewAction extends AbstractAction {
		private SynchronizeMapViewAction() {
			super("Synchronize View");
			putValue(SHORT_DESCRIPTION, "Recenter all Player maps according to Judge map (F3)");
		}

		public void actionPerformed(ActionEvent ae) {
			// Sends the Judge's current map focus so every Player map recenters on it.
			_dm.synchronizePlayerMapFocus();
		}
	}

	private class ResetGameAction extends AbstractAction {
		private ResetGameAction() {
			super("Reset Game");
			putValue(SHORT_DESCRIPTION, "Resets ALL game state for this Campaign");
		}

		public void actionPerformed(ActionEvent ae) {
			// Nothing happens unless the user confirms; then the game state is reset before the
			// maps, and nothing is saved first.
			if (D20LF.Dlg.showConfirmation((JComponent) ae.getSource(),
					"Reset will remove all creatures and close all maps without saving changes.  Are you sure you wish to reset?")) {
				_dm.accessGameNative().reset();
				_dm.accessMaps().reset();
			}
		}
	}
	
	private class ClearPassiveRoster extends AbstractAction {
		/**
		 * Passive creatures are removed through the same helper the creature menu uses, after a
		 * confirmation dialog.
		 */
		private ClearPassiveRoster() {
			super("Clear Passive Roster");
			putValue(SHORT_DESCRIPTION, "Removes all passive creatures from the Roster and discards them.");
		}

		public void actionPerformed(ActionEvent ae) {
			if (D20LF.Dlg.showConfirmation((JComponent) ae.getSource(),
					"Remove all passive creatures from the Roster and discard them. Are you sure you wish to proceed?")) {
				
				// As Delete ALL Passives does; a copy, since removing a creature from the game
				// removes it from the live list.
				JudgeMenu_Creature_Main.deleteCreaturesFromPassive(new ArrayList<>(_dm.accessGame().getPassives()), _dm);
			}
		}
	}

	private class RefreshResAction extends AbstractAction {
		private RefreshResAction() {
			super("Refresh Resources");

			// The tooltip is built once, when the panel is built, so it shows the campaign's
			// resource directory as it was at that moment.
			HTMLTooltip ttip = new HTMLTooltip();
			ttip.append("Scans the ").bold(Console_OptionsContent_Network.this._dm.accessCampaignConcrete().getRES().getAbsolutePath());
			ttip.br().append(" directory for new graphics");
			putValue(SHORT_DESCRIPTION, ttip.toString());
		}

		public void actionPerformed(ActionEvent ae) {
			// Constructing the task is enough to run it, because its constructor starts the
			// thread; no reference is kept.
			new RefreshResTask();
		}
	}

	private class RefreshResTask extends BlockerControl {

		private RefreshResTask() {
			super(RefreshResTask.class.getName(), "Refreshing resources...", Console_OptionsContent_Network.this._dm.accessAppBlockerView(), false);
			// The block delay is set to zero before startThread, so it already applies to this
			// run.
			this.setBlockDelay(0);
			this.startThread();
		}

		protected void work() {
			// paws brackets the whole task: it is created before the scan and concluded only after
			// the manually specified files have been loaded.
			MinPause paws = new MinPause(1000L);

			try {
				Console_OptionsContent_Network.this._dm.accessRES().scanAllForChanges();
			} catch (IOException ioe) {
				LoggingManager.severe(RefreshResAction.class, "Failed to refresh res", ioe);
			}
			Console_OptionsContent_Network.this._dm.recognizeResourceRefresh();

			Console_OptionsContent_Network.this._dm.loadManuallySpecifiedFiles();
			paws.conclude();
		}
	}
}
