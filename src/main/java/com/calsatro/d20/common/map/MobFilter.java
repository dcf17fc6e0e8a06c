/*
 * Predicates over map objects, used to pick which ones to act on. NONE accepts every object and
 * CREATURE accepts creatures in play. The four factory methods accept an object that owns, or is
 * tethered to, one exact light or marker instance.
 */
package com.calsatro.d20.common.map;

import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.geometry.Light;

import java.util.function.Function;

public interface MobFilter extends Function<GenericMapObject, Boolean> {

    /**
     * Returns a boxed Boolean because the interface extends Function rather than Predicate.
     */
    public static final MobFilter NONE = mob -> Boolean.TRUE;
    public static final MobFilter CREATURE = mob -> mob instanceof AbstractCreatureInPlay;

    public static MobFilter ownedLight(final Light light) {
        return mob -> {
            for (Light l : mob.getLights()) {
                // Matches by identity, not equals, so an equal but distinct Light does not match;
                // an object with no lights yields FALSE.
                if (light == l) return Boolean.TRUE;
            }

            return Boolean.FALSE;
        };
    }

    public static MobFilter ownedMarker(final MapMarker marker) {
        return mob -> {
            for (MapMarker m : mob.getMarkers()) {
                // Reference comparison, as for lights.
                if (marker == m) return Boolean.TRUE;
            }

            return Boolean.FALSE;
        };
    }

    public static MobFilter tetheredMarker(final MapMarker marker) {
        return mob -> {
            for (Tethered t : mob.getTethers()) {
                // Tethers are held as Tethered values, so the marker matches only if this exact
                // instance is in the object's tether list.
                if (marker == t) return Boolean.TRUE;
            }

            return Boolean.FALSE;
        };
    }

    public static MobFilter tetheredLight(final Light light) {
        return mob -> {
            for (Tethered t : mob.getTethers()) {
                // Same identity check as for markers; an object with no tethers yields FALSE.
                if (light == t) return Boolean.TRUE;
            }

            return Boolean.FALSE;
        };
    }

}
