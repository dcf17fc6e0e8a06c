/*
 * Image helpers for import and export. They load images from a file, URL or byte array through
 * ImageIO and turn failures into user-visible errors, and write images as PNG, JPG or GIF. They
 * also shrink an image file in place, pad images to squares and derive simple colour facts.
 * constrainSize links the pieces: it loads through the file loader, scales, and writes back
 * through writeToFile in a format chosen from the file's extension. writeToFile first converts any
 * Image to a BufferedImage and removes a partly written file on failure.
 */
package com.calsatro.d20.common.util;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class D20ImageUtil {
   private static final Logger lg = Logger.getLogger(D20ImageUtil.class);

   /**
    * Plain string names for a format choice list, kept apart from the Format enum.
    */
   public static class ImageFormat {
      public static final String PNG = "PNG";

      public static final String JPG = "JPG";

      public static final String[] CHOICES = {PNG, JPG};
   }

   /**
    * Each constant stores the lowercase name passed to ImageIO and used as the file extension; JPG
    * and JPEG both store "jpg".
    */
   public static enum Format {
      PNG("png"), JPG("jpg"), JPEG("jpg", "jpeg"), GIF("gif");

      private String _format;

      Format(String format) {
         this(format, format);
      }

      Format(String format, String extension) {
         _format = format;
      }

      public String asExtension() {
         return _format;
      }

      public String asExtensionWithDot() {
         return "." + _format;
      }

      public boolean matches(String extension) {
         return _format.equalsIgnoreCase(extension);
      }
   }

   /**
    * Constants are scanned in declaration order, so the extension jpg resolves to JPG before JPEG
    * is reached. Unknown or missing extensions fall back to JPG.
    */
   public static Format resolveFormat(File file) {
      final String extension = FileLibrary.getExtension(file);

      for (Format format : Format.values()) {
         if (format._format.equalsIgnoreCase(extension)) {
            lg.debug("Resolved format: " + format + " for: " + file.getAbsolutePath());
            return format;
         }
      }

      lg.info("Falling back to JPG format for: " + file.getAbsolutePath());
      return Format.JPG;
   }

   private D20ImageUtil() {
   }

   /**
    * Images that are not already buffered are first painted into a new ARGB image of the size
    * their observer reports. JPG and JPEG are then written by AlternateJPEGEncoder and every other
    * format by ImageIO.
    */
   public static void writeToFile(File file, Image image, ImageObserver imageObs, Format format) throws UserVisibleException {
      BufferedImage bImg;
      if (image instanceof BufferedImage) {
         bImg = (BufferedImage) image;
      } else {
         bImg = JAdvImageFactory.newImageARGB(image.getWidth(imageObs), image.getHeight(imageObs));

         Graphics g = bImg.getGraphics();
         g.drawImage(image, 0, 0, imageObs);
      }

      try {
         if (Format.JPG == format || Format.JPEG == format) {
            lg.info("Using alternate JPEG encoder to write image to file: " + file);
            AlternateJPEGEncoder.encode(bImg, file);
         } else {
            lg.info("Using ImageIO to write image to file: " + file);
            ImageIO.write(bImg, format._format, file);
         }
      } catch (Exception e) {
         // The partly written file is deleted before rethrowing. Exceptions are wrapped in
         // UserVisibleException with this message.
         String msg = "Failed to write image";
         lg.warn(msg, e);

         deleteOrphan(file);

         throw new UserVisibleException(msg, e);
      } catch (Error e) {
         // Errors get the same cleanup but propagate unwrapped.
         deleteOrphan(file);

         throw e;
      }
   }

   /**
    * The dots per inch the image carries once written to a file in the format; 0 when the file
    * records none.
    */
   public static float readMetaDataFromFile(Image image, ImageObserver imageObs, Format format) throws UserVisibleException, IOException {
      // Writes the image to a temporary file through writeToFile, then reads it back with the
      // first ImageIO reader that accepts it. The standard-metadata HorizontalPixelSize is then
      // converted from millimetres per pixel to dots per inch; for example, 0.2646 gives 25.4 /
      // 0.2646, about 96. The outer finally deletes the temporary file on every path.
      File file = File.createTempFile("d20meta", format.asExtensionWithDot());
      try {
         writeToFile(file, image, imageObs, format);
         try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext())
               return 0f;
            ImageReader reader = readers.next();
            try {
               // Seeking forward only is enough because just the metadata of image 0 is read.
               reader.setInput(in, true);
               IIOMetadata meta = reader.getImageMetadata(0);
               if (null == meta || !meta.isStandardMetadataFormatSupported())
                  return 0f;
               IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
               org.w3c.dom.NodeList sizes = root.getElementsByTagName("HorizontalPixelSize");
               if (sizes.getLength() == 0)
                  return 0f;
               // The standard format gives millimetres per pixel.
               float mmPerPixel = Float.parseFloat(((IIOMetadataNode) sizes.item(0)).getAttribute("value"));
               // A zero or negative size yields 0 rather than dividing by zero or returning a
               // negative density.
               return mmPerPixel > 0 ? 25.4f / mmPerPixel : 0f;
            } finally {
               reader.dispose();
            }
         }
      } finally {
         deleteOrphan(file);
      }
   }

   /**
    * Only a regular file is deleted, so a missing path or a directory is left alone. A failed
    * delete is logged, not thrown.
    */
   private static void deleteOrphan(File file) {
      // delete orphaned file
      if (file.isFile()) {
         boolean deleted = file.delete();
         if (!deleted)
            lg.warn("Failed to delete orphaned file: " + file.getAbsolutePath());
      }
   }

   /**
    * Returns false and leaves the file untouched when both sides already fit. Otherwise it scales
    * the image to fit within maxW by maxH and overwrites the same file.
    */
   public static boolean constrainSize(File file, int maxW, int maxH, ImageObserver obs) throws UserVisibleException {
      BufferedImage image = loadImage(file);

      // compute overage
      int origW = image.getWidth();
      int overW = origW - maxW;
      int origH = image.getHeight();
      int overH = origH - maxH;

      // check size
      if (overW <= 0 && overH <= 0)
         return false;

      int newW;
      int newH;

      // preserve aspect ratio by the largest relative overage
      if ((long) origW * maxH >= (long) origH * maxW) {
         // reduce W
         newW = maxW;

         // determine H
         double ratio = (double) newW / (double) origW;
         // The cast truncates, so a computed 333.9 becomes 333.
         newH = (int) (((double) origH) * ratio);
      } else {
         // reduce H
         newH = maxH;

         // determine W
         double ratio = (double) newH / (double) origH;
         newW = (int) (((double) origW) * ratio);
      }

      lg.info("Constrained (" + origW + "," + origH + ") to " + "(" + newW + "," + newH + "): " + file.getAbsolutePath());

      // create scaled image
      BufferedImage bImg = JAdvImageFactory.newImageARGB(newW, newH);
      Graphics g = bImg.getGraphics();
      // Maps the whole source rectangle onto the whole target rectangle, leaving the scaling to
      // Graphics.
      g.drawImage(image, 0, 0, newW, newH, 0, 0, origW, origH, obs);

      // The format comes from the extension, so a file with an unrecognised extension is rewritten
      // as JPG.
      writeToFile(file, bImg, obs, resolveFormat(file));

      return true;
   }

   @Deprecated
   public static BufferedImage rescale(Image img, int w, int h, ImageObserver obs) {
      return D20ImageEffects.rescale(img, w, h, obs);
   }

   public static boolean isSquare(Image img, JComponent imageObs) {
      int w = img.getWidth(imageObs);
      int h = img.getHeight(imageObs);
      return w == h;
   }

   /**
    * Centres the image on a square canvas whose side is the longer dimension; for example, a
    * 100×60 image gets a 100×100 canvas with a y offset of 20. A null bg uses a plain ARGB canvas
    * instead of a filled one.
    */
   public static BufferedImage makeSquare(Image img, Color bg, JComponent imageObs) {
      int w = img.getWidth(imageObs);
      int h = img.getHeight(imageObs);

      final int dim = Math.max(w, h);
      final int x = (dim - w) / 2;
      final int y = (dim - h) / 2;

      BufferedImage bImg;
      if (null == bg) {
         bImg = JAdvImageFactory.newImageARGB(dim, dim);
      } else {
         bImg = JAdvImageFactory.newFilled(dim, dim, bg);
      }

      Graphics g = bImg.getGraphics();

      // The image is drawn at its own size, so only the offset changes and nothing is scaled.
      g.drawImage(img, x, y, x + w, y + h, 0, 0, w, h, imageObs);

      return bImg;
   }

   public static BufferedImage makeSquare(Image img, JComponent imageObs) {
      return makeSquare(img, null, imageObs);
   }

   /**
    * Keeps red, green and blue and forces alpha to 255.
    */
   public static Color stripAlpha(Color color) {
      return new Color(color.getRed(), color.getGreen(), color.getBlue(), 255);
   }

   /**
    * Null data, or data shorter than the pattern, never matches.
    */
   private static boolean startsWith(byte[] imageData, byte[] pattern) {
      if (null == imageData)
         return false;
      else {
         if (imageData.length < pattern.length)
            return false;

         for (int i = 0; i < pattern.length; i++) {
            byte p = pattern[i];
            byte b = imageData[i];
            if (p != b)
               return false;
         }

         return true;
      }
   }

   /**
    * Reports JPEG only when the data begins with the three-byte pattern below. Anything else,
    * including null or empty data, is reported as PNG without further checks.
    */
   public static Format determineImageFormat(byte[] imageData) {
      try {
         if (startsWith(imageData, new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff}))
            return Format.JPEG;
      } catch (Exception e) {
         lg.warn("Failed to determine image format", e);
      }

      return Format.PNG;
   }

   /**
    * Counts a pixel as light when the mean of its red, green and blue exceeds 128, and as dark
    * otherwise. Returns WHITE when light pixels outnumber dark ones and BLACK otherwise, ties
    * included. Alpha is ignored, so a pixel counts by its stored colour however transparent it is.
    */
   public static Color deriveCommonColor(Image img, ImageObserver obs) {
      final int FIX_W = 32;

      BufferedImage bImg = JAdvImageFactory.newImageARGB(img.getWidth(obs), img.getHeight(obs));
      bImg.getGraphics().drawImage(img, 0, 0, obs);

      final int w = bImg.getWidth();
      final int h = bImg.getHeight();

      final int[] arr = makeRBGArr();

      int light = 0;
      int dark = 0;

      for (int x = 0; x < w; x++) {
         for (int y = 0; y < h; y++) {
            int pixel = bImg.getRGB(x, y);

            fillRGBArr(arr, pixel);

            // Integer division: (200 + 150 + 40) / 3 = 130, which counts as light.
            int avg = (arr[0] + arr[1] + arr[2]) / 3;
            if (avg > 128)
               light++;
            else
               dark++;
         }
      }

      return light > dark ? java.awt.Color.WHITE : java.awt.Color.BLACK;
   }

   /**
    * Pulls the 8-bit channels out of a packed ARGB int; for example, 0xFF336699 gives 51, 102 and
    * 153.
    */
   private static void fillRGBArr(final int[] arr, int pixel) {
      final int red = (pixel >> 16) & 0xff;
      final int green = (pixel >> 8) & 0xff;
      final int blue = pixel & 0xff;

      arr[0] = red;
      arr[1] = green;
      arr[2] = blue;
   }

   public static int[] getRGBArr(int pixel) {
      final int[] arr = makeRBGArr();

      fillRGBArr(arr, pixel);

      return arr;
   }

   private static int[] makeRBGArr() {
      return new int[3];
   }

   // =================================================================================================================
   // THE PURPOSE OF THIS SECTION IS TO FORCE USE OF ImageIO AS THE IMAGE LOADER

   private static abstract class ImageLoader<S> {
      /**
       * Subclasses only read the source; this method turns every outcome into either a
       * BufferedImage of at least 1×1 or an exception. The null and size checks throw inside the
       * try, so the Throwable clause rewraps them under its generic message, with theirs as the
       * cause.
       */
      final BufferedImage load(S file) throws UserVisibleException {
         try {
            // delegate reception
            BufferedImage img = read(file);

            if (null == img)
               throw new UserVisibleException(description(file) + " does not contain a valid image.");

            if (img.getWidth() < 1 || img.getHeight() < 1)
               throw new UserVisibleException(description(file) + " does not contain an image with valid size.");
            return img;
         } catch (OutOfMemoryError oome) {
            // Out-of-memory is caught first and reported as D20LF.OOM, so the general Throwable
            // clause never wraps it.
            throw new D20LF.OOM("Failed to load image from file: " + description(file), oome);
         } catch (Throwable t) {
            // check for special message:
            if (t instanceof IIOException && t.getMessage().equals("Unsupported Image Type"))
               // the image must be re-saved with an RGB color model
               throw new UserVisibleException("Failed to load this image. Please try to save it with an RGB color model and try again.", t);

            // Reached for every failure except an IIOException whose message is exactly
            // "Unsupported Image Type", which gets the RGB advice above instead.
            throw new UserVisibleException("Failed to load image from " + description(file), t);
         }
      }

      protected abstract String description(S file);

      protected abstract BufferedImage read(S file) throws Throwable;
   }

   private static class FileImageLoader extends ImageLoader<File> {
      protected String description(File file) {
         return "File: " + file.getAbsolutePath();
      }

      protected BufferedImage read(File file) throws Throwable {
         BufferedImage bImg = ImageIO.read(file);

         return bImg;
      }

      private FileImageLoader() {
      }
   }

   private static class URLImageLoader extends ImageLoader<URL> {
      protected String description(URL x) {
         return "URL: " + x.toString();
      }

      protected BufferedImage read(URL x) throws Throwable {
         BufferedImage bImg = ImageIO.read(x);

         return bImg;
      }

      private URLImageLoader() {
      }
   }

   private static class ByteArrayImageLoader extends ImageLoader<byte[]> {
      protected String description(byte[] x) {
         return "Byte Array";
      }

      /**
       * Closing happens in finally so the stream is closed even when ImageIO throws; a failed
       * close is only logged.
       */
      protected BufferedImage read(byte[] x) throws Throwable {
         ByteArrayInputStream bais = null;
         try {
            bais = new ByteArrayInputStream(x);
            BufferedImage bImg = ImageIO.read(bais);

            return bImg;
         } finally {
            if (null != bais)
               try {
                  bais.close();
               } catch (Exception e) {
                  lg.warn("Failed to close ByteArrayInputStream", e);
               }
         }
      }

      private ByteArrayImageLoader() {
      }
   }

   /**
    * The loaders hold no state, so one instance of each is shared by all callers.
    */
   private final static FileImageLoader _loaderFile = new FileImageLoader();
   private final static URLImageLoader _loaderURL = new URLImageLoader();
   private final static ByteArrayImageLoader _loaderBA = new ByteArrayImageLoader();

   public static BufferedImage loadImage(URL url) throws UserVisibleException {
      return _loaderURL.load(url);
   }

   public static BufferedImage loadImage(File file) throws UserVisibleException {
      return _loaderFile.load(file);
   }

   public static BufferedImage loadImage(byte[] data) throws UserVisibleException {
      return _loaderBA.load(data);
   }

   // =================================================================================================================

   public static Dimension getTextDim(Graphics g, String text, Font font) {
      // Height uses the font's maximum ascent plus maximum descent rather than the string's own
      // glyphs, so every string in one font gets the same height.
      FontMetrics fm = g.getFontMetrics(font);
      Dimension size = new Dimension(fm.stringWidth(text), fm.getMaxAscent() + fm.getMaxDescent());
      return size;
   }

	/**
	 * Paints the icon at the origin of a canvas of the icon's size filled with bg, then wraps the
	 * result as an ImageIcon.
	 */
	public static ImageIcon addBackground(Icon icon, Color bg, JComponent obs) {
		BufferedImage bImg = JAdvImageFactory.newFilled(icon.getIconWidth(), icon.getIconHeight(), bg);
		icon.paintIcon(obs, bImg.getGraphics(), 0, 0);
		return new ImageIcon(bImg);
	}
}
