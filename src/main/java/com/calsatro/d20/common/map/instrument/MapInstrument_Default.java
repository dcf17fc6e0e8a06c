/*
 * Base map instrument that turns mouse gestures on a map view into creature selection and
 * movement, rubber-band selection, grid-snapped panning, door toggling and context popups. The
 * final entry points (leftPressed, leftReleased, rightPressed, rightReleased, mouseMoved,
 * mouseDragged) record the event and route to overridable logic hooks. A press that
 * D20LF.isMacPseudoRightClick accepts is routed down the right-button path instead. Gesture state
 * such as the creature under the click, its offset, the press vertex, the right-press cell and the
 * drag flags lives in fields, and the cleanup methods reset it. Committing or cancelling moves is
 * left to subclass hooks, which throw here. The instrument also keeps a drop bar showing pause
 * notices and how far the active creature has moved against its speed.
 */
package com.calsatro.d20.common.map.instrument;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.GenericMapViewState;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;
import com.calsatro.d20.common.map.template.MapInstrument_Template;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.target.MobSelectionModel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.d20.dm.map.DMMapView;
import com.calsatro.d20.dm.map.instrument.MapInstrument_CreatureTransfer;
import com.calsatro.d20.dm.map.instrument.MapInstrument_FloorPainter;
import com.calsatro.d20.dm.map.instrument.fow.LightMode;
import com.calsatro.d20.pc.PC;
import com.calsatro.lf.HTMLBuilder;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;

/**
 * M is the map model type of the view this instrument drives; all cell, vertex and pixel
 * conversions go through that view.
 */
public abstract class MapInstrument_Default<M extends GenericMapModel> extends MapInstrument_Abstract {
	/**
	 * Fixed at construction; each lookup, redraw and cursor change targets this view.
	 */
	protected final GenericMapView<M> _mapView;

	/**
	 * Set on left press by findObjectsUnderClick; while non-null, mouseDragged takes the move
	 * branch instead of rectangle selection. Cleared on a double or triple click, by
	 * cleanupLeftReleased, and when a PC drags out of turn during initiative.
	 */
	protected AbstractCreatureInPlay _creatureUnderLeftClick;

	/**
	 * Read from the cell where the right press began; decides whether release opens the creature
	 * menu or the map menu.
	 */
	protected AbstractCreatureInPlay _creatureUnderRightClick;

	/**
	 * Filled only when a left press resolves no cell on a DMMapView; reset by cleanupCommon.
	 */
	protected Light lightUnderClick;

	protected MapMarker markerUnderClick;

	protected MapTemplate templateUnderClick;

	/**
	 * Assigned only by findObjectsUnderTouch; reset by cleanupCommon.
	 */
	protected ItemInPlay itemUnderClick;

	/**
	 * Floor value of the clicked cell from the peekFloor grid; a failed lookup leaves the previous
	 * value, and cleanupCommon resets it to 0.
	 */
	protected short cellPaintId;
	
	/**
	 * Latest event passed to any handler, exposed through accessMouseEvent.
	 */
	protected MouseEvent _mouseEvent;

	/**
	 * During a drag this holds a point taken from the dragged creature's path; the DM branch of
	 * commitIfAnyCreatureActionable resets it to null.
	 */
	protected Point _lastLocation;

	/**
	 * Vertex where the left press began (out-of-bounds allowed) and the vertex the drag has
	 * reached; together they span the selection rectangle.
	 */
	protected Point _leftVertex_Origin, _leftVertex_Dest;

	/**
	 * If neither Left-Click nor Left-DragEvent legitimately started over a {@link AbstractCreatureInPlay}, then
	 * this value will be <code>null</code>. Otherwise, this value will be equal to the difference between the Cell
	 * Left-click started in, and the start of the Creature's movement.
	 */
	protected Point _creatureUnderLeftClickOffset;

	/**
	 * Kept in vertex units, not pixels; draw converts both corners through getVertex before
	 * painting.
	 */
	protected Rectangle _selectionRectangle;

	/**
	 * Cell where the right press began, or null when no right gesture is active or the press
	 * resolved no cell.
	 */
	protected Point _originRight;

	/**
	 * Only rightPressed sets this to false; it turns true once the pointer leaves the press cell,
	 * and while true, release opens no popup.
	 */
	protected boolean _rightStrayedFromOrigin;

	/**
	 * Created by buildDropBar; most of updateDropBar does nothing until it exists.
	 */
	protected MapInstrumentDropBar_Message _dropBar;
	
	/**
	 * True only after a press with click count 2 on a creature; reset at the start of every left
	 * press.
	 */
	protected boolean _isDoubleClickOnSameCreature;

	/**
	 * unreliable for detecting the drag of a right-click completed, but reliable for detecting THAT a right-click is
	 * dragging right now.
	 */
	protected boolean _isRightDragHappening = false;

	/**
	 * Set by every drag event, left or right; while true, launchPopup opens no map menu.
	 */
	protected boolean _isDragHappened = false;
	
	protected boolean _isGridShown = false;
	
	/**
	 * Per-creature strings built from UIN and move coordinates while dragging; created on first
	 * use and emptied on every left release.
	 */
	protected ArrayList<String> _requests;

	protected static final Logger lg = Logger.getLogger(MapInstrument_Default.class);

	/**
	 * cleanupLeftReleased nulls the offset assigned just above, so a new instrument starts with a
	 * null offset, which translateLocationByOffset treats as (0,0). cleanupRightReleased also
	 * marks the right gesture as strayed, so no popup opens before a real right press.
	 */
	public MapInstrument_Default(GenericMapView<M> mapView) {
		_mapView = mapView;
		
		_creatureUnderLeftClickOffset = new Point(0, 0);
		
		cleanupCommon();
		cleanupLeftReleased();
		cleanupRightReleased();
	}

	/**
	 * Opens the creature menu at the given view pixel only if the current user may act on the
	 * creature; otherwise a visible creature gets a system message and an invisible one gets
	 * nothing.
	 */
	public static void launchPopup(GenericMapView mapView, AbstractCreatureInPlay creature, Point at) {
		if (creature.isActionable(mapView.accessApp().accessUsername())) {
			JPopupMenu menu = mapView.accessApp().accessCreatureMenu(creature);
			menu.show(mapView, at.x, at.y);
		} else if (creature.isVisible()) {
			mapView.accessApp().displaySystemMessage("You do not command this Creature.");
		}
	}

	/**
	 * Clears the per-click object lookups and the drag flag; called by the constructor and after
	 * each right release.
	 */
	public void cleanupCommon() {
		markerUnderClick = null;
		templateUnderClick = null;
		lightUnderClick = null;
		itemUnderClick = null;
		_isDragHappened = false;
		
		cellPaintId = 0;
	}

	public final MouseEvent accessMouseEvent() {
		return _mouseEvent;
	}

	public final GenericMapView<M> accessMapView() {
		return _mapView;
	}

	public AbstractCreatureInPlay getCreatureUnderLeftClick() {
		return _creatureUnderLeftClick;
	}

	/**
	 * Label reported for this instrument.
	 */
	@Override
	public String getName() {
		String mode = "Moving";
		return mode;
	}

	/**
	 * Restores the default cursor and refreshes the drop bar so it matches this instrument.
	 */
	public void initialize() {
		_mapView.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		_mapView.refreshInstrumentDropBar();
	}

	@Deprecated
	protected final void removeCursor() {
		_mapView.setCursor(D20LF.buildBlankCursor());
	}

	/**
	 * May return null when the point maps to no cell; callers check for that before using it.
	 */
	public final Point resolveLocation_Cell(final MouseEvent me, boolean allowOutOfBounds) {
		return _mapView.resolveLocation_Cell(me, allowOutOfBounds);
	}

	/**
	 * Converts the event's pixel point to the nearest grid vertex through the view.
	 */
	public final Point resolveLocation_Vertex(final MouseEvent me, boolean allowOutOfBounds) {
		return _mapView.getVertexCoord(me.getPoint(), allowOutOfBounds);
	}

	/**
	 * Entry point for left presses; a Mac pseudo right-click is handled as a right press so
	 * subclasses see it on the right-button path.
	 */
	@Override
	public final void leftPressed(MouseEvent me) {
		_mouseEvent = me;
		if (D20LF.isMacPseudoRightClick(me))
			rightPressed(me);
		else
			leftPressedLogic(me);
	}

	/**
	 * Assign {@link #_creatureUnderLeftClick} where applicable.
	 */
	protected void leftPressedLogic(MouseEvent me) {
		_mouseEvent = me;
		_isDoubleClickOnSameCreature = false;
		// The press vertex is recorded before anything else, so a drag that starts on no creature
		// becomes a rectangle selection.
		_leftVertex_Origin = resolveLocation_Vertex(me, true);
		int clickCount = me.getClickCount();
		
		// With creatures already selected and the view in move mode, the console switches to a
		// creature-transfer instrument, yet this press is still processed below.
		if(!_mapView.accessSelectedCreatures().isEmpty() && _mapView.isUseMove()){
			getApp().accessMapConsoleView().assignInstrument(new MapInstrument_CreatureTransfer(getApp(), _mapView.accessSelectedCreatures()));
		}
		findObjectsUnderClick(me);
		if (_creatureUnderLeftClick != null) {
			getApp().setUnderMouseCreature(_creatureUnderLeftClick);
			// Single click: offset is the clicked cell minus the creature's location. Creature at
			// (4,7) clicked in cell (5,8) gives offset (1,1), so dragging to cell (10,10) later
			// targets (9,9).
			if (clickCount == 1) {
				Point origin = _creatureUnderLeftClick.getLocation();
				Point location = resolveLocation_Cell(me, true);
				if (location == null || origin == null)
					return;
				_creatureUnderLeftClickOffset = new Point(location.x - origin.x, location.y - origin.y);
				select(me);
				// If selecting toggled the creature off, movement models are not prepared for the
				// selection.
				if (!_mapView.accessApp().accessSelectedCreatures().isSelected(_creatureUnderLeftClick))
					return;
				// Gives each selected creature a movement model if it lacks one, so the
				// hasMovement checks in leftDragged_Move pass.
				for (AbstractCreatureInPlay creature: _mapView.accessSelectedCreatures()) {
					MapObjectMovementModel movement = creature.getMovement();
					if (movement == null)
						creature.setMovement(new MapObjectMovementModel(creature));
				}
				
			} else if (clickCount == 2) {
				if (_creatureUnderLeftClick.isVisible())
					getApp().demandCreatureConsole(_creatureUnderLeftClick);
				_creatureUnderLeftClick = null;
				_isDoubleClickOnSameCreature = true;
			} else {
				_creatureUnderLeftClick = null;
			}

			// After a double or triple click, or for a creature without a movement model, the
			// whole selection is cleared and the view redrawn.
			if (_creatureUnderLeftClick == null || _creatureUnderLeftClick.getMovement() == null) {
				_mapView.accessApp().accessSelectedCreatures().clear();
				_mapView.makeBufferDirty();
				_mapView.refresh();
			}
		}
	}

	/**
	 * Looks up what lies under a left press in priority order: creature, marker, template, floor
	 * value, then door polygons; lights are checked only when no cell resolves.
	 */
	private void findObjectsUnderClick(MouseEvent me) {
		_mouseEvent = me;
		Point location = resolveLocation_Cell(me, true);
		if (location != null) {
			/* Find a creature under the click - This one has to go first so it has priority */
			_creatureUnderLeftClick = (AbstractCreatureInPlay) _mapView.accessMap().getCreature(location);
			if (_creatureUnderLeftClick != null) {
				// On the PC, a creature neither owned by the user nor public is ignored unless
				// determineIfCreatureIsVisible reports it visible; the cast requires such
				// creatures to be PublicCreatureInPlay.
				if (getApp() instanceof PC) {
					if (!_creatureUnderLeftClick.isOwnedByOrPublic(getApp().accessUsername())) {
						if (!((PublicCreatureInPlay) _creatureUnderLeftClick).determineIfCreatureIsVisible()) {
							_creatureUnderLeftClick = null;
						} else {
							if (!_creatureUnderLeftClick.hasMovement()) {
								MapObjectMovementModel move = new MapObjectMovementModel(_creatureUnderLeftClick);
								_creatureUnderLeftClick.setMovement(move);
							}
							// The creature's current location is appended to its path, so the
							// planned path includes where it stands.
							_creatureUnderLeftClick.getMovement().addToEndOfPath(_creatureUnderLeftClick.getLocation());
						}
					} else {
						if (!_creatureUnderLeftClick.hasMovement()) {
							MapObjectMovementModel move = new MapObjectMovementModel(_creatureUnderLeftClick);
							_creatureUnderLeftClick.setMovement(move);
						}
						_creatureUnderLeftClick.getMovement().addToEndOfPath(_creatureUnderLeftClick.getLocation());
					}
				} else {
					if (!_creatureUnderLeftClick.hasMovement()) {
						MapObjectMovementModel move = new MapObjectMovementModel(_creatureUnderLeftClick);
						_creatureUnderLeftClick.setMovement(move);
					}
					// The DM branch also prepares the path and then sends the creature over the
					// channels with its visibility flag.
					_creatureUnderLeftClick.getMovement().addToEndOfPath(_creatureUnderLeftClick.getLocation());
					((DM) getApp()).accessChannels().sendCreature((CreatureInPlay) _creatureUnderLeftClick, _creatureUnderLeftClick.isVisible());
				}
			}

			/* Marker support */
			markerUnderClick = establishMarker(true, me);
			if (null != markerUnderClick)
				markerUnderClick = establishMarker(false, me);

			/* Template support */
			templateUnderClick = MapInstrument_Template.findTemplateInCells(location, accessMapView());
			
			// The floor grid is indexed row first, [y][x]; any exception keeps the previous
			// cellPaintId.
			try{
				cellPaintId = MapInstrument_FloorPainter.peekFloor(accessMapView())[location.y][location.x];
			} catch(Exception e){
				
			}
			
			/* Door FOW interaction */
			lg.debug(getApp().getAdditionalRules().getAllowPlayersToOpenDoors() + " allowPlayersToOpenDoors");
			// Pixel point converted to map units so door polygons can be hit-tested in the same
			// space.
			Point2D.Float at = _mapView.resolveMapLocationFromPixelLocation(me.getPoint());
		
			// Every door polygon containing the point is handled: the DM flips its visibility,
			// redraws and broadcasts the change, while a PC only sends a toggle request.
			for(int i = 0; i < _mapView.accessMap().getFOWPolygons().size(); i++){
				if(_mapView.accessMap().getFOWPolygons().get(i).isDoor() && _mapView.accessMap().getFOWPolygons().get(i).isPointInBounds(at.getX(), at.getY())){
					if(getApp() instanceof DM){
						lg.debug("Point is found in bounds of poly " +  _mapView.accessMap().getFOWPolygons().get(i).getName() + " is visible " + _mapView.accessMap().getFOWPolygons().get(i).isVisible());
						_mapView.accessMap().getFOWPolygons().get(i).setVisible(!_mapView.accessMap().getFOWPolygons().get(i).isVisible());

						_mapView.makeBufferDirty();
						_mapView.refresh();
						((DM) getApp()).accessChannels().broadcastFOWVisibilityChanged(Collections.singletonList(_mapView.accessMap().getFOWPolygons().get(i)), getApp().accessUsername());
					} else {
						((PC) getApp()).requestFOWToggle(_mapView.accessMap().getFOWPolygons().get(i));
					}
				}
			}	
		} else if(accessMapView() instanceof DMMapView){
			lightUnderClick = LightMode.findLight(me.getX(), me.getY(), (DMMapView) accessMapView());
		}
	}

	/**
	 * Touch version of the lookup: it synthesizes a single-click MouseEvent on the tabletop at the
	 * point, then fills the same fields plus the item. It prepares no movement and toggles no
	 * door; door hits are only logged.
	 */
	public void findObjectsUnderTouch(Point point) {
		MouseEvent me = new MouseEvent(getApp().accessTabletop(), 0, 0, 0, (int) point.getX(), (int) point.getY(), 1, false);
		Point location = resolveLocation_Cell(me, true);
		
		if (location != null) {
			/* Find a creature under the click - This one has to go first so it has priority */
			_creatureUnderLeftClick = (AbstractCreatureInPlay) _mapView.accessMap().getCreature(location);

			/* Marker support */
			markerUnderClick = establishMarker(true, me);
			if (null != markerUnderClick)
				markerUnderClick = establishMarker(false, me);

			/* Template support */
			templateUnderClick = MapInstrument_Template.findTemplateInCells(location, accessMapView());
			
			itemUnderClick = (ItemInPlay) accessMapView().accessMap().getItem(location);

			try{
				cellPaintId = MapInstrument_FloorPainter.peekFloor(accessMapView())[location.y][location.x];
			} catch(Exception e){
				
			}
			
			// Iterates over a copy of the polygon list and tests the cell coordinates in each
			// polygon's local space.
			ArrayList<Polygon> polygons = new ArrayList<Polygon>();
			polygons.addAll(_mapView.accessMap().getFOWPolygons());
			for(Polygon poly : polygons){
				if(poly.isDoor() && poly.isPointInPolygonLocalSpace(location.getX(), location.getY())){
					lg.warn("Point is found in local space of poly " + poly.getName());
				}
			}
		}
		// Unlike the click path, the light lookup here runs on a DM view whether or not a cell
		// resolved.
		if(accessMapView() instanceof DMMapView){
			lightUnderClick = LightMode.findLight(me.getX(), me.getY(), (DMMapView) accessMapView());
		}
	}

	/**
	 * Returns the first non-null entry from MapInstrument_MapMarker.findMarker at the event's
	 * pixel point, or null when there is none.
	 */
	private MapMarker establishMarker(boolean below, MouseEvent me) {
		_mouseEvent = me;
		List<MapMarker> markers = MapInstrument_MapMarker.findMarker(_mapView, me.getPoint());
		for (MapMarker marker : markers) {
			if (marker != null) {
				return marker;
			}
		}
		return null;
	}

	/**
	 * Default throws, so any instrument that reaches leftDragged_Move or
	 * commitIfAnyCreatureActionable must override it.
	 */
	protected boolean allowMove(AbstractCreatureInPlay creature) {
		throw new UnsupportedOperationException("only certain subclasses implement this method");
	}

	/**
	 * The move origin is where the planned path ends when a movement model exists, otherwise the
	 * creature's current location.
	 */
	protected Point resolveOrigin(AbstractCreatureInPlay creature) {
		if (creature.getMovement() == null) {
			return creature.getLocation();
		} else {
			Point origin;
			MapObjectMovementModel movement = creature.getMovement();
			origin = movement != null ? movement.accessEndOfPath() : creature.getLocation();
			return origin;
		}
	}
	
	/**
	 * Requires _creatureUnderLeftClick to be non-null, which mouseDragged checks. It moves every
	 * selected creature by one shared delta and does nothing on a paused PC.
	 */
	protected void leftDragged_Move(MouseEvent me) {
		_mouseEvent = me;
		if(getApp() instanceof PC){
			if(getApp().isPaused())
				return;
		}
		/* If a creature was clicked and they were dragged, then we need to reposition all selected token here */
		_isRightDragHappening = false;
		_mapView.clearFloat();
		// The enforceMapBounds preference decides whether an out-of-bounds drag still resolves a
		// cell.
		Point location = resolveLocation_Cell(me, getApp().accessPreferences().accessBoolean("enforceMapBounds"));
		
		/* Track the last location along the creature's path */
		if(_creatureUnderLeftClick.hasMovement()){
			if (_lastLocation == null)
				_lastLocation = _creatureUnderLeftClick.getMovement().accessStartOfPath();
			else
				if (location != null && !(location.x == _lastLocation.x && location.y == _lastLocation.y))
					_lastLocation = _creatureUnderLeftClick.getMovement().accessEndOfPath();
		}

		/* No cell resolved (out of bounds), nothing to move */
		if(location == null)
			return;
		
		_mapView.setCursor(new Cursor(Cursor.MOVE_CURSOR));
		// Delta is the offset-adjusted destination minus the clicked creature's path end. If the
		// path ends at (5,5) and the destination is (7,4), the delta (2,-1) is applied to each
		// selected creature's own path end.
		Point origin = resolveOrigin(_creatureUnderLeftClick);
		Point destination = translateLocationByOffset(location);
		if (origin == null || destination == null)
			return;
		
		/* Establish the delta of the movement */
		Point delta = new Point(destination.x - origin.x, destination.y - origin.y);
		
		String owner = accessMapView().accessApp().accessUsername();
		// During initiative on the PC, dragging a creature other than the current public one
		// abandons the move and clears the creature, so later drag events fall to rectangle
		// selection.
		if(getApp().accessGame().isInInit() && getApp() instanceof PC){
			if(getApp().accessGame().accessCurrentCreature() != null && getApp().accessGame().accessCurrentCreature() instanceof PublicCreatureInPlay){
				if(_creatureUnderLeftClick.getUIN() != getApp().accessGame().accessCurrentCreature().getUIN()){
					_creatureUnderLeftClick = null;
					getApp().setUnderMouseCreature(_creatureUnderLeftClick);
					return;
				}
			}
		}
		for (AbstractCreatureInPlay creature : _mapView.accessSelectedCreatures()) {

			// Skips creatures the user may not act on, unless the app is the DM, and creatures
			// that allowMove refuses.
			if (!(creature.isActionable(owner) || getApp() instanceof DM) || !allowMove(creature)) {
				continue;
			}

			/* On the PC, refresh the creature's tethers before moving it */
			if(accessMapView().accessApp() instanceof PC){
				// A pause on the PC stops the whole loop before the redraw at its end.
				if(accessMapView().accessApp().isPaused())
					return;
					
				((PC) accessMapView().accessApp()).refreshTethers(creature.getUIN());
			}
			if (creature.hasMovement()) {

				if(_requests == null)
					_requests = new ArrayList<String>();
				
				String sid = creature.getUIN() + "" + origin.getX() + "" + origin.getY() + "" + destination.getX() + "" + destination.getY() + "" + delta.getX() + "" + delta.getY();
				_requests.add(sid);
				// commitTransition receives the full selection once for each creature with a
				// movement model.
				commitTransition(_mapView.accessSelectedCreatures());
				
				// New target is this creature's own path end shifted by the shared delta.
				destination = creature.getMovement().accessEndOfPath();
				destination.translate(delta.x, delta.y);

				// Only creatures with a UIN below 100000 are repositioned here; one already at the
				// target is skipped.
				if (creature.getUIN() < 100000) {
					_mapView.assignMobLocation(creature, destination);
					if(creature.getLocation().getX() == destination.getX() && creature.getLocation().getY() == destination.getY())
						continue;
					creature.setLocation(destination);
				}
			}
		}
		// One redraw after the loop covers all moved creatures.
		_mapView.makeBufferDirty();
		_mapView.repaint();
		_mapView.refreshInstrumentDropBar();
	}

	/**
	 * Builds the rectangle from the smaller corner and absolute sizes, so any drag direction gives
	 * non-negative width and height. Origin (6,2) and destination (3,5) give x 3, y 2, width 3,
	 * height 3; if the destination equals the origin, the previous rectangle is kept.
	 */
	private void leftDragged_Select(MouseEvent me) {
		_mouseEvent = me;

		_isRightDragHappening = false;
		// If there is no creature under the left click, then we are selecting, so
		// here we adjust the selection rectangle
		_leftVertex_Dest = resolveLocation_Vertex(me, true);
		if (!_leftVertex_Origin.equals(_leftVertex_Dest)) {
			int x = Math.min(_leftVertex_Origin.x, _leftVertex_Dest.x);
			int y = Math.min(_leftVertex_Origin.y, _leftVertex_Dest.y);
			int w = Math.abs(_leftVertex_Dest.x - _leftVertex_Origin.x);
			int h = Math.abs(_leftVertex_Dest.y - _leftVertex_Origin.y);
			_selectionRectangle = new Rectangle(x, y, w, h);
		}
		_mapView.repaint_Instrument();
	}

	/**
	 * Default throws; leftDragged_Move and commitIfAnyCreatureActionable call it, so moving
	 * subclasses must override it.
	 */
	protected void commitTransition(List creatures) {
		throw new UnsupportedOperationException("only certain subclasses implement this method");
	}

	/**
	 * Default throws; commitIfAnyCreatureActionable calls it with the allowed creatures.
	 */
	protected void commitMove(List creatures) {
		throw new UnsupportedOperationException("only certain subclasses implement this method");
	}

	protected void commitLocation(List creatures) {
		throw new UnsupportedOperationException("only certain subclasses implement this method");
	}

	/**
	 * Default throws; cancel calls it for the current actionable creature during initiative.
	 */
	protected void cancelMove(AbstractCreatureInPlay creature) {
		throw new UnsupportedOperationException("only certain subclasses implement this method");
	}

	/**
	 * Default throws; commitIfAnyCreatureActionable calls it on the DM to drop a creature's
	 * planned path.
	 */
	protected void clearMovement(long UIN) {
		throw new UnsupportedOperationException("only certain subclasses implement this method");
	}

	/**
	 * Keeps the selected creatures that allowMove accepts; if none remain, it calls
	 * commitTransition with the whole selection instead of commitMove.
	 */
	protected void commitIfAnyCreatureActionable(List<AbstractCreatureInPlay> selected) {
		ArrayList<AbstractCreatureInPlay> allowedCreatures = new ArrayList<AbstractCreatureInPlay>(selected.size());

		for (AbstractCreatureInPlay creature : selected) {
			if (allowMove(creature))
				allowedCreatures.add(creature);
		}
		LoggingManager.info(getClass(), "commitIfAnyCreatureActionable " + allowedCreatures.size());
		if (!allowedCreatures.isEmpty()) {
			GenericMapModel map = _mapView.accessMap();
			for (AbstractCreatureInPlay creature : allowedCreatures) {
				// Each allowed creature on this map is brought to the front before its movement is
				// settled.
				if (creature.isOnMap(map)) {
					map.creatureToFront(creature);
					// Outside initiative, the DM clears the creature's movement and resets
					// _lastLocation, while a PC replaces it with a fresh model assigned to the
					// creature. The DM then sends the creature.
					if (!getApp().accessGame().isInInit()) {
						boolean moved = false;
						if (creature.hasMovement()) {
							if(creature.getMovement().resolveDistance(true) > 0)
								moved = true;
							
							if (getApp() instanceof DM) {
								clearMovement(creature.getUIN());
								_lastLocation = null;
							} else {
								if(getApp().accessPreferences().accessBoolean("enableVerboseDispatchLogging")){
									lg.warn("resetting movement for " + _creatureUnderLeftClick.getName());
								}
								
								MapObjectMovementModel movement = new MapObjectMovementModel();
								movement.assignMOB(creature);
								
								creature.setMovement(movement);
							}
						} 
						
						if(getApp() instanceof DM)
							((DM) getApp()).accessChannels().sendCreature((CreatureInPlay) creature);
					} else {
						// During initiative the current creature must be non-null, since equals is
						// called on it; on the DM, creatures other than the current one lose their
						// planned path.
						if(!getApp().accessGame().accessCurrentCreature().equals(creature)){
							if(getApp() instanceof DM){
								clearMovement(creature.getUIN());
								_lastLocation = null;
								continue;
							}
						}
					}
				}
			}
			commitMove(allowedCreatures);
		} else {
			commitTransition(selected);
		}
	}

	/**
	 * Entry point for left release: the cursor and request list are reset before the pause check,
	 * so both happen even on a paused PC.
	 */
	@Override
	public final void leftReleased(MouseEvent me) {
		_mouseEvent = me;
		_mapView.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		if(_requests != null)
			_requests.clear();
		if(getApp() instanceof PC){
			if(getApp().isPaused())
				return;
		}
		// A Mac pseudo right-click release goes to rightReleased, matching how leftPressed routed
		// the press.
		if (D20LF.isMacPseudoRightClick(me))
			rightReleased(me);
		else {
			leftReleasedLogic(me);
			_mapView.requestFocus();
			_mapView.repaint();
		}
	}

	/**
	 * Hook for subclasses; runs before focus is requested and the view repainted.
	 */
	protected void leftReleasedLogic(MouseEvent me) {
	}

	/**
	 * The application that owns the map view; its type (PC or DM) selects many branches here.
	 */
	protected AbstractApp<?> getApp() {
		return accessMapView().accessApp();
	}

	/**
	 * Removes the creature from the selection as well as forgetting it.
	 */
	public final void clearCreatureUnderLeftClick() {
		_mapView.accessSelectedCreatures().remove(_creatureUnderLeftClick);
		_creatureUnderLeftClick = null;
	}

	/**
	 * Resets all left-gesture state, and also the right-drag flag so draw shows a selection
	 * rectangle again.
	 */
	public void cleanupLeftReleased() {
		_isDragHappened = false;
		_leftVertex_Origin = null;
		_leftVertex_Dest = null;
		markerUnderClick = null;
		_creatureUnderLeftClick = null;
		_creatureUnderLeftClickOffset = null;
		_selectionRectangle = null;
		_isRightDragHappening = false;
	}

	/**
	 * The origin cell must be stored before rightPressedLogic runs, since that hook looks up the
	 * creature in that cell.
	 */
	@Override
	public final void rightPressed(MouseEvent me) {
		_mouseEvent = me;
		_originRight = resolveLocation_Cell(me, true);
		_rightStrayedFromOrigin = false;
		rightPressedLogic(me);
	}

	/**
	 * A popup opens only when the press resolved a cell and the pointer never left it. Cleanup
	 * runs after rightReleasedLogic so the hook can still read _originRight.
	 */
	@Override
	public final void rightReleased(MouseEvent me) {
		_mouseEvent = me;
		if (_originRight != null && !_rightStrayedFromOrigin)
			launchPopup(me);
		rightReleasedLogic(me);
		cleanupRightReleased();
	}

	protected void rightPressedLogic(MouseEvent me) {
		_mouseEvent = me;
		_creatureUnderRightClick = (AbstractCreatureInPlay) _mapView.accessMap().getCreature(_originRight);
	}

	protected void rightReleasedLogic(MouseEvent me) {
		_mouseEvent = me;
		_creatureUnderRightClick = null;
		cleanupCommon();
	}

	/**
	 * A creature menu is anchored at the top-right corner of its footprint: bounds (100,40,50,50)
	 * put it at (150,40). With no creature, the map menu opens at the pointer unless a drag
	 * happened.
	 */
	protected void launchPopup(MouseEvent me) {
		_mouseEvent = me;
		GenericMapView mapView = accessMapView();

		if (_creatureUnderRightClick != null) {
			Rectangle creatureBounds = mapView.getFootprintBounds(_creatureUnderRightClick.getFootprint());
			launchPopup(mapView, _creatureUnderRightClick, new Point(creatureBounds.x + creatureBounds.width, creatureBounds.y));
		} else {
			if (_isDragHappened)
				return;
			runMapMenu(me, mapView);
		}
	}

	/**
	 * The map menu is built for the pointer position and shown at that same spot.
	 */
	private void runMapMenu(MouseEvent me, GenericMapView mapView) {
		mapView.accessApp().accessMapMenu(new Point(me.getX(), me.getY())).show(mapView, me.getX(), me.getY());
	}

	/**
	 * Marking the gesture as strayed blocks popups until the next rightPressed.
	 */
	private void cleanupRightReleased() {
		_originRight = null;
		_rightStrayedFromOrigin = true;
		_isRightDragHappening = false;
	}

	/**
	 * Marks the right gesture as strayed once the pointer's cell differs from the press cell or
	 * cannot be resolved, and refreshes the drop bar on every move or drag.
	 */
	private void moveMoveOrDrag(MouseEvent me) {
		_mouseEvent = me;
		if (_originRight != null) {
			if (!_rightStrayedFromOrigin) {
				Point location = resolveLocation_Cell(me, true);
				if (location == null || !_originRight.equals(location))
					_rightStrayedFromOrigin = true;
			}
		}

		_mapView.refreshInstrumentDropBar();
	}

	@Override
	public final void mouseMoved(MouseEvent me) {
		mouseMovedLogic(me);
	}

	/**
	 * Sets a new tool tip if the mouse is over a creature or items
	 */
	public void updateTooltip(MouseEvent me) {
		_mouseEvent = me;
		if(null == _mapView){
			LoggingManager.info(MapInstrument_Default.class, "Short circuiting tooltip because _mapView not present");
			return;
		}
		
		Point point = me.getPoint();
		if(null == point){
			return;
		}
		
		/* Marker tooltips take precedence */
		if(MapInstrument_MapMarker.isTooltipApplicable(me, _mapView))
			return;
		
		AbstractCreatureInPlay creature = (AbstractCreatureInPlay) _mapView.accessMap().getCreature(resolveLocation_Cell(me, true));
		// A creature gets its tooltip when visible, when the app is the DM, or when hidden but
		// owned by the user or public; a hidden, unowned creature on the PC falls through to the
		// item check.
		if (accessMapView().accessApp().showTooltips() && creature != null){
			if(creature.isVisible() || getApp() instanceof DM){
				if (creature.isOwnedByOrPublic(getApp().accessUsername())) {
					_mapView.setToolTipText(creature.declareTooltip(accessMapView().accessApp()));
					return;
				} 
				
				_mapView.setToolTipText(creature.declareTooltip(accessMapView().accessApp()));
				return;
			} else {
				if (creature.isOwnedByOrPublic(getApp().accessUsername())) {
					_mapView.setToolTipText(creature.declareTooltip(accessMapView().accessApp()));
					return;
				}
			}
		}
		
		// The cast requires getItems to return an ArrayList. When any item is in the cell, the
		// tooltip is set even if each item is skipped for not being on the map or not visible.
		ArrayList<PublicItemInPlay> items = (ArrayList<PublicItemInPlay>) _mapView.accessMap().getItems(resolveLocation_Cell(me, true));
		if(items.size() > 0){
			HTMLBuilder ttip = new HTMLTooltip();
			for(PublicItemInPlay item : items){
				if(!accessMapView().accessApp().showTooltips() || item == null)
					continue;
					
				if(item.isOnMap(_mapView.accessMap()) && _mapView.isItemVisible(item)){
					// The quantity must be an integer string: above 1 shows "(n) - ", otherwise
					// "(1) - ".
					if(Integer.parseInt(item.accessItem().accessQuantity()) > 1){
						ttip.italic("(" + item.accessItem().accessQuantity() + ")").append(" - ");
					} else {
						ttip.italic("(1) - ");
					}
					ttip.bold(item.accessItem().getName()).append("   ");
					
					// Only the DM sees the visibility mode, picked from the item's mask.
					if(getApp() instanceof DM)
						ttip.append("- Visibility: ").bold((item.getVisibilityMask() == DM.MASK_FOW ? "Dynamic" : item.getVisibilityMask() == DM.MASK_ALL ? "Invisible" : "Visible"));				
					ttip.br();
				}
			}
			_mapView.setToolTipText(ttip.conclude());
			return;
		}
		
		_mapView.setToolTipText(null);
	}

	protected void mouseMovedLogic(MouseEvent me) {
		moveMoveOrDrag(me);
	}

	/**
	 * Entry point for drags: the left branch is chosen by whether a creature was pressed,
	 * otherwise by whether a press vertex exists. A right drag pans independently, and the hook
	 * always runs last.
	 */
	@Override
	public final void mouseDragged(MouseEvent me) {
		_mouseEvent = me;
		/* ************* Note: This is the part that determines if a drag has happened at the map viewer *******************/
		_isDragHappened = true;
		
		if (_creatureUnderLeftClick != null)
			leftDragged_Move(me);
		else if (_leftVertex_Origin != null)
			leftDragged_Select(me);

		if (_originRight != null)
			rightDragged(me);
		mouseDraggedLogic(me);
	}
	
	public boolean isDragHappening(){
		return _isDragHappened;
	}

	protected void mouseDraggedLogic(MouseEvent me) {
		moveMoveOrDrag(me);
	}

	/**
	 * Pans by the origin cell minus the current cell, so the view state moves opposite the
	 * pointer. When the grid scale exceeds 1, each axis snaps to plus or minus scale if its size
	 * is at least scale, otherwise 0: with scale 5, delta (-7,3) becomes (-5,0).
	 */
	private void rightDragged(MouseEvent me) {
		_mouseEvent = me;
		_isRightDragHappening = true;
		Point location = resolveLocation_Cell(me, true);
		if (location != null && !_originRight.equals(location)) {
			Point delta = new Point(_originRight.x - location.x, _originRight.y - location.y);
			GenericMapViewState mapState = _mapView.accessState();
			int scale = _mapView.getGridScale();
			// Snap the pan to whole grid-scale steps
			if(scale > 1){
				if(delta.x > 0){
					if(Math.abs(delta.x) > (scale - 1))
						delta.x = scale * 1;
					else
						delta.x = 0;
				} else {
					if(Math.abs(delta.x) > (scale - 1))
						delta.x = scale * -1;
					else
						delta.x = 0;
				}
	
				if(delta.y > 0){
					if(Math.abs(delta.y) > (scale - 1))
						delta.y = scale * 1;
					else
						delta.y = 0;
				} else {
					if(Math.abs(delta.y) > (scale - 1))
						delta.y = scale * -1;
					else
						delta.y = 0;
				}
			}


			// After translating the state, cached visible cells are rebuilt before repainting.
			mapState.translate(delta.x, delta.y);
			_mapView.clearFloat();
			_mapView.makeBufferDirty();
			_mapView.rebuildCellsVisible();
			_mapView.repaint();
		}
	}

	/**
	 * The selection action (replace, add, toggle and so on) comes from the event's modifiers via
	 * MobSelectionModel.
	 */
	protected void select(MouseEvent me) {
		_mouseEvent = me;
		_mapView.select(me.getPoint(), MobSelectionModel.resolveSelectionAction(me));
		_mapView.repaint();
	}

	/**
	 * Subtracts the press offset from a cell; a null offset is replaced by (0,0) and stored, so
	 * the cell passes through unchanged.
	 */
	protected Point translateLocationByOffset(Point location) {
		if (_creatureUnderLeftClickOffset == null)
			_creatureUnderLeftClickOffset = new Point(0, 0);
		return new Point(location.x - _creatureUnderLeftClickOffset.x, location.y - _creatureUnderLeftClickOffset.y);
	}

	/**
	 * Unlike the Point version, this does not replace a null offset, so it needs a press that set
	 * one.
	 */
	protected Point2D.Double translateLocationByOffset2D(Point2D.Double location) {
		return new Point2D.Double(location.x - _creatureUnderLeftClickOffset.x, location.y - _creatureUnderLeftClickOffset.y);
	}

	/**
	 * Both rectangle corners go from vertex to pixel coordinates; the rectangle is hidden while a
	 * right drag is panning.
	 */
	@Override
	public void draw(Graphics2D g2, GenericMapView mapView) {
		if(_selectionRectangle != null && !_isRightDragHappening){
			g2.setColor(Color.WHITE);
			Point corner = mapView.getVertex(_selectionRectangle.x, _selectionRectangle.y);
			Point corner2 = mapView.getVertex(_selectionRectangle.x + _selectionRectangle.width, _selectionRectangle.y + _selectionRectangle.height);
			g2.drawRect(corner.x, corner.y , corner2.x-corner.x, corner2.y-corner.y);
		}
	}

	/**
	 * Empty hook for subclass drawing.
	 */
	public void drawNotOver(Graphics2D g2, GenericMapView mapView) {
	}

	/**
	 * Resets both gestures. During initiative it cancels the current creature's move if the user
	 * may act on it and redraws the floor. It always clears the selection and returns false.
	 */
	@Override
	public boolean cancel() {
		cleanupLeftReleased();
		cleanupRightReleased();

		AbstractApp app = accessMapView().accessApp();
		GenericInitModel game = app.accessGame();
		
		if (game.isInInit()) {
			AbstractCreatureInPlay creature = (AbstractCreatureInPlay) game.accessCurrentCreature();
			if (null != creature && creature.isActionable(app.accessUsername())) {
				cancelMove(creature);
				GenericMapView mapView = getApp().accessMapView();
				mapView.makeBufferDirty();
				mapView.repaintFloor();
				mapView.refreshInstrumentDropBar();
			}
		}
		app.accessSelectedCreatures().clear();
		_mapView.refresh();
		return false;
	}

	/**
	 * Asks the map console to drop the active instrument.
	 */
	protected final void cancelCurrentInstrument() {
		accessMapView().accessApp().accessMapConsoleView().cancelInstrument();
	}

	/**
	 * No console is linked by default.
	 */
	public Console_Abstract accessLinkedConsole() {
		return null;
	}

	/**
	 * Stores the bar it builds so updateDropBar can update it later.
	 */
	public MapInstrumentDropBar_Abstract buildDropBar() {
		return _dropBar = new MapInstrumentDropBar_Message(this, true);
	}

	/**
	 * Order of checks: a GM pause on the PC shows a notice. Otherwise the creature under the left
	 * click, or the current initiative creature, is used, and the bar hides when that creature is
	 * missing, not actionable or without movement. A positive distance shows the speed badge,
	 * name, verb and distance. Otherwise a local pause notice or hiding follows.
	 */
	public void updateDropBar() {
		if (_dropBar != null) {
			AbstractApp app = _mapView.accessApp();
			
			boolean isPaused = app.isPaused();
			if (app instanceof PC && isPaused) {
				HTMLBuilder buf = new HTMLTooltip();
				buf.blank(2).append("Updates have been").blank(1).bold("PAUSED").blank(1).append("by the GM.").blank(2);
				_dropBar.setName("PAUSED");
				_dropBar.setToolTipText("Updates have been paused." );
				_dropBar.assignMessage(buf.conclude());
				_dropBar.setVisible(true);
				return;
			}
			
			AbstractCreatureInPlay creature;
			if (_creatureUnderLeftClick == null)
				creature = (AbstractCreatureInPlay) app.accessGame().accessCurrentCreature();
			else
				creature = _creatureUnderLeftClick;

			if (creature == null || !(creature.isActionable(app.accessUsername())) || !creature.hasMovement()) {
				if (_dropBar.isVisible()) {
					_dropBar.setVisible(false);
				}
				return;
			}
			
			double distance = 0;
			try {
				// A NullPointerException while measuring the path counts as zero distance, which
				// falls through to the pause notice or hiding.
				distance = creature.getMovement().resolveDistanceDouble(app.accessCountDiagonalAsExtra());
			} catch (NullPointerException e) {
				distance = 0;
			}

			if (distance > 0) {
				if (!_dropBar.isVisible()) {
					_dropBar.setVisible(true);
				}
				HTMLBuilder buf = new HTMLTooltip();
				updateDropBarMovement(buf, creature, distance);
				String action;
				Map<String, String> ACTIONS = new HashMap<String, String>();
				// If the Rules lookup fails, ACTIONS stays an empty map and the verb defaults to
				// "moves".
				try {
					ACTIONS = (HashMap<String, String>) Rules.getInstance().getFieldValue("Rules.MovementType.ACTIONS");
				} catch (Exception ignore) {
				}
				action = ACTIONS.get(creature.getTemplate().getSpeedType());
				if (null == action) {
					action = "moves";
				}
				buf.bold(creature.getName()).blank(2).append(action).blank(2);
				buf.bold(_mapView.accessApp().formatUnits(distance));
				_dropBar.assignMessage(buf.conclude());
				return;
			}
		}
		
		// Local pause notice
		if (getApp().isPaused() && _dropBar != null) {
			if (!_dropBar.isVisible())
				_dropBar.setVisible(true);
			HTMLBuilder buf = new HTMLTooltip();
			String color = "32cd32";

			buf.blank(1).append("<font color=#").append(color).append(">");
			buf.append("You have <b>PAUSED</b> updates.");
			buf.append("</font>").blank(1);

			new HashMap<String, String>();

			_dropBar.assignMessage(buf.conclude());
			return;
		}
		if (_dropBar != null && _dropBar.isVisible()) {
			_dropBar.setVisible(false);
		}
	}

	/**
	 * Appends a coloured badge of how many multiples of the creature's speed the move covers. The
	 * template speed wins when positive, otherwise the legacy speed is used, and a speed of 0 adds
	 * nothing.
	 */
	private void updateDropBarMovement(HTMLBuilder buf, AbstractCreatureInPlay creature, double distance) {
		int speed = creature.getTemplate().accessSpeeds().accessLegacySpeed();

		if (creature.getTemplate().getSpeed() > 0) {
			speed = creature.getTemplate().getSpeed();
		}

		if (0 == speed) {
			return;
		}

		// Grid scale is read through the Rules singleton's app map view, not _mapView.
		double dist = distance / Rules.getInstance().getAbstractApp().accessMapView().getGridScale();
		double ratio = dist / speed;

		String color;
		// 0x32cd32 - moves <= 1x
		// 0xffd700 - moves <= 2x
		// 0xffa500 - moves <= 4x
		// 0xff0000 - moves > 4x
		if (ratio <= 1) {
			color = "32cd32";
		} else if (ratio <= 2) {
			color = "ffd700";
		} else if (ratio <= 4) {
			color = "ffa500";
		} else {
			color = "ff0000";
		}

		buf.append("<b><i><font color=#").append(color).append(">");
		int step;
		// When the ratio is not a whole number, the step is rounded up and
		// prefixed with "<". With distance 45, grid scale 5 and speed 6, dist is 9 and ratio is
		// 1.5, which shows a yellow "<2x".
		if (ratio != Math.floor(ratio)) {
			step = (int) ratio + 1;
			buf.append('<');
		} else {
			step = (int) ratio;
		}
		buf.append(step).append("x");
		buf.append("</font></i></b>").blank(3);

	}

	/**
	 * Returns a cell-sized square centred on the vertex's pixel position: with 40 pixels per cell
	 * and the vertex at (200,120), the bounds are (180,100,40,40).
	 */
	protected final Rectangle resolveVertexBounds(Point location) {
		int cellWidth = _mapView.accessState().getPixelsPerCell();
		Point vAt = _mapView.getVertex(location.x, location.y);
		return new Rectangle(vAt.x - cellWidth / 2, vAt.y - cellWidth / 2, cellWidth, cellWidth);
	}
}
