package com.calsatro.d20.common.decision;

import com.calsatro.lf.win.MGWinUtil;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.mvc.AbstractMVC;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JComponent;

/**
 * A panel that shows its default content with a console of buttons beneath, and can dive into a
 * context (a form) that takes the whole panel until the context exits again.
 */
public abstract class DivingContextPanelMVC extends AbstractMVC {

	private JComponent _area;
	private JComponent _areaDefault;
	private boolean _showConsole = true;

	protected abstract JComponent buildDefaultContent();

	protected abstract JComponent[] buildConsoleComponents();

	/**
	 * Runs when a context exits, so the default content can show what the context changed.
	 */
	protected abstract void updateDefaultContent();

	/**
	 * Call before the view is built to leave the console out.
	 */
	public void hideConsole() {
		_showConsole = false;
	}

	@Override
	protected JComponent buildContent_Initial() {
		_areaDefault = PanelFactory.newClearPanel(new BorderLayout(0, 2));
		_areaDefault.add(buildDefaultContent(), BorderLayout.CENTER);
		if (_showConsole) {
			JComponent console = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
			for (JComponent c : buildConsoleComponents())
				console.add(c);
			_areaDefault.add(console, BorderLayout.SOUTH);
		}

		_area = PanelFactory.newClearPanel();
		_area.add(_areaDefault, BorderLayout.CENTER);
		return _area;
	}

	private void show(JComponent content) {
		_area.removeAll();
		_area.add(content, BorderLayout.CENTER);
		MGWinUtil.forceValidate(_area);
		_area.repaint();
	}

	/**
	 * Replaces the default content by the context's content.
	 */
	public void diveIntoContext(DiveInContext context) {
		getView();
		context.attachParent(this);
		show(context.buildContent());
		context.triggerFocusMonger();
	}

	/**
	 * Leaves the current context and brings the refreshed default content back.
	 */
	public void exitContext() throws UserVisibleException {
		updateDefaultContent();
		show(_areaDefault);
	}
}
