/*
 * Models a light or vision source on a map: a radius, a position with previous, drawn-at and
 * calculated-at copies, an arc and rotation, colours, blend settings and gradient stops, all drawn
 * through Java2D. Rendering goes through draw, which asks a ShadowCaster for this light's visible
 * Area, rebuilds a texture with drawLight, fills the Area with that texture under any blend
 * composites, then outlines it with the ring colours. Helpers test points and segments against the
 * radius, and static helpers paint control shapes and text labels with a cached font. As a
 * Tethered object it follows a map object's footprint centre and adds or removes itself from a map
 * model's light list. Many steps read grid scale, pixels per cell or zoom from the map view
 * reached through Rules, so that view must exist when they run.
 */
package com.calsatro.d20.common.geometry;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.SpaceMap;
import com.calsatro.d20.common.map.Tethered;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.common.util.provider.ImageProviderCategory;
import com.calsatro.lf.image.BufferedImageWrapper;
import com.calsatro.res.UnknownEntityException;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.graphics.BlendComposite;
import org.jdesktop.swingx.graphics.BlendComposite.BlendingMode;

public final class Light implements Tethered, Serializable{

	private static final long serialVersionUID = 2855470071237107457L;
	private static final Logger lg=Logger.getLogger(Light.class);

	private String _name;
	/**
	 * setRadius keeps this at twice _radius, but pokeBounds changes _radius alone and leaves this
	 * value as it was.
	 */
	private double _diameter; 
	private double _radius; 
	/**
	 * The four points are changed in place with setLocation, so a reference returned by a getter
	 * sees later moves. Every setPosition, translateBy and recognizeMobMoved first copies the old
	 * _position into _previousPosition.
	 */
	private Point2D.Double _previousPosition; 
	private Point2D.Double _position; 
	private Point2D.Double _drawnAtPosition; 
	private Point2D.Double _calculatedAtPosition; 

	/**
	 * Transient, so it is null after deserialization; peekShadow then supplies an empty Area.
	 */
	private transient Area _shadow; 
	private boolean _enabled; 
	private boolean _visible; 
	private double _elevation;

	/**
	 * Transient as well; bounds() recreates it on demand from _radius.
	 */
	private transient Rectangle2D.Double _bounds; 

	/**
	 * Set only as a side effect of isSegmentInLightsReach, so these flags describe the last
	 * segment tested.
	 */
	private boolean _point1InRange;
	private boolean _point2InRange;
	private Color _fill; 
	private Color _ring; 
	private Color _innerRing; 
	/**
	 * draw applies each mode in turn, and each replaces the composite, so the fill uses the last
	 * mode in the list; _blendStr is clamped to 0..1 at that point.
	 */
	private ArrayList<BlendingMode> _blendMode;
	private double _blendStr; 

	private boolean _useGradient;
	private boolean _customImage;
	private short _customImageId = 0;
	/**
	 * The gradient stops _gp1 and _gp2 are stored as fractions of _slider; the getters and setters
	 * multiply or divide by it, while drawLight uses the raw fractions as RadialGradientPaint
	 * stops.
	 */
	private float _slider;
	private int _arc;
	private int _rotation;
	/**
	 * Comes from the tethered creature's template in recognizeMobMoved; getFacing adds _rotation
	 * to it.
	 */
	private int _facing;
	private float _gp1;
	private float _gp2;
	private Color[] _gColors = null;
	private transient BufferedImageWrapper _lightImg; 
	private transient ImageIcon _lightIcon; 
	/**
	 * Records which custom image id the cached _lightIcon was loaded for, so drawLight reloads the
	 * icon when the id changes.
	 */
	private transient int _currentIconId = 0; 
    private Long _owner; 
    private String _ownerName;
    private Long _attached;
    private String _attachedName;
    /**
     * Transient; the constructor sets it to 1, or to 10 when the map's grid scale is not 1. draw
     * resets it to the current grid scale, and drawLight divides 20 by it to size the image.
     */
    private transient int _scale;
    public static final String DELIMITER = "|";
    public static final double NUM_SEGMENTS = 12d;
	/**
	 * A size in view pixels; isPointInLightsControlZone converts it to world units before
	 * comparing.
	 */
	public static final double CONTROL_DIAMETER = 12.5d; 


	
	@Deprecated
	public Light() {
		_diameter = 5; 
		_radius = _diameter/2;
		_previousPosition = new Point2D.Double(); 
		_position = new Point2D.Double(); 
		_drawnAtPosition = new Point2D.Double();
		_calculatedAtPosition = new Point2D.Double();
		_elevation = 0;
		_name="Light/Vision";
		_fill = null; 
		_ring = null; 
		_innerRing = null;
		_useGradient = false;
		_blendMode = new ArrayList<BlendingMode>();
		_blendStr = 0; 
		_bounds = new Rectangle2D.Double();
		_point1InRange = false;
		_point2InRange = false;
		_enabled = true; 
		_visible = true; 
		_slider = 100f;
		_gp1 = (.1f);
		_gp2 = (.9f);
		_arc = 360;
		_rotation = 0;
		_customImage = false;
		_owner = null; 
		_ownerName = "";
		_attached = -127L; 
		_attachedName = "";
		_elevation = 0;

		_scale = 1;
		try {
			// Each link in the chain is checked for null, and the catch keeps the scale at 1 if
			// any call throws.
			if(Rules.getInstance().getAbstractApp() != null && Rules.getInstance().getAbstractApp().accessMapView()!= null && Rules.getInstance().getAbstractApp().accessMapView().getGridScale()!=1)
				_scale = 10;
		} catch(Exception e) {
			/* scale stays at 1 if the map view can't be read */
		}
	}

	/**
	 * Returns a fresh default light; none of this light's settings are copied.
	 */
	public Light createLight(){
		return new Light();
	}
	
	/**
	 * Splits the text on "|": the first token is the name and an optional second token is a radius
	 * in grid units, multiplied by the grid scale. For example, "Torch|4" with grid scale 5 gives
	 * radius 20 and diameter 40. A second token that is not a number throws NumberFormatException
	 * from parseFloat, which is not wrapped.
	 */
	public void DefineLight(String encoded) 
	  throws 
	    MalformedLightException
	{
		StringTokenizer sToke = new StringTokenizer(encoded, DELIMITER);
		try { this._name = sToke.nextToken(); }
		catch(Exception e) { throw new MalformedLightException("Aborted because encoded missing first token (name)"); }
		if( sToke.hasMoreTokens() ) {
			float r = Float.parseFloat(sToke.nextToken());  
			setRadius( r*Rules.getInstance().getAbstractApp().accessMapView().getGridScale() );
		}
		// Runs after the radius is applied, so a name of a single space becomes the new diameter
		// as text, for example "40.0".
		if( "".equals(_name) || " ".equals(_name))
			_name = String.valueOf(_diameter); 
		_visible = true; 
		_enabled = true; 
	}
	
	public void setIcon(ImageIcon lightIcon){
		_lightIcon = lightIcon;
	}
	
	public ImageIcon getIcon(){
		return _lightIcon;
	}
	
	public void setCurrentIconId(int iconId){
		_currentIconId = iconId; 
	}
	
	public int getCurrentIconId(){
		return _currentIconId;
	}
	
	/**
	 * Lazily rebuilds the transient frame after deserialization and sizes it from the current
	 * _radius.
	 */
	private Rectangle2D.Double bounds() { 
		if( null == _bounds ) {
			_bounds = new Rectangle2D.Double();
			updateBounds();
		}
		return _bounds;
	}
	
	public void setRadius(double radius) {
		_radius = radius; 
		_diameter = _radius*2;
		pokeBounds( radius ); 
	}
	
	public void setArc(int arc){
		_arc = arc; 
	}
	
	/**
	 * Folds the angle into 0..359: 370 becomes 10 and -30 becomes 330.
	 */
	public void setRotation(int rotation){
		if( rotation > 359 )
			rotation %= 360;
		else if( rotation < 0 )
			rotation = 360 + rotation;
		_rotation = rotation;
	}
	
	public boolean isCustomImage() {
		return _customImage;
	}

	public void setCustomImage(boolean _customImage) {
		this._customImage = _customImage;
	}

	/**
	 * The sum is not folded, so facing 300 with rotation 90 gives 390; drawArc passes it to
	 * fillArc, which takes any number of degrees.
	 */
	public int getFacing() {
		return _facing+_rotation;
	}

	/**
	 * Zero or negative arcs are reported as a full 360 degree circle; values above 360 are
	 * returned unchanged.
	 */
	public int getArc(){
		int arc = _arc; 
		if( arc <= 0 )
			return 360;
		return _arc;
	}
	
	public int getRotation(){
		return this._rotation;
	}
	
	public double getRadius() { 
		return _radius; 
	}
	
	/**
	 * A tethered light takes its elevation from the creature with that id, storing it in
	 * _elevation, or uses 0 when no such creature is found. A value given to setElevation is
	 * therefore replaced on the next call. The constructor sets the id to -127L, so this lookup
	 * runs unless the id is set to null.
	 */
	public double getElevation(){
		if(getTetheredUIN() != null){
			if(Rules.getInstance().getAbstractApp().accessCreature(getTetheredUIN())!= null)
				this._elevation = Rules.getInstance().getAbstractApp().accessCreature(getTetheredUIN()).getElevation();
			else
				this._elevation = 0;
		}
		return _elevation; 
	}
	
	public void setElevation(double elevation){
		_elevation = elevation; 
	}
	
	public void pokeShadow(Area shape) { 
		_shadow = shape; 
	}

	public Area peekShadow() { 
		if( null == _shadow ) _shadow = new Area();
		return _shadow;
	}	

	public Point2D.Double getCalculatedAtPosition(){
		return _calculatedAtPosition;
	}
	
	/**
	 * Copies the coordinates into the existing point object instead of replacing it.
	 */
	public void setCalculatedAtPosition(Point point) {
		_calculatedAtPosition.setLocation( new Point2D.Double(point.x, point.y));
	}
	
	public void setCalculatedAtPosition(Point2D.Double point){
		_calculatedAtPosition.setLocation(point);
	}
	
	public Point2D.Double getDrawnAtPosition(){
		return _drawnAtPosition;
	}

	public void setDrawnAtPosition(Point point) {
		_drawnAtPosition.setLocation( new Point2D.Double(point.x, point.y));
	}
	
	public void setDrawnAtPosition(Point2D.Double point){
		_drawnAtPosition.setLocation(point);
	}

	public Point2D.Double getPosition() {
		return _position;
	}
	
	public Point2D.Double getPreviousPosition(){
		return _previousPosition;
	}
	
	public void setPreviouisPosition(Point previousPosition) {
		_previousPosition.setLocation( new Point2D.Double(previousPosition.x, previousPosition.y));
	}
	
	public void setPreviouisPosition(Point2D.Double previousPosition){
		_previousPosition.setLocation(previousPosition);
	}
	
	/**
	 * Saves the current position as the previous one before overwriting it, so the two always
	 * differ by the last move.
	 */
	public void setPosition(Point position) {
		if(_position != null){
			_previousPosition.setLocation(_position.getX(), _position.getY());
		}
		_position.setLocation( new Point2D.Double(position.x, position.y));
	}
	
	public void setPosition(Point2D.Double position){
		if(_position != null){
			_previousPosition.setLocation(_position.getX(), _position.getY());
		}
		_position.setLocation(position);
	}

	/**
	 * Moves relative to the current position: from (10,10), translateBy(2,-1) gives (12,9), and
	 * (10,10) becomes the previous position.
	 */
	public void translateBy( double dx, double dy ) { 
		if(_position != null){
			_previousPosition.setLocation(_position.getX(), _position.getY());
		}
		_position.setLocation( _position.x + dx, _position.y + dy);
	}

	public void translateBy(Point2D.Double delta){
		if(_position != null){
			_previousPosition.setLocation(_position.getX(), _position.getY());
		}
		_position.setLocation(_position.x + delta.x, _position.y + delta.y);
	}
	
	public void setEnabled(boolean enabled) { 
		_enabled = enabled;
	}
	
	public void setUseGradient(boolean useGradient){
		_useGradient = useGradient; 
	}
	
	/**
	 * Scales the stored fraction by the slider: with slider 100 and _gp1 0.1 this returns 10.
	 */
	public float getGP1(){
		return (_gp1 * _slider);
	}
	
	public void setGP1(float p){
		// Inverse of getGP1: with slider 100, setGP1(25) stores 0.25. The slider must already be
		// set before this is called.
		_gp1 = (p / _slider);
	}
	
	public float getGP2(){
		return (_gp2 * _slider);
	}
	
	public void setGP2(float p){
		_gp2 = (p / _slider);
	}
	
	/**
	 * Lazily creates four stops, two fully transparent and two black at alpha 80, and returns the
	 * same array each time, so changes to it affect this light.
	 */
	public Color[] getGradientColors(){
		if(null == _gColors){
			Color c1 = new Color(0,0,0,0); 
			Color c2 = new Color(0,0,0,0);
			Color c3 = new Color(0,0,0,80); 
			Color c4 = new Color(0,0,0,80); 
			_gColors = new Color[]{ c1, c2, c3, c4 };
		}
		return _gColors; 
	}
	
	/**
	 * A null array is ignored and the current colours stay.
	 */
	public void setGradientColors(Color[] colors){
		if(null != colors)
			_gColors = colors;
	}
	
	public void setSliderSize(float s){
		_slider = s;
	}
	
	/**
	 * The stops are divided by the current _slider, so setSliderSize must come first; getCopy
	 * follows that order so the copied stops come out unchanged.
	 */
	public void setGradient(float p1, float p2, Color[] cs){
			setGP1(p1);
			setGP2(p2);
		if(null != cs)
			setGradientColors(cs);
	}
	
	public boolean isUseGradient(){
		return _useGradient; 
	}

	public boolean isEnabled() { 
		return _enabled;
	}
	
	public boolean isVisible() { 
		return _visible;
	}

	/**
	 * True only for a partial wedge, 1 to 359 degrees; 0 and 360 both mean a full circle.
	 */
	public boolean isArc(){
		return ( _arc > 0 && _arc < 360 );
	}
	
	public void setVisible(boolean visible) { 
		_visible = visible;
	}

	public void refreshLight() {
		// Replaces the cached image with an empty wrapper; draw and drawLight create a new one
		// anyway.
		_lightImg = new BufferedImageWrapper(); 
	}
	
	public void pokeBounds(double radius) {
		_radius = radius; 
		updateBounds();
	}

	private void updateBounds() {
		// A square at the origin with side 2r: radius 2.5 gives a 5 by 5 frame.
		bounds().setFrame(0,0,_radius*2,_radius*2); 
	}

	public Rectangle2D.Double peekBounds() {
		// Returns a clone so callers cannot change the cached frame.
		return (Rectangle2D.Double)bounds().clone();
	}

	/**
	 * Changes the given rectangle in place so that its old x,y becomes its centre.
	 */
	public void centerBounds( Rectangle2D.Double bounds) {
		bounds.setFrame( 
				bounds.x - bounds.width/2.0d, 
				bounds.y - bounds.height/2.0d,
				bounds.width,bounds.height); 
	}
	
	/**
	 * Gives a view-space square of side pixelsPerCell times diameter, centred on the position
	 * mapped into view space. For example, diameter 5 at 40 pixels per cell, mapped to (300,300),
	 * gives (200,200,200,200).
	 */
	public Rectangle2D.Double getBounds( SpaceMap map ) {
		Point2D.Double rwt = map.mapFromWorldToView( _position );  
		int gu = Rules.getInstance().getAbstractApp().accessMapView().accessState().getPixelsPerCell(); 
		double h, w;
		h = w = gu*_diameter; 

		double cx = rwt.getX();
		double cy = rwt.getY();
		double x = cx-w/2d;
		double y = cy-w/2d;
		return new Rectangle2D.Double( x, y, w, h);
	}
	/**
	 * Returns the live cached frame, so changes made by the caller change this light's bounds.
	 */
	Rectangle2D.Double peekBoundsReference() {
		return bounds();
	}
	
	/**
	 * Gives the local frame moved to the world position and centred on it: radius 2.5 at (10,10)
	 * gives (7.5,7.5,5,5).
	 */
	public Rectangle2D.Double peekBoundsTransformed() {
		Rectangle2D.Double tBounds = new Rectangle2D.Double();
		Rectangle2D.Double bounds = bounds();
		tBounds.setFrame( bounds.getMinX() + _position.x, bounds.getMinY() + _position.y, bounds.getWidth(), bounds.getHeight() );
		centerBounds(tBounds); 
		return tBounds; 
	}

	public boolean isPointInLightsReach( Point2D.Double point ) { 
		double distance = MathUtilities.distanceBetweenTwoPoints( point, _position );
		// The boundary counts as in reach, because the test is less than or equal.
		return distance <= _radius; 
	}
	
	public double distanceFromPoint( Point2D.Double point ) { 
		double distance = MathUtilities.distanceBetweenTwoPoints( point, _position );
		return distance; 
	}

	public boolean isPoint1InRange() {
		return _point1InRange; 
	}

	public boolean isPoint2InRange(){
		return _point2InRange;
	}

	/**
	 * Both endpoint flags are always updated before the circle test, and the segment-circle
	 * intersection runs only when neither endpoint is within the radius.
	 */
	public boolean isSegmentInLightsReach( Point2D.Double start, Point2D.Double end ) {
		//first check point containment
		_point1InRange = isPointInLightsReach( start );
		_point2InRange = isPointInLightsReach( end );
		boolean inReach = _point1InRange || _point2InRange;
		//otherwise, check if the segment intersects the field of vision
		if( !inReach ) {
			inReach = MathUtilities.segmentIntersectsCircle( start, end, _position, _radius );
		}
		return inReach; 
	}
	
	public boolean isPointInLightsControlZone(Point2D.Double point, GenericMapView<?> map){
		double distance = MathUtilities.distanceBetweenTwoPoints(point, _position );
		// CONTROL_DIAMETER pixels are converted into world units, and only the x component is used
		// as the grab distance from the centre.
		Point2D.Double sp = map.mapFromPixelToWorld(CONTROL_DIAMETER,CONTROL_DIAMETER); 
		return distance <= sp.x; 
	}
	
	private static final Color COLOR_1 = Color.BLACK; 
	private static final Color COLOR_2 = Color.WHITE; 
	
	/**
	 * The shape must be given relative to the light's centre, because the graphics context is
	 * moved to the light's view position first. A hidden light is drawn with the colours swapped,
	 * black fill and white outline. The transform, stroke and colour are restored afterwards.
	 */
	public static void drawControl( Graphics2D g2, SpaceMap map, Light light, Shape shape ) {
		AffineTransform at = g2.getTransform(); 
		Stroke s = g2.getStroke(); 
		Color c = g2.getColor(); 

		Point2D.Double wt = map.mapFromWorldToView( light.getPosition() ); 
		g2.translate( wt.getX(), wt.getY() );
		Color fill, draw; 
		if( light.isVisible() ) {
			fill = COLOR_2;
			draw = COLOR_1;
		} else {
			fill = COLOR_1; 
			draw = COLOR_2;
		}
		
		g2.setPaint( fill );
		g2.fill( shape );
		g2.setColor( draw );
		g2.draw( shape );
		
		g2.setTransform( at );
		g2.setStroke( s );
		g2.setColor( c );		
	}
	
	
	private static Map<Integer,Font> _fonts = new HashMap<Integer, Font>();
	private static Font peekFont( int pixelsPerCell ) {
		// Integer division sets the size: 60 pixels per cell gives 10 and 200 gives 22, the cap.
		int fSize = Math.min( pixelsPerCell/6, 22 ); //font sizes must be integers
		Integer key = fSize; //autoboxing
		Font f = _fonts.get(key);
		if( null == f ) {
			// Clearing before each insert means the cache holds at most one font, the size used
			// most recently.
			_fonts.clear(); //clear all out to decrease space
			f = D20LF.F.common( fSize );
			_fonts.put(key, f);
		}
		return f;
	}
	
	
	
	/**
	 * Labels are centred on the bounds horizontally, the bottom one 2 pixels below them and the
	 * top one 2 pixels above. A border colour with alpha 0 is replaced by white for the text. The
	 * font is fetched once and shared by both labels.
	 */
	public static void paintLabels(
			Graphics2D g2, 
			Rectangle2D.Double mobBounds, 
			int pixelsPerCell,
			Color borderColor,
			String topLabel,
			String bottomLabel,
			String name )
	{
		//paint bottom first so that the top is painted over it
		Font f = null; 
		
		if (null != bottomLabel && !bottomLabel.isEmpty()){
			String label = bottomLabel;
			if( null == label ) return;
			
			double 
			bx = mobBounds.x+mobBounds.width/2d, 
			by = mobBounds.y+mobBounds.height+2; //Pixels away from button of the mob
			f = peekFont( pixelsPerCell );

			if (borderColor.getAlpha() != 0)
				paintLabel( g2, label, bx, by, f, borderColor,false);
			else{
				Color c = new Color(255,255,255);
				paintLabel( g2, label, bx, by, f, c,false);
			}
		}
		
		// The top label is drawn when it is null, falling back to name or to an empty string, or
		// when it is not empty; an empty string skips it.
		if (null == topLabel || !topLabel.isEmpty()){
			String label = topLabel;
			if( null == label ) {
				if( null == name ) label = "";
				else label = name; 
			}
			double 
			bx = mobBounds.x+mobBounds.width/2d, 
			by = mobBounds.y-2; //Pixels above the top of the mob
			
			if( null == f ) // label above but no label under, grab font =)
				f = peekFont( pixelsPerCell );
			
			if (borderColor.getAlpha() != 0)
			paintLabel( g2, label, bx, by, f, borderColor,true);
			else{
				Color c = new Color(255,255,255);
				paintLabel( g2, label, bx, by, f, c,true);
			}
		}
	}

	private static void paintLabel( 
			Graphics2D g2, 
			String label, 
			double bx, 
			double by, 
			Font f, 
			Color borderColor,
			boolean top) {
		
		// The background rectangle and the text position move together by a quarter of the text
		// height, down for the top label and up for the bottom one. With height 16 that is 4
		// pixels.
		Rectangle2D.Double rect = getLabelRect( bx, by, label, f);
		//get height resets y based on height; divide by 4 to get 25% or 75 %
		double dY = top?rect.height/4.0d:-rect.height/4.0d;
		rect.y+=dY;
		by+=dY;
		
		// The background is a contrasting colour at alpha 150, so the label can be read over the
		// map.
		Color bg = D20LF.C.getContrastingColor( borderColor );
		g2.setColor(D20LF.C.withAlpha(bg, 150));
		g2.fill(rect);
		
		paintLabel2D( g2, bx, by, label, f, borderColor);
	}

	/**
	 * A shared 1 by 1 image whose graphics serve only to obtain FontMetrics without a live
	 * component.
	 */
	private static final Graphics measureGraphics = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB).getGraphics();
	public static Rectangle2D.Double getLabelRect( double x, double y, String text, Font font ) {
		FontMetrics metrics = measureGraphics.getFontMetrics(font);
		Dimension size = new Dimension(metrics.stringWidth(text), metrics.getMaxAscent()+metrics.getMaxDescent());
		// Centres a box of text width by maximum ascent plus descent on (x,y); the half width uses
		// integer division, so a width of 45 is offset by 22.
		return new Rectangle2D.Double( x-size.width/2, y-size.height/2, size.width, size.height);
	}
	


	public static void paintLabel2D( Graphics g, double x, double y, 
			String text, Font font, Color color) {
		FontMetrics metrics = measureGraphics.getFontMetrics(font);
		Dimension size = new Dimension(metrics.stringWidth(text), metrics.getMaxAscent()+metrics.getMaxDescent());
		// Draws on a copy of the context so the antialiasing hint, font and colour do not affect
		// the caller, and disposes the copy afterwards.
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setFont(font);
		g2.setColor(color);
		// translate the text into position
		g2.drawString(text, (float)(x-size.width/2), (float)(y+metrics.getMaxAscent()/2));
		g2.dispose();
	}


	/**
	 * Saves the transform, stroke, colour and paint, since all are changed and restored at the
	 * end. Nothing is drawn when the shadow caster has no visible area for this light or that area
	 * misses the current clip.
	 */
	public  void draw(Graphics2D g2,SpaceMap map, ShadowCaster shadows) {

		lg.debug("[light.draw] draw full light shape (this might just be fill related...");
		AffineTransform at = g2.getTransform(); 
		Stroke s = g2.getStroke(); 
		Color c = g2.getColor();

		Paint op = g2.getPaint();
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Area sa = shadows.peekVisibleArea( this ); 
		if( null != sa && null != g2.getClipBounds() && !sa.intersects(g2.getClipBounds()) ) {
			return;
		}		
		if(  null == sa) {
            return; 
		}

		// Stores the new grid scale so that drawLight sizes the image with it.
		if(_scale != Rules.getInstance().getAbstractApp().accessMapView().getGridScale()){
			_scale = Rules.getInstance().getAbstractApp().accessMapView().getGridScale();
			_lightImg = null;
		}
		// the light image is rebuilt on every draw
		_lightImg = null;
		if( _lightImg == null){
			_lightImg = new BufferedImageWrapper(); 
			drawLight(sa,map);
		}

		Rectangle2D.Double bounds = getBounds(map); //grab the view space bounds
		// The anchor rectangle is the light's view square, so one copy of the image is stretched
		// across the light and repeats outside it.
		g2.setPaint( new TexturePaint( _lightImg.peek() ,bounds) ); //set the fill to the realtive view space

		boolean useBlend = true;
		if(_lightImg.peek().getType() == BufferedImage.TYPE_INT_ARGB)
			useBlend = true;

		if(useBlend){
			Composite src = g2.getComposite();
			if(getBlendMode() != null && !getBlendMode().isEmpty()) {
				float str = 0;
				for( BlendingMode mode : getBlendMode() ) {
					str = (float)getBlendStr();
					if( str < 0 ) str = 0;
					if( str > 1 ) str = 1;
					g2.setComposite(BlendComposite.getInstance( mode ).derive( str ) );
				}
			}
			// The fill uses a copy of the visible area, so the Area held by the shadow caster is
			// not changed by filling.
			Area sap = new Area(sa); //fill as an ARGB area perserve
			g2.fill(sap);
			g2.setComposite(src);
		}		else
		g2.fill(sa);

		// The inner ring is drawn around the visible area less a circle of diameter radius times
		// pixels per cell, placed at the light's pixel location. With radius 2.5 at 40 pixels per
		// cell, the circle has a diameter of 100 pixels, half the light's 200-pixel square. Stroke
		// width is zoom/10 by integer division, so zoom 25 gives 2.
		if( null != _innerRing ) {
			int zoom = Rules.getInstance().getAbstractApp().accessMapView().accessState().getZoom();
			int pixel = Rules.getInstance().getAbstractApp().accessMapView().accessState().getPixelsPerCell();

			g2.setStroke(new BasicStroke(zoom/10, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10.0f ));		

			double iw = _radius*pixel;
			Point2D.Float pos = new Point2D.Float((float)getPosition().getX(), (float)getPosition().getY());
			Point p = Rules.getInstance().getAbstractApp().accessMapView().resolvePixelLocationFromMapLocation(pos);

			Area clipArea = new Area( sa );
			Area inner = new Area( new Ellipse2D.Double(p.getX()-iw/2d,p.getY()-iw/2d,iw,iw)); 

			g2.setColor(_innerRing);

			clipArea.subtract( inner ); 
			g2.draw( clipArea ); 
		}

		// Outlines the whole visible area with the same zoom-based stroke width.
		if(_ring != null) {
			int zoom = Rules.getInstance().getAbstractApp().accessMapView().accessState().getZoom();
			g2.setStroke(new BasicStroke(zoom/10, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10.0f ));
			g2.setColor(_ring);
			g2.draw(sa);
		}
		g2.setTransform(at);
		g2.setStroke(s);
		g2.setColor(c);
		g2.setPaint(op);
	}

	/**
	 * Paints the visible area with a plain white texture the size of the cached light image, so
	 * _lightImg must already hold an image, for example from an earlier draw. Early exits and
	 * state restoration are the same as in draw.
	 */
	public  void drawVisionMask(Graphics2D g2,SpaceMap map, ShadowCaster shadows) {

		lg.debug("[light.draw] draw full light shape (this might just be fill related...");
		AffineTransform at = g2.getTransform(); 
		Stroke s = g2.getStroke(); 
		Color c = g2.getColor();

		Paint op = g2.getPaint();
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Area sa = shadows.peekVisibleArea( this ); 
		if( null != sa && null != g2.getClipBounds() && !sa.intersects(g2.getClipBounds()) ) {
			return;
		}		
		if(  null == sa) {
            return; 
		}

		BufferedImageWrapper maskImg = new BufferedImageWrapper();
		maskImg.poke(JAdvImageFactory.newFilled(_lightImg.peek().getWidth(), _lightImg.peek().getHeight(), Color.WHITE),_lightImg.peek().getWidth(),_lightImg.peek().getHeight(),0); 

		Rectangle2D.Double bounds = getBounds(map); //grab the view space bounds
		g2.setPaint( new TexturePaint(maskImg.peek() ,bounds) ); //set the fill to the realtive view space

		boolean useBlend = false;

		if(useBlend){
			Composite src = g2.getComposite();
			if(getBlendMode() != null && !getBlendMode().isEmpty()) {
				float str = 0;
				for( BlendingMode mode : getBlendMode() ) {
					str = (float)getBlendStr();
					if( str < 0 ) str = 0;
					if( str > 1 ) str = 1;
					g2.setComposite(BlendComposite.getInstance( mode ).derive( str ) );
				}
			}
			Area overlaps = shadows.accessLightOverlaps();
			Area sap = new Area(sa); //fill as an ARGB area perserve
			sap.subtract(overlaps);
			g2.fill(sap);
			g2.setComposite(src);
		}
		else
			g2.fill(sa);

		g2.setTransform(at);
		g2.setStroke(s);
		g2.setColor(c);
		g2.setPaint(op);
	}


	/**
	 * Builds a square of ceil(diameter) times pixels per cell, for example 200 pixels for diameter
	 * 5 at 40. It moves the origin to the view bounds and fills a wedge starting at getFacing()
	 * and spanning _arc degrees with the current light image, then stores the result as the new
	 * light image. When no light image exists, the wedge is drawn in the default colour and then
	 * dropped.
	 */
	public void drawArc(Area sa, SpaceMap map) {

		int gu = Rules.getInstance().getAbstractApp().accessMapView().accessState().getPixelsPerCell(); 
		int width,height;
		width = height = (int)Math.ceil(_diameter)*gu;

		Rectangle2D.Double bounds = getBounds(map); //grab the view space bounds
		BufferedImage buf = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
		Graphics2D g = buf.createGraphics( );
		g.translate( -bounds.getX(), -bounds.getY() );

		if (_lightImg != null)
			g.setPaint( new TexturePaint( _lightImg.peek() ,bounds) ); 

		g.fillArc( (int)bounds.getX(), (int)bounds.getY(), (int)bounds.getWidth(), (int)bounds.getHeight(), getFacing(), _arc );

		g.dispose();// really frees graphics

		if(_lightImg!=null)
			_lightImg.poke( buf, width, height,0 ); //stash the bufferd results 

	}

	public void drawLight(Area sa, SpaceMap map) {
		// Integer division gives 20 at scale 1 and 2 at scale 10, so the target size w is
		// ceil(diameter) times that, capped at 200. Diameter 5 at scale 1 gives 100, and diameter
		// 15 gives 200 after the cap.
		int quality = 20/_scale; // 20 is arbitrary. This is just turning the buffered image to the appropiate size to look okay at normal zoom.
		int q = 4;
		int w, h;
		// Dont want image buffer size to be bigger then 200
		w = h = (int)(Math.ceil(_diameter)*quality);
		w = h = Math.min(w, 200);

		// Both clamps are 200, so the gradient is always drawn on a 200 by 200 buffer and rescaled
		// to w by h below.
		int width = Math.max(200, Math.min(200, (int)(h/Math.log(w))));
		int height = Math.max(200, Math.min(200, (int)(w/Math.log(h))));
		BufferedImage buf = new BufferedImage( width,height, BufferedImage.TYPE_INT_ARGB );
		Graphics2D g = buf.createGraphics( );

		float r = (float)width/2f;

		Point2D.Double wt = new Point2D.Double(r,r); 

		// The solid fill goes down first, so the gradient painted next is laid over it.
		if(null != _fill){
			g.setColor(_fill);
			g.fillRect( 0, 0, width, height );
		}

		// Whether a gradient is drawn depends on the map's gradient flag, not on this light's
		// _useGradient.
		boolean useBlend = Rules.getInstance().getAbstractApp().accessMapView().accessMap().isUseGradients();
		if(useBlend){
			if(null == _gColors){
				Color c1 = new Color(0,0,0,0); 
				Color c2 = new Color(0,0,0,0);
				Color c3 = new Color(0,0,0,80); 
				Color c4 = new Color(0,0,0,80); 
				_gColors = new Color[]{ c1, c2, c3, c4 };
			}

			// RadialGradientPaint needs stops that rise strictly inside 0..1 and one colour per
			// stop, so _gColors must have four entries. Equal stops push the second up by 0.05,
			// for example 0.5 and 0.5 become 0.5 and 0.55. A stop outside the open range, or a
			// second stop below the first, resets them to 0.5 and 0.65. These repairs are written
			// back into the fields.
			if(_gp1 == _gp2)
				_gp2+=0.05f;

			if(_gp1>=1f||_gp1<=0f)
				_gp1 = 0.5f;
			if(_gp2>=1f||_gp2<=0f)
				_gp2 = 0.65f;
			if(_gp2<_gp1) 
			{
				_gp1 = 0.5f;	
				_gp2 = 0.65f;	
			}

			Paint p = new RadialGradientPaint(wt,r, new float[]{0.0f,_gp1,_gp2,1f},_gColors)		;
			g.setPaint(p); 
			g.fillRect( 0, 0, width, height );
		}
		g.dispose();// really frees graphics
		// SCALE_FAST shrinks the 200-pixel buffer to w by h, and the result is copied into a fresh
		// ARGB image so the icon can be drawn on top of it.
		Image tmp = 
			buf.getScaledInstance(w, h, BufferedImage.SCALE_FAST);
		buf = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = buf.createGraphics();
		g2d.drawImage(tmp, 0, 0, null);

		if (_lightImg == null) 
			_lightImg = new BufferedImageWrapper(); 

		// The icon is reloaded only when none is cached or the custom image id has changed. Ids 0
		// to 127 give no icon from peekPrimaryIcon; for ids outside that range, a missing icon
		// falls back to the anonymous image, as it does when the lookup throws.
		if(_lightIcon == null || getCustomImageId() != _currentIconId){
			_lightIcon = new ImageIcon(); 
			try{
				_lightIcon = peekPrimaryIcon(getImageProvider());
				_currentIconId = getCustomImageId(); 
				if(_lightIcon == null && (getCustomImageId() < 0 || getCustomImageId() >= 128))
					_lightIcon = new ImageIcon(ImageProviderCategory.COMMON_ANONYMOUS);
			}catch (Exception e){
				_lightIcon.setImage(ImageProviderCategory.COMMON_ANONYMOUS); 
			}
		}
		// An icon with a positive width is stretched over the whole image on top of the gradient;
		// otherwise the provider's light image for this id is drawn instead.
		if(_lightIcon != null && _lightIcon.getIconWidth() >0 ){
			g2d.drawImage(_lightIcon.getImage(), 0, 0, w, h, null);
		}else
			g2d.drawImage(peekPrimaryImage(getImageProvider()), 0, 0, w, h, null);

		g2d.dispose();// really frees graphics

		if(_lightImg != null)
			_lightImg.poke( buf, ((int)_diameter),((int)_diameter),0 ); //stash the bufferd results   

	}

	/**
	 * Ids 0 to 127 give null; any other id is looked up in the provider's light images.
	 */
	public Image peekPrimaryImage(ImageProvider imgProvider){
		if( getCustomImageId() >= 0 && getCustomImageId() <128 ){ 
			return null; 
		} else {
			return imgProvider.getLightImage(getCustomImageId());
		}
	}
	
	/**
	 * For ids outside 0 to 127, it loads the icon from the "LIGHTS" category and sets its file
	 * name as the description. Lookup failures print a stack trace and return null.
	 */
	public ImageIcon peekPrimaryIcon(ImageProvider imgProvider){
		if( getCustomImageId() >= 0 && getCustomImageId() <128 ) return null; 
		else {
			try{
				ImageIcon icon =  imgProvider.getImageIcon("LIGHTS", getCustomImageId());
				icon.setDescription(imgProvider.getImageFileName("LIGHTS", getCustomImageId()));
				return icon; 
			}
			catch(UnknownEntityException e){e.printStackTrace();}
			catch(IOException e){e.printStackTrace();}
			return null;	
		}
	}

	public BufferedImageWrapper getLightImage() {
		return _lightImg;
	}

	public void setLightImage(BufferedImageWrapper bimg) {
		_lightImg = bimg;
	}

	private ImageProvider getImageProvider(){return Rules.getInstance().getAbstractApp().accessImageProvider();}

	public String getName() {
		return _name;
	}



	public void setName(String name) {
		_name = name;
	}

	public Color getFill() {
		return _fill;
	}



	public void setFill(Color fill) {
		this._fill = fill;
	}

	public Color getRing() {
		return _ring;
	}



	public void setRing(Color ring) {
		this._ring = ring;
	}

	public Color getInnerRing() {
		return _innerRing;
	}

	public void setInnerRing(Color innerRing) {
		this._innerRing = innerRing;
	}

	public ArrayList<BlendingMode> getBlendMode() {
		return _blendMode;
	}

	public void setBlendMode(ArrayList<BlendingMode> blendMode) {
		this._blendMode = blendMode;
	}

	public double getBlendStr() {
		return _blendStr;
	}

	public void setBlendStr(double blendStr) {
		this._blendStr = blendStr;
	}

	/**
	 * The copy is offset half a unit right and down, and starts hidden. The slider is set before
	 * setGradient so the stop values come out the same. The blend-mode list and gradient colour
	 * array are stored by reference, so both lights share them. Inner ring colour, owner and
	 * tether fields keep the constructor defaults.
	 */
	public Light getCopy(){
		Point2D.Double offset = new Point2D.Double(0.5,0.5);
		boolean viz = false;
		Light l2 = new Light();
		l2.setName(_name);
		l2.setRadius(_radius);
		l2.setArc(_arc);
		l2.setRotation(_rotation);
		l2.setPosition(new Point2D.Double((_position.x + offset.x),(_position.y + offset.y)));
		l2.setFill(_fill);
		l2.setRing(_ring);
		l2.setEnabled(_enabled);
		l2.setVisible(viz);
		l2.setSliderSize(_slider);
		l2.setGradient(getGP1(),getGP2(), getGradientColors());
		l2.setBlendMode(getBlendMode());
		l2.setBlendStr(getBlendStr());
		l2.setCustomImageId(_customImageId);
		l2.setCustomImage(_customImage);
		l2.setElevation(_elevation);
		l2.setScale(getScale());
		return l2; 
	}

	public short getCustomImageId() {
		return _customImageId;
	}

	public void setCustomImageId(short _customImageId) {
		this._customImageId = _customImageId;
	}

	public void setOwnerUIN(Long uin) {
	this._owner = uin;
	}


	public Long getOwnerUIN() {
		return _owner;
	}

	/**
	 * Copies the creature's name at call time; it is not refreshed if the creature is renamed
	 * later.
	 */
	public void setOwnerName(Long uin) {
	this._ownerName =  Rules.getInstance().getAbstractApp().accessCreature(uin).getName();
	}


	public String getOwnerName() {
		return _ownerName;
	}
	
	/**
	 * The constructor sets -127L here, and getElevation queries a creature for any non-null id.
	 */
	public Long getTetheredUIN(){
		return this._attached;
	}

	public void setTetheredUIN(Long uin){
		this._attached = uin;
	}
	
	public void setTetheredName(Long uin){
		this._attachedName = Rules.getInstance().getAbstractApp().accessCreature(uin).getName();
	}
	
	public String getTetheredName(){
		return this._attachedName;
	}
	
	public void setScale( int scale ){
		_scale = scale;
	}
	
	public int getScale(){
		return _scale;
	}
	
	/**
	 * Follows the moved object: the old position becomes the previous one, the new one is the
	 * footprint's centre, and the facing comes from the creature's template, or 0 if that lookup
	 * throws.
	 */
	@Override
	public void recognizeMobMoved(GenericMapObject mob) {
		Rectangle footprint = mob.getFootprint();
		_previousPosition.setLocation( _position.getX(), _position.getY() );
		_position.setLocation( footprint.getCenterX(), footprint.getCenterY());
		try{_facing = Rules.getInstance().getAbstractApp().accessCreature(mob.getUIN()).getTemplate().getFacing();}
		catch(Exception e){_facing = 0;}
	}
	
	@Override
	public void attach(GenericMapModel map) {
		LinkedList<Light> lightsOnMap = map.getLights();
		// Light does not override equals, so this duplicate check compares identity and the same
		// light is never added twice.
		if(lightsOnMap.contains(this)) return;
		lightsOnMap.add(this);
	}

	@Override
	public void detach(GenericMapModel map) {
		// Removal also compares by identity, and the outcome is logged either way.
		boolean removed = map.getLights().remove(this);
		if(removed)
			lg.debug("Removed "+this+" from Map: "+map);
		else
			lg.error("Failed to remove "+this+" from Map: "+map);
	}

	@Override
	public String toString(){
		return _name;
	}
}
