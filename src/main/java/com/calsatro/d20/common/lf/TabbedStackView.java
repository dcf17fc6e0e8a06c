/*
 * Stacks named panels so that only the current one is expanded, with its title, optional command
 * buttons and content. The other panels appear as collapsed title rows above or below it, in the
 * order they were added. Clicking a collapsed row or calling assignCurrentName makes that panel
 * current, rebuilds the shared area and notifies change listeners. buildContent should be called
 * after the entries are added, because it only places the area when the stack is non-empty.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.ChangeEventPanel;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class TabbedStackView extends ChangeEventPanel {
	/**
	 * Maps name to content in insertion order, which decides where rows sit. Re-adding a name
	 * replaces its content but keeps its original position.
	 */
	private final Map _stack = new LinkedHashMap();
	/**
	 * The first entry added becomes current.
	 */
	private String _nameOfCurrent = null;

	private final JComponent _area = PanelFactory.newClearPanel();

	public TabbedStackView() {
		// EMPTY
	}

	public void addToStack(TabbedStackContent content) {
		// Content without a name is silently ignored.
		if (null == content.getName())
			return;

		String name = content.getName();

		if (_stack.isEmpty())
			_nameOfCurrent = name;
		_stack.put(name, content);
	}

	public String accessCurrentName() {
		return _nameOfCurrent;
	}

	public void assignCurrentName(String name) {
		// Unknown names are logged and leave the current panel as it is.
		if (_stack.containsKey(name)) {
			_nameOfCurrent = name;
			rebuildStack();
		} else
			LoggingManager.warn(TabbedStackView.class, "Ignoring unrecognized name: " + name);
	}

	public void buildContent() {
		setLayout(new BorderLayout());

		if (null != _stack && !_stack.isEmpty())
			this.add(buildContent_Stack(), BorderLayout.CENTER);

		setBackground(Color.BLACK);
		setBorder(D20LF.Brdr.padded(1));
	}

	private JComponent buildContent_Stack() {
		if (_stack.isEmpty())
			throw new UnsupportedOperationException("List is empty!");

		if (!_stack.containsKey(_nameOfCurrent))
			throw new IllegalStateException("current not found in stack");

		JComponent areaN = null;
		JComponent areaC = null;
		JComponent areaS = null;
		for (Iterator i = _stack.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String name = (String) entry.getKey();

			// Entries before the current one go in the north box and later ones in the south. For
			// stack A, B, C with B current, A is above and C below.
			if (_nameOfCurrent.equals(name))
				areaC = new CurrentContent((TabbedStackContent) entry.getValue());
			else if (null == areaC) {
				if (null == areaN) {
					areaN = Box.createVerticalBox();
				}

				areaN.add(new CollapsedContent(name));
				// The strut comes after each north row and before each south row, leaving a
				// 1-pixel gap on both sides of the current panel.
				areaN.add(Box.createVerticalStrut(1));
			} else {
				if (null == areaS) {
					areaS = Box.createVerticalBox();
				}

				areaS.add(Box.createVerticalStrut(1));
				areaS.add(new CollapsedContent(name));
			}
		}

		if (areaN != null)
			_area.add(areaN, BorderLayout.NORTH);

		_area.add(areaC, BorderLayout.CENTER);

		if (areaS != null)
			_area.add(areaS, BorderLayout.SOUTH);

		return _area;
	}

	/**
	 * Reuses the same area, which buildContent already placed, so the returned component is not
	 * needed.
	 */
	private void rebuildStack() {
		_area.removeAll();
		buildContent_Stack();
		_area.validate();
		_area.repaint();
		notifyChangeListeners();
	}

	private class StackContent extends JPanel {
		private StackContent() {
			super();

			this.setName("BackgroundOne");

			this.setLayout(new BorderLayout());
		}

		/**
		 * Title row made of a left-aligned label over a 1-pixel grey line.
		 */
		protected JComponent buildContent_Name(String name) {
			JPanel line = LAF.Area.color(new Color(150, 150, 150));
			PanelFactory.fixHeight(line, 1);

			JComponent area = PanelFactory.newClearPanel();
			area.add(D20LF.L.label(" " + name, SwingConstants.LEFT, D20LF.F.common(12.0F)), BorderLayout.CENTER);
			area.add(line, BorderLayout.SOUTH);
			area.setBorder(BorderFactory.createEmptyBorder(0, 1, 2, 1));
			return area;
		}
	}

	private class CollapsedContent extends StackContent implements ActionListener {
		private final String _name;

		private CollapsedContent(String name) {
			super();

			_name = name;

			this.add(buildContent_Name(name), BorderLayout.CENTER);
			this.setCursor(new Cursor(Cursor.HAND_CURSOR));

			new ButtonMimicAdapter(this, this);
		}

		/**
		 * Clicking this row switches the current entry to its name and rebuilds.
		 */
		public void actionPerformed(ActionEvent ae) {
			_nameOfCurrent = _name;
			rebuildStack();
		}
	}

	private class CurrentContent extends StackContent {
		private CurrentContent(TabbedStackContent content) {
			super();

			JComponent[] commands = content.buildCommands();
			JComponent areaN;
			// When commands are given, they line up to the right of the title with 2-pixel gaps;
			// null means a title only.
			if (null != commands) {
				areaN = PanelFactory.newClearPanel();
				areaN.add(buildContent_Name(content.getName()), BorderLayout.CENTER);

				JComponent areaCommands = Box.createHorizontalBox();
				areaCommands.setBorder(D20LF.Brdr.padded(2));
				for (int i = 0; i < commands.length; i++) {
					if (0 != i)
						areaCommands.add(Box.createHorizontalStrut(2));

					areaCommands.add(commands[i]);
				}
				areaN.add(areaCommands, BorderLayout.EAST);
			} else
				areaN = buildContent_Name(content.getName());

			this.add(areaN, BorderLayout.NORTH);
			this.add(content.accessContent(), BorderLayout.CENTER);
		}
	}
}
