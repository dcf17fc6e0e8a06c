/*
 * Shows the game log for one subscription model inside a tabletop gump, with an embedded browser
 * dice roller layered over the log scroller. The constructor builds the log pane and input footer,
 * then registers the pane to receive game-log and image updates. buildGumpContent stacks the dice
 * browser view and the scroller in one OverlayLayout panel. Callers set the dice notation, results
 * and roll flag through setDice, setResults and setRoll, then call reloadBrowser. reloadBrowser
 * turns those fields and the preferences into a query string, loads it, clears the fields, and
 * later sends the dice layer behind the log again.
 */
package com.calsatro.d20.common.gamelog;

import com.ralvavia.temp_extraction.common.jxbrowser.JxBrowserSwingBasicPanel;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.d20.common.lf.CanReplaceBodyPanel;
import com.calsatro.d20.common.options.dice.DiceLAF;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.ConfirmOnCloseGroupableGump;
import com.calsatro.lf.gump.GroupableGump;
import com.calsatro.lf.gump.GroupedGumpWalker;
import com.calsatro.lf.gump.GumpRetrieverStrategy;
import com.calsatro.lf.gump.SharedEastPopGroupableGump;
import com.calsatro.lf.gump.SharedFooterGroupableGump;
import com.calsatro.lf.gump.SharedToolbarGroupableGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGump;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.calsatro.lf.gump.ThereMustBeAtLeastOneGroupableGump;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.teamdev.jxbrowser.navigation.NavigationException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;

public final class EnhancedGameLogGump extends AbstractTabletopGump implements SharedToolbarGroupableGump, SharedFooterGroupableGump, ThereMustBeAtLeastOneGroupableGump, ConfirmOnCloseGroupableGump, SharedEastPopGroupableGump, GroupedGumpWalker {
	public static final String STANDARD_STYLE = "standard";
	public static final String BOXEDTEXT_STYLE = "boxedtext";
	
	private final AbstractApp _app;
	
	final EnhancedGameLogSubscriptionModel _model;
	
	private final EnhancedGameLogPane _gameLogPane;
	private CanReplaceBodyPanel _area;
	private final EnhancedGameLogInputPanel _areaFooter;
	
	private final EnhancedGameParticipantPanel _areaParticipants;
	private JComponent _dicePane;
	private JxBrowserSwingBasicPanel _browser;
	/**
	 * Holds the "?notation=..." prefix written by setDice; while it is empty, no query string is
	 * appended to the dice URL.
	 */
	private String dice = "";
	private String results = "";
	private boolean isRoll = false;
	private boolean isRolling = false;
	/**
	 * Re-read from the "customDiceScale" preference each time a URL is built; a value of zero or
	 * less leaves out the dieSize parameter.
	 */
	private int _dieSize = 100;
	private JScrollPane _scroller;
	
	public EnhancedGameLogGump(AbstractApp app, EnhancedGameLogSubscriptionModel model, EnhancedGameParticipantPanel participants) {
		this._app = app;

		this.assignHotKey(CommonHotKeys.Gump.GAME_LOG);
		
		this._model = model;
		this._areaParticipants = participants;
		_areaFooter = new EnhancedGameLogInputPanel(app.accessGameLogInputController());
		_gameLogPane = new EnhancedGameLogPane(_app, this, model);
		// The pane fills itself from the current log before it is registered, so it starts with
		// existing entries and then receives later ones.
		_gameLogPane.refreshLog();
		_app.accessGameLog().addObserver(_gameLogPane);
		
		_app.addRESImageUpdateListener(_gameLogPane);
	}

	EnhancedGameLogInputPanel peekFooter() {
		return _areaFooter;
	}

	public EnhancedGameLogSubscriptionModel accessModel() {
		return _model;
	}

	public void assignNetworkBusy(String playerName, boolean busy) {
		_areaParticipants.assignNetworkBusy(playerName, busy);
	}

	@Override
	protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView tabletop) {
		// Default bounds are x=200, y=300, with a width of 350 and a height of 425.
		return new TabletopGumpModel(new Rectangle(200, 300, 350, 425));
	}

	/**
	 * Builds the first browser panel, called once from buildGumpContent, and blocks until the page
	 * loads. With dice "?notation=2d6", results "3 5", isRoll true and no scale preference, the
	 * URL ends "index.html?notation=2d6@3 5&roll&dieSize=100". Unlike reloadBrowser, it adds no
	 * color or fade parameter.
	 */
	private JComponent dicePanelSwing()
	{
		this._browser = new JxBrowserSwingBasicPanel();
		_browser.getBrowser().settings().enableTransparentBackground();
		// A fully transparent background lets the log underneath show through the dice layer.
		_browser.getView().setBackground(new Color(0, 0, 0, 0));
		if(!_browser.getBrowser().settings().isTransparentBackgroundEnabled())
		{
			_browser.getBrowser().settings().enableTransparentBackground();
		}
		CreatureReference ctr =  null;
		_browser.initBridge(_app, ctr);
		
		// A custom URL preference replaces the page served by the local Jetty server; null or
		// empty falls back to the local dice page.
		String fromPrefs = (String) _app.accessPreferences().accessObject("customRollURL");
		String url = (fromPrefs == null || fromPrefs.isEmpty() || fromPrefs == "") 
				? "http://localhost:" + _app.getJettyPort() + "/dice/dice/index.html"
				: fromPrefs;
		
		String rollString = "";
		if(!this.dice.isEmpty())
		{
			rollString = this.dice;
			if(!this.results.isEmpty())
			{
				rollString = rollString + "@" + this.results;
			}
			if(this.isRoll)
			{
				rollString = rollString + "&roll";
			}
			if(this._app.accessPreferences().accessObject("customDiceScale") != null) {
				// The cast unboxes an Integer, so the preference must hold an Integer or the cast
				// throws ClassCastException.
				_dieSize = (int) this._app.accessPreferences().accessObject("customDiceScale");
			} else {
				_dieSize = 100;
			}
			if(_dieSize > 0) {
				rollString = rollString + "&dieSize=" + _dieSize;
			}
		}
		url = url + rollString;
		
		_browser.loadUrlAndWait(url);
		
		return _browser.getView();
	}
	/**
	 * Brings the dice layer to the front, builds the URL the same way as dicePanelSwing but also
	 * adds color and fade, and loads it without blocking. The fade delay comes from
	 * "diceFadeSpeed" and defaults to 150. The same delay times the pool task that moves the dice
	 * back.
	 */
	public void reloadBrowser(String color) {
		this.isRolling = true;
		this.diceMoveToFront();
		String fromPrefs = (String) _app.accessPreferences().accessObject("customRollURL");
		String url = (fromPrefs == null || fromPrefs.isEmpty() || fromPrefs == "") 
				? "http://localhost:" + _app.getJettyPort() + "/dice/dice/index.html"
				: fromPrefs;
		String rollString = "";	
		final Long delay = (this._app.accessPreferences().accessObject("diceFadeSpeed") != null)
					? Long.valueOf((int) this._app.accessPreferences().accessObject("diceFadeSpeed"))
					: 150L;
		if(this.dice != null && !this.dice.isEmpty())
		{
			rollString = this.dice;
			if(this.results != null && !this.results.isEmpty())
			{
				rollString = rollString + "@" + this.results;
			}
			
			LoggingManager.debug(this.getClass(), "dice color is " + color);
			
			if(color != null) 
			{
				rollString = rollString + "&color=" + color;
			} 
			else 
			{
				 // With no explicit color, the DiceLAF color is used with its first five
				 // characters dropped; if that color is unset, "blue" is used.
				 rollString = rollString + "&color=" + 
						 	((_app.accessDiceLAF().getDiceColor() == null || _app.accessDiceLAF().getDiceColor().isEmpty()) ? "blue" : _app.accessDiceLAF().getDiceColor().substring(5))
					;
			}
			
			String fade = "&fade=" + delay;
			if(this._app.accessPreferences().accessObject("diceFadeSpeed") != null) {
				fade = "&fade=" + delay;
			}
			rollString = rollString + fade;
			
			if(this.isRoll)
			{
				rollString = rollString + "&roll";
			}
			if(this._app.accessPreferences().accessObject("customDiceScale") != null) {
				_dieSize = (int) this._app.accessPreferences().accessObject("customDiceScale");
			} else {
				_dieSize = 100;
			}
			if(_dieSize > 0) {
				rollString = rollString + "&dieSize=" + _dieSize;
			}
		}
		
		url = url + rollString;

		// The browser is rebuilt when its main frame is absent or the query throws
		// IllegalStateException. The new view replaces the old one at index 0 of the overlay,
		// which is revalidated and brought to the front again.
		boolean reinit = true;
		try {
			if(this._browser.getBrowser().mainFrame().isPresent()) {
				reinit = false;
			}
		} catch(IllegalStateException e) {
			// for whatever reason we need to reinit the browser panel.
		}
		
		if(reinit) {
			System.out.println("****************************************  Reinitializing Dice Roller panel");
			this._browser = new JxBrowserSwingBasicPanel();
			_browser.getBrowser().settings().enableTransparentBackground();
			if(!_browser.getBrowser().settings().isTransparentBackgroundEnabled())
			{
				_browser.getBrowser().settings().enableTransparentBackground();
			}
			CreatureReference ctr =  null;
			_browser.initBridge(_app, ctr);
			_area.remove(_dicePane);
			_dicePane = _browser.getView();
			_area.add(_dicePane, 0);
			_area.revalidate();
			diceMoveToFront();
		}
		
		try {
			LoggingManager.debug(this.getClass(), "loading ... " + url);
			// Navigation failures are only logged; the fields below are still reset and the
			// move-back is still scheduled.
			_browser.loadURL(url);			
		} catch(NavigationException ne) {
			LoggingManager.debug(EnhancedGameLogGump.class, "There was a problem loading the url " + url + ": " + ne);
		}
		
		// reset values so that we don't re-roll previous rolls
		this.dice = "";
		this.results = "";
		this.isRoll = false;
		
		
		try {
			// move the dice back on a pool thread instead of blocking here
			ScheduledExecutorService threadExecutor = Rules.getInstance().getScheduledThreadPool("GameLogBrowser", null);
			Runnable r = () -> {
				try {
				    // The sleep is ten times the fade value, so the default of 150 waits 1500 ms.
				    // invokeLater then puts the layer change back on the Swing event thread.
				    Thread.sleep(delay*10); // waits for the roller fade
				    SwingUtilities.invokeLater(this::diceMoveToBack);
				} catch (InterruptedException e) { }
			};
			// Any failure to schedule is swallowed, and the dice layer then stays in front until
			// something moves it back.
			threadExecutor.execute(r);
		} catch(Exception e) {}
	}

	
	public void setDice(String dice) {
		DiceLAF laf = this._app.accessDiceLAF();
		if(laf.getDiceColor() != null && !laf.getDiceColor().isEmpty()) {
			laf.getDiceColor().substring(5);
		}
		// The prefix makes the stored value the start of the query string appended to the page
		// URL.
		this.dice = "?notation=" + dice;
	}
	
	public void setResults(String results) {
		this.results = results;
	}
	
	/**
	 * Keeps only the first ten values, space-separated: [4, 2, 6] becomes "4 2 6". An empty list
	 * clears the results.
	 */
	public void setResults(ArrayList<Integer> rolls) {
		// this will actually set the final results to display on the top die
		if(rolls.isEmpty()) {
			this.results = "";
			return;
		}
		
		this.results = "0";
		if(rolls.size() > 0) {
			this.results = ""+rolls.get(0);
		}
		for(int i=1; i<Math.min(rolls.size(), 10); i++) {
			this.results = this.results + " " + rolls.get(i);
		}
		this.results = this.results;
	}
	
	public void setRoll(boolean roll) {
		this.isRoll = roll;
	}
	
	@Override
	protected JComponent buildGumpContent() {
		// The dice pane is added at index 0, then sent behind the scroller, so the log is visible
		// and the dice layer is disabled until a roll.
		_scroller = _gameLogPane.getScroller();
		_area = new CanReplaceBodyPanel(_scroller);
		
		_area.setLayout(new OverlayLayout(_area));
		_dicePane = dicePanelSwing();
		_area.add(_dicePane, 0);
		diceMoveToBack();
		scrollerMoveToFront();
		return _area;
	}
	public void scrollerMoveToFront() {
		_area.moveToFront(_scroller);
	}
	public void scrollerMoveToBack() {
		_area.moveToBack(_scroller);
	}
	/**
	 * Enables the browser view while it is on top so it can render and receive input; isRolling
	 * reports this state.
	 */
	public void diceMoveToFront() {
		this.isRolling = true;
		_dicePane.setEnabled(true);
		_area.moveToFront(_dicePane);
	}
	/**
	 * Disabled once behind the scroller, so the hidden browser does not take clicks meant for the
	 * log.
	 */
	public void diceMoveToBack() {
		this.isRolling = false;
		_area.moveToBack(_dicePane);
		_dicePane.setEnabled(false);
	}
	public boolean isRolling()
	{
		return this.isRolling;
	}

	@Override
	public String accessTitle() {
		return _model.getName();
	}

	public EnhancedGameLogPane accessGameLogPane()
	{
		return _gameLogPane;
	}

	@Override
	public ArrayList<JMenuItem> buildContextMenu() {
		return null;
	}
	
	@Override
	public Dimension defineMinimumSize() {
		return new Dimension(200, 120);
	}

	@Override
	public boolean isPermanent() {
		return true;
	}
	
	/**
	 * The first activation scrolls the log to its end; each later activation moves focus to the
	 * input field.
	 */
	private boolean _virgin = true;
	@Override
	public void activate()
	{
		if( _virgin ) {
			_gameLogPane.pushScrollerToButton();
			_virgin = false;
		} else {
			_areaFooter.getInputText().requestFocus();
			_virgin = false;
		}
	}

	@Override
	public String defineGroup() {
		return "Game Log";
	}

	@Override
	public JComponent defineSharedToolbar() {
		return LAF.Button.png("gumpTabAdd",_gameLogPane.getNewTabAction());
	}

	@Override
	public JComponent declarePrimaryFocus() {
		return null;
	}
	
	public CanReplaceBodyPanel accessBody() {
		return _area;
	}

	public EnhancedGameParticipantPanel accessParticipatePanel() {
		return _areaParticipants;
	}
	
	public GameLogStorageManager accessGameLogStorageManager() {
		return _app.accessGameLogStorageManager();
	}

	@Override
	public JComponent defineSharedFooter() {
		// Lays out the input panel in the center with a button on the west that opens the context
		// menu.
		final JComponent area = LAF.Area.clear();
		area.add(_areaFooter, BorderLayout.CENTER);
		area.add(LAF.Button.edit(new ShowContextMenuAction()), BorderLayout.WEST);
		area.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 1));
		return area;
	}

	private class ShowContextMenuAction extends AbstractAction {
		private ShowContextMenuAction() {
			this.putValue(Action.SHORT_DESCRIPTION, "Show a context menu");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// show the context menu of the currently active gump
			EnhancedGameLogGump gump = (EnhancedGameLogGump) accessFrame().accessActiveGump();
			_gameLogPane.buildPopup(gump).show((Component) ae.getSource(), 0, 0);
		}
	}

	@Override
	public boolean confirmOnClose(JComponent anchor) {
		return D20LF.Dlg.showConfirmation(anchor, "Are you sure you want to delete this Subscription?");
	}

	@Override
	public Color accessTint(){
		return D20LF.C.Tint.overlayBG();
	}
	
	@Override
	public JComponent defineSharedEastPop() {
		// The participant panel is widened by 5 pixels beyond its current width before being
		// wrapped.
		final JComponent ap = PanelFactory.ensureWidth(_areaParticipants, _areaParticipants.getWidth() + 5);
		JComponent area = PanelFactory.newClearPanel();
		area.add(ap, BorderLayout.CENTER);
		return area;
	}
	
	/**
	 * Accepts every gump it is offered and limits retrieval to this class.
	 */
	public static class Fido implements GumpRetrieverStrategy {
		@Override
		public boolean wantsGump(TabletopGump gump) {
			return true;
		}

		@Override
		public Class[] allowedGumps() {
			return new Class[]{EnhancedGameLogGump.class};
		}
	}

	@Override
	public void walk(List<GroupableGump> gumps) {
		for (GroupableGump agump : gumps) {
			EnhancedGameLogGump gump = (EnhancedGameLogGump) agump;
			gump.accessGameLogPane().clearLog();
		}
	}

	@Override
	public Icon defineStartMenuIcon() {
		return LAF.StartMenu.GAMELOG_ICON;
	}
	
	public void refreshFont(){
		_gameLogPane.refreshFont();
	}
}
