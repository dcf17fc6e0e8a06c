/*
 * Drives the DM's combat command buttons during initiative. The constructor subscribes to game
 * model changes and registers a hotkey. intializeCombatCommands must then be called to install the
 * Done, Charge, Ready and Delay actions and to wire each button to a shared one-shot timer that
 * re-enables all four after _actionDelay milliseconds. Game model events toggle the panel's
 * visibility and enabled state, and each one also runs an inline save of game and maps.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.AbstractGameModel;
import com.calsatro.d20.common.game.GameModelListener;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;
import com.calsatro.d20.common.options.D20OptionsControlPanel;
import com.calsatro.d20.common.options.D20Options_CombatCommands;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.command.DMSaveGameAndMapsCommand;
import com.calsatro.d20.dm.game.GameModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.Timer;

public class D20OptionsControlPanel_DM extends D20OptionsControlPanel implements GameModelListener {
    private final DM _dm;
    private Timer _timer;
    /**
     * Milliseconds used both as each InitAction's throttle window and as the re-enable timer's
     * delay; the timer takes it cast to int.
     */
    private long _actionDelay = 1000;

    /**
     * Sends its command name and the current creature's UIN to the DM; each instance keeps its own
     * throttle clock, so pressing Done does not throttle Charge.
     */
    private class InitAction extends AbstractAction {
        private final String _command;
        private long _actionTimer = 0L;

        protected InitAction(String command) {
            super(command);
            putValue(SHORT_DESCRIPTION, resolveTooltip(command));
            _command = command;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            //enforce a short delay on your commands
            long startTime = System.currentTimeMillis();
            // Example with the 1000 ms delay: a press at t=5000 sets _actionTimer to 6000, a press
            // at 5500 gives -500 and is dropped, and one at 6000 gives 0 and goes through.
            if ((startTime - _actionTimer) < 0)
                return;
            _actionTimer = startTime + _actionDelay;

            // The throttle window is already set here, so a press with no current creature still
            // uses it up but sends nothing.
            GenericCreatureModel current = _dm.accessGameNative().accessCurrentCreature();
            if (null != current) {
                _dm.initActionRequested(_command, current.getUIN());
            }
        }
    }

    public D20OptionsControlPanel_DM(DM dm) {
        _dm = dm;
        GameModel game = _dm.accessGameNative();
        game.addGameModelListener(this);

        registerKeyTriggers();
    }

    @Override
    public void intializeCombatCommands() {
        _dm.accessMainView().accessCombatCommands().init(
                new InitAction("Done"),
                new InitAction("Charge"),
                new InitAction("Ready"),
                new InitAction("Delay"));

        // One non-repeating timer serves all four buttons; whichever button started it, its single
        // firing re-enables every one of them.
        this._timer = new Timer((int) _actionDelay, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                _dm.accessMainView().accessCombatCommands().accessButton_Done().setEnabled(true);
                _dm.accessMainView().accessCombatCommands().accessButton_Charge().setEnabled(true);
                _dm.accessMainView().accessCombatCommands().accessButton_Delay().setEnabled(true);
                _dm.accessMainView().accessCombatCommands().accessButton_Ready().setEnabled(true);
            }
        });
        this._timer.setRepeats(false);

        // Each button disables itself on click and starts the shared timer, giving a visible
        // cool-down on top of the InitAction throttle.
        _dm.accessMainView().accessCombatCommands().accessButton_Done().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JButton button = (JButton) e.getSource();
                button.setEnabled(false);
                _timer.start();
            }
        });

        _dm.accessMainView().accessCombatCommands().accessButton_Ready().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JButton button = (JButton) e.getSource();
                button.setEnabled(false);
                _timer.start();
            }
        });

        _dm.accessMainView().accessCombatCommands().accessButton_Delay().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JButton button = (JButton) e.getSource();
                button.setEnabled(false);
                _timer.start();
            }
        });

        _dm.accessMainView().accessCombatCommands().accessButton_Charge().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JButton button = (JButton) e.getSource();
                button.setEnabled(false);
                _timer.start();
            }
        });

    }

    private void registerKeyTriggers() {
        // During initiative with no drag in progress this clicks Done. While a drag is in
        // progress, whether or not in initiative, it instead records the dragged creature's
        // current location as a path point. Outside initiative with no drag it does nothing.
        AbstractKeyTrigger nextInitTrigger = new AbstractKeyTrigger(CommonHotKeys.Creature.NEXT_INIT) {
            @Override
            protected void trigger() {
                if (_dm.accessGame().isInInit() && !_dm.accessMapView().accessInstrument().isDragHappening()) {
                    // doClick runs the button's listeners, including the one that disables it and
                    // starts the cool-down timer.
                    _dm.accessMainView().accessCombatCommands().accessButton_Done().doClick();
                    _dm.accessMainView().accessCombatCommands().accessButton_Done().setEnabled(false);
                } else if (_dm.accessMapView().accessInstrument().isDragHappening()) {
                    AbstractCreatureInPlay current = _dm.accessMapView().accessInstrument().getCreatureUnderLeftClick();
                    if (null != current) {
                        MapObjectMovementModel movement = current.getMovement();
                        // Appends only when the location differs from the path's last point in x
                        // or y, so repeated presses at the same spot add no duplicate point.
                        if (movement != null && (current.getLocation().x != movement.accessEndOfPath().x
                                || current.getLocation().y != movement.accessEndOfPath().y)) {
                            movement.addToEndOfPath(current.getLocation());
                        }
                    }
                }
            }
        };
        _dm.registerKeyTrigger(nextInitTrigger);
    }

    @Override
    public void populationChanged(AbstractGameModel game) {
        recognizeGameModelChanged((GameModel) game);
    }

    @Override
    public void activesChanged(AbstractGameModel game) {
        recognizeGameModelChanged((GameModel) game);
    }

    @Override
    public void initModeChanged(AbstractGameModel game) {
        recognizeGameModelChanged((GameModel) game);
    }

    /**
     * Shows the combat commands only while in initiative, and then enables them only if a current
     * creature exists; outside initiative the enabled state is left as it was.
     */
    private void recognizeGameModelChanged(GameModel game) {
        D20Options_CombatCommands combatCommands = _dm.accessMainView().accessCombatCommands();
        boolean isInInit = game.isInInit();
        combatCommands.setVisible(isInInit);
        if (isInInit)
            combatCommands.setEnabled(_dm.accessGameNative().accessCurrentCreature() != null);


        DMSaveGameAndMapsCommand.runInline(_dm);
    }
}
