/*
 * Turns a legacy per-square fog-of-war mask into region polygons on a map. showConfirmation runs a
 * modal dialog that returns the chosen Mode, and isInteresting tells whether any cell is fully
 * masked at all. convertLegacyFoW builds one unit square per fully masked cell in buildMasses,
 * which can merge edge-sharing squares as it goes. consolidateMasses then merges the resulting
 * blobs further, and addMasses turns each outline into a locked MASK polygon, with the blocker's
 * message updated at each stage. Fusion relies on Blob keeping every edge of its squares and on
 * Segment matching edges regardless of direction.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapeditor.fow.Console_FogOfWar;
import com.calsatro.d20.laf.BlockerView;
import com.evrenix.jfx.thread.MinPause;
import com.lorbenix.common.logging.LoggingManager;
import org.apache.log4j.Level;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

final class LegacyFoWConverter
	{
	/**
	 * Primitive and Fused both preserve the mask, without and with merging of adjacent squares;
	 * recognizePressedOK picks among all four.
	 */
	enum Mode
		{
		Easy,
		Primitive,
		Fused,
		Discard
		}
	
	private static class ConfirmationWRP extends D20OKReadyPanel
		{
		private static final String MSG = "This Map contains a legacy Fog of War layer.\n\n"+
			"The legacy FoW was on the map as individual square level. The new FoW system is Region based. Regions are polygons that that may have any number of sides and aren't required to snap to the grid.\n"+
			"To preserve FoW, the legacy squares must be converted to Regions. You may also choose whether to fuse adjacent Regions together or to leave them as individual squares.";
		
		/**
		 * Stays Discard unless recognizePressedOK runs and picks another mode; showConfirmation
		 * reads it after the dialog returns.
		 */
		private Mode _chosenMode = Mode.Discard;
		
		/**
		 * Both this and the discard action disable the fuse box, since fusing applies only to the
		 * preserve choice; the handler reads _checkFuse at click time, after the constructor has
		 * assigned it.
		 */
		private final JRadioButton _radioEasy = LAF.Radio.dialog(new AbstractAction("Reset using Fill (recommended)") {
			@Override
			public void actionPerformed(ActionEvent ae)
				{
				_checkFuse.setEnabled(false);
				}
		});
		
		private final JRadioButton _radioDiscard;
		private final JRadioButton _radioConvert;
		private final JCheckBox _checkFuse;
		
		private ConfirmationWRP()
			{
			_radioEasy.setToolTipText("Fills the Map with uniform squares. Small maps will have 1x1 squares, medium size maps will use 2x2 etc.");
			
			_radioDiscard = LAF.Radio.dialog(new AbstractAction("Clear all Fog of War") {
				@Override
				public void actionPerformed(ActionEvent ae)
					{
					_checkFuse.setEnabled(false);
					}
			});
			_radioDiscard.setToolTipText("Clears the slate so you can add FoW anew.");
			
			_radioConvert = LAF.Radio.dialog(new AbstractAction("Preserve Fog of War") {
				@Override
				public void actionPerformed(ActionEvent ae)
					{
					_checkFuse.setEnabled(true);
					}
			});
			_radioConvert.setToolTipText("Converts the legacy FoW, perserving the shape of the originally hidden squares");
			
			ButtonGroup group = new ButtonGroup();
			group.add(_radioEasy);
			group.add(_radioDiscard);
			group.add(_radioConvert);
			
			// Selecting in code does not fire the button's action, so the fuse box's initial
			// disabled state is set explicitly below.
			_radioEasy.setSelected(true);
			
			_checkFuse = LAF.Check.dialog("Fuse adjacent Regions");
			_checkFuse.setSelected(true);
			_checkFuse.setEnabled(false);
			
			final JComponent areaConvert = LAF.Area.clear(new GridLayout(1,2));
			areaConvert.add(_radioConvert);
			areaConvert.add(_checkFuse);
			
			final JComponent area = LAF.Area.clear(new GridLayout(0,1,0,2));
			area.add(_radioEasy);
			area.add(_radioDiscard);
			area.add(areaConvert);
			
			setLayout(new BorderLayout(0,4));
			add(D20LF.Dlg.label(MSG), BorderLayout.CENTER);
			add(area, BorderLayout.SOUTH);
			setBorder(D20LF.Brdr.padded(4));
			setModal(true);
			}

		@Override
		protected Component buildEnhancedWindowContent()
			{
			final Component content = super.buildEnhancedWindowContent();
			content.setName("PopupDialog");
			return content;
			}

		@Override
		protected void recognizePressedOK() throws Exception
			{
			// Fuse only matters when preserve is chosen: preserve with the box ticked gives Fused,
			// and unticked gives Primitive.
			if(_radioEasy.isSelected())
				_chosenMode = Mode.Easy;
			else if(_radioConvert.isSelected())
				_chosenMode = _checkFuse.isSelected() ? Mode.Fused : Mode.Primitive;
			else
				_chosenMode = Mode.Discard;
			}

		@Override
		public String getTitle()
			{
			return "Legacy Conversion Confirmation";
			}
		}
	
	static Mode showConfirmation(Component source)
		{
		ConfirmationWRP wrp = new ConfirmationWRP();
		wrp.showDialog(source);
		return wrp._chosenMode;
		}

	/**
	 * Debug text: the Area's own string, then each path segment as its type code and only its
	 * first coordinate pair, so any further control points are not shown.
	 */
	private static String formatArea(Area area)
		{
		StringBuilder fmt = new StringBuilder(area.toString());
		PathIterator i = area.getPathIterator(null);
		fmt.append("\nArea Segments: [ ");
		while (!i.isDone())
			{
			double[] coords = new double[6];
			int type = i.currentSegment(coords);
			fmt.append(type).append(": ");
			fmt.append("( ").append(coords[0]).append(", ").append(coords[1]).append(" )");
			
			i.next();
			
			if(!i.isDone())
				fmt.append(", ");
			}
		fmt.append(" ]");
		return fmt.toString();
		}

	/**
	 * True as soon as any cell equals DM.MASK_ALL, and null gives false. Row width comes from row
	 * 0, so rows are taken to be of equal length.
	 */
	static boolean isInteresting(int[][] floorMask)
		{
		if(null != floorMask)
			{
			Dimension size = new Dimension(floorMask[0].length, floorMask.length);
			for (int y = 0; y < size.height; y++)
				for (int x = 0; x < size.width; x++)
					if (floorMask[y][x] == DM.MASK_ALL)
						return true;
			}
		
		return false;
		}

	/**
	 * Stages run in order: squares are built (and fused if asked), fused blobs are merged further,
	 * then polygons are added to the map. Dimensions come from the map size, not from floorMask,
	 * so the mask must cover at least that many rows and columns. A failure refreshing the fog
	 * console is logged and does not undo the conversion.
	 */
	static void convertLegacyFoW(DM dm, DMMapModel map, int[][] floorMask, BlockerView blocker, boolean fuse)
		{
		LoggingManager.debug(DMMapModel.class, "Converting legacy FoW");
		
		Dimension size = map.getSize();
		
		// Checked once so per-square formatting is skipped when debug logging is off.
		boolean debug = LoggingManager.isLoggingEnabled(LegacyFoWConverter.class, Level.DEBUG_INT);
		
		final MinPause pawz = new MinPause(500);
		final String pre = "FoW Upgrade ";
		
		blocker.updateMessage(pre + "Converting...");
		List<Blob> masses = buildMasses(floorMask, size, debug, fuse);
		LoggingManager.debug(LegacyFoWConverter.class, "Created "+masses.size()+" initial masses.");
		pawz.conclude();
		
		if(fuse)
			{
			blocker.updateMessage(pre+"Consolidating...");
			masses = consolidateMasses(masses);
			pawz.conclude();
			}
		
		blocker.updateMessage(pre+"Completing...");
		addMasses(map, masses);
		pawz.conclude();
		
		try
			{
			Console_FogOfWar console_FogOfWar = dm.demandFogOfWarConsole();
			if(null != console_FogOfWar)
				console_FogOfWar.refresh();
			}
		catch(Exception e)
			{
			LoggingManager.warn(DMMapModel.class, "Failed to refresh after FoW convert", e);
			}
		}

	/**
	 * Each blob becomes one polygon in group Legacy, named by a 1-based counter padded to four
	 * characters, e.g. 7 becomes three spaces then 7. Only MOVETO and LINETO points become knots;
	 * the closing segment is skipped and close() joins the last knot to the first. Each blob is a
	 * single square or was kept singular, so its path is one outline.
	 */
	private static void addMasses(DMMapModel map, List<Blob> masses)
		{
		int num = 1;
		for(Blob mass : masses)
			{
			final Polygon mask = Polygon.instance();
			
			
			mask.setType(Polygon.Types.MASK);
			
			mask.setShadow(false);
			final String name = String.format("%4d", num);
			mask.setName(name);
			mask.setGroup("Legacy");
			mask.setTranslationLock(true);

			LoggingManager.debug(LegacyFoWConverter.class, "Adding area "+name+": "+mass);
			
			PathIterator i = mass._area.getPathIterator(null);
			while(!i.isDone())
				{
				final double[] coords = new double[6];
				final int type = i.currentSegment(coords);
				if(type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO)
					mask.addKnot(coords[0], coords[1], map);
				
				i.next();
				}
			
			mask.close();
			
			mask.calcNormals();
			mask.calcBounds();
			
			map.getFOWPolygons().add(mask);
			
			num++;
			}
		}

	/**
	 * Scans rows top to bottom, left to right, making a unit square at (x, y) for each fully
	 * masked cell. With fuse on, a square joins the first blob that accepts it, so it attaches to
	 * only one of two blobs it touches. E.g. with cells (0,0) and (2,0), then (0,1), (1,1) and
	 * (2,1), the second row joins the (0,0) blob while (2,0) stays on its own until
	 * consolidateMasses merges it.
	 */
	private static List<Blob> buildMasses(int[][] floorMask, Dimension size, boolean debug, boolean fuse)
		{
		final List<Blob> masses = new ArrayList<Blob>();
		
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				if (floorMask[y][x] == DM.MASK_ALL)
					{
					final Rectangle2D square = new Rectangle2D.Double(x, y, 1, 1);
					final Area area = new Area(square);
					if (debug)
						LoggingManager.debug(LegacyFoWConverter.class, formatArea(area));
					
					boolean combined = false;
					if(fuse)
						for(Blob existingMass : masses)
							if (existingMass.attemptAnnex(area))
								{
								combined = true;
								break;
								}
					
					if(!combined)
						masses.add(new Blob(area));
					}
		
		return masses;
		}

	/**
	 * Treats index i as the active blob and tries to annex every later blob, removing each one it
	 * absorbs without advancing trav. After any merge the same blob is tried again, since its
	 * grown outline may now reach blobs it missed; only a pass with no merge moves i on. The loop
	 * ends once the last index has been active with no merge, and the empty check keeps get(0) off
	 * an empty list.
	 */
	private static List<Blob> consolidateMasses(List<Blob> originalMasses)
		{
		if(originalMasses.isEmpty())
			return Collections.emptyList();
			
		List<Blob> masses = new ArrayList<Blob>(originalMasses);
		boolean changed = true;
		int i = 0;
		while(changed)
			{
			LoggingManager.debug(LegacyFoWConverter.class, "Performing consolidation loop");
			
			changed = false;
			
			final Blob active = masses.get(i);
			
			int trav = i + 1;
			while(trav < masses.size())
				{
				final Blob other = masses.get(trav);
				LoggingManager.debug(LegacyFoWConverter.class, "Comparing "+i+" to "+trav);
				if(active.attemptAnnex(other))
					{
					masses.remove(trav);
					changed = true;
					continue;
					}
				
				trav++;
				}
			
			if(!changed && (i + 1) < masses.size())
				{
				i++;
				changed = true;
				}
			}
		
		return masses;
		}

	private static Point2D.Double flatten(double[] coord)
		{
		return new Point2D.Double(coord[0],coord[1]);
		}

	/**
	 * Turns a square's outline into edges: the first read takes the starting MOVETO point, each
	 * LINETO adds an edge from the previous point, and a final edge returns to the start. A single
	 * square is expected to give four edges; any other count only logs a warning.
	 */
	private static List<Segment> flatten(Area area)
		{
		final ArrayList<Segment> segments = new ArrayList<Segment>();
		
		PathIterator i = area.getPathIterator(null);
		double[] coords = new double[6];
		i.currentSegment(coords);
		Point2D.Double first = flatten(coords);
		Point2D.Double from = first;
		Point2D.Double to = null;
		while(!i.isDone())
			{
			coords = new double[6];
			int type = i.currentSegment(coords);
			if(type == PathIterator.SEG_LINETO)
				{
				to = flatten(coords);
				segments.add(new Segment(from, to));
				
				from = to;
				}
			
			i.next();
			}
		
		if(null != to)
			segments.add(new Segment(to, first));
		
		if(segments.size() != 4)
			LoggingManager.warn(LegacyFoWConverter.class, "Unexpected number of segments");
		return segments;
		}

	/**
	 * A fused group of squares. _originalSegments keeps every edge of every absorbed square,
	 * interior ones included, so a new square joins if any of its edges exactly matches one
	 * already recorded and the union stays a single outline. Squares touching only at a corner
	 * never join.
	 */
	private static class Blob
		{
		private final List<Segment> _originalSegments;
		private final Area _area;
		
		private Blob(Area area)
			{
			this._area = area;
			// Held in its own list because every annex appends to it.
			this._originalSegments = new ArrayList<Segment>(flatten(area));
			}

		/**
		 * True on the first edge of other found in self by Segment equality; edges must match
		 * exactly, with no tolerance.
		 */
		private static boolean canConbine(List<Segment> self, List<Segment> other)
			{
			for(Segment otherSeg : other)
				if(self.contains(otherSeg))
					return true;
			
			return false;
			}

		private boolean canConbine(List<Segment> other)
			{
			return canConbine(_originalSegments, other);
			}

		private boolean canConbine(Blob other)
			{
			return canConbine(_originalSegments, other._originalSegments);
			}
		
		/**
		 * Unions the square into _area in place and records its edges; returns false and changes
		 * nothing when no edge is shared or the union would not be a single outline.
		 */
		private boolean attemptAnnex(Area other)
			{
			final List<Segment> otherSegments = flatten(other);
			if(canConbine(otherSegments) && staysSingular(other))
				{
				_area.add(other);
				_originalSegments.addAll(otherSegments);
				return true;
				}
			
			return false;
			}

		/**
		 * Unions on a copy so _area is untouched when the result is refused. This refuses unions
		 * that would leave a hole: in a ring of eight squares around an empty cell, the square
		 * that would close the ring would create a second subpath, so it stays a separate blob.
		 */
		private boolean staysSingular(Area other)
			{
			final Area merged = new Area(_area);
			merged.add(other);
			return merged.isSingular();
			}

		/**
		 * Appends other's edges as well, so later squares can match any of them; the caller
		 * removes other from its list.
		 */
		private boolean attemptAnnex(Blob other)
			{
			if(canConbine(other) && staysSingular(other._area))
				{
				_area.add(other._area);
				_originalSegments.addAll(other._originalSegments);
				return true;
				}
			
			return false;
			}
		
		}
	
	private static class Segment
		{
		private final Point2D.Double _from;
		private final Point2D.Double _to;
		
		Segment(Point2D.Double from, Point2D.Double to)
			{
			this._from = from;
			this._to = to;
			}
		
		@Override
		public int hashCode()
			{
			int code = _from.hashCode();
			code = (37 * code) + _to.hashCode();
			return code;
			}
		
		/**
		 * Direction is ignored, so a shared edge matches however each neighbouring square traced
		 * it.
		 */
		public boolean equals(Segment other)
			{
			return (_from.equals(other._from) && _to.equals(other._to)) || (_from.equals(other._to) && _to.equals(other._from));
			}
		
		/**
		 * List.contains calls this overload, which defers to the typed one.
		 */
		@Override
		public boolean equals(Object other)
			{
			if(other instanceof Segment)
				return equals((Segment)other);
			
			return false;
			}
		}
	}
