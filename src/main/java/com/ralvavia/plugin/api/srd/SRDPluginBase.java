/*
 * Builds a JavaFX panel, embedded in Swing, that holds a search bar over a tab pane with a home
 * browser tab and a rules tab. Subclasses supply the home URL and the search site, and may
 * override the HTML adapters and the web engine override. A search term becomes a URL in
 * generateURL and opens in a new browser tab, unless a tab with the same title exists.
 * buildContent(SRDServices) must run first, since it creates _tabPane and _homeTab, which
 * searchSRD and goHome use. A static deactivate closes the browsers kept in a list shared by every
 * instance.
 */
package com.ralvavia.plugin.api.srd;

import com.evrenix.jfx.node.web.HyperlinkRedirect;
import com.evrenix.jfx.node.web.JFXWebCommon;
import com.evrenix.jfx.node.web.WebEngineOverride;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.event.KeyKiller;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

public abstract class SRDPluginBase
	implements SRDPlugin
{
	private static final Logger lg = Logger.getLogger(SRDPluginBase.class);
	private TabPane _tabPane;
	private SRDBrowserTabWrap _www;
	private SRDJxBrowserTabWrap _jxwww;
	private SRDBrowserTabWrap _homeTab;
	private SRDPluginRulesTabWrap _rulesTab;
	/**
	 * Static, so it is shared by all plugin instances; deactivate walks this list.
	 */
	static private ArrayList<SRDJxBrowserTabWrap> _browsers = new ArrayList<SRDJxBrowserTabWrap>();
	private JFXPanel _jfx;
	private SRDServices _svc;

	@Override
	public JComponent buildContent(SRDServices svc) {
		_svc = svc;
		_jfx = new JFXPanel();
		// JFXLAF.pokeScene is handed the private no-argument buildContent, which builds the scene
		// root; _svc is set before this so peekServices already returns it.
		JFXLAF.pokeScene(_jfx, this::buildContent);
		_jfx.addKeyListener(new KeyKiller());
		return _jfx;
	}

	public final SRDServices peekServices()
	{
		return _svc;
	}

	private Parent buildContent() {
		final TextField textCatSearch = new TextField();
		// Enter in the field and the Search button both use this handler; a blank or
		// whitespace-only term shows an error instead of searching.
		EventHandler<ActionEvent> searchHandler = new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent ae) {
				String searchTerm = textCatSearch.getText().trim();
				if (!searchTerm.isEmpty())
					searchSRD(searchTerm);
				else {
					D20LF.Dlg.showError(_jfx, "Please enter a search term.");
					// The focus request is queued through JFXThread.runSafe rather than made
					// directly, so the field gets focus back after the error dialog.
					JFXThread.runSafe(new Runnable() {
						@Override
						public void run() {
							textCatSearch.requestFocus();
						}
					});
				}
			}
		};
		textCatSearch.setOnAction(searchHandler);

		Button buttonSearch = new Button("Search");
		buttonSearch.setOnAction(searchHandler);

		BorderPane header = new BorderPane();
		BorderPane.setMargin(textCatSearch, new Insets(0,4,0,4));
		header.setCenter(textCatSearch);
		header.setRight(buttonSearch);
		header.setPadding(new Insets(4));

		_tabPane = new TabPane();
		// Every tab may be closed by default, but the home and rules tabs set closable to false,
		// so only search tabs can be closed.
		_tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);

		Tab rulesTab = buildRulesTab();
		final ObservableList<Tab> tabs = _tabPane.getTabs();
		// buildHomeTab also assigns _homeTab, which the reload below dereferences.
		final Tab homeTab = buildHomeTab();

			if(homeTab.getText().contains("D20PRO Guide"))
			{
				tabs.addAll(homeTab, rulesTab);
				_tabPane.getSelectionModel().select(rulesTab);
			}
			else
			{
				tabs.addAll(homeTab, rulesTab);
				_tabPane.getSelectionModel().select(rulesTab);
			}
			_homeTab.peekWebView().getEngine().reload();


		// One-shot listener: the first change of the home tab's selected state calls goHome and
		// then removes itself. The rules tab is selected at start, so this fires when the user
		// first selects the home tab.
		class LoadHomeAdapter
			implements ChangeListener<Boolean>
		{
			@Override
			public void changed(
				ObservableValue<? extends Boolean> val,
				Boolean old,
				Boolean neo)
			{
				goHome();
				homeTab.selectedProperty().removeListener(this);
			}
		}

		homeTab.selectedProperty().addListener(new LoadHomeAdapter());

		BorderPane pane = new BorderPane();
		pane.setTop(header);
		pane.setCenter(_tabPane);
		return pane;
	}



	/**
	 * Example:
	 * 	<code><pre>
	 * 	return new SRDBrowserTabWrap.HTMLAdapter() {
	 *		@Override
	 *		public String adapt(String html) {
	 *			CharSequence toRemove="<div class='h0'>Modifiers</div>";
	 * 			CharSequence toInsert="<div class='h0'>Skills</div><div class='body'>Enter skill table here...</div>";
	 *			return html.replace(toRemove, toInsert);
	 *		}
	 *	};
	 *	</pre></code>
	 */
	protected SRDBrowserTabWrap.HTMLAdapter peekHomeTabAdapter() {
		// The default supplies no adapter; subclasses override this to rewrite the home page HTML,
		// as in the example.
		return null;
	}

	protected SRDGuideTabWrap.HTMLAdapter peekGuideTabAdapter()
	{
		return null;
	}


	/**
	 * Builds a non-closable "Search" tab whose refresh button loads the fixed guide URL through
	 * goWWW.
	 */
	private Tab buildWWWTab() {
		_www = new SRDBrowserTabWrap("Search", new WWWHomeAdapter());
		JFXWebCommon.redirectHyperlinksToOS(_www.peekWebView(), peekWebEngineOverride());
		Tab tab = _www.peekTab();
		tab.setClosable(false);

		Button wwwButton = buildRefreshButton();
		wwwButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent ae) {
				goWWW();
			}
		});
		tab.setGraphic(wwwButton);

		return tab;
	}

	/**
	 * Rewrites page HTML line by line, swapping one logo block for another.
	 */
	private class WWWHomeAdapter
		implements SRDBrowserTabWrap.HTMLAdapter
	{
		@Override
		public String adapt(String html) {
			// Lines are split on the platform line separator. A line containing the matched
			// address is replaced by an anchor line and an image line, and sink = 1 then drops the
			// line that follows. For example, A, match, B, C becomes A, anchor, image, C. Each
			// output line, the last one included, ends with a separator.
			String[] lines = html.split(System.lineSeparator());
			LinkedList<String> result = new LinkedList<String>();
			int sink = 0; //sinking layers of <a tags
			for(String line : lines) {
				if( line.indexOf("http://www.epictable.com") != -1 ) {
					//skip old logo and replace it with new logo
					result.add("<a href=\"http://d20pfsrd.com\">");
					result.add("<img src=\"http://www.d20pfsrd.com/_/rsrc/1443212700456/config/customLogo.gif?revision=40\"/>");
					sink = 1;
				} else if (sink > 0) {
					--sink;
				} else {
					result.add(line);
				}
			}
			StringBuilder out = new StringBuilder();
			for(String line: result) {
				out.append(line).append(System.lineSeparator());
			}
			return out.toString();
		}

	}

	private Tab buildHomeTab() {
		// The tab title comes from peekName, and the subclass adapter, possibly null, is passed
		// through.
		_homeTab = new SRDBrowserTabWrap(peekName(), peekHomeTabAdapter());
		JFXWebCommon.redirectHyperlinksToOS(_homeTab.peekWebView(), peekWebEngineOverride());
		Tab tab = _homeTab.peekTab();
		tab.setClosable(false);

		Button homeButton = buildRefreshButton();
		homeButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent ae) {
				goHome();
			}
		});
		tab.setGraphic(homeButton);

		return tab;
	}

	/**
	 * By default, links clicked in a web view open in the operating system's browser; subclasses
	 * may return a different override.
	 */
	protected WebEngineOverride peekWebEngineOverride() {
		return new WebEngineOverride(HyperlinkRedirect.REDIRECT_TO_OS_BROWSER);
	}

	private Tab buildRulesTab() {
		_rulesTab = new SRDPluginRulesTabWrap(this);
		Tab tab = _rulesTab.peekTab();
		tab.setClosable(false);
		return tab;
	}

	/**
	 * Loads the subclass home URL into the home tab; _homeTab and _jfx must already be built.
	 */
	private void goHome() {
		String url = peekHomeURL();
		lg.debug("Going home: " + url);
		_homeTab.loadURL(url, _jfx);
	}

	private void goWWW() {
		String url = "https://guide.example/";
		lg.debug("Going www: " + url);
		_www.loadURL(url, _jfx);
	}

	protected abstract String peekHomeURL();

	protected SRDBrowserTabWrap.HTMLRedirect peekSearchRedirect() {
		return null;
	}

	/**
	 * A term starting with "http" in any case is returned as is, without encoding. Otherwise "fire
	 * ball" is encoded to "fire+ball" and then "fire%20ball". If the search site contains
	 * "google", the query becomes the quoted term followed by %20 and the rules system name.
	 * Otherwise it becomes fire%20ball%20site%3A plus the site.
	 */
	protected String generateURL(String searchTerm)
	{
		if(searchTerm.regionMatches(true, 0, "http", 0, 4))
		{
			return searchTerm;
		}

		String url = "https://www.google.com/search?q=";
		StringBuilder urlBuilder = new StringBuilder(url);
		try {
			searchTerm = URLEncoder.encode(searchTerm, "UTF-8").replace("+","%20");
		}
		catch(UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this is rethrown unchecked.
			throw new IllegalStateException(e);
		}
		if(peekSiteForSearch().toLowerCase().contains("google"))
		{
			urlBuilder.append("\"" + searchTerm + "\"").append("%20").append(Rules.getInstance().SYSTEM);
		}
		else
		{
			urlBuilder.append(searchTerm).append("%20site%3A").append(peekSiteForSearch());
		}
		return urlBuilder.toString();
	}
	protected abstract String peekSiteForSearch();

	@Override
	public void searchSRD(final String searchTerm) {
		// The URL is built on the calling thread; all tab changes run on the JavaFX thread through
		// runSafe.
		final String url = generateURL(searchTerm);
		lg.info("categoryLookup: " + url);
		JFXThread.runSafe(new Runnable() {
			@Override
			public void run() {
				ObservableList<Tab> tabs = _tabPane.getTabs();
				// Tabs are matched by a case-insensitive comparison of their title with the raw
				// search term; a match is selected and no new page is loaded.
				for (Tab tab : tabs) {
					if (tab.getText().equalsIgnoreCase(searchTerm)) {
						_tabPane.getSelectionModel().select(tab);
						lg.debug("Reusing Tab");
						return;
					}
				}

				SRDBrowserTabWrap tabWrap = new SRDBrowserTabWrap(searchTerm, peekSearchRedirect());
				JFXWebCommon.redirectHyperlinksToOS(tabWrap.peekWebView(), peekWebEngineOverride());
				Tab tab = tabWrap.peekTab();
				// The tab is added to the pane before its page starts loading and before it is
				// selected.
				tabs.add(tab);
				tabWrap.loadURL(url, _jfx);
				_tabPane.getSelectionModel().select(tab);
				lg.debug("Adding Tab: " + tab.getText() + '(' + tab.getId() + ')');
			}
		});
	}

	/**
	 * Uses the home.png icon as a bare graphic. On any failure, such as a missing resource, it
	 * logs the error and shows the text "Refresh" instead.
	 */
	public static Button buildRefreshButton()
	{
		Button buttonRefresh = JFXLAF.Bttn.normal();
		try {
			String url = LAF.peekURL("home.png").toString();
			buttonRefresh.setGraphic(new ImageView(url));
			JFXLAF.Bttn.undecorate(buttonRefresh);
		}
		catch(Exception e) {
			lg.error("Failed to load refresh graphic", e);
			buttonRefresh.setText("Refresh");
		}
		return buttonRefresh;
	}

	/**
	 * Closes each browser in the shared list whose panel holds a browser that is not null and not
	 * already closed.
	 */
	public static void deactivate(){
		for(int i = 0; i < _browsers.size(); i++){
			if(_browsers.get(i).accessPanel().getBrowser() != null && _browsers.get(i).accessPanel().getBrowser().isClosed() == false){
				_browsers.get(i).accessPanel().getBrowser().close();
			}
		}
	}

}
