/*
 * Keeps a stored reference to a DM map together with copies of its name, module name and floor,
 * weather and overlay URLs. assignMap stamps the map with the current D20 version, hands it to the
 * base class, copies those fields, and sets encryption from the map.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.D20;
import com.calsatro.storedobject.StoredObjectRef;

public final class StoredMapReference extends StoredObjectRef<DMMapModel> {

    private String _mapName;
    private String _mapModuleName;
    private String _mapFloorURL;
    private String _mapWeatherURL;
    private String _mapOverlayURL;

    /**
     * Leaves every field null until the setters or assignMap fill them.
     */
    @Deprecated
    public StoredMapReference() {

    }

    public StoredMapReference(DMMapModel map) {
        assignMap(map);
    }

    public void setMapName(String name) {
        _mapName = name;
    }


    public String getMapName() {
        return _mapName;
    }


    public void setMapModuleName(String name) {
        _mapModuleName = name;
    }


    public String getMapModuleName() {
        return _mapModuleName;
    }


    public void setMapFloorURL(String url) {
        _mapFloorURL = url;
    }


    public String getMapFloorURL() {
        return _mapFloorURL;
    }


    public void setMapWeatherURL(String url) {
        _mapWeatherURL = url;
    }


    public String getMapWeatherURL() {
        return _mapWeatherURL;
    }

    public void setMapOverlayURL(String url) {
        _mapOverlayURL = url;
    }


    public String getMapOverlayURL() {
        return _mapOverlayURL;
    }

    public void assignMap(DMMapModel map) {
        // The version is stamped before assignObject, so it is already set when the map is handed
        // over.
        map.setVersion(D20.VERSION);
        assignObject(map);
        _mapName = map.getName();
        _mapModuleName = map.getModuleName();
        _mapFloorURL = map.peekURL();
        _mapWeatherURL = map.peekWeatherURL();
        _mapOverlayURL = map.peekOverlayURL();

        try {
            // If the map's encryption check throws, the reference falls back to unencrypted.
            setEncrypted(map.shouldBeEncrypted());
        } catch (Exception ee) {
            setEncrypted(false);
        }
    }
}
