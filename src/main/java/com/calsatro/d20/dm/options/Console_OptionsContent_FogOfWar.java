/*
 * Builds the Fog of War tab of the options console: a campaign header with game-log and folder
 * buttons, checkboxes for the FoW outline preferences, and a panel of reactive FoW, light, door
 * and team-painting options. Each checkbox wraps a BasicPreferenceToggleAction bound to a
 * preference key, and its performAdditional hook does the side effect, such as saving preferences,
 * refreshing or redrawing the map view, or sending data over the channels. The auto-accept
 * checkbox stays enabled only while the player prompt or the light prompt preference is on. Both
 * prompt actions keep that rule through the shared _autoReactFogOfWarAction field, so
 * buildContent_Additional must assign it before either action fires.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.d20.common.options.BasicPreferenceToggleAction;
import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.dm.DM;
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

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class Console_OptionsContent_FogOfWar extends TabbedStackContent {

    private final DM _dm;

    public Console_OptionsContent_FogOfWar(DM dm) {
        this._dm = dm;
    }

    @Override
    public String getName() {
        return "FoW";
    }

    /**
     * Stacks the campaign header and the outline toggles at the top and lets the additional
     * options fill the rest of a vertical-only scroll pane; buildContent_Additional wraps its own
     * panel in a second scroll pane.
     */
    @Override
    public JComponent buildContent() {

        JComponent box = Box.createVerticalBox();
        box.add(buildContent_Campaign());
        box.add(Box.createVerticalStrut(4));
        box.add(buildContent_ShowRegionButtons());
        box.add(Box.createVerticalStrut(4));
        box.setBorder(D20LF.Brdr.padded(2));

        JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 8));
        area.add(box, BorderLayout.NORTH);
        area.add(buildContent_Additional(), BorderLayout.CENTER);

        JScrollPane sPane = LAF.Area.sPane(PanelFactory.newHuggingPanelN(area), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sPane.setBorder(null);
        return sPane;
    }

    /**
     * Four outline toggles, indented 16 pixels under their heading; the empty label adds a blank
     * grid row below them.
     */
    protected JComponent buildContent_ShowRegionButtons() {
        JComponent opt = PanelFactory.newClearPanel(new GridLayout(0, 1));
        opt.add(new ToggleTrigger("Outline Walls", "enableFOWShowWalls").wrapInCheck());
        opt.add(new ToggleTrigger("Outline Masks", "enableFOWShowMasks").wrapInCheck());
        opt.add(new ToggleTrigger("Outline Edges", "enableFOWShowEdges").wrapInCheck());
        opt.add(new ToggleTrigger("Outline Doors", "enableFOWShowDoors").wrapInCheck());

        opt.add(D20LF.L.labelCommon(""));
        opt.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));

        JComponent area = PanelFactory.newClearPanel();
        area.add(new JLabel("Draw FoW regions outlines"), BorderLayout.NORTH);
        area.add(opt, BorderLayout.CENTER);
        return area;
    }


    /**
     * Toggle for one outline preference. After each change it saves preferences and marks the map
     * view's buffer dirty, so the next paint rebuilds it with the new outline setting.
     */
    private class ToggleTrigger extends BasicPreferenceToggleAction {
        private ToggleTrigger(String name, String key) {
            super(_dm, name, key);
            putValue(SHORT_DESCRIPTION, "Toggle " + key + " in default Fog of War mode.");
        }

        @Override
        protected void performAdditional(boolean isOn) {
            _dm.savePreferences();
            _dm.accessMapView().makeBufferDirty();
        }
    }


    /**
     * Header row with the bold campaign name, whose tooltip repeats the full name in case the
     * label is cut short, followed by a game-log button and the campaign's open-root button.
     */
    private JComponent buildContent_Campaign() {

        CampaignBootstrap_DM campaign = this._dm.accessCampaignConcrete();

        String campaignName = campaign.accessCampaignName();
        JLabel labelCampaign = D20LF.L.labelCommon_Left(campaignName);
        D20LF.F.goBold(labelCampaign);
        labelCampaign.setToolTipText(campaignName);

        JComponent areaE = LAF.Area.clear(new GridLayout(1, 2, 2, 0));

        class ShowGameLogAction extends AbstractAction {
            ShowGameLogAction() {
                putValue(SHORT_DESCRIPTION, "Ask the operating system to view the complete game log history in a browser.");
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Game.html is looked up in the campaign's game folder on every click, so a
                    // log written after the tab was built is still found. When the file is
                    // missing, the user gets an info dialog instead of a browser call.
                    File file = new File(_dm.accessCampaignConcrete().getGameFolder(), "Game.html");
                    if (file.isFile())
                        BrowserLauncher.openURL(file);
                    else
                        D20LF.Dlg.showInfo(_dm.accessFrame(), "Your game log history is empty.");
                } catch (BrowserLauncher.BrowserNotAvailbleException bnae) {
                    D20LF.Dlg.showError(_dm.accessFrame(), bnae);
                }
            }
        }
        areaE.add(LAF.Button.icon(LAF.Icons.loadList(), new ShowGameLogAction()));
        areaE.add(campaign.buildOpenRootButton());

        JComponent area = LAF.Area.clear();
        area.add(D20LF.Pnl.labeled("Campaign:", labelCampaign));
        area.add(areaE, BorderLayout.EAST);
        return area;
    }

    private class ToggleConfirmPolygonDeleteAction extends BasicPreferenceToggleAction {

        private ToggleConfirmPolygonDeleteAction() {
            super(_dm, "Prompt before deleting a Polygon", "confirmPolygonDelete");
            putValue(SHORT_DESCRIPTION, "Whether to show a confirmation dialog when deleting a Fog of War Polygon on the open Map");
        }

    }

    /**
     * Base class for most toggles here; by default it refreshes the map view after a change. Of
     * its subclasses in this class, only AutoReactFogOfWarAction keeps that default, and the rest
     * replace the hook.
     */
    private class AbstractOptionsAction extends BasicPreferenceToggleAction {

        private AbstractOptionsAction(AbstractApp app, String name, String key) {
            super(app, name, key);
        }

        @Override
        protected void performAdditional(boolean isOn) {
            _dm.accessMapView().refresh();
        }
    }

    private class ToggleLightGradientAction extends AbstractOptionsAction {

        private ToggleLightGradientAction() {
            super(_dm, "Enable light gradients and blend modes", "enableFOWUseGradients");
            putValue(SHORT_DESCRIPTION, "When enabled, Light shapes will be rendered with Gradients and any selected blend modes. Please note that overlaps skip this rendering step.");
        }

        /**
         * Unlike the base refresh, this sends the game and map out through broadcastGameAndMap and
         * then persists the preference.
         */
        @Override
        protected void performAdditional(boolean isOn) {
            _dm.broadcastGameAndMap();
            _dm.savePreferences();
        }
    }

    private class PromptFogOfWarAction extends AbstractOptionsAction {

        private PromptFogOfWarAction() {
            super(_dm, "FoW Regions react to Players", "promptFogOfWar");
            putValue(SHORT_DESCRIPTION, "When selected, the Judge will be prompted to show the map as Players' Minis enter areas of the map hidden by FoW.");
        }

        /**
         * Enables or disables the auto-accept checkbox from this toggle's state and the light
         * reaction option.
         */
        @Override
        protected void performAdditional(boolean isOn) {
            // Example: turning this off while lightsPromptFogOfWar is on leaves the auto-accept
            // box enabled; once both are off, the box is disabled. This reads
            // _autoReactFogOfWarAction, so that field must already be set when this toggle fires.
            _autoReactFogOfWarAction.peekCheck().setEnabled(isOn || _dm.accessPreferences().accessBoolean("lightsPromptFogOfWar"));
        }
    }


    private class LightsPromptFogOfWarAction extends AbstractOptionsAction {

        private LightsPromptFogOfWarAction() {
            super(_dm, "FoW Regions react to Lights", "lightsPromptFogOfWar");
            putValue(SHORT_DESCRIPTION, "When selected, the Judge will be prompted to reveal the map a light source enter areas of the map hidden by FoW.");
        }

        @Override
        protected void performAdditional(boolean isOn) {
            // Mirror of the player prompt rule: auto-accept stays enabled while either this option
            // or promptFogOfWar is on.
            _autoReactFogOfWarAction.peekCheck().setEnabled(isOn || _dm.accessPreferences().accessBoolean("promptFogOfWar"));
        }
    }

    /**
     * Shared with both prompt actions, which enable or disable its checkbox; it is assigned in
     * buildContent_Additional.
     */
    private AutoReactFogOfWarAction _autoReactFogOfWarAction;

    private class AutoReactFogOfWarAction extends AbstractOptionsAction {

        private AutoReactFogOfWarAction() {
            super(_dm, "Auto show reactive FoW Regions", "autoAcceptFogOfWar");
            putValue(SHORT_DESCRIPTION, "When selected, FoW regions will automatically be shown without prompt. Either of the above options must also be selected to enable this one.");
        }
    }

    private ToggleAllowPlayersToOpenDoors _allowPlayerDoors;

    /**
     * Team array last read from the "teams" preference. ToggleTeamPaintAbove stores this whole
     * array back on each toggle.
     */
    private D20LF.Team[] _teams;

    private class ToggleAllowPlayersToOpenDoors extends AbstractOptionsAction {

        private ToggleAllowPlayersToOpenDoors() {
            super(_dm, "Allow Players to open doors on click", "allowPlayersToOpenDoors");
            putValue(SHORT_DESCRIPTION, "Allow Players to open doors on click");
        }

        /**
         * Reads the stored preference back instead of using isOn and copies it into the DM's
         * additional rules, so the rules always match the saved value.
         */
        protected void performAdditional(boolean isOn) {
            boolean checked = _dm.accessPreferences().accessBoolean("allowPlayersToOpenDoors");
            _dm.getAdditionalRules().setAllowPlayersToOpenDoors(checked);
        }
    }

    private JComponent buildContent_Additional() {
        JComponent area = PanelFactory.newClearPanel(new GridLayout(0, 1));
        ToggleLightGradientAction toggleLightGradientAction = new ToggleLightGradientAction();
        area.add(toggleLightGradientAction.wrapInCheck());
        PromptFogOfWarAction promptFogOfWarAction = new PromptFogOfWarAction();
        area.add(promptFogOfWarAction.wrapInCheck());
        LightsPromptFogOfWarAction lightsPromptFogOfWarAction = new LightsPromptFogOfWarAction();
        area.add(lightsPromptFogOfWarAction.wrapInCheck());
        _autoReactFogOfWarAction = new AutoReactFogOfWarAction();
        area.add(_autoReactFogOfWarAction.wrapInCheck());
        _allowPlayerDoors = new ToggleAllowPlayersToOpenDoors();
        area.add(_allowPlayerDoors.wrapInCheck());

        // Initial state: when neither prompt option is selected, the auto-accept box is cleared
        // and disabled, the same outcome the prompt toggles enforce on later changes.
        if (!promptFogOfWarAction.peekCheck().isSelected() && !lightsPromptFogOfWarAction.peekCheck().isSelected()) {
            _autoReactFogOfWarAction.peekCheck().setSelected(false);
            _autoReactFogOfWarAction.peekCheck().setEnabled(false);
        }
        area.add(Box.createHorizontalStrut(5));
        area.add(D20LF.L.labelCommon("Paint Teams Above Fog of War"));
        area.add(Box.createHorizontalStrut(2));
        // Builds one checkbox per team. If the "teams" preference holds a Boolean or nothing, it
        // is replaced with the default TEAMS array and saved before the cast below. The preference
        // is read again on every pass, so after the first pass it already holds an array.
        for (int i = 0; i < D20LF.Team.numTeams(); i++) {
            if (_dm.accessPreferences().accessObject("teams") instanceof Boolean) {
                _dm.accessPreferences().assignObject("teams", D20LF.Team.TEAMS);
                _dm.savePreferences();
            }
            D20LF.Team[] teams = (D20LF.Team[]) _dm.accessPreferences().accessObject("teams");
            if (teams == null) {
                teams = D20LF.Team.TEAMS;
                _dm.accessPreferences().assignObject("teams", teams);
                _dm.savePreferences();
            }
            _teams = teams;

            // All team toggles share the single "teams" key, so each checkbox's state is set by
            // hand from its own team's paint-above flag.
            ToggleTeamPaintAbove teamPaintAbove = new ToggleTeamPaintAbove(teams[i], i);
            JCheckBox check = teamPaintAbove.wrapInCheck();
            check.setSelected(teams[i].isPaintAbove());
            area.add(check);
        }


        JScrollPane sPane = LAF.Area.sPane(PanelFactory.newHuggingPanelN(area), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sPane.setBorder(null);
        return sPane;
    }

    /**
     * Toggle for one team; _index is the team's position in both the preference array and TEAMS.
     */
    private class ToggleTeamPaintAbove extends AbstractOptionsAction {
        private D20LF.Team _team;
        private int _index;

        private ToggleTeamPaintAbove(D20LF.Team team, int index) {
            super(_dm, "Team: " + team.getName(), "teams");
            putValue(SHORT_DESCRIPTION, "Toggle if this team should be painted above fog of war (true) or below (false)");
            this._team = team;
            this._index = index;
        }

        /**
         * Updates _team and the shared TEAMS entry that the map paints from, then stores, saves
         * and sends the whole preference team array to players.
         */
        protected void performAdditional(boolean isOn) {
            this._team.setPaintAbove(isOn);
            // If the preference was just seeded with TEAMS, _team is this same entry, and both
            // writes land on one object.
            D20LF.Team.TEAMS[this._index].setPaintAbove(isOn);
            _dm.accessPreferences().assignObject("teams", _teams);
            _dm.savePreferences();
            System.out.println("sending teams...");
            // Sends the full team array to players, not only the team that changed.
            _dm.accessChannels().sendTeams(_teams);
        }
    }

    /**
     * Action whose tooltip names the campaign's RES directory path, built once at construction;
     * each click starts a new RefreshResTask.
     */
    private class RefreshResAction extends AbstractAction {

        private RefreshResAction() {
            super("Refresh Resources");
            HTMLTooltip ttip = new HTMLTooltip();
            ttip.append("Scans the ").bold(_dm.accessCampaignConcrete().getRES().getAbsolutePath());
            ttip.br().append(" directory for new graphics");
            putValue(SHORT_DESCRIPTION, ttip.toString());
        }

        public void actionPerformed(ActionEvent ae) {
            new RefreshResTask();
        }

    }

    /**
     * Blocking task with no show delay that starts its thread from the constructor.
     */
    private class RefreshResTask extends BlockerControl {

        private RefreshResTask() {
            super(RefreshResTask.class.getName(), "Refreshing resources...", _dm.accessAppBlockerView(), false);

            setBlockDelay(0);
            startThread();
        }

        protected void work() {
            // Created before the scan and concluded after the last step, with a 1000 ms minimum.
            MinPause paws = new MinPause(1000L);

            try {
                // An IOException from the scan is only logged, so the resource-refresh notice and
                // the reload of manually specified files still run.
                _dm.accessRES().scanAllForChanges();
            } catch (IOException ioe) {
                LoggingManager.severe(RefreshResAction.class, "Failed to refresh res", ioe);
            }

            _dm.recognizeResourceRefresh();

            _dm.loadManuallySpecifiedFiles();

            paws.conclude();
        }

    }
}
