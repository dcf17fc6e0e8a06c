/*
 * Keeps a creature's movement speeds as a map from speed type to value, seeded with Normal at 6,
 * plus the type it moves with now. introduceSpeed adds or overwrites any type, while assignSpeed
 * and accessSpeed throw UnknownSpeedException for a type not in the map. The legacy pair reads and
 * writes the Normal entry. getCurrentSpeedType falls back to getDefaultType whenever the stored
 * type is missing from the map.
 */
package com.calsatro.d20.common.creature;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class CreatureSpeeds implements Serializable {
	public static final int DEFAULT_SPEED = 6;

	/**
	 * The constructor builds a LinkedHashMap, so insertion order decides which speed
	 * getDefaultType picks when Normal is missing.
	 */
	private Map<String, Integer> _mapSpeed;

	/**
	 * The speed the creature moves with now, one of the types in the map.
	 */
	private String _currentSpeedType;

	/**
	 * Transient, so it is null after deserialization until the template sets itself again.
	 */
	private transient CreatureTemplate _owner;

	public static class UnknownSpeedException extends Exception {
		public UnknownSpeedException(String speedType) {
			super("Failed to recognize speedType: " + speedType);
		}
	}


	public CreatureSpeeds() {
		_mapSpeed = new LinkedHashMap<String, Integer>();
		
		_mapSpeed.put(SpeedTypes.NORMAL, new Integer(DEFAULT_SPEED));
		_currentSpeedType = SpeedTypes.NORMAL;
	}

	public CreatureSpeeds(CreatureTemplate owner) {
		this();
		_owner = owner;
	}

	public CreatureTemplate getOwner() {
		return _owner;
	}

	public void setOwner(CreatureTemplate owner) {
		_owner = owner;
	}

	/**
	 * Normal when the creature has it, else the first speed it has.
	 */
	public String getDefaultType() {
		// The empty check keeps iterator().next() from throwing NoSuchElementException; an empty
		// map still answers Normal.
		if (_mapSpeed.containsKey(SpeedTypes.NORMAL) || _mapSpeed.isEmpty())
			return SpeedTypes.NORMAL;
		return _mapSpeed.keySet().iterator().next();
	}

	/**
	 * A current type the creature no longer has falls back to the default type.
	 */
	public String getCurrentSpeedType() {
		if (null == _currentSpeedType || !_mapSpeed.containsKey(_currentSpeedType))
			return getDefaultType();
		return _currentSpeedType;
	}

	public void assignCurrentSpeedType(String type) {
		// Stored unchecked; getCurrentSpeedType masks a type the map lacks.
		_currentSpeedType = type;
	}
	
	
	//Legacy
	public void assignLegacySpeed(int speed) {
		introduceSpeed(SpeedTypes.NORMAL, speed);
	}
	
	//Legacy
	public int accessLegacySpeed() {
		try {
			return accessSpeed(SpeedTypes.NORMAL);
		} catch (UnknownSpeedException use) {
			// A creature without a Normal entry reads as DEFAULT_SPEED, 6.
			return DEFAULT_SPEED;
		}
	}
	
	
	public void introduceSpeed(String type, int speed) {
		// No membership check, so a new type is added and an existing one is overwritten.
		_mapSpeed.put(type, new Integer(speed));
	}
	
	public void assignSpeed(String type, int speed) throws UnknownSpeedException {
		// Unlike introduceSpeed, this only changes a type that is already present.
		if(!_mapSpeed.containsKey(type))
			throw new UnknownSpeedException(type);
		
		introduceSpeed(type, speed);
	}
	
	public int accessSpeed(String type) throws UnknownSpeedException {
		Integer speed = _mapSpeed.get(type);
		if(null != speed)
			return speed.intValue();
		
		throw new UnknownSpeedException(type);
	}

	public static class SpeedTypes {
		public static final String NORMAL = "Normal";
		public static final String FLY = "Fly";
		public static final String BURROW = "Burrow";
		public static final String SWIN = "Swim";
		public static final String CLIMB = "Climb";
	}

	public int getSpeed(String type) {
		return  _mapSpeed.get(type).intValue();
	}

	public Map<String, Integer> getMapSpeed() {
		return  _mapSpeed;
	}

	@Deprecated
	public void setMapSpeed(Map<String, Integer> mapSpeed) {
		 _mapSpeed=mapSpeed;
		
	}

	public static int feetToSquares(int feet) {
		// Integer division truncates toward zero: 30 feet gives 6 squares, 33 gives 6, 4 gives 0.
		return feet/5;
	}


}
