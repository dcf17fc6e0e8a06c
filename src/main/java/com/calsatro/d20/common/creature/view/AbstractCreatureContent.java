package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Component;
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
	/**
	 * The creature in play the widget was made for, or null when it was made for a bare template.
	 */
	private final AbstractCreatureInPlay _creature;
	private final boolean _isEditable;
	/**
	 * Set while a commit passes between the template and the creature-in-play forms, so a widget
	 * that overrides neither does not loop.
	 */
	private boolean _committing;
	
	public AbstractCreatureContent(final CreatureTemplate template, final boolean isEditable) {
		this._template = template;
		this._creature = null;
		this._isEditable = isEditable;
	}

	/**
	 * Binds the widget to a creature in play and to its template.
	 */
	public AbstractCreatureContent(final AbstractCreatureInPlay creature, final boolean isEditable) {
		this._template = creature.getTemplate();
		this._creature = creature;
		this._isEditable = isEditable;
	}
	
	protected CreatureTemplate accessCreature() {
		return this._template;
	}

	/**
	 * The creature in play the widget was made for; null for a widget made for a bare template.
	 */
	protected AbstractCreatureInPlay accessCreatureInPlay() {
		return this._creature;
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
	 * Widgets made for a creature in play override {@link #commit(AbstractCreatureInPlay)}
	 * instead; for them this commits to their own creature when given its template.
	 */
	public void commit(final CreatureTemplate template) {
		if (_committing || null == _creature || null == template || _creature.getTemplate() != template)
			return;
		_committing = true;
		try {
			commit(_creature);
		} finally {
			_committing = false;
		}
	}

	/**
	 * Save the settings of the widget upon the creature in play. By default they go to its
	 * template.
	 */
	public void commit(final AbstractCreatureInPlay creature) {
		if (_committing || null == creature)
			return;
		_committing = true;
		try {
			commit(creature.getTemplate());
		} finally {
			_committing = false;
		}
	}
	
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

	/**
	 * Reduces a button, or every button-like component inside a group of them.
	 */
	public static<J extends JComponent> J reduceButtons(final J c) {
		reduceButton(c);
		for (final Component child : c.getComponents()) {
			if (child instanceof JComponent)
				reduceButtons((JComponent) child);
		}
		return c;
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
