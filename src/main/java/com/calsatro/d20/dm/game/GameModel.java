/*
 * Holds the live state of one game session: creatures in initiative with their effects mixed into
 * the same order, creatures outside initiative, the current creature, round counters and
 * remembered maps. Active creatures, EffectInPlay objects and AppliedFeatureBehavior objects share
 * slots of one TreeMap keyed by initiative. Walking the keys in the map's order, and each slot
 * front to back, gives turn order. advanceInitiative moves the current pointer along that walk,
 * decays effects it passes, and wraps into a new round at the end. Creatures move between the
 * passive list and the active map through activateCreature and deactivateCreature, while unique
 * identifiers come from a static set shared by every instance.
 */
package com.calsatro.d20.dm.game;

import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.ralvavia.temp_extraction.plugin.feature.service.effect.manager.AbstractAppliedFeatureBehaviorManager;
import com.ralvavia.temp_extraction.plugin.feature.service.id.IDManager;
import com.calsatro.common.FileLibrary;
import com.calsatro.d20.D20;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.AbstractGameModel;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.init.TopOfTheOrderMarker;
import com.calsatro.d20.common.util.BackwardsComparator;
import com.calsatro.d20.common.util.XMLUtil;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.OpenMapMemory;
import com.calsatro.d20.laf.BlockerView;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.uncommons.maths.random.DefaultSeedGenerator;
import org.uncommons.maths.random.DiscreteUniformGenerator;
import org.uncommons.maths.random.MersenneTwisterRNG;

/**
 * The raw List, TreeMap and Iterator types used throughout mix creatures and effects in the same
 * slots, which is why unchecked warnings are silenced.
 */
@SuppressWarnings("unchecked")
public final class GameModel
        extends AbstractGameModel
        implements Serializable {
    private static final long serialVersionUID = 714340811257769066L;

    private static final Logger lg = Logger.getLogger(GameModel.class);

    // Map of which slot is a sorted List of creatures and effects
    private TreeMap<Integer, List<Object>> _mapActiveCreaturesAndEffects;
    // List of creatures not currently in init
    private ArrayList<AbstractCreatureInPlay> _listPassiveCreatures;
    /**
     * Identity of the item in the active map whose turn it is, or null when none is chosen;
     * accessCurrentCreature hides it whenever init mode is off.
     */
    private CreatureInPlay _current;
    /**
     * Combat round counter: resetInitiative sets it to 1, reset sets it to 0, and
     * increaseRoundCounter adds to it together with the session counter.
     */
    private short _roundOfCombat;

    /**
     * Unlike the combat counter, resetInitiative leaves this one alone, so it keeps counting
     * across separate combats until reset.
     */
    private int _roundOfSession;

    /**
     * Transient, so it is null after Java deserialization as well as before the first listener is
     * added; every reader null-checks it.
     */
    private transient ArrayList<EffectChangedListener> _listenersEffect;
    /**
     * True only while bumpRound is notifying listeners. decayAllEffects returns early during that
     * window, so a listener reacting to the round change does not decay effects a second time.
     */
    private boolean _isBumpRoundCascading;
    /**
     * When false, accessCurrentCreature returns null even though _current is still set.
     */
    private boolean _isInInit;

    private OpenMapMemory _mapMemory;

    /**
     * Static, so identifiers reserved by one GameModel block the same values for every other
     * instance in the JVM. Each constructor replaces the set, which forgets all identifiers
     * reserved before it.
     */
    private static volatile Set<Long> usedUINS = new HashSet<>();

    private String _version;

    private String _gameSystem;
    private String _sessionKey;

    /**
     * Transient, so it is null after Java deserialization until setAppliedFeatureEffectManager
     * runs. Decay, cancel and end-of-round processing of feature behaviors all call through it.
     */
    private transient AbstractAppliedFeatureBehaviorManager appliedFeatureEffectManager;


    /**
     * Each constant carries a digit string. toString returns that digit instead of the constant
     * name, so Player prints as "0", and toInteger parses it, so Temporary.toInteger() is 3.
     */
    public enum UINType {
        Player("0"),
        Creature("1"),
        Object("2"),
        Temporary("3");

        public String name;

        UINType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {

            return name;
        }

        public int toInteger() {

            return Integer.valueOf(name);
        }
    }

    private IDManager idManager;

    /**
     * Draws a random identifier from the inclusive range for the type, reserves it in usedUINS and
     * returns it. Ranges: Player 1–99, Creature 100–999, Temporary 1000000–1000100, and Object or
     * any other value 1001–999999. The class-level lock keeps two concurrent callers from
     * reserving the same value.
     */
    public static synchronized long generateUIN(UINType type) {
        int[] players = {1, 99};
        int[] creatures = {100, 999};
        int[] objects = {1001, 999999};
        int[] temporary = {1000000, 1000100};

        int numBytes = 8;

        long time = System.nanoTime();
        byte[] timeSeed = new byte[numBytes];
        for (int i = 0; i < numBytes; i++) {
            timeSeed[numBytes - i - 1] = (byte) (time >>> (i * numBytes));
        }

        // A new Mersenne Twister is seeded for every call with numBytes * 2 = 16 bytes from the
        // shared seed generator.
        DefaultSeedGenerator seeder = DefaultSeedGenerator.getInstance();
        Random rnd = new Random();
        rnd = new MersenneTwisterRNG(seeder.generateSeed(numBytes * 2));

        long result;

        // Object is never tested by name: any type other than the three checked here falls through
        // to the objects range.
        if (type == UINType.Player) {
            DiscreteUniformGenerator gen = new DiscreteUniformGenerator(players[0], players[1], rnd);
            result = gen.nextValue();
        } else if (type == UINType.Creature) {
            DiscreteUniformGenerator gen = new DiscreteUniformGenerator(creatures[0], creatures[1], rnd);
            result = gen.nextValue();
        } else if (type == UINType.Temporary) {
            DiscreteUniformGenerator gen = new DiscreteUniformGenerator(temporary[0], temporary[1], rnd);
            result = gen.nextValue();
        } else {
            DiscreteUniformGenerator gen = new DiscreteUniformGenerator(objects[0], objects[1], rnd);
            result = gen.nextValue();
        }

        // On a collision the draw is repeated by recursion. When the range has no free value left
        // an IllegalStateException is thrown; the Player range holds only 99.
        if (usedUINS.contains(result)) {
            // Maps the type back to its range so the full check below scans only that range. The
            // scan is reached only on a collision, so its cost, close to a million lookups for the
            // objects range, is paid only then.
            int[] range = type == UINType.Player ? players : type == UINType.Creature ? creatures
                    : type == UINType.Temporary ? temporary : objects;
            if (isRangeFull(range)) {
                throw new IllegalStateException("No free UIN left for type " + type);
            }
            result = generateUIN(type);
        }

        // After a recursive redraw the inner call has already reserved the value, so this second
        // add leaves the set unchanged.
        usedUINS.add(result);
        return result;

    }

    /**
     * True only when every value from range[0] to range[1] inclusive is reserved. The loop
     * variable is a long so that autoboxing yields Long, matching the set's elements; an int would
     * box to Integer and never be found.
     */
    private static boolean isRangeFull(int[] range) {
        for (long v = range[0]; v <= range[1]; v++) {
            if (!usedUINS.contains(v)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns an identifier to the pool so generateUIN may draw it again; a value that is not
     * reserved is ignored.
     */
    public static void releaseUIN(long uin) {

        if (usedUINS.contains(uin)) {
            usedUINS.remove(uin);
        }
    }

    @Deprecated
    public GameModel() {
        usedUINS = new HashSet<Long>();
        usedUINS.add(0L);

        _mapActiveCreaturesAndEffects = buildActiveMap();
        _listPassiveCreatures = new ArrayList<AbstractCreatureInPlay>();
        _current = null;
        _roundOfCombat = 0;
        _roundOfSession = 0;
        _isBumpRoundCascading = false;
        _isInInit = false;
        _mapMemory = new OpenMapMemory();
        _version = null;

        _gameSystem = null;
        idManager = new IDManager();

        _sessionKey = null;
    }

    /**
     * After this() runs, the identifier set is replaced again, so here it starts empty and 0 is
     * not reserved; the version and game system are then recorded.
     */
    public GameModel(String version, String gameSystem) {
        this();

        usedUINS = new HashSet<Long>();

        _version = version;
        _gameSystem = gameSystem;
        _sessionKey = null;
    }

    public void setSessionKey(String key) {
        _sessionKey = key;
    }

    public String getSessionKey() {
        return _sessionKey;
    }

    /**
     * Key order comes from BackwardsComparator, and turn order, getActives,
     * establishCurrentCreature and copyActiveMap all follow it. Every active map, including copies
     * and replacements set through setActiveMap(null), is built here so the ordering stays the
     * same.
     */
    private static TreeMap<Integer, List<Object>> buildActiveMap() {
        TreeMap<Integer, List<Object>> map = new TreeMap<>(new BackwardsComparator());

        return map;
    }

    /**
     * A creature goes in front of the first creature in the slot it isBefore, or at the end if
     * there is none. Effects and any other object always go at the end. Example: slot [A, E, B]
     * and new creature C that isBefore B but not A gives [A, E, C, B].
     */
    public static void insertActiveToSlot(List slot, Object active) {
        int numItems = slot.size();

        for (int i = 0; i < numItems; i++) {
            Object item = slot.get(i);

            if (active instanceof CreatureInPlay) {
                if (item instanceof CreatureInPlay) {
                    if (((CreatureInPlay) active).isBefore((CreatureInPlay) item)) {
                        slot.add(i, active);
                        return;
                    }
                }
            } else if (active instanceof EffectInPlay) {
                slot.add(active);
                return;
            }
        }
        slot.add(active);
    }

    /**
     * Prints one line per key to stderr, listing creature names and effect strings in slot order.
     */
    public static void _debugActiveMap(String header, TreeMap map) {
        System.err.println("=== Active Map DEBUG: " + header + " ===");
        Iterator i = map.keySet().iterator();
        {
            while (i.hasNext()) {
                Integer key = (Integer) i.next();
                System.err.print(key.toString() + ": ");
                List slot = (List) map.get(key);

                Iterator j = slot.iterator();
                while (j.hasNext()) {
                    Object item = j.next();

                    if (item instanceof CreatureInPlay) {
                        System.err.print(((CreatureInPlay) item).getName());
                    } else if (item instanceof EffectInPlay) {
                        System.err.print(((EffectInPlay) item).toString());
                    }

                    if (j.hasNext()) {
                        System.err.print(", ");
                    }
                }
                System.err.println(";");
            }
        }
        System.err.println("");
    }

    public AbstractAppliedFeatureBehaviorManager getAppliedFeatureEffectManager() {
        return this.appliedFeatureEffectManager;
    }

    public void setAppliedFeatureEffectManager(AbstractAppliedFeatureBehaviorManager appliedFeatureEffectManager) {
        this.appliedFeatureEffectManager = appliedFeatureEffectManager;
    }

    @Override
    public synchronized boolean isInInit() {
        return _isInInit;
    }

    /**
     * Leaving init clears every creature's movement before the flag changes. Listeners are
     * notified only after the new value is stored, so they read the updated mode.
     */
    public synchronized void setInInit(boolean inInit) {
        if (!inInit) {
            clearCreatureMovement();
        }

        _isInInit = inInit;
        notifyInitModeChanged();
    }

    /**
     * Matches by identity across all slots. An emptied slot is dropped through the key iterator so
     * the walk over the map stays valid. Effect listeners are told of the elapse. If the effect is
     * absent, an IllegalArgumentException is thrown, which cancelEffect catches.
     */
    private void removeEffect(EffectInPlay effect) {
        Iterator<Integer> i = _mapActiveCreaturesAndEffects.keySet().iterator();
        {
            while (i.hasNext()) {
                Integer key = i.next();
                List<Object> slot = _mapActiveCreaturesAndEffects.get(key);

                Iterator<Object> j = slot.iterator();
                while (j.hasNext()) {
                    Object item = j.next();

                    if (item == effect) {
                        j.remove();

                        if (slot.isEmpty()) {
                            i.remove();
                        }

                        notifyEffectElapsed(effect);
                        return;
                    }
                }
            }
        }
        throw new IllegalArgumentException("Failed to remove effect that doesn't exist");
    }

    /**
     * Same search and slot cleanup as removeEffect, but the expiry is reported to the
     * applied-feature manager instead of to effect listeners.
     */
    private void removeAppliedFeatureEffect(AppliedFeatureBehavior effect) {
        Iterator<Integer> i = _mapActiveCreaturesAndEffects.keySet().iterator();
        {
            while (i.hasNext()) {
                Integer key = i.next();
                List<Object> slot = _mapActiveCreaturesAndEffects.get(key);

                Iterator<Object> j = slot.iterator();
                while (j.hasNext()) {
                    Object item = j.next();

                    if (item == effect) {
                        j.remove();

                        if (slot.isEmpty()) {
                            i.remove();
                        }

                        appliedFeatureEffectManager.elapseAppliedFeatureEffect(effect);
                        return;
                    }
                }
            }
        }
        throw new IllegalArgumentException("Failed to remove effect that doesn't exist");
    }

    /**
     * Ages every effect and feature behavior by roundsToAdd, removing those that expire,
     * regardless of where they sit in the order.
     */
    public synchronized boolean decayAllEffects(int roundsToAdd) {
        if (_isBumpRoundCascading) {
            return false;
        }

        // Everything is collected first because removing an expired item changes the slots. Doing
        // that while these iterators are still open would raise ConcurrentModificationException.
        ArrayList<EffectInPlay> effects = new ArrayList<>();
        List<AppliedFeatureBehavior> featureEffects = new ArrayList<>();
        Iterator<List<Object>> i = _mapActiveCreaturesAndEffects.values().iterator();
        {
            while (i.hasNext()) {
                Iterator<Object> j = i.next().iterator();
                {
                    while (j.hasNext()) {
                        Object active = j.next();

                        if (active instanceof EffectInPlay) {
                            effects.add((EffectInPlay) active);
                        } else if (active instanceof AppliedFeatureBehavior) {
                            featureEffects.add((AppliedFeatureBehavior) active);
                        }
                    }
                }
            }
        }

        for (EffectInPlay effect : effects) {
            effect.decay(this, roundsToAdd);

            if (effect.isExpired()) {
                lg.info(effect.getName() + " has expired.");
                removeEffect(effect);
            }
        }

        for (AppliedFeatureBehavior effect : featureEffects) {
            appliedFeatureEffectManager.decayAppliedFeatureEffect(effect, roundsToAdd);

            if (effect.isExpired()) {
                lg.info(effect.getName() + " has expired.");
                removeAppliedFeatureEffect(effect);
            }
        }

        // True whenever any EffectInPlay was present, expired or not; feature behaviors do not
        // count. Example: a map holding only one AppliedFeatureBehavior returns false even if it
        // expired.
        return !effects.isEmpty();
    }

    /**
     * Every active creature is cast to CreatureInPlay. A positive amount healed is logged to the
     * DM's game log and marks the result dirty.
     */
    public synchronized boolean fastHealAllCreatures(int rounds, DM dm) {
        boolean dirty = false;

        for (AbstractCreatureInPlay ctr : getActiveCreatures()) {
            if (((CreatureInPlay) ctr).applyFastHealing(rounds, dm) > 0) {
                dm.addToGameLogFastHeal(ctr);
                dirty = true;
            }
        }
        return dirty;
    }

    public IDManager getIdManager() {
        return idManager;
    }

    public void setIdManager(IDManager idManager) {
        this.idManager = idManager;
    }

    /**
     * A negative return from applyDamageOverTime means damage was dealt; only then is it logged
     * and the result marked dirty.
     */
    public synchronized boolean damageOverTimeAllCreatures(int rounds, DM dm) {
        boolean dirty = false;

        for (AbstractCreatureInPlay ctr : getActiveCreatures()) {
            if (((CreatureInPlay) ctr).applyDamageOverTime(rounds) < 0) {
                dm.addToGameLogDOT(ctr);
                dirty = true;
            }
        }
        return dirty;
    }

    @Override
    public synchronized ArrayList<AbstractCreatureInPlay> getActiveCreatures() {
        ArrayList<AbstractCreatureInPlay> actives = new ArrayList<>();
        Iterator<List<Object>> i = _mapActiveCreaturesAndEffects.values().iterator();
        {
            while (i.hasNext()) {
                Iterator<Object> j = i.next().iterator();
                {
                    while (j.hasNext()) {
                        Object active = j.next();

                        if (active instanceof CreatureInPlay) {
                            actives.add((CreatureInPlay) active);
                        }
                    }
                }
            }
        }
        return actives;
    }

    /**
     * Uses matches rather than identity, checks active creatures before passive ones, and returns
     * the first hit or null.
     */
    public synchronized CreatureInPlay accessMatchingCreature(AbstractCreatureInPlay creature) {
        for (AbstractCreatureInPlay mobDM : getAllCreatures()) {
            if (mobDM.matches(creature)) {
                return (CreatureInPlay) mobDM;
            }
        }

        return null;
    }

    /**
     * Rotates turn order so the current creature comes first. Example: actives [A, B, C, D] with C
     * current gives [C, D, A, B]. If the current creature is null or not active, the result is an
     * empty list.
     */
    public synchronized List<AbstractCreatureInPlay> accessActiveCreatures_DisplayOrder() {
        List<AbstractCreatureInPlay> creaturesFromTopOfTheOrder = getActiveCreatures();

        int numCreatures = creaturesFromTopOfTheOrder.size();
        {
            for (int i = 0; i < numCreatures; i++) {
                if (creaturesFromTopOfTheOrder.get(i) == this._current) {
                    ArrayList<AbstractCreatureInPlay> creatures = new ArrayList<>();
                    creatures.addAll(creaturesFromTopOfTheOrder.subList(i, numCreatures));
                    creatures.addAll(creaturesFromTopOfTheOrder.subList(0, i));

                    return creatures;
                }
            }
        }
        return new ArrayList<>();
    }

    @Override
    public synchronized ArrayList<AbstractCreatureInPlay> getAllCreatures() {

        ArrayList<Object> all = new ArrayList<>();
        all.addAll(getActiveCreatures());
        all.addAll(_listPassiveCreatures);

        ArrayList<AbstractCreatureInPlay> creatures = new ArrayList<>();

        all.forEach(o -> {
            if (o instanceof AbstractCreatureInPlay) {
                creatures.add((AbstractCreatureInPlay) o);
            } else if (o instanceof CreatureInPlay) {
                creatures.add((AbstractCreatureInPlay) o);
            } else if (o instanceof PublicCreatureInPlay) {
                creatures.add((AbstractCreatureInPlay) o);
            }
        });

        return creatures;
    }

    /**
     * Keyed by UIN. If two creatures share a UIN, the one met later wins, and passive creatures
     * come after active ones.
     */
    public synchronized Map<Long, AbstractCreatureInPlay> accessMapOfAllCreatures() {
        HashMap<Long, AbstractCreatureInPlay> creatures = new HashMap<>();
        for (AbstractCreatureInPlay creature : getAllCreatures()) {
            creatures.put(new Long(creature.getUIN()), creature);
        }
        return creatures;
    }

    /**
     * Each creature's effects are compared with the effects in init when the call began. An equal
     * one is shared through bindEffect; any other enters init as a new item.
     */
    public synchronized void addCreaturesFromMap(DMMapModel map) {
        ArrayList<AbstractCreatureInPlay> mobs = map.getCreatures();
        if (!mobs.isEmpty()) {
            ArrayList<EffectInPlay> effects = accessEffects();
            for (Object o : mobs) {
                if (o instanceof AbstractCreatureInPlay) {
                    AbstractCreatureInPlay mob = (AbstractCreatureInPlay) o;
                    if (mob.hasEffects()) {
                        Iterator e = mob.getEffects().iterator();
                        while (e.hasNext()) {
                            EffectInPlay effect = (EffectInPlay) e.next();
                            bindEffectOrCreate((CreatureInPlay) mob, effect, effects);
                        }
                    }
                }
            }
            // Every creature from the map joins the passive list, including those whose effects
            // were bound, so none of them enter init here.
            _listPassiveCreatures.addAll(mobs);
            notifyPopulationChanged();
        }
    }

    /**
     * Uses equals, so the creature binds to the object already in init rather than its own copy.
     * With no equal effect, the creature's own effect is placed at the fixed effect slot by
     * placeEffectForInit.
     */
    private void bindEffectOrCreate(CreatureInPlay mob, EffectInPlay effectToBindOrCreate, List effectsInPlay) {
        Iterator i = effectsInPlay.iterator();
        while (i.hasNext()) {
            EffectInPlay existingEffect = (EffectInPlay) i.next();

            if (effectToBindOrCreate.equals(existingEffect)) {
                lg.info("Creature " + mob.toString() + " binding to existing effect: " + existingEffect.logString());
                mob.bindEffect(existingEffect);
                return;
            }
        }
        placeEffectForInit(effectToBindOrCreate);
    }

    /**
     * Builds a creature from the template, gives it a fresh identifier, applies owner and mimic
     * data, and puts it on the passive list. It is then placed on the map when both map and
     * location are given, and put into init when active is true.
     */
    public synchronized CreatureInPlay addCreature(CreatureTemplate template, DMMapModel map, Point location, CreatureInPlay mimicMe,
                                                   boolean active, String owner) {
        CreatureInPlay mob = new CreatureInPlay(template);

        long UIN = 0;
        // Draws again while the map's creature list already contains the new creature by equals,
        // so that the creature does not duplicate one already on the map.
        do {
            // Team 1 draws from the Player range 1–99; every other team draws from the Creature
            // range 100–999.
            if (mob.getTemplate().getTeam() == 1) {
                UIN = generateUIN(GameModel.UINType.Player);
            } else {
                UIN = generateUIN(GameModel.UINType.Creature);
            }

            if (UIN > 0) {
                mob.setUIN(UIN);

            }

        } while (null != map && map.getCreatures().contains(mob));

        if (null != owner) {
            mob.setOwner(owner);
        }

        if (mimicMe != null) {
            mob.mimic(mimicMe);
        }

        _listPassiveCreatures.add(mob);
        if (null != map && null != location) {
            map.addCreature(mob, location);
        }

        // The active path goes through activateCreature, which takes the creature off the passive
        // list, rolls it into init and fires no population notification; only the passive path
        // notifies.
        if (active) {
            activateCreature(mob);
        } else {
            notifyPopulationChanged();
        }

        return mob;
    }

    public synchronized CreatureInPlay addCreature(CreatureTemplate template, DMMapModel map, Point location, CreatureInPlay mimicMe,
                                                   boolean active) {
        return addCreature(template, map, location, mimicMe, active, null);
    }

    /**
     * Adds an existing creature to the passive list as is; no identifier is drawn here.
     */
    public synchronized void addCreature(CreatureInPlay ctr) {
        _listPassiveCreatures.add(ctr);
        notifyPopulationChanged();
    }

    public synchronized void addCreatures(CreatureInPlay[] ctrs) {
        for (int i = 0; i < ctrs.length; i++) {
            _listPassiveCreatures.add(ctrs[i]);
        }
        notifyPopulationChanged();
    }

    /**
     * Only places the creature on the map; whether it is active or passive is unchanged.
     */
    public synchronized void moveCreatureToMap(CreatureInPlay mob, DMMapModel map, Point location) {
        if (map == null) {
            throw new IllegalArgumentException("null is not allowed, use moveCreatureToLimbo()");
        }

        map.addCreature(mob, location);
        notifyPopulationChanged();
    }

    public synchronized void moveCreaturesToMap(CreatureInPlay[] mobs, DMMapModel map, Point location) {
        if (map == null) {
            throw new IllegalArgumentException("null is not allowed, use moveCreatureToLimbo()");
        }

        for (CreatureInPlay mob : mobs) {
            map.addCreature(mob, location);
        }
        notifyPopulationChanged();
    }

    /**
     * putInLimbo acts on the creature itself; its place in init or on the passive list does not
     * change.
     */
    public synchronized void moveCreatureToLimbo(CreatureInPlay mob) {
        mob.putInLimbo();
        notifyPopulationChanged();
    }

    /**
     * Returns whether the creature was found. The notify flag lets callers removing several
     * creatures send one population change at the end.
     */
    public synchronized boolean removeCreature(CreatureInPlay mob, boolean notifyPopulationChanged) {
        // The turn is handed on first, through advanceInitiative(false) so nothing decays, so that
        // _current never points at a removed creature. When it is the only active creature there
        // is no one to pass to, so current becomes null.
        if (mob == _current) {
            if (getActiveCreatures().size() > 1) {
                advanceInitiative(false);
            } else {
                _current = null;
            }
        }
        boolean found = false;

        Iterator i = _mapActiveCreaturesAndEffects.keySet().iterator();
        {
            // The walk stops after the slot that held the creature, but every occurrence inside
            // that slot is removed.
            while (i.hasNext() && (!found)) {
                Object key = i.next();

                List slot = _mapActiveCreaturesAndEffects.get(key);

                Iterator j = slot.iterator();
                {
                    while (j.hasNext()) {
                        if (mob == j.next()) {
                            j.remove();

                            if (slot.isEmpty()) {
                                i.remove();
                            }

                            found = true;
                        }
                    }
                }
            }
        }

        if (!found) {
            Iterator<AbstractCreatureInPlay> i1 = _listPassiveCreatures.iterator();
            {
                while (i1.hasNext()) {
                    if (mob == i1.next()) {
                        i1.remove();
                        found = true;
                        break;
                    }
                }
            }
        }

        // Only identifiers below 100000 make a missing creature an error. For example a Temporary
        // creature with UIN 1000050 that is not found simply returns false.
        if ((!(found)) && (mob.getUIN() < 100000))
            throw new IllegalArgumentException("Creature " + mob.toString() + " not found in game, can't remove");

        if (notifyPopulationChanged) {
            notifyPopulationChanged();
        }
        return found;
    }

    /**
     * Finds the slot from the creature's own init, so that value must match the key it was placed
     * under; otherwise an IllegalStateException is thrown. The item removed is the one that
     * matches, which need not be the same object.
     */
    private CreatureInPlay pluckCreatureFromActives(CreatureInPlay creature) {
        Integer init = new Integer(creature.getInit());
        List<Object> slot = _mapActiveCreaturesAndEffects.get(init);
        if (slot == null) {
            throw new IllegalStateException("slot == null");
        }

        for (int i = 0, numCreatures = slot.size(); i < numCreatures; i++) {
            Object item = slot.get(i);

            if (item instanceof CreatureInPlay) {
                if (creature.matches((CreatureInPlay) item)) {
                    // A plucked current creature first hands the turn on. If the turn comes back
                    // to it, being the only creature, current is cleared.
                    if (creature == _current) {
                        advanceInitiative(false);
                        if (creature == _current) {
                            _current = null;
                        }
                    }
                    slot.remove(item);

                    if (slot.isEmpty()) {
                        _mapActiveCreaturesAndEffects.remove(init);
                    }

                    // Delay and ready states are released on the way out, so a creature
                    // re-entering init starts without them.
                    creature.initReleaseDelayAndReady(this);

                    return creature;
                }
            }
        }
        throw new IllegalStateException("failed to find matching creature to pluck: " + creature.getUIN());
    }

    /**
     * The creature must be on the passive list (by equals); otherwise an IllegalStateException is
     * thrown. A fresh init roll places it, and it becomes current only when no one is. When the
     * running app is the DM, the creature is also sent over its channels.
     */
    public synchronized void activateCreature(CreatureInPlay creature) {
        if (_listPassiveCreatures.remove(creature)) {
            placeCreatureForInit(creature);

            if (_current == null) {
                establishCurrentCreature();
            }
            if (Rules.getInstance().getAbstractApp() instanceof DM)
                ((DM) Rules.getInstance().getAbstractApp()).accessChannels().sendCreature(creature);
        } else {
            throw new IllegalStateException("Attempt to activate unknown creature prevented.");
        }
    }

    /**
     * Inserted at the front of the passive list, so the most recently deactivated creature is
     * listed first.
     */
    public synchronized void deactivateCreature(CreatureInPlay creature) {
        pluckCreatureFromActives(creature);
        _listPassiveCreatures.add(0, creature);
        if (Rules.getInstance().getAbstractApp() instanceof DM)
            ((DM) Rules.getInstance().getAbstractApp()).accessChannels().sendCreature(creature);
    }

    /**
     * A slot holds at least one item from the moment it is created; an existing key is an error,
     * not a merge.
     */
    private void addActiveToNewSlot(Integer init, Object active) {
        if (_mapActiveCreaturesAndEffects.containsKey(init)) {
            throw new IllegalArgumentException("slot at " + init + " already exists");
        }

        ArrayList slot = new ArrayList(2);
        slot.add(active);
        _mapActiveCreaturesAndEffects.put(init, slot);
    }

    /**
     * Effects entering this way always go to the fixed key 1270, in a new slot or at the end of
     * the existing one.
     */
    private void placeEffectForInit(EffectInPlay effect) {
        lg.debug("Placing effect into init: " + effect.logString());
        Integer init = new Integer(1270);
        List slot = _mapActiveCreaturesAndEffects.get(init);

        if (slot == null) {
            addActiveToNewSlot(init, effect);
        } else {
            insertActiveToSlot(slot, effect);
        }
    }

    /**
     * The key is read back from getInit after setInit, so the slot always matches what
     * pluckCreatureFromActives will look up later.
     */
    private void placeCreatureForInit(CreatureInPlay creature, int totalInit) {
        creature.setInit(totalInit);

        Integer init = new Integer(creature.getInit());
        lg.debug("Placing creature " + creature + " at init: " + init.toString());

        List slot = _mapActiveCreaturesAndEffects.get(init);

        if (slot == null) {
            addActiveToNewSlot(init, creature);
        } else {
            insertActiveToSlot(slot, creature);
        }
    }

    /**
     * Rolls a fresh initiative before placing, so each call can land the creature in a different
     * slot.
     */
    private void placeCreatureForInit(CreatureInPlay creature) {
        creature.rollInit();
        placeCreatureForInit(creature, creature.getInit());
    }

    public synchronized void bumpCreatureUp(CreatureInPlay mob) {
        System.err.println("up");
    }

    /**
     * Moves the creature directly ahead of the current one in the current's slot and gives it the
     * turn. Example: current X in slot 15 [X, Y]; making Z (init 8) current delays X, sets Z's
     * override to 8 and its init to 15, and leaves the slot as [Z, X, Y].
     */
    public synchronized void makeCreatureCurrent(CreatureInPlay creature) {
        if (creature != _current) {
            if (_current != null) {
                // The outgoing current creature is marked delayed before the pluck, so it keeps a
                // claim to act later this round.
                _current.initDelay(this);
            }

            pluckCreatureFromActives(creature);

            Integer init = new Integer(_current.getInit());
            List slot = _mapActiveCreaturesAndEffects.get(init);
            if (slot == null) {
                throw new IllegalStateException("slot == null");
            }

            for (int i = 0, numCreatures = slot.size(); i < numCreatures; i++) {
                Object item = slot.get(i);

                if (item == _current) {
                    creature.setInitOverride(creature.getInit());
                    creature.setInit(init);

                    slot.add(i, creature);
                    _current = creature;
                    notifyActivesChanged();
                    return;
                }
            }
            throw new IllegalStateException("Failed to find current creature");
        }
    }

    /**
     * Swaps the creature one step later in turn order. With slots in key order P:[A, B], Q:[C],
     * bumping A gives P:[B, A]. Bumping A again gives P:[B], Q:[C, A], with A's init set to Q. A
     * creature last in the final slot wraps to index 0 of the first slot. The current creature
     * cannot be bumped.
     */
    public synchronized void bumpCreatureDown(CreatureInPlay mob) {
        if (mob == _current) {
            throw new IllegalArgumentException("Current creature can't be bumped");
        }

        Integer key = null;
        List slot = null;
        boolean found = false;
        Iterator i = _mapActiveCreaturesAndEffects.keySet().iterator();
        {
            while (i.hasNext() && (!found)) {
                key = (Integer) i.next();

                slot = _mapActiveCreaturesAndEffects.get(key);

                Iterator j = slot.iterator();
                {
                    while (j.hasNext()) {
                        if (j.next() == mob) {
                            found = true;
                            break;
                        }
                    }
                }
            }
        }

        if (!(found)) {
            throw new IllegalArgumentException("Creature not in actives");
        }

        int indexInSlot = slot.indexOf(mob);
        // Not last in its slot: it changes places with the next item in the same slot.
        if (indexInSlot < (slot.size() - 1)) {
            slot.remove(indexInSlot);

            if (slot.isEmpty()) {
                i.remove();
            }

            slot.add(indexInSlot + 1, mob);
            notifyActivesChanged();
        } else if (i.hasNext()) {
            slot.remove(indexInSlot);

            if (slot.isEmpty()) {
                i.remove();
            }
            key = (Integer) i.next();

            slot = _mapActiveCreaturesAndEffects.get(key);

            slot.add(1, mob);
            mob.setInit(key);
            notifyActivesChanged();
        } else {
            slot.remove(indexInSlot);

            if (slot.isEmpty()) {
                i.remove();
            }
            key = _mapActiveCreaturesAndEffects.firstKey();

            mob.setInit(key);

            slot = (List) _mapActiveCreaturesAndEffects.get(key);

            slot.add(0, mob);
            notifyActivesChanged();
        }
    }

    /**
     * The flag brackets the notification so decayAllEffects ignores calls made by listeners while
     * the round change is being announced.
     */
    private void bumpRound() {
        _isBumpRoundCascading = true;
        notifyGameRoundChanged();
        _isBumpRoundCascading = false;
    }

    /**
     * Zero and negative values are ignored. Both counters move together, and no listener is
     * notified.
     */
    public void increaseRoundCounter(int value) {
        if (value > 0) {
            _roundOfCombat += value;
            _roundOfSession += value;
        }
    }

    /**
     * Clears movement for active and passive creatures alike.
     */
    public final synchronized void clearCreatureMovement() {
        Iterator i = getAllCreatures().iterator();
        {
            while (i.hasNext()) {
                AbstractCreatureInPlay creature = (AbstractCreatureInPlay) i.next();
                creature.setMovement(null);
            }
        }
    }

    /**
     * Passes the turn to the next creature in order and returns it, or null if none. With
     * advanceGameTime true, effects passed over decay one round and are removed on expiry, and
     * running off the end of the order closes the round. With false, nothing decays and no round
     * passes.
     */
    public synchronized CreatureInPlay advanceInitiative(boolean advanceGameTime) {
        {
            // Every creature, active or passive, that is neither delaying nor readied has its
            // movement cleared; delayed and readied creatures keep theirs.
            Iterator i = getAllCreatures().iterator();
            while (i.hasNext()) {
                CreatureInPlay creature = (CreatureInPlay) i.next();
                if (creature.initNeitherDelayNorReady()) {
                    creature.setMovement(null);
                }
            }
        }

        // With no current creature there is no one to advance from, so the whole table ages one
        // round at once and null is returned.
        if ((_current == null) && advanceGameTime) {
            if (decayAllEffects(1)) {
                notifyPopulationChanged();
            }
            lg.info("Empty round passed");
            bumpRound();
            return null;
        }

        Iterator iSlots = _mapActiveCreaturesAndEffects.keySet().iterator();

        Integer currentKey = new Integer(_current.getInit());
        Integer key = null;
        // Stepping the key iterator up to the current creature's key leaves it positioned so the
        // later loops continue with the following slots.
        while (!(currentKey.equals(key))) {
            if (iSlots.hasNext()) {
                key = (Integer) iSlots.next();
            } else {
                throw new IllegalStateException("Current creature's init not a valid slot");
            }
        }

        List slot = _mapActiveCreaturesAndEffects.get(key);

        int spot = slot.indexOf(_current);

        int slotSize = slot.size();
        // Items after the current creature in its own slot are scanned first. The first creature
        // found takes the turn; effects passed before it decay.
        for (int i = spot + 1; i < slotSize; i++) {
            Object item = slot.get(i);

            if (item instanceof CreatureInPlay) {
                _current = (CreatureInPlay) item;

                if (_current.initNeitherDelayNorReady()) {
                    _current.setMovement(null);
                }
                notifyActivesChanged();
                return _current;
            }

            if (advanceGameTime) {
                boolean expired = false;
                if (item instanceof EffectInPlay) {
                    EffectInPlay effect = (EffectInPlay) item;
                    effect.decay(this, 1);
                    expired = effect.isExpired();
                } else if (item instanceof AppliedFeatureBehavior) {
                    AppliedFeatureBehavior featureEffect = (AppliedFeatureBehavior) item;
                    expired = appliedFeatureEffectManager.decayAppliedFeatureEffect(featureEffect, 1);
                }

                // An expired item is removed in place, so the index and size are wound back to
                // revisit the item that shifted into its position.
                if (expired) {
                    slot.remove(i);
                    i--;
                    slotSize--;
                }
            }
        }
        if (slot.isEmpty()) {
            _mapActiveCreaturesAndEffects.remove(key);
        }

        // Later slots are tried in order. Each failed selectCurrent has already decayed and pruned
        // that slot's effects.
        while (iSlots.hasNext()) {
            if (selectCurrent((List) (_mapActiveCreaturesAndEffects.get(iSlots.next())), iSlots, advanceGameTime)) {
                notifyActivesChanged();
                return _current;
            }

        }

        // The order has run out, which ends the round. Round-end delayed behaviors run before
        // listeners hear of the new round, and round-start behaviors are collected only
        // afterwards.
        if (advanceGameTime) {
            appliedFeatureEffectManager.decayOnEquipAppliedFeatures(1);
            appliedFeatureEffectManager.runDelayed(TriggerDelayType.ROUND_END);
            bumpRound();
            appliedFeatureEffectManager.collectAndRunOnRoundStart();
        }

        // Wraps to the first slot. Effects in slots before the old current's slot decay here, at
        // the start of the new round.
        iSlots = _mapActiveCreaturesAndEffects.keySet().iterator();

        while (iSlots.hasNext()) {
            if (selectCurrent(_mapActiveCreaturesAndEffects.get(iSlots.next()), iSlots, advanceGameTime)) {
                notifyActivesChanged();
                return _current;
            }

        }

        // Each failed selectCurrent sets current to null, so reaching here with none means no
        // creature is left anywhere in the order.
        if (_current == null) {
            lg.info("No creature available to be current");
            return null;
        } else {
            throw new IllegalStateException("Unexpected end of advanceInitiative()");
        }
    }

    /**
     * Returns true once a creature in the slot becomes current, decaying (when asked) and pruning
     * the effects met before it. The caller's key iterator is passed in so an emptied slot can be
     * dropped through it; removing the key through the map itself would break the caller's
     * iteration.
     */
    private boolean selectCurrent(List slot, Iterator iter, boolean advanceGameTime) {
        Iterator i = slot.iterator();

        while (i.hasNext()) {
            Object item = i.next();

            if (item instanceof CreatureInPlay) {
                _current = (CreatureInPlay) item;
                if (_current.initNeitherDelayNorReady()) {
                    _current.setMovement(null);
                }
                return true;

            }

            if (advanceGameTime) {
                if (item instanceof EffectInPlay) {
                    EffectInPlay effect = (EffectInPlay) item;
                    effect.decay(this, 1);

                    if (effect.isExpired()) {
                        i.remove();
                    }
                }

                if (item instanceof AppliedFeatureBehavior) {
                    AppliedFeatureBehavior appliedFeatureBehavior = (AppliedFeatureBehavior) item;
                    boolean expire = appliedFeatureEffectManager.decayAppliedFeatureEffect(appliedFeatureBehavior, 1);
                    if (expire) {
                        i.remove();
                    }
                }
            }

        }

        if (slot.isEmpty()) {
            iter.remove();
        }

        // A slot with no creature leaves no current, which lets the caller tell "nothing found"
        // apart from a selection.
        _current = null;

        return false;
    }

    /**
     * Releases delay and ready states on every creature, passive ones included.
     */
    private void removeInitRelatedEffects() {
        Iterator i = getAllCreatures().iterator();
        {
            while (i.hasNext()) {
                CreatureInPlay creature = (CreatureInPlay) i.next();
                creature.initReleaseDelayAndReady(this);
            }
        }
    }

    /**
     * Re-rolls initiative for every active creature, keeping effects at their current keys. The
     * combat round is set back to 1 and the first creature in the new order becomes current.
     */
    public synchronized void resetInitiative() {
        lg.info(" ===resetInitiative()===");
        removeInitRelatedEffects();

        // A snapshot of the active creatures is taken before the slots are stripped, so they can
        // be placed again afterwards.
        List actives = getActiveCreatures();

        Iterator iSlots = _mapActiveCreaturesAndEffects.keySet().iterator();

        while (iSlots.hasNext()) {
            List slot = _mapActiveCreaturesAndEffects.get(iSlots.next());

            Iterator iElements = slot.iterator();

            while (iElements.hasNext()) {
                Object item = iElements.next();

                if (item instanceof CreatureInPlay) {
                    CreatureInPlay creature = (CreatureInPlay) item;

                    creature.initReleaseDelayAndReady(this);

                    iElements.remove();
                }
            }

            if (slot.isEmpty()) {
                iSlots.remove();
            }
        }

        Iterator i = actives.iterator();
        {
            while (i.hasNext()) {
                CreatureInPlay mob = (CreatureInPlay) i.next();
                placeCreatureForInit(mob);
            }
        }

        // Compares the count after re-placement; a mismatch is only logged, and the reset carries
        // on.
        if (actives.size() != getActiveCreatures().size()) {
            lg.error("At least 1 active creature was lost in resetInitiative()");
        }

        _roundOfCombat = 1;

        _current = null;
        establishCurrentCreature();
    }

    /**
     * Makes the first creature in key order current. Effects passed on the way decay one round and
     * are removed if expired, so calling this also ages effects placed ahead of that creature.
     * Callers clear _current first, so with no creature anywhere it stays null.
     */
    private void establishCurrentCreature() {
        Iterator iSlots = _mapActiveCreaturesAndEffects.keySet().iterator();
        while (iSlots.hasNext()) {
            List slot = _mapActiveCreaturesAndEffects.get(iSlots.next());
            Iterator iSpots = slot.iterator();
            while (iSpots.hasNext()) {
                Object item = iSpots.next();
                if (item instanceof CreatureInPlay) {
                    _current = (CreatureInPlay) item;
                    lg.info("Current Creature: " + _current);
                    return;
                }

                if (item instanceof GenericEffectModel) {
                    EffectInPlay effect = (EffectInPlay) item;
                    effect.decay(this, 1);

                    if (effect.isExpired()) {
                        iSpots.remove();
                    }

                    if (slot.isEmpty()) {
                        iSlots.remove();
                    }
                }

                if (item instanceof AppliedFeatureBehavior) {
                    AppliedFeatureBehavior appliedFeatureBehavior = (AppliedFeatureBehavior) item;
                    appliedFeatureEffectManager.decayAppliedFeatureEffect(appliedFeatureBehavior, 1);

                    if (appliedFeatureBehavior.isExpired()) {
                        iSpots.remove();
                    }

                    if (slot.isEmpty()) {
                        iSlots.remove();
                    }
                }
            }
        }
        lg.info("Current Creature: " + _current);
    }

    public synchronized boolean isCreatureUp(CreatureInPlay creature) {
        return creature == _current;
    }

    /**
     * Collects EffectInPlay items in turn order; feature behaviors are left out.
     */
    public synchronized ArrayList<EffectInPlay> accessEffects() {
        ArrayList<EffectInPlay> effects = new ArrayList<>();
        Iterator iterInits = _mapActiveCreaturesAndEffects.values().iterator();
        {
            while (iterInits.hasNext()) {
                Iterator iterSlot = ((List) iterInits.next()).iterator();
                {
                    while (iterSlot.hasNext()) {
                        Object active = iterSlot.next();

                        if (active instanceof EffectInPlay) {
                            effects.add((EffectInPlay) active);
                        }
                    }
                }
            }
        }
        return effects;
    }

    @Override
    public synchronized List<AppliedFeatureBehavior> accessAppliedFeatureEffects() {
        List<AppliedFeatureBehavior> effects = new ArrayList<>();
        Iterator iterInits = _mapActiveCreaturesAndEffects.values().iterator();
        {
            while (iterInits.hasNext()) {
                Iterator iterSlot = ((List) iterInits.next()).iterator();
                {
                    while (iterSlot.hasNext()) {
                        Object active = iterSlot.next();

                        if (active instanceof AppliedFeatureBehavior) {
                            effects.add((AppliedFeatureBehavior) active);
                        }
                    }
                }
            }
        }
        return effects;
    }

    /**
     * Returns the first feature behavior in turn order whose feature behavior id equals id, or
     * null when none matches.
     */
    @Override
    public AppliedFeatureBehavior accessAppliedFeatureByInProgressId(String id) {
        return accessAppliedFeatureEffects().stream().filter(appliedFeatureBehavior -> appliedFeatureBehavior.getFeatureBehaviorId().equals(id)).findFirst().orElse(null);
    }

    /**
     * With no current creature the effect goes at the end of slot 0. Otherwise it goes just ahead
     * of the current creature, e.g. [X, Y] with X current becomes [E, X, Y], so it is passed, and
     * decayed when game time advances, each time the turn comes back to X.
     */
    public synchronized void addEffect(Object effect) {
        if (_current == null) {
            Integer key = new Integer(0);

            List slot = _mapActiveCreaturesAndEffects.get(key);

            if (slot == null) {
                slot = new ArrayList(1);
                _mapActiveCreaturesAndEffects.put(key, slot);
            }
            slot.add(effect);
        } else {
            Integer key = new Integer(_current.getInit());

            if (!(_mapActiveCreaturesAndEffects.containsKey(key))) {
                throw new IllegalArgumentException("Creature is at an invalid init slot");
            }

            List slot = _mapActiveCreaturesAndEffects.get(key);

            int spot = slot.indexOf(_current);
            if (spot < 0) {
                throw new IllegalArgumentException("Creature is AWOL from its init slot");
            }

            slot.add(spot, effect);
        }

        notifyActivesChanged();
    }

    /**
     * Any failure, in cancel or in removal, is logged and swallowed; population listeners are
     * notified either way.
     */
    public synchronized void cancelEffect(EffectInPlay effect) {
        try {
            effect.cancel(this);
            removeEffect(effect);
        } catch (Exception e) {
            GameModel.lg.error("Failed to cancel effect " + effect.getName());
        }
        notifyPopulationChanged();
    }

    /**
     * Mirrors cancelEffect for feature behaviors: a failure is logged under the behavior's name,
     * and the population notification still fires.
     */
    public synchronized void cancelAppliedFeatureEffect(AppliedFeatureBehavior effect) {
        try {
            appliedFeatureEffectManager.cancelAppliedFeatureEffect(effect);
            removeAppliedFeatureEffect(effect);
        } catch (Exception e) {
            GameModel.lg.error("Failed to cancel feature effect " + effect.getFeatureBehaviorInProgress().getName());
        }
        notifyPopulationChanged();
    }

    public synchronized boolean isCreatureActive(CreatureInPlay mob) {
        return getActiveCreatures().contains(mob);
    }

    public synchronized boolean isCreaturePassive(CreatureInPlay creature) {
        return _listPassiveCreatures.contains(creature);
    }

    /**
     * Flattens every slot in turn order and rotates it so the current creature leads, with a
     * TopOfTheOrderMarker where the order wraps. Example: [A, E, B, C] with B current gives [B, C,
     * marker, A, E]; with A current it gives [marker, A, E, B, C]. With no current creature in the
     * list, it is returned unrotated and without a marker.
     */
    @Override
    public synchronized ArrayList getActives() {
        ArrayList actives = new ArrayList();
        Iterator iterInits = _mapActiveCreaturesAndEffects.values().iterator();
        {
            while (iterInits.hasNext()) {
                Iterator iterSlot = ((List) iterInits.next()).iterator();
                {
                    while (iterSlot.hasNext()) {
                        actives.add(iterSlot.next());
                    }
                }
            }
        }

        int numActives = actives.size();
        if (numActives == 0) {
            return actives;
        }

        // One extra slot of capacity leaves room for the marker.
        ArrayList arranged = new ArrayList(numActives + 1);

        int currentIndex = actives.indexOf(_current);

        if (currentIndex < 0) {
            arranged.addAll(actives);
        } else {
            if (currentIndex == 0) {
                arranged.add(new TopOfTheOrderMarker());
            }

            arranged.addAll(actives.subList(currentIndex, numActives));

            if (currentIndex != 0) {
                arranged.add(new TopOfTheOrderMarker());
                arranged.addAll(actives.subList(0, currentIndex));
            }
        }
        return arranged;
    }

    @Override
    public String accessGameSystem() {
        return _gameSystem;
    }

    @Override
    public void setGameSystem(String rules) {
        _gameSystem = rules;
    }

    /**
     * Returns the live passive list, not a copy, so callers' changes affect the model directly.
     */
    @Override
    public synchronized ArrayList getPassives() {
        return _listPassiveCreatures;
    }

    @Override
    public synchronized GenericCreatureModel accessCurrentCreature() {
        return _isInInit ? _current : null;
    }

    /**
     * Clears creatures, the current pointer and both counters. Map memory, reserved identifiers
     * and listeners are kept.
     */
    public synchronized void reset() {
        _mapActiveCreaturesAndEffects.clear();
        _listPassiveCreatures.clear();
        _current = null;
        _roundOfCombat = 0;
        _roundOfSession = 0;
        notifyPopulationChanged();
    }

    @Override
    public synchronized short accessCurrentRound() {
        return _roundOfCombat;
    }

    /**
     * Each creature is checked and then put into limbo; a failure is printed and the loop goes on
     * to the next one. Every remembered map then converts its legacy fog of war before running its
     * own check.
     */
    public synchronized void sanityCheck(DM dm, BlockerView blocker) {
        Iterator i = getAllCreatures().iterator();
        while (i.hasNext()) {
            CreatureInPlay mob = (CreatureInPlay) i.next();
            try {
                mob.sanityCheck(dm);
                mob.putInLimbo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        i = _mapMemory.getMaps().iterator();
        while (i.hasNext()) {
            DMMapModel map = (DMMapModel) i.next();
            map.handleLegacyFogOfWar(dm, blocker);
            map.sanityCheck(dm, blocker);
        }
    }

    /**
     * Encodes to a temp file first and copies it over file only on success. A failed or
     * out-of-memory encode therefore leaves the previous save intact. The version is stamped
     * before encoding, so the file records the running version. If no temp file can be made, it
     * encodes straight into file. A failed encode or copy is thrown as an IOException once the temp
     * file is removed.
     */
    public synchronized void saveGame(File file) throws IOException {
        _version = D20.VERSION;
        _mapMemory.accessCurrentMap();

        // Start time for the duration that recordTimeDelta logs once the save ends, whether it
        // succeeded or failed.
        long time = System.currentTimeMillis();
        File tempFile;
        Throwable failure = null;
        try {
            tempFile = File.createTempFile("d20ProGameState", ".tmp");
        } catch (Exception e) {
            lg.warn("Failed to create temp file", e);
            tempFile = null;
        }
        if (null != tempFile) {
            boolean success = false;

            try {
                XMLUtil.encode(this, tempFile);
                success = true;
            } catch (Exception e) {
                if (Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
                    lg.error("Failed to encode GameModel", e);
                } else {
                    lg.error("Failed to encode GameModel", e);
                }
                failure = e;
            } catch (OutOfMemoryError oome) {
                lg.warn("Unable to save due to out of memory. Game state not saved to avoid corrupting file.");
                failure = oome;
            }
            if (success) {
                try {
                    FileLibrary.copyFile(tempFile, file);
                    success = true;
                } catch (Exception e) {
                    lg.error("Failed to copy: " + tempFile.getAbsolutePath() + " to: " + file.getAbsolutePath());
                    failure = e;
                }
            }
            // The temp file is deleted whether encoding and copying succeeded or not.
            tempFile.delete();
        } else {
            lg.warn("Saving directly to: " + file.getAbsolutePath());
            try {
                XMLUtil.encode(this, file);
            } catch (Throwable t) {
                GameModel.lg.error("Failed to encode GameModel", t);
                failure = t;
            }
        }
        D20LF.recordTimeDelta(getClass(), " saved in ", time);
        if (failure != null)
            throw new IOException("Failed to save the game to: " + file.getAbsolutePath(), failure);
    }

    /**
     * Gives each slot a new list, but the creatures and effects in it are the same objects.
     * Reordering the copy leaves the model alone, while changing a creature inside it changes the
     * model's creature. Insertion order does not affect the copy's key order, which the comparator
     * alone sets.
     */
    public synchronized TreeMap copyActiveMap() {
        TreeMap copy = buildActiveMap();

        ArrayList keys = new ArrayList(_mapActiveCreaturesAndEffects.keySet());

        Collections.reverse(keys);

        Iterator i = keys.iterator();
        {
            while (i.hasNext()) {
                Integer key = (Integer) i.next();
                ArrayList copySlot = new ArrayList();
                copy.put(key, copySlot);

                List slot = _mapActiveCreaturesAndEffects.get(key);

                Iterator j = slot.iterator();
                {
                    while (j.hasNext()) {
                        copySlot.add(j.next());
                    }
                }
            }
        }
        return copy;
    }

    /**
     * Replaces the whole active map and picks the first creature as current. Effects ahead of that
     * creature decay one round in the process.
     */
    public synchronized void assignActiveMap(TreeMap map) {
        _mapActiveCreaturesAndEffects = map;
        _current = null;

        establishCurrentCreature();

        notifyActivesChanged();
    }

    public synchronized OpenMapMemory getMapMemory() {
        return _mapMemory;
    }

    @Deprecated
    public void setMapMemory(OpenMapMemory memory) {
        _mapMemory = memory;
    }

    /**
     * The list is created on first use, so listeners can be added after deserialization has left
     * the transient field null. The same listener can be added more than once.
     */
    public void addEffectChangedListener(EffectChangedListener listener) {

        if (_listenersEffect == null) {
            _listenersEffect = new ArrayList<>();
        }
        _listenersEffect.add(listener);
    }

    public synchronized void notifyEffectElapsed(EffectInPlay effect) {
        if (_listenersEffect != null) {

            for (EffectChangedListener listener : _listenersEffect)
                listener.recognizeEffectElapsed(effect);

        }
    }

    /**
     * Dropping the list silences notifyEffectElapsed, though a later addEffectChangedListener
     * starts a new one.
     */
    public synchronized void dispose() {
        _listenersEffect = null;
    }

    public String getVersion() {
        return _version;
    }

    @Deprecated
    public void setVersion(String version) {
        _version = version;
    }

    /**
     * Returns the live map, not a copy; changes made through it fire no notifications and do not
     * move the current pointer.
     */
    @Deprecated
    public TreeMap getActiveMap() {
        return _mapActiveCreaturesAndEffects;
    }

    /**
     * A null map is replaced with a fresh empty one built with the same comparator, so later
     * lookups never see a null map.
     */
    @Deprecated
    public void setActiveMap(TreeMap map) {
        if (map != null) {
            _mapActiveCreaturesAndEffects = map;
        } else {
            _mapActiveCreaturesAndEffects = buildActiveMap();
        }
    }

    @Deprecated
    public ArrayList getPassiveList() {
        return _listPassiveCreatures;
    }

    @Deprecated
    public void setPassiveList(ArrayList list) {
        _listPassiveCreatures = list;
    }

    @Deprecated
    public CreatureInPlay getCurrentCreature() {
        return _current;
    }

    @Deprecated
    public void setCurrentCreature(CreatureInPlay current) {
        _current = current;
    }

    @Deprecated
    public short getRoundOfCombat() {
        return _roundOfCombat;
    }

    @Deprecated
    public void setRoundOfCombat(short round) {
        _roundOfCombat = round;
    }

    @Deprecated
    public int getRoundOfSession() {
        return _roundOfSession;
    }

    @Deprecated
    public void setRoundOfSession(int round) {
        _roundOfSession = round;
    }
}
