package com.calsatro.d20.common.live;

import com.calsatro.d20.LAF;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The frame of a live panel page: a title, the page's content and an OK and a Cancel button below
 * it.
 */
public class LivePanelOKCancelConstruct extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Decides how the content sits between the title and the buttons.
	 */
	public static class Control {
		/**
		 * By default the content keeps its preferred height at the top of the page.
		 */
		protected JComponent arrange(JComponent content) {
			return PanelFactory.newHuggingPanelN(content);
		}
	}

	/**
	 * The content takes all the room the page has, e.g. for a table.
	 */
	public static class MaxRealEstateControl extends Control {
		@Override
		protected JComponent arrange(JComponent content) {
			return content;
		}
	}

	private final JButton _buttonOK;
	private final JButton _buttonCancel;

	public LivePanelOKCancelConstruct(String title, JComponent content, Action actionOK, Action actionCancel) {
		this(title, content, actionOK, actionCancel, new Control());
	}

	public LivePanelOKCancelConstruct(String title, JComponent content, Action actionOK, Action actionCancel, Control control) {
		super(new BorderLayout(0, 4));
		setOpaque(false);

		_buttonOK = LAF.Button.ok(actionOK);
		_buttonCancel = LAF.Button.cancel(actionCancel);
		PanelFactory.matchSize(_buttonOK, _buttonCancel);

		JComponent areaCenter = LivePanel_Abstract.buildContent_Center();
		areaCenter.add(control.arrange(content), BorderLayout.CENTER);

		JComponent areaSouth = LivePanel_Abstract.buildContent_South();
		areaSouth.setLayout(new FlowLayout(FlowLayout.CENTER, 8, 0));
		areaSouth.add(_buttonOK);
		areaSouth.add(_buttonCancel);

		add(LivePanel_Abstract.buildContent_Title(title), BorderLayout.NORTH);
		add(areaCenter, BorderLayout.CENTER);
		add(areaSouth, BorderLayout.SOUTH);
	}

	public void setEnabledOK(final boolean enabled) {
		if (SwingUtilities.isEventDispatchThread())
			_buttonOK.setEnabled(enabled);
		else
			SwingUtilities.invokeLater(() -> _buttonOK.setEnabled(enabled));
	}

	/**
	 * Presses OK as the user would; a disabled OK does nothing.
	 */
	public void pressOK() {
		_buttonOK.doClick();
	}

	/**
	 * Presses OK once the Swing events already queued have run.
	 */
	public void pressOKQueued() {
		SwingUtilities.invokeLater(this::pressOK);
	}

	/**
	 * A listener that presses OK, e.g. for Enter in a field.
	 */
	public ActionListener buildPressOKListener() {
		return ae -> pressOK();
	}
}
