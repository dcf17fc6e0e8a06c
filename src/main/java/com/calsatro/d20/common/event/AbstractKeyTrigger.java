/*
 * Binds a virtual key code or a character, plus an exact Alt/Ctrl/Shift combination, to the
 * subclass's trigger() action. Callers pass key events to tryToTrigger along with the modifier
 * state they observed. The action runs only when all three flags match and the code or character
 * matches, while forceTrigger runs it unconditionally.
 */
package com.calsatro.d20.common.event;

import com.lorbenix.common.logging.LoggingManager;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public abstract class AbstractKeyTrigger
{
	private final int _code;
	private final char _key;

	private final boolean _onAlt;
	private final boolean _onCtrl;
	private final boolean _onShift;

	public AbstractKeyTrigger(KeyStroke key)
	{
		// Modifier flags come from the stroke's mask bits, and the character is left as zero so
		// that only the key code can match.
		this(key.getKeyCode(), (char)0, isOn(key, KeyEvent.ALT_DOWN_MASK), isOn(key, KeyEvent.CTRL_DOWN_MASK), isOn(key, KeyEvent.SHIFT_DOWN_MASK));
	}

	private static boolean isOn(KeyStroke key, int mask) {
		// True only when every bit of mask is set in the stroke's modifiers.
		return (key.getModifiers() & mask) == mask;
	}
	
	public AbstractKeyTrigger(int code)
	{
		this(code, (char)0, false, false, false);
	}

	public AbstractKeyTrigger(int code, boolean onAlt, boolean onCtrl, boolean onShift)
	{
		this(code, (char)0, onAlt, onCtrl, onShift);
	}

	public AbstractKeyTrigger(int code, boolean onCtrl)
	{
		this(code, (char)0, false, onCtrl, false);
	}

	public AbstractKeyTrigger(char key)
	{
		this(key, false, false, false);
	}

	public AbstractKeyTrigger(char key, boolean onAlt, boolean onCtrl, boolean onShift)
	{
		// Character triggers store VK_UNDEFINED as the code, which switches off the key-code test
		// in tryToTrigger.
		this(KeyEvent.VK_UNDEFINED, key, onAlt, onCtrl, onShift);
	}

	private AbstractKeyTrigger(int code, char key, boolean onAlt, boolean onCtrl, boolean onShift)
	{
		_code = code;
		// Upper-casing here and on the event side makes matching case-insensitive, so a trigger
		// built with 'q' fires for a typed 'q' or 'Q'.
		_key = Character.toUpperCase(key);

		_onAlt = onAlt;
		_onCtrl = onCtrl;
		_onShift = onShift;
	}

	public final int getCode() {
		return _code;
	}

	public final boolean tryToTrigger(KeyEvent ke,
			boolean onAlt, boolean onCtrl, boolean onShift)
	{
		// Modifiers must match exactly, so a Ctrl-only trigger returns false for Ctrl+Shift.
		if (_onAlt != onAlt)
			return false;
		
		if (_onCtrl != onCtrl)
			return false;
		
		if (_onShift != onShift)
			return false;
		
		// See if it matches
		if ((_code != KeyEvent.VK_UNDEFINED && ke.getKeyCode() == _code) || Character.toUpperCase(ke.getKeyChar()) == _key) {
			LoggingManager.debug(AbstractKeyTrigger.class, "Triggered code: "+_code+", key: "+_key);
			
			trigger();
			return true;
		}
		
		return false;
	}

	protected abstract void trigger();

	public final void forceTrigger()
	{
		trigger();
	}

	public final char getKey() {
		return _key;
	}

	public boolean equals(Object o)
	{
		AbstractKeyTrigger other = (AbstractKeyTrigger)o;
		
		if (_code != other._code)
			return false;

		if (_key != other._key)
			return false;

		if (_onAlt != other._onAlt)
			return false;

		if (_onCtrl != other._onCtrl)
			return false;

		if (_onShift != other._onShift)
			return false;
		
		return true;
	}
	
	/**
	 * Equal triggers always have equal keys, so hashing on the key alone agrees with equals.
	 */
	public int hashCode()
	{
		return _key;
	}
	
	public String toString()
	{
		// For example, a Shift trigger on 'q' gives "Shift-0|Q", since VK_UNDEFINED is zero.
		StringBuffer buf = new StringBuffer();
		
		if (_onAlt)
			buf.append("Alt-");
		
		if (_onCtrl)
			buf.append("Ctrl-");
		
		if (_onShift)
			buf.append("Shift-");
		
		buf.append(_code);
		buf.append('|');
		buf.append(_key);
		
		return buf.toString();
	}
}
