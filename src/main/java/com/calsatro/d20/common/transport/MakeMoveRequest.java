/*
 * Carries one move of a map object to a destination point, tagged with the sender's user name and
 * a random ID; every field is set in the constructor and only read afterwards.
 */
package com.calsatro.d20.common.transport;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;

import java.awt.Point;
import java.io.Serializable;
import java.util.UUID;

public class MakeMoveRequest implements Serializable {

    private static final long serialVersionUID = 4114935517513345984L;
    /**
     * The high 64 bits of a fresh random UUID; a deserialized copy keeps the stored value because
     * field initializers do not run during deserialization.
     */
    private final long _ID = UUID.randomUUID().getMostSignificantBits();
    private String _username;
    private Long _UIN;
    private Long _MapUIN;
    private Point _destination;
    private MapObjectMovementModel _movement;

    public MakeMoveRequest(Long UIN, Long MapUIN, Point destination, MapObjectMovementModel movement) {
        // Read when the request is built, not when it is sent.
        this._username = Rules.getInstance().getAbstractApp().accessUsername();
        this._UIN = UIN;
        this._MapUIN = MapUIN;
        this._destination = destination;
        this._movement = movement;
    }

    /**
     * Random, so a request sent twice is recognized as the same one.
     */
    public long getID() {
        return this._ID;
    }

    public String getUsername() {
        return this._username;
    }

    public Point getDestination() {
        return this._destination;
    }

    public MapObjectMovementModel getMovement() {
        return this._movement;
    }

    public Long getUIN() {
        return this._UIN;
    }

    public Long getMapUIN() {
        return this._MapUIN;
    }
}
