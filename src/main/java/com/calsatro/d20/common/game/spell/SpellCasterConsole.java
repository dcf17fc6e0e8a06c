/*
 * Base for spell-caster panels. Subclasses provide the content component and the edit, rest and
 * spell-list handlers, and buildContent wraps that content in a tabbed stack whose command buttons
 * are wired to those handlers. Each button's action runs its handler and, on any Throwable, logs
 * it and shows an error dialog instead of letting it propagate.
 */
package com.calsatro.d20.common.game.spell;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.view.AbstractCreatureContent;
import com.calsatro.d20.common.lf.BasicTabbedStackContent;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

public abstract class SpellCasterConsole {

	/**
	 * Kept for subclasses; nothing in this class reads it.
	 */
	protected SpellBeingCastListener _listener;

	/**
	 * Read by index when buttons are built: 0 for edit, 1 for rest, 2 for spell list.
	 */
	protected String[] labels = { "Edit", "Rest", "Spell List" };

	public SpellCasterConsole(SpellBeingCastListener listener) {
		this._listener = listener;
	}

	public final TabbedStackContent buildContent(String name, boolean editable) {
		return buildContent(name, false, editable);
	}

	public final TabbedStackContent buildContent(String name, boolean spellList, boolean editable) {
		// Non-editable consoles pass null commands and so get no buttons.
		JComponent[] commands = null;
		if (editable) {
			// editable consoles always get the spell list button
			spellList = true;
			if (spellList) {
				commands = new JComponent[3];
				commands[0] = LAF.Button.common(new EditAction(this.labels[0]));
				commands[1] = LAF.Button.common(new RestAction(this.labels[1]));
				commands[2] = LAF.Button.common(new SpellListAction(this.labels[2]));
				for (JComponent command : commands) {
					AbstractCreatureContent.reduceButtons(command);
				}
			} else {
				commands = new JComponent[2];
				commands[0] = LAF.Button.common(new EditAction(this.labels[0]));
				commands[1] = LAF.Button.common(new RestAction(this.labels[1]));
				for (JComponent command : commands) {
					AbstractCreatureContent.reduceButton(command);
				}
			}
		}

		// Calls the subclass's buildContent() anew each time a wrapper is built.
		return new BasicTabbedStackContent(name, buildContent(), commands);
	}

	public final void setLabels(String[] newLabels) {
		this.labels = new String[newLabels.length];
		// The caller's array replaces the labels outright and must hold at least three entries, or
		// building editable content fails on a missing index; only content built afterwards uses
		// the new labels.
		this.labels = newLabels;
	}

	protected abstract JComponent buildContent();

	protected abstract void recognizeEdit();

	protected abstract void recognizeRest();

	protected abstract void recognizeSpellList();

	//INNER CLASSES
	private class EditAction
		extends AbstractAction {
		private EditAction(String name) {
			super(name);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			try {
				recognizeEdit();
			} catch (Throwable t) {
				// Catching Throwable also covers errors, and the event source is cast to Component
				// to parent the dialog.
				String msg = "Unable to edit";
				LoggingManager.severe(EditAction.class, msg, t);
				D20LF.Dlg.showError((Component) ae.getSource(), msg);
			}
		}
	}

	private class RestAction
		extends AbstractAction {
		private RestAction(String name) {
			super(name);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			try {
				recognizeRest();
			} catch (Throwable t) {
				String msg = "Unable to rest";
				LoggingManager.severe(RestAction.class, msg, t);
				D20LF.Dlg.showError((Component) ae.getSource(), msg);
			}
		}
	}

	private class SpellListAction
		extends AbstractAction {
		private SpellListAction(String name) {
			super(name);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			try {
				recognizeSpellList();
			} catch (Throwable t) {
				String msg = "Unable to open spell list";
				LoggingManager.severe(SpellListAction.class, msg, t);
				D20LF.Dlg.showError((Component) ae.getSource(), msg);
			}
		}
	}
}
