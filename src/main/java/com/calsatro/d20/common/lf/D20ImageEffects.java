/*
 * Static Java2D helpers that draw map overlays and transform images. The overlays are reticles,
 * hidden-cell checkerboards, masks, tints, target circles, attack vectors between cells, and text
 * with a drop shadow. The image helpers fit, tile, rotate, colourize, blur, darken and convert
 * images to BufferedImage. Methods that change the clip, stroke, transform or rendering hints
 * first take a copy with create() and dispose it afterwards, so the caller's Graphics2D keeps its
 * state. The target and vector methods read cell bounds and pixels per cell from the given
 * GenericMapView, but take the grid scale from the map view of the Rules singleton's app. The
 * image helpers chain: blurImage uses toBufferedImage, which uses hasAlpha, and the Icon overload
 * of rescale goes through extractImage.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.map.GenericMapView;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.ConvolveOp;
import java.awt.image.ImageObserver;
import java.awt.image.Kernel;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.awt.image.PixelGrabber;
import java.awt.image.ShortLookupTable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.log4j.Level;

public class D20ImageEffects {
   /**
    * Light colour used for the front stroke of drawMaskX, and at alpha 200 for the origin, target
    * and vector outlines.
    */
   public static final Color OFF_WHITE = new Color(220, 220, 220);

   /**
    * Only static helpers live here, so the constructor is private and no instance is ever made.
    */
   private D20ImageEffects() {
   }

   /**
    * The shorter side of an image is split into this many checker squares; an image whose shorter
    * side is under 12 pixels is left unchanged.
    */
   private static final int HIDDEN_SIDE = 12;

   /**
    * Punches a transparent checkerboard into the image in place. For a 48x36 image the side is 36
    * and delta is 3: row y=0 clears 3x3 squares at x=3, 9, 15 and so on, row y=3 starts at x=0,
    * and the rows keep alternating.
    */
   public static void markAsHidden(BufferedImage bImg) {
      final int width = bImg.getWidth();
      final int height = bImg.getHeight();
      final int side = Math.min(width, height);
      final Graphics2D g2 = (Graphics2D) bImg.getGraphics();
      // clearRect fills with the background colour, so setting fully transparent black here is
      // what makes the cleared squares see-through.
      g2.setBackground(new Color(0, 0, 0, 0));

      if (side < HIDDEN_SIDE)
         return;

      // Integer division, so any remainder of the side is not spread out; a 40-pixel side gives
      // squares of 3, not 3.33.
      final int delta = side / HIDDEN_SIDE;
      boolean oddRow = false;

      for (int y = 0; y < height; y += delta) {
         //the first one hits 0 if odd row, otherwise delta
         for (int x = oddRow ? 0 : delta; x < width; x += (delta * 2))
            g2.clearRect(x, y, delta, delta);

         //alternate rows
         oddRow = !oddRow;
      }

   }

   /**
    * Outlines the box from (x1, y1) to (x2, y2), counting both end pixels. The copy is anchored at
    * (x1, y1), so that point must be the top-left corner; abs only makes the size the same
    * whichever order the corners come in.
    */
   public static void drawReticle(Graphics2D g2, int x1, int y1, int x2, int y2) {
      final int w = Math.abs(x2 - x1) + 1;
      final int h = Math.abs(y2 - y1) + 1;
      // The copy is translated to (x1, y1) and clipped to w x h, so the coordinates below are
      // local, and the caller's stroke is left as it was.
      g2 = (Graphics2D) g2.create(x1, y1, w, h);
      g2.setStroke(new BasicStroke(1f));

      x1 = 0;
      y1 = 0;
      x2 = w - 1;
      y2 = h - 1;
      g2.setColor(D20LF.C.Map.reticleLight());
      // drawRect with width w-1 covers exactly w pixels. For x1=10 and x2=19, w is 10 and the
      // outline runs over local 0..9.
      g2.drawRect(x1, y1, x2, y2);
      g2.dispose();
   }

   /**
    * Outlines the box, then fills its inside inset by borderThickness on every side. For x1=0,
    * x2=19 and a border of 2, w is 16 and the fill covers 2..17. The fill colour stays set on the
    * caller's g2 afterwards.
    */
   public static void drawReticle_Shaded(final Graphics2D g2, final int x1, final int y1, final int x2, final int y2, final int borderThickness) {
      final int w = x2 - x1 + 1 - borderThickness * 2;
      final int h = y2 - y1 + 1 - borderThickness * 2;
      drawReticle(g2, x1, y1, x2, y2);
      g2.setColor(D20LF.C.Map.reticleAlpha());
      g2.fillRect(x1 + borderThickness, y1 + borderThickness, w, h);
   }

   /**
    * Draws txt inside a shaded reticle centred on (atX, atY). The font size is half a cell, but
    * never below the reticle minimum size.
    */
   public static void drawReticle_Text(final Graphics2D g2, final int atX, final int atY, final String txt, final int pixelsPerCell, final ImageObserver observer) {
      final int sizeFont = Math.max(pixelsPerCell / 2, D20LF.F.getReticleMinSize());
      final BufferedImage bImg = JAdvImageFactory.newLabelImage(txt, D20LF.F.reticle(sizeFont), D20LF.C.Map.reticleText());

      final int borderThickness = 2;
      final int doubleBorderThickness = borderThickness * 2;
      final int w = bImg.getWidth() + doubleBorderThickness;
      final int h = bImg.getHeight() + doubleBorderThickness;
      // Centres the padded box on the point. A 40x14 label gives a 44x18 box whose left edge is at
      // atX-22 and top at atY-9.
      final int x1 = atX - w / 2;
      final int y1 = atY - h / 2;
      final Graphics2D g2_2 = (Graphics2D) g2.create(x1, y1, w, h);

      // The box is drawn in the copy's local coordinates, and the label is then placed just inside
      // the 2-pixel border.
      drawReticle_Shaded(g2_2, 0, 0, w - 1, h - 1, borderThickness);
      g2_2.drawImage(bImg, borderThickness, borderThickness, observer);
      g2_2.dispose();
   }

   /**
    * Draws an X inset by tab from each edge: first a black X shifted right by tab as a shadow,
    * then an off-white X on top. For bounds (0,0,20,20) and tab 2, the off-white lines run from
    * (2,2) to (18,18), and the black ones from (4,2) to (20,18).
    */
   public static void drawMaskX(final Graphics2D g2, final Rectangle bounds, final int tab) {
      final int x1 = bounds.x + tab;
      final int y1 = bounds.y + tab;
      final int x2 = bounds.x + bounds.width - tab;
      final int y2 = bounds.y + bounds.height - tab;

      g2.setColor(Color.BLACK);
      g2.drawLine(x1 + tab, y1 + 0, x2 + tab, y2 + 0);
      g2.drawLine(x2 + tab, y1 + 0, x1 + tab, y2 + 0);
      g2.setColor(OFF_WHITE);
      g2.drawLine(x1, y1, x2, y2);
      g2.drawLine(x2, y1, x1, y2);
   }

   /**
    * Fills bounds with color on the caller's graphics; any translucency comes only from the
    * colour's own alpha.
    */
   public static void drawAlpha(final Graphics2D g2, final Rectangle bounds, final Color color) {
      g2.setColor(color);
      g2.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
   }

   /**
    * Only the RGB part of this colour (black) is used; drawTint replaces its alpha of 180 with the
    * one it is given.
    */
   private static final Color TINT = new Color(0, 0, 0, 180);

   public static void drawTint(final Graphics2D g2, final Rectangle bounds, final int alpha) {
      drawAlpha(g2, bounds, new Color(TINT.getRed(), TINT.getGreen(), TINT.getBlue(), alpha));
   }

   /**
    * Scales img to the largest size that fits inside bounds while keeping its aspect ratio, and
    * centres it along the axis left over. For 200x100 bounds and a 400x100 image, the ratio 4 is
    * above 2, so scaledH is 50 and the image is drawn at y+25 across the full width.
    */
   public static void drawBestFit(final Graphics2D g2, final Image img, final Rectangle bounds, final ImageObserver observer) {
      Rectangle iBounds;

      // Precompute
      final int W = bounds.width;
      final int H = bounds.height;
      final int w = img.getWidth(observer);
      final int h = img.getHeight(observer);
      // Width over height of the image; it decides below whether the width or the height of the
      // bounds limits the scaling.
      final double ratio = ((double) w / h);

      // A square image in square bounds fills them exactly; in other cases the longer side of the
      // image takes the full side of the bounds.
      if (W == H) {
         // square
         if (w == h)
            // same shape as destination
            iBounds = new Rectangle(bounds.x, bounds.y, W, H);
         else if (w > h) {
            // wide image
            final int scaledH = (int) (W / ratio);
            iBounds = new Rectangle(bounds.x, bounds.y + (H - scaledH) / 2, W, scaledH);
         } else {
            // tall image
            final int scaledW = (int) (H * ratio);
            iBounds = new Rectangle(bounds.x + (W - scaledW) / 2, bounds.y, scaledW, H);
         }
      } else if (W > H) {
         // wide bounds
         if (w == h) {
            // square image
            final int scaledW = H;
            iBounds = new Rectangle(bounds.x + (W - scaledW) / 2, bounds.y, scaledW, H);
         } else if (ratio > (double) W / H) {
            // image wider than the bounds
            final int scaledH = (int) (W / ratio);
            iBounds = new Rectangle(bounds.x, bounds.y + (H - scaledH) / 2, W, scaledH);
         } else {
            // tall image, or wide image no wider than the bounds
            final int scaledW = (int) (H * ratio);
            iBounds = new Rectangle(bounds.x + (W - scaledW) / 2, bounds.y, scaledW, H);
         }
      } else {
         // tall bounds
         if (w == h) {
            // square image
            final int scaledH = W;
            iBounds = new Rectangle(bounds.x, bounds.y + (H - scaledH) / 2, W, scaledH);
         } else if (ratio > (double) W / H) {
            // wide image, or tall image less tall than the bounds
            final int scaledH = (int) (W / ratio);
            iBounds = new Rectangle(bounds.x, bounds.y + (H - scaledH) / 2, W, scaledH);
         } else {
            // tall image
            final int scaledW = (int) (H * ratio);
            iBounds = new Rectangle(bounds.x + (W - scaledW) / 2, bounds.y, scaledW, H);
         }
      }

      // The whole source, from (0, 0) to (w, h), is stretched into the computed box in one
      // drawImage call.
      g2.drawImage(img, iBounds.x, iBounds.y, iBounds.x + iBounds.width, iBounds.y + iBounds.height, 0, 0, w, h, observer);
   }

   /**
    * Fills four L-shaped brackets in the corners of r, each 2/5 of a side long and 1/5 thick. For
    * a 100x100 r, the top-left one has the corners (0,0), (40,0), (40,20), (20,20), (20,40) and
    * (0,40).
    */
   public static void drawFourCornersReticle(final Graphics2D g2, final Color color, final Rectangle r) {
      final Graphics2D g2_2 = (Graphics2D) g2.create(r.x, r.y, r.width, r.height);

      g2_2.setColor(color);

      final int x1 = 0;
      final int y1 = 0;
      // The fractions are cast to int, which truncates, and x6/y6 are the last pixel inside r, so
      // the brackets stay inside the clip of the copy.
      final int x2 = (int) (r.width * 0.2);
      final int y2 = (int) (r.height * 0.2);
      final int x3 = (int) (r.width * 0.4);
      final int y3 = (int) (r.height * 0.4);
      final int x4 = (int) (r.width * 0.6);
      final int y4 = (int) (r.height * 0.6);
      final int x5 = (int) (r.width * 0.8);
      final int y5 = (int) (r.height * 0.8);
      final int x6 = r.width - 1;
      final int y6 = r.height - 1;

      // Each polygon traces one L from its outer corner; the other three mirror this one
      // horizontally, vertically or both.
      g2_2.fill(new Polygon(new int[]{x1, x3, x3, x2, x2, x1}, new int[]{y1, y1, y2, y2, y3, y3}, 6));
      g2_2.fill(new Polygon(new int[]{x4, x6, x6, x5, x5, x4}, new int[]{y1, y1, y3, y3, y2, y2}, 6));
      g2_2.fill(new Polygon(new int[]{x4, x5, x5, x6, x6, x4}, new int[]{y5, y5, y4, y4, y6, y6}, 6));
      g2_2.fill(new Polygon(new int[]{x1, x2, x2, x3, x3, x1}, new int[]{y4, y4, y5, y5, y6, y6}, 6));

      g2_2.dispose();
   }

   /**
    * Draws the two diagonals of the box from (x1, y1) to (x2, y2) in the current colour of g2.
    */
   public static final void drawX(final Graphics2D g2, int x1, int y1, int x2, int y2) {
      g2.drawLine(x1, y1, x2, y2);
      g2.drawLine(x1, y2, x2, y1);
   }

   public static final void drawX(final Graphics2D g2, final Rectangle bounds) {
      // Subtracts 1 so that the X ends on the last pixel inside bounds rather than one pixel past
      // it.
      drawX(g2, bounds.x, bounds.y, bounds.x + bounds.width - 1, bounds.y + bounds.height - 1);
   }

   public static final void drawClippedLine(final Graphics2D g2, final Rectangle from, final Rectangle to) {
      // A copy is used so that the clip changed below does not leak back to the caller.
      final Graphics2D g2_2 = (Graphics2D) g2.create();

      // Get the set of what needs to be removed
      if (g2_2.getClip() != null) {
         Area clipTo = new Area(g2_2.getClip());
         // Subtracting each rectangle cuts it out of the clip, so the centre-to-centre line is
         // hidden inside both cells and nothing outside the original clip is added.
         clipTo.subtract(new Area(from));
         clipTo.subtract(new Area(to));

         // Clip
         g2_2.setClip(clipTo);
      }

      // Joins the two centres. Integer division means a 5-pixel-wide cell at x=10 gives a centre x
      // of 12.
      g2_2.drawLine(from.x + from.width / 2, from.y + from.height / 2, to.x + to.width / 2, to.y + to.height / 2);
      g2_2.dispose();
   }

   public static final void drawClippedLine2D(final Graphics2D g2, final Rectangle2D from, final Rectangle2D to) {
      // Works like drawClippedLine but takes double rectangles; the centres are truncated to int
      // only when the line is drawn.
      final Graphics2D g2_2 = (Graphics2D) g2.create();

      // Get the set of what needs to be removed
      if (g2_2.getClip() != null) {
         final Area clipTo = new Area(g2_2.getClip());
         // Same cut as drawClippedLine: both rectangles leave the clip.
         clipTo.subtract(new Area(from));
         clipTo.subtract(new Area(to));

         // Clip
         g2_2.setClip(clipTo);
      }

      g2_2.drawLine((int) (from.getX() + (from.getWidth() / 2)), (int) (from.getY() + (from.getHeight() / 2)), (int) (to.getX() + (to.getWidth() / 2)), (int) (to.getY() + (to.getHeight() / 2)));
      g2_2.dispose();
   }

   public static final void drawUnClippedLine(final Graphics2D g2, final Point from, final Point to) {
      g2.drawLine(from.x, from.y, to.x, to.y);
   }

   public static final void drawUnClippedLine2D(final Graphics2D g2, final Point2D from, final Point2D to) {
      // Each coordinate is truncated toward zero, so (3.9, -1.5) is drawn at (3, -1).
      g2.drawLine((int) from.getX(), (int) from.getY(), (int) to.getX(), (int) to.getY());
   }

   /**
    * Draws the clipped line between the cells, then an X over the from cell, both in the current
    * colour of g2.
    */
   public static final void drawXClippedLine(final Graphics2D g2, final Rectangle from, final Rectangle to) {
      drawClippedLine(g2, from, to);

      drawX(g2, from.x, from.y, from.x + from.width - 1, from.y + from.height - 1);
   }

   /**
    * Draws text with a drop shadow above area. cX is the horizontal middle of area, and cY is half
    * a text height above the top edge, moved down by offset.
    */
   public static final void drawTextN(final Graphics2D g2, final String text, final Rectangle area, final Color fg, final Color fg2, final Font f, final int offset) {
      final FontMetrics fm = g2.getFontMetrics(f);
      // The height uses max ascent plus max descent, so every string in a given font gets the same
      // vertical placement, whatever its glyphs.
      final Dimension size = new Dimension(fm.stringWidth(text), fm.getMaxAscent() + fm.getMaxDescent());

      final int cX = area.x + area.width / 2;
      final int cY = area.y - size.height / 2 + offset;

      // The shadow is painted first, one pixel down and right in fg2, so that the fg text painted
      // next sits on top of it.
      JAdvImageFactory.paintLabel(g2, cX + 1, cY + 1, text, f, fg2);
      JAdvImageFactory.paintLabel(g2, cX, cY, text, f, fg);
   }

   /**
    * Mirror of drawTextN below area: cY is half a text height under the bottom edge, moved up by
    * offset.
    */
   public static final void drawTextS(final Graphics2D g2, final String text, final Rectangle area, final Color fg, final Color fg2, final Font f, final int offset) {
      final FontMetrics fm = g2.getFontMetrics(f);
      final Dimension size = new Dimension(fm.stringWidth(text), fm.getMaxAscent() + fm.getMaxDescent());

      final int cX = area.x + area.width / 2;
      final int cY = area.y + area.height + size.height / 2 - offset;

      JAdvImageFactory.paintLabel(g2, cX + 1, cY + 1, text, f, fg2);
      JAdvImageFactory.paintLabel(g2, cX, cY, text, f, fg);
   }

   /**
    * Turns double coordinates into an int Polygon by truncation. The point count comes from xD, so
    * yD must be at least as long.
    */
   public static Polygon polygon(final double[] xD, final double[] yD) {
      final int[] intXs = new int[xD.length];
      final int[] intYs = new int[xD.length];
      for (int i = 0; i < xD.length; i++) {
         intXs[i] = (int) xD[i];
         intYs[i] = (int) yD[i];
      }
      return new Polygon(intXs, intYs, intXs.length);
   }

   /**
    * Outlines a square centred on the origin cell, half the cell's size times the grid scale. A
    * 40x40 cell at scale 1 gives a 20x20 outline inset by 10.
    */
   public static void drawOriginOfVector(final Graphics2D g2, final GenericMapView mapView, final Rectangle boundsOrigin) {
      // The grid scale comes from the app's map view held by Rules, not from the mapView argument,
      // which only supplies pixels per cell.
      final int scale = Rules.getInstance().getAbstractApp().accessMapView().getGridScale();

      final Graphics2D g2_2 = (Graphics2D) g2.create();

      g2_2.setColor(D20LF.C.withAlpha(OFF_WHITE, 200));
      g2_2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      final int someWidth = boundsOrigin.width * scale / 2;
      final int someHeight = boundsOrigin.height * scale / 2;
      final Rectangle origin = new Rectangle(
              boundsOrigin.x + (boundsOrigin.width / 2) - (someWidth / 2),
              boundsOrigin.y + (boundsOrigin.height / 2) - (someHeight / 2),
              someWidth, someHeight);
      // The stroke is an eighth of the scaled cell size, at least 1: 40 pixels per cell at scale 1
      // gives 5, and 6 pixels per cell gives 1.
      g2_2.setStroke(new BasicStroke(Math.max(1, mapView.accessState().getPixelsPerCell() * scale / 8)));
      g2_2.draw(origin);
      g2_2.dispose();
   }

   /**
    * Outlines a circle over the target cell whose diameter is the cell size times the grid scale.
    */
   public static void drawTarget(final Graphics2D g2, final GenericMapView mapView, final Point to, final boolean centerAtVertex) {
      final Graphics2D g2_2 = (Graphics2D) g2.create();

      // The bounds returned by the map view are shifted below in place when centerAtVertex is set.
      final Rectangle targetBounds = mapView.getCellBounds(to);
      final int scale = Rules.getInstance().getAbstractApp().accessMapView().getGridScale();

      // Moves the box half a cell up and left, so at scale 1 the circle is centred on the cell's
      // top-left corner. A cell at (80,40) with size 40 becomes (60,20), with its centre at
      // (80,40).
      if (centerAtVertex) {
         targetBounds.x -= targetBounds.width / 2;
         targetBounds.y -= targetBounds.height / 2;
      }

      g2_2.setColor(D20LF.C.withAlpha(OFF_WHITE, 200));
      g2_2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      final float xOffset = 0.0f;
      final float yOffset = 0.0f;

      final Ellipse2D.Float reticle = new Ellipse2D.Float(targetBounds.x + xOffset, targetBounds.y + yOffset, targetBounds.width * scale, targetBounds.height * scale);
      g2_2.setStroke(new BasicStroke(Math.max(1, mapView.accessState().getPixelsPerCell() * scale / 8)));
      g2_2.draw(reticle);
      g2_2.dispose();
   }

   /**
    * Double version of drawTarget. At grid scales above 1, the circle is pulled up and left by
    * half a scaled cell instead of by centerAtVertex alone.
    */
   public static void drawTarget(final Graphics2D g2, final GenericMapView mapView, final Point2D to, final boolean centerAtVertex) {
      final Graphics2D g2_2 = (Graphics2D) g2.create();

      final Rectangle2D targetBounds = mapView.getCellBounds(to);

      if (centerAtVertex) {
         final double x = targetBounds.getX() - targetBounds.getWidth() / 2;
         final double y = targetBounds.getY() - targetBounds.getHeight() / 2;
         targetBounds.setRect(x, y, targetBounds.getWidth(), targetBounds.getHeight());
      }

      g2_2.setColor(D20LF.C.withAlpha(OFF_WHITE, 200));
      g2_2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      final int gridScale = Rules.getInstance().getAbstractApp().accessMapView().getGridScale();
      double xOffset = 0.0;
      double yOffset = 0.0;
      // With 40 pixels per cell and scale 2, the offset is 40, so a 40-wide cell at x=100 gives an
      // 80-wide ellipse starting at x=60.
      if (gridScale > 1) {
         xOffset = mapView.accessState().getPixelsPerCell() * gridScale / 2;
         yOffset = mapView.accessState().getPixelsPerCell() * gridScale / 2;
      }

      final Ellipse2D reticle = new Ellipse2D.Double(targetBounds.getX() - xOffset, targetBounds.getY() - yOffset, targetBounds.getWidth() * gridScale, targetBounds.getHeight() * gridScale);
      g2_2.setStroke(new BasicStroke(Math.max(1, mapView.accessState().getPixelsPerCell() * gridScale / 8)));
      g2_2.draw(reticle);
      g2_2.dispose();
   }

   public static void drawTarget(final Graphics2D g2, final GenericMapView mapView, final Point to) {
      drawTarget(g2, mapView, to, false);
   }

   /**
    * Draws the attacker's origin square, the target circle, and a line joining the two cell
    * centres that is hidden inside both shapes.
    */
   public static void drawTargetVector(final Graphics2D g2, final GenericMapView mapView, final Point from, final Point to) {
      final Graphics2D g2_2 = (Graphics2D) g2.create();

      final Rectangle attackFromBounds = mapView.getCellBounds(from);
      final Rectangle targetBounds = mapView.getCellBounds(to);

      g2_2.setColor(D20LF.C.withAlpha(OFF_WHITE, 200));
      g2_2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      final int gridScale = Rules.getInstance().getAbstractApp().accessMapView().getGridScale();
      int xOffset = 0;
      int yOffset = 0;
      if (gridScale > 1) {
         xOffset = mapView.accessState().getPixelsPerCell() * gridScale / 2;
         yOffset = mapView.accessState().getPixelsPerCell() * gridScale / 2;
      }

      // The origin square is half the cell size before scaling. A 40x40 cell at (0,0) with scale 1
      // gives the square (10,10,20,20).
      final int someWidth = attackFromBounds.width / 2;
      final int someHeight = attackFromBounds.height / 2;
      final Rectangle origin = new Rectangle(
              attackFromBounds.x + (attackFromBounds.width / 2) - (someWidth / 2) - (xOffset / 2),
              attackFromBounds.y + (attackFromBounds.height / 2) - (someHeight / 2) - (yOffset / 2),
              someWidth * gridScale, someHeight * gridScale);
      g2_2.setStroke(new BasicStroke(mapView.accessState().getPixelsPerCell() * gridScale / 8));
      g2_2.draw(origin);

		final Ellipse2D.Float reticle = new Ellipse2D.Float(targetBounds.x - xOffset, targetBounds.y - yOffset, targetBounds.width * gridScale, targetBounds.height * gridScale);
      g2_2.draw(reticle);

		// The clip starts as the whole view area and has both shapes cut out of it. setClip
		// replaces the clip of the copy, so the line is limited by the view's size rather than by
		// the caller's clip.
		final Area area = new Area(new Rectangle(mapView.getSize()));
      area.subtract(new Area(reticle));
      area.subtract(new Area(origin));
      g2_2.setClip(area);

      // Drawn last and under the new clip, so only the stretch between the square and the circle
      // shows.
      g2_2.drawLine(attackFromBounds.x + attackFromBounds.width / 2, attackFromBounds.y + attackFromBounds.height / 2, targetBounds.x + targetBounds.width / 2, targetBounds.y + targetBounds.height / 2);
      g2_2.dispose();
   }

   /**
    * Double version of drawTargetVector. Only the final line coordinates are truncated to int; the
    * shapes keep fractional positions.
    */
   public static void drawTargetVector2D(final Graphics2D g2, final GenericMapView mapView, final Point2D from, final Point2D to) {
      final Graphics2D g2_2 = (Graphics2D) g2.create();

      final Rectangle2D attackFromBounds = mapView.getCellBounds(from);
      final Rectangle2D targetBounds = mapView.getCellBounds(to);

      g2_2.setColor(D20LF.C.withAlpha(OFF_WHITE, 200));
      g2_2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      final int gridScale = Rules.getInstance().getAbstractApp().accessMapView().getGridScale();
      double xOffset = 0.0;
      double yOffset = 0.0;
      if (gridScale > 1) {
         xOffset = mapView.accessState().getPixelsPerCell() * gridScale / 2;
         yOffset = mapView.accessState().getPixelsPerCell() * gridScale / 2;
      }

      final double someWidth = attackFromBounds.getWidth() / 2.0;
      final double someHeight = attackFromBounds.getHeight() / 2.0;
      final Rectangle2D origin = new Rectangle2D.Double(
              attackFromBounds.getX() + (attackFromBounds.getWidth() / 2.0) - (someWidth / 2.0) - (xOffset / 2.0),
              attackFromBounds.getY() + (attackFromBounds.getHeight() / 2.0) - (someHeight / 2.0) - (yOffset / 2.0),
              someWidth * gridScale, someHeight * gridScale);
      g2_2.setStroke(new BasicStroke(mapView.accessState().getPixelsPerCell() * gridScale / 8));
      g2_2.draw(origin);

		final Ellipse2D.Double reticle = new Ellipse2D.Double(targetBounds.getX() - xOffset, targetBounds.getY() - yOffset, targetBounds.getWidth() * gridScale, targetBounds.getHeight() * gridScale);
      g2_2.draw(reticle);

		final Area area = new Area(new Rectangle(mapView.getSize()));
      area.subtract(new Area(reticle));
      area.subtract(new Area(origin));
      g2_2.setClip(area);

      g2_2.drawLine((int) (attackFromBounds.getX() + (attackFromBounds.getWidth() / 2)), (int) (attackFromBounds.getY() + (attackFromBounds.getHeight() / 2)), (int) (targetBounds.getX() + (targetBounds.getWidth() / 2)), (int) (targetBounds.getY() + (targetBounds.getHeight() / 2)));
      g2_2.dispose();
   }

   /**
    * Draws a horizontal strip of the given width: the west cap, then the centre image tiled, then
    * the east cap. If any of the three images is null, a 1-pixel red line marks the strip instead.
    */
   public static void drawWestCenterEast(final Graphics2D g2, final Point at, final int width, final Image imgW, final Image imgC, final Image imgE, final ImageObserver observer) {
      if (imgW == null || imgC == null || imgE == null) {
         g2.setColor(Color.RED);
         g2.fillRect(at.x, at.y, width, 1);
         return;
      }

      final int centerInset = imgW.getWidth(observer);
      final int centerWidth = imgC.getWidth(observer);

      g2.drawImage(imgW, at.x, at.y, observer);
      // The east cap is placed at the strip's end minus the west cap's width, so both caps are
      // expected to be equally wide.
      int widthMinusInset = at.x + width - centerInset;
      // Tiles the centre image up to the east cap. With width 100, a west cap of 10 and a centre
      // of 15, tiles start at 10, 25 … 85, and the tile at 85 runs under the east cap drawn at 90.
      for (int x = at.x + centerInset; x < widthMinusInset; x += centerWidth)
         g2.drawImage(imgC, x, at.y, observer);
      g2.drawImage(imgE, widthMinusInset, at.y, observer);
   }

   /**
    * Rotates img by angle degrees about its centre, can tint it, and draws it into the box from
    * (dx1, dy1) to (dx2, dy2). The image is first centred on a square canvas so that the rotation
    * has room and keeps its pivot in the middle.
    */
   public static void drawRotatedAndColorized(final Graphics2D g2, final Image img, final int dx1, final int dy1, final int dx2, final int dy2, 
   	final int angle, final Color color, final ImageObserver observer) {
      final int w = dx2 - dx1;
      final int h = dy2 - dy1;
      final int square = Math.max(w, h);
      final int halfSquare = square / 2;

      // A square under 6 pixels (half under 3) is skipped and nothing is drawn.
      if (halfSquare < 3)
         // will not be visible
         return;

      BufferedImage bImg = JAdvImageFactory.newImageARGB(square, square);
      // Centres the image on the square. A 30x20 box gives a 30x30 canvas with the image at y=5.
      final int x = (square - w) / 2;
      final int y = (square - h) / 2;

      final Graphics2D g2_Img = (Graphics2D) bImg.getGraphics();
      g2_Img.drawImage(img, x, y, x + w - 1, y + h - 1, 0, 0, img.getWidth(observer), img.getHeight(observer), observer);

      // Rotate the image
      final AffineTransform transformer = new AffineTransform();
      final double theta = Math.toRadians(angle);
      // The rotation pivots on the canvas centre; positive angles turn clockwise in Java2D screen
      // coordinates.
      transformer.rotate(theta, halfSquare, halfSquare);

      final AffineTransformOp op = new AffineTransformOp(transformer, AffineTransformOp.TYPE_BILINEAR);
      // A null destination lets the op make a new image, which then replaces the reference to the
      // canvas.
      bImg = op.filter(bImg, null);

      // Colorize the image if desired
      if (null != color) {
         final BufferedImageOp colorizeFilter = createColorizeOp(color);
         bImg = colorizeFilter.filter(bImg, null);
      }

      // Draw the image into position
      g2.drawImage(bImg, dx1, dy1, dx2, dy2, 0, 0, square - 1, square - 1, observer);
   }

   /**
    * Convert the desired tint into a {@link LookupOp} to be applied to a {@link BufferedImage}
    * as a colorizing filter.
    *
    * @param color Desired tint
    * @return {@link LookupOp}, ready for action
    */
   public static LookupOp createColorizeOp(final Color color) {
      final int R1 = color.getRed();
      final int G1 = color.getGreen();
      final int B1 = color.getBlue();

      final short[] alpha = new short[256];
      final short[] red = new short[256];
      final short[] green = new short[256];
      final short[] blue = new short[256];
      for (short i = 0; i < 256; i++) {
         alpha[i] = i;
         // The cast to short truncates. The top value for red is (255+76.5)/2, about 165, so every
         // entry stays within 0..255.
         red[i] = (short) ((R1 + i * .3) / 2);
         green[i] = (short) ((G1 + i * .59) / 2);
         blue[i] = (short) ((B1 + i * .11) / 2);
      }
      // The tables are given in the order red, green, blue, alpha; the op matches them to the
      // image's bands one by one, so the image must have four bands in that order.
      final short[][] data = new short[][]{red, green, blue, alpha};
      final LookupTable lookupTable = new ShortLookupTable(0, data);

      return new LookupOp(lookupTable, null);
   }

   /**
    * Paints the icon at the origin of a new ARGB image of the icon's own size; obs is passed on to
    * paintIcon.
    */
   public static BufferedImage extractImage(final Icon icon, final Component obs) {
      final BufferedImage bImg = JAdvImageFactory.newImageARGB(icon.getIconWidth(), icon.getIconHeight());
      final Graphics g = bImg.getGraphics();
      icon.paintIcon(obs, g, 0, 0);
      return bImg;
   }

   public static BufferedImage rescale(final Icon icon, final int w, final int h, final Component obs) {
      return rescale(extractImage(icon, obs), w, h, obs);
   }

   /**
    * Stretches the whole source to exactly w x h, without keeping its aspect ratio.
    */
   public static BufferedImage rescale(final Image img, final int w, final int h, final ImageObserver obs) {
      final BufferedImage bImg = JAdvImageFactory.newImageARGB(w, h);
      final Graphics g = bImg.getGraphics();

      g.drawImage(img, 0, 0, w, h, 0, 0, img.getWidth(obs), img.getHeight(obs), obs);
      return bImg;
   }

   /**
    * Applies a 3x3 box blur into a new image and can darken the result afterwards. The source is
    * not changed.
    */
   public static BufferedImage blurImage(final BufferedImage img, final boolean darken) {
		// Nine weights of 0.111 sum to 0.999, close to an even average. A centre pixel of 0 with
		// eight neighbours of 90 comes out near 79.9.
		final float[] matrix = {.111f, .111f, .111f, .111f, .111f, .111f, .111f, .111f, .111f};

      // With no edge condition given, ConvolveOp uses EDGE_ZERO_FILL, so the outer 1-pixel ring of
      // the result is zero.
      final BufferedImageOp op
              = new ConvolveOp(new Kernel(3, 3, matrix));

      // The Graphics is made only to reach the device configuration for a compatible destination,
      // and it is disposed straight after.
      final Graphics2D g = img.createGraphics();
      final BufferedImage destImage
              = g.getDeviceConfiguration().createCompatibleImage(img.getWidth(), img.getHeight());
      op.filter(img, destImage);
      g.dispose();

      if (darken) {
        darkenImage(destImage);
      }

      return destImage;
   }

   /**
    * Image version of blurImage: converts to a BufferedImage first, then blurs and can darken it
    * in the same way.
    */
   public static Image blurImage(final Image img, final boolean darken) {
		final BufferedImage bimg = toBufferedImage(img);

		final float[] matrix = {.111f, .111f, .111f, .111f, .111f, .111f, .111f, .111f, .111f};

      final BufferedImageOp op
              = new ConvolveOp(new Kernel(3, 3, matrix));

      final Graphics2D g = bimg.createGraphics();
      final BufferedImage destImage
              = g.getDeviceConfiguration().createCompatibleImage(bimg.getWidth(), bimg.getHeight());
      op.filter(bimg, destImage);
      g.dispose();

      if (darken) {
        darkenImage(destImage);
      }

      return destImage;
   }

   /**
    * Darkens the image in place by painting black at alpha 100 of 255 over it, then returns the
    * same object. A channel value of 200 becomes about 122.
    */
   public static BufferedImage darkenImage(final BufferedImage img) {

      final Graphics2D g = img.createGraphics();
      g.setColor(new Color(0, 0, 0, 100));
      g.fillRect(0, 0, img.getWidth(), img.getHeight());
      g.dispose();

      return img;
   }


    /**
     * Returns a BufferedImage input as the same object, not a copy; any other image is drawn into
     * a new BufferedImage of matching size.
     */
    public static BufferedImage toBufferedImage(Image image) {
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }

        // This code ensures that all the pixels in the image are loaded
        image = new ImageIcon(image).getImage();

        // Determine if the image has transparent pixels
        boolean hasAlpha = hasAlpha(image);

        // Create a buffered image with the appropriate transparency
        BufferedImage bimage = null;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        try {
            // Determine the type of transparency of the new buffered image
            int transparency = Transparency.OPAQUE;
            if (hasAlpha) {
                // BITMASK transparency supports only fully opaque or fully transparent pixels, so
                // partial alpha is not kept on this path.
                transparency = Transparency.BITMASK;
            }

            // Create the buffered image
            GraphicsDevice gs = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = gs.getDefaultConfiguration();
            bimage = gc.createCompatibleImage(
                    image.getWidth(null), image.getHeight(null), transparency);
        } catch (HeadlessException e) {
            // Without a display the screen device is not available; the warning is logged and the
            // fallback below is used.
            LoggingManager.warn(D20ImageEffects.class
            		, "Method toBufferedImage() caught a HeadlessException. Are you missing a monitor?");
        }

        // Fallback when no screen-compatible image was made: a plain RGB or ARGB image, depending
        // on the alpha check.
        if (bimage == null) {
            // Create a buffered image using the default color model
            int type = BufferedImage.TYPE_INT_RGB;
            if (hasAlpha) {
                type = BufferedImage.TYPE_INT_ARGB;
            }
            bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
        }

        // Copy image to buffered image
        Graphics g = bimage.createGraphics();

        // Paint the image onto the buffered image
        g.drawImage(image, 0, 0, null);
        g.dispose();

        return bimage;
    }

    /**
     * This method returns true if the color model of the specified image has an alpha channel
     */
    public static boolean hasAlpha(final Image image) {
        // A null image is logged and treated as having no alpha.
        if (image == null) {
            LoggingManager.warn(D20ImageEffects.class, "Can't determining alpha of null image.");
            return false;
        }

        // If buffered image, the color model is readily available
        if (image instanceof BufferedImage) {
            BufferedImage bimage = (BufferedImage) image;
            return bimage.getColorModel().hasAlpha();
        }

        // Use a pixel grabber to retrieve the image's color model;
        // grabbing a single pixel is usually sufficient
        PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
            // If the thread is interrupted while grabbing, the image is treated as having no
            // alpha.
            LoggingManager.log(D20ImageEffects.class, Level.WARN_INT, "Error determining alpha.", e);
            return false;
        }

        // Get the image's color model
        ColorModel cm = pg.getColorModel();
        if (!cm.hasAlpha()) {
        	return false;
        }
        
        return true;
    }
}
