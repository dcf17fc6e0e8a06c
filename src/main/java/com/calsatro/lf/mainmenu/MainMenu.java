/*
 * Provides the tabletop start menu: a toggle button that expands into a list of buttons, one per
 * open or permanent gump, plus any app-specific menu content. The constructor builds the standard
 * gumps from the app's definitions and listens to the game model so creature consoles are
 * refreshed or closed as the game changes. initialize() records the permanent gumps in the group
 * map and only then registers GumpActivityAdapter with the tabletop, which keeps the map in step
 * as gumps open and close. buildContent() must run before any visibility change, since it creates
 * the panels that configureVisibility uses; each expansion rebuilds the button list from the map.
 */
package com.calsatro.lf.mainmenu;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.creature.CreatureConsoleGump;
import com.calsatro.d20.common.decision.DecisionGump;
import com.calsatro.d20.common.extensions.ExtensionsGump;
import com.calsatro.d20.common.extensions.web.WebExtensionsGump;
import com.calsatro.d20.common.game.AbstractGameModel;
import com.calsatro.d20.common.game.GameModelListener;
import com.calsatro.d20.common.gamelog.EnhancedGameLogGump;
import com.calsatro.d20.common.gamelog.EnhancedGameLogSubscriptionModel;
import com.calsatro.d20.common.gamelog.EnhancedGameParticipantPanel;
import com.calsatro.d20.common.init.RosterGump;
import com.calsatro.d20.common.lf.BuildsContent;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.calsatro.d20.common.lf.StartMenuButton;
import com.calsatro.d20.common.library.FixedTabGump;
import com.calsatro.d20.common.library.FixedTabGumpSection;
import com.calsatro.d20.common.options.OptionsGump;
import com.calsatro.d20.common.options.dice.CoreDiceGump;
import com.calsatro.d20.common.options.dice.CustomDiceGump;
import com.calsatro.d20.common.rest.VTIOGump;
import com.calsatro.d20.common.srd.SRDGump;
import com.calsatro.d20.common.util.WebHelpAction;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.AvoidMainMenu;
import com.calsatro.lf.gump.GroupableGump;
import com.calsatro.lf.gump.GumpRetrieverStrategy;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGump;
import com.calsatro.lf.gump.TabletopGumpActivityListener;
import com.calsatro.lf.gump.TabletopGumpFrame;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.lorbenix.jadvanced.panel.ClearPanel;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public final class MainMenu implements BuildsContent
{
	/**
	 * Tool names matched in the constructor to choose a hot key; any other tool name gets none.
	 */
	public static final String TOOL_NAME_GAME = "Game Tools";
	public static final String TOOL_NAME_DRAW = "Draw Tools";

	private final AbstractApp<?> _app;
	
	private MainMenuPanel _areaTint;
	private JComponent _area;
	
	private final RosterGump _roster;
	/**
	 * Each is null when the app defines no sections for it, and is then left out of the permanent
	 * gumps.
	 */
	private final com.calsatro.d20.common.library.FixedTabGump _library, _rulesLibrary;
	/**
	 * Keeps the iteration order of defineTools, so initialize adds the tool gumps in that order.
	 */
	private final Map<String, com.calsatro.d20.common.library.FixedTabGump> _tools;
	private final CoreDiceGump _coreDice;
	private final CustomDiceGump _customDice;
	private final DecisionGump _decision;
	private final OptionsGump _options;
	private final ExtensionsGump _extensions;
	
	private JComponent _areaItems;
	/**
	 * Single-column grid that is emptied and refilled with gump buttons each time the menu
	 * expands.
	 */
	private final JComponent  _areaFrameButtons;
	
	/**
	 * Key is the gump's group when it is a GroupableGump, or null for all ungrouped gumps; a row
	 * never holds the same gump twice, and a key is dropped once its row becomes empty.
	 */
	private final LinkedHashMap<String, ArrayList<TabletopGump>> _gumps;
	private final GumpActivityAdapter _activity;
	
	/**
	 * Shown and hidden together whenever the menu expands or collapses.
	 */
	private final ArrayList<JComponent> _compsToHide;

	/**
	 * Filled by initialize and read by recallPreviouslyActiveGumps, so recall finds nothing if
	 * initialize has not run.
	 */
	private final ArrayList<TabletopGump> _permanentGumps;
	
	/**
	 * May be null when the app defines no additional gumps.
	 */
	private final AbstractTabletopGump[] _additionalGumps;

	/**
	 * Its visibility doubles as the expanded state read by isMenuShowing.
	 */
	private final JComponent  _startMenu = LAF.Menu.startMenu();

	private final EnhancedGameParticipantPanel _participants;

	/**
	 * May be null, in which case no extra component sits beside the main button.
	 */
	private final Extensions _againstMainMenu;

	private final SRDGump _srd;
	
	private final WebExtensionsGump _webExtGump;

	/**
	 * Null until accessGameBoard is first called.
	 */
	private VTIOGump _gameBoard;

	/**
	 * Null until buildContent runs.
	 */
	private JButton _buttonMain;
    
	
	public MainMenu(AbstractApp<?> app, Extensions controller)
	{
		_app = app;
		_againstMainMenu = controller;
		
		// The same participants panel is handed to every game log gump made by buildGameLogGump.
		_participants = new EnhancedGameParticipantPanel(_app.accessParticipants(), _app.accessGameLogInputController().showNetworkBusy());
				
		_permanentGumps = new ArrayList<TabletopGump>();

		_areaFrameButtons = PanelFactory.newClearPanel(new GridLayout(0,1));
		_areaFrameButtons.setBorder(D20LF.Brdr.padded(1));
		
		this._compsToHide = new ArrayList<JComponent>();
		this._gumps = new LinkedHashMap<String, ArrayList<TabletopGump>>();

		FixedTabGumpSection[] sections = app.defineLibrary(); 
		_library = null !=  sections ? new FixedTabGump( "Content Library", JudgeHotKeys.Gump.LIBRARY, sections ) : null;
		
		sections = app.defineRulesLibrary(); 
		_rulesLibrary = null !=  sections ? new FixedTabGump( "Rules Library", JudgeHotKeys.Gump.LIBRARY_RULES, sections ) : null;
		
		Map<String, FixedTabGumpSection[]> toolSections = app.defineTools();
		
		_tools = new LinkedHashMap<String, FixedTabGump>();
		
		// Example: an entry named "Draw Tools" gets the draw-tools hot key, "Game Tools" the
		// game-tools hot key, and any other name a gump without a hot key.
		for( Map.Entry<String, FixedTabGumpSection[]> entry : toolSections.entrySet() )
		{
			KeyStroke hotKey;
			String toolName = entry.getKey();
			
			if( TOOL_NAME_DRAW.equals( toolName ) )
				hotKey = JudgeHotKeys.Gump.DRAW_TOOLS;
			else if( TOOL_NAME_GAME.equals( toolName ) )
				hotKey = CommonHotKeys.Gump.GAME_TOOLS;
			else
				hotKey = null;
			
			_tools.put( toolName, new FixedTabGump( toolName, hotKey, entry.getValue() ) ); 
		}
			
		_coreDice = new CoreDiceGump( app );
		
		_customDice = new CustomDiceGump( app );
		
		_decision = new DecisionGump( app );
		
		_options = new OptionsGump( app.buildOptionsConsole() );
		
		_extensions = new ExtensionsGump( app );
		
		_activity = new GumpActivityAdapter();
		
		_roster = new RosterGump( app );

		_additionalGumps = app.defineAdditionalGumps();

		// After every change to actives, initiative mode or population, the creature consoles are
		// refreshed.
		final GumpUpdaterWhenModelChanges updater = new GumpUpdaterWhenModelChanges();
		final AbstractGameModel game = (AbstractGameModel) _app.accessGame();
		game.addGameModelListener( updater );
		
		// Built only when the app reports it has an SRD; otherwise initialize skips it.
		_srd = _app.hasSRD() ? new SRDGump(_app) : null;
		
		_webExtGump = new WebExtensionsGump(app);
	}

	public void assignNetworkBusy( String playerName, boolean isBusy )
	{
		_participants.assignNetworkBusy(playerName, isBusy);
	}
	
	public EnhancedGameLogGump buildGameLogGump( EnhancedGameLogSubscriptionModel glSubModel )
	{
		return new EnhancedGameLogGump(_app,glSubModel,_participants);
	}

	private class GumpUpdaterWhenModelChanges implements GameModelListener
	{
		public void activesChanged( AbstractGameModel source )
		{
			updateCreatureConsoles();
		}

		public void initModeChanged( AbstractGameModel source )
		{
			updateCreatureConsoles();
		}

		public void populationChanged( AbstractGameModel source )
		{
			updateCreatureConsoles();
		}
	}

	/**
	 * Consoles whose creature still exists are updated, others are closed through their own frame;
	 * the loop walks the separate list returned by retrieveGumps, so changes to _gumps while
	 * closing do not disturb it.
	 */
	public void updateCreatureConsoles()
	{
		ArrayList<TabletopGump> gumps = retrieveGumps( CreatureConsoleGump.class );
		for( TabletopGump gump : gumps )
		{
			CreatureConsoleGump ccg = (CreatureConsoleGump) gump;

			if( ccg.existsInGame() )
				ccg.update();
			else
			{
				ccg.accessFrame().closeGroupedGump(ccg);
			}
		}
	}

	public final RosterGump accessRoster()
	{
		return _roster;
	}
	
	public final CoreDiceGump accessCoreDice()
	{
		return _coreDice;
	}
	
	public final CustomDiceGump accessCustomDice()
	{
		return _customDice;
	}
	
	public final DecisionGump accessDecisionGump()
	{
		return _decision;
	}
	
	public final com.calsatro.d20.common.library.FixedTabGump accessLibrary()
	{
		return _library;
	}
	
	public final com.calsatro.d20.common.library.FixedTabGump accessRulesLibrary()
	{
		return _rulesLibrary;
	}
	
	/**
	 * Returns null for a name that defineTools did not supply.
	 */
	public final com.calsatro.d20.common.library.FixedTabGump accessTools( String toolName )
	{
		return _tools.get( toolName );
	}
	
	public final OptionsGump accessOptions()
	{
		return _options;
	}
	
	public final ExtensionsGump accessExtensions()
	{
		return _extensions;
	}

	/**
	 * The game board gump, built on first use.
	 */
	public final VTIOGump accessGameBoard()
	{
		if( null == _gameBoard )
			_gameBoard = new VTIOGump( _app );
		return _gameBoard;
	}

	private class GumpActivityAdapter implements TabletopGumpActivityListener
	{
		/**
		 * Grouped gumps share their group's key; every other gump lands under the null key.
		 */
		private String resolveKey( TabletopGump gump )
		{
			if( gump instanceof GroupableGump )
				return ((GroupableGump) gump).defineGroup();
			else
				return null;
		}

		/**
		 * Adding a gump that is already recorded leaves the map unchanged.
		 */
		public void recognizeGumpAdded( TabletopGump gump )
		{
			if( null == gump )
				throw new IllegalArgumentException( "null gump not allowed" );

			String key = resolveKey( gump );
			ArrayList<TabletopGump> row = _gumps.get( key );
			if( null == row )
			{
				row = new ArrayList<TabletopGump>();
				_gumps.put( key, row );
			}

			if( !row.contains( gump ) )
				row.add( gump );
		}

		/**
		 * Game log gumps first detach their pane from image updates and their model from storage;
		 * then the gump is removed from its row, throwing if its key or the gump itself was never
		 * recorded.
		 */
		public void recognizeGumpRemoved( TabletopGump gump )
		{
			if(gump instanceof EnhancedGameLogGump)
			{
				final EnhancedGameLogGump eglg = (EnhancedGameLogGump) gump;
				_app.removeRESImageUpdateListener(eglg.accessGameLogPane());
				_app.accessGameLogStorageManager().removeModel(eglg.accessModel());
			}
			
			String key = resolveKey( gump );
			ArrayList<TabletopGump> row = _gumps.get( key );
			if( null == row )
				throw new IllegalArgumentException( "unrecognized key: " + key );

			if( !row.remove(gump) )
				throw new IllegalArgumentException( "unrecognized gump: " + gump );

			// Dropping the empty row keeps configureVisibility from reaching a group with no first
			// member.
			if( row.isEmpty() )
				_gumps.remove( key );
		}
	}

	/**
	 * The first stored game log gump supplies the frame and is the only one demanded and made
	 * permanent; each later one is attached to that frame without being shown. Example: with gumps
	 * A, B and C, A opens the frame, and B and C become extra entries in A's frame.
	 */
	private void initializeGameLogGumps() {

		TabletopAndGumpView tabletop = _app.accessTabletop();
		TabletopGumpFrame frame = null;
		boolean isFirst = true;
		
		for( EnhancedGameLogGump logGump : _app.accessGameLogStorageManager().accessInitialGumps() ) {
			
			if(frame == null) {	
				frame = logGump.accessFrame(tabletop);
			}
			else {
				logGump.assignFrame(frame);
				frame.addGump(logGump, false);
			}
			
			if(isFirst) {
				frame.demandGump(logGump);
				_permanentGumps.add(logGump);
				isFirst = false;
			}
		}			
	}
	
	/**
	 * The order of the adds below does not decide button order, because configureVisibility sorts
	 * the buttons.
	 */
	public void initialize()
	{
		initializeGameLogGumps();
		
		if(null != _library)
			_permanentGumps.add( _library );

		if(null != _rulesLibrary)
			_permanentGumps.add( _rulesLibrary );
		
		for( FixedTabGump tg : _tools.values() )
			_permanentGumps.add( tg );
		
		_permanentGumps.add( _coreDice );
		
		_permanentGumps.add( _decision );

		if( null != _srd ) {
			_permanentGumps.add( _srd );
		}
		
		if( null != _webExtGump ) {
			_permanentGumps.add( _webExtGump );
		}
		
		_permanentGumps.add( _options );
		// The extensions gump is offered only when extensions are present.
		if( ExtensionsGump.areExtensionsPresent() )
			_permanentGumps.add( _extensions );
		
		_permanentGumps.add( _roster );

		if( null != _additionalGumps )
			for( AbstractTabletopGump gump : _additionalGumps )
				_permanentGumps.add( gump );
			

		// Going through the adapter applies the same grouping rules used for gumps opened later.
		for( TabletopGump gump : _permanentGumps )
			_activity.recognizeGumpAdded( gump );
		
		_app.accessTabletop().addTabletopGumpActivityListener( _activity );
	}
	
	/**
	 * Reopens each permanent gump whose persisted frame model, looked up by frame title, is marked
	 * active; gumps with no saved model stay closed.
	 */
	public void recallPreviouslyActiveGumps()
	{
		TabletopAndGumpView tabletop = _app.accessTabletop();
		for( TabletopGump gump : _permanentGumps )
		{
			TabletopGumpModel model = _app.accessFramesPersistModel().accessModel( TabletopGumpFrame.resolveTitle( gump ) );
			if( null != model )
				if( model.isActive() )
					tabletop.demandGump( gump );
		}
	}
	
	public JButton accessMainButton() {
		return _buttonMain;
	}
	
	/**
	 * Lays out the main button and optional companion on top, the gump buttons and app-specific
	 * content below, and the start menu, then starts collapsed.
	 */
	@Override
	public JComponent buildContent()
	{
		_areaItems = buildContent_South();
		_compsToHide.add( _areaItems );
		
		_buttonMain = LAF.Button.png( "startMenu", new MainMenuAction() );
		JComponent areaN = PanelFactory.newClearPanel();
		areaN.add( _buttonMain, "West" );
		
		// The companion component is asked for once here and later shown only while the menu is
		// expanded.
		if( null != _againstMainMenu )
			_againstMainButton = _againstMainMenu.buildContent_AgainstMainButton();
		if( null != _againstMainButton )
			areaN.add( _againstMainButton );
		
		_areaTint = new MainMenuPanel();
		_areaTint.add( areaN, "North" );
		_areaTint.add( _areaItems, "South" );
		
		_compsToHide.add( _startMenu );
		_areaTint.add( _startMenu );

		_area = new MainMenuContent();
		_area.add( _areaTint, "Center" );
		
		// The size is set by hand to the preferred size, and validateAndRepaint repeats this after
		// each toggle because the content changes.
		_area.setSize( _area.getPreferredSize() );
		
		configureVisibility( false );
		
		// swallows mouse events so they do not reach the tabletop beneath
		_area.addMouseListener( new MouseAdapter() {
			
		});
		
		return _area;
	}

	public static class MainMenuContent extends ClearPanel{}
	
	/**
	 * Gump buttons go in a vertical box on the left; app-specific menu content, when the app
	 * supplies any, goes to its right in a 160 by 300 scroll pane with a permanent vertical
	 * scrollbar.
	 */
	private JComponent buildContent_South()
	{
		JComponent area = Box.createVerticalBox();
		JComponent area2 = Box.createHorizontalBox();
	
		{
			_app.accessOptionsControlPanel();
			
			area.add( _areaFrameButtons );
		}
		
		area2.add( area );
		
		JComponent areaSpecialMainMenu = _app.buildContent_MainMenu();
		
		if( null != areaSpecialMainMenu )
		{
			JPanel panel = LAF.Area.clear();
			panel.setLayout( new FlowLayout( FlowLayout.LEADING ) );
			panel.add( areaSpecialMainMenu );
			JScrollPane scroll = LAF.Area.sPane( panel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
			scroll.setPreferredSize( new Dimension( 160, 300 ) );
			scroll.scrollRectToVisible( scroll.getBounds() );
			area2.add( scroll );
		}
		
		return area2;
	}
	
	/**
	 * Labelled with the gump's frame title, with the hot key text as tooltip when the gump has
	 * one; invoking it collapses the menu before asking the tabletop to show the gump.
	 */
	public class DemandGumpAction extends AbstractAction
	{
		private final TabletopGump _gump;

		private DemandGumpAction( TabletopGump gump )
		{
			super( TabletopGumpFrame.resolveTitle( gump ) );
			
			KeyStroke hotKey = gump.accessHotKey();
			if( null != hotKey )
				putValue( SHORT_DESCRIPTION, LAF.getAccText( hotKey ) );
			
			_gump = gump;
		}

		@Override
		public void actionPerformed( ActionEvent e )
		{
			dismissMainMenu();
			
			_app.accessTabletop().demandGump( _gump );
		}
	}
	
	/**
	 * Translucent tint (alpha 200 of 255) drawn behind the menu while it is expanded.
	 */
	public static class MainMenuPanel extends D20TintPanel
	{
		private static final Color BG = new Color( 10, 66, 110, 200 );

		private static final Color BRDR = LAF.Menu.START_MN_BORDER;
		
		private MainMenuPanel()
		{
			super( BG );
		}
		
		/**
		 * Collapsed, the tint is cleared and the line border gives way to padding, so only the
		 * button area is left without a painted background.
		 */
		private void configureVisibility(boolean visible)
		{
			assignTintColor( (visible ? BG : null ));
			setBorder( visible ? BorderFactory.createLineBorder( BRDR ) : D20LF.Brdr.padded(1) );
		}
	}
	
	private boolean isMenuShowing()
	{
		return _startMenu.isVisible();
	}
	
	private class MainMenuAction extends AbstractAction
	{
		@Override
		public void actionPerformed( ActionEvent ae )
		{
			// Each press flips the current state, expanding a collapsed menu and collapsing an
			// expanded one.
			boolean showMenu = !isMenuShowing();
			configureVisibility( showMenu );
			
			validateAndRepaint();
		}
	}

	/**
	 * Requires _area to have a parent already, since the parent is validated after the resize.
	 */
	private void validateAndRepaint()
	{
		_area.setSize( _area.getPreferredSize() );
		_area.getParent().validate();
		_area.repaint();
	}
	
	/**
	 * Mirrors the last value passed to configureVisibility.
	 */
	private boolean _isVisible = false;
	
	public boolean isExpanded()
	{
		return _isVisible;
	}
	
	/**
	 * On expand the buttons are rebuilt from the current map; on collapse the old buttons stay but
	 * their area is hidden.
	 */
	private void configureVisibility( boolean visible )
	{
		_isVisible = visible;
		
		if( visible )
		{
			// Clearing first keeps repeated expansions from stacking duplicate buttons.
			_areaFrameButtons.removeAll();

			ArrayList<TabletopGump> orderedGumps = new ArrayList<TabletopGump>();
			{
				String group;
				Iterator<String> groups = _gumps.keySet().iterator();
				while( groups.hasNext() )
				{
					group =  groups.next();
					ArrayList<TabletopGump> gumps = _gumps.get( group );
					// Ungrouped gumps each get a button unless marked AvoidMainMenu; a group gets
					// a single button for its first member. Example: two consoles in one group
					// yield one button, for the one recorded first.
					if( null == group )
					{
						for( TabletopGump gump : gumps )
							if( !( gump instanceof AvoidMainMenu) )
								orderedGumps.add( gump );
					}
					else
						orderedGumps.add( gumps.get( 0 ) );
				}
				// Sorting by the gumps' natural order makes button order independent of map order.
				Collections.sort( orderedGumps );
			}
			
			for( TabletopGump gump : orderedGumps )
				_areaFrameButtons.add( new StartMenuButton( new DemandGumpAction( gump ), gump ) );

			// The help button always comes after the sorted gump buttons.
			_areaFrameButtons.add(new StartMenuButton(new WebHelpAction(), LAF.StartMenu.HELP_ICON));
		
		}

		for( JComponent comp : _compsToHide )
			comp.setVisible( visible );
		
		_areaTint.configureVisibility( visible );

		if( null != _againstMainButton )
			_againstMainButton.setVisible( visible );
	}

	
	/**
	 * Matches the class itself, subclasses and implementers; returns a new list, empty when
	 * nothing matches.
	 */
	public ArrayList<TabletopGump> retrieveGumps( Class<?> superclass )
	{
		ArrayList<TabletopGump> hits = new ArrayList<TabletopGump>();

		Iterator<ArrayList<TabletopGump>> groups = _gumps.values().iterator();
		while( groups.hasNext() )
		{
			ArrayList<TabletopGump> gumps = groups.next();
			for( TabletopGump gump : gumps )
				if( superclass.isAssignableFrom( gump.getClass() ) )
					hits.add( gump );
		}

		return hits;
	}

	/**
	 * Returns the first gump, in group order then row order, whose class fits any of the
	 * strategy's allowed classes and which the strategy wants, or null; an empty allowed list
	 * therefore always yields null.
	 */
	public TabletopGump retrieveGump( GumpRetrieverStrategy strategy )
	{
		Class<?>[] classes = strategy.allowedGumps();

		Iterator<ArrayList<TabletopGump>> groups = _gumps.values().iterator();
		while( groups.hasNext() )
		{
			ArrayList<TabletopGump> gumps = groups.next();
			for( TabletopGump gump : gumps )
			{
				boolean isAllowed = false;
				Class<?> clazz = gump.getClass();
				for( Class<?> allowed : classes )
				{
					if( allowed.isAssignableFrom( clazz ) )
					{
						isAllowed = true;
						break;
					}
				}
				
				if( isAllowed && strategy.wantsGump( gump ) )
					return gump;
			}
		}

		return null;
	}

	/**
	 * Flattens every row into a new list, ungrouped and grouped gumps alike.
	 */
	public ArrayList<TabletopGump> accessAllGumps()
	{
		ArrayList<TabletopGump> allGumps = new ArrayList<TabletopGump>();
		
		Iterator<ArrayList<TabletopGump>> groups = _gumps.values().iterator();
		while( groups.hasNext() )
		{
			ArrayList<TabletopGump> gumps = groups.next();
			allGumps.addAll( gumps );
		}
		
		return allGumps;
	}


	/**
	 * Collapses the menu and resizes it at once, as after a button press.
	 */
	public void dismissMainMenu()
	{
		configureVisibility(false);
		validateAndRepaint();
	}

	/**
	 * True only while expanded; the point is tested against _area's bounds, which are in its
	 * parent's coordinates.
	 */
	public boolean isOverMainMenu(Point point)
	{
		if(isExpanded())
		{
			return this._area.getBounds().contains(point);
		}
		return false;
	}

	/**
	 * Null when there is no controller or the controller returns no component.
	 */
	private JComponent _againstMainButton;
	
	/**
	 * Supplies an optional component placed beside the main menu button and shown only while the
	 * menu is expanded.
	 */
	public static interface Extensions
	{
		public JComponent buildContent_AgainstMainButton();
	}
}
