/*
 * Builds the Developer options tab: a text area holding the stored Chromium switches, with fixed
 * help labels around it, stacked in a vertical box inside a scroll pane. buildContent reads the
 * preference once when the tab is built, and a document listener then keeps the stored value and
 * the area's text the same.
 */
package com.calsatro.d20.common.options;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

/**
 * Developer options tab. Chromium switches are kept as one semicolon-separated string under the
 * preference key "browserOptions".
 */
public class Console_OptionsContent_Developer extends TabbedStackContent {
	private static final Logger lg = Logger.getLogger(Console_OptionsContent_Developer.class);
	private final AbstractApp<?> _app;
	private JTextArea _browserOptions;
	/**
	 * Created anew on each buildContent call and null before the first.
	 */
	public JFileChooser _chooser;

	public Console_OptionsContent_Developer(AbstractApp<?> app) {
		_app = app;
	}

	public String getName() {
		return "Developer";
	}

	protected JComponent buildContent() {
		_app.accessPreferences();
		Box box = Box.createVerticalBox();
		this._chooser = new JFileChooser();
		String options="";
		// When nothing is stored yet, the area is filled with example switches. They are not saved
		// until the user edits the text.
		if (_app.accessPreferences().accessObject("browserOptions")==null){
			options="--enable-begin-frame-scheduling; --software-rendering-fps=30; --default-background-color=00000000";
		}else {
			// The stored object is cast to String, so a non-String value under this key throws
			// ClassCastException here.
			options = (String) _app.accessPreferences().accessObject("browserOptions");
		}
		this._browserOptions = D20LF.T.info(options, D20LF.F.common().getSize());
		this._browserOptions.setEditable(true);
		this._browserOptions.setLineWrap(true);
		this._browserOptions.setColumns(80);
		// Every insert, removal or attribute change writes the full text back and saves
		// preferences, so each keystroke is saved. There is no separate apply step.
		this._browserOptions.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				// getText returns the whole text, so the first edit of the example switches saves
				// all of them with the change.
				_app.accessPreferences().assignObject("browserOptions",_browserOptions.getText());
				_app.savePreferences();
			}
			public void removeUpdate(DocumentEvent e) {
				_app.accessPreferences().assignObject("browserOptions",_browserOptions.getText());
				_app.savePreferences();
			}
			public void changedUpdate(DocumentEvent e) {
				_app.accessPreferences().assignObject("browserOptions",_browserOptions.getText());
				_app.savePreferences();
			}
		});
		// Zero rows with one column lets GridLayout add a row for each component, all rows of
		// equal height.
		JComponent areaStack = LAF.Area.clear(new GridLayout(0, 1));
		new LAF.Label();
		areaStack.add(LAF.Label.common("Chromium switches in the format of: switch; switch; switch; etc."));
		new LAF.Label();
		areaStack.add(LAF.Label.common("Example: --enable-begin-frame-scheduling; --software-rendering-fps=30; --default-background-color=00000000 "));
		new LAF.Label();
		areaStack.add(LAF.Label.common("Note: options added here may require a application restart before you'll see the effect"));
		areaStack.add(_browserOptions);
		new LAF.Label();
		// An empty label adds a blank row under the text area as spacing.
		areaStack.add(LAF.Label.common(""));
		JComponent area = LAF.Area.clear();
		// NORTH keeps the stack at its preferred height at the top instead of stretching it over
		// the box.
		area.add(areaStack, BorderLayout.NORTH);
		box.add(area);
		box.add(Box.createVerticalStrut(4));
		// With horizontal scrolling off and line wrap on, long switch lists wrap in the area
		// instead of widening the tab.
		JScrollPane sPane = LAF.Area.sPane(PanelFactory.newHuggingPanelN(box), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sPane.setBorder(null);
		return sPane;
	}
}
