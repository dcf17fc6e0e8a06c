/*
 * Cleans up java.awt.geom.Area outlines. scrubArea walks the path one closed sub-path at a time,
 * copying vertices into a reusable buffer and skipping any line vertex within MERGE_THRESHHOLD of
 * the previous kept one. Only sub-paths whose shoelace area exceeds MIN_REQUIRED_AREA are rebuilt.
 * pathArea walks a path the same way without merging and sums the sub-path areas. The static
 * helpers and TEST tables let main fabricate a sample area and draw it to an image file for
 * inspection.
 */
package com.calsatro.d20.common.geometry;

import com.evrenix.common.FileCommon;
import com.calsatro.d20.D20;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JLabel;

import org.apache.log4j.Logger;

/**
 * Repairs shadow areas by merging nearly identical vertices and dropping
 * sub areas that are too small to be valid.
 */
public final class ShadowRepair {

	private static final Logger lg = Logger.getLogger(ShadowRepair.class);
	
	/**
	 * Holds up to 1000 x,y vertices of the current sub-path; scrubArea returns its input untouched
	 * once a path needs more. pathArea fills the same rows, so each call overwrites the other's
	 * data and calls on one instance must not overlap.
	 */
	private final double[][] _buffer = new double[1000][2];
	private final double[] _coords = new double[6];
	private final GeneralPath _path = new GeneralPath();
	
	/**
	 * Read once at construction, so a later change of the log level does not affect trace output
	 * from this instance.
	 */
	private final boolean isTrace = lg.isTraceEnabled();
	
	/**
	 * A line vertex is dropped when it is within this distance of the last kept vertex on both
	 * axes; a closed sub-path is dropped when its area is at most MIN_REQUIRED_AREA.
	 */
	private static final double MERGE_THRESHHOLD = 0.00001;
	private static final double MIN_REQUIRED_AREA = 0.01;
	
	private static boolean shouldMerge(double x2, double y2, double x1, double y1){
		// Both axes must differ by strictly less than the threshold: (1.0, 2.0) and (1.000005,
		// 2.0) merge, (1.00002, 2.0) does not; argument order does not matter.
		return ( ( Math.abs(x1 - x2) < MERGE_THRESHHOLD ) && ( Math.abs(y1 - y2) < MERGE_THRESHHOLD ) ) ;
	}
	
	private static void debugAreaExtractPath(Area area){
		StringBuilder dbg = new StringBuilder("Area path:\n{\n");
		PathIterator iter = area.getPathIterator(null);
		double[] coords = new double[6];
		while(!iter.isDone()){
			int segmentType = iter.currentSegment(coords);
			dbg.append("  {").append(segmentType).append(',').append(coords[0]).append(',').append(coords[1]).append("},\n");
			iter.next();
		}
		dbg.append("};");
		lg.trace(dbg.toString());
	}
	
	private static void exportDebugImage(Area area){
		Rectangle bounds = area.getBounds();
		// The image runs from the origin to just past the area's maximum x and y, so the outline
		// is drawn at its own coordinates.
		final BufferedImage dImg = JAdvImageFactory.newFilled((int)bounds.getMaxX()+1, (int)bounds.getMaxY()+1, Color.WHITE);
		Graphics2D dG = (Graphics2D) dImg.getGraphics();
		dG.setColor(Color.BLUE);
		dG.draw(area);
		dG.dispose();
		try {
			File file = new File("debug/scrub.png");
			FileCommon.ensurePathExists(file);
			if(!lg.isTraceEnabled())
				lg.warn("Writing debug file: "+file.getAbsolutePath());
			D20ImageUtil.writeToFile(file, dImg, new JLabel(), D20ImageUtil.Format.PNG);
		} catch (Exception e) {
			lg.error("Failed to write debug image", e);
		}
	}

	private static final double[][] TEST_A = new double[][]{
	        {0.0,197.55676236863766,300.51891843368844},
	        {1.0,197.55676107179048,300.5189224249769},
	        {1.0,197.5567610717904,300.5189224249769},
	        {1.0,279.9999993069355,327.9999997689785},
	        {1.0,279.9999993069356,327.9999997689785},
	        {1.0,197.5567623686376,300.51891843368844},
	        {4.0,197.5567623686376,300.51891843368844},

	        {0.0,280.0,328.0},
	        {1.0,280.0,440.66552734375},
	        {1.0,280.0, 566.409049329126},
	        {1.0,280.00000000000006, 566.409049329126},
	        {1.0,304.0, 583.8460693359375},
	        {1.0,349.8359069824219, 604.2535400390625},
	        {1.0,398.9131774902344, 614.6852416992188},
	        {1.0,449.0868225097656, 614.6852416992188},
	        {1.0,479.2965067605753, 608.2639715248353},
	        {1.0,479.296506760576, 608.2639715248353},
	        {1.0,471.5199890136719, 575.5999755859375},
	        {1.0,471.7958984375, 543.6421508789062},
	        {1.0,472.0, 520.0},
	        {1.0,472.0, 453.8937072753906},
	        {1.0,472.0, 424.2101135253906},
	        {1.0,658.9329203577355, 424.2101135253906},
	        {1.0,664.0, 376.0},
	        {1.0,658.9550041465759, 328.0},

	        {4.0,658.9550041465759, 328.0}
	    };

	private static final double[][] TEST_B = new double[][]{
	        {0.0,197.55676236863766,300.51891843368844},
	        {1.0,197.55676107179048,300.5189224249769},
	        {1.0,197.5567610717904,300.5189224249769},
	        {1.0,279.9999993069355,327.9999997689785},
	        {1.0,279.9999993069356,327.9999997689785},
	        {4.0,197.5567623686376,300.51891843368844},

	    };
	
	private static final double[][] TEST_C = new double[][]{
	        {0.0,280.0,328.0},
	        {1.0,280.0,440.66552734375},
	        {1.0,280.0, 566.409049329126},
	        {1.0,280.00000000000006, 566.409049329126},
	        {1.0,304.0, 583.8460693359375},
	        {1.0,349.8359069824219, 604.2535400390625},
	        {1.0,398.9131774902344, 614.6852416992188},
	        {1.0,449.0868225097656, 614.6852416992188},
	        {1.0,479.2965067605753, 608.2639715248353},
	        {1.0,479.296506760576, 608.2639715248353},
	        {1.0,471.5199890136719, 575.5999755859375},
	        {1.0,471.7958984375, 543.6421508789062},
	        {1.0,472.0, 520.0},
	        {1.0,472.0, 453.8937072753906},
	        {1.0,472.0, 424.2101135253906},
	        {1.0,658.9329203577355, 424.2101135253906},
	        {1.0,664.0, 376.0},
	        {1.0,658.9550041465759, 328.0},

	        {4.0,280.0,328.0},
	    };
	
	private static final double[][] TEST_D =
	    { 
	        {0.0,400.0,304.0},
	        {1.0,400.0,352.0},
	        {1.0,400.0,515.3611742870273},
	        {1.0,417.18487548828125,519.013916015625},
	        {1.0,454.81512451171875,519.013916015625},
	        {1.0,491.623046875,511.190185546875},
	        {1.0,526.0,495.88458251953125},
	        {1.0,543.6976283488493,483.02649370283365},
	        {1.0,543.8369140625,466.8927307128906},
	        {1.0,544.0,448.0},
	        {1.0,544.0,406.9001159667969},
	        {1.0,544.0,376.1575927734375},
	        {1.0,605.759812647559,396.83430712020106},
	        {1.0,605.7598126475591,396.83430712020106},
	        {1.0,605.7598140796083,396.83430271282015},
	        {1.0,605.7598140796084,396.83430271282015},
	        {1.0,544.0,376.1575927734375},
	        {1.0,612.1997042088208,376.1575927734375},
	        {1.0,616.0,340.0},
	        {1.0,612.216267788077,304.0},
	        {4.0,612.216267788077,304.0},
	    };

	/**
	 * Rebuilds an Area from rows of {segment type, x, y}, the layout of the TEST arrays; types
	 * other than move, line and close are logged and skipped.
	 */
	@SuppressWarnings("unused")
	private static Area fabricate(double[][] points){
		GeneralPath test = new GeneralPath();
		for(int i = 0; i < points.length; i++){
			int segmentType = (int)points[i][0];
			if(segmentType == PathIterator.SEG_MOVETO)
				test.moveTo(points[i][1], points[i][2]);
			else if(segmentType == PathIterator.SEG_LINETO)
				test.lineTo(points[i][1], points[i][2]);
			else if(segmentType == PathIterator.SEG_CLOSE)
				test.closePath();
			else
				lg.warn("Unsupported segmentType: "+segmentType);
		}
		return new Area(test);
	}
	
	private static double[][] pathToArray(PathIterator iter, int numPoints){
		double[][] data = new double[numPoints][];
		double[] coords = new double[6];
		
		int i = 0;
		while(!iter.isDone()){
			int segmentType = iter.currentSegment(coords);
			if(segmentType == PathIterator.SEG_MOVETO){
				data[i] = new double[]{
						coords[0],
						coords[1]
					};
			}
			else if(segmentType == PathIterator.SEG_LINETO){
				data[i] = new double[]{
						coords[0],
						coords[1]
					};
			}
			else if(segmentType == PathIterator.SEG_CLOSE){
				// the closing vertex is equal to the first vertex
				data[i] = data[0];
			}
			else{
				lg.warn("Unsupported segmentType: "+segmentType);
			}
			i++;
			iter.next();
		}
		
		return data;
	}
	
	
	/**
	 * Shoelace formula over the first numPoints rows, with j trailing i and starting at the last
	 * row so the last-to-first edge is included. For (0,0),(1,0),(1,1),(0,1),(0,0) the terms sum
	 * to -2, giving 1; the absolute value makes the result independent of winding.
	 */
	private static double polygonArea(double[][] data, int numPoints){
		double area = 0.0d;
		int j = numPoints - 1;
	    for (int i = 0; i < numPoints; i++)
	    {
	    	area += ( data[j][0] + data[i][0] ) * ( data[j][1] - data[i][1] );
	        j = i;
	    }
	    return Math.abs(area * 0.5);
	}

	/**
	 * Returns a new Area built from the kept sub-paths only when a vertex was merged or a sub-path
	 * dropped; otherwise, or on any abort, the input object itself is returned.
	 */
	Area scrubArea(Area area) {
		PathIterator iter = area.getPathIterator(null);

		boolean altered = false;
		// _path is reused across calls, so it must start empty.
		_path.reset();

		int numPoints = 0;
		while(!iter.isDone()){
			// Checked before every segment, including the close that appends one more row.
			if(numPoints >= _buffer.length){
				lg.warn("Area too big for buffer");
				return area;
			}
			
			int segmentType = iter.currentSegment(_coords);
			if(segmentType == PathIterator.SEG_MOVETO){
				_buffer[0][0] = _coords[0];
				_buffer[0][1] = _coords[1];
				numPoints = 1;
			}
			else if(segmentType == PathIterator.SEG_LINETO){
				int i = numPoints-1;
				// Compares with the last kept vertex, not the last seen one, so a run of points
				// creeping by small steps collapses onto its first point.
				if(shouldMerge(_coords[0], _coords[1], _buffer[i][0], _buffer[i][1])){
					altered = true;
					if(isTrace)
						lg.trace("Skipping mergeable point");
				}
				else{
					_buffer[numPoints][0] = _coords[0];
					_buffer[numPoints][1] = _coords[1];
					numPoints++;
				}
			}
			else if(segmentType == PathIterator.SEG_CLOSE){
				// Appending a copy of the first vertex closes the ring for the area sum and for
				// the rebuilt path.
				_buffer[numPoints][0] = _buffer[0][0];
				_buffer[numPoints][1] = _buffer[0][1];
				numPoints++;

				double subArea = polygonArea(_buffer, numPoints);
				if(subArea > MIN_REQUIRED_AREA){
					
					// A sub-path that passes the area test with two or fewer rows aborts the whole
					// scrub.
					if(numPoints <= 2){
						lg.warn("subArea has insufficient number of points");
						return area;
					}
					
					if(isTrace)
						lg.trace("Allowing subArea: "+subArea);
					_path.moveTo(_buffer[0][0], _buffer[0][1]);
					for(int i = 1; i < numPoints; i++){
						_path.lineTo(_buffer[i][0], _buffer[i][1]);
					}
					_path.closePath();
				}
				else{
					if(isTrace)
						lg.trace("Ignoring subArea because area: "+subArea+" is beneath required threshhold");
					// Dropping a sub-path counts as a change even when no vertex was merged.
					altered = true;
				}

				// Resets the count so the next move starts a fresh sub-path.
				numPoints = 0;
			}
			else{
				// Curved segments such as SEG_QUADTO and SEG_CUBICTO end up here, so any curved
				// area is returned unscrubbed.
				lg.warn("Unsupported segmentType: "+segmentType);
				return area;
			}
			iter.next();
		}
		
		if(altered)
			return new Area(_path);
		
		return area;
	}

	/**
	 * Calculates the area for an input PathIterator.
	 * 
	 * @param iter
	 * @return the aggregate area for all sub polygon areas
	 */
	public double pathArea(PathIterator iter){
		// Collects vertices as scrubArea does but without merging; each sub-path's absolute area
		// is logged and added, so a hole adds to the total: a 10 by 10 outline with a 2 by 2 hole
		// gives 104.
		double totalArea = 0d;
		
		int numPoints = 0;
		double[][] data = _buffer;
		double[] coords = new double[6];
		while(!iter.isDone()){
			int segmentType = iter.currentSegment(coords);
			if(segmentType == PathIterator.SEG_MOVETO){
				_buffer[0][0] = coords[0];
				_buffer[0][1] = coords[1];
				numPoints = 1;
			}
			else if(segmentType == PathIterator.SEG_LINETO){
				_buffer[numPoints][0] = coords[0];
				_buffer[numPoints][1] = coords[1];
				numPoints++;
			}
			else if(segmentType == PathIterator.SEG_CLOSE){
				_buffer[numPoints][0] = _buffer[0][0];
				_buffer[numPoints][1] = _buffer[0][1];
				numPoints++;

				double area = polygonArea(data, numPoints);
				lg.warn("Sub area: "+area);
				totalArea += area;
			}
			else{
				lg.warn("Unsupported segmentType: "+segmentType);
			}
			iter.next();
		}

		return totalArea;
	}
	
	public static void main(String[] args){
		// Configures logging, then renders TEST_D through fabricate to debug/scrub.png, relative
		// to the working directory.
		D20.initLog4J();
		exportDebugImage(fabricate(TEST_D));
	}

}
