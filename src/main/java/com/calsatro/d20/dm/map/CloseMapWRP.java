/*
 * Builds a modal dialog that asks how to close one open map, or every open map when no map button
 * is given, and records the choice as a Result. Each button's action stores its Result and
 * disposes the enclosing window, and the caller reads getResult afterwards. The result starts as
 * Cancel, so closing the window without pressing a button counts as Cancel. For a single map, the
 * dialog also lists that map's creatures, which leave play with it.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.D20SmartColorLabel;
import com.calsatro.d20.common.target.CreatureDestinationView;
import com.calsatro.lf.win.MGWindowReadyPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

final class CloseMapWRP extends MGWindowReadyPanel {

	private final MapAccessButton _button;
	private final DMManyMapView _parent;

	private Result _result;

	enum Result {

		Save,

		SaveAs,

		Discard,

		Cancel;
	}

	CloseMapWRP(MapAccessButton button, DMManyMapView parent) {
		_button = button;
		_parent = parent;

		setLayout(new BorderLayout());
		add(buildContent());

		setModal(true);
		setResizable(true);
		setHovering(true);

		_result = Result.Cancel;

		// Pressing D anywhere in the focused window discards without clicking the button.
		registerKeyboardAction(new DiscardAction(), KeyStroke.getKeyStroke(KeyEvent.VK_D, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Without a map button the dialog speaks for every open map, so its choice applies to all.
	 */
	public boolean isApplyToAll() {
		return null == _button;
	}

	public Result getResult() {
		if (null == _result)
			return Result.Cancel;

		return _result;
	}

	private abstract class AnyAction extends AbstractAction {

		@Override
		public final void actionPerformed(ActionEvent ae) {
			// Calls the action's own getResult, which hides the dialog's method of the same name,
			// so each subclass supplies the value stored.
			_result = getResult();

			SwingUtilities.getWindowAncestor(CloseMapWRP.this).dispose();
		}

		protected abstract Result getResult();
	}

	private class SaveAction extends AnyAction {

		private SaveAction() {
			putValue(SHORT_DESCRIPTION, "Save the working copy of this Map to the Library, overwriting any previous version of this Map.");
		}

		@Override
		protected Result getResult() {
			return Result.Save;
		}
	}

	private class DiscardAction extends AnyAction {

		private DiscardAction() {
			putValue(NAME, "Discard");
			putValue(SHORT_DESCRIPTION, "Discards the working copy of this Map. The Library copy of this Map (if applicable) will not be affected.");
			putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_D));
		}

		@Override
		protected Result getResult() {
			return Result.Discard;
		}
	}

	private class SaveAsAction extends AnyAction {

		private SaveAsAction() {
			putValue(NAME, "Save Copy...");
			putValue(SHORT_DESCRIPTION, "Save the working copy of this Map as a new Map in the Library instead of overwriting.");
		}

		@Override
		protected Result getResult() {
			return Result.SaveAs;
		}
	}

	private class CancelAction extends AnyAction {

		@Override
		protected Result getResult() {
			return Result.Cancel;
		}
	}

	@Override
	protected Component buildEnhancedWindowContent() {
		Component content = super.buildEnhancedWindowContent();
		content.setName("PopupDialog");
		return content;
	}

	private JComponent buildConsole() {
		JButton buttonOk = LAF.Button.ok(new SaveAction());
		JButton buttonCancel = LAF.Button.cancel(new CancelAction());

		// The OK button is bound to SaveAction and the cancel button to CancelAction, so the
		// window's default and cancel buttons give Save and Cancel.
		setButton_Default(buttonOk);
		setButton_Cancel(buttonCancel);

		JComponent area = LAF.Area.clear(new FlowLayout(FlowLayout.CENTER, 4, 4));
		area.add(buttonOk);
		area.add(buttonCancel);
		area.add(Box.createHorizontalStrut(8));
		area.add(LAF.Button.common(new DiscardAction()));
		area.add(LAF.Button.common(new SaveAsAction()));

		return area;
	}

	private JComponent buildContent() {
		JComponent area = LAF.Area.clear();

		// Only the single-map branch dereferences _button, because it is null when the choice
		// applies to all maps.
		String msg = isApplyToAll() ? "You are about to close all Maps." : "You are about to close the Map:\n    " + _button.accessMap().getName();
		msg += "\n\nThis Map will be automatically saved to the Library, overwriting any previous copy of this Map.";
		area.add(new D20SmartColorLabel(msg, new Dimension(400, 90)), BorderLayout.NORTH);
		area.add(buildConsole(), BorderLayout.SOUTH);

		// This panel goes in the center only when there are creatures to show; otherwise that
		// region is left empty.
		JComponent creatures = buildCreatures();
		if (null != creatures)
			area.add(creatures, BorderLayout.CENTER);

		return area;
	}

	private JComponent buildCreatures() {
		// Checked first because _button is null in the all-maps case.
		if (isApplyToAll())
			return null;
		DMMapModel map = _button.accessMap();
		ArrayList<AbstractCreatureInPlay> creatures = map.getCreatures();
		if (null == creatures || creatures.isEmpty())
			return null;
		else {
			CreatureDestinationView view = new CreatureDestinationView(_parent.getDM());
			view.addDestination("_Creatures", creatures);
			view.setPreferredSize(new Dimension(10, 200));
			view.buildContent();

			JComponent area = LAF.Area.clear();
			area.setBorder(D20LF.Brdr.padded(4, 20, 8, 20));
			StringBuilder msg = new StringBuilder("Along with this Map, ");
			int numCreatures = creatures.size();
			// For example, 3 creatures give "Along with this Map, these 3 Creatures will also
			// leave play:", and 1 gives "this Creature" instead.
			if (numCreatures == 1)
				msg.append("this Creature ");
			else
				msg.append("these ").append(numCreatures).append(" Creatures ");
			msg.append("will also leave play:");
			area.add(new D20SmartColorLabel(msg.toString(), new Dimension(400, 40)), BorderLayout.NORTH);
			area.add(view, BorderLayout.CENTER);

			return area;
		}
	}

	@Override
	public String getTitle() {
		return "Save Map";
	}

}
