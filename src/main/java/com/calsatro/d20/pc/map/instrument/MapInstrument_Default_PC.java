/*
 * Handles the player's map interaction for moving creatures. Drags shift the selected creatures'
 * paths by a cell delta, and a release either finalizes a move or, on a double click, opens item
 * or marker descriptions or switches instruments; in ping mode a single click sends a map ping.
 * Moves reach the server through blocker tasks that run off the calling thread. Each task gathers
 * the lights and markers tethered to a creature into its tethers, wraps the creature's location
 * and movement in a move request, and calls the stub. allowMove gates both drags and releases, and
 * transitionCreatureInstances moves tethered lights after creatures have moved.
 */
package com.calsatro.d20.pc.map.instrument;

import com.ralvavia.temp_extraction.feature.library.ui.fx.elements.WebViewWindow;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.PublicGameModel;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.PublicMapModel;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;
import com.calsatro.d20.common.map.template.MapInstrument_Template;
import com.calsatro.d20.common.target.MobSelectionModel;
import com.calsatro.d20.common.transport.MakeMoveRequest;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapeditor.Console_ColorPainter;
import com.calsatro.d20.dm.map.instrument.fow.MapInstrument_FogOfWar;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20.pc.PC;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import org.apache.log4j.Logger;

/**
 * Bound to PublicMapModel, so the view it is given shows the player's map; the PC supplies the
 * username, game state, sound and transport stub.
 */
public final class MapInstrument_Default_PC extends MapInstrument_Default<PublicMapModel>
{
	/**
	 * The player client used for the username, game and initiative state, preferences, sound and
	 * the stub that sends moves.
	 */
	private final PC _pc;

	/**
	 * Used by TransitionTask to warn when a creature's distance cannot be resolved.
	 */
	private static final Logger lg = Logger.getLogger(MapInstrument_Default_PC.class);

	public MapInstrument_Default_PC(PC pc, GenericMapView<PublicMapModel> mapView)
	{
		super(mapView);

		this._pc = pc;
	}

	@Override
	protected void commitTransition(List creatures)
	{
		// Each task's constructor starts its own thread, so creating the object is enough and the
		// reference can be dropped.
		new TransitionTask(creatures);
	}

	@Override
	protected void commitLocation(List creatures)
	{
		new LocationTask(creatures);
	}

	@Override
	protected void commitMove(List creatures)
	{
		new MoveTask(creatures);
	}

	/**
	 * Undoes the last step of a creature's path and puts the creature at the new end of the path,
	 * or back at its origin if the path has no end.
	 */
	@Override
	protected void cancelMove(AbstractCreatureInPlay creature)
	{
		MapObjectMovementModel movement = creature.getMovement();
		if (movement != null) {
			// The origin is read from the first return-path point before the step is removed, so
			// it is still available as the fallback location.
			Point origin = movement.accessReturnPath().get(0);
			movement.removeFromEndOfPath();
			if(movement != null) {
				creature.setMovement(movement);
				if(movement.accessEndOfPath() != null) {
					creature.setLocation(movement.accessEndOfPath());
				} else {
					creature.setLocation(origin);
				}
			}
		}
		// The cancel sound plays only when there is no movement or the return path holds at most
		// one point.
		if(movement == null || movement.accessReturnPath().size() <= 1) {
			_pc.accessSound().play(D20Sound.ID.CANCEL.getId());
		}

		// The updated location is sent as an in-progress transition rather than a final move.
		new TransitionTask(Collections.singletonList(creature));
	}

	@Override
	protected void clearMovement( long UIN)
	{
		// Delegates to the PC, keyed by the creature's UIN.
		_pc.clearMovementForCreature(UIN);
	}

	@Override
	protected boolean allowMove(AbstractCreatureInPlay creature)
	{
		// Bail out if the creature isn't actionable by this user
		if (!creature.isActionable(_pc.accessUsername()))
			return false;

		// During initiative...
		if (_pc.accessGame().isInInit())
			// ...the creature must be the current one
		{
			// During initiative, when no creature is current, nothing may move.
			GenericCreatureModel current = _pc.accessGame().accessCurrentCreature();
			if (current == null)
				return false;

			return current.matches(creature);
		}
		// allow if PC is free to move
		return true;
	}
	
	/**
	 * Blocker task for the location commit; its constructor starts the thread, so callers only
	 * create it.
	 */
	private class LocationTask extends BlockerControl
	{
		private final List _creatures;
		
		private LocationTask(List creatures)
		{
			super("FreeMoveTask", "Moving...", new BlockerView(), true);
			this._creatures = creatures;
			startThread();
		}
		@Override
		protected void work()
		{
			List<MakeMoveRequest> requests = null;
			if (this._creatures != null)
			{
				requests = new ArrayList<MakeMoveRequest>(this._creatures.size());
				for (Iterator iterator = this._creatures.iterator(); iterator.hasNext();)
				{
					Object current = iterator.next();
					// Elements of the raw list are cast to AbstractCreatureInPlay, so any other
					// element type throws ClassCastException.
					AbstractCreatureInPlay creature = (AbstractCreatureInPlay) current;
					
					Long moverUIN = new Long(creature.getUIN());
				}
			}
		}
	}
	
	/**
	 * Sends in-progress moves. Each creature's movement is flagged as moving and its tethered
	 * lights and markers are added to its tethers. All requests go out together in one
	 * moveTransition call tagged with the username.
	 */
	private class TransitionTask extends BlockerControl
	{
		private final List _creatures;

		private TransitionTask(List creatures)
		{
			super("FreeMoveTask", "Moving...", new BlockerView(), true);
			this._creatures = creatures;
			startThread();
		}
		@Override
		protected void work()
		{
			List<MakeMoveRequest> requests = null;
			if (this._creatures != null)
			{
				requests = new ArrayList<MakeMoveRequest>(this._creatures.size());
				for (Iterator iterator = this._creatures.iterator(); iterator.hasNext();)
				{
					Object current = iterator.next();
					AbstractCreatureInPlay creature = (AbstractCreatureInPlay) current;

					
					// The moving flag marks the path as still in progress; MoveTask clears it for
					// the final move.
					if (creature.getMovement() != null)
						creature.getMovement().setMoving(true);
					// Boxed so equals can compare it with a light's or marker's tethered UIN; a
					// null tethered UIN simply fails to match.
					Long moverUIN = new Long(creature.getUIN());
					

					/*
					 * Attach any lights and markers tethered to this creature so they
					 * travel with it in the request.
					 */
					if (MapInstrument_Default_PC.this.accessMapView().accessMap().getLights().size() > 0)
					{
						for (Light light : MapInstrument_Default_PC.this.accessMapView().accessMap().getLights())
						{
							if (moverUIN.equals(light.getTetheredUIN()))
							{
								// The contains check stops a light from being added twice when a
								// drag sends several transitions.
								if (!creature.getTethers().contains(light))
									creature.getTethers().add(light);
							}
						}
					}
					if (MapInstrument_Default_PC.this.accessMapView().accessMap().accessMarkers() != null
							&& MapInstrument_Default_PC.this.accessMapView().accessMap().accessMarkers().size() > 0)
					{
						for (MapMarker marker : MapInstrument_Default_PC.this.accessMapView().accessMap().accessMarkers())
						{
							if (moverUIN.equals(marker.getTetheredUIN()))
							{
								
								if (!creature.getTethers().contains(marker))
									creature.getTethers().add(marker);
							}
						}
					}
				
					// The request carries the mover's UIN, the map's UIN, the creature's current
					// location and its movement.
					MakeMoveRequest request = new MakeMoveRequest(moverUIN,
									MapInstrument_Default_PC.this.accessMapView().accessMap().getUIN(),
								creature.getLocation(),
								creature.getMovement());
					try
					{
						// Only requests whose distance resolves to zero or more are kept, counting
						// diagonals as the PC setting says. An exception while resolving logs a
						// warning and drops that creature's request.
						int distance = request.getMovement().resolveDistance(_pc.accessCountDiagonalAsExtra());
						if (distance >= 0)
						{
							requests.add(request);
						}
					} catch (Exception e)
					{
						lg.warn(e.getMessage());
					}
						
				}

			}
			try
			{
				// Don't call unless requests has data.
				if (!requests.isEmpty())
				{
					// All kept requests go in one batched call together with the username.
					_pc.accessStub().
					moveTransition(requests, _pc.accessUsername());
				}
			} catch (TransportException te)
			{
				// A transport failure is logged as a warning and a population change is signalled
				// to the game.
				LoggingManager.warn(MapInstrument_Default_PC.class, "[PC} move transition task failed", te);
				_pc.accessGameNative().notifyPopulationChanged();
			}
		}
	}
	
	/**
	 * Sends final moves. It clears each creature's moving flag and gathers tethers the same way as
	 * TransitionTask. It then adds a request for every creature without any distance filter and
	 * calls makeMove with no username.
	 */
	private class MoveTask extends BlockerControl
	{
		private final List _creatures;
		
		private MoveTask(List creatures)
		{
			super("FreeMoveTask", "Moving...", new BlockerView(), true);
			this._creatures = creatures;
			startThread();
		}
		@Override
		protected void work()
		{
			List<MakeMoveRequest> requests = null;
			if (this._creatures != null)
			{
				requests = new ArrayList<MakeMoveRequest>(this._creatures.size());
				
				for (Iterator iterator = this._creatures.iterator(); iterator.hasNext();)
				{
					Object current = iterator.next();
					AbstractCreatureInPlay creature = (AbstractCreatureInPlay) current;

					if (creature.getMovement() != null)
						creature.getMovement().setMoving(false);
					Long moverUIN = new Long(creature.getUIN());
					
					/*
					 * Attach any lights and markers tethered to this creature so they
					 * travel with it in the request.
					 */
					if (MapInstrument_Default_PC.this.accessMapView().accessMap().getLights().size() > 0)
					{
						for (Light light : MapInstrument_Default_PC.this.accessMapView().accessMap().getLights())
						{
							if (moverUIN.equals(light.getTetheredUIN()))
							{
								
								if (!creature.getTethers().contains(light))
									creature.getTethers().add(light);
							}
						}
					}
					if (MapInstrument_Default_PC.this.accessMapView().accessMap().accessMarkers() != null
							&& MapInstrument_Default_PC.this.accessMapView().accessMap().accessMarkers().size() > 0)
					{
						for (MapMarker marker : MapInstrument_Default_PC.this.accessMapView().accessMap().accessMarkers())
						{
							if (moverUIN.equals(marker.getTetheredUIN()))
							{
								
								if (!creature.getTethers().contains(marker))
									creature.getTethers().add(marker);
							}
						}
					}
					
					requests.add(new MakeMoveRequest(moverUIN, MapInstrument_Default_PC.this.accessMapView().accessMap().getUIN(), creature.getLocation(), creature.getMovement()));
				}
			}
			try
			{
				_pc.accessStub().makeMove(requests);
			} catch (TransportException te)
			{
				// Here the failure is logged only at debug level before the population change is
				// signalled.
				LoggingManager.debug(MapInstrument_Default_PC.class, "MoveTask failed", te);
				_pc.accessGameNative().notifyPopulationChanged();
			}
		}
	}
	/**
	 * The constructor calls run directly, so the work happens at once on the constructing thread
	 * rather than on a new one.
	 */
	private class MoveRunnable implements Runnable
	{
		private final List _creatures;

		private MoveRunnable(List creatures)
		{
			this._creatures = creatures;
			run();
		}

		@Override
		public void run()
		{
			List<MakeMoveRequest> requests = null;
			if (this._creatures != null)
			{
				requests = new ArrayList<MakeMoveRequest>(this._creatures.size());
				for (Iterator iterator = this._creatures.iterator(); iterator.hasNext();)
				{
					Object current = iterator.next();
					AbstractCreatureInPlay creature = (AbstractCreatureInPlay) current;
					
					Long moverUIN = new Long(creature.getUIN());
					
					/*
					 * Attach any lights and markers tethered to this creature so they
					 * travel with it in the request.
					 */
					if (MapInstrument_Default_PC.this.accessMapView().accessMap().getLights().size() > 0)
					{
						for (Light light : MapInstrument_Default_PC.this.accessMapView().accessMap().getLights())
						{
							// Lights with neither a tethered nor an owner UIN are skipped before
							// the tether comparison.
							if (light.getTetheredUIN() != null || light.getOwnerUIN() != null)
							{
								if (moverUIN.equals(light.getTetheredUIN()))
								{
									
									if (!creature.getTethers().contains(light))
										creature.getTethers().add(light);
								}
							}
						}
					}
					if (MapInstrument_Default_PC.this.accessMapView().accessMap().accessMarkers() != null
							&& MapInstrument_Default_PC.this.accessMapView().accessMap().accessMarkers().size() > 0)
					{
						for (MapMarker marker : MapInstrument_Default_PC.this.accessMapView().accessMap().accessMarkers())
						{
							if (moverUIN.equals(marker.getTetheredUIN()))
							{
								
								if (!creature.getTethers().contains(marker))
									creature.getTethers().add(marker);
							}
						}
					}
					
					requests.add(new MakeMoveRequest(moverUIN, MapInstrument_Default_PC.this.accessMapView().accessMap().getUIN(), creature.getLocation(), creature.getMovement()));
				}
			}
			try
			{
				_pc.accessStub().makeMove(requests);
			} catch (TransportException te)
			{
				LoggingManager.warn(MapInstrument_Default_PC.class, "MoveTask failed", te);
			}
			// Unlike MoveTask, the population change is signalled after every attempt, whether or
			// not the call succeeded.
			_pc.accessGameNative().notifyPopulationChanged();
		}
	}
	

	/**
	 * Moves lights tethered to the creatures that just moved and attaches
	 * their tethered lights and markers to them.
	 */
	final public void transitionCreatureInstances(PublicGameModel game){
		// Does nothing when the view has no map or the game reports no creatures that just moved;
		// a UIN with no matching creature is skipped.
		if(super.accessMapView().hasMap()){
			
			if(game.getCreaturesThatJustMoved() != null){
				
				for(final Long uin : game.getCreaturesThatJustMoved()){			
					final PublicCreatureInPlay creature = (PublicCreatureInPlay) game.accessCreatureByUIN(uin);
						
					/*
					 * Only update tethers if the creature can be found. Lights tethered to it are moved
					 * along with it, and tethered lights and markers are added to its tethers.
					 */
					if(null != creature) {
						Long moverUIN = new Long(creature.getUIN());

						if (this.accessMapView().accessMap().getLights().size() > 0) {
							for (Light light : this.accessMapView().accessMap().getLights())
							{
								if (light.getOwnerUIN() != null || light.getTetheredUIN() != null) {
									if (moverUIN.equals(light.getTetheredUIN())) {

										// Keeps the light's sub-cell offset: a light at (3.25,
										// 7.5) and a creature center of (10.5, 4.5) give fractions
										// 0.25 and 0.5, so the light moves to (10.75, 5.0). The
										// int cast truncates toward zero, so a position of -2.25
										// yields an offset of -0.25.
										Point2D.Double center = new Point2D.Double(
													//center point x = creatures center + offset from center (a creatures location is at the top left of tile)
													creature.resolveCenter().x + ((light.getPosition().x) - (int)(light.getPosition().x)),
													//center point y = creatures center + offset from center (a creatures location is at the top left of tile)
													creature.resolveCenter().y + ((light.getPosition().y) - (int)(light.getPosition().y))
												);
										
										light.setPosition(center);


										if (!creature.getTethers().contains(light))
											creature.getTethers().add(light);

									}
									// Marks the buffer dirty and repaints the floor of the global
									// app's map view for each owned or tethered light, whether or
									// not it matched this creature.
									Rules.getInstance().getAbstractApp().accessMapView().makeBufferDirty();
									Rules.getInstance().getAbstractApp().accessMapView().repaintFloor();
								}
							}
						}
						
						if (this.accessMapView().accessMap().accessMarkers() != null
								&& this.accessMapView().accessMap().accessMarkers().size() > 0) {
							
							for (MapMarker marker : this.accessMapView().accessMap().accessMarkers()) {
								if (moverUIN.equals(marker.getTetheredUIN())) {

									if (!creature.getTethers().contains(marker))
										creature.getTethers().add(marker);
								}
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	protected void leftReleasedLogic(final MouseEvent me)
	{
		// Stores the event on the instrument so the inherited logic can reach the current mouse
		// event.
		_mouseEvent = me;
		try {
			Point location = null;
			int clickCount = me.getClickCount();
	
			// Honors the enforceMapBounds preference and may be null, for example off the map;
			// ping and move handling below check for this.
			location = resolveLocation_Cell(me, getApp().accessPreferences().accessBoolean("enforceMapBounds"));
	
			/**
			 * Event for if a user double-clicks on an object with a prompt of some sort.
			 */
			if (clickCount == 2) {
				// Item lookup always forces bounds, whatever the preference says.
				if(_mapView.accessMap().getItems(resolveLocation_Cell(me, true)).size() > 0) {
					/*
					 * If an item with an description is double clicked, a window with that description will appear.
					 */
					ArrayList<PublicItemInPlay> items = _mapView.accessMap().getItems(resolveLocation_Cell(me, true));
					
					for (PublicItemInPlay item : items)
					{
							 // The Swing image is read on the current thread and converted to an
							 // FX image inside the FX-thread call; buf is flushed after that call.
							 BufferedImage buf = (BufferedImage) getApp()
										.accessImageProvider().getItemImage(item.accessItem().accessImageID());
							JFXThread.runSafeWait( () ->
							{
								Image image = SwingFXUtils.toFXImage(buf, null);
								WebViewWindow info = new WebViewWindow(item.accessItem().accessInfo(), image);
								info.setTitle(item.accessItem().getName());
								info.show();
							});
							
							buf.flush();
					}

				}

				/**
				 * If a visible Marker with a description is double clicked, a window containing
				 * the description pops up.
				 * 
				 * If a light is double clicked, the fog of war instrument is enabled in light mode.
				 */
				if (null != markerUnderClick && markerUnderClick.isVisibleTo(getApp().accessUsername())) {
					if(markerUnderClick.getDescription() != null){
						// The marker's fields are copied into finals so the later FX-thread lambda
						// can use them.
						final String desc = markerUnderClick.getDescription();
						final String name= markerUnderClick.getName();
						final MapMarker markerFinal = markerUnderClick;
								
						JFXThread.runSafeLater( () ->
						{

							Image image = getApp()
									.accessImageProvider().getImageFX("MARKERS",markerFinal.getIconId());

							WebViewWindow info = new WebViewWindow(desc, image, true);
							info.setTitle(name);
							info.show();

						});

					}
				}
				
				// Only a DM app reacts to a double click on a light: it assigns the fog-of-war
				// instrument and puts it in light mode.
				if(lightUnderClick != null && accessMapView().accessApp() instanceof DM){
					final DM dm = (DM) accessMapView().accessApp();
					final MapInstrument_FogOfWar fowInstrument = dm.peekFowInstrument();
					

            		dm.accessMapConsoleView().assignInstrument(fowInstrument);
            		fowInstrument.setSideMode(fowInstrument.getLightMode());
				}
				if(templateUnderClick != null){
					// A double click on a template opens a new template instrument built from the
					// app's template commands.
					final MapInstrument_Template _instrument = new MapInstrument_Template(getApp(), getApp().getTemplateCommands());
					getApp().accessMapConsoleView().assignInstrument(_instrument);
				}
				// A nonzero cell paint id means painted cells were clicked, so the color painter
				// console's instrument is demanded and activated.
				if(cellPaintId != 0){
					
					getApp().accessMenu().accessTools("Draw Tools").accessConsole(Console_ColorPainter.class).demandInstrument();
					getApp().accessMenu().accessTools("Draw Tools").accessConsole(Console_ColorPainter.class).activate();
				}
				
			}
			/**
			 * In ping mode a single click sends a map ping at the clicked point.
			 */
			if(clickCount == 1 && getApp().isPingMode()){
				// The first ping without a stored color defaults to red and saves that choice to
				// preferences.
				Color color = (Color)getApp().accessPreferences().accessObject("mapPingColor");
				if(color == null){
					color = Color.RED;
					getApp().accessPreferences().assignObject("mapPingColor", color);
					getApp().savePreferences();
				}
				Point2D.Double l = new Point2D.Double();
				if (location != null)
					getApp().accessMapView().mapFromWorldToPixel(location.x, location.y);
				// The ping point comes from the mouse pixel position converted to map coordinates.
				l.setLocation(getApp().accessMapView().resolveMapLocationFromPixelLocation(me.getPoint()));
				
				((PC) getApp()).accessStub().createMapPing(l, color);
				// The ctrl flag is cleared after each ping.
				getApp().isCtrPressed = false;
			}
	
			if (_creatureUnderLeftClick != null) {
				// A creature that is not owned or public, or is not allowed to move, has its
				// movement and float cleared and the method returns; the finally block still
				// cleans up.
				if (!_creatureUnderLeftClick.isOwnedByOrPublic(getApp().accessUsername())) {
					clearMovement(_creatureUnderLeftClick.getUIN());

					_lastLocation = null;
					_mapView.clearFloat();
					return;
				}
				if (!allowMove(_creatureUnderLeftClick)) {
					clearMovement(_creatureUnderLeftClick.getUIN());

					_lastLocation = null;
					_mapView.clearFloat();
					return;
				}
				if (location == null)
					return;
	
				Point origin = resolveOrigin(_creatureUnderLeftClick);
				
				// The cell is shifted by the grab offset before it is compared with the creature's
				// origin.
				Point adjustedLoc = translateLocationByOffset(location);
	
				// Determine if Creature has moved
				int distance = 0;
				if (origin == null || !origin.equals(adjustedLoc)) {
					// With several creatures selected, each creature's current location is
					// appended to its path, and distance ends up holding the last value computed.
					if (_mapView.accessSelectedCreatures().size() > 1) {
						for (AbstractCreatureInPlay creature : _mapView.accessSelectedCreatures()) {
							if (creature.getMovement() != null) {
								distance = creature.getMovement().resolveDistance(getApp().accessCountDiagonalAsExtra());
								creature.getMovement().addToEndOfPath(creature.getLocation());
							}
						}
					} else {
						if(_creatureUnderLeftClick.getMovement() != null) {
							// Distance is resolved before this step is appended. The step is added
							// only when the path has an end and the creature is not already in
							// that cell.
							distance = _creatureUnderLeftClick.getMovement().resolveDistance(getApp().accessCountDiagonalAsExtra());
							if (_creatureUnderLeftClick.getMovement().accessEndOfPath() != null && !_creatureUnderLeftClick.compareLocation(adjustedLoc)) {
								_creatureUnderLeftClick.getMovement().addToEndOfPath(adjustedLoc);
								_creatureUnderLeftClick.setLocation(adjustedLoc);
							}
						}
					}
					/**
					 * Commit the move for the selected creatures if any of them are actionable.
					 */
					commitIfAnyCreatureActionable(_mapView.accessSelectedCreatures());
					// Only a positive distance is logged, and only on a player client.
					if(distance > 0 && getApp() instanceof PC) {
						getApp().addToGameLog(GameLogTokenFactory.buildMovement(getApp(), _creatureUnderLeftClick, distance));
					}
				}
				// Outside initiative the movement is cleared after every release; during
				// initiative the creature's location is appended so the path keeps growing across
				// its turn.
				if (!getApp().accessGame().isInInit()) {
					clearMovement(_creatureUnderLeftClick.getUIN());
					_lastLocation = null;
				} else  {
					_creatureUnderLeftClick.getMovement().addToEndOfPath(_creatureUnderLeftClick.getLocation());
				}
			}
	
			// A selection rectangle applies a selection action chosen from the event's modifiers.
			// Otherwise, a release on empty space clears the selection unless it was a double
			// click on the same creature.
			if (_selectionRectangle != null) {
				_mapView.select(_selectionRectangle, MobSelectionModel.resolveSelectionAction(me));
			} else if (_creatureUnderLeftClick == null && !_isDoubleClickOnSameCreature) {
				_mapView.accessApp().accessSelectedCreatures().clear();
				_mapView.clearFloat();
			}
		}
		finally {
			// Runs on every exit, including the early returns above.
			cleanupLeftReleased();
			cleanupCommon();
		}
	}

	@Override
	protected void leftDragged_Move(MouseEvent me)
	{
		_mouseEvent = me;
		/**
		 * Don't move creatures while the game is paused.
		 */
		if (getApp().isPaused())
			return;
		// A left drag ends any right-drag state.
		_isRightDragHappening = false;

		_mapView.clearFloat();

		Point location = null;
		location = resolveLocation_Cell(me, getApp().accessPreferences().accessBoolean("enforceMapBounds"));
		
		// On the first drag event _lastLocation takes the start of the path, and on later events
		// the end of the path.
		if(_creatureUnderLeftClick.hasMovement()) {
			if(_lastLocation == null) {
				_lastLocation = _creatureUnderLeftClick.getMovement().accessStartOfPath();
			} else {
				_lastLocation = _creatureUnderLeftClick.getMovement().accessEndOfPath();
			}
		}
		if (location == null)
			return;
		
		_mapView.setCursor(new Cursor(Cursor.MOVE_CURSOR));
		
		Point origin = resolveOrigin(_creatureUnderLeftClick);
		Point destination = translateLocationByOffset(location);

		if (origin != null && destination != null) {
			// Example: origin (4,6) and destination (6,5) give a delta of (2,-1), which is applied
			// to every movable selected creature.
			Point delta = new Point((destination.x - origin.x), (destination.y - origin.y));

			String owner = accessMapView().accessApp().accessUsername();

			/**
			 * During initiative only the current creature may be dragged; otherwise drop the
			 * creature under the click.
			 */
			if (getApp().accessGame().isInInit() && getApp().accessGame().accessCurrentCreature() != null && getApp().accessGame().accessCurrentCreature() instanceof PublicCreatureInPlay && _creatureUnderLeftClick.getUIN() != getApp().accessGame().accessCurrentCreature().getUIN()){
				// During initiative, dragging any creature other than the current one drops the
				// grabbed creature and stops the drag.
				_creatureUnderLeftClick = null;
				getApp().setUnderMouseCreature(_creatureUnderLeftClick);
				
				return;
			}

			// Each selected creature must be actionable by this user and pass allowMove. On a
			// player client its tethers are refreshed first, and a pause stops the loop.
			for (AbstractCreatureInPlay m : _mapView.accessSelectedCreatures()) {
				if (m.isActionable(owner) && allowMove(m)) {
					if(accessMapView().accessApp() instanceof PC){
						if(accessMapView().accessApp().isPaused()){
							return;
						}
						((PC) accessMapView().accessApp()).refreshTethers(m.getUIN());
					}
					/**
					 * For a creature with movement, record the drag request, shift the end of its
					 * path by the drag delta, move it there and commit the transition.
					 */

					if(m.hasMovement()){
						if(_requests == null){
							_requests = new ArrayList<String>();	
						}
						
						// The id joins UIN, origin, destination and delta with no separator. UIN
						// 42 with origin (4,6), destination (6,5) and delta (2,-1) gives
						// "424.06.06.05.02.0-1.0".
						String sid = m.getUIN() + "" + origin.getX() + ""

								+ origin.getY() + "" + destination.getX() + ""
								+ destination.getY() + "" + delta.getX() + ""
								+ delta.getY();
						
						_requests.add(sid);
						
						// The destination is replaced by this creature's end of path shifted by
						// the delta, so each creature moves by the same offset from its own path
						// end.
						destination = m.getMovement().accessEndOfPath();
						destination.translate(delta.x, delta.y);
						
						// Only creatures whose UIN is below 100000 have their location assigned in
						// the view and set here.
						if(m.getUIN() < 100000){
							
							_mapView.assignMobLocation(m, destination);
							
							if(!m.compareLocation(destination)){
								m.setLocation(destination);
							}
						}
						// The whole selection is committed inside the loop, so one transition is
						// sent for each movable creature.
						commitTransition(_mapView.accessSelectedCreatures());
					}
				}
			}
			// The view is redrawn and its instrument drop bar refreshed once per drag event that
			// has both an origin and a destination.
			_mapView.makeBufferDirty();
			_mapView.repaint();
			_mapView.refreshInstrumentDropBar();
		}
	}
}
