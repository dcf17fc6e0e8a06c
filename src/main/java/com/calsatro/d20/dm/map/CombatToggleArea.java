/*
 * Adds the map console's toggle between combat (initiative) and free movement, also bound to a hot
 * key. Entering combat sets the game's in-init flag, plays a sound for the DM and players, logs a
 * message, repaints and broadcasts the game, then offers to roll initiative. Leaving opens a
 * dialog to either reconfigure initiative, keeping combat on, or exit combat through the same
 * apply step. If the dialog closes with neither choice, the toggle is re-selected so it matches
 * the game.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.console.BroadcastGameTask;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.dm.init.ConfirmInitiativeWRP;
import com.calsatro.lf.win.MGWindowReadyPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

public class CombatToggleArea extends JComponent{
	private final DM _dm;
	
	private final JToggleButton _button;
	
	private class MaybeLeaveCombatModeWRP extends MGWindowReadyPanel{
		
		/**
		 * Stays true unless a button was used; ToggleCombatAction reads it after showDialog
		 * returns to restore the toggle.
		 */
		private boolean _cancel=true;
		
		MaybeLeaveCombatModeWRP(){
			JComponent area = LAF.Area.color(Color.BLACK);
			area.setBorder(D20LF.Brdr.padded(8));
			area.setLayout(new FlowLayout(FlowLayout.CENTER, 4, 0));
			
			class ConfigureAction extends AbstractAction{
				ConfigureAction(){
					super("Reconfigure Initiative");
				}
				@Override
				public void actionPerformed(ActionEvent e) {
					// Re-selects the toggle, which the click had cleared, because combat continues
					// with new initiative.
					_button.setSelected(true);
					_cancel=false;
					disposeWindow();
					new ConfirmInitiativeWRP(_dm, false).showDialog(_dm.accessMapConsoleView());
				}
			}
			area.add(LAF.Button.common(new ConfigureAction()));
			
			class LeaveCombatAction extends AbstractAction{
				LeaveCombatAction(){
					super("Exit Combat Mode");
				}
				@Override
				public void actionPerformed(ActionEvent e) {
					// Only this path actually clears the in-init flag; the toggle stays
					// deselected.
					_dm.accessGameNative().setInInit(false);
                    apply(D20Sound.ID.FREE_MODE.getId(), MSG_FREE);
					_cancel=false;
					disposeWindow();
				}
			}
			area.add(LAF.Button.common(new LeaveCombatAction()));
			
			setLayout(new BorderLayout());
			add(area);
			setBackground(Color.BLACK);
			setModal(true);
			setHovering(true);
		}
		
		@Override
		public String getTitle(){
			return "Adjust Combat Mode";
		}
	}
	
	private static final String MSG_FREE = "[== Dropping out of initiative.  Free movement. ==]";
	private static final String MSG_INIT = "[== Entering initiative.  Only top creature in the CreatureBar may move. ==]";
	
    /**
     * Shared by entering and leaving combat: sound to DM and players, a log line, a repaint, then
     * a game broadcast.
     */
    private void apply(byte soundID, String gameLog) {
        _dm.playSoundOnGMandPCs(soundID);
        _dm.addToGameLog(gameLog);
        _dm.accessMaps().repaint();
        _dm.accessMaps().repaint();
        // The task comes from the console package and takes the DM, not BroadcastArea's inner
        // task.
        new BroadcastGameTask(_dm);
    }
	
	public CombatToggleArea(DM dm) {
		_dm = dm;
		_button = LAF.ToggleButton.png("exploreOrInit", new ToggleCombatAction());
		
		_dm.registerKeyTrigger(JudgeHotKeys.Map.TOGGLE_COMBAT, _button);
	
		GameModel game = _dm.accessGameNative();
		// The initial selection mirrors the game's current mode.
		_button.setSelected(game.isInInit());

		setLayout(new BorderLayout());
		add(_button, BorderLayout.CENTER);
	}
	
	private class ToggleCombatAction extends AbstractAction{
		private ToggleCombatAction() {
			putValue(SHORT_DESCRIPTION, "Toggle between combat and free mode " + LAF.getAccText(JudgeHotKeys.Map.TOGGLE_COMBAT));
		}
		@Override
		public void actionPerformed(ActionEvent e) 
		{
			GameModel game = _dm.accessGameNative();
			// The target mode is the inverse of the game's state, not read from the button.
			boolean isInInit = !game.isInInit();
			
			if( isInInit )
			{
				game.setInInit(true);
                apply(D20Sound.ID.INIT_MODE.getId(), MSG_INIT);
                additionalInitMode(game);
			}else{
				MaybeLeaveCombatModeWRP wrp = new MaybeLeaveCombatModeWRP();
				wrp.showDialog(_dm.accessMainView());
				// Closing the dialog without a choice keeps combat on and restores the toggle.
				if( wrp._cancel )
					CombatToggleArea.this._button.setSelected(true);
			}
		}

        private void additionalInitMode(GameModel game) {
            // Roll new init only if we have active creatures
            if (!game.accessActiveCreatures_DisplayOrder().isEmpty()) {
                // Rolling is optional; declining keeps the existing initiative.
                if (D20LF.Dlg.showConfirmation(_dm.accessMainView(), "Entering Combat Mode. Roll new initiative?"))
                    new ConfirmInitiativeWRP(_dm, true).showDialog(_dm.accessMapConsoleView());
            } else {
                // With no active creatures, combat is entered without offering a roll.
                D20LF.Dlg.showInfo(_dm.accessMainView(), "You have entered Combat Mode but no Creatures are currently Active.");
            }
        }
	}
}
