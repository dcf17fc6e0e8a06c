/*
 * Builds per-player copies of the DM's game and map state and pushes them to one connected client
 * through the channel box's stub, along with handouts, dice rolls, creature and item updates,
 * pause state and map focus. The bulk senders (sendMap, sendGame, sendGameAndMap) run in a fixed
 * order: clear the creature visibility cache, reread the damage-reveal preference, acquire a fresh
 * payload, then run the publicize helpers, which read that payload. Each creature's ownership and
 * visibility for this player is worked out once per send and cached by UIN, so the game lists and
 * the map's creature list agree. Most senders do nothing when the stub is null, and they log
 * transport failures or show them in a dialog instead of rethrowing.
 */
package com.calsatro.d20.dm.transport.channel;

import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.evrenix.jfx.thread.ElapsedTime;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.PublicGameModel;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.geometry.ShadowRepair;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.common.init.TopOfTheOrderMarker;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.PublicMapModel;
import com.calsatro.d20.common.map.animation.MapAnimation_Abstract;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.common.map.scaling.AutoScalingImageBundle;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.map.wall.GenericMapWall;
import com.calsatro.d20.common.rules.AdditionalRules;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.EffectInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.d20.dm.handout.HandoutMemory;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.MapAccess;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.log4j.Logger;

public class Channel_GameAndMap extends AbstractChannel
{
	private static final Logger lg = Logger.getLogger(Channel_GameAndMap.class);
	private final DM _dm;
	/**
	 * Public copy of the game's current creature, filled in by includeCreature while publicizeGame
	 * runs. publicizeGame resets it to null first, so a value from an earlier send never carries
	 * over when the current creature is skipped.
	 */
	private PublicCreatureInPlay _currentPC;
	/**
	 * Reread from preferences before each send; revealDamageExtent matches it against fixed mode
	 * names.
	 */
	private String _damageRevealMode;
	/**
	 * Ownership and visibility snapshots keyed by creature UIN, cleared at the start of each bulk
	 * send so they reflect creature state at that moment.
	 */
	private final Map<Long, CreatureNug> _nugs;
	/**
	 * Worked out once from the box's client key; every visibility and handout-sharing check in
	 * this class is made against this name.
	 */
	private final String _playerUsername;
	private final ShadowRepair _repair;
	/**
	 * Payload from the latest bulk send, null until the first one. The publicize and resolve
	 * helpers and notifyIntiativeChanged dereference it, so they depend on a send having run
	 * first.
	 */
	private transient GameAndMapPayload _payload;
	/**
	 * Snapshot taken when the nug is built; later changes to the creature are not seen until the
	 * nug map is cleared.
	 */
	private class CreatureNug
	{
		private final boolean isVisible;
		private final boolean isOwned;
		private CreatureNug(String pcUsername, CreatureInPlay mob)
		{
			this.isOwned = mob.isOwnedByOrPublic(pcUsername);
			this.isVisible = mob.isVisible();
		}
		
		private boolean isPublic()
		{
			// Owned or visible is enough. For example, a hidden creature the player owns still
			// counts as public.
			return this.isOwned || this.isVisible;
		}
	}

	public Channel_GameAndMap(DM dm, ChannelBox box)
	{
		super(box);
		this._dm = dm;
		this._nugs = new HashMap<>();
		this._playerUsername = DM.resolveUsername(box.accessClientKey());
		this._repair = new ShadowRepair();
		this._payload = null;
	}
	
	private void clearNugs()
	{
		this._nugs.clear();
		lg.trace("Cleared nugs");
	}

	/**
	 * Returns the cached nug for the creature's UIN or builds and stores one. Once a UIN is
	 * cached, the pcUsername passed on later calls is ignored for it until clearNugs runs.
	 */
	private CreatureNug peekNug(CreatureInPlay ctr, String pcUsername)
	{
		Long uin = ctr.peekUIN();
		CreatureNug nug = this._nugs.get(uin);
		if(null==nug)
		{
			lg.trace("Creating nug for: "+ctr);

			nug = new CreatureNug(pcUsername, ctr);
			_nugs.put(uin,nug);
		}
		else
			lg.trace("Reusing nug for: "+ctr);

		return nug;
	}

	private void updateDamageRevealMode()
	{
		this._damageRevealMode = this._dm.accessPreferences().accessDamageReveal();
	}

	/**
	 * Sends the whole set of handouts shared with this player through syncHandouts. sendHandouts
	 * instead filters a caller-supplied list and calls updateHandouts.
	 */
	public void syncHandouts()
	{
		try {

			ArrayList<HandoutIdentifier> idList = new ArrayList<>();

			HandoutMemory memory = this._dm.accessHandoutMemory();

			// Iterate over a copy of the stored handouts
			ArrayList<StoredHandoutReference> references = new ArrayList<>(this._dm.accessStoredHandouts());

			for (StoredHandoutReference reference : references) {
				// Only handouts the memory marks as shared with this player's name are kept. An
				// empty list is still sent whenever the stub exists.
				if (memory.isSharedWith(reference.accessID(), this._playerUsername)) {
					idList.add(new HandoutIdentifier(reference));
				}
			}

			if (_box.accessStub() != null) {
				this._box.accessStub().syncHandouts(idList);
			}
		} catch (UserVisibleException eve) {
			D20LF.Dlg.showError(this._dm.accessAppBlockerView(), "Failed to send handouts to clients", eve);
		} catch (TransportException te) {
			D20LF.Dlg.showError(this._dm.accessAppBlockerView(), "Failed to send handouts to clients", te);
		}
	}

	/**
	 * Unlike syncHandouts, only TransportException is caught here, so a failure of another type
	 * reaches the caller.
	 */
	public void sendHandouts(ArrayList<StoredHandoutReference> references)
	{
		try
		{
			ArrayList<HandoutIdentifier> idList = new ArrayList<>();

			HandoutMemory memory = this._dm.accessHandoutMemory();
			for (StoredHandoutReference reference : references ) 
				if (memory.isSharedWith(reference.accessID(), this._playerUsername))
					idList.add(new HandoutIdentifier(reference));
			
			if(_box.accessStub()!=null)
				this._box.accessStub().updateHandouts(idList);
		}
		catch(TransportException te)
		{
			D20LF.Dlg.showError(this._dm.accessAppBlockerView(), "Failed to send handouts to clients", te);
		}
	}

	public void rollDiceToGameLog(Dice dice, String color, ArrayList<Integer> results)
	{
		try
		{
			// Rolls go out only while the DM's show-rolls setting is on. Otherwise the call does
			// nothing.
			if ((_box.accessStub()!=null) && this._dm.showRolls())
				this._box.accessStub().rollDiceToGameLog(dice, color, results);
		}
		catch (TransportException te)
		{
			D20LF.Dlg.showError(this._dm.accessAppBlockerView(), "Failed to send die rolls to clients", te);
		}

	}

	public void sendFOWVisibilityChanged(List polygons, String source) {
		try {
			
			if (this._box != null && this._box.accessStub() != null) {
				// The polygon list and source are forwarded unchanged.
				this._box.accessStub().fowVisibilityToggle(polygons,source);
			}
		} catch (TransportException te) {
			D20LF.Dlg.showError(this._dm.accessAppBlockerView(), "Failed to send visibility update to clients", te);
		}
	}
	
	public void resetMaskOverlay(Long mapUIN, boolean reset) {
		if (this._box.accessStub() != null) {
			try {
				this._box.accessStub().resetExplorationOverlay(mapUIN, reset);
			} catch (TransportException e) {
				// Failures here are only printed as a stack trace, not shown to the user.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the map alone. publicizeMap returns null when the payload has no map, and that null is
	 * still passed to updateMap.
	 */
	public void sendMap(Long mapUIN, List<DMMapModel> maps)
	{
		PublicMapModel mapPC;
		lg.debug("sendMap: "+this._playerUsername);

        new Object(){}.getClass().getEnclosingMethod().getName();

		// The nug cache is cleared before the payload is replaced, so visibility is recomputed
		// against the new creature state.
		clearNugs();
		updateDamageRevealMode();
		try
		{
			// Replaces _payload. publicizeMap and everything it calls read this new payload.
			this._payload = GameAndMapPayload.acquire(mapUIN, maps, this._playerUsername, this._repair);

			mapPC = publicizeMap();

			if(this._box.accessStub()!=null)
			{
				this._box.accessStub().updateMap(mapPC);
			}
		}
		catch(TransportException te)
		{
			LoggingManager.severe(Channel_GameAndMap.class,"tripped sending map", te);
		}
		catch(NullPointerException npe)
		{
			//TODO - DEEP DIVE - Does this still occur?
		}
	}

	/**Broadcast the pause state to the client*/
	public void updatePause(boolean paused)
	{
		try
		{ 	
			if(null!=this._box && null!=this._box.accessStub())
				this._box.accessStub().updatePause(paused);
		}
		catch(TransportException te)
		{
			LoggingManager.debug(Channel_GameAndMap.class,"tripped setting pause state", te);
		}
		catch(NullPointerException exception)
		{
			//TODO - DEEP DIVE - Does this still occur?
		}
	}

	/**Broadcast notice that a new PublicCreatureInPlay has entered initiative order*/
	public void notifyIntiativeChanged(AbstractCreatureInPlay abstractCreatureInPlay)
	{
		try
		{ 	
			if(null!=this._box && null!=this._box.accessStub())
			{
				// The active UINs come from the payload game of the last bulk send, while the init
				// flag and round are read live from the DM's game.
				this._box.accessStub().notifyInitiativeChanged(abstractCreatureInPlay, buildActiveUINs(this._payload.peekGame()), _dm.accessGame().isInInit(), _dm.accessGame().accessCurrentRound());
			}
		}
		catch(TransportException te)
		{
			LoggingManager.severe(Channel_GameAndMap.class,"tripped sending map", te);
		}
		catch(NullPointerException exception)
		{
			//TODO - DEEP DIVE - Does this still occur?
		}
	}
	
	/**
	 * Builds the player's view of the payload map: floor, fog polygons, walls, lights, screened
	 * items, images, templates and markers, and the UINs of creatures that are public to the
	 * player.
	 */
	private PublicMapModel publicizeMap()
	{
		PublicMapModel map;

		DMMapModel mapDM = this._payload.peekMap();
		if(null==mapDM)
			return null;

		short[][] pcFloor = mapDM.peekFloor();

		ArrayList<GenericMapWall> dmWalls = mapDM.getWalls();

		/*
		 * Walls are shared as-is; secret features are not filtered out.
		 */
		ArrayList<GenericMapWall> pcWalls = new ArrayList<>(dmWalls);

		// Also fills the nug cache for every creature on the map. publicizeGame relies on this
		// when it runs before or after in the same send.
		List<Long> ctrUINs = resolveCreatureUINsVisibleOnMap(this._playerUsername);

		LinkedList<Light> pcLights = resolveLightsVisible(mapDM, this._playerUsername);


		map = new PublicMapModel(mapDM.getName(), mapDM.getUIN(), pcFloor, mapDM.peekFloor0(), mapDM.getFOWPolygons(), pcLights, 
				mapDM.getPolygons(), mapDM.peekEasyFOW(), mapDM.isHideNegativeSpace(), mapDM.isUseExplorationMode(), mapDM.isUseGlobalGrid(), mapDM.isShowStatusMarkers()
				,mapDM.isUseGradients(),
				pcWalls, this.screenItems(), this.screenASIs(mapDM), this.screenTemplates(mapDM), this.screenMarkers(mapDM), mapDM.peekGridScale(), mapDM.getGridStyle(), mapDM.getGridColor(), mapDM.getCanvasColor(), mapDM.getMaskColor(), mapDM.peekURL(), mapDM.peekOverlayURL(), mapDM.peekWeatherURL(), mapDM.peekFloorURLOffset(), mapDM.peekShiftURLOffset(), mapDM.peekWarpURLOffset(), ctrUINs);

		return map;
	}

	/**
	 * Gathers lights carried by creatures on the map first, then the map's own lights. Only the
	 * second group is filtered by visibility.
	 */
	private LinkedList<Light> resolveLightsVisible(DMMapModel mapDM, String pcUsername)
	{
		LinkedList<Light> lights = new LinkedList<>();//TODO -LOW- how much slower is an arraylist vs linked?
		
		// Keyed by reference, so a map light finds its carrier only when it is the very same
		// object the creature holds.
		Map<Light,CreatureInPlay> ownedLights = new IdentityHashMap<>();

		for(AbstractCreatureInPlay creature:mapDM.getCreatures()){
			for (Light light : creature.getLights()) {
				//set detached light to a generic tether until it is reconnected.
				if ((light.getTetheredUIN() == null) || (light.getTetheredUIN().longValue() == -127L)) {
					light.setTetheredUIN(creature.getUIN());
				}
				
				// The cast assumes every creature on the map is a CreatureInPlay; any other
				// subtype throws ClassCastException.
				ownedLights.put(light, (CreatureInPlay) creature);
				
				//Remove existing copies of the light before adding to make sure
				//it is up to date.
				if (lights.contains(light)) {
					lights.remove(light);
				}

				// contains and remove use equals, so each equal light appears once, moved to the
				// end. For example, a light carried as L and also listed on the map ends up as a
				// single entry [L].
				lights.add(light);
			}
		}
		
		for (Light light : mapDM.getLights()) {
			// Map lights that are not visible are skipped. Creature-carried lights added above
			// stay in the list whatever their visibility.
			if (!light.isVisible()) {continue;}
			// Enabled or not, a light with no owner UIN takes the UIN of the creature that carries
			// it, if there is one.
			if(light.isEnabled())
			{
				CreatureInPlay ctr = ownedLights.get(light);
				if(null!=ctr) {
					if (light.getOwnerUIN() == null) {
						light.setOwnerUIN(ctr.getUIN());
					}
				}
			}			
			else
			{
				CreatureInPlay ctr = ownedLights.get(light);
				if(null!=ctr) {
					if (light.getOwnerUIN() == null) {
						light.setOwnerUIN(ctr.getUIN());
					}
				}
			}

			//Remove existing copies of the light before adding to make sure
			//it is up to date.
			if (lights.contains(light)) {
				lights.remove(light);
			}

			lights.add(light);
		}
		return lights;
	}

	/**
	 * Returns the UINs of creatures on the payload map that are public to the player, kept in map
	 * order. Even though it is public, it needs _payload set by an earlier send.
	 */
	public List<Long> resolveCreatureUINsVisibleOnMap(String pcUsername)
	{
		List<AbstractCreatureInPlay> ctrs = this._payload.peekMap().getCreatures();
		ArrayList<Long> uins = new ArrayList<>(ctrs.size());
		for(AbstractCreatureInPlay mob: ctrs){
			CreatureNug info = peekNug((CreatureInPlay)mob, pcUsername);
			if(info.isPublic())
				uins.add(mob.getUIN());
		}
		return uins;
	}

	/**
	 * Each visible image is cloned into a new bundle, so the player's bundle does not hold the
	 * DM's image objects.
	 */
	private AutoScalingImageBundle screenASIs(DMMapModel mapDM)
	{
		AutoScalingImageBundle dmASIs = mapDM.accessBundle_AutoScalingImage();
		AutoScalingImageBundle visibleASIs = new AutoScalingImageBundle();
		for(AutoScalingImage asi : dmASIs.accessBundle()){
			if(asi.determineIfItemIsVisible()){

				AutoScalingImage clone = (AutoScalingImage) asi.clone();

				visibleASIs.addASI(clone);
			}
		}

		return visibleASIs;
	}

	/**
	 * Each item is checked against the DM and the payload's map access. Visible items are
	 * converted with makePublic, and both casts assume every map item is an ItemInPlay.
	 */
	private ArrayList<PublicItemInPlay> screenItems()
	{
		ArrayList<? extends PublicItemInPlay> dmItems = this._payload.peekMap().getItems();
		ArrayList<PublicItemInPlay> pcItems = new ArrayList<>();

		MapAccess mapAccess = this._payload.peekMapAccess();
		for(PublicItemInPlay item:dmItems)
		{
			if(((ItemInPlay) item).determineIfItemIsVisible(this._dm, mapAccess))
				pcItems.add(((ItemInPlay)item).makePublic());
		}
		return pcItems;
	}

	/**
	 * Visible templates are added as the same objects the DM map holds.
	 */
	private ArrayList<MapTemplate> screenTemplates(DMMapModel mapDM)
	{
		ArrayList<MapTemplate> pcTemplates = new ArrayList<>();
		for(MapTemplate template: mapDM.getTemplates()){
			if(template.isVisible())
				pcTemplates.add(template);
		}
		return pcTemplates;
	}

	private ArrayList<MapMarker> screenMarkers(DMMapModel mapDM)
	{
		ArrayList<MapMarker> pcMarkers = new ArrayList<>();
		// Computes the same name as _playerUsername, from the same client key.
		String playerName = DM.resolveUsername(this._box.accessClientKey());
		for(MapMarker marker: mapDM.accessMarkers()){
			if(marker.isVisibleTo(playerName))
				pcMarkers.add(marker);
		}

		// sort, so owned markers are at the front

		class OwnerComparator implements Comparator<MapMarker>
		{
			@Override
			public int compare(MapMarker o1, MapMarker o2)
			{
				boolean own1 = o1.ownedBy(playerName);
				boolean own2 = o2.ownedBy(playerName);
				if(own1 && !own2)
					return -1;

				if(!own1 && own2)
					return 1;

				return 0;
			}
		}
		Collections.sort(pcMarkers, new OwnerComparator());

		return pcMarkers;
	}
	
	/**
	 * Sends the game alone. If acquiring the payload or publicizing fails, the outer catch logs
	 * it. If the send itself fails, the inner catch releases the game blocker and returns without
	 * logging.
	 */
	public void sendGame(GameModel gameDM, Long mapUIN, List<DMMapModel> openMaps, Set<Long> creaturesThatJustMoved)
	{
		lg.debug("sendGame: "+this._playerUsername);

		clearNugs();
		updateDamageRevealMode();
		try
		{
			this._payload = GameAndMapPayload.acquire(gameDM, mapUIN, openMaps, this._playerUsername, this._repair);

			PublicGameModel game = publicizeGame(creaturesThatJustMoved);
			
			// if sending fails, release the game blocker
			try
			{
				if(this._box!=null && this._box.accessStub()!=null)
				{
					this._box.accessStub().updateGame(game);
				}
			}
			catch(Exception e2)
			{
				// Stops the blocker only if it is blocking at that moment.
				if(this._dm.accessGameBlockerView().isBlocking())
					this._dm.accessGameBlockerView().stopBlocking();
				return;
			}
		}
		catch (Exception e) {
			LoggingManager.severe(Channel_GameAndMap.class,"tripped sending game", e);
		}
	}

	/**
	 * Builds the initiative list sent with notifyIntiativeChanged: creature UINs except the DM's
	 * own creature, with top-of-order markers added as they are. Effects and applied behaviors are
	 * left out, and any other type throws IllegalStateException. It also fills the nug cache for
	 * each creature kept.
	 */
	private ArrayList<Object> buildActiveUINs(GameModel gameDM)
	{
		if(gameDM == null)
		{
			gameDM = this._payload.peekGame();
		}

		if(gameDM == null) {
			// When neither the argument nor the payload has a game, the app's native game is
			// stored in the payload and used.
			this._payload.pokeGame(((DM) Rules.getInstance().getAbstractApp()).accessGameNative());
			gameDM = this._payload.peekGame();
		}

		ArrayList<Object> actives = new ArrayList<>();

		for (Object anActive : gameDM.getActives()) {
			if (anActive instanceof CreatureInPlay) {
				CreatureInPlay mob = (CreatureInPlay) anActive;

				if (mob.getUIN() == this._dm.accessDMCreature().getUIN())
					continue;

				mob.getTethers();

				peekNug(mob, this._playerUsername);

				actives.add(mob.getUIN());

			} else if (anActive instanceof EffectInPlay) {
				LoggingManager.debug(Channel_GameAndMap.class, "Effect not show in init to PC");

			} else if (anActive instanceof AppliedFeatureBehavior) {
				LoggingManager.debug(Channel_GameAndMap.class, "Effect not show in init to PC");

			} else if (anActive instanceof TopOfTheOrderMarker) {
				actives.add(anActive);
				continue;

			} else {
				throw new IllegalStateException("Unrecognized active object: " + anActive.getClass().getName());
			}
		}

		return actives;
	}

	/**
	 * Like buildActiveUINs, but it adds public creature copies, and only for creatures on the DM's
	 * current map or owned by or public to the player. It also sets _currentPC through
	 * includeCreature.
	 */
	private ArrayList<Object> buildActives(GameModel gameDM, CreatureInPlay currentDM)
	{
		if(gameDM == null)
			gameDM = this._payload.peekGame();

		if(gameDM == null){
			this._payload.pokeGame(((DM) Rules.getInstance().getAbstractApp()).accessGameNative());
			gameDM = this._payload.peekGame();
		}

		if(currentDM == null)
			currentDM = (CreatureInPlay) gameDM.accessCurrentCreature();

		ArrayList<Object> actives = new ArrayList<>();

		for (Object anActive : gameDM.getActives()) {
			if (anActive instanceof CreatureInPlay) {
				CreatureInPlay mob = (CreatureInPlay) anActive;

				if (mob.getUIN() == this._dm.accessDMCreature().getUIN())
					continue;

				CreatureNug info = peekNug(mob, this._playerUsername);

				// Only include creatures on the current map or owned by the player
				if ((mob.getMapUIN() == this._dm.accessMaps().accessCurrentMap().getUIN()) ||
						(mob.isOwnedByOrPublic(this._playerUsername)))
				{

					actives.add(includeCreature(currentDM, this._playerUsername, mob, info));
				}
			} else if (anActive instanceof EffectInPlay) {
				LoggingManager.debug(Channel_GameAndMap.class, "Effect not show in init to PC");

			} else if (anActive instanceof AppliedFeatureBehavior) {
				LoggingManager.debug(Channel_GameAndMap.class, "Effect not show in init to PC");

			} else if (anActive instanceof TopOfTheOrderMarker) {
				actives.add(anActive);
				continue;

			} else {
				throw new IllegalStateException("Unrecognized active object: " + anActive.getClass().getName());
			}
		}

		return actives;
	}

	/**
	 * Turns the payload game into a PublicGameModel. Creatures in the actives and passives become
	 * per-player public copies, the DM's creature is dropped, and other entries pass through as
	 * they are. Returns null if reading the payload map throws NoSuchElementException.
	 */
	private PublicGameModel publicizeGame(Set<Long> creaturesThatJustMoved)
	{
		ElapsedTime elapsed = new ElapsedTime();

		PublicGameModel game;
		GameModel gameDM = this._payload.peekGame();

		if(gameDM == null){
			this._payload.pokeGame(((DM) Rules.getInstance().getAbstractApp()).accessGameNative());
			gameDM = this._payload.peekGame();
		}

		DMMapModel mapDM = null;

		try
		{
			mapDM = this._payload.peekMap();
		}
		catch(NoSuchElementException nee)
		{
			return null;
		}

		// Read before the loops so includeCreature can match it by reference and set _currentPC.
		CreatureInPlay currentDM = (CreatureInPlay) gameDM.accessCurrentCreature();

		this._currentPC = null;

		ArrayList actives = new ArrayList();
		ArrayList<PublicCreatureInPlay> dmActives = gameDM.getActives();
		for (Object anActive : dmActives) {
			if (anActive instanceof CreatureInPlay) {
				CreatureInPlay mob = (CreatureInPlay) anActive;

				if (mob.getUIN() == this._dm.accessDMCreature().getUIN())
					continue;

				CreatureNug info = peekNug(mob, this._playerUsername);

				// Unlike buildActives, there is no map or ownership filter here; every creature
				// except the DM's own is included with its visibility flags.
				actives.add(includeCreature(currentDM, this._playerUsername, mob, info));
			}
			else
				actives.add(anActive);
		}

		ArrayList passives = new ArrayList();
		ArrayList<PublicCreatureInPlay> dmPassives = gameDM.getPassives();
		for (Object aPassive : dmPassives) {
			if (aPassive instanceof CreatureInPlay) {
				CreatureInPlay mob = (CreatureInPlay) aPassive;

				if (mob.getUIN() == this._dm.accessDMCreature().getUIN())
					continue;

				CreatureNug info = peekNug(mob, this._playerUsername);

				passives.add(includeCreature(currentDM, this._playerUsername, mob, info));
			}
			else
				passives.add(aPassive);
		}
		
		//Bundle the map view focus so that it can be passed to clients through the game model
		GenericMapView<?> mapView = this._dm.accessMapView();
		// Focus is null when the DM's map view has no map.
		Point focus = mapView.hasMap() ? mapView.accessState().getFocus() : null;
		
		List<Long> naturalCreatureOrder;
		if(null != mapDM)
		{
			// When the map view is built, it reuses the nugs the loops above just cached.
			naturalCreatureOrder = resolveCreatureUINsVisibleOnMap(this._playerUsername);
		}
		else
		{
			naturalCreatureOrder = null;
		}
		
		// An empty set becomes null and a non-empty one is copied. For example, {7} is sent as a
		// new set, so later changes by the caller do not reach the model.
		if(null != creaturesThatJustMoved)
		{
			if(creaturesThatJustMoved.isEmpty())
			{
				creaturesThatJustMoved = null;
			}
			else
			{
				creaturesThatJustMoved = new HashSet<>(creaturesThatJustMoved);
			}
		}
		
		String[] customDefense = this._dm.accessCustomDefense();

		// A deep copy made through serialization, so the public model holds its own
		// AdditionalRules object.
		AdditionalRules additionalRules = (AdditionalRules) ObjectLibrary.deepCloneUsingSerialization(this._dm.getAdditionalRules());
		
		game = new PublicGameModel(gameDM.isInInit(), actives, passives, this._currentPC, focus, 
									gameDM.accessCurrentRound(), this._dm.accessTime().formatTime(), customDefense, this._dm.accessUnits(),
									this._dm.accessCountDiagonalAsExtra(), this._dm.accessParticipants().move(),
									this._dm.isRotatePic(),this._dm.isRotateArrow(),this._dm.isRotateInverted(),
									naturalCreatureOrder,additionalRules,creaturesThatJustMoved,this._dm.accessGameSystem(),this._dm.isPaused());

		game.setCustomSounds(this._dm.accessSound().getSoundMap());

		game.setSessionKey(this._dm.accessGameNative().getSessionKey());

		lg.debug(elapsed.formatElapsedMessage("publicizeGame in: "));

		return game;
	}

	/**
	 * Makes the public copy with the cached flags and the reveal rule. If the creature is the same
	 * object as the current one, it is stored as _currentPC.
	 */
	private PublicCreatureInPlay includeCreature(CreatureInPlay currentDM, String pcUsername, CreatureInPlay mob, CreatureNug info)
	{
		boolean revealDamageExtent = revealDamageExtent(pcUsername, mob);
		PublicCreatureInPlay pmob = mob.makePublic(info.isOwned, info.isVisible, revealDamageExtent);
		if (currentDM == mob)
			this._currentPC = pmob;

		return pmob;
	}

	/**
	 * Publicizes the game before the map. Both read one payload and share one nug cache, then go
	 * out together in a single updateGameAndMap call.
	 */
	public void sendGameAndMap(GameModel gameDM, Long mapUIN, List<DMMapModel> openMaps, Set<Long> creaturesThatJustMoved)
	{
		PublicGameModel gamePC;
		PublicMapModel map;
		clearNugs();
		updateDamageRevealMode();
		try
		{
			this._payload = GameAndMapPayload.acquire(gameDM, mapUIN, openMaps, this._playerUsername, this._repair);

			gamePC = publicizeGame(creaturesThatJustMoved);
			map = publicizeMap();

			if(this._box.accessStub()!=null)
			{
				this._box.accessStub().updateGameAndMap(gamePC, map);
			}
		}
		catch (Exception e) {
			LoggingManager.severe(Channel_GameAndMap.class,"tripped sending game", e);
		}
	}

	/**
	 * True only for HP below zero: HP -1 counts, HP 0 does not.
	 */
	private static boolean isDeadOrDying(CreatureInPlay mob)
	{
		return mob.getTemplate().getHP() < 0;
	}

	/**
	 * Decides whether the player sees how badly the creature is hurt. "All" gives true, while
	 * "None" and "GM only" give false. "Player owned" gives ownership only. "Team + dead or dying"
	 * gives true for HP below zero and otherwise falls through to the team rule, as do unknown and
	 * null modes.
	 */
	private boolean revealDamageExtent(String pcUsername, CreatureInPlay mob)
	{
		if("All".equals(this._damageRevealMode))
			return true;

		if("None".equals(this._damageRevealMode))
			return false;

		if("GM only".equals(this._damageRevealMode))
			return false;

		if("Player owned".equals(this._damageRevealMode))
		{
			return mob.isOwnedByOrPublic(pcUsername);
		}

		if("Team + dead or dying".equals(this._damageRevealMode))
		{
			if(isDeadOrDying(mob))
				return true;
		}

		if("Player owned + dead or dying".equals(this._damageRevealMode))
		{
			// Owned by or public to the player, or dead or dying, is enough. For example, an enemy
			// at HP -2 gives true and one at HP 4 gives false.
			if(mob.isOwnedByOrPublic(pcUsername))
				return true;

			if(isDeadOrDying(mob))
				return true;

			return false;
		}

		// Team rule: true if any creature in the native game on the same team is owned by or
		// public to the player. For example, a mob on team 2 is revealed when the player owns any
		// team-2 creature.
		byte team = mob.getTemplate().getTeam();
		for(AbstractCreatureInPlay ctr:this._dm.accessGameNative().getAllCreatures())
			if(team==ctr.getTemplate().getTeam())
				if(ctr.isOwnedByOrPublic(pcUsername))
					return true;

		return false;
	}

	/**
	 * Sends one item's public copy. A NullPointerException is dropped silently, and other failures
	 * are logged.
	 */
	public void sendItem(ItemInPlay itemDM)
	{
		updateDamageRevealMode();
		try
		{
			try
			{
				if( (this._box!=null) && (this._box.accessStub()!=null) )
				{
					PublicItemInPlay pitem = itemDM.makePublic();
					this._box.accessStub().updateItem(pitem);
				}
			}
			catch(NullPointerException exception)
			{
				//TODO - DEEP DIVE - Does this still occur?
			}
		}
		catch(Exception e)
		{
			LoggingManager.severe(Channel_GameAndMap.class,"tripped sending creature", e);
		}
	}

	public void deleteCreature(long UIN, Long mapUIN)
	{
		try
		{
			try
			{
				if( (this._box!=null) && (this._box.accessStub()!=null) )
				{
					// Passes the map UIN along with the creature UIN; the stub call decides what
					// to do with it.
					this._box.accessStub().deleteCreature(UIN, mapUIN);
				}
			}
			catch(NullPointerException exception)
			{
				//TODO - DEEP DIVE - Does this still occur?
			}
		}
		catch(Exception e)
		{
			LoggingManager.severe(Channel_GameAndMap.class,"tripped sending creature", e);
		}
	}

	public void sendTeams(D20LF.Team[] teams)
	{
		try
		{
			if( (this._box!=null) && (this._box.accessStub()!=null) )
			{
				// Logged at warn level on every send.
				LoggingManager.warn(Channel_GameAndMap.class,"Sending Teams to box "+this._box.accessClientKey().getClientID());
				this._box.accessStub().sendTeams(teams);
			}		

		}
		catch(Exception e)
		{
			LoggingManager.severe(Channel_GameAndMap.class,"tripped sending teams", e);
		}
	}
	
	
	/**
	 * Uses the creature's own visibility. The overload below lets the caller supply the visibility
	 * instead.
	 */
	public void sendCreature(CreatureInPlay creatureDM)
	{
		PublicCreatureInPlay pmob;
		boolean isOwned;
		updateDamageRevealMode();
		try
		{
			isOwned = creatureDM.isOwnedByOrPublic(this._playerUsername);

			try
			{
				if( (this._box!=null) && (this._box.accessStub()!=null) )
				{
					pmob = creatureDM.makePublic(isOwned, creatureDM.isVisible(), revealDamageExtent(this._playerUsername, creatureDM));

					lg.debug("running sending creature box "+pmob.getName()+" "+pmob.getLocation()+" "+pmob.isVisible());

					this._box.accessStub().updateCreature(pmob);
				}
			}
			catch(NullPointerException exception)
			{
				//TODO - DEEP DIVE - Does this still occur?
			}
		}
		catch(Exception e)
		{
			LoggingManager.severe(Channel_GameAndMap.class,"tripped sending creature", e);
		}
	}

	/**
	 * Sends the creature with the caller's visibility flag in place of the creature's own.
	 */
	public void sendCreature(CreatureInPlay creatureDM, boolean isVisible)
	{
		PublicCreatureInPlay pmob;
		boolean isOwned;
		updateDamageRevealMode();
		try
		{
			isOwned = creatureDM.isOwnedByOrPublic(this._playerUsername);

			try
			{
				if( (this._box!=null) && (this._box.accessStub()!=null) )
				{
					pmob = creatureDM.makePublic(isOwned, isVisible, revealDamageExtent(this._playerUsername, creatureDM));

					this._box.accessStub().updateCreature(pmob);
				}
			}
			catch(NullPointerException exception)
			{
				//TODO - DEEP DIVE - Does this still occur?
			}
		}
		catch(Exception e)
		{
			LoggingManager.severe(Channel_GameAndMap.class,"tripped sending creature", e);
		}
	}

	public void sendCreatureAction(Long uin, String action)
	{
		try
		{
			// A null uin or empty action sends nothing. A null action throws NullPointerException
			// here, which is caught and logged.
			if(uin == null || action.isEmpty())
				return;

			if(this._box.accessStub()!=null)
				this._box.accessStub().creatureAction(uin, action);
		}
		catch(Exception e)
		{
			LoggingManager.severe(Channel_GameAndMap.class,"tripped sending action '"+action+"' for creature "+uin, e);
		}
	}

	public void sendMoveTransition(List requests, String source)
	{
		try
		{
			if(requests == null)
				return;

			if(source == null)
				return;

			if(this._box == null)
				return;

			if (this._box.accessStub() == null)
				return;

			// The preference is unboxed; if it is null or not a Boolean, the exception is caught
			// and logged, and the transition is not sent.
			if((Boolean) this._dm.accessPreferences().accessObject("enableVerboseDispatchLogging"))
				System.out.println("[Channel_GameAndMap:sendMoveTransition] source: "+source);

			this._box.accessStub().moveTransition(requests, source);
		}
		catch(Exception e)
		{
			LoggingManager.severe(Channel_GameAndMap.class,"tripped sending move transition", e);
		}
	}

	/**
	 * No null check on box or stub; a NullPointerException is caught and logged like any other
	 * failure.
	 */
	public void sendClearMovementRequest(long UIN, String source) {
		try
		{
			lg.debug("[sendClearMovementRequest] sent clear Movement Request for "+source);

			this._box.accessStub().clearMovement(UIN);
		}
		catch(Exception e)
		{
			LoggingManager.severe(Channel_GameAndMap.class,"tripped sending move transition", e);
		}
	}

	/**
	 * Refocuses the client of the given box, not this channel's own box.
	 */
	public void refocusMap(ChannelBox box, Point focus, int zoomLevel, long mapUIN)
	{
		try
		{
			if( ! ((box == null) || (box.accessStub() == null)) )
				box.accessStub().refocusMap(focus, zoomLevel, mapUIN);
		}
		catch(TransportException te)
		{
			LoggingManager.severe(Channel_GameAndMap.class,"tripped refocusing map", te);
		}
	}

	public void refocusMap(Point focus, int zoomLevel, long mapUIN)
	{
		try
		{
			if( (this._box!=null) && (this._box.accessStub()!=null) )
				this._box.accessStub().refocusMap(focus, zoomLevel, mapUIN);

		}
		catch(TransportException te)
		{
			LoggingManager.severe(Channel_GameAndMap.class,"tripped refocusing map", te);
		}
	}

	/**
	 * Forwards the animation and duration unchanged; transport failures are logged.
	 */
	public void playMapAnimation(MapAnimation_Abstract animation, int duration)
	{
		try{
			if(this._box!=null && this._box.accessStub()!=null)
				this._box.accessStub().playMapAnimation(animation, duration);
		}catch(TransportException te){
			LoggingManager.severe(Channel_GameAndMap.class,"tripped playing map animation", te);
		}
	}
	

}
