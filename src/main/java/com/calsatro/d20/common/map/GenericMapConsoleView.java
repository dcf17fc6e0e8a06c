/*
 * Provides a base Swing panel that hosts a map view and routes mouse and key input to a current
 * map instrument. Subclasses supply the view and the default instrument. initInstruments installs
 * a mouse broker and the default, then locks out further assignment until allowInstruments is
 * called. assignMapPlusState and discardMapPlusState set or clear the model and view state that
 * zoom, refocus and centering read, and they notify subclass hooks, active consoles and
 * map-dependent gumps. Registered key triggers move the focus one cell or step the zoom level,
 * then rebuild the visible cells and repaint.
 */
package com.calsatro.d20.common.map;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.console.Console_MapMarker_Abstract;
import com.calsatro.d20.common.console.Console_MapTemplate;
import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.map.instrument.MapInstrument_Abstract;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.instrument.MapInstrument_CreatureTransfer;
import com.calsatro.lf.gump.TabletopGump;
import com.lorbenix.common.control.CanBeCancelled;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.Timer;

public abstract class GenericMapConsoleView extends JPanel implements CanBeCancelled {
	private final AbstractApp _app;
	
	/**
	 * _map and _state are set together by assignMapPlusState and cleared together by
	 * discardMapPlusState; most map operations return early when either one is null.
	 */
	private GenericMapModel _map;
	private GenericMapViewState _state;
	
	/**
	 * Built by the subclass during this constructor, so buildContent_MapView runs before any
	 * subclass field initializers have run.
	 */
	private final GenericMapView _mapView;
	private int _insetCorner;
	private JToggleButton _buttonRuler;
	
	/**
	 * Recomputed from the zoom level on each map assignment and before each zoom change.
	 */
	private int _mapJumpMultiplier;
	
	private MapInstrument_Default _instrumentDefault;
	private MapInstrument_Default _instrumentCurrent;
	/**
	 * Set once initInstruments has installed the default; while it is true, assignInstrument
	 * ignores every call, including those from dismissCurrentInstrument and cancelInstrument.
	 */
	private boolean _lockOutInstruments;
	
	/**
	 * The map view must exist before buildContent adds it and before the key triggers that act on
	 * it are registered; instruments are installed later, by initInstruments.
	 */
	protected GenericMapConsoleView(AbstractApp app) {
		_app = app;
		
		_mapView = buildContent_MapView(app);
		
		setCornerInset(32);
		
		setBackground(Color.DARK_GRAY);
		buildContent();
		
		registerKeyTriggers();
	}
	
	/**
	 * Until this runs, _instrumentCurrent is null and no mouse broker is attached to the view.
	 */
	public final void initInstruments() {
		_instrumentDefault = buildDefaultMapInstrument();
		
		MapMouseSignalBroker broker = new MapMouseSignalBroker();
		_mapView.addMouseListener( broker );
		_mapView.addMouseMotionListener(broker);
		
		assignInstrument(_instrumentDefault);
		
		_lockOutInstruments = true;
	}
	
	protected abstract MapInstrument_Default buildDefaultMapInstrument();
	
	public void assignDefaultInstrument(){
		assignInstrument( accessDefaultInstrument() );
	}
	
	public void assignMapTransfer( List<AbstractCreatureInPlay> targets ){
		// Creature transfer requires the app to be a DM; with any other app type this cast throws
		// ClassCastException.
		DM dm = (DM)_app;
		assignInstrument( new MapInstrument_CreatureTransfer( dm, targets ));
	}
	
	public MapInstrument_Abstract getDefaultInstrument(){
		return _instrumentDefault;
	}
	
	public MapInstrument_Abstract getCurrentInsrument(){
		return _instrumentCurrent;
	}
	
	/**
	 * Swaps in the instrument, hands it to the view and initializes it, then takes focus and
	 * clears the view's float. Reassigning the instrument already current is a no-op, so
	 * initialize never runs twice in a row for it.
	 */
	public void assignInstrument( MapInstrument_Default instrument ){
		if( _lockOutInstruments )
			return;
		
		if( instrument == null ) 
			throw new IllegalArgumentException("null instrument not permitted");
		
		if( _instrumentCurrent == instrument ){
			LoggingManager.debug( GenericMapConsoleView.class, "Ignoring attempt to reassign same instrument:"+instrument);
			return;
		}
		
		_instrumentCurrent = instrument;
		_mapView.assignInstrument(instrument);
		instrument.initialize();
		_mapView.requestFocus();
		_mapView.clearFloat();
	}
	
	public void allowInstruments(){
		_lockOutInstruments = false;
	}
	
	/**
	 * Acts only if the given instrument is still current, so an instrument that has already been
	 * replaced cannot dismiss its successor. A failed cancel is logged, but the default is
	 * reassigned anyway; nulling current first keeps assignInstrument's same-instrument check from
	 * skipping that reassignment.
	 */
	public void dismissCurrentInstrument( MapInstrument_Default instrument ){
		if( _instrumentCurrent == instrument ){
			boolean canceled = _instrumentCurrent.cancel();
			if( ! canceled )
				LoggingManager.warn(GenericMapConsoleView.class, "Unhandled failed cancel in: "+_instrumentCurrent);
			
			_instrumentCurrent = null;
			
			assignInstrument(_instrumentDefault);
		}
	}
	
	/**
	 * The default instrument is only cancelled, never reassigned. Any other instrument is replaced
	 * by the default only when its cancel reports success; otherwise it stays current.
	 */
	public void cancelInstrument(){
		if( _instrumentCurrent == _instrumentDefault ){
			_instrumentDefault.cancel();
		}
		else{
			if( _instrumentCurrent.cancel() )
				assignInstrument(_instrumentDefault);
		}
		_mapView.refresh();
	}
	
	public MapInstrument_Default accessDefaultInstrument(){
		return _instrumentDefault;
	}
	
	public MapInstrument_Abstract accessCurrentInstrument(){
		return _instrumentCurrent;
	}
	
	public boolean isCurrentInstrumentDefault(){
		return _instrumentCurrent == _instrumentDefault;
	}
	
	/**
	 * Returns false while no instrument has been assigned.
	 */
	public boolean interceptKeystroke( KeyEvent ke ){
		if( null != _instrumentCurrent ){
			return _instrumentCurrent.interceptKeystroke( ke );
		}
		
		return false;
	}
	
	public boolean isInstrumentCurrent(MapInstrument_Default instrument) {
		return _instrumentCurrent == instrument;
	}
	
	/**
	 * Forwards each mouse event to whichever instrument is current when the event arrives, but
	 * only while a map is shown.
	 */
	private class MapMouseSignalBroker extends EliteMouseAdapter implements MouseMotionListener{
		@Override
		protected void leftPressed(MouseEvent me) {
			if( hasMap() )
				_instrumentCurrent.leftPressed(me);
		}
		
		@Override
		protected void rightPressed(MouseEvent me) {
			if( hasMap() )
				_instrumentCurrent.rightPressed(me);
		}
		
		@Override
		protected void leftReleased(MouseEvent me) {
			if( hasMap() )
				_instrumentCurrent.leftReleased(me);
		}
		
		@Override
		protected void rightReleased(MouseEvent me) {
			if( hasMap() )
				_instrumentCurrent.rightReleased(me);
		}
		
		@Override
		public final void mouseMoved(MouseEvent me) {
			if( hasMap() ){
				try {
					// A tooltip failure is logged and swallowed so that the instrument's
					// mouseMoved still runs.
					_instrumentCurrent.updateTooltip(me);
				}
				catch (Exception e) {
					LoggingManager.severe(MapMouseSignalBroker.class, "Failed to updateTooltip on current instrument", e);
				}

				_instrumentCurrent.mouseMoved(me);
			}
		}
		
		@Override
		public final void mouseDragged(MouseEvent me) {
			if( hasMap() )
				_instrumentCurrent.mouseDragged(me);
		}

		@Override
		public final void mouseExited(MouseEvent me) {
			//Do not trigger cancel, guarantee mouse drag
		}
	}
	
	////////////////////////KEY TRIGGERS//////////////////////////
	
	private void registerKeyTriggers(){
		// Each trigger is created once per view and handed to the app for key dispatch.
		_app.registerKeyTrigger( new KeyTrigger_ZoomIn() );
		_app.registerKeyTrigger( new KeyTrigger_ZoomOut() );
		_app.registerKeyTrigger( new KeyTrigger_ScrollNorth() );
		_app.registerKeyTrigger( new KeyTrigger_ScrollSouth() );
		_app.registerKeyTrigger( new KeyTrigger_ScrollWest() );
		_app.registerKeyTrigger( new KeyTrigger_ScrollEast() );
		
	}
	
	/**
	 * Moves the map focus one step toward a compass direction given in degrees. It also builds a
	 * repeating timer and a scroll animation for auto-scroll; if the icon fails to load,
	 * _scrollAnimation stays null.
	 */
	private abstract class KeyTrigger_ScrollAbstract extends AbstractKeyTrigger{
		
		/** 
		 * Timer to determine the scrolling events over the map.
		 */
		Timer _scrollTimer;
		
		ScrollAnimation _scrollAnimation;
		
		/**
		 * Timer period and initial delay, in milliseconds: with a delay of 0, the first tick fires
		 * as soon as the timer starts, then every 100 ms.
		 */
		private final int _scrollUpdate = 100;
		private final int _scrollDelay = 0;
		
		/** Scroll directions, in degrees. */
		public static final int SCROLL_WEST = 270;
		public static final int SCROLL_EAST = 90;
		public static final int SCROLL_NORTH = 0;
		public static final int SCROLL_SOUTH = 180;
		
		/** The scrolling speed for each interval */
		private final float _scrollSpeed = 1.0f;
		
		/** The direction currently scrolling to.*/
		private int _scrollDirection;
		
		/**
		 * Animation delay and update period, in milliseconds, passed to ScrollAnimation along with
		 * the auto-scroll icon.
		 */
		private final int _animationDelay = 150;
		private final int _animationUpdate = 75;
		
		private KeyTrigger_ScrollAbstract( KeyStroke hotKey ) {
			super(hotKey);

			_scrollTimer = new Timer( _scrollUpdate, new AutoScrollAction() ); 
			_scrollTimer.setInitialDelay(_scrollDelay);
			
			try {
				_scrollAnimation = new ScrollAnimation(LAF.Icons.AUTO_SCROLL, _animationUpdate, _animationDelay);
			}
			catch (Exception e) {
				LoggingManager.warn( MouseAutoScroller.class, "Failed to load arrows.", e);
			}
		}
		
		protected abstract void logic();
		
		/**
		 * Runs the direction logic, then rebuilds the visible cells and repaints so that the new
		 * focus shows.
		 */
		@Override
		protected final void trigger() {
			logic();
			_mapView.rebuildCellsVisible();
			_mapView.repaint();
		}
		
		/** Scrolls or repaints the map depending on the animation state. */
		public class AutoScrollAction implements ActionListener{
			@Override
			public void actionPerformed(ActionEvent e) {
				// SCROLLING moves the focus, STARTING only repaints, and any other state does
				// nothing.
				if(_scrollAnimation.state == ScrollAnimation.SCROLLING)
					KeyTrigger_ScrollAbstract.this.scrollMap(_scrollDirection);
				else if(_scrollAnimation.state == ScrollAnimation.STARTING)
					_mapView.forcePaint();
			}
		}
		
		/**
		 * Moves a copy of the focus one cell within 0 to size-1 on each axis and stores it only if
		 * it moved; the compound assignment casts the float product back to int. North lowers y.
		 * Example: on a 20x10 map with focus (19,4), EAST leaves x at 19 and nothing repaints,
		 * while NORTH gives (19,3).
		 */
		public void scrollMap(int direction){
			if( _mapView == null ) return;
			if( _mapView.accessMap() == null ) return;
			if( _mapView.accessMap().getSize() == null ) return;
			
			Dimension mapSize = _mapView.accessMap().getSize();
			
			int scrollBoundaryLeftX = 0;
			int scrollBoundaryRightX = mapSize.width-1;
			int scrollBoundaryBottomY = 0;
			int scrollBoundaryTopY = mapSize.height-1;
			
			boolean update = false;

			// Works on a copy and writes it back through setFocus only after the bounds check
			// passes.
			Point focus = new Point( _mapView.accessState().getFocus() );

			if( direction == SCROLL_WEST ){
				if( focus.x > scrollBoundaryLeftX ){
					focus.x -= 1 * _scrollSpeed;
					update = true;
				}
			}
			else if( direction == SCROLL_EAST ){
				if( focus.x < scrollBoundaryRightX ){
					focus.x += 1 * _scrollSpeed;
					update = true;
				}
			}
			else if( direction == SCROLL_NORTH ){
				if( focus.y > scrollBoundaryBottomY ){
					focus.y -= 1 * _scrollSpeed;
					update = true;
				}
			}
			else if( direction == SCROLL_SOUTH ){
				if( focus.y < scrollBoundaryTopY ){
					focus.y += 1 * _scrollSpeed;
					update = true;
				}
			}

			if( update ){
				_mapView.accessState().setFocus( focus );
				_mapView.forcePaint();
			}
		}
		
	}
	
	private class KeyTrigger_ScrollNorth extends KeyTrigger_ScrollAbstract{
		private KeyTrigger_ScrollNorth() {
			super( CommonHotKeys.Map.PAN_DOWN );
		}
		
		@Override
		protected void logic() {
			scrollMap(SCROLL_NORTH);
		}
	}
	
	private class KeyTrigger_ScrollSouth extends KeyTrigger_ScrollAbstract{
		private KeyTrigger_ScrollSouth() {
			super( CommonHotKeys.Map.PAN_UP );
		}
		
		@Override
		protected void logic() {
			scrollMap(SCROLL_SOUTH);
		}
	}
	
	private class KeyTrigger_ScrollWest extends KeyTrigger_ScrollAbstract{
		private KeyTrigger_ScrollWest() {
			super( CommonHotKeys.Map.PAN_RIGHT );
		}
		
		@Override
		protected void logic() {
			scrollMap(SCROLL_WEST);
		}
	}
	
	private class KeyTrigger_ScrollEast extends KeyTrigger_ScrollAbstract{
		private KeyTrigger_ScrollEast() {
			super( CommonHotKeys.Map.PAN_LEFT );
		}
		
		@Override
		protected void logic() {
			scrollMap(SCROLL_EAST);
		}
	}
	
	private abstract class KeyTrigger_ZoomAbstract extends AbstractKeyTrigger{
		private KeyTrigger_ZoomAbstract( KeyStroke hotKey ) {
			super(hotKey);
		}
		
		protected abstract void logic();
		
		/**
		 * Same order as the scroll triggers: the zoom step first, then a rebuild of the visible
		 * cells and a repaint.
		 */
		@Override
		protected final void trigger() {
			logic();
			_mapView.rebuildCellsVisible();
			_mapView.repaint();
		}
	}
	
	private class KeyTrigger_ZoomIn extends KeyTrigger_ZoomAbstract{
		private KeyTrigger_ZoomIn() {
			super( CommonHotKeys.Map.ZOOM_IN );
		}
		
		@Override
		protected void logic() {
			zoomIn();
		}
	}
	
	private class KeyTrigger_ZoomOut extends KeyTrigger_ZoomAbstract{
		private KeyTrigger_ZoomOut() {
			super( CommonHotKeys.Map.ZOOM_OUT );
		}
		
		@Override
		protected void logic() {
			zoomOut();
		}
	}
	
	/////////////////CANCEL HANDLER////////////////////////////
	
	@Override @Deprecated
	public void signalCancel(String reason) {
		// Any cancel signal, whatever its reason, follows cancelInstrument's rules.
		cancelInstrument();
	}
	
	/**Builds the view that shows the map.*/
	protected abstract GenericMapView buildContent_MapView( AbstractApp app );
	
	/**
	 * Places the map view in the center; FocusMonkey then requests focus on the view each time it
	 * gains focus.
	 */
	protected void buildContent(){
		setLayout( new BorderLayout() );
		
		add(_mapView, BorderLayout.CENTER );
		_mapView.addFocusListener( new FocusMonkey() );
	}
	
	private class FocusMonkey extends FocusAdapter{
		@Override
		public void focusGained(FocusEvent fe) {
			_mapView.requestFocus();
		}
	}
	
	/**
	 * Returns null by default; subclasses may override it to supply an extra component.
	 */
	protected JComponent buildContent_ConsoleButtons_East_Additional(){
		return null;
	}
	
	/**
	 * The ruler button is built with the top-right map controls; isRulerModeActive and
	 * leaveRulerMode act on it.
	 */
	public void assignRulerButton( JToggleButton button ){
		_buttonRuler = button;
	}
	
	/**
	 * _buttonRuler stays null until assignRulerButton is called, so this and leaveRulerMode
	 * require that call first.
	 */
	protected boolean isRulerModeActive(){
		return _buttonRuler.isSelected();
	}
	
	/**
	 * This will deactivate the ruler button preventing further processing of mouse events for the ruler.
	 */
	protected void leaveRulerMode(){
		_buttonRuler.setSelected(false);
	}
	
	/**
	 * Utility method to provide the developer with a consistant small button size potentially for their corner buttons.
	 */
	public static Dimension getSizeCornerButtonIcon(){
		return new Dimension( 10, 10 );
	}
	
	/**<b>Concrete should guarantee thread safety.</b>*/
	protected abstract void recognizeMapState( GenericMapViewState state );
	
	/**<b>Concrete should guarantee thread safety.</b>*/
	protected abstract void recognizeMap( GenericMapModel map );

	/**
	 * Sets the focus even when it equals the current one, and always dirties the buffer and
	 * rebuilds the cells; it logs and returns when no map is showing.
	 */
	public void centerOver( final Point target ) {
		if( null == _map || null == _state ){
			LoggingManager.severe( GenericMapConsoleView.class, "aborted attempt center, no map showing" );
			return;
		}
		
		_state.setFocus(target);
		_mapView.makeBufferDirty();
		_mapView.rebuildCellsVisible();
		
		repaint();
	}
	
	public void refocusMap( Point focus ){
		if( null == _state )
			return;
		refocusMap(focus, _state.getZoom() );
	}
	
	/**
	 * A null focus keeps the current focus, and a zoomFactor of -1 keeps the current zoom. Buffers
	 * are rebuilt only if something changed, but the panel repaints either way. Example:
	 * refocusMap(p, -1), with p equal to the current focus, only repaints.
	 */
	public void refocusMap( Point focus, int zoomFactor ){
		if( null == _state )
			return;
		
		boolean changedFocus = focus != null && ! focus.equals( _state.getFocus() );
		boolean changedZoom = zoomFactor != -1 && zoomFactor != _state.getZoom();
		
		if( changedFocus )
			_state.setFocus( focus );
		
		if( changedZoom )
			_state.setZoom( zoomFactor );
		
		if( changedFocus || changedZoom ){
			_mapView.makeBufferDirty();
			_mapView.rebuildCellsVisible();
			_mapView.clearFloat();
		}
		
		repaint();
	}
	
	/**
	 * The fields and jump multiplier are set first, then the view, then the subclass hooks,
	 * consoles and gumps, so each of these sees the new map already in place.
	 */
	public void assignMapPlusState( GenericMapModel map, GenericMapViewState state ){
		if( map == null || state == null )
			throw new IllegalArgumentException( "invoke discardMap() to clear the map" );
		
		_map = map;
		_state = state;
		
		assignMapJumpMultiplier( state );
		
		_mapView.assignMap( map, state );
		
		recognizeMapState(state);
		recognizeMap(map);
		Console_MapTemplate.updateIfActiveConsole(_app);
		Console_MapMarker_Abstract.updateIfActiveConsole(_app);
		updateMapDependentGumps();
	}

	/**
	 * A failure is logged rather than thrown, so one failing gump skips the remaining ones without
	 * affecting the caller.
	 */
	public void updateMapDependentGumps() {
		try {
			for( final TabletopGump gump : _app.accessMenu().retrieveGumps( MapDependent.class ) )
				((MapDependent)gump).recognizeMapChanged( _mapView );
		} catch (final Exception e) {
			LoggingManager.severe(GenericMapConsoleView.class, "Failed to updateMapDependentGumps", e);
		}
	}

	/**
	 * The blank component is set even when no map is showing; the rest runs only when both map and
	 * state exist, and only recognizeMapState is told of the removal.
	 */
	public void discardMapPlusState( JComponent blankness ){
		_mapView.setBlankness( blankness );
		if( _map == null || _state == null )
			return;
		
		_mapView.discardMap();
		recognizeMapState(null);
		
		_map = null;
		_state = null;
		
		Console_MapMarker_Abstract.updateIfActiveConsole(_app);
		
		updateMapDependentGumps();
	}
	
	/**
	 * Buffers are redrawn before the guard, so they are redrawn even with no map or when the zoom
	 * is already at its limit.
	 */
	public void zoomIn(){
		_mapView.redrawBuffers(true);
		
		if( _map == null || _state == null || _state.isZoomedIn() )
			return;
		
		zoomLogic( _state.getZoom() + 1 );
	}
	
	public void zoomOut(){
		_mapView.redrawBuffers(true);
		
		if( _map == null || _state == null || _state.isZoomedOut() )
			return;
		
		zoomLogic( _state.getZoom() - 1 );
	}
	
	/**
	 * Pauses the tabletop timer when the map has a non-empty URL, and turns lights off during the
	 * zoom change. Visible cells are rebuilt here only when the mousezoom preference is false.
	 */
	private void zoomLogic(int zoom) {
		if( _map.peekURL() != null && !_map.peekURL().isEmpty() )
			_app.accessTabletop().pauseTimer();
		
		_mapView.setDrawLights(false);
		
		//Obtain the multiplier before we change the zoom value,
		//so that we can act on our state while it is the old zoom,
		//then immediately change the zoom level.
		assignMapJumpMultiplier( _state );
		
		_state.setZoom( zoom );
		
		if( ! accessApp().accessPreferences().accessBoolean("mousezoom"))
			_mapView.rebuildCellsVisible();
		
		_mapView.setDrawLights(true);
		_mapView.makeBufferDirty();
		_mapView.clearFloat();
	}
	
	/**
	 * Treats diameter as the diagonal and splits it into width and height by the pixel aspect
	 * ratio, then picks the ZOOMS entry nearest to the horizontal pixels per unit and centers on
	 * the map. Example: 1920x1080 with diameter 24 gives a ratio of 0.5625, a width of about 20.92
	 * and about 91.8 pixels per unit. A zero width or height returns before any division.
	 */
	public void zoomToScale( double widthPixels, double heightPixels, double diameter){
		_mapView.getWidth();
		_mapView.getHeight();
		
		_state.getPixelsPerCell();
		
		if( ( widthPixels == 0 || heightPixels == 0 ))
			return;

		double ratioHeightWidth = heightPixels/widthPixels;
			
		double width = Math.sqrt( (Math.pow(diameter, 2)/( 1 + Math.pow(ratioHeightWidth, 2) ) ) );
		double height = width*ratioHeightWidth;
		
		double mapPitch = 25.4/(widthPixels/width);
		
		double pixelsPerInchX = widthPixels/width;
		double pixelsPerInchY = heightPixels/height;
		
		//Find the closest pre-defined scale
		int zoomLevel = _state.getZoom();
		// Looks for an adjacent pair with ZOOMS[i] <= x <= ZOOMS[i+1] and takes the closer end,
		// with ties going to i+1. If no pair matches, the current zoom is kept.
		for( int i = 0; i < _state.ZOOMS.length-1; i++ ){
			try{
				if( ( _state.ZOOMS[i] <= pixelsPerInchX && 
						_state.ZOOMS[i+1] >= pixelsPerInchX ) ){
					if( Math.abs( _state.ZOOMS[i] - pixelsPerInchX ) < Math.abs( pixelsPerInchX - _state.ZOOMS[i+1] ) )
						zoomLevel = i;
					else
						zoomLevel = i+1;
					
					break;
				}
			}
			catch( Exception e){
				
			}
			
		}
		
		zoomLogic(zoomLevel);
		_state.setFocus(new Point(_map.getSize().width/2, _map.getSize().height/2));
		_mapView.refresh();
		_mapView.makeBufferDirty();
	}
	
	/**
	 * Integer division of the number of zoom levels by the zoom, with zoom 0 giving 1. Example:
	 * with 10 entries and zoom 3, the result is 10/3 = 3.
	 */
	private void assignMapJumpMultiplier( GenericMapViewState state ){
		int zoom = state.getZoom();
		if( zoom != 0 )
			_mapJumpMultiplier = GenericMapViewState.ZOOMS.length / state.getZoom() * 1;
		else
			_mapJumpMultiplier = 1;
	}
	
	public boolean hasMap(){
		return _map != null;
	}
	
	/**
	 * <b>Use with caution, can yield <code>null</code></b>
	 * 
	 * <p>Yields the model of the currently shown map.</p>
	 * 
	 * Concrete can utilize this to interrogate state methods,
	 * where the API does not directly provide it such as in the case of activation events.
	 * 
	 * @return The model of the currently displayed map.
	 */
	public GenericMapModel accessGenericMapModel(){
		return _map;
	}
	
	/**
	 * <b>Use with caution</b>
	 * 
	 * <p>Concrete can utilize this to interrogate state methods,
	 * where the API does not directly provide it such as in the case of activation events.</p>
	 * 
	 * @return The view presently showing the map.
	 */	
	public GenericMapView accessGenericMapView(){
		return _mapView;
	}
	
	public AbstractApp accessApp(){
		return _app;
	}
	
	public int getCornerInset() {
		return _insetCorner;
	}
	
	/**
	 * @param inset Distance from corners built for the map for
	 * other gump.
	 */
	public void setCornerInset(int inset) {
		_insetCorner = inset;
	}
}
