/*
 * Holds one side's view of a running game: an ordered active list that mixes creatures, applied
 * feature effects and order markers, a passive creature list, the current creature, round counter,
 * focus point, display flags and rule settings. mimic pulls another snapshot's state into this
 * object while keeping each creature's earlier location and movement, unless that creature just
 * moved, and then fires a population notification. Activation, deactivation and making a creature
 * current reorder the active list under the object's lock. setActives and setActivesByUIN replace
 * or rotate the active order from an incoming list.
 */
package com.calsatro.d20.common.game;

import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.service.FeatureLibraryCommonData;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.init.RosterMember;
import com.calsatro.d20.common.init.TopOfTheOrderMarker;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;
import com.calsatro.d20.common.rules.AdditionalRules;
import com.calsatro.d20.common.transport.D20ParticipantMover;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class PublicGameModel extends AbstractGameModel implements Serializable {

	private static final long serialVersionUID = 209685886847843996L;

	/**
	 * Raw list in turn order, holding creatures, AppliedFeatureBehavior effects,
	 * TopOfTheOrderMarker entries and RosterMember entries side by side, so readers filter by
	 * instanceof.
	 */
	private ArrayList _listActiveCreaturesAndEffects;
	private ArrayList _listPassiveCreatures;
	private GenericCreatureModel _currentCreature;
	private Point _focus;
	private short _currentRound;
	private boolean _isInInit;
	private String _time;

	private String[] _customDefense;

	private String _units;

	private String _gameSystem;

	private String _sessionKey;

	private boolean _countExtra;
	
	private D20ParticipantMover _participants;
	
	private boolean _showRotatedPic;
	private boolean _showRotatedArrow;
	private boolean _isRotateInverted;
	private boolean _isPaused;
	private List<Long> _naturalCreatureOrder;
	private AdditionalRules _additionalRules;
	/**
	 * UINs that mimic skips when it restores remembered movement.
	 */
	private Set<Long> _creaturesThatJustMoved;

	private short _roundOfCombat;
	private int _roundOfSession;
	private boolean _isBumpRoundCascading;

	private ArrayList _customSounds;

	public PublicGameModel(){
		_listActiveCreaturesAndEffects = new ArrayList();
		_listPassiveCreatures = new ArrayList();
		_naturalCreatureOrder = Collections.emptyList();
		_customSounds = new ArrayList();
	}

	/**
	 * The lists and sets are stored as given, not copied, so the caller shares them with this
	 * model.
	 */
	public PublicGameModel(boolean isInInit, ArrayList actives, ArrayList passives, GenericCreatureModel current, Point focus, short currentRound, String time, String[] customDefense, String units, boolean countExtra, D20ParticipantMover participants, boolean showRotatedPic, boolean showRotatedArrow, boolean isRotateInverted, List<Long> naturalCreatureOrder, AdditionalRules additionalRules, Set<Long> creaturesThatJustMoved, String gameSystem, boolean isPaused) {
		_isInInit = isInInit;
		_listActiveCreaturesAndEffects = actives;
		_listPassiveCreatures = passives;
		// A current creature is kept only while in initiative; otherwise it is null.
		_currentCreature = isInInit ? current : null;
		_focus = focus;
		_currentRound = currentRound;

		_time = time;
		_customDefense = customDefense;
		_units = units;
		_countExtra = countExtra;
		
		_participants = participants;
		_showRotatedPic = showRotatedPic;
		_showRotatedArrow = showRotatedArrow;
		_isRotateInverted = isRotateInverted;
		_naturalCreatureOrder = naturalCreatureOrder;
		_additionalRules = additionalRules;

		_creaturesThatJustMoved = creaturesThatJustMoved;

		_gameSystem = gameSystem;
		_isPaused = isPaused;
		_customSounds = new ArrayList();

		_sessionKey = null;
	}

	@Override
	public synchronized List<AppliedFeatureBehavior> accessAppliedFeatureEffects() {
		List<AppliedFeatureBehavior> effects = new ArrayList<>();

		for (Object o : _listActiveCreaturesAndEffects) {
			if (o instanceof AppliedFeatureBehavior) {
				effects.add((AppliedFeatureBehavior) o);
			}
		}

		return effects;
	}

	@Override
	public AppliedFeatureBehavior accessAppliedFeatureByInProgressId(String id) {
		// Returns the first effect whose behavior id equals the given id, or null when none
		// matches.
		return accessAppliedFeatureEffects().stream().filter(appliedFeatureBehavior -> appliedFeatureBehavior.getFeatureBehaviorId().equals(id)).findFirst().orElse(null);
	}
	
	/**
	 * The feature library data the DM shared with this player, as held by the app's sync manager.
	 */
	public FeatureLibraryCommonData getFeatureLibraryCommonData() {
		AbstractApp app = Rules.getInstance().getAbstractApp();
		// Returns null when there is no app or no sync manager to ask.
		if (null == app || null == app.accessCommonDataSyncManager())
			return null;
		return app.accessCommonDataSyncManager().getFeatureLibraryCommonData();
	}

	public Set<Long> getCreaturesThatJustMoved() {
		return _creaturesThatJustMoved;
	}
	
	public List<Long> getNaturalCreatureOrder() {
		return _naturalCreatureOrder;
	}
	
	public D20ParticipantMover accessParticipants() {
		return _participants;
	}

	public String getSessionKey() {
		return _sessionKey;
	}

	public void setSessionKey(String key) {
		_sessionKey = key;
	}

	@Override
	public String accessGameSystem() {
		return _gameSystem;
	}

	@Override
	public void setGameSystem(String rules) {
		_gameSystem = rules;
	}

	public String accessUnits() {
		return _units;
	}

	public boolean accessCountExtra() {
		return _countExtra;
	}

	public String[] getCustomDefense() {
		return _customDefense;
	}

	public final String accessTime() {
		return _time;
	}

	@Override
	public boolean isInInit() {
		return _isInInit;
	}

	public void setIsInInit(boolean isInInit) {
		_isInInit = isInInit;
	}

	@Override
	public short accessCurrentRound() {
		return _currentRound;
	}

	public void setCurrentRound(short currentRound) {
		_currentRound = currentRound;
	}

	@Override
	public ArrayList getActives() {
		return _listActiveCreaturesAndEffects;
	}

	@Override
	public ArrayList getPassives() {
		return _listPassiveCreatures;
	}

	@Override
	public ArrayList getAllCreatures() {
		// A new list with active creatures first, in active order, then passives; effects and
		// markers are left out.
		ArrayList all = new ArrayList();
		all.addAll(getActiveCreatures());
		all.addAll(_listPassiveCreatures);
		return all;
	}

	@Override
	public ArrayList getActiveCreatures() {
		ArrayList actives = new ArrayList();

		{
			Iterator i = getActives().iterator();
			while (i.hasNext()) {
				Object active = i.next();
				// Only PublicCreatureInPlay entries count as creatures here.
				if (active instanceof PublicCreatureInPlay) {
					actives.add(active);
				}
			}
		}

		return actives;
	}

	public Point getFocus() {
		if (_focus == null)
			return null;
		// Returns a copy, so callers can't move the stored point.
		return new Point(_focus);
	}

	public void setFocus(Point focus) {
		if (focus == null)
			_focus = null;
		else
			_focus = new Point(focus);
	}

	@Override
	public GenericCreatureModel accessCurrentCreature() {
		return _currentCreature;
	}

	public boolean isShowRotatedPic() {
		return _showRotatedPic;
	}

	public boolean isShowRotatedArrow() {
		return _showRotatedArrow;
	}
	
	public boolean isRotateInverted() {
		return _isRotateInverted;
	}

	public AdditionalRules getAdditionalRules() {
		return _additionalRules;
	}

	/**
	 * Snapshot of one creature's movement model, map UIN and a copy of its location, taken before
	 * the lists are swapped.
	 */
	private static class MoveMemory {
		private final MapObjectMovementModel _model;
		private final Long _mapUIN;
		private final Point _location;

		private MoveMemory(MapObjectMovementModel model, AbstractCreatureInPlay ctr) { 
			_model = model;
			_mapUIN = ctr.getMapUIN();
			if(ctr.getLocation() == null)
				_location=null;
			else
				_location = new Point(ctr.getLocation());
		}
	}

	/**
	 * Records, by UIN, each creature that has a movement model; later entries with the same UIN
	 * overwrite earlier ones.
	 */
	private static void remember(Map<Long, MoveMemory> memory, Collection<?> items) {
		for(Object item:items){
			if(item instanceof AbstractCreatureInPlay)
			{
				AbstractCreatureInPlay ctr = (AbstractCreatureInPlay) item;
				MapObjectMovementModel movement = ctr.getMovement();
				if(null != movement)
				{
					memory.put(ctr.getUIN(), new MoveMemory(movement, ctr));
					LoggingManager.debug(PublicGameModel.class, "Remembered movement for: " + ctr + "; " + ctr.getMovement());
				}
			}
		}
	}

	/**
	 * Puts back the remembered location and a copy of the remembered movement on each matching
	 * creature in the new lists.
	 */
	private static void restore(Map<Long, MoveMemory> memory, Collection<?> items, Set<Long> ignoredCreatures) {
		for(Object item:items){
			if(item instanceof AbstractCreatureInPlay)
			{
				AbstractCreatureInPlay ctr = (AbstractCreatureInPlay) item;
				Long UIN = ctr.getUIN();
				if(null != ignoredCreatures && ignoredCreatures.contains(UIN))
				{
					LoggingManager.debug(PublicGameModel.class, "Ignoring: " + ctr);
					continue;
				}
				MoveMemory ctrMemory = memory.get(UIN);
				// Restoring needs a memory entry and a map UIN on both sides; a creature now on
				// another map is skipped.
				if(null != ctrMemory && ctr.getMapUIN()!=null && ctrMemory._mapUIN!=null)
				{
					if(!ctrMemory._mapUIN.equals(ctr.getMapUIN()))
						continue;

					// A failure is logged as a warning and the loop goes on with the next
					// creature.
					try{
						ctr.setLocation(ctrMemory._location);
						ctr.setMovement(ctrMemory._model.copyTo(ctr));
							LoggingManager.debug(PublicGameModel.class, "Restored movement for: " + ctr + "; " + ctr.getMovement());
				}catch(Exception e){
							LoggingManager.warn(PublicGameModel.class, "Unable to sync historical movement for " + ctr.getName() + " " + e.getMessage());
				}
			}
		}
	}
	}

	public void setCustomSounds(ArrayList sounds) {
		// The list is copied; sounds itself must not be null, since isEmpty is called on it.
		_customSounds = new ArrayList();
		if(!sounds.isEmpty())
		{
			for(Object entry:sounds)
				_customSounds.add(entry);
		}
	}

	public ArrayList getCustomSounds() {
		return _customSounds;
	}

	public void mimic(PublicGameModel model) {
		/*
		 * Movement Preservation Work Around
		 */
		Map<Long, MoveMemory> memory = new HashMap<Long, MoveMemory>();
		remember(memory, _listActiveCreaturesAndEffects);
		remember(memory, _listPassiveCreatures);

		// The lists are shared by reference with the other model, not copied.
		_listActiveCreaturesAndEffects = model._listActiveCreaturesAndEffects;
		_listPassiveCreatures = model._listPassiveCreatures;


		// Creatures that just moved keep their new position and movement instead of the remembered
		// one.
		Set<Long> justMoved = model.getCreaturesThatJustMoved();
		restore(memory, _listActiveCreaturesAndEffects, justMoved);
		restore(memory, _listPassiveCreatures, justMoved);

		// Participants, units, game system, extra counting, session key and pause state are left
		// unchanged.
		_currentRound = model._currentRound;
		_currentCreature = model._currentCreature;
		// The focus point is shared by reference here, unlike setFocus, which copies.
		_focus = model._focus;
		_isInInit = model._isInInit;
		_time = model._time;
		_customDefense = model._customDefense;
		_showRotatedPic = model._showRotatedPic;
		_showRotatedArrow = model._showRotatedArrow;
		_isRotateInverted = model._isRotateInverted;
		_naturalCreatureOrder = model._naturalCreatureOrder;
		_additionalRules = model._additionalRules;
		_customSounds = new ArrayList();

		if(!model._customSounds.isEmpty())
		{
			for(Object entry:model._customSounds)
				_customSounds.add(entry);
		}

		notifyPopulationChanged();
	}

	private void bumpRound() {
		notifyGameRoundChanged();
	}

	public void increaseRoundCounter(int value) {
		// Zero and negative values change nothing and send no notification. The sum is narrowed to
		// short, so 32767 plus 1 wraps to -32768.
		if(value > 0) {
			_currentRound += value;
			bumpRound();
		}
	}

	/**
	 * Places every active entry into one slot keyed by the creature's init. A creature is inserted
	 * before the first slot creature it isBefore; an effect, or an entry that finds no such spot,
	 * goes to the end. The matching creature is then removed and rebuildMap replaces the active
	 * list with what is left. An empty active list or no match throws IllegalStateException.
	 */
	private GenericCreatureModel pluckCreatureFromActives(GenericCreatureModel creature) {

		TreeMap<Integer, List<Object>> map = new TreeMap<Integer, List<Object>>();

		Integer init = new Integer(((PublicCreatureInPlay)creature).getInit());

		for (Object active : _listActiveCreaturesAndEffects) {
			if(!map.containsKey(init)){
				ArrayList slot = new ArrayList(2);
				slot.add(active);
				map.put(init, slot);
				continue;
			}
			List slot = map.get(init);
			int numItems = slot.size();
			boolean set = false;
			for (int i = 0; i < numItems; i++) {
				Object item = slot.get(i);
				if (active instanceof PublicCreatureInPlay) {
					if (item instanceof PublicCreatureInPlay && ((PublicCreatureInPlay) active).isBefore((PublicCreatureInPlay) item)) {
						slot.add(i, active);
						set = true;
						break;
					}
				} else if (active instanceof PublicEffectInPlay) {
					slot.add(active);
					set = true;
					break;
				}

			}
			if (!set)
				slot.add(active);
		}
		List<Object> slot = map.get(init);
		if(slot == null)
			throw new IllegalStateException("slot == null");
		int numCreatures = slot.size();
		for (int i = 0; i < numCreatures; i++) {
			Object item = slot.get(i);
			if(item instanceof PublicCreatureInPlay && creature.matches((PublicCreatureInPlay) item))
			{
				// Clears the current creature when it is the one being removed.
				if (creature == _currentCreature) {
					if (creature == _currentCreature)
						_currentCreature = null;
				}
				slot.remove(item);
				if(slot.isEmpty())
					map.remove(init);
				rebuildMap(map);
				return creature;

			}
		}
		throw new IllegalStateException("failed to find matching creature to pluck: " + creature.getUIN());
	}

	/**
	 * remove matches by equals; the creature is appended even if it wasn't passive, so a repeat
	 * call can list it twice.
	 */
	public synchronized void activateCreature(PublicCreatureInPlay creature) {
		// The creature leaves the passives and joins the end of the actives.
		_listPassiveCreatures.remove(creature);
		_listActiveCreaturesAndEffects.add(creature);
		notifyPopulationChanged();
	}

	public synchronized void deactivateCreature(PublicCreatureInPlay creature) {
		// Plucking runs first, so a creature missing from the actives throws before the passives
		// change.
		pluckCreatureFromActives(creature);
		// Deactivated creatures go to the front of the passives.
		_listPassiveCreatures.add(0, creature);
		notifyPopulationChanged();
	}

	/**
	@param map sorted map by Integer init of order
	**/
	public void rebuildMap(TreeMap<Integer, List<Object>> map) {
		// Flattens slots in ascending init order, keeping order within each slot, and assigns a
		// new list, so holders of the old list still see its old contents.
		ArrayList<Object> actives =new ArrayList<Object>();
		for(Map.Entry<Integer, List<Object>> entry:map.entrySet()){
			for(Object o:entry.getValue()){
				actives.add(o);
			}
		}
		_listActiveCreaturesAndEffects=actives;
	}

	/**
	 * For example, [5L, marker, "x"] becomes [creature 5, marker]: Long UINs resolve to creatures,
	 * markers are kept and other types are dropped.
	 */
	public void setActivesByUIN(List<Object> uins) {
		List newOrder = new ArrayList();
		for(Object o:uins){
			if(o instanceof Long){
				Long uin = (Long) o;
				GenericMapObject active = accessCreatureByUIN(uin);
				if(active!=null){
					newOrder.add(active);
				}else{
					// An unknown UIN is kept in position as an empty anonymous RosterMember.
					newOrder.add(new RosterMember() {});
				}
			}else if (o instanceof TopOfTheOrderMarker){
				newOrder.add(o);
			}
		}
		// An empty result leaves the current active list as it was.
		if(!newOrder.isEmpty()){
			_listActiveCreaturesAndEffects = new ArrayList(newOrder);
		}
	}

	/**
	 * Null or empty input changes nothing.
	 */
	public void setActives(List<Object> actives) {
		boolean refresh=false;
		if(actives==null || actives.isEmpty())
			return;

		if(!_listActiveCreaturesAndEffects.isEmpty()){
			if ( (actives!=null && !actives.isEmpty()) && (_listActiveCreaturesAndEffects!=null && !_listActiveCreaturesAndEffects.isEmpty()) ){
				// A size change always forces a full refresh.
				if(_listActiveCreaturesAndEffects.size()!=actives.size()){
					refresh=true;
				}else{
					// Same first creature, or a marker first on both sides, means the order is
					// taken as unchanged and nothing happens.
					if(actives.get(0) instanceof GenericMapObject && _listActiveCreaturesAndEffects.get(0) instanceof GenericMapObject
							&& ((GenericMapObject)actives.get(0)).getUIN()==((GenericMapObject)_listActiveCreaturesAndEffects.get(0)).getUIN()){
						return;
					}
					if(actives.get(0) instanceof TopOfTheOrderMarker && _listActiveCreaturesAndEffects.get(0) instanceof TopOfTheOrderMarker){
						return;
					}
					// Incoming creature first while a marker leads here: it is compared with our
					// second entry. For current [marker, A, B] and incoming [A, B, marker], A
					// matches, so no refresh happens and the rotation below gives [A, B, marker].
					if(actives.get(0) instanceof GenericMapObject && _listActiveCreaturesAndEffects.get(0) instanceof TopOfTheOrderMarker){
						if (((GenericMapObject)actives.get(0)).getUIN()!=((GenericMapObject)_listActiveCreaturesAndEffects.get(1)).getUIN()){
							refresh=true;
						}else{
							refresh=false;
						}
					}else if(actives.get(0) instanceof TopOfTheOrderMarker && _listActiveCreaturesAndEffects.get(1) instanceof GenericMapObject){
						if (((GenericMapObject)actives.get(1)).getUIN()!=((GenericMapObject)_listActiveCreaturesAndEffects.get(2)).getUIN()){
							refresh=true;
						}else{
							refresh=false;
						}
					}else{
						refresh=true;
					}
				}
			}
		}else{
			refresh=true;
		}

		if(refresh){
			if(!actives.isEmpty()){
				// Clears in place, then copies only GenericMapObject entries; every such entry is
				// added whichever branch matches. The map lookup runs for each entry and needs the
				// app's map view.
				_listActiveCreaturesAndEffects.clear();
				for(Object o:actives){
					if(o instanceof GenericMapObject){
						if(((GenericMapObject)o).getMapUIN()==Rules.getInstance().getAbstractApp().accessMapView().accessMap().getUIN()){
							_listActiveCreaturesAndEffects.add(o);
						}else if (o instanceof TopOfTheOrderMarker){
							_listActiveCreaturesAndEffects.add(o);
						}else{
							_listActiveCreaturesAndEffects.add(o);
						}
					}
				}
			}
		}else{
			//just the order got shifted: move the first entry to the end
			Object first = _listActiveCreaturesAndEffects.get(0);
			_listActiveCreaturesAndEffects.remove(0);
			_listActiveCreaturesAndEffects.add(first);
		}
	}

	/**
	 * Plucking leaves the current creature alone, since it isn't the one removed, and it is then
	 * replaced by this creature.
	 */
	public synchronized void makeCreatureCurrent(AbstractCreatureInPlay creature) {
		// The current creature is left in place. Any other creature is moved to the front of the
		// active list and made current.
		if(creature != _currentCreature){
			pluckCreatureFromActives(creature);
			_listActiveCreaturesAndEffects.add(0, creature);
			_currentCreature = creature;
		}
	}

	public synchronized PublicCreatureInPlay advanceInitiative(AbstractCreatureInPlay mobUp) {
		// Clears the movement of each creature, active or passive, whose initNeitherDelayNorReady
		// is true. Every entry is cast to PublicCreatureInPlay, so the passives must hold that
		// type. Returns null whatever the input.
		_currentCreature = mobUp;

		Iterator i = getAllCreatures().iterator();
		while(i.hasNext()){
			PublicCreatureInPlay creature = (PublicCreatureInPlay) i.next();
			if(creature.initNeitherDelayNorReady())
				creature.setMovement(null);
		}

		return null;
	}
	
}
