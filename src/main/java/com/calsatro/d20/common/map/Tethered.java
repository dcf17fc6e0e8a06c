package com.calsatro.d20.common.map;

/**
 * Something that follows a map object around (a light, marker, template or creature) and joins or
 * leaves the map the object is on.
 */
public interface Tethered
{
	void recognizeMobMoved( GenericMapObject mob );
	
	void attach( GenericMapModel map );
	
	void detach( GenericMapModel map );
}
