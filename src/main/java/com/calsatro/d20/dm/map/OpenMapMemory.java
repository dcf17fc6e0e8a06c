/*
 * Records which DM maps are open and which one is current, and is Serializable so it can be saved
 * with that state. recognizeMapOpen and recognizeMapClosed keep the list in step.
 * recognizeMapCurrent accepts only a map already in the list.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.D20;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.ArrayList;

public final class OpenMapMemory implements Serializable
{
	private static final long serialVersionUID = -8871372123705658041L;
	private ArrayList<DMMapModel> _maps;
	private DMMapModel _current;

	public OpenMapMemory() {
		this._maps = new ArrayList<DMMapModel>();
		this._current = null;
	}

	public boolean isEmpty()
	{
		return this._maps.isEmpty();
	}

	/**
	 * No duplicate check is made, so opening the same map twice lists it twice.
	 */
	public void recognizeMapOpen(DMMapModel map) {
		LoggingManager.info(OpenMapMemory.class, "Recognized map is open: " + map);
		_maps.add(map);
	}

	/**
	 * List.remove drops only the first equal entry and returns false if there is none, which is
	 * turned into an IllegalArgumentException.
	 */
	public void recognizeMapClosed(DMMapModel map) {
		if(!_maps.remove(map))
			throw new IllegalArgumentException(map + " cannot be closed, it is not known to be open.");

		LoggingManager.info(OpenMapMemory.class, "Recognized map is closed: " + map);
	}

	/**
	 * Membership is tested by reference with ==, not equals, so an equal but distinct map object
	 * is rejected with an IllegalArgumentException.
	 */
	public void recognizeMapCurrent(DMMapModel map) {
		LoggingManager.info(OpenMapMemory.class, "Open maps: " + ObjectLibrary.formatCollection(_maps, ", "));

		for(DMMapModel aMap:_maps) {
			if(map == aMap) {
				_current = map;
				LoggingManager.info(OpenMapMemory.class, "Recognized map as current: " + map);
				return;
			}
		}

		throw new IllegalArgumentException(map + " cannot be made current, it is not known to be open.");
	}

	public DMMapModel accessCurrentMap() {
		return _current;
	}

	/**
	 * Unlike recognizeMapCurrent, this sets the current map without checking that it is open, and
	 * null is accepted.
	 */
	public void updateCurrentMap(DMMapModel map)  {
		_current = map;
	}

	/**
	 * Returns the live list, so callers' changes alter this memory directly.
	 */
	public ArrayList<DMMapModel> getMaps() {
		return _maps;
	}

	/**
	 * Stamps every open map with the running D20.VERSION.
	 */
	public void updateVersion() {
		for (DMMapModel map : _maps) {
			map.setVersion(D20.VERSION);
		}
	}

	void reset(){
		_maps.clear();
		_current = null;
	}

	/**
	 * Replaces the list outright and keeps the caller's list object, with no checks on the current
	 * map.
	 */
	@Deprecated
	public void setMaps(ArrayList<DMMapModel> maps) {
		this._maps = maps;
	}

	@Deprecated
	public DMMapModel getCurrentMap() {
		return _current;
	}

	@Deprecated
	public void setCurrentMap(DMMapModel map) {
		this._current = map;
	}
}
