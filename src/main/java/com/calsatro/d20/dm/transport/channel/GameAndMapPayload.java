/*
 * Bundles a game model and a set of maps keyed by UIN for sending to one player, with a MapAccess
 * whose lookups read that map table. acquire stores the game and maps by reference inside a
 * blocking Swing-thread task, then, back on the caller's thread, computes trivial shadows for each
 * stored map from that player's point of view and stores them in the MapAccess. The peek methods
 * expose the stored state directly. acquireCreature separately deep-copies a single creature
 * through serialization on the Swing thread.
 */
package com.calsatro.d20.dm.transport.channel;

import com.evrenix.common.ObjectCommon;
import com.evrenix.common.util.HandleOptional;
import com.evrenix.jfx.thread.ElapsedTime;
import com.evrenix.jfx.thread.SafeRunnable;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.geometry.ShadowCaster;
import com.calsatro.d20.common.geometry.ShadowRepair;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.MapAccess;
import com.calsatro.lf.SwingSafe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.apache.log4j.Logger;

public final class GameAndMapPayload {
    private static final Logger lg = Logger.getLogger(GameAndMapPayload.class);

    private GameModel _gameDM;

    private Long _mapUIN;

    private Map<Long, DMMapModel> _maps;


    private MapAccess _access;

    /**
     * Same as the full acquire, but with no game model, so peekGame returns null.
     */
    static GameAndMapPayload acquire(Long mapUIN, List<DMMapModel> maps, String pcUsername, ShadowRepair repair) {
        return acquire(null, mapUIN, maps, pcUsername,  repair);
    }

    static GameAndMapPayload acquire(GameModel gameDM, Long mapUIN, List<DMMapModel> openMaps, String pcUsername, ShadowRepair repair) {
        GameAndMapPayload payload = new GameAndMapPayload(mapUIN, repair);
        payload.acquireHelper(gameDM, openMaps, pcUsername,  repair);
        return payload;
    }

    /**
     * The MapAccess lookup reads _maps at call time, so maps added later by acquireHelper are
     * found. A missing UIN yields null, logged only when the verbose dispatch preference is on.
     */
    private GameAndMapPayload(Long mapUIN, ShadowRepair repair) {
        _mapUIN = mapUIN;
        _gameDM = null;
        _maps = new HashMap<>();
        _access = new MapAccess(uin -> {
			final DMMapModel map = _maps.get(uin);
			if (null == map && Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
				lg.warn("no Map found for UIN: " + uin);
			}

			return map;
        }, repair);
    }

    GameModel peekGame() {
        return _gameDM;
    }

    public void pokeGame( final GameModel game ) {
        _gameDM = game;
    }

    Map<Long, DMMapModel> peekMaps() {
        return _maps;
    }

    /**
     * Returns null when the MapAccess has no map for _mapUIN, since an empty Optional makes get
     * throw NoSuchElementException.
     */
    DMMapModel peekMap() {
        try {
            DMMapModel map = (DMMapModel) _access.optMap(_mapUIN).get();
            return map;
        }
        catch ( NoSuchElementException nee ) {
            return null;
        }
    }

    MapAccess peekMapAccess() {return _access;}

    private void acquireHelper(final GameModel gameDM, final List<DMMapModel> maps, String pcUsername, ShadowRepair repair) {
        // The game and maps are stored by reference on the Swing thread; shadows are computed afterwards
        class AcquireLogic extends SafeRunnable {
            @Override
            protected void safeRun() {
                ElapsedTime et = new ElapsedTime();
                try {
                    _gameDM = gameDM;
                }
                catch ( Exception e ) {
                    lg.error("Failed to clone GameModel", e);
                }
                lg.debug(et.formatElapsedMessage("Completed gameDM deep clone in: "));

                et = new ElapsedTime();
                // Maps are keyed by their own UIN, so a later map with the same UIN replaces an
                // earlier one.
                for (DMMapModel map : maps) {
                    try {
                        //Use the UIN of the original map to ensure _maps_ can always be referenced by the upstream map UIN
                        _maps.put(map.getUIN(), map);
                    }
                    catch (Exception e) {
                        lg.error("Failed to clone DMMapModel: " + map, e);
                    }
                }
                lg.debug(et.formatElapsedMessage("Completed map deep clone in: "));
            }
        }
        // runSafeWait blocks until the task has run, so _maps is filled before the shadow loop
        // below reads it.
        SwingSafe.runSafeWait(new AcquireLogic());

        ElapsedTime et = new ElapsedTime();
        for (DMMapModel map : _maps.values()) {
			// Optional.of rejects null, so a non-null pcUsername is required whenever there is at
			// least one map.
			_access.pokeShadows(map.getUIN(), ShadowCaster.computeTrivial(map, Optional.of(pcUsername), repair));
        }
        lg.debug(et.formatElapsedMessage("Computed trivial Shadows in: "));
    }

    /**
     * Deep-copies the creature on the Swing thread and waits for the result. An empty handle
     * afterward is turned into a RuntimeException, so callers never get null.
     */
    static CreatureInPlay acquireCreature( final CreatureInPlay mob ) {
        HandleOptional<CreatureInPlay> mobHandle = new HandleOptional<CreatureInPlay>();
        SwingSafe.runSafeWait( () -> mobHandle.pokeOpt(ObjectCommon.deepCloneUsingSerialization(mob))
        );

        if( mobHandle.isPresent() )
            return mobHandle.peekOpt();

        throw new RuntimeException( "Failed to clone: " + mob );
    }
}
