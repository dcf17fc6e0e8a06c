/*
 * Shows an instrument's drop bar whose body can be collapsed or expanded from title-bar buttons,
 * and remembers that choice across sessions. Each instrument class has its own remembered state.
 * The Hide and Show buttons share one CardLayout slot. A click swaps the visible card, adds or
 * removes the instrument's key in a set held in the app preferences, rebuilds the body from the
 * subclass's shown or hidden component, and saves preferences. The constructor stores the app
 * before building, since both the title bar and the body read the preference set through it.
 */
package com.calsatro.d20.common.map.instrument;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.options.D20PreferencesModel;
import com.calsatro.lf.win.MGWinUtil;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;

public abstract class MapInstrumentDropBar_Expander extends MapInstrumentDropBar_Abstract {

	private JButton _buttonHide;

	private JButton _buttonShow;

	private JComponent _areaBody;

	private CardLayout _layout;

	private final AbstractApp _app;

	private static final String HIDE = "hide";

	private static final String SHOW = "show";

	public MapInstrumentDropBar_Expander(AbstractApp app, MapInstrument_Default instrument, boolean showCancelButton) {
		super(instrument, showCancelButton);

		_app = app;
		// Runs only after _app is assigned, because building the title bar and body calls isShown,
		// which reads preferences through _app.
		buildContent(showCancelButton);
	}

	@Override
	protected boolean delayContentBuild() {
		return true;
	}

	/**
	 * The body counts as shown when the instrument's key is absent from the hidden set. Any
	 * failure is logged and treated as collapsed.
	 */
	private boolean isShown() {
		try {
			Set<String> hidden = peekHidden();
			return !hidden.contains(memoryKey());
		} catch (Exception e) {
			LoggingManager.severe(MapInstrumentDropBar_Expander.class, "Unexpected failure", e);
			return false;
		}
	}

	private String memoryKey() {
		// The key is the instrument's class name, so every instrument of the same class shares one
		// collapsed state.
		return accessInstrument().getClass().getName();
	}

	/**
	 * Keys of the instruments whose detail is collapsed, kept in the preferences.
	 */
	private Set<String> peekHidden() {
		D20PreferencesModel preferences = _app.accessPreferences();
		String key = MapInstrumentDropBar_Expander.class.getName();
		// An empty set is created on first use and assigned under this class's name, so callers
		// never get null.
		Set<String> hidden = (Set<String>) preferences.accessObject(key);
		if (null == hidden) {
			hidden = new HashSet<>();
			preferences.assignObject(key, hidden);
		}

		return hidden;
	}

	@Override
	protected JComponent buildContent_TitleBarLeft() {
		_buttonHide = LAF.Button.png(HIDE, new HideAction());
		_buttonShow = LAF.Button.png(SHOW, new ShowAction());

		_layout = new CardLayout();
		JComponent area = LAF.Area.clear(_layout);
		area.add(_buttonHide, HIDE);
		area.add(_buttonShow, SHOW);

		// When the body is shown the Hide button is offered, and when it is collapsed the Show
		// button is offered.
		_layout.show(area, isShown() ? HIDE : SHOW);

		return LAF.Area.miniWrapper(area);
	}

	private class HideAction extends AbstractAction {

		private HideAction() {
			putValue(SHORT_DESCRIPTION, "Hide Detail");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The Hide button's parent is the CardLayout area, so this swaps the slot to the Show
			// button.
			_layout.show(_buttonHide.getParent(), SHOW);

			peekHidden().add(memoryKey());

			updateBody();
			_app.savePreferences();
		}

	}

	private class ShowAction extends AbstractAction {

		private ShowAction() {
			putValue(SHORT_DESCRIPTION, "Show Detail");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			_layout.show(_buttonHide.getParent(), HIDE);

			peekHidden().remove(memoryKey());

			updateBody();
			_app.savePreferences();
		}

	}

	@Override
	protected final JComponent buildContent_Body() {
		_areaBody = LAF.Area.clear();
		_areaBody.add(determineBody());
		return _areaBody;
	}

	public final void updateBody() {
		// Clears the old body first so only one component sits in the area.
		_areaBody.removeAll();
		_areaBody.add(determineBody());
		MGWinUtil.forceValidate(_areaBody);
		_areaBody.repaint();
	}

	private JComponent determineBody() {
		return isShown() ? accessContent_BodyShown() : accessContent_BodyHidden();
	}

	protected abstract JComponent accessContent_BodyShown();

	protected abstract JComponent accessContent_BodyHidden();

}
