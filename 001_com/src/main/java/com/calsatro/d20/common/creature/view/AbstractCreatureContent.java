package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Editor widget bound to one CreatureTemplate. refresh reads from that template, and commit writes
 * into whichever template it is given.
 */
@SuppressWarnings({"serial"})
public abstract class AbstractCreatureContent extends JComponent {
	private final CreatureTemplate _template;
	private final boolean _isEditable;
	
	public AbstractCreatureContent(final CreatureTemplate template, final boolean isEditable) {
		this._template = template;
		this._isEditable = isEditable;
	}
	
	protected CreatureTemplate accessCreature() {
		return this._template;
	}
	
	protected boolean isEditable() {
		return this._isEditable;
	}
	
	private ArrayList<AbstractCreatureContent> _listeners;
	
	// The list is created on first registration. Nothing checks for duplicates, so a content added
	// twice is updated twice.
	public void addListeningContent(final AbstractCreatureContent acc) {
		if(null == this._listeners)
			this._listeners = new ArrayList<AbstractCreatureContent>();
		
		this._listeners.add(acc);
	}
	
	protected void notifyCreatureContentChangedListener() {
		// Does nothing while suppressed, so a bulk refresh does not cascade into listeners.
		if(!_suppressListeners && null != this._listeners) {
			for(final AbstractCreatureContent acc:this._listeners)
				acc.update();
		}
	}
	
	
	private boolean _suppressListeners;
	
	public void setListenerSuppression(final boolean s) {
		this._suppressListeners = s;
	}
	public boolean isListenerSuppressed() {
		return this._suppressListeners;
	}

	/**
	 * Entry Point to register a call to refresh().
	 */
	public void update() {
		this.refresh();
	}
	
	/**
	 * Implementation which originates from update().
	 */
	public abstract void refresh();
	
	/**
	 * Save the settings of the widget upon the {@link CreatureTemplate} to facilitate updating.
	 */
	public abstract void commit(final CreatureTemplate template);
	
	/**
	 * Allow a widget to trigger a warning to the User when a value within is not valid, for example.
	 */
	public void verifyAbleToCommit() throws UserVisibleException {}
	
	protected static<J extends JComponent> J reduce(final J c) {
		return D20LF.F.reduce(c, 1.0F);
	}
	public static<J extends JComponent> J reduceButton(final J c) {
		return D20LF.F.reduce(c, 2.0F);
	}
	
	protected static JTextField buildText(final boolean isEditable, boolean isNumber) {
		final int columns = 16;
		JTextField text = isNumber ? D20LF.T.fieldAnyInt("", columns) : D20LF.T.field("", columns);
		
		// This width replaces the 16 columns given to the factory.
		text.setColumns(4);
		text.setHorizontalAlignment(SwingConstants.RIGHT);
		
		if(!isEditable)
			text.setEditable(false);
		
		return text;
	}
}
