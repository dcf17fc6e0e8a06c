/*
 * Applies updates pushed from the game master side to the player client's PC object through the
 * PCRemote calls. Most handlers build a message that includes the current time and call waitForPC
 * with it. They then do their work on the calling thread, on the Swing event thread through
 * invokeLater or swingSafe, or on a pool from Rules. Most of them end with stopWaiting, which sets
 * the PC status back to READY. The PC reference is filled lazily by accessPC from the Rules app,
 * and attachPC sets it and wakes any thread waiting on this object's monitor. Move requests are
 * held in a shared queue between the constructor and safeRun of MakeMoveLogic, so each request is
 * applied at most once.
 */
package com.calsatro.d20.pc.transport;

import com.ralvavia.common.hyperlink.D20Hyperlink;
import com.ralvavia.temp_extraction.plugin.feature.service.FeatureLibraryCommonData;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.PublicGameModel;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.gamelog.GameLog;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.handout.HandoutGump;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.MapViewLabelBlankness;
import com.calsatro.d20.common.map.PublicMapModel;
import com.calsatro.d20.common.map.animation.MapAnimation_Abstract;
import com.calsatro.d20.common.map.animation.MapAnimation_Focus;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;
import com.calsatro.d20.common.transport.D20ParticipantMover;
import com.calsatro.d20.common.transport.MakeMoveRequest;
import com.calsatro.d20.common.transport.PCRemote;
import com.calsatro.d20.dm.transport.channel.ChannelBox;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20.pc.PC;
import com.calsatro.d20.pc.game.event.UpdateCreatureTask;
import com.calsatro.lf.gump.TabletopGump;
import com.calsatro.lf.gump.TabletopGumpFrame;
import com.calsatro.transport.exceptions.TransportException;
import com.calsatro.util.CryptPacket;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.lang.instrument.Instrumentation;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public final class BridgeFromDM implements PCRemote {
	/**
	 * Shared by every handler and task thread; null until attachPC runs or accessPC finds the app
	 * in Rules.
	 */
	private PC _pc;
	private static final Logger lg = Logger.getLogger(BridgeFromDM.class);
	/**
	 * Raw list of pending MakeMoveRequest objects. It is created as a synchronized list by the
	 * first MakeMoveLogic and cleared by each later one, so it only holds the newest batch.
	 */
	private List _requestsQueue;
	/**
	 * Messages recorded by waitForPC after a wait and removed by stopWaiting; fetchCryptPacket
	 * blocks while its own message is still listed here.
	 */
	private ArrayList<String> _waitQueue;

	/**
	 * Assignment and notifyAll happen under the same monitor that waitForPC and fetchCryptPacket
	 * wait on, so a thread woken there sees the new reference. accessPC only acts if the given pc
	 * was null, and then falls back to the app held by Rules.
	 */
	@Override
	public void attachPC(final PC pc) {
		synchronized (this) {
			LoggingManager.debug(BridgeFromDM.class, "PC attached");
			_pc = pc;
			accessPC();
			this.notifyAll();
		}
	}

	/**
	 * Fills _pc only when it is null, by casting the Rules app to PC; an app of another type makes
	 * the cast throw ClassCastException.
	 */
	public void accessPC(){
		if (_pc == null) _pc = (PC) Rules.getInstance().getAbstractApp();
	}

	/**
	 * Marks the end of a handler: sets the PC status to READY with the message and time, and drops
	 * the message from _waitQueue. The queue is created here too, so a stop that comes before any
	 * wait still works. accessPC runs first because _pc is used right away.
	 */
	private void stopWaiting(String message) {
		LoggingManager.debug(this.getClass(), "Waiting for PC called...");
		accessPC();
		if (_waitQueue == null) {
			_waitQueue = new ArrayList<>();
		}
		_pc.setStatus("[" + message + "] stopped waiting on: " + getTimeStamp(), ChannelBox.STATUS.READY);
		// remove(Object) drops only the first equal entry, so a message queued twice needs two
		// stops.
		if (_waitQueue.contains(message)) {
			_waitQueue.remove(message);
		}
		if (_pc.accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
			lg.warn("[" + message + "] stopped waiting on: " + getTimeStamp());
		}
	}

	/**
	 * Blocks the caller until a PC exists. If _pc is set by the check inside the monitor, it
	 * returns at once and records nothing. Only the wait path adds the message to _waitQueue and
	 * sets the WAITING status. Any failure in the wait, including an interrupt, is rethrown as a
	 * RuntimeException.
	 */
	private void waitForPC(final String message) {
		if (_waitQueue == null) {
			_waitQueue = new ArrayList<>();
		}
		accessPC();
		if (this._pc.accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
			lg.warn("[" + message + "] started waiting on: " + getTimeStamp());
		}
		synchronized (this) {
			if (null != _pc) {
				return;
			}

			LoggingManager.debug(BridgeFromDM.class, "Waiting for PC...");
			try {
				// Releases the monitor until a notifyAll on this object, such as the one in
				// attachPC.
				this.wait();
				if (!message.isEmpty() && _pc.isDEBUG())
					System.out.println("waitForPC: "+message);
				// Recorded only after waking, which is the entry that fetchCryptPacket's loop
				// watches for.
				_waitQueue.add(message);
				_pc.setStatus("[" + message + "] started waiting on: " + getTimeStamp(), ChannelBox.STATUS.WAITING);
				if (_pc.accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
					LoggingManager.info(BridgeFromDM.class, "waiting on: " + message + " " + getTimeStamp());
				}
			} catch (Exception ie) {

				throw new RuntimeException("Failed to wait", ie);
			}
		}
	}

	/**
	 * Current time as java.sql.Timestamp; its toString gives the date, time and fractional seconds
	 * that appear in every status and log message.
	 */
	public Timestamp getTimeStamp() {
		Date date= new Date();
		Timestamp ts = new Timestamp(date.getTime());
		return ts;
	}

	/**
	 * Treats the given list as the full set of handouts this player may see. Each id is opened or
	 * brought forward, then every open HandoutGump whose id is not in the list is closed and
	 * logged as revoked. For example, with gumps A and B open and a list holding A under a new
	 * name plus C: C is opened, A's name is changed and its tabs refreshed, and B is closed with
	 * "Handout B has been revoked." added to the game log.
	 */
	@Override
	public void syncHandouts(final ArrayList<HandoutIdentifier> handouts) {

		String message = "syncHandouts: " + handouts.size() + " " +getTimeStamp();

		waitForPC(message);

		SwingUtilities.invokeLater(new SafeRunnable("BridgeFromDM.syncHandouts") {
			public void safeRun() {
				HandoutGump hgump = null;
				boolean isOpen = false;
				// demandHandoutConsole reuses an open gump with the same id, so building a new
				// HandoutGump here does not duplicate one already on the tabletop.
				for (final HandoutIdentifier handoutId : handouts)
					demandHandoutConsole(new HandoutGump(_pc, handoutId));

				// Read after the opening loop, so the newly opened gumps are in this list; their
				// ids match the list and they stay open.
				ArrayList<TabletopGump> gumpList = _pc.accessMenu().retrieveGumps(HandoutGump.class);

				for (TabletopGump gump: gumpList) {
					HandoutGump hg = (HandoutGump) gump;
					boolean safe = false;
					for (HandoutIdentifier id : handouts) {
						if (id.equals(hg.getId())) {
							safe = true;
							// When ids are equal but the names differ, the new name is copied onto
							// the open gump and its frame tabs are redrawn.
							if (!hg.getId().getName().equals(id.getName())) {
								hg.getId().setName(id.getName());
								hg.accessFrame().updateTabs();
							}
							break;
						}
					}
					if (!safe) {
						TabletopGumpFrame frame = hg.accessFrame();
						frame.closeGroupedGump(hg);
						notifyGameLog(hg.accessTitle(), false);
					}
				}
				// Called at the end of the event-thread task, after the gumps have changed, not on
				// the calling thread.
				stopWaiting(message);
			}
		});
	}

	/**
	 * Runs the same open, rename and close steps as syncHandouts, so any open handout that is
	 * missing from this list is also closed and logged as revoked.
	 */
	@Override
	public void updateHandouts(final ArrayList<HandoutIdentifier> handouts) {

		String message = "updateHandouts: " + handouts.size() + " " +getTimeStamp();

		waitForPC(message);

		SwingUtilities.invokeLater(new SafeRunnable("BridgeFromDM.updateHandouts") {
			public void safeRun() {
				for (final HandoutIdentifier handoutId : handouts)
					demandHandoutConsole(new HandoutGump(_pc, handoutId));

				ArrayList<TabletopGump> gumpList = _pc.accessMenu().retrieveGumps(HandoutGump.class);

				for (TabletopGump gump: gumpList) {
					HandoutGump hg = (HandoutGump) gump;
					boolean safe = false;
					for (HandoutIdentifier id : handouts) {
						if (id.equals(hg.getId())) {
							safe = true;
							if (!hg.getId().getName().equals(id.getName())) {
								hg.getId().setName(id.getName());
								hg.accessFrame().updateTabs();
							}
							break;
						}
					}
					if (!safe) {
						TabletopGumpFrame frame = hg.accessFrame();
						frame.closeGroupedGump(hg);
						notifyGameLog(hg.accessTitle(), false);
					}
				}
				stopWaiting(message);
			}
		});
	}

	/**
	 * Rolls on the calling thread and forwards the color and results list to SendToDiceBox on the
	 * roll result, with no wait or status change.
	 */
	@Override
	public void rollDiceToGameLog(final Dice dice, final String color, final ArrayList<Integer> results){
		dice.roll().SendToDiceBox(color, results);
	}

	/**
	 * Adds a system entry reading "Handout <name> has been revoked." to the PC game log.
	 */
	private void notifyGameLog(final String name, final boolean shared){
		final String msg = "Handout "+name+" has been revoked.";

		accessPC();

		final GameLogEntry entry = GameLogTokenFactory.buildSystemMessage(msg);

		_pc.accessGameLog().addEntry(entry);
	}

	/**
	 * Looks up an open gump through HandoutGump.Fido keyed by the handout id. The found gump, or
	 * the new one if none is found, is demanded on the tabletop and returned.
	 */
	private TabletopGump demandHandoutConsole(final HandoutGump handoutGump) {
		accessPC();
		TabletopGump gump = _pc.accessTabletop().retrieveGump(new HandoutGump.Fido(handoutGump.getId()));

		_pc.accessTabletop().demandGump(null != gump ? gump : handoutGump);

		return null != gump ? gump : handoutGump;
	}

	@Override
	public void updateMap(final PublicMapModel map) {
		accessPC();
		lg.info("update map called on PC");
		if (_pc.isDEBUG())
			for (final MapMarker marker: map.accessMarkers()) {}
		// Unlike most handlers, the wait and the status message are done inside the event-thread
		// task rather than on the calling thread.
		SwingUtilities.invokeLater(new SafeRunnable("BridgeFromDM.updateMap") {
			public void safeRun() {
				long startTime = 0;
				long estimatedTime = 0;

				String message = "updateMap: " +getTimeStamp();
				waitForPC(message);

				// If any of these is null, nothing is drawn but stopWaiting still runs.
				if(_pc != null && _pc.accessMapConsoleViewNative() != null && map != null) {

					// In debug mode each following step is timed with currentTimeMillis and its
					// elapsed milliseconds are printed.
					if (_pc.isDEBUG()) {
						System.out.println("running as PC");
						startTime = System.currentTimeMillis();
						System.out.println("populateAndShowMap "+ LocalDateTime.now());
					}

					_pc.accessMapConsoleViewNative().populateAndShowMap(map);

					if (_pc.isDEBUG()) {
						estimatedTime = System.currentTimeMillis() - startTime;
						System.out.println("populateAndShowMap " + estimatedTime);


						startTime = System.currentTimeMillis();
						System.out.println("toggleBrowserOverlayLayer "+startTime);
					}

					// The overlay, weather, floor and general layer toggles run in this order
					// after the map has been populated.
					_pc.accessTabletop().toggleBrowserOverlayLayer();
					if (_pc.isDEBUG()) {
						estimatedTime = System.currentTimeMillis() - startTime;
						System.out.println("toggleBrowserOverlayLayer " + estimatedTime);

						startTime = System.currentTimeMillis();
						System.out.println("toggleBrowserWeatherLayer "+startTime);
					}

					_pc.accessTabletop().toggleBrowserWeatherLayer();
					if (_pc.isDEBUG()) {
						estimatedTime = System.currentTimeMillis() - startTime;
						System.out.println("toggleBrowserWeatherLayer " + estimatedTime);

						startTime = System.currentTimeMillis();
						System.out.println("toggleBrowserFloorLayer "+startTime);
					}

					_pc.accessTabletop().toggleBrowserFloorLayer();

					if (_pc.isDEBUG()) {
						estimatedTime = System.currentTimeMillis() - startTime;
						System.out.println("toggleBrowserFloorLayer " + estimatedTime);

						startTime = System.currentTimeMillis();
						System.out.println("toggleBrowserLayers "+startTime);
					}

					_pc.accessTabletop().toggleBrowserLayers();
					if (_pc.isDEBUG()) {
						estimatedTime = System.currentTimeMillis() - startTime;
						System.out.println("toggleBrowserLayers " + estimatedTime);

						startTime = System.currentTimeMillis();
					}
					Object ctr;
					// For a creature with UIN 42 whose map UIN equals the shown map's UIN, the
					// location is assigned again. A creature with UIN 150000 fails the UIN <
					// 100000 test and is only refreshed. Every creature is refreshed in the
					// creature view and marks the map buffer dirty.
					for( final Object o : _pc.accessMapView().accessCreatures() ) {
						ctr = o;

						PublicCreatureInPlay mob = (PublicCreatureInPlay)ctr;
						// if this creature is on the map and is a PC create correct loc
						if ( mob.getUIN() < 100000 && (mob.getMapUIN() == _pc.accessMapView().accessMap().getUIN()) )  {
							_pc.accessMapView().assignMobLocation(mob, mob.getLocation());
						}

					_pc.accessManager_CreatureView().refresh(mob.getUIN(), mob);
					_pc.accessMapView().makeBufferDirty();
					}

				}
				stopWaiting(message);
			}
		});
	}

	@Override
	public void resetExplorationOverlay(final Long mapUIN, final boolean reset) throws TransportException {
		accessPC();

		if (reset)
			_pc.accessMapView().resetMaskOverlay();

		_pc.accessMapView().makeBufferDirty();
		_pc.accessMapView().refresh();
	}

	@Override
	public void updateExplorationOverlay(final Long mapUIN, final BufferedImage explorationOverlay) throws TransportException {
		accessPC();

		if (mapUIN != null && mapUIN.equals(_pc.accessMapView().accessMap().getUIN())) {
			_pc.accessMapView().resetMaskOverlay();
			_pc.accessMapView().setMaskOverlay(explorationOverlay);
		}
	}

	@Override
	public void updatePause(final Boolean paused) throws TransportException {

		String message = "updatePause: "+ paused + " " +getTimeStamp();

		SwingUtilities.invokeLater(new SafeRunnable("BridgeFromDM.updatePause") {
			public void safeRun() {
				accessPC();
				if (_pc != null) {
					_pc.isPaused(paused);
				}

			}} );
	}

	@Override
	public void notifyInitiativeChanged(final AbstractCreatureInPlay creatureInPlay, final List<Object> actives,
										final boolean isInInit, final int currentRound) throws TransportException {
		String message = "notifyInitiativeChanged: "+creatureInPlay.getTemplate().getName()+ " " +getTimeStamp();

		waitForPC(message);

		SwingUtilities.invokeLater(new SafeRunnable("BridgeFromDM.notifyInitiativeChanged") {
			public void safeRun() {
				accessPC();
				if (_pc != null) {
					_pc.processCreatureOnInitiative(creatureInPlay, actives, isInInit, currentRound);
				}
				stopWaiting(message);
			}} );
	}

	public void notifyInitiativeChanged(final Long uin, final List<Object> actives,
			final boolean isInInit, final int currentRound) throws TransportException {
		String message = "notifyInitiativeChanged: "+uin+ " " +getTimeStamp();

		waitForPC(message);

		/* try to resolve this creature */
		final AbstractCreatureInPlay creatureInPlay = Rules.getInstance().getAbstractApp().accessCreature(uin);

		SwingUtilities.invokeLater(new SafeRunnable("BridgeFromDM.notifyInitiativeChanged") {
			public void safeRun() {
				accessPC();
				if (_pc != null) {
					_pc.processCreatureOnInitiative(creatureInPlay, actives, isInInit, currentRound);
				}
				stopWaiting(message);
			}} );
	}

	/**
	 * Set by updateGame before the worker starts and cleared at the end of its event-thread task.
	 * It only adds a debug line in the constructor; overlapping updates still run.
	 */
	private boolean runningUpdateGame = false;
	@Override
	public void updateGame(final PublicGameModel game) {
		accessPC();
		if (_pc == null) {
			return;
		}
		runningUpdateGame = true;
		new UpdateGameLogic(game, _pc.accessAppBlockerView());
	}

	/**
	 * Constructing an instance starts it through startThread, so work runs as the BlockerControl
	 * job. Its wait happens on that job's thread and the game is applied on the event thread.
	 */
	public class UpdateGameLogic extends BlockerControl {
		BlockerView	blocker;
		PublicGameModel game;

		UpdateGameLogic(PublicGameModel game, BlockerView blocker) {
			super(UpdateGameLogic.class, "Updating game...", blocker);
			accessPC();
			this.blocker = blocker;
			this.game = game;
			LoggingManager.debug(this.getClass(), "updating game by GM push.");
			if (runningUpdateGame) {
				LoggingManager.debug(this.getClass(), "already updating game..");
			}
			startThread();
		}

		@Override
		protected void work() {
			String message = "updateGame: " + game.accessGameSystem() + " " + getTimeStamp();

			waitForPC(message);

			SwingUtilities.invokeLater(new SafeRunnable("BridgeFromDM.updateGame") {
				public void safeRun() {
					accessPC();
					// This local blocker hides the field of the same name; it is the one stopped
					// at the end of the task.
					final BlockerView blocker = startAppBlocking("Processing game update...", true);
					if (game != null) {
						// Participants and custom defense are applied only when present, so a
						// partial game model keeps the PC's current values for them.
						if (game.accessParticipants() != null)
							_pc.accessParticipants().merge(game.accessParticipants());
						if (game.getCustomDefense() != null)
							_pc.assignCustomDefense(game.getCustomDefense());

						_pc.assignGame(game);
						_pc.accessGameNative().setActives(game.getActives());
						// The four additional-rule flags are copied into preferences and saved
						// together.
						_pc.accessPreferences().assignObject("forceBonusSpells", game.getAdditionalRules().getForceBonusSpells());
						_pc.accessPreferences().assignObject("useInspiration", game.getAdditionalRules().getUseInspiration());
						_pc.accessPreferences().assignObject("useDeathSaves", game.getAdditionalRules().getUseDeathSaves());
						_pc.accessPreferences().assignObject("useSavesAsAC", game.getAdditionalRules().getUseSavesAsAC());
						_pc.savePreferences();

						if (game.getNaturalCreatureOrder() != null) {
							_pc.accessMapConsoleViewNative().updateMap(game.getNaturalCreatureOrder());
						}
						// The map of a game-and-map update comes first and was filled from the
						// game held then (empty for a player who has just joined), so its
						// creatures are taken again from this game.
						if (_pc.accessMapView().accessMap() != null)
							_pc.accessMapConsoleViewNative().populateMap((PublicMapModel) _pc.accessMapView().accessMap());

						if (game.getAllCreatures() != null) {
							_pc.accessSelectedCreatures().validate(game.getAllCreatures());
						}

						// A one-element array lets the lambda set a flag, because locals captured
						// by a lambda must be effectively final.
						final boolean dirty[] = {false};
						if (game.getAllCreatures() != null) game.getAllCreatures().forEach(c -> {
							try {
								if (c instanceof AbstractCreatureInPlay) {
									// Matching uses indexOf, so it relies on the creatures'
									// equals. A match gets the pushed creature's visibility and
									// visibility mask.
									if (_pc.accessMapView().accessCreatures().indexOf((AbstractCreatureInPlay) c) >= 0) {
										((PublicCreatureInPlay) _pc.accessMapView().accessCreatures().get(_pc.accessMapView().accessCreatures().indexOf((AbstractCreatureInPlay) c))).setVisible(((AbstractCreatureInPlay) c).isVisible());
										((PublicCreatureInPlay) _pc.accessMapView().accessCreatures().get(_pc.accessMapView().accessCreatures().indexOf((AbstractCreatureInPlay) c))).setVisibilityMask(((PublicCreatureInPlay) c).getVisibilityMask());
										dirty[0] = true;
									}
								}
							} catch (Exception e) {
								// A failure for one creature is logged and the forEach goes on to
								// the next.
								lg.warn(this.getClass().getName() + " : Caught non-critical Exception: " + e.getMessage());
							}
						});

						_pc.accessGameNative().notifyPopulationChanged();

						_pc.accessMapView().makeBufferDirty();
					}
					// Cleared, status released and blocker stopped even when game is null.
					runningUpdateGame = false;
					LoggingManager.debug(this.getClass(), "finished updating game.");
					stopWaiting(message);
					blocker.stopBlocking();
				}});
		}
	}

	/**
	 * Holds the Instrumentation handed to premain, the entry point the JVM calls when this class
	 * is loaded as a Java agent. getObjectSize needs that to have happened, since instrumentation
	 * stays null otherwise.
	 */
	public static class ObjectSizeFetcher {
		private static Instrumentation instrumentation;
		public static void premain(String args, Instrumentation inst) {
			instrumentation = inst;
		}
		public static long getObjectSize(Object o) {
			return instrumentation.getObjectSize(o);}
	}

	@Override
	public void updateMapAndGame(final PublicMapModel map, final PublicGameModel game) {
		updateGameAndMap(game, map);
	}

	@Override
	public void updateGameAndMap(final PublicGameModel game, final PublicMapModel map) {
		String message = "updateGameAndMap: " + game.accessGameSystem() + " " + (map != null ? map.getName() : null) + " " + getTimeStamp();

		waitForPC(message);

		SwingUtilities.invokeLater(new SafeRunnable("BridgeFromDM.updateGameAndMap") {
			public void safeRun() {
				BlockerView blocker = null;
				try {
					accessPC();
					if (_pc != null) {
						blocker = startAppBlocking("Processing game and map update...", true);
						blocker.startBlocking();
						_pc.accessParticipants().merge(game.accessParticipants());
						_pc.assignCustomDefense(game.getCustomDefense());
						_pc.assignGame(game);
                        // Rules are switched to the pushed game system after the game is assigned
                        // and before the map is populated.
                        Rules.getInstance().setRules(game.accessGameSystem(), _pc);

						_pc.accessPreferences().assignObject("forceBonusSpells", game.getAdditionalRules().getForceBonusSpells());
						_pc.accessPreferences().assignObject("useInspiration", game.getAdditionalRules().getUseInspiration());
						_pc.accessPreferences().assignObject("useDeathSaves", game.getAdditionalRules().getUseDeathSaves());
						_pc.accessPreferences().assignObject("useSavesAsAC", game.getAdditionalRules().getUseSavesAsAC());
						_pc.savePreferences();

						if (map != null) {
							_pc.accessMapConsoleViewNative().populateAndShowMap(map);
						} else {
							_pc.accessMapConsoleViewNative().discardMapPlusState(new MapViewLabelBlankness("Please wait for the Judge to open a Map..."));
						}

						_pc.accessMapConsoleViewNative().updateMap(game.getNaturalCreatureOrder());

						Object ctr;
						for (final Object o : _pc.accessMapView().accessCreatures()) {
							ctr = o;

							PublicCreatureInPlay mob = (PublicCreatureInPlay) ctr;
							// if this creature is on the map and is a PC create correct loc
							if (mob.getUIN() < 100000) {
								_pc.accessMapView().assignMobLocation(mob, mob.getLocation());
							}

							_pc.accessManager_CreatureView().refresh(mob.getUIN(), mob);
							_pc.accessMapView().makeBufferDirty();
						}

						blocker.stopBlocking();
					}
					stopWaiting(message);
				} catch (Exception e) {
					lg.debug("Exception: " + e.getMessage());
					if (blocker != null) blocker.stopBlocking();
					stopWaiting(message);
				}
			}
		});
	}

	/**
	 * Returns the BlockerView from PC.startBlocking; the caller owns it and must stop it.
	 */
	public BlockerView startAppBlocking(final String msg, boolean force) {
		accessPC();
		return _pc.startBlocking(msg, true);
	}

	public void stopAppBlocking(final BlockerView blocker) {
		blocker.stopBlocking();
	}

	/**
	 * Stops the game blocker view only when it exists and is blocking, so a call when nothing
	 * blocks changes nothing.
	 */
	public void stopBlockiing() {
		accessPC();
		if (_pc.accessGameBlockerView() != null && _pc.accessGameBlockerView().isBlocking())
			_pc.accessGameBlockerView().stopBlocking();
	}

	@Override
	public void updateLibraryCommonData(FeatureLibraryCommonData commonData) throws TransportException {
		String message = "updateLibraryCommonData: "+commonData.getFeatureClasses().size()+ " " +getTimeStamp();

		waitForPC(message);

		SwingUtilities.invokeLater(new SafeRunnable("BridgeFromDM.updateLibraryCommonData") {
			public void safeRun() {
				accessPC();

				boolean showDetails = _pc.accessPreferences().accessBoolean("enableVerboseDispatchLogging");

                // Each step sets success again. The closing summary therefore reflects only the
                // last step: if the script sync fails but the flag reset succeeds, success ends
                // true and the success line is logged.
                boolean success = true;
				if (_pc != null) {
					try {
						_pc.accessCommonDataSyncManager().setFeatureLibraryCommonData(commonData);
						if (showDetails) {
							lg.warn(this.getClass().getName() + " Common data sync is complete");
						}
						success = true;
					} catch (Exception e) {
						success = false;
						// Inside the catch success is already false, so the warning prints when
						// verbose logging is on or the exception carries a message.
						if ( showDetails || ( !success && e.getMessage() != null ) ) {
							lg.warn(this.getClass().getName() + " Failed to update Common Data Library " + e.getMessage());
						}
					}
					try {
						_pc.accessFeatureBehaviorLibrary().syncLibWithCommonData();
						if (showDetails) {
							lg.warn(this.getClass().getName() + " Feature Behavior Library data sync is complete");
						}
						success = true;
					} catch (Exception e) {
						success = false;
						if ( showDetails || ( !success && e.getMessage() != null ) ) {
							lg.warn(this.getClass().getName() + " Failed to update Feature Behavior Library " + e.getMessage());
						}
					}
					try {
						_pc.accessFeatureTriggerLibrary().syncLibWithCommonData();
						if (showDetails) {
							lg.warn(this.getClass().getName() + " Feature Trigger Library sync is complete");
						}
						success = true;
					} catch (Exception e) {
						success = false;
						if ( showDetails || ( !success && e.getMessage() != null ) ) {
							lg.warn(this.getClass().getName() + " Failed to update Feature Trigger Library " + e.getMessage());
						}
					}
					try {
						_pc.accessPoolLibrary().syncLibWithCommonData();
						if (showDetails) {
							lg.warn(this.getClass().getName() + " Usage Template Library (Pools) sync is complete");
						}
						success = true;
					} catch (Exception e) {
						success = false;
						if ( showDetails || ( !success && e.getMessage() != null ) ) {
							lg.warn(this.getClass().getName() + " Failed to update Usage Template Library (Pools) " + e.getMessage());
						}
					}
					try {
						_pc.accessScriptLibrary().syncLibWithCommonData();
						if (showDetails) {
							lg.warn(this.getClass().getName() + " Script Library sync is complete");
						}
						success = true;
					} catch (Exception e) {
						success = false;
						if ( showDetails || ( !success && e.getMessage() != null ) ) {
							lg.warn(this.getClass().getName() + " Failed to update Script Library " + e.getMessage());
						}
					}
					try {
						_pc.accessCommonDataSyncManager().setDataRequestInProgress(false);
						if (showDetails) {
							lg.warn(this.getClass().getName() + " Common data sync is complete");
						}
						success = true;
					} catch (Exception e) {
						success = false;
						if ( showDetails || ( !success && e.getMessage() != null ) ) {
							lg.warn(this.getClass().getName() + " Failed to update Common Data Library " + e.getMessage());
						}
					}
					if (showDetails) {
						if (!success) {
							lg.warn(this.getClass().getName() + " Failed to update Rules Libraries. This is expected behavior on initial application start.");
						}  else {
							lg.warn(this.getClass().getName() + " Successfully synchronized Rules Libraries.");
						}
					}
				}
				// The game blocker view is released after the sync, before the status returns to
				// READY.
				stopBlockiing();
				stopWaiting(message);
			}});
	}

	@Override
	public void deleteCreature(long UIN, long mapUIN) throws TransportException {
		String message = "deleteCreature: "+UIN+ " "+ mapUIN+ " " +getTimeStamp();

		waitForPC(message);

		SwingUtilities.invokeLater(new SafeRunnable("BridgeFromDM.deleteCreature") {
			public void safeRun() {
				accessPC();
				if (_pc != null) {
					_pc.deleteCreature(UIN, mapUIN);
				}
				stopWaiting(message);
			}});
	}

	@Override
	public void sendTeams(D20LF.Team teams[]) throws TransportException {
		System.out.println("recieved teams " + (teams != null ? teams.length : null));
		if (teams != null) {
			D20LF.Team.TEAMS = teams;
		}
		for (int i = 0; i < D20LF.Team.TEAMS.length; i++) {
			System.out.println(D20LF.Team.TEAMS[i].getName() + " " + D20LF.Team.TEAMS[i].getColor().toString() + " " + D20LF.Team.TEAMS[i].isPaintAbove());
		}
	}

	@Override
	public void updateItem(final PublicItemInPlay item) {
		String message = "updateItem: "+ item.getName() + " " +getTimeStamp();

		waitForPC(message);

		SwingUtilities.invokeLater(new SafeRunnable("BridgeFromDM.updateItem") {
			public void safeRun() {
				accessPC();
				if (_pc != null) {
					_pc.updateItem(item);
				}
				stopWaiting(message);
			}});
	}

	@Override
	public void updateCreature(final PublicCreatureInPlay creature) {
		String message = "updateCreature: "+creature.getTemplate().getName()+ " " +getTimeStamp();

		waitForPC(message);

		Future future = null;
		String threadID = "";

		if (_pc != null) {
			Instant instant = Instant.now();
			long eventID = instant.toEpochMilli();
			threadID = "updateCreature_" + eventID;
			ScheduledExecutorService srv = Rules.getInstance().getScheduledThreadPool(threadID, null);
			srv.execute(new UpdateCreatureTask(_pc, creature).getRunnable());
		}

		stopWaiting(message);
	}

	@Override
	public void clearMovement(final long UIN) {
		String message = "clearMovement called";
		lg.warn("TEST"+message);
	}

	@Override
	public void refocusMap(final Point focus, final int zoomLevel, final long mapUIN) {

		String message = "refocusMap: " + focus + " " + zoomLevel + " : " + mapUIN + " " + getTimeStamp();
		waitForPC(message);

		// The check runs again when the task fires, so the view is refocused only if the shown
		// map's UIN matches mapUIN at that moment. The task runs on the pool thread, not the event
		// thread, and releases the status itself.
		SafeRunnable one = new SafeRunnable("refocusMap") {
			@Override

				public void safeRun() {
					accessPC();
					if (_pc != null && _pc.accessMapConsoleView() != null && mapUIN == _pc.accessMapView().accessMap().getUIN() ) {
						_pc.accessMapConsoleView().refocusMap(focus, zoomLevel);
					}
					stopWaiting(message);
				}
		};

		ScheduledExecutorService executor = Rules.getInstance().getScheduledThreadPool("RefocusMap", null);

		// a refocus onto a different map than the current one gets a longer delay
		if (mapUIN != _pc.accessMapView().accessMap().getUIN()) {
			// If the shown map has changed to mapUIN within these 40 ms, the refocus applies;
			// otherwise it is dropped.
			executor.schedule(one, 40, TimeUnit.MILLISECONDS);
		} else {
			executor.schedule(one, 1, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public void playSound(final byte soundID) {
		String message = "playSound: "+soundID+ " " +getTimeStamp();
		waitForPC(message);
		if (_pc != null) {
			_pc.accessSound().play(soundID);
		}
		stopWaiting(message);
	}

	@Override
	public void playMapAnimation(final MapAnimation_Abstract animation, final int duration) {
		String message = "playMapAnimation: "+animation.toString()+" "+ duration+ " " +getTimeStamp();

		waitForPC(message);

		if (_pc != null) {
			_pc.playMapAnimation(animation, duration);
		}
		stopWaiting(message);
	}

	@Override
	public void sendGameLogEntry(final GameLogEntry entry) {
		if ( entry == null || entry.toString().isEmpty() )
			return;

		String message = "sendGameLogEntry: "+entry.toString()+" "+ getTimeStamp();

		waitForPC(message);

		if (_pc != null) {
			final GameLog log = _pc.accessGameLog();
			log.addEntry(entry);
		}
		stopWaiting(message);
	}

	@Override
	public void sendParticipants(final D20ParticipantMover mover) throws TransportException {
		String message = "sendParticipants: "+mover.toString()+" "+ getTimeStamp();
		waitForPC(message);

		if (_pc != null) {
			_pc.accessParticipants().merge(mover);
		}
		stopWaiting(message);
	}

	@Override
	public void createMapPing(final Point2D.Double pos, final Color color) {
		String message = "createMapPing: "+pos+" "+ color.toString()+" "+getTimeStamp();

		waitForPC(message);

		Rules.getInstance().getAbstractApp().accessMapView().scheduleAnimation(new MapAnimation_Focus(pos, color, MapAnimation_Focus.TYPE.CIRCLE), 1500);

		stopWaiting(message);
	}

	@Override
	public void discreteMessage(final String message) {
		String msg = "discreteMessage: "+message+" "+ getTimeStamp();

		waitForPC(msg);

		if (_pc == null) {
			_pc = (PC) Rules.getInstance().getAbstractApp();
		}

		if(_pc != null){
			_pc.displaySystemMessage(message);
		}

		stopWaiting(msg);
	}

	@Override
	public CryptPacket fetchCryptPacket() throws TransportException {
		String msg = "fetchCryptPacket: "+getTimeStamp();

		waitForPC(msg);

		synchronized ( this ) {
			while(_waitQueue.contains(msg)) {
				try {
					// wait releases the monitor, so attachPC can take it and call notifyAll to
					// wake this loop.
					this.wait();
				} catch (InterruptedException e) {
					lg.warn("[fetchCryptPacket] failed to wait.");
				}
			}

			try {
				stopWaiting(msg);
				if (_pc.getCryptPacket() == null) return new CryptPacket(null, _pc.accessUsername());
				return _pc.getCryptPacket();
			} catch (Exception e) {
				stopWaiting(msg);
				lg.warn("[fetchCryptPacket] failed to send.");
			}
		}
		return null;
	}

	@Override
	public void triggerHyperlink(final D20Hyperlink link) throws TransportException {
		String msg = "triggerHyperlink: " + link.getName() + " " + getTimeStamp();

		if(_pc == null)
			_pc = (PC) Rules.getInstance().getAbstractApp();

		waitForPC(msg);

		if(_pc != null){
			link.browseLocal();

			_pc.displaySystemMessage("GM Trigger: " + link.getName() + " (" + link.getUri() + ')');
		}
		stopWaiting(msg);
	}

	@Override
	public void creatureAction(final Long uin, final String action) {
		if ( uin == null || action == null || (action != null && action.isEmpty()))
			return;

		D20LF.swingSafe(new MakeCreatureAction(uin, action), false);
	}

	/**
	 * All of the work happens in the constructor, on the thread that calls creatureAction, before
	 * swingSafe is reached; safeRun is empty. Only "makeVisible", "makeNotVisible" and
	 * "clearMovement" do anything. Other strings change nothing, and any exception is logged at
	 * error level.
	 */
	private class MakeCreatureAction extends SafeRunnable {
        private final long _uin;
		private final String _action;

        /**
         * The Long is unboxed into _uin; creatureAction rejects a null UIN before this point.
         */
        private MakeCreatureAction(final Long uin, final String action) {
            super(MakeCreatureAction.class.getName());
            this._uin = uin;
			this._action = action;
			String msg = "MakeCreatureAction: " + getTimeStamp();
            waitForPC(msg);
            if (_pc == null)
                return;

            try {
				if (_action.equals("makeVisible")) {
					_pc.accessCreature(_uin).setVisible(true);
                }
                if (_action.equals("makeNotVisible")) {
					_pc.accessCreature(_uin).setVisible(false);
                }
                if (_action.equals("clearMovement")) {
					_pc.clearMovementForCreature(_uin);
                }
            } catch (Exception e) {
                lg.error(BridgeFromDM.class.getName() + " error in MakeCreatureAction " + e.getMessage());
            }
			stopWaiting(msg);
        }

        @Override
        protected void safeRun() {

        }
    }

	@Override
	public void moveTransition(final List requests, final String source) {
		D20LF.swingSafe(new MakeMoveLogic(requests), false);
	}

	/* Queues the incoming move requests so that each one is processed once */

	private class MakeMoveLogic extends SafeRunnable {
		private final List<MakeMoveRequest> _requests;

		/**
		 * Replaces whatever is pending with this batch, creating the synchronized queue on first
		 * use. Elements that are not MakeMoveRequest are skipped, and an element equal to one
		 * already queued is not added. For example, [r1, r1, r2] leaves the queue holding [r1,
		 * r2].
		 */
		private MakeMoveLogic(final List<MakeMoveRequest> requests) {
			super(MakeMoveLogic.class.getName());
			this._requests = requests;

			String msg = "moveTransition " + getTimeStamp();

			waitForPC(msg);

			if (_pc == null)
				return;

			if (_requestsQueue == null) {
				_requestsQueue = Collections.synchronizedList(new ArrayList<>());
			} else {
				_requestsQueue.clear();
			}

			MakeMoveRequest imr;

			for (final Object o : _requests) {
				if (o instanceof MakeMoveRequest) {
					imr = (MakeMoveRequest) o;
					boolean found = false;
					// a request already in the queue is not added again
					if (_requestsQueue.contains(o)) {
						found = true;
					} else {
						if (imr.getUsername() != _pc.accessUsername())
						{
							for (final Object c : _pc.accessMapView().accessCreatures()) {
								if (((AbstractCreatureInPlay) c).getUIN() == imr.getUIN()) {
								}
							}
						}
					}

					if (!found) {
						_requestsQueue.add((MakeMoveRequest) o);
					}
				}
			}

			// Sleeps 10 through Rules.sleep before releasing the status.
			Rules.sleep(10);
			stopWaiting(msg);
		}

		@Override
		protected void safeRun() {
			String msg = "makeMoveLogic " + getTimeStamp();
			waitForPC(msg);
			try {

			if (_requestsQueue == null || _requestsQueue.isEmpty() || _pc == null) {
				return;
			}

			final Set<Long> creaturesThatJustMoved;
				creaturesThatJustMoved = new HashSet<Long>();

				boolean didMovementOccur = false;
				final boolean inInit = _pc.accessGame().isInInit();
				final GenericMapModel currentMap = _pc.accessMapView().accessMap();
				boolean prompt = false;
				MakeMoveRequest imr;
				ArrayList<AbstractCreatureInPlay> remoteMobs = new ArrayList<>();

				for (final Object o : _requests) {
					imr = (MakeMoveRequest)o;

					if (_requestsQueue.contains(imr)) {

						_requestsQueue.remove(imr);

						final PublicCreatureInPlay creature = (PublicCreatureInPlay) _pc.accessCreature(imr.getUIN().longValue());

						boolean found = false;

						Long currentMapUIN = _pc.accessMapView().accessMap().getUIN();

						// Creatures whose map UIN does not match the shown map's UIN are moved
						// onto the map UIN named in the request.
						for (final Object c : _pc.accessMapView().accessCreatures()) {
							if (c instanceof AbstractCreatureInPlay) {
								if (((AbstractCreatureInPlay) c).getMapUIN() == currentMapUIN) {
									found = true;
								} else {
									((AbstractCreatureInPlay) c).setMapUIN(imr.getMapUIN());
								}
							}
						}

						if (creature != null) {
							Long moverUIN = new Long(creature.getUIN());

							// Lights are deduplicated first. Each light whose tethered UIN equals
							// the mover's UIN is added to the creature's tethers if it is not
							// already there, and markers below are handled the same way.
							if ( _pc.accessMapView().accessMap().getLights().size() > 0) {
								ArrayList<Light> culledList = new ArrayList<>();
								for (Light light : _pc.accessMapView().accessMap().getLights()) {
									if (!culledList.contains(light))
										culledList.add(light);
								}

								for (final Light light : culledList) {
									if (moverUIN.equals(light.getTetheredUIN())) {
										if (!creature.getTethers().contains(light))
											creature.getTethers().add(light);
									}
								}
							}
							if ( _pc.accessMapView().accessMap().accessMarkers() != null && _pc.accessMapView().accessMap().accessMarkers().size() > 0 )
								for (final MapMarker marker : _pc.accessMapView().accessMap().accessMarkers() ) {
									if (moverUIN.equals(marker.getTetheredUIN())) {
										if (!creature.getTethers().contains(marker))
											creature.getTethers().add(marker);
									}
								}

							// The location is set both before and after the movement is attached.
							// If assignMOB throws, the creature is left with no movement.
							final Point destination = imr.getDestination();
							creature.setLocation(destination);
							final MapObjectMovementModel movement = imr.getMovement();
							try {
								movement.assignMOB(creature);
								creature.setMovement(movement);
							} catch (Exception e) {
								creature.setMovement(null);
							}

							creature.setLocation(destination);

							// The creature is brought to the front only when it is on the map
							// shown now.
							if (null != currentMap && currentMap.getUIN().equals(creature.getMapUIN()))
								currentMap.creatureToFront(creature);

							int distance = 0;
							// Any failure in resolving the distance leaves it at 0.
							try {
								distance = movement.resolveDistance(_pc.accessCountDiagonalAsExtra());
							} catch (Exception e) {}

							// Outside initiative, movement is kept only for creatures owned by
							// this user or public, and cleared for the rest. In initiative every
							// moved creature keeps it.
							if (!inInit) {
								if (creature.isOwnedByOrPublic(_pc.accessUsername())) {
									creature.setMovement(movement);
								} else {
									creature.setMovement(null);
								}
							} else {
								if (creature.isOwnedByOrPublic(_pc.accessUsername())) {
									creature.setMovement(movement);
								} else {
									creature.setMovement(movement);
								}
							}

							didMovementOccur = true;
							creaturesThatJustMoved.add(creature.peekUIN());
						} else {
							lg.debug("Illegal PC access to unknown creature: " + imr.getUIN());
							// For a UIN this client does not know, the PC stub is asked to request
							// a broadcast.
							_pc.accessStub().requestBroadcast(creature, true);
						}
					} else {
						lg.debug("The move request was not found in the processing queue, discarding.");
					}
				}
			} catch (Exception e) {
				// On failure the status is released and the method returns before the map is
				// redrawn.
				lg.debug(this.getClass().getName() + " [MakeMoveLogic] Failed with exception " + e.getMessage());
				stopWaiting(msg);
				return;
			}

			// While the game is paused the moves are stored but the map view is not redrawn.
			if (!_pc.isPaused()) {
				final GenericMapView mapView = _pc.accessMapView();
				mapView.makeBufferDirty();
				mapView.refreshInstrumentDropBar();
				mapView.repaintFloor();
			}
			stopWaiting(msg);
		}
	}

	@Override
	public void fowVisibilityToggle(final List<Polygon> polygons, final String source) {
		D20LF.swingSafe(new FOWVisibilityToggleLogic(polygons, source), false);
	}

	private class FOWVisibilityToggleLogic extends SafeRunnable {
		private List _polygons;
		private String _source;

		private FOWVisibilityToggleLogic(final List polygons, final String source) {
			super(FOWVisibilityToggleLogic.class.getName());
			this._polygons = polygons;
			this._source = source;
		}

		@Override
		protected void safeRun() {

			String msg = "fowVisibilityToggle: "+getTimeStamp();

			waitForPC(msg);

			if (_pc == null)
				return;

			Polygon p;

			Polygon poly;

			for (final Object o : _polygons) {
				p = (Polygon) o;
				int i = 0;
				// An exception while scanning skips the rest of that polygon's matches, and the
				// loop moves on to the next incoming polygon.
				try {
					for (Object poly_o : _pc.accessMapView().peekShadows().getAllPolygons()) {
						poly = (Polygon)poly_o;
						if ((poly.toString().equals(p.toString()))
							&& poly.getPosition().getX() == p.getPosition().getX() && poly.getPosition().getY() == p.getPosition().getY()
							&& poly.getBounds().getX() == p.getBounds().getX() && poly.getBounds().getY() == p.getBounds().getY()
							&& (poly.getBounds().getWidth() == p.getBounds().getWidth() && poly.getBounds().getHeight() == p.getBounds().getHeight())) {
							poly.setVisible(p.isVisible());
							if (!_pc.isPaused()) {
								_pc.accessMapView().makeBufferDirty();
								_pc.accessMapView().repaintFloor();
							}
						}
					}
				} catch (Exception e) {}
			}
			stopWaiting(msg);
		}
	}
}
