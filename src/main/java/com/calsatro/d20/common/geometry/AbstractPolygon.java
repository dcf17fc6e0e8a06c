/*
 * Base for named, grouped, serializable polygon regions whose subclasses compute plain and
 * expanded bounds and fill the cached bounds and picking fields. Equality and hashing use name,
 * group and the cached _bounds, so two regions with the same name and group but different cached
 * bounds are not equal.
 */
package com.calsatro.d20.common.geometry;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

public abstract class AbstractPolygon implements Serializable {
	
	protected AbstractPolygon(){
		
	}

	/**
	 * Expanded bounds includes the {@link AbstractPolygon}'s AABB, 
	 * plus half of the knot graphic, to allow selection 
	 * of knot when AABB does not actually cover it
	 */
	public abstract Rectangle2D calcExpandedBounds();

	public abstract Rectangle2D calcBounds();
	
	public int getKnotSize(){
		return _knotIconSize;
	}

	private static final long serialVersionUID = 968770497724117634L;
	
	private String _name ="Region";
	private String _group = "";
	
	protected int _knotIconSize = 10;
	protected Rectangle2D _pickingRectangle = new Rectangle2D.Double();
	protected Point2D _minExtent = new Point2D.Double();
	protected Point2D _maxExtent = new Point2D.Double();
	protected Rectangle2D _bounds = new Rectangle2D.Double();
	protected Rectangle2D _expandedBounds = new Rectangle2D.Double();

	public void setName(String name){
		_name = name;
	}
	public String getName(){
		return _name;
	}
	
	public void setGroup(String group){
		_group = group;
	}
	public String getGroup(){
		return _group;
	}
	
	@Override
	public boolean equals(Object o){
		if(o instanceof AbstractPolygon){
			AbstractPolygon p = (AbstractPolygon)o;
			
			if(!_name.equals(p._name))
				return false;
			if(!_group.equals(p._group))
				return false;
			// Compares the cached field, not calcBounds(), so the result reflects whatever a
			// subclass last stored there.
			if(!_bounds.equals(p._bounds))
				return false;
			
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
        int result;
        // Uses the same three fields as equals, combined with multiplier 31, so equal regions hash
        // alike; a null field adds 0.
        result = (_name != null ? _name.hashCode() : 0);
        result = 31 * result + (_group != null ? _group.hashCode() : 0);
        result = 31 * result + (_bounds != null ? _bounds.hashCode() : 0);
        return result;
	}

}
