/*
 * Tracks whether Alt, Ctrl and Shift are held and offers other key presses from the primary window
 * to the registered triggers in list order, returning the first that fires. Modifier events update
 * the flags from any window, and gaining or losing window focus clears all three flags.
 * isSpecialKeyEngaged and dispatch must run on the event thread.
 */
package com.calsatro.d20.common;

import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;

public final class KeyTriggerBinder extends WindowAdapter {
    private boolean _isAltDown, _isCtrlDown, _isShiftDown;

    private final ArrayList<AbstractKeyTrigger> _listKeyTriggers;

    public KeyTriggerBinder() {
        _isAltDown = false;
        _isCtrlDown = false;
        _isShiftDown = false;
        _listKeyTriggers = new ArrayList<>();
    }

    public boolean isSpecialKeyEngaged() {
        SwingSafe.throwIfNotEventThread();

        return _isAltDown || _isCtrlDown || _isShiftDown;
    }

    public AbstractKeyTrigger dispatch(final KeyEvent ke, final boolean primaryWindow) {
        SwingSafe.throwIfNotEventThread();

        final int keyCode = ke.getKeyCode();

        final int id = ke.getID();
        // Modifier keys only update their flag and return null, whatever the window, so the state
        // stays current while a secondary window has focus.
        if (KeyEvent.VK_ALT == keyCode) {
            processAlt(id);
        } else if (KeyEvent.VK_CONTROL == keyCode) {
            processControl(id);
        } else if (KeyEvent.VK_SHIFT == keyCode) {
            processShift(id);
        } else if (primaryWindow && id == KeyEvent.KEY_PRESSED) {
            LoggingManager.debug(KeyTriggerBinder.class, "Dispatching: " + ke);
            for (final Iterator it = _listKeyTriggers.iterator(); it.hasNext(); ) {
                final AbstractKeyTrigger trigger = (AbstractKeyTrigger) it.next();
                // The first trigger that accepts wins, so an earlier-added trigger shadows later
                // ones that would match the same key and modifiers.
                if (trigger.tryToTrigger(ke, _isAltDown, _isCtrlDown, _isShiftDown))
                    return trigger;
            }
        }

        return null;
    }

    /**
     * Sets the flag on press and clears it on release; KEY_TYPED and other ids leave it unchanged,
     * as in processControl and processAlt.
     */
    private void processShift(final int id) {
        if (id == KeyEvent.KEY_PRESSED) {
            _isShiftDown = true;
            LoggingManager.debug(KeyTriggerBinder.class, "Shift down");
        } else if (id == KeyEvent.KEY_RELEASED) {
            _isShiftDown = false;
            LoggingManager.debug(KeyTriggerBinder.class, "Shift up");
        }
    }

    private void processControl(final int id) {
        if (id == KeyEvent.KEY_PRESSED) {
            _isCtrlDown = true;
            LoggingManager.debug(KeyTriggerBinder.class, "Control down");
        } else if (id == KeyEvent.KEY_RELEASED) {
            _isCtrlDown = false;
            LoggingManager.debug(KeyTriggerBinder.class, "Control up");
        }
    }

    private void processAlt(final int id) {
        if (id == KeyEvent.KEY_PRESSED) {
            _isAltDown = true;
            LoggingManager.debug(KeyTriggerBinder.class, "Alt down");
        } else if (id == KeyEvent.KEY_RELEASED) {
            _isAltDown = false;
            LoggingManager.debug(KeyTriggerBinder.class, "Alt up");
        }
    }

    public void addTrigger(final AbstractKeyTrigger keyTrigger) {
        // Duplicates are detected with equals and rejected; one of the same class (a creature menu
        // rebuilt for the game's system) replaces the earlier one.
        final int i = _listKeyTriggers.indexOf(keyTrigger);
        if (i >= 0 && _listKeyTriggers.get(i).getClass() != keyTrigger.getClass())
            throw new IllegalArgumentException("keyTrigger already exists: " + keyTrigger);

        // Replacing through set keeps the old list position, so the new trigger takes over the old
        // one's dispatch priority.
        if (i >= 0)
            _listKeyTriggers.set(i, keyTrigger);
        else
            _listKeyTriggers.add(keyTrigger);
    }

    /**
     * Focus changes clear the modifiers because a key released while the window lacked focus sends
     * it no KEY_RELEASED, which would leave the flag stuck on.
     */
    public void windowGainedFocus(final WindowEvent e) {
        release();
    }

    public void windowLostFocus(final WindowEvent e) {
        release();
    }

    private void release() {
        LoggingManager.debug(KeyTriggerBinder.class, "Releasing");

        _isAltDown = false;
        _isCtrlDown = false;
        _isShiftDown = false;
    }
}
