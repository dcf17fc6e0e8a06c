/*
 * Wires the player client's combat command buttons and next-turn hotkey to initiative requests.
 * The four inner actions share CombatCommandAction. It throttles clicks, checks that the game is
 * in initiative and that this user may control the current creature, then passes the command name
 * and creature UIN to the stub. update() keeps the command panel's visibility and enabled state in
 * step with the game model.
 */
package com.calsatro.d20.pc.options;

import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicGameModel;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;
import com.calsatro.d20.common.options.D20OptionsControlPanel;
import com.calsatro.d20.common.options.D20Options_CombatCommands;
import com.calsatro.d20.pc.PC;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class D20OptionsControlPanel_PC extends D20OptionsControlPanel {
	
	private PC _pc;
	
	public D20OptionsControlPanel_PC(PC pc) {
		// _pc must be assigned before registerKeyTriggers runs, because that method registers the
		// trigger through it.
		_pc = pc;
		
		registerKeyTriggers();
	}
	
	@Override
	public void intializeCombatCommands() {
		// The actions are passed to init in the order Done, Charge, Ready, Delay, and each
		// instance keeps its own throttle timer.
		_pc.accessMainView().accessCombatCommands().init(new DoneAction(), new ChargeAction(),new ReadyAction(), new DelayAction());
	}
	
	public void recognizeRoll(Dice dice) {}
	
	private abstract class CombatCommandAction extends AbstractAction {

		/**
		 * Serves as the button label, the key for the tooltip lookup and the command name passed
		 * to initActionRequested.
		 */
		private String _command;
		
		/**
		 * _actionTimer is the earliest time in milliseconds at which the next click is accepted;
		 * _actionDelay is the 2000 ms lockout added to each accepted click.
		 */
		private long _actionTimer = 0;
		private long _actionDelay = 2000;
		
		protected CombatCommandAction(String command) {
			super(command);
			putValue(SHORT_DESCRIPTION, resolveTooltip(command));
			_command = command;
		}
		
		@Override
		public final void actionPerformed(ActionEvent ae) {
			long startTime = System.currentTimeMillis();
			// A click accepted at t=10000 sets the timer to 12000, so a click at 11500 gives -500
			// and is dropped. The timer is reset before the checks below, so a click they reject
			// still starts a new lockout.
			if((startTime - _actionTimer)<0){
				return;
			}else{
				_actionTimer = startTime+_actionDelay;
			}
			
			GenericInitModel init = _pc.accessGame();
			if(!init.isInInit()) {
				trip("not in init");
				return;
			}
			
			GenericCreatureModel creature = init.accessCurrentCreature();
			if(creature==null) {
				trip("no current creature");
				
				return;
			}
			
			// The creature must be actionable by this client's username; otherwise the attempt is
			// logged as severe and no request is sent.
			if(!creature.isActionable(_pc.accessUsername())) {
				trip("not actionable");
				
				return;
			}

			try {
				if(_pc.accessPreferences().accessBoolean("enableVerboseDispatchLogging"))
					System.out.println("initActionRequested");
				_pc.accessStub().initActionRequested(_command, creature.getUIN());
			} catch (TransportException te) {
				LoggingManager.warn(CombatCommandAction.class, "Failed to request init action", te);
			}
		}
		
		private void trip(String msg) {
			LoggingManager.severe(CombatCommandAction.class, "Ignoring illegal attempt to control creature "+msg);
		}
		
	}
	
	private class DoneAction extends CombatCommandAction {
		private DoneAction() {
			super("Done");
		}
	}
	
	private class ReadyAction extends CombatCommandAction {
		private ReadyAction() {
			super("Ready");
		}
	}
	
	private class DelayAction extends CombatCommandAction {
		private DelayAction() {
			super("Delay");
		}
	}
	
	private class ChargeAction extends CombatCommandAction {
		private ChargeAction() {
			super("Charge");
		}
	}

	public void update() {
		GenericInitModel init = _pc.accessGame();
		GenericCreatureModel current = init.accessCurrentCreature();
		
		D20Options_CombatCommands combatCommands = _pc.accessMainView().accessCombatCommands();
				
		boolean isInInit = init.isInInit();
		// The panel is shown only during initiative. The enabled state changes only when there is
		// a current creature; otherwise it keeps its previous value.
		combatCommands.setVisible(isInInit);
		if(isInInit && current!=null) {
			
			boolean isActionable = current.isActionable(_pc.accessUsername());
			
			combatCommands.setEnabled(isActionable);				
		}
		
		_pc.accessMainView().accessGameTime().refresh(((PublicGameModel) init).accessTime());
	}
	
	private void registerKeyTriggers(){
		_pc.registerKeyTrigger(new AbstractKeyTrigger(CommonHotKeys.Creature.NEXT_INIT) {
			@Override
			protected void trigger() {
				// With no drag in progress, the hotkey clicks the Done button during initiative.
				// During a drag, even in initiative, it instead appends the dragged creature's
				// current location to the end of its movement path.
				if(_pc.accessGame().isInInit() && !_pc.accessMapView().accessInstrument().isDragHappening()) {
					_pc.accessMainView().accessCombatCommands().accessButton_Done().doClick();
				}else if(_pc.accessMapView().accessInstrument().isDragHappening()) {
					AbstractCreatureInPlay current = _pc.accessMapView().accessInstrument().getCreatureUnderLeftClick();
					if(null != current){
						MapObjectMovementModel movement = current.getMovement();
						if(movement!=null){
							movement.addToEndOfPath(current.getLocation());
						}
					}
				}
			}
		});
	}
	
}
