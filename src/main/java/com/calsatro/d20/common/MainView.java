/*
 * Stacks the tabletop, main menu, game clock, combat commands, drop bar and a strip of map toggles
 * in fixed layers of a layered pane that has no layout manager, and places each one by hand in
 * doLayout. Higher layer numbers paint above lower ones, so the menu and the quick-button strip
 * sit over the combat commands, drop bar, clock and tabletop. The inner TopRightControls strip
 * ties ruler, grid and ping toggles to the owning app's map view, console view and hotkeys. When
 * assignBusy sets the flag, paint draws a network-busy icon over everything. The app must already
 * supply its preferences, menu, map view and console view at construction, because the constructor
 * and the strip use them at once.
 */
package com.calsatro.d20.common;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.map.GenericMapConsoleView;
import com.calsatro.d20.common.map.GenericMapViewState;
import com.calsatro.d20.common.map.instrument.MapInstrument_Ruler;
import com.calsatro.d20.common.options.D20Options_CombatCommands;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.mainmenu.MainMenu;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JToggleButton;

public final class MainView extends JLayeredPane
{
	/**
	 * JLayeredPane depths: a larger value paints on top. The drop bar and the clock share 75, so
	 * their order relative to each other comes from the order in which they are added.
	 */
	private static final Integer TABLETOP_LAYER = 
        new Integer(50);
	private static final Integer MAIN_MENU_LAYER =
        new Integer(100);
	private static final Integer COMBAT_LAYER =
        new Integer(80);
	private static final Integer QUICK_BUTTONS_LAYER =
        new Integer(101);
	private static final Integer DROPBAR_LAYER =
        new Integer(75);
	private static final Integer TIME_LAYER =
        new Integer(75);
	
	/**
	 * Kept so that doLayout can read the menu's current button size and expanded state on every
	 * layout pass.
	 */
	private final AbstractApp _app;
    private final JComponent _areaMainMenu;
	private final TabletopAndGumpView _tabletop;
    private final GameTimeView _time;
	private final D20Options_CombatCommands _combatCommands;
	private final JComponent _areaDropBar;
	private final TopRightControls _areaQuickButtons;
	
	/**
	 * Read by paint; assignBusy is the only writer, and it only runs on the event thread.
	 */
	private boolean _isNetworkBusy;
	private final Image _imgNetworkBusy;
    
    public MainView(AbstractApp app, MainMenu menu, TabletopAndGumpView tabletop)
    {
    	_app = app;
    	
        menu.initialize();
        
    	_tabletop = tabletop;
    	
    	_time = new GameTimeView();
    	
    	_combatCommands = new D20Options_CombatCommands();
    	
    	_areaDropBar = PanelFactory.newClearPanel();

    	_areaQuickButtons = new TopRightControls();

    	_areaMainMenu = menu.buildContent();

        // With a null layout, children get bounds only from doLayout below; without that override
        // they would stay at zero size.
        setLayout(null);
        
        add(tabletop, TABLETOP_LAYER);
        add(_areaMainMenu, MAIN_MENU_LAYER);
        add(_time, TIME_LAYER);
        add(_combatCommands, COMBAT_LAYER);
        add(_areaQuickButtons, QUICK_BUTTONS_LAYER);
        add(_areaDropBar, DROPBAR_LAYER);

        _isNetworkBusy = false;
        _imgNetworkBusy = loadNetworkBusyIcon().getImage();
        // The clock starts hidden when the showGameTime preference is false; setTimeVisible can
        // show it later.
        if(!app.accessPreferences().accessBoolean("showGameTime"))
        	_time.setVisible(false);

    }
    
    public void setTimeVisible(boolean visible) {
    	_time.setVisible(visible);
    }
    
    
    public static ImageIcon loadNetworkBusyIcon() {
		return LAF.Icons.NETWORK_BUSY;
	}
    
    public GameTimeView accessGameTime() {
    	return _time;
    }
    
    public TopRightControls accessTopRight() {
    	return _areaQuickButtons;
    }
    
    public D20Options_CombatCommands accessCombatCommands() {
    	return _combatCommands;
    }
    
    /**
     * Replaces whatever the drop bar held; a null argument just leaves it empty. validate lets the
     * new preferred size reach doLayout, and repaint clears the old content from the screen.
     */
    public final void assignDropbar(JComponent dropbar) {
    	_areaDropBar.removeAll();
    	if(null != dropbar)
    		_areaDropBar.add(dropbar, BorderLayout.CENTER);
    	validate();
    	repaint();
    }
    
    /**
     * Centres the combat commands at the top, the drop bar directly under them and the clock at
     * the bottom. For example, with a width of 1000 and combat commands 300 wide, cX is 500 and
     * the commands span x 350 to 650. The drop bar then starts at y equal to the commands' height.
     */
    @Override
    public void doLayout()
    {
    	Dimension size = getSize();
    	
    	_tabletop.setSize( size );
    	_tabletop.sizeTabletopContent();

    	_tabletop.setOpaque(false);
 	
	    int cX = size.width/2;
	    
	    // The combat commands and the clock are validated first so that getPreferredSize reflects
	    // their current children.
	    _combatCommands.validate();
	    Dimension sizeCombat = _combatCommands.getPreferredSize();
	    _combatCommands.setBounds( (cX-sizeCombat.width/2), 0, sizeCombat.width, sizeCombat.height);
	    
	    Dimension sizeDropbar = _areaDropBar.getPreferredSize();
		_areaDropBar.setBounds( cX-sizeDropbar.width/2, sizeCombat.height, sizeDropbar.width, sizeDropbar.height);
	
		MainMenu menu = _app.accessMenu();
		Dimension sizeTopRight = _areaQuickButtons.getPreferredSize();
		// The quick buttons start just right of the main menu button and are hidden while the menu
		// is expanded, so they never cover the open menu.
		_areaQuickButtons.setBounds( menu.accessMainButton().getSize().width, 0, sizeTopRight.width, sizeTopRight.height );
		_areaQuickButtons.setVisible( !menu.isExpanded() );
		
		_time.validate();
		Dimension sizeTime = _time.getPreferredSize();
		_time.setBounds( (cX-sizeTime.width/2), size.height - sizeTime.height, sizeTime.width, sizeTime.height);
		
		// Runs only after the tabletop has taken its new size, so the gumps are checked against
		// the current bounds.
		_tabletop.forceGumpsIntoView();
		
		super.doLayout();
    }
    
    /**
     * From left to right the row holds any app-supplied controls, then the ruler, grid and ping
     * toggles, then any buttons that Rules returns.
     */
    public class TopRightControls extends JComponent
    {
        private final JToggleButton _toggleGrid;
        private final JToggleButton _togglePing = LAF.ToggleButton.png("togglePing", new TogglePingAction());
        private final MapInstrument_Ruler _instrumentRuler;

        public TopRightControls()
        {
           	_togglePing.setEnabled(true);
        	// The ping toggle starts out matching the app's current ping mode.
        	_togglePing.setSelected(_app.isPingMode());
        	_app.registerKeyTrigger(CommonHotKeys.Map.TOGGLE_PING, _togglePing);

            _toggleGrid = LAF.ToggleButton.png("showGrid", new ToggleGridAction());
            // Stays disabled until recognizeMapState receives a non-null map state.
            _toggleGrid.setEnabled(false);
        	_app.registerKeyTrigger(CommonHotKeys.Map.TOGGLE_GRID, _toggleGrid);
            
            JToggleButton buttonRuler = LAF.ToggleButton.png("showRuler", new DemandRulerAction());
            // The console view and the ruler instrument both hold this same button.
            _app.accessMapConsoleView().assignRulerButton(buttonRuler);
        	_app.registerKeyTrigger(CommonHotKeys.Map.TOGGLE_RULER, buttonRuler);
            _instrumentRuler = new MapInstrument_Ruler(_app.accessMapView(), buttonRuler);

            setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

            JComponent[] custom = _app.buildAdditionalTopNorthControls();
            if(null!=custom)
                for (JComponent comp : custom)
                {
                    add(comp);
                }	        	

            add(buttonRuler);
            add(_toggleGrid);
            add(_togglePing);
            // An empty default means nothing extra is added when the Rules call throws. A null
            // result is skipped further down.
            JToggleButton[] buttons = new JToggleButton[0];
			try
			{
				buttons = (JToggleButton[]) Rules.getInstance().invokeMethod("Rules.UI.accessCustomTopRightControls");
				// A DM app also keeps the same array of buttons.
				if(_app instanceof DM)
					((DM)_app).setCustomCommonTopRightControls(buttons);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
            if(buttons != null)
            	for (int i = 0; i < buttons.length; i++)
					add(buttons[i]);

        }
        
        /**
         * The app's ping mode is set last from the button's own selection, so the two end up in
         * agreement. Any exception is swallowed.
         */
        public void setPingState(boolean state) {
            try
            {
                _togglePing.setSelected(state);
                _app.isPingMode(state);
                _app.isPingMode(_togglePing.isSelected());
            }catch(Exception e)
            {
            //we don't need to care about this error.
            }
        }
        
        public void recognizeMapState(GenericMapViewState state) {
            if(null!=state) {
                // The selection is inverted: selected means the grid is hidden. If the map shows
                // its grid, the button is unselected; a click selects it, and ToggleGridAction
                // then calls assignGridVisible(false).
                _toggleGrid.setSelected(!state.isGridVisible());
                _toggleGrid.setEnabled(true);
            }else
                _toggleGrid.setEnabled(false);
        }
        
        public class DemandRulerAction extends AbstractAction {

            public DemandRulerAction() {
                putValue(AbstractAction.SHORT_DESCRIPTION, 
                        "Toggles the Ruler mode "+LAF.getAccText(CommonHotKeys.Map.TOGGLE_RULER));
            }
            
            @Override
            public void actionPerformed(ActionEvent ae) {
                GenericMapConsoleView view = _app.accessMapConsoleView();
     
                // The cast requires this action to be attached only to toggle buttons.
                JToggleButton button = (JToggleButton)ae.getSource();
                // Turning the ruler on clears both the ping toggle and the app's ping mode.
                // Turning it off cancels whatever instrument the console view holds.
                if(button.isSelected()) {
                    view.assignInstrument(_instrumentRuler);
                    _togglePing.setSelected(false);
                    _app.isPingMode(_togglePing.isSelected());
                }else
                    view.cancelInstrument();
                }
            }
        
        
        public class ToggleGridAction extends AbstractAction {

            public ToggleGridAction() {
                putValue(AbstractAction.SHORT_DESCRIPTION, 
                        "Toggles the grid overlay for this map "+LAF.getAccText(CommonHotKeys.Map.TOGGLE_GRID));
            }
            
            @Override
            public void actionPerformed(ActionEvent ae) {
            	_app.accessMapView().assignGridVisible(!_toggleGrid.isSelected());
            }
            
        }
        
        public class TogglePingAction extends AbstractAction {

            public TogglePingAction() {
                putValue(AbstractAction.SHORT_DESCRIPTION, 
                        "Toggles map ping mode for this map "+LAF.getAccText(CommonHotKeys.Map.TOGGLE_PING));
            }
            
            @Override
            public void actionPerformed(ActionEvent ae) {
            	// Runs after Swing has already flipped the button, so the app takes the new state.
            	_app.isPingMode(_togglePing.isSelected());
            }
        
        }
        
    }
    
    /**
	 * Set the network to busy so that an icon will show.
	 * 
	 * @param isNetworkBusy whether the network is busy
	 */
	public void assignBusy(boolean isNetworkBusy) {
		D20LF.throwIfNotEventThread();

		_isNetworkBusy = isNetworkBusy;

		repaint();
	}
	
	/**
	 * Inset in pixels of the busy icon from the top and right edges.
	 */
	private static final int PAD = 10;

	@Override
	public void paint(Graphics g) {
		// The icon is drawn after the children, so it appears above every layer. For example, in
		// an 800-wide pane a 16-wide icon lands at x 774, y 10.
		super.paint(g);
		if (_isNetworkBusy) {
			Dimension size = getSize();
			int len = _imgNetworkBusy.getWidth(this);
			g.drawImage(_imgNetworkBusy, size.width - len - PAD, PAD, this);
		}
		
	}
}
