/*
 * Builds the Judge's "Game" options tab: a campaign row, the custom defense and trigger views, and
 * a grid of preference checkboxes and combo boxes, all inside one vertical scroll pane. Most
 * checkboxes come from small BasicPreferenceToggleAction subclasses that bind a label to a
 * preference key. Some of them override performAdditional to push the new value to the DM map
 * view, repaint it, broadcast game and map to players, and save preferences. The only shared state
 * is the DM reference, through which every preference, view, campaign folder and dialog owner is
 * reached. The campaign row can also copy the campaign folder into a pruned Campaign Template.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.d20.common.options.BasicPreferenceToggleAction;
import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapView;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.lf.HTMLTooltip;
import com.evrenix.jfx.thread.MinPause;
import com.calsatro.util.BrowserLauncher;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.apache.commons.io.FileUtils;

public class Console_OptionsContent_Judge extends TabbedStackContent
{
	/**
	 * The app that all actions work through, fixed at construction; nothing else is stored, so
	 * each build reads preferences fresh.
	 */
	private final DM _dm;

	public Console_OptionsContent_Judge(DM dm)
	{
		_dm = dm;
	}

	@Override
	public String getName()
	{
		return "Game";
	}

	@Override
	public JComponent buildContent()
	{
		// The fixed sections stack top-down with 8px struts between them: campaign row, custom
		// defense view, then trigger options.
		JComponent box = Box.createVerticalBox();
		box.add( buildContent_Campaign() );
		box.add( Box.createVerticalStrut(8) );
		box.add( buildContent_Custom() );
		box.add( Box.createVerticalStrut(8) );
		box.add( buildTriggersMVC());
		box.setBorder( D20LF.Brdr.padded(2) );

		// The gap of 8 in the BorderLayout separates the fixed stack in NORTH from the preference
		// grid in CENTER.
		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 8));
		area.add( box, BorderLayout.NORTH );
		area.add( buildContent_Additional(), BorderLayout.CENTER );

		// Horizontal scrolling is disabled, so only a vertical bar appears when the content is
		// taller than the tab.
		JScrollPane sPane = LAF.Area.sPane(PanelFactory.newHuggingPanelN(area), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sPane.setBorder(null);
		return sPane;
	}

	private JComponent buildContent_Campaign()
	{
		// The name is read once here and captured by the label, the template action's prompts and
		// its destination folder name, so later renames are not reflected in this built view.
		final CampaignBootstrap_DM campaign = _dm.accessCampaignConcrete();

		final String campaignName = campaign.accessCampaignName();
		JLabel labelCampaign = D20LF.L.labelCommon_Left(campaignName);
		D20LF.F.goBold(labelCampaign);
		// Putting the name in the tooltip too makes the full name readable on hover.
		labelCampaign.setToolTipText(campaignName);

		// One row of three equal cells with a 2px gap, filled below in order: template copy, game
		// log, open root.
		JComponent areaE = LAF.Area.clear(new GridLayout(1, 3, 2, 0));

		final class CopyToCampaignTemplateAction extends AbstractAction
		{
			private CopyToCampaignTemplateAction()
			{
				putValue(Action.SHORT_DESCRIPTION,"Create a Campaign Template out of the current campaign.");
			}

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// base folder derived from the campaign root, with "judge" stripped out
				String abs = _dm.accessCampaignConcrete().getRoot().getParentFile().getParentFile().getAbsoluteFile().toString().replace("judge", "");
				File src = new File( abs + _dm.accessCampaignConcrete().getRoot().toString() );
				// The template lands under res/campaignTemplates/ in that same base, in a folder
				// named after the campaign.
				File dest = new File( abs + "res/campaignTemplates/" + campaignName );
				if (D20LF.Dlg.showConfirmation(_dm.accessTabletop(), "Do you want to save " + campaignName + " as a Campaign Template?")){
					// The game view stays blocked until stopBlocking below, which runs after the
					// try block on the success, declined and IOException paths.
					_dm.accessGameBlockerView().startBlocking();
					// Saving first means any preference files under the campaign folder are copied
					// in their just-saved state.
					_dm.savePreferences();
					// copied stays false if the overwrite prompt is declined or an IOException
					// occurs, so the success dialog appears only after a completed copy and prune.
					boolean copied = false;
					try {
						// An existing template needs a second confirmation; declining leaves it
						// untouched and skips the success message.
						if(dest.exists()) {
							if(D20LF.Dlg.showConfirmation(_dm.accessTabletop(), campaignName + " already exists as a Campaign Template. Continue?")){
								// The old template is deleted first because copyDirectory merges
								// into an existing folder, which would leave files that exist only
								// in the old template.
								FileUtils.deleteDirectory(dest);
								FileUtils.copyDirectory(src, dest);
								// Backups and the temp folder are dropped from the template.
								// FileUtils.deleteDirectory returns quietly when the folder does
								// not exist.
								FileUtils.deleteDirectory(new File(dest.toString() + "/game/bak"));
								FileUtils.deleteDirectory(new File(dest.toString() + "/temp"));
								// These are session-specific files. File.delete returns false
								// instead of throwing when a file is missing, and the result is
								// ignored, so absent files never abort the prune.
								String[] prune = {"/pref/pathmemory.prp", "/pref/frame.prp", "/game/autosave.dat", "/game/Game.html", "/game/gamelog.dat", "/game/lifecycle"};
								for(String s : prune) {
									File tmp = new File(dest.toString() + s);
									tmp.delete();
								}
								copied = true;
							}
						} else {
							// With no existing template, the folder is copied and pruned exactly
							// as in the overwrite branch above.
							FileUtils.copyDirectory(src, dest);
							FileUtils.deleteDirectory(new File(dest.toString() + "/game/bak"));
							FileUtils.deleteDirectory(new File(dest.toString() + "/temp"));
							String[] prune = {"/pref/pathmemory.prp", "/pref/frame.prp", "/game/autosave.dat", "/game/Game.html", "/game/gamelog.dat", "/game/lifecycle"};
							for(String s : prune) {
								File tmp = new File(dest.toString() + s);
								tmp.delete();
							}
							copied = true;
						}
					} catch (IOException ioe) {
						// The error is shown over the main frame and copied stays false, so no
						// success message follows.
						ioe.printStackTrace();
						D20LF.Dlg.showError(_dm.accessFrame(), ioe);
					}
					_dm.accessGameBlockerView().stopBlocking();
					if (copied)
						D20LF.Dlg.showInfo(_dm.accessTabletop(), campaignName + " successfully copied to Campaign Templates");
				}
			}
		}
		areaE.add(LAF.Button.icon(LAF.Icons.loadFloppy(), new CopyToCampaignTemplateAction()));

		final class ShowGameLogAction extends AbstractAction
		{
			private ShowGameLogAction()
			{
				putValue(Action.SHORT_DESCRIPTION,"Ask the operating system to view the complete game log history in a browser.");
			}

			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// The log is Game.html in the campaign's game folder. isFile is false for a
					// missing file or a directory, and either case gets the "empty" message
					// instead of opening a browser.
					File file = new File(_dm.accessCampaignConcrete().getGameFolder(), "Game.html");
					if (file.isFile())
						BrowserLauncher.openURL(file);
					else
						D20LF.Dlg.showInfo(_dm.accessFrame(), "Your game log history is empty.");
				} catch (BrowserLauncher.BrowserNotAvailbleException bnae)
				{
					// Only the browser-unavailable case is caught here; the user sees it as an
					// error dialog.
					D20LF.Dlg.showError(_dm.accessFrame(), bnae);
				}
			}
		}
		areaE.add(LAF.Button.icon(LAF.Icons.loadList(), new ShowGameLogAction()));

		// The third cell's button is supplied by the campaign object itself.
		areaE.add(campaign.buildOpenRootButton());

		JComponent area = LAF.Area.clear();
		area.add( D20LF.Pnl.labeled("Campaign:",labelCampaign));
		// The EAST constraint relies on a BorderLayout from LAF.Area.clear(). The labeled name
		// takes the default position, and the three buttons sit at the right edge.
		area.add( areaE, BorderLayout.EAST);

		return area;
	}

	/**
	 * Each toggle passes the app, its checkbox text and a preference key to
	 * BasicPreferenceToggleAction. The key string must match the one other code reads for that
	 * setting.
	 */
	private class ToggleInitAutosaveAction extends BasicPreferenceToggleAction
	{
		private ToggleInitAutosaveAction()
		{
			super(_dm, "Quick Save every initiative change", "autoSaveOnInit");
			putValue(Action.SHORT_DESCRIPTION, "Whether to automatically Quick Save every time a Creature goes in initiative");
		}
	}

	private class ToggleConfirmDownloadedContentDeleteAction extends BasicPreferenceToggleAction
	{
		private ToggleConfirmDownloadedContentDeleteAction()
		{
			super(_dm, "Prompt before deleting downloaded Content", "confirmDlcDelete");
			putValue(Action.SHORT_DESCRIPTION, "Whether to show a confirmation dialog when deleting downloaded Content");
		}
	}

	private class ToggleConfirmMapDiscardAction extends BasicPreferenceToggleAction
	{
		private ToggleConfirmMapDiscardAction()
		{
			super(_dm, "Prompt before discarding a Map", "confirmMapDiscard");
			putValue(Action.SHORT_DESCRIPTION, "Whether to show a confirmation dialog when discarding a Map");
		}
	}

	private class ToggleConfirmPolygonDeleteAction extends BasicPreferenceToggleAction
	{
		private ToggleConfirmPolygonDeleteAction()
		{
			super(_dm, "Prompt before deleting a Polygon", "confirmPolygonDelete");
			putValue(Action.SHORT_DESCRIPTION, "Whether to show a confirmation dialog when deleting a Fog of War Polygon on the open Map");
		}
	}

	private class ToggleConfirmTileDeleteAction extends BasicPreferenceToggleAction
	{
		private ToggleConfirmTileDeleteAction()
		{
			super(_dm, "Prompt before deleting a Tile", "confirmTileDelete");
			putValue(Action.SHORT_DESCRIPTION, "Whether to show a confirmation dialog when deleting a Tile on the open Map");
		}
	}

	private class ToggleUseRetroMarketplaceAction extends BasicPreferenceToggleAction
	{
		private ToggleUseRetroMarketplaceAction()
		{
			super(_dm, "Enable the Retro Marketplace", "useRetroMarketplace");
			putValue(Action.SHORT_DESCRIPTION, "Whether to show the original Marketplace experience");
		}
	}

	private class ToggleTrustedPlayersAction extends BasicPreferenceToggleAction
	{
		private ToggleTrustedPlayersAction()
		{
			super(_dm, "I trust my Players not to cheat", "trustedPlayers");
			putValue(Action.SHORT_DESCRIPTION, "Whether to suppress certain Judge prompts that occur in response to Players' actions.");
		}
	}

	private class ToggleUseSpecialAbilities extends BasicPreferenceToggleAction
	{
		private ToggleUseSpecialAbilities()
		{
			super(_dm, "Enable use of Legacy special abilities", "useSpecialAbilities");
			putValue(Action.SHORT_DESCRIPTION, "Toggle the ability to show and edit legacy special abilities.");
		}
	}

	private class ToggleAutoApproveSkillUsage extends BasicPreferenceToggleAction
	{
		private ToggleAutoApproveSkillUsage()
		{
			super(_dm, "Enable automatic approval of skill checks", "autoApproveSkills");
			putValue(Action.SHORT_DESCRIPTION, "Toggle automatic approval of skill checks.");
		}
	}

	private class ToggleUseFasterDiceAlgorithm extends BasicPreferenceToggleAction {
		private ToggleUseFasterDiceAlgorithm() {
			super(_dm, "Use a AES Counter (slower) dice algorithm vs the standard, faster algorithm?", "useFasterDice");
			putValue(SHORT_DESCRIPTION, "Toggle to switch the dice algorithm used for all random events between Merseene Twister (standard) and AES Counter. " +
					"NOTE: Requires an application restart to initialize.");
		}

	}

	private class ToggleShowModifiedActionValues extends BasicPreferenceToggleAction {
		private ToggleShowModifiedActionValues() {
			super(_dm, "Display changes to die rolls and modifiers from actions in the game log?", "rollsModifiedNotification");
			putValue(SHORT_DESCRIPTION, "Toggle if the game log should show the changes applied to an action panel to the connected players.");
		}
	}

	private class ToggleShowFOWEdgesToPlayers extends BasicPreferenceToggleAction {
		private ToggleShowFOWEdgesToPlayers() {
			super(_dm, "Show FOW Edge Objects to Players (Drawn shapes)","showFOWEdgesToPlayers");
			putValue(SHORT_DESCRIPTION, "Toggle the ability of connected players to see drawn shapes created with the Fog of War Edge tools.");
		}
	}

	private class ToggleAutoSaveRecoveryAction extends BasicPreferenceToggleAction
	{
		private ToggleAutoSaveRecoveryAction()
		{
			super(_dm, "Enable Autosave", "autoSave");
			putValue(Action.SHORT_DESCRIPTION, "Whether to automatically save the Campaign every 5 minutes in the background.");
		}

		/**
		 * Only informs the user; the new state takes effect after a restart whether isOn is true
		 * or false.
		 */
		@Override
		protected void performAdditional(boolean isOn)
		{
			D20LF.Dlg.showInfo(_dm.accessMainView(),"Please restart D20PRO for this change to take effect");
		}
	}

	private class DamageRevealAction implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent ae)
		{
			// Reads the choice from the event source, so this listener only works on a combo box
			// whose items are Strings.
			String selection = (String)((JComboBox)ae.getSource()).getSelectedItem();
			
			// The order is: store the choice under "damageReveal", apply it to the local map view
			// and repaint, broadcast to players, then persist.
			_dm.accessPreferences().assignObject("damageReveal", selection);
			DMMapView mapView = (DMMapView) _dm.accessMapView();    
			mapView.assignShowDamage(selection);
			mapView.repaint();
			_dm.broadcastGameAndMap();
			_dm.savePreferences();
		}
	}
	
	/**
	 * Base for toggles whose extra step is refreshing the map view. Subclasses that override
	 * performAdditional do not call super, so their own steps replace the refresh.
	 */
	private class AbstractRotateShowAction extends BasicPreferenceToggleAction
	{
		private AbstractRotateShowAction(AbstractApp app,String name,String key)
		{
			super(app,name,key);
		}
		
		@Override
		protected void performAdditional(boolean isOn)
		{
			_dm.accessMapView().refresh();
		}
		
	}
	
	private class ShowRotatePicAction extends AbstractRotateShowAction
	{
		private ShowRotatePicAction ()
		{
			super(_dm,"Show rotated Creature picture", "showRotatedPic");
			putValue(Action.SHORT_DESCRIPTION, "Global toggle whether to draw Creature pictures that rotate");
		}
	}
	
	private class ShowRotateArrowAction extends AbstractRotateShowAction
	{
		private ShowRotateArrowAction ()
		{
			super(_dm,"Show rotated Creature arrow", "showRotatedArrow");
			putValue(Action.SHORT_DESCRIPTION, "Global toggle whether to render a directional arrow on a rotated Creature");
		}
	}
	
	private class InvertRotateAction extends AbstractRotateShowAction
	{
		private InvertRotateAction ()
		{
			super(_dm,"Invert rotation picture", "invertedRotate");
			putValue(Action.SHORT_DESCRIPTION, "Global toggle whether to rotate Creature pictures by 180 degrees");
		}
	}

	private class PromptShowHPZero extends AbstractRotateShowAction
	{
		private PromptShowHPZero ()
		{
			super(_dm,"Show overlay for creatures at zero health","showHPZero");
			putValue(Action.SHORT_DESCRIPTION, "when selected, a special overlay is shown over creatures at zero health.");
		}
		 
		@Override
		protected void performAdditional(boolean isOn)
		{
			// Writes the key explicitly before the map view, broadcast and save use it, so all
			// three see the new value.
			_dm.accessPreferences().assignObject("showHPZero", isOn);

			DMMapView mapView = (DMMapView) _dm.accessMapView();
			mapView.assignShowHPZero(isOn);
			mapView.repaint();
			_dm.broadcastGameAndMap();
			_dm.savePreferences();
		}
	}

	private class PromptShowStatus extends AbstractRotateShowAction
	{
		private PromptShowStatus ()
		{
			super(_dm,"Show status icons on tokens","statusReveal");
			putValue(Action.SHORT_DESCRIPTION, "when selected, status icons on creature tokens will be visible on the map.");
		}
		 
		@Override
		protected void performAdditional(boolean isOn)
		{
			_dm.accessPreferences().assignObject("statusReveal", isOn);

			// A null or empty marker mode is normalised to "", so the cast read further down
			// yields "" instead of null. For example, null becomes "", while "All Tokens" is left
			// as it is.
			if ( ((String)(_dm.accessPreferences().accessObject("showStatusMarkers")) == null) ||  ((String)(_dm.accessPreferences().accessObject("showStatusMarkers"))).isEmpty() )
			{
				_dm.accessPreferences().assignObject("showStatusMarkers", "");
			}
			
			DMMapView mapView = (DMMapView) _dm.accessMapView();
			mapView.assignShowStatus(isOn);
			
			// When on, the map uses the stored marker mode. When off, "none" is applied and the
			// stored mode is kept for the next time the option is switched on.
			if (isOn)
			{
			 mapView.accessMap().setShowStatusMarkers((String)(_dm.accessPreferences().accessObject("showStatusMarkers")));
			}
			else
			{
				mapView.accessMap().setShowStatusMarkers("none");
			}
			
			mapView.repaint();
			_dm.broadcastGameAndMap();
			_dm.savePreferences();
		}
	}

	private class PromptShowDamageNumeric extends AbstractRotateShowAction
	{
		private PromptShowDamageNumeric ()
		{
			super(_dm,"Show numerical damage on tokens","damageNumericReveal");
			putValue(Action.SHORT_DESCRIPTION, "when selected, numerical damage will be shown on creature tokens for healing and harming effects.");
		}
		 
		@Override
		protected void performAdditional(boolean isOn)
		{
			_dm.accessPreferences().assignObject("damageNumericReveal", isOn);

			DMMapView mapView = (DMMapView) _dm.accessMapView();
			mapView.assignShowDamageNumeric(isOn);
			mapView.repaint();
			_dm.broadcastGameAndMap();
			_dm.savePreferences();
		}
	}

	private class AutoReactFogOfWarAction extends AbstractRotateShowAction
	{
		private AutoReactFogOfWarAction ()
		{
			super(_dm,"Auto show reactive FoW Regions","autoAcceptFogOfWar");
			putValue(Action.SHORT_DESCRIPTION, "When selected, FoW regions will automatically be shown without prompt. Either of the above options must also be selected to enable this one.");
		}
	}

	

	private JComponent buildContent_DamageReveal()
	{
		// The initial selection is set before the listener is attached. JComboBox fires an
		// ActionEvent on setSelectedItem, so doing it later would store, broadcast and save during
		// the build.
		JComboBox comboDamageReveal = D20LF.Spcl.combo(DamageReveal.CHOICES);
		comboDamageReveal.setSelectedItem(_dm.accessPreferences().accessDamageReveal());
		comboDamageReveal.addActionListener(new DamageRevealAction());

		// The HTML tooltip describes each reveal mode offered by the combo box.
		HTMLTooltip ttip = new HTMLTooltip();
		ttip.append("Controls how Creature damage is revealed.<ul>");
		ttip.li().bold("All").append(" - all Creatures will show their damage on both the Judge and all Players");
		ttip.li().bold("Team + dead and dying").append(" - same as below but also show damage for dead and dying Creatures");
		ttip.li().bold("Player owned and team").append(" - show damage for only Creatures owned by a particular Player");
		ttip.br().append("or Creatures on the same team as a Creature owned by that Player.");
		ttip.li().bold("Player owned").append(" - show damage only for Creature owned by the particular Player.");
		ttip.li().bold("GM only").append(" - show damage only to the Judge.");
		ttip.li().bold("None").append(" - no Creatures will show damage to either the Judge or Players.");
		ttip.append("</ul>");
		comboDamageReveal.setToolTipText(ttip.toString());

		return D20LF.Pnl.labeled("Damage Reveal", comboDamageReveal);
	}

	private JComponent buildContent_Additional()
	{

		// A single column with as many rows as components; GridLayout gives each row the same
		// height.
		JComponent area = PanelFactory.newClearPanel(new GridLayout(0,1));

		area.add( buildContent_DamageReveal() );
		// Rows appear in the order they are added here: damage reveal, the zero-HP overlay, status
		// markers, numeric damage, then the rotation, confirmation and gameplay toggles.
		PromptShowHPZero shHPZero = new PromptShowHPZero(); 
		area.add(shHPZero.wrapInCheck());
		area.add( buildContent_ShowStatusMarkers() );
		PromptShowDamageNumeric shDmgNumeric = new PromptShowDamageNumeric(); 
		area.add(shDmgNumeric.wrapInCheck());

		area.add(new ShowRotateArrowAction().wrapInCheck());
		area.add(new ShowRotatePicAction().wrapInCheck());
		area.add(new InvertRotateAction().wrapInCheck());
		area.add(new ToggleInitAutosaveAction().wrapInCheck());
		area.add(new ToggleConfirmMapDiscardAction().wrapInCheck());
		area.add(new ToggleConfirmPolygonDeleteAction().wrapInCheck());
		area.add(new ToggleConfirmTileDeleteAction().wrapInCheck());
		area.add(new ToggleConfirmDownloadedContentDeleteAction().wrapInCheck());
		area.add( buildContent_TrustedPlayers() );
		area.add(new ToggleAutoSaveRecoveryAction().wrapInCheck());
		area.add(new ToggleUseSpecialAbilities().wrapInCheck());
		area.add(new ToggleAutoApproveSkillUsage().wrapInCheck());
		area.add(new ToggleShowModifiedActionValues().wrapInCheck());

		area.add(new ToggleUseFasterDiceAlgorithm().wrapInCheck());

		JScrollPane sPane = LAF.Area.sPane(PanelFactory.newHuggingPanelN(area), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sPane.setBorder(null);

		return sPane;
	}
	
	private JComponent buildContent_ShowStatusMarkers()
	{
		
		// The chosen display string itself is stored as the preference. A null or empty stored
		// value falls back to "All Tokens".
		final String[] choices = new String[]{"All Tokens","Owned/Public Tokens"};
		final JComboBox comboShowMarkers = D20LF.Spcl.combo(choices);
		comboShowMarkers.setToolTipText("Set the show marker behavior.");
		
		String selected = "All Tokens";
		if ((_dm.accessPreferences().peekShowStatusMarkers() == null) || (_dm.accessPreferences().peekShowStatusMarkers().isEmpty()) )
		{
		  selected = "All Tokens";
		}
		else
		{
			selected = _dm.accessPreferences().peekShowStatusMarkers();
		}
		// As with damage reveal, the selection is made before the listener is added, so building
		// the tab changes nothing.
		comboShowMarkers.setSelectedItem(selected);

		comboShowMarkers.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Applies the same rule as PromptShowStatus: the combo box's mode reaches the map
				// only while "statusReveal" is on; otherwise "none" is applied and the choice is
				// only stored.
				_dm.accessPreferences().pokeShowStatusMarkers((String) comboShowMarkers.getSelectedItem());
				
				DMMapView mapView = (DMMapView) _dm.accessMapView();
				
				boolean isOn = (_dm.accessPreferences().accessBoolean("statusReveal"));
				
				mapView.assignShowStatus(isOn);
				
				if (isOn)
				{
				 mapView.accessMap().setShowStatusMarkers((String)(comboShowMarkers.getSelectedItem()));
				}
				else
				{
					mapView.accessMap().setShowStatusMarkers("none");
				}

				mapView.repaint();
				_dm.broadcastGameAndMap();
				_dm.savePreferences();
				_dm.savePreferences();
			}
		});

		JComponent area = Box.createHorizontalBox();
		// The status checkbox and its marker-mode combo box share one row, with a 2px gap between
		// them.
		area.add(new PromptShowStatus().wrapInCheck());
		area.add(Box.createHorizontalStrut(2));
		area.add(comboShowMarkers);
		return area;

	}
	
	
	private JComponent buildContent_TrustedPlayers()
	{
		// 31 entries hold delays from 0 to 30 seconds; for example, choices[0] is 0 and
		// choices[30] is 30.
		final Integer[] choices = new Integer[31];
		for (int i=0; i< choices.length; i++)
			choices[i]=i;

		final JComboBox comboDelay = D20LF.Spcl.combo(choices);
		comboDelay.setToolTipText("Number of seconds to wait");
		// The saved delay is selected before the listener is attached, for the same reason as the
		// other combo boxes.
		comboDelay.setSelectedItem(_dm.accessPreferences().peekTrustedPlayerDelay());

		comboDelay.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Casting to Integer relies on the items built above; the new delay is saved right
				// away.
				_dm.accessPreferences().pokeTrustedPlayerDelay((Integer)comboDelay.getSelectedItem());
				_dm.savePreferences();
			}
		});

		JComponent area = Box.createHorizontalBox();
		area.add(new ToggleTrustedPlayersAction().wrapInCheck());
		area.add(Box.createHorizontalStrut(2));
		area.add(comboDelay);
		return area;
	}
	

	private JComponent buildContent_Custom()
	{
		// Each change reported by the custom defense view leads to a preference save through
		// UpdateCustomAction.
		CustomDefenseMVC mvc = CustomDefenseMVC.access(_dm);
		mvc.addChangeListener(new UpdateCustomAction());
		return mvc.buildView();
	}

	private JComponent buildTriggersMVC()
	{
		// A new trigger options controller is created each time the content is built.
		TriggerOptionsMVC opt = new TriggerOptionsMVC(_dm);
		return opt.buildView();
	}

	private class UpdateCustomAction extends ContentChangedAdapter
	{
		/**
		 * Saves the preferences whenever the custom defense content reports a change.
		 */
		protected void recognizeChange()
		{
			_dm.savePreferences();
		}
	}

	private class GetIPAddressAction extends AbstractAction
	{
		private GetIPAddressAction()
		{
			super("Get Connection Details");
			putValue(Action.SHORT_DESCRIPTION,"Provides IP and Link code information if available.");
		}

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			// The dialog is anchored to the component that fired the event, which is cast to
			// JComponent.
			new WhatIsMyIPAddressWRP(_dm).showDialog((JComponent) ae.getSource());
		}
	}

	private class GameSessionAction extends AbstractAction
	{
		private GameSessionAction()
		{
			super("Session Details");
			putValue(Action.SHORT_DESCRIPTION,"Show current session's details");
		}

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			new GameSessionDetailsWRP(_dm).showDialog((JComponent) ae.getSource());
		}
	}

	private class SynchronizeMapViewAction extends AbstractAction
	{
		private SynchronizeMapViewAction()
		{
			super("Synchronize View");
			putValue(Action.SHORT_DESCRIPTION, "Recenter all Player maps according to Judge map (F3)");
		}

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			// Recenters all Player maps on the Judge's current map focus.
			_dm.synchronizePlayerMapFocus();
		}
	}

	private class ResetGameAction extends AbstractAction
	{
		private ResetGameAction()
		{
			super("Reset Game");
			putValue(Action.SHORT_DESCRIPTION,"Resets ALL game state for this Campaign");
		}

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			// The reset runs only after confirmation: game state first, then maps. Nothing is
			// saved beforehand.
			if(D20LF.Dlg.showConfirmation( (JComponent) ae.getSource(), "Reset will remove all creatures and close all maps without saving changes.  Are you sure you wish to reset?"))
			{
				_dm.accessGameNative().reset();
				_dm.accessMaps().reset();
			}
		}
	}

	private class RefreshResAction extends AbstractAction
	{
		private RefreshResAction()
		{
			super("Refresh Resources");
			HTMLTooltip ttip = new HTMLTooltip();
			// The RES folder path is read when the action is constructed, so the tooltip shows the
			// folder as it was then.
			ttip.append("Scans the ").bold(_dm.accessCampaignConcrete().getRES().getAbsolutePath());
			ttip.br().append(" directory for new graphics");
			putValue(Action.SHORT_DESCRIPTION,ttip.toString());
		}

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			// the task starts its own thread while blocking the app view
			new RefreshResTask();
		}
	}

	private class RefreshResTask extends BlockerControl
	{
		private RefreshResTask()
		{
			// Blocks the whole app view. The block delay is set to zero before the thread starts,
			// and startThread is the last step of construction.
			super(RefreshResTask.class.getName(), "Refreshing resources...", _dm.accessAppBlockerView(), false);
			setBlockDelay(0);
			startThread();
		}

		@Override
		protected void work()
		{
			// paws is created before the scan and concluded after the follow-up calls, so it
			// brackets all the work.
			MinPause paws = new MinPause(1000);

			try
			{
				// If the scan throws IOException, the failure is only logged;
				// recognizeResourceRefresh and loadManuallySpecifiedFiles still run.
				_dm.accessRES().scanAllForChanges();
			} catch (IOException ioe)
			{
				// The failure is logged under the RefreshResAction class rather than the task
				// class.
				LoggingManager.severe(RefreshResAction.class, "Failed to refresh res", ioe);
			}
			_dm.recognizeResourceRefresh();
			_dm.loadManuallySpecifiedFiles();
			paws.conclude();
		}
	}

}
