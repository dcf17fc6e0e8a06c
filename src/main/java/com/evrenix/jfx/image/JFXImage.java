package com.evrenix.jfx.image;

import com.evrenix.jfx.value.TrivialChangeAdapter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.geometry.VPos;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

/**
 * Static helpers only. The private constructor prevents instances.
 */
public class JFXImage {

   private JFXImage() {
   }

   /**
    * Calculates centered bounds for the image within W x H, keeping the image's aspect ratio.
    *
    * @param img src image
    * @param W   the width to best fit
    * @param H   the height to best fit
    * @return Rectangle2D arg suitable for JavaFX.drawImage
    */
   public static Rectangle2D calcBestFit(Image img, final double W, final double H) {
      // A zero-height image gives an infinite ratio, which makes the width-latched scaled height
      // 0.
      final double w = img.getWidth();
      final double h = img.getHeight();

      double ratio = w / h;

      //larger ratio = (perhaps not always) latched to width
      final Rectangle2D iBounds;
      if (W == H) {
         if (w == h) {
            iBounds = new Rectangle2D(0, 0, W, H);
         } else if (w > h) {
            //latch to width
            double scaledH = (int) (W / ratio);
            // The int cast truncates the scaled size, so the offset can be fractional. W=H=100
            // with a 300x200 image gives ratio 1.5, scaledH 66 and y 17.
            final double y = 0 + (H - scaledH) / 2;
            iBounds = new Rectangle2D(0, y, W, scaledH);
         } else {
            //latch to height
            double scaledW = (int) (H * ratio);
            final double x = 0 + (W - scaledW) / 2;
            iBounds = new Rectangle2D(x, 0, scaledW, H);

         }
      } else if (W > H) {
         // A square image in a wider box fits the height and centres horizontally. W=200, H=100
         // gives (50, 0, 100, 100).
         if (w == h) {
            //latch to height
            double scaledW = H;
            final double x = 0 + (W - scaledW) / 2;
            iBounds = new Rectangle2D(x, 0, scaledW, H);
         } else if (w > h && ratio >= W / H) {
            //latch to width
            double scaledH = (int) (W / ratio);
            final double y = 0 + (H - scaledH) / 2;
            iBounds = new Rectangle2D(0, y, W, scaledH);
         } else {
            //latch to height
            int scaledW = (int) (H * ratio);
            final double x = 0 + (W - scaledW) / 2;
            iBounds = new Rectangle2D(x, 0, scaledW, H);

         }
      } else {
         // A square image in a taller box fits the width and centres vertically.
         if (w == h) {
            //latch to width
            double scaledH = W;
            final double y = 0 + (H - scaledH) / 2;
            iBounds = new Rectangle2D(0, y, W, scaledH);
         } else if (w > h || ratio > W / H) {
            //latch to width
            double scaledH = (int) (W / ratio);
            final double y = 0 + (H - scaledH) / 2;
            iBounds = new Rectangle2D(0, y, W, scaledH);
         } else {
            //latch to height
            int scaledW = (int) (H * ratio);
            final double x = 0 + (W - scaledW) / 2;
            iBounds = new Rectangle2D(x, 0, scaledW, H);
         }
      }
      return iBounds;
   }

   /**
    * Strategy: Latch to larger axis.
    *
    * @param view object to update
    * @param w    the width to best fit
    * @param h    the height to best fit
    */
   public static void applyBestFitSimple(ImageView view, final double w, final double h) {
      // Preserving the ratio lets a single fit dimension scale the other axis.
      if (!view.isPreserveRatio()) {
         view.setPreserveRatio(true);
      }

      //We need to unset any previous latch: MUST ALWAYS LATCH TO X OR Y for this auto scaling to work
      view.setFitWidth(0);
      view.setFitHeight(0);

      Image image = view.getImage();
      // With no image, both fits stay 0 and the view is left unconstrained.
      if (null != image) {
         // Square images fit the height.
         if (image.getWidth() > image.getHeight()) {
            view.setFitWidth(w);
         } else {
            view.setFitHeight(h);
         }
      }
   }

   /**
    * Strategy:
    * 1. Preserve ratio
    * 2. If image smaller in both dimensions than upper limits of this method, just use actual size
    * 3. otherwise - fit the height if it overflows by the larger fraction, the width otherwise
    *
    * @param view object to update
    * @param w    the width to best fit
    * @param h    the height to best fit
    */
   public static void applyBestFit(ImageView view, final double w, final double h) {
      if (!view.isPreserveRatio()) {
         view.setPreserveRatio(true);
      }

      final Image img = view.getImage();
      if (null != img) {
         final double imgW = img.getWidth();
         final double imgH = img.getHeight();

         ///////////////////////////////////////////////////////////////////////////
         //if img is larger than max dimension in either axis... then we scale...
         double overX = imgW - w;
         double overY = imgH - h;
         // An image within both limits keeps its own size. For example, 80x60 into 100x100 fits to
         // 80 by 60.
         if (overX <= 0 && overY <= 0) {
            view.setFitWidth(imgW);
            view.setFitHeight(imgH);
         } else if ((overX / imgW) < (overY / imgH)) {
            //vertical image
            view.setFitWidth(-1);
            view.setFitHeight(h);
         } else {
            //horizontal image
            view.setFitWidth(w);
            view.setFitHeight(-1);
         }
      }
   }

   /**
    * The current image is not fitted here; fitting happens only when the image changes. Each call
    * adds another listener.
    */
   public static void attachBestFit(final ImageView view, final double maxW, final double maxH) {
      view.imageProperty().addListener(new TrivialChangeAdapter<Image>() {
         @Override
         protected void recognizeNewValue(Image value) {
            applyBestFitSimple(view, maxW, maxH);
         }
      });
   }

   public static WritableImage drawText(String text, Font font, double w, double h) {
      // Text wider or taller than w x h is clipped. Centre alignment and baseline put the text's
      // middle at the canvas centre.
      Canvas canvas = new Canvas(w, h);
      GraphicsContext gc = canvas.getGraphicsContext2D();
      gc.setFont(font);
      gc.setTextAlign(TextAlignment.CENTER);
      gc.setTextBaseline(VPos.CENTER);

      gc.setFill(Color.BLACK);
      gc.fillText(text, w / 2, h / 2);

      SnapshotParameters params = new SnapshotParameters();
      // A transparent fill leaves only the black glyphs opaque in the snapshot.
      params.setFill(Color.TRANSPARENT);

      // Passing null makes snapshot allocate a new image sized to the canvas.
      WritableImage snapshot = canvas.snapshot(params, null);

      return snapshot;
   }

   public static class Factory {
      public static WritableImage iconicText(String text, int dim, String style) {
         // The font is 0.66 of the square side. For example, dim 48 gives a 31.68 font on a 48x48
         // image.
         return drawText(text, new Font(dim * 0.66d), dim, dim);
      }
   }

   /**
    * Converts an AWT image to a JavaFX image, drawing it into an ARGB BufferedImage first
    * when it is not already a BufferedImage.
    *
    * @param awtImage Source Object
    * @return Destination Object
    */
   public static Image fromSwing(java.awt.Image awtImage) {
      final BufferedImage bImg;
      if (awtImage instanceof BufferedImage) {
         bImg = (BufferedImage) awtImage;
      } else {
         // An image whose size is not yet known reports -1. That makes the BufferedImage
         // constructor throw.
         bImg = new BufferedImage(awtImage.getWidth(null), awtImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
         Graphics2D graphics = bImg.createGraphics();
         graphics.drawImage(awtImage, 0, 0, null);
         // Disposing releases the graphics context once the image has been copied.
         graphics.dispose();
      }

      // Passing null makes SwingFXUtils allocate a new image.
      return SwingFXUtils.toFXImage(bImg, null);
   }

   public static List<Image> fromSwing(List<java.awt.Image> awtImages) {
      // Output order matches the input. A null element throws in the single-image overload.
      List<Image> images = new ArrayList<>(awtImages.size());
      for (java.awt.Image img : awtImages) {
         Image image = fromSwing(img);
         images.add(image);
      }
      return images;
   }
}
