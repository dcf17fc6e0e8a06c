package com.calsatro.d20.common.geometry;

import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;

/**
 * Static geometry helpers. Several methods overwrite the shared points pA to pD, so calls from
 * different threads must not overlap. Callers must not pass pA to pD as arguments to these
 * methods.
 */
public class MathUtilities {

	private static final Rectangle2D rect = new Rectangle2D.Double();
	public static final Point2D.Double pA = new Point2D.Double();
	public static final Point2D.Double pB = new Point2D.Double();
	public static final Point2D.Double pC = new Point2D.Double();
	public static final Point2D.Double pD = new Point2D.Double();
	/**
	 * Tolerance for isZero and areEqual. The test is strict, so a difference of exactly 0.00001
	 * does not count as zero.
	 */
	public static final double EPSILON = 0.00001;
	
	public static boolean isZero( double value ) {		
		return Math.abs( value ) < EPSILON;
	}
	
	public static boolean areEqual( double first, double second) {
		return isZero( first - second );
	}
	
	public static boolean areEqual( Point2D.Double first, Point2D.Double second) {		
		return isZero( first.x - second.x ) && isZero( first.y - second.y );
	}
	
	//compute angle between three points who are considered
	//the leg of the angle
	public static double computeAngleWithPoints(Point2D origin,
	                                            Point2D first, Point2D second) {
		pA.setLocation(first.getX() - origin.getX(),
		                                first.getY() - origin.getY()); 		

		pB.setLocation(second.getX() - origin.getX(),
		                                 second.getY() - origin.getY());
				
		return MathUtilities.computeAngle(pA, pB);			
	}

	//compute angle between two vectors
	public static double computeAngle(Point2D vector0, Point2D vector1) {
		double dotProduct =  computeDotProduct(vector0, vector1);
		double length1 = computelength(vector0);
		double length2 = computelength(vector1);
		double denominator =  length1 * length2;
		// A zero-length vector makes the ratio 0, so the result is acos(0), which is π/2.
		double product = denominator != 0 ? dotProduct / denominator : 0;		
		product = Math.max( -1, Math.min( 1, product ) );
		double angle = Math.acos(product);		
		// Rounding can push the ratio just past ±1, so it is clamped to keep acos defined. A NaN returns 0.
		// Otherwise the angle is unsigned, in [0, π].
		if( Double.isNaN( angle ) ) {
			return 0;
		}
		return angle;				
	}
	
	//compute dot product of two vectors
	public static double computeDotProduct(Point2D vector0, Point2D vector1) {
		return vector0.getX() * vector1.getX() + vector0.getY() * vector1.getY();
	}
	
	public static double computelength( Point2D vector ) {
		return  Math.sqrt( vector.getX() * vector.getX() + vector.getY() * vector.getY() );
	}
	
	public static double computelength( double x, double y ) {
		return  Math.sqrt( x * x + y * y );
	}
	
	public static double computelengthSq( Point2D vector ) {
		return  vector.getX() * vector.getX() + vector.getY() * vector.getY();
	}
	
	public static Point2D createNormalizedVector( Point2D start, Point2D end ) {		
		// If start equals end, the length is 0 and both coordinates become NaN.
		Point2D vector = new Point2D.Double( end.getX() - start.getX(), end.getY() - start.getY() ); 
		double l = MathUtilities.computelength( vector );		
		vector.setLocation( vector.getX() / l, vector.getY() / l );			
		return vector;	
	}
	
	public static void normalizeVector( Point2D vector ) {		
		double l = MathUtilities.computelength( vector );		
		vector.setLocation( vector.getX() / l, vector.getY() / l );			
	}
	
	public static void normalizedVector( Point2D start, Point2D end, Point2D result ) {		
		result.setLocation( end.getX() - start.getX(), end.getY() - start.getY() ); 
		double l = MathUtilities.computelength( result );		
		result.setLocation( result.getX() / l, result.getY() / l );			
	}
		
	//calculate normal to segment
	public static void calcNormal(Point2D start, Point2D end, Point2D result) {
		
		// Rotating both ends by 90° about the origin rotates their difference the same way. For
		// start (0,0) and end (2,0), the normal is (0,1). This overwrites pA and pB.
		rotatePoint( Math.toRadians( 90 ),
		                       start,
		                       pA );
		rotatePoint( Math.toRadians( 90 ), end, pB );
		normalizedVector( pA, pB, result );
	}
	
	//calculate normal to segment by swapping coordinates
	public static void calcNormal2(Point2D.Double start, Point2D.Double end, Point2D.Double result) {
		
		// Same result as calcNormal without trigonometry. Math.cos of 90° in radians is about
		// 6e-17, not exactly 0.
		pA.setLocation( -start.y, start.x );		
		pB.setLocation( -end.y, end.x );
		normalizedVector( pA, pB, result );
	}

	//find the midpoint  of a segment
	public static void findMidPointOfSegment(Point2D.Double start, Point2D.Double end, Point2D.Double result) {

		result.setLocation( ( end.getX() + start.getX() ) / 2,
				( end.getY() + start.getY() ) / 2);
	}
	
	//rotates a line AB by angle around the origin
	public static void rotateLine(double angle,
	                                        Point2D start, Point2D end,
	                                        Point2D rotatedStart, Point2D rotatedEnd) {
		
		rotatePoint(angle, start, rotatedStart);
		rotatePoint(angle, end, rotatedEnd);			
	}

	//rotate point by angle around the origin
	public static void rotatePoint(double angle, Point2D point, Point2D result) {
		// Counterclockwise for positive radians with y pointing up. This appears clockwise on a
		// y-down screen.
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);

		result.setLocation( point.getX() * cos - point.getY() * sin,
		                               point.getX() * sin + point.getY() * cos);
	}

	//distance between two points
	public static double distanceBetweenTwoPoints(Point2D first, Point2D second) {
		double dx = first.getX() - second.getX();
		double dy = first.getY() - second.getY();
		// The float cast keeps only about seven significant digits, so results can differ slightly
		// from Point2D.distance.
		double distance = (float)Math.sqrt(dx * dx + dy * dy);
		return distance;
	}
	
	//which side of the segment's line the point lies on:
	//-1 for one side, 1 for the other, 0 if on the line
	public static double whichSideOfLineSegment( Segment segment, Point2D point ) {							

		Knot ks = segment.getSegStart();		
		Knot ke = segment.getSegEnd();
		Point2D start = ks.getPoint();
		Point2D end = ke.getPoint();
		return whichSideOfLine(start, end, point);
	}	
	
	//which side of the line the point lies on:
	//-1 for one side, 1 for the other, 0 if on the line
	public static int whichSideOfLine(Point2D start, Point2D end, Point2D point) {
		
		double side = 0;
		
		// Cross product of (end - start) and (point - start), compared exactly with no EPSILON.
		// For start (0,0), end (1,0) and point (0,1) it is 1.
		side = ( end.getX() - start.getX()) * ( point.getY() - start.getY()) - 
		           ( end.getY() - start.getY()) * (point.getX() - start.getX());
			
		if( side < 0 ) {
			return -1;
		} else if( side > 0) {
			return 1;
		}

		return 0;
	}	
	
	
	//returns which side of the segment the point lies on,
	//or -2 if the point lies outside the band along the segment's normal
	public static int whichSideOfSegment(Segment segment, Point2D point) {
		double side = 0;
		Point2D normal = segment.peekNormal();
		Point2D start = segment.peekStartPoint();
		Point2D end = segment.peekEndPoint();
		
		// Probes 10 units along the stored normal from each endpoint to form the two boundary
		// lines. Only the sign of each side test is used, so the length 10 just has to be nonzero.
		// This overwrites pB.
		pB.setLocation( start.getX() + 10 * normal.getX(),
		                        start.getY() + 10 * normal.getY() );
		
		int aSide = whichSideOfLine( start, pB, point );
		
		pB.setLocation( end.getX() + 10 * normal.getX(),
		                        end.getY() + 10 * normal.getY() );
		
		int bSide = whichSideOfLine( end, pB, point );

		// A point on either boundary line counts as inside the band.
		if( aSide != 1 && bSide != -1) {
			side = ( end.getX() - start.getX()) * ( point.getY() - start.getY()) - 
            ( end.getY() - start.getY()) * (point.getX() - start.getX());
			
			if( side < 0 ) {
				return -1;
			} else if( side > 0) {
				return 1;
			}
			
			return 0;
		}
		
		
		return -2;
	}
	
	
	//computes if line intersects line: 1 if the segments intersect,
	//2 if collinear, 3 if parallel, 0 otherwise
		public static int lineIntersectsLine(Point2D start, Point2D end,
		                                     Point2D ap1, Point2D ap2) {
		
		int collided = 0;
		
		// ua (ua_t / u_b) is the fraction along ap1→ap2, and ub is the fraction along start→end.
		// Both ends of each range are inclusive, so touching endpoints count as intersecting.
		double ua_t =
      (end.getX() - start.getX()) * (ap1.getY() - start.getY()) -
      (end.getY() - start.getY()) * (ap1.getX() - start.getX());
		double ub_t =
      (ap2.getX() - ap1.getX()) * (ap1.getY() - start.getY()) -
      (ap2.getY() - ap1.getY()) * (ap1.getX() - start.getX());
		double u_b =
      (end.getY() - start.getY()) * (ap2.getX() - ap1.getX()) -
      (end.getX() - start.getX()) * (ap2.getY() - ap1.getY());
		// The test is exact, so nearly parallel lines still divide by a tiny u_b.
		if( u_b != 0 ) {
	    double ua = ua_t / u_b;
	    double ub = ub_t / u_b;

	    if( 0 <= ua && ua <= 1 && 0 <= ub && ub <= 1 ) {      
	      collided = 1;
	    }
    } else {     
    	// For parallel lines, a zero numerator means ap1 lies on the line through start and end.
    	// Code 2 says only that the lines coincide, not that the segments overlap.
    	if( ua_t != 0 && ub_t != 0) {
    		collided = 3;
    	} else {
    		collided = 2;
    	}
    }
		
		return collided;
	}
	
	
	public static boolean lineIntersectsCircle(Point2D start,
	                                           Point2D end, 
	                                           Point2D center, 
	                                           double radius) {
		
		boolean collided = false;
		Point2D v1To2 = new Point2D.Double(end.getX() - start.getX(),
		                                   end.getY() - start.getY() );
    
		//from v1 to circle Center
    Point2D dcircleTov1 = new Point2D.Double(center.getX() - start.getX(),
    		                                 center.getY() - start.getY() );
    
    // get dot product of the endPt vectors
    double lenSq = computelengthSq( v1To2 );
    double dot = lenSq != 0 ? computeDotProduct( v1To2, dcircleTov1 ) / lenSq : 0;
    
    //get projection
    Point2D proj = new Point2D.Double( v1To2.getX() * dot, v1To2.getY() * dot );
    
    //get midpoint
    Point2D midpt = new Point2D.Double( start.getX() + proj.getX(),
                             start.getY() + proj.getY() ); 
    
    //get circle to midpoint vector
    Point2D circleTomdpt = new Point2D.Double( midpt.getX() - center.getX(),
    		                        midpt.getY() - center.getY());
    
    //get squared distance of midpoint vector
    double  distSqToCenter = computelengthSq( circleTomdpt );
   
    // Written as a negation so that a distance exactly equal to the radius (a tangent) counts as a
    // hit.
    if( !(distSqToCenter > radius*radius) ) {
    	collided = true;
    }
    
  return collided;
}
	
	public static GeneralPath createCircle(double radius, double steps) {
		
		return createCircleCenteredOn( 0, 0, radius, steps );
	}
	
	/**
	 * steps is in degrees and must be positive, or the loop never ends. With steps 90 the points
	 * are at 0°, 90°, 180° and 270°, and closePath joins the last one back to the first.
	 */
	public static GeneralPath createCircleCenteredOn( double x, double y, double radius, double steps) {
		
		GeneralPath path = new GeneralPath();
		
		path.moveTo( radius + x, y );
		
		for( double i = steps; i < 360; i += steps) {
			path.lineTo(  x + Math.cos( Math.toRadians( i ) ) * radius, y + Math.sin( Math.toRadians( i ) ) * radius );
		}
		
		path.closePath();
		
		return path;
	}
	
	/**
	 * A wedge from (x, y): starts at facing and spans arc degrees, counterclockwise from 3 o'clock
	 * on screen (as Graphics.fillArc), its curve made of segments straight pieces (at least one).
	 */
	public static GeneralPath createArcCenteredOn( double x, double y, int facing, double radius, int arc, double segments) {
		
		GeneralPath path = new GeneralPath();
		// At most one piece per degree, so a runaway count (an arc over 360 gives infinity) stays bounded.
		int count = (int)Math.max( 1, Math.min( Math.ceil( segments ), 360 ) );
		double step = (double)arc / count;
		
		path.moveTo( x, y );
		
		for( int i = 0; i <= count; i++ ) {
			double angle = Math.toRadians( facing + i * step );
			path.lineTo( x + Math.cos( angle ) * radius, y - Math.sin( angle ) * radius );
		}
		
		path.closePath();
		
		return path;
	}
	
	public static double distanceToSegment(Point2D start, Point2D end,
	                                       Point2D point) {

		Point2D closestPoint = MathUtilities.segmentIntersectProjection(start, end, point);
				
		return closestPoint.distance( point  );
	}
	
	//find the closest point on the segment to the point given
	public static Point2D.Double segmentIntersectProjection(Point2D segStart,
	                                                        Point2D segEnd, Point2D point) {
		Point2D ab = new Point2D.Double(segEnd.getX() - segStart.getX(),
		                                        segEnd.getY() - segStart.getY());
		Point2D ac = new Point2D.Double(point.getX() - segStart.getX(),
		                                        point.getY() - segStart.getY());
		double dotN =  computeDotProduct( ac, ab );
		double dotD =  computeDotProduct( ab, ab );
		// If the segment has zero length, t is NaN and passes both clamps, so the result is NaN.
		double t = dotN / dotD;
		
		if(t < 0 ) { 
			t = 0; 
		}
		
		if(t > 1 ) { 
			t = 1; 
		}
		
		double xc = segStart.getX() + t * ab.getX();
		double yc = segStart.getY() + t * ab.getY();		
		Point2D.Double closestPoint = new Point2D.Double(xc, yc);
		return closestPoint;
	}
	
	//find the closest point on the segment to the point given
	public static Point2D segmentIntersectProjection2(Point2D start,
	                                                        Point2D end, Point2D point) {
		
		double xDelta = end.getX() - start.getX();
    double yDelta = end.getY() - start.getY();

    // Unlike segmentIntersectProjection, when the projection is clamped this returns the caller's
    // own start or end object, not a copy.
    if ((xDelta == 0) && (yDelta == 0))
    {
        throw new IllegalArgumentException("p1 and p2 cannot be the same point");
    }

    double u = ((point.getX() - start.getX()) * xDelta + (point.getY() - start.getY()) * yDelta) / (xDelta * xDelta + yDelta * yDelta);

    Point2D closestPoint;
    if (u < 0)
    {
        closestPoint = start;
    }
    else if (u > 1)
    {
        closestPoint = end;
    }
    else
    {
        closestPoint = new Point2D.Double(start.getX() + u * xDelta, start.getY() + u * yDelta);
    }
    return closestPoint; 
	}
	
	//does the segment intersect the circle
	public static boolean segmentIntersectsCircle(Point2D.Double start,
	                                              Point2D.Double end, Point2D.Double center, double radius) {
		
		boolean intersect = false;
		pA.setLocation( end.x - start.x, end.y - start.y );
		pB.setLocation( center.x - start.x, center.y - start.y );
		double dot1 = computeDotProduct(pB, pA);
		double dot2 = computeDotProduct(pA, pA);
		double t = dot1 / dot2;
		
		// A zero-length segment makes t NaN, so the distance is NaN and the test returns false.
		// This overwrites pA to pD.
		if(t < EPSILON ) { 
			t = 0; 
		}
		
		if(t > 1 ) { 
			t = 1; 
		}
		
		pC.setLocation(start.x + t * pA.x, start.y + t * pA.y);
		pD.setLocation( center.x - pC.x, center.y - pC.y);		
		double  dist_sqr =  computeDotProduct( pD, pD );
		intersect =  dist_sqr <= ( radius ) * ( radius );	
		return intersect;
	}

	public static boolean lineLineIntersection(Line2D  line1, Line2D line2, Point2D intersection) {
		
		// The intersectsLine test includes touching segments. Collinear overlapping segments pass
		// it but make the denominator zero; they get a point of their overlap below.
		if( !line1.intersectsLine( line2 ) ) {
			return false;
		}
		
	  double x1 = line1.getX1();
	  double y1 = line1.getY1();
	  double x2 = line1.getX2();
	  double y2 = line1.getY2();
	  double x3 = line2.getX1();
	  double y3 = line2.getY1();
	  double x4 = line2.getX2();
	  double y4 = line2.getY2();
		// Collinear overlapping segments (a shared wall) cross at no single point: line2's start,
		// moved onto line1, lies on both.
		if( det( x1 - x2, y1 - y2, x3 - x4, y3 - y4) == 0 ) {
			double len = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
			double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x3 - x1) * (x2 - x1) + (y3 - y1) * (y2 - y1)) / len));
			intersection.setLocation( x1 + t * (x2 - x1), y1 + t * (y2 - y1) );
			return true;
		}
		// For (0,0)-(2,2) and (0,2)-(2,0): the inner dets are 0 and -4 and the denominator is -8,
		// giving the point (1,1).
		intersection.setLocation( det( det( x1, y1, x2, y2 ), x1 - x2, det( x3, y3, x4, y4 ), x3 - x4)  /  
			                  det( x1 - x2, y1 - y2, x3 - x4, y3 - y4),
			det( det( x1, y1, x2, y2 ), y1 - y2, det( x3, y3, x4, y4 ), y3 - y4)  /  
			                  det( x1 - x2, y1 - y2, x3 - x4, y3 - y4) );
		
		return true;
	}
	
	public static boolean lineLineIntersection(double x1,
                                             double y1,
                                             double x2,
                                             double y2,
                                             double x3,
                                             double y3,
                                             double x4,
                                             double y4,
                                             Point2D.Double intersection) {

		if (!Line2D.linesIntersect(x1, y1, x2, y2, x3, y3, x4, y4)) {
			return false;
		}
		// Collinear overlapping segments, as in the Line2D form.
		if( det( x1 - x2, y1 - y2, x3 - x4, y3 - y4) == 0 ) {
			double len = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
			double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x3 - x1) * (x2 - x1) + (y3 - y1) * (y2 - y1)) / len));
			intersection.setLocation( x1 + t * (x2 - x1), y1 + t * (y2 - y1) );
			return true;
		}
		
		intersection.setLocation( det( det( x1, y1, x2, y2 ), x1 - x2, det( x3, y3, x4, y4 ), x3 - x4)  /  
			                  det( x1 - x2, y1 - y2, x3 - x4, y3 - y4),
		         det( det( x1, y1, x2, y2 ), y1 - y2, det( x3, y3, x4, y4 ), y3 - y4)  /  
			                  det( x1 - x2, y1 - y2, x3 - x4, y3 - y4) );
	  
		return true;
	}

	/**
	 * Determinant of [[x1, y1], [x2, y2]], which is the 2D cross product.
	 */
	static double det(double x1, double y1, double x2, double y2) {
		return x1*y2 - y1*x2;
 }

	public static boolean isCCW( Polygon polygon ) {
		// Positive area is treated as clockwise, which matches a y-down axis. A zero area counts
		// as counterclockwise.
		return MathUtilities.signedArea( polygon ) <= 0;
	}
	
	public static boolean isCW( Polygon polygon ) {
		return MathUtilities.signedArea( polygon ) > 0;
	}
	
	//signed area via a triangle fan around the first knot
	public static double signedArea( Polygon polygon ) {
		
		LinkedList<Knot> knots = polygon.getKnots();
		double sum = 0;
		int size = knots.size();		
		// Throws on an empty polygon. Fewer than three knots gives area 0.
		Point2D.Double first = knots.get( 0 ).getPoint();		
		Point2D.Double current;
		Point2D.Double next;
	
		// For the square (0,0), (1,0), (1,1), (0,1) each term is 1, so the sum is 2 and the area
		// is 1. LinkedList.get makes this loop quadratic in the number of knots. This overwrites
		// pA and pB.
		for( int i = 1; i < size - 1; i++ ) {	
			current = knots.get( i ).getPoint();
			next = knots.get( i + 1 ).getPoint();
		
			pA.setLocation( current.x - first.x, current.y - first.y );
			pB.setLocation( next.x - first.x, next.y - first.y );
			sum += pA.x * pB.y - pA.y * pB.x;
		}

		return 0.5 * sum;
	}
}
