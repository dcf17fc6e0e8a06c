package com.calsatro.d20.common.geometry;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * class that holds information about segment
 * i.e. normal etc..
 */
public class Segment implements Serializable{
	
	/**
	 * midpoint of segment 
	 */
	private transient Point2D.Double _midPoint = new Point2D.Double();
	/**
	 * normals to segment
	 */
	private transient Point2D.Double _normal0= new Point2D.Double();
	/**
	 * _normal1 is always the negation of _normal0.
	 */
	private transient Point2D.Double _normal1= new Point2D.Double();
	private transient boolean _onSegment = false;
	/**
	 * Only the knots and _edgeType are serialized. Field initializers do not run on
	 * deserialization, so readObject rebuilds the transient points and type comes back 0.
	 */
	private Knot _kStart = null;
	private Knot _kEnd = null;
	/**
	 * These hold the parameters from the last intersect call with non-parallel lines. Parallel
	 * input leaves the previous values.
	 */
	private transient double _ua = 0;
	private transient double _ub = 0;	
	public transient int type = -1;
	public enum EdgeType{
		TRANSPARENT, 
		OPAQUE
	}
	private EdgeType _edgeType = EdgeType.OPAQUE;
	
	public void markSegmentActive( boolean activeState ) {		
		_kStart.makeAsPartOfSegment( activeState );
		_kEnd.makeAsPartOfSegment( activeState );
	}
	
	public boolean isSegmentActive() {
		return _kStart.isPartOfSegment() && _kEnd.isPartOfSegment();
	}
	
	public void pokeSegment( Knot start, Knot end ) {
		_kStart = start;
		_kEnd = end;		
		_kStart.segmentAssociated();
		_kEnd.segmentAssociated();
		// The normals depend on both knots. pokeStartKnot, pokeEndKnot, setSegStart and setSegEnd
		// do not recompute them, so call calcNormal afterwards.
		calcNormal();
	}
	
	public void pokeStartKnot( Knot knot ) {
		_kStart = knot;		
		_kStart.segmentAssociated();
	}
	
	public void pokeEndKnot( Knot knot ) {
		_kEnd = knot;		
		_kEnd.segmentAssociated();
	}
	
	/**
	 * Acts only on the knots passed in. The segment's own fields stay set until maskAsEmpty.
	 */
	public void disAssociate(Knot start, Knot end ) {
		start.segmentDisAssociated();
		end.segmentDisAssociated();
	}
	
	public void calcNormal() {
		
		Point2D.Double startRotated = new Point2D.Double();
		Point2D.Double endRotated = new Point2D.Double();		
		MathUtilities.rotatePoint( Math.toRadians( 90 ),
		                                       _kStart.getPoint(),
		                                       startRotated );
		MathUtilities.rotatePoint(Math.toRadians( 90 ), _kEnd.getPoint(), endRotated);
		// Start (0,0) and end (2,0) give _normal0 (0,1) and _normal1 (0,-1). A zero-length segment
		// gives NaN normals.
		MathUtilities.normalizedVector( startRotated, endRotated, _normal0 );		
		
		
		MathUtilities.normalizedVector( endRotated, startRotated, _normal1 );			
	}	
	
	public void reset() {		
		_onSegment = false;
	}
	
	private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		_midPoint = new Point2D.Double();
		_normal0 = new Point2D.Double();
		_normal1 = new Point2D.Double();
	}
	
	/**
	 * is the type opaque
	 * @return true if opaque else false
	 */
	public boolean isOpaque(){
		return this._edgeType == Segment.EdgeType.OPAQUE;
	}
	
	public void setOpaque(){
		this._edgeType = Segment.EdgeType.OPAQUE;
	}
	
	public EdgeType getEdgeType() {
		return _edgeType;
	}

	public void setEdgeType(EdgeType type) {
		this._edgeType = type;
	}
	
	public void setTransparent() {
		this._edgeType = Segment.EdgeType.TRANSPARENT;
	}
	
	/**
	 * toggle between opaque and transparent
	 */
	public void toggleOpaque(){
		if( this.isOpaque() ) {
			this.setTransparent();
		} else {
			this.setOpaque();
		}
	}
	
	/**
	 * has the point hit the segment
	 * @return true if it is anywhere on the segment
	 */
	public boolean isSegmentOn() {
		return _onSegment;
	}	
	
	/**
	 * does the segment have no knots
	 * @return true if both knots of the segment are null
	 */
	public boolean isEmpty() {		
		// Returns true only when both knots are null. Having just one null returns false.
		return _kStart == null && _kEnd == null;
	}	
	
	/**
	 * is this segment associated with the knot in question
	 * @param knotId of the knot
	 * @return true is it is a vertex of the segment
	 */
	public boolean isAssociatedWith( int knotId ) {
		// Throws if either knot is null.
		return _kStart.getId() == knotId || _kEnd.getId() == knotId;
	}
	
	/**
	 * clear the vertices so knots are no longer associated
	 */
	public void maskAsEmpty() {
		_kStart = null;
		_kEnd = null;
	}
	
	/**
	 * is the segment a hit true is hit else false
	 * @param b corresponding to hit 
	 */
	public void pokeSegmentOn( boolean b ) {
		_onSegment = b;
	}
	
	public Knot getSegStart() {
		return _kStart; 
	}
	
	public void setSegStart( Knot knot ) {
		_kStart = knot;
	}
	
	public Knot getSegEnd() {
		return _kEnd; 
	}
	
	public void setSegEnd( Knot knot ) {
		_kEnd = knot;
	}
	
	public Point2D.Double peekStartPoint() {
		return _kStart.getPoint();
	}
	
	public Point2D.Double peekEndPoint() {
		return _kEnd.getPoint();
	}
	
	/**
	 * compute an return the midpoint of the segment
	 * @return the midpoint of the segment
	 */
	public Point2D.Double peekMidPoint() {	
		// The same point object is reused, so each call overwrites the value from the previous
		// call.
		_midPoint.setLocation( ( _kStart.X() + _kEnd.X() ) / 2,
				( _kStart.Y() + _kEnd.Y() ) / 2);
		return _midPoint;
	}
	
	/**
	 * return the front facing normal
	 * @return the front facing normal
	 */
	public Point2D.Double peekNormal() {			
		// Returns the stored vector itself, so changing it changes the segment's normal.
		return _normal0;
	}
	
	public Point2D.Double peekNormal0() {			
		return _normal0;
	}
	
	public Point2D.Double peekNormal1() {			
		return _normal1;
	}
	
	/**
	 * compute and return the length of the segment
	 * @return the length of the segment
	 */
	public double computeLength() {	
		return MathUtilities.computelength( _kEnd.X() - _kStart.X(), _kEnd.Y() - _kStart.Y() );
	}
		
		
	/**
	 * @param point in question
	 * @return the distance from the point to the closest point on the segment,
	 * 0 if the point is on the segment
	 */
	public double distanceFrom( Point2D.Double point ) {
		return MathUtilities.distanceToSegment( _kStart.getPoint(), _kEnd.getPoint(), point);
	}

	
	/**
	 * This is an overload, not an override of Object.equals, so collections do not use it. A
	 * reversed segment is not equal.
	 */
	public boolean equals( Segment segment ) {		
		return segment.getSegStart().equals( _kStart ) && segment.getSegEnd().equals( _kEnd );
	}
	
	public boolean equals( Point2D start, Point2D end ) {		
		return _kStart.equals( start ) && _kEnd.equals( end );
	}

	/**
	 * tools for computing collision
	 * @param seg the segment to test against
	 * @return true if the segments intersect
	 */
	public boolean intersect(Segment seg) {		
		Point2D ap1 = seg.peekStartPoint();
		Point2D ap2 = seg.peekEndPoint();		
		
		return intersect(ap1, ap2);
	}
	
	/**
	 * return the point of intersection of 
	 * the two segments
	 * @param ap1
	 * @param ap2
	 * @return point intersection, or (0, 0) if they do not intersect
	 */
	public Point2D intersectAt(Point2D ap1, Point2D ap2) {
		
		// A real intersection at the origin cannot be told apart from a miss, so check intersect
		// first when that matters.
		Point2D at = new Point2D.Double(0, 0);
		
		boolean intersected =  intersect(ap1, ap2);
		
		if( intersected ) {
			at.setLocation(ap1.getX() + _ua * (ap2.getX() - ap1.getX()),
			                         ap1.getY() + _ua * (ap2.getY() - ap1.getY()));
		}

		return at;
	}
	
	/**
	 * Uses the same formula as MathUtilities.lineIntersectsLine, but parallel and collinear input
	 * always returns false. _ua is the fraction along ap1→ap2.
	 */
	public boolean intersect(Point2D ap1, Point2D ap2) {
				
		Point2D start = _kStart.getPoint();
		Point2D end = _kEnd.getPoint();				
		boolean collided = false;		
		double ua_t =
      (end.getX() - start.getX()) * (ap1.getY() - start.getY()) -
      (end.getY() - start.getY()) * (ap1.getX() - start.getX());
		double ub_t =
      (ap2.getX() - ap1.getX()) * (ap1.getY() - start.getY()) -
      (ap2.getY() - ap1.getY()) * (ap1.getX() - start.getX());
		double u_b =
      (end.getY() - start.getY()) * (ap2.getX() - ap1.getX()) -
      (end.getX() - start.getX()) * (ap2.getY() - ap1.getY());
		
		if( u_b != 0 ) {
	    _ua = ua_t / u_b;
	    _ub = ub_t / u_b;

	    if( 0 <= _ua && _ua <= 1 && 0 <= _ub && _ub <= 1 ) {      
	      collided = true;
	    }
    }

		return collided;
	}
	
	public void translateBy( Point2D delta ) {
		Point2D p = _kStart.getPoint();
		// Both knots move by the same delta, so the direction and the normals stay valid without
		// recomputing them.
		p.setLocation( p.getX() + delta.getX(), p.getY() + delta.getY() );
		p = _kEnd.getPoint();
		p.setLocation( p.getX() + delta.getX(), p.getY() + delta.getY() );
	}
		
	
	@Override
	public String toString() {	
		String type = "Transparent";	
		
		if(this.isOpaque()) 
			type = "Opaque";

		return "{" + _kStart + "," + _kEnd + "} N: " + _normal0 
				+ " Type: " + type;		
	}
}
