/*
 * Maps image category codes to per-category providers and answers image lookups by category and
 * numeric id. The constructor registers one provider for each of six categories. Every
 * category-keyed method checks that map first, so a category with no provider, such as BIG, is
 * rejected with IllegalArgumentException. The one exception is getAnonymous, which falls back to
 * the floor provider. Raw data, Image and ImageIcon retrieval are left to subclasses, while
 * file-name and id lookups go through the resource listing of the application reached via Rules.
 * Static helpers convert AWT images into BufferedImage or JavaFX form.
 */
package com.calsatro.d20.common.util;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.util.provider.Creature;
import com.calsatro.d20.common.util.provider.Floor;
import com.calsatro.d20.common.util.provider.ImageProviderCategory;
import com.calsatro.d20.common.util.provider.Item;
import com.calsatro.d20.common.util.provider.Light;
import com.calsatro.d20.common.util.provider.Marker;
import com.calsatro.d20.common.util.provider.Status;
import com.calsatro.d20.pc.PC;
import com.calsatro.res.server.RESEntity;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public abstract class ImageProvider {
   /**
    * EMPTY and ANONYMOUS share the value 0. NUM_RESERVED_IMAGES is 512 / 4 = 128, the id below
    * which DMImageProvider skips fetching creature and item data.
    */
   public static final short EMPTY = (short) 0, ANONYMOUS = (short) 0, TOTAL_RESERVED = (short) 512, NUM_RESERVED_IMAGES = (short) (TOTAL_RESERVED / 4);

   /**
    * Category code to provider; filled once in the constructor, with each provider given this
    * instance.
    */
   private Map<String, ImageProviderCategory> categoryMap = new HashMap<String, ImageProviderCategory>();

   public ImageProvider() {
      this.categoryMap.put(Categories.FLOOR, new Floor(this));
      this.categoryMap.put(Categories.CREATURE, new Creature(this));
      this.categoryMap.put(Categories.ITEM, new Item(this));
      this.categoryMap.put(Categories.LIGHTS, new Light(this));
      this.categoryMap.put(Categories.STATUS, new Status(this));
      this.categoryMap.put(Categories.MARKERS, new Marker(this));
   }

   public abstract Image getEntityAsImage(String category, short id) throws com.calsatro.res.UnknownEntityException, IOException ;

   public abstract byte[] getRawEntityData(String category, short id) throws com.calsatro.res.UnknownEntityException, IOException;

   public abstract ImageIcon getImageIcon(String category, short id) throws com.calsatro.res.UnknownEntityException, IOException;

   /**
    * Unknown categories are logged as severe rather than thrown, and receive the floor provider's
    * anonymous image so the caller still gets an image.
    */
   protected final Image getAnonymous(String category) {
      if (!this.categoryMap.containsKey(category)) {
         LoggingManager.severe(ImageProvider.class, "Unexpected category: " + category);

         return this.categoryMap.get(Categories.FLOOR).getAnonymous();
      } else
         return this.categoryMap.get(category).getAnonymous();
   }

   /**
    * These typed getters read the map without a membership check; they rely on the constructor
    * having registered their category.
    */
   public Image getFloorImage(short id) {
      return this.categoryMap.get(Categories.FLOOR).getImage(id);
   }

   /**
    * The cast holds because the constructor stores a Floor under the FLOOR key.
    */
   public Color[] getReservedFloorColors() {
      return ((Floor) this.categoryMap.get(Categories.FLOOR)).get_colors();
   }

   public Image getCreatureImage(short id) {
      return this.categoryMap.get(Categories.CREATURE).getImage(id);
   }

   public Image getLightImage(short id) {
      return this.categoryMap.get(Categories.LIGHTS).getImage(id);
   }

   public Image getItemImage(short id) {
      return this.categoryMap.get(Categories.ITEM).getImage(id);
   }

   public BufferedImage getBufferedImage(String category, short id) {
      if (this.categoryMap.containsKey(category))
         return this.categoryMap.get(category).getBufferedImage(id);
      else
         throw new IllegalArgumentException("Unknown category: " + category);
   }

   /**
    * Returns the filename key of the entity with the given id. The result is an empty string when
    * the category is unknown, the id is not listed, the listing throws IOException, or the running
    * app is a PC, which skips the listing entirely.
    */
   public String getImageFileName(String category, short id) {
      if (this.categoryMap.containsKey(category))
         try {
            Rules rules = Rules.getInstance();
            AbstractApp app = rules.getAbstractApp();

            java.util.Collection entities = null;
            if (app instanceof PC)
               return "";
            else
               entities = app.accessRES().getListing(category);

            for (final Iterator i = entities.iterator(); i.hasNext();) {
               final RESEntity rese = (RESEntity) i.next();
               if (rese.getID() == id)
                  return (rese.getFilenameKey());
            }
         } catch (IOException ioe) {
            return "";
         }
      return "";
   }

   /**
    * Returns the id of the first listed entity whose filename key contains name and begins with
    * it. For name "orc", key "orc_warrior" matches, while "big_orc" contains it but fails the
    * prefix test and is skipped. With no match the result is ANONYMOUS. A PC reads its listing
    * through its resource client, other apps through accessRES.
    */
   public short getImageId(String category, String name) {
      if (this.categoryMap.containsKey(category))
         try {
            Rules rules = Rules.getInstance();
            AbstractApp app = rules.getAbstractApp();

            java.util.Collection entities = null;
            if (app instanceof PC)
               entities = ((PC) app).accessResClient().getListing(category);
            else
               entities = app.accessRES().getListing(category);

            for (final Iterator i = entities.iterator(); i.hasNext();) {
               final RESEntity rese = (RESEntity) i.next();
               String part = rese.getFilenameKey();
               // The contains test is case-sensitive, so a key that differs from name only in
               // letter case never reaches the case-insensitive prefix check below.
               if (part.contains(name)) {
                  if (name.length() > part.length())
                     continue;

                  // Cut the key to name's length so the comparison below tests only its start.
                  part = part.substring(0, name.length());
                  if (part.equalsIgnoreCase(name))
                     return (rese.getID());
                  else if (part.contains(name))
                     return (rese.getID());
               }
            }

            return ANONYMOUS;
         } catch (IOException e) {
            // A failed listing falls through to the exception below
         }

      throw new IllegalArgumentException("Unknown category: " + category);
   }

   public Image getImage(String category, short id) {
      if (this.categoryMap.containsKey(category))
         return this.categoryMap.get(category).getImage(id);
      else
         throw new IllegalArgumentException("Unknown category: " + category);
   }

   /**
    * A non-buffered image is first drawn into a new ARGB BufferedImage, since
    * SwingFXUtils.toFXImage takes a BufferedImage; passing null lets it allocate the
    * WritableImage.
    */
   public javafx.scene.image.WritableImage getImageFX(String category, short id) {
      if (this.categoryMap.containsKey(category)) {
         Image img = this.categoryMap.get(category).getImage(id);
         if (img instanceof BufferedImage) {
            return javafx.embed.swing.SwingFXUtils.toFXImage((BufferedImage) img, null);
         } else {
            BufferedImage bimg = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g2d = bimg.createGraphics();
            g2d.drawImage(img, 0, 0, null);
            g2d.dispose();
            return javafx.embed.swing.SwingFXUtils.toFXImage(bimg, null);
         }
      } else {
         throw new IllegalArgumentException("Unknown category: " + category);
      }
   }

   /**
    * Category codes used both as provider map keys and as resource listing names; BIG has no
    * provider registered in ImageProvider.
    */
   public static class Categories {
      public static final String MARKERS = "MARKERS";

      public static final String LIGHTS = "LIGHTS";

      public static final String STATUS = "STATUS";

      public static final String CREATURE = "CTR";

      public static final String FLOOR = "FLR";

      public static final String ITEM = "ITEM";

      public static final String BIG = "BIG";

      private static final Logger lg = Logger.getLogger(Categories.class);

      /**
       * Turns a code into a display label; an unrecognized code, BIG included, is logged and
       * returned unchanged.
       */
      public static String describe(String category) {
         if (CREATURE.equals(category))
            return "Creature";
         else if (FLOOR.equals(category))
            return "Floor";
         else if (ITEM.equals(category))
            return "Item";
         else if (MARKERS.equals(category))
            return "Map Marker";
         else if (LIGHTS.equals(category))
            return "Light image";
         else if (STATUS.equals(category))
            return "Creature Status";
         else {
            lg.error("Unknown category: " + category);
            return category;
         }
      }

      /**
       * For example FLR yields "All Floor Images".
       */
      public static String defineRootName(String category) {
         return "All " + describe(category) + " Images";
      }
   }

   /**
    * Returns the same object when it already is a BufferedImage, otherwise copies it into ARGB.
    * The image's width and height must already be known, because BufferedImage rejects the -1 that
    * getWidth reports for an unloaded image.
    */
   public static BufferedImage toBufferedImage(Image img) {
      if (img instanceof BufferedImage)
         return (BufferedImage) img;
      else {
         BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
         java.awt.Graphics2D bGr = bimage.createGraphics();
         bGr.drawImage(img, 0, 0, null);
         bGr.dispose();
         return bimage;
      }

   }

   /**
    * The destination is created with the requested type, so a TYPE_CUSTOM type makes the
    * BufferedImage constructor throw.
    */
   public static BufferedImage convertColorSpace(BufferedImage image, int type) {
      // The parameter is rebound to the new destination, so the converted copy is returned and the
      // input image is left as it was.
      BufferedImage rawImage = image;
      image = new BufferedImage(rawImage.getWidth(), rawImage.getHeight(), type);
      // With no rendering hints, ColorConvertOp converts from the source's color space into the
      // destination's.
      java.awt.image.ColorConvertOp xformOp = new java.awt.image.ColorConvertOp(null);
      xformOp.filter(rawImage, image);
      return image;
   }

   /**
    * Wraps the image in an ImageIcon and draws the result into a new
    * ARGB BufferedImage.
    */
   public static BufferedImage imageIconToBufferedImage(Image img) {
      // Constructing the ImageIcon makes Swing wait for the image to load, so the dimensions read
      // below are available.
      final ImageIcon icon = new ImageIcon(img);
      final Image image = icon.getImage();
      BufferedImage buffImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
      Graphics g = buffImage.getGraphics();
      g.drawImage(image, 0, 0, null);
      g.dispose();
      return buffImage;
   }
}
