/*
 * Builds and runs an undecorated popup window whose body comes from a subclass. showWindow
 * assembles an optional title bar, the subclass content and an optional OK console into a bordered
 * area, puts it in a JWindow centred on a point, and handles the window losing focus through the
 * Dismisser. OK runs commit() and disposes the window; if commit throws a UserVisibleException, an
 * error child popup opens over it instead. A child window is recorded in the shared Dismisser so
 * that losing focus to the child does not dispose this popup. When the window closes, focus
 * returns to the application's map view.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.win.MGWinUtil;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class D20PopupGump {
	private AbstractApp _app;

	private JWindow _window;
	private JButton _buttonOK;
	private Dismisser _dismisser;

	/**
	 * Set by markForDeath. showWindow reads it only after the content is built, so a subclass that
	 * calls markForDeath while building makes showWindow return null without creating a window.
	 */
	private boolean _isMarkedForDeath=false;

	private final String _title;

	protected D20PopupGump() {
		this("");
	}

	/**
	 * title shows in the title bar, unless declareTitle() is overridden.
	 */
	protected D20PopupGump(String title) {
		_title = title;
	}

	protected abstract JComponent buildContent();

	/**
	 * The title bar and console are built before buildContent(), so _buttonOK already exists when
	 * subclass content is built. A 2-pixel pad is kept on the top or bottom only where no bar
	 * sits; with no title bar but a console, the inner border is 2,2,0,2.
	 */
	private JComponent buildContentPrivate() {
		JComponent areaContent = PanelFactory.newClearPanel();

		JComponent titleBar = buildContent_TitleBar();
		JComponent console = buildContent_Console();

		int padN = 2;
		if (titleBar != null) {
			areaContent.add(D20PanelFactory.buildContent_NorthWithLine(titleBar), BorderLayout.NORTH);
			padN = 0;
		}

		areaContent.add(buildContent(), BorderLayout.CENTER);

		int padS = 2;
		if (console != null) {
			areaContent.add(D20PanelFactory.buildContent_SouthWithLine(console), BorderLayout.SOUTH);
			padS = 0;
		}

		areaContent.setBorder(BorderFactory.createCompoundBorder(D20LF.Brdr.outline(),
				BorderFactory.createEmptyBorder(padN, 2, padS, 2)));
		
		JPanel area = LAF.Area.Background.one();
		area.add(areaContent, BorderLayout.CENTER);
		return area;
	}

	protected String declareTitle() {
		return _title;
	}

	protected JComponent buildContent_TitleBar() {
		JLabel labelTitle = D20LF.L.labelCommon(declareTitle(), SwingConstants.CENTER, 10);
		labelTitle.setCursor(new Cursor(Cursor.HAND_CURSOR));

		JPanel area = PanelFactory.newClearPanel();
		area.add(labelTitle, BorderLayout.CENTER);

		// The west spacer matches the close button's width so the title stays centred across the
		// whole bar.
		if (showDiscardButton()) {
			JComponent button = LAF.Button.miniXInWrapper(new DismissAction());
			area.add(button, BorderLayout.EAST);

			JPanel areaSpacer = PanelFactory.newClearPanel();
			PanelFactory.matchWidth(areaSpacer, button);
			area.add(areaSpacer, BorderLayout.WEST);
		}

		return area;
	}

	protected boolean showDiscardButton() {
		return true;
	}
	
	protected JPanel buildContent_ConsoleEmpty() {
		return PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
	}

	protected JComponent buildContent_Console() {
		JPanel areaButtons = buildContent_ConsoleEmpty();
		// _buttonOK is kept so doClick_OK can press it; an override that never sets it makes
		// doClick_OK run the commit logic directly.
		areaButtons.add(_buttonOK=LAF.Button.ok(new OKAction()));
		
		JPanel areaSouth = PanelFactory.newClearPanel();
		areaSouth.add(areaButtons, BorderLayout.CENTER);
		
		List additionsWest = declareAdditionalWestButtons();
		if(additionsWest!=null) {
			areaButtons = buildContent_ConsoleEmpty();
			for(Iterator i = additionsWest.iterator();i.hasNext();) {
				areaButtons.add((Component)i.next());
			}
			
			areaSouth.add(areaButtons, BorderLayout.WEST);
			
			// Matching the east spacer to the west buttons keeps OK centred in the console.
			JPanel spacer = PanelFactory.newClearPanel();
			PanelFactory.matchWidth(spacer, areaButtons);
			areaSouth.add(spacer, BorderLayout.EAST);
		}
		
		return areaSouth;
	}

	/**
	 * @return non-null to show additional button(s) to LEFT of "OK".
	 */
	protected List declareAdditionalWestButtons(){
		return null;
	}
	
	protected ActionListener useClickOK_ActionListener() {
		return new OKClicker();
	}
	private class OKClicker implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			doClick_OK();
		}
	}
	
	/**
	 * Clicking the real button sends the press through OKAction; without a built OK button the
	 * commit logic runs directly.
	 */
	protected void doClick_OK() {
		if (_buttonOK != null)
			_buttonOK.doClick();
		else
			doClick_OK_Logic();
	}
	
	/**
	 * On failure the window stays open and the message appears in a child popup centred on the
	 * content pane; recording it as the child keeps focus loss from disposing this window.
	 */
	private void doClick_OK_Logic() {
		try {
			commit();
			_window.dispose();
		} catch (UserVisibleException uve) {
			showChild(new D20PopupGumpChild_Error(this, uve.getMessage()),
					(JComponent) _window.getContentPane());
		}
	}
	
	//+[OK]
	protected abstract void commit()
	throws UserVisibleException;
	private class OKAction extends AbstractAction {
		public void actionPerformed(ActionEvent ae) {
			doClick_OK_Logic();
		}
	}
	//-[OK]
	
	protected void cancel() {
		// override
	}

    protected void markForDeath() {
		_isMarkedForDeath = true;
	}
	
	//+[General Logic]
	public final Window showWindow(AbstractApp app, Component anchor) {
		// Screen centre of the anchor: an anchor at (100,50) sized 40x20 gives (120,60).
		Point at = anchor.getLocationOnScreen();
		Dimension size = anchor.getSize();
		at.translate(size.width / 2, size.height / 2);
		
		return showWindow( app, anchor, at );
	}

	public final Window showWindow(AbstractApp app, Component anchor, Point center) {
		_app = app;
		
		JComponent content = buildContentPrivate();

        // No window is created, so accessWindow stays null and nothing is shown.
        if (_isMarkedForDeath)
            return null;

		_window = new JWindow(SwingUtilities.windowForComponent(anchor));
		_window.getContentPane().add(content);
		_window.pack();
		
		MGWinUtil.centerWindowAt(_window, center, true);

		// The focus listener is attached before the window becomes visible, so any later focus
		// loss goes to dismiss.
		_window.addWindowFocusListener(_dismisser = new Dismisser());
		_window.setVisible(true);

		JComponent initialFocus = declareInitialFocus();
		if (initialFocus != null)
			initialFocus.requestFocus();

		_window.addWindowListener(new WindowActivity());

		return _window;
	}

	protected JComponent declareInitialFocus() {
		return null;
	}

	/**
	 * Needs showWindow to have run first, for _app, _window and the Dismisser; the anchor must be
	 * showing for getLocationOnScreen.
	 */
	public void showChild(D20PopupGumpChild childPopup, JComponent anchor) {
		Point center = anchor.getLocationOnScreen();
		Dimension sizeAnchor = anchor.getSize();
		center.translate(sizeAnchor.width / 2, sizeAnchor.height / 2);

		_dismisser._childWindow = childPopup.showWindow(_app, _window, center);
	}

	/**
	 * Clearing the child makes the next focus loss of this popup dispose it again.
	 */
	protected void detachChild() {
		_dismisser._childWindow = null;
	}

	/**
	 * Disposes only when no child is recorded, so focus moving into a child keeps this popup open;
	 * cancel() runs in both cases.
	 */
	protected void dismiss(WindowEvent we) {
		if (_dismisser._childWindow == null)
			_window.dispose();

		cancel();
	}

	/**
	 * The close button disposes directly and does not call cancel().
	 */
	private class DismissAction extends AbstractAction {
		public void actionPerformed(ActionEvent ae) {
			_window.dispose();
		}
	}

	// +[Class Dismisser]
	private class Dismisser extends WindowAdapter {
		private Window _childWindow = null;
		public void windowLostFocus(WindowEvent we) {
			dismiss(we);
		}
	}

	// -[Class Dismisser]

	protected final Window accessWindow() {
		return _window;
	}
	
	/**
	 * Re-centres on the window's current centre, so after a content change the window grows or
	 * shrinks around the same point.
	 */
	protected void pack() {
		_window.pack();
		MGWinUtil.centerWindowAt(_window, MGWinUtil.getCenterOfWindow(_window), true);
	}
	
	public abstract class SelectionGopher implements ListSelectionListener {
		protected SelectionGopher() {
		}

		/**
		 * Acts only on the settled selection and only when the subclass reports it valid, then
		 * behaves as an OK click.
		 */
		public final void valueChanged(ListSelectionEvent lse) {
			if(!lse.getValueIsAdjusting() && isSelectionValid())
				doClick_OK();
		}
		
		/**
		 * Event is considered when leaving this method.
		 * @return TRUE if has valid selection in list.
		 */
		protected abstract boolean isSelectionValid();
	}
	
	private class WindowActivity extends WindowAdapter {
		public void windowClosed(WindowEvent we) {
			recognizeWindowClosed(we);
		}
	}
	
	/**
	 * Nulling _app makes any later close event do nothing.
	 */
	protected void recognizeWindowClosed(WindowEvent we) {
		if (_app != null) {
			_app.accessMapView().requestFocus();
			_app = null;
		}
	}
}
