/*
 * Fetches an image from a provider callback inside work, which the constructor triggers through
 * startThread while a blocker view is shown. The image is then handed to the subclass's applyImage
 * on the Swing event thread, and failures become error dialogs over the blocker. A separate
 * TransferHandler base accepts dropped file lists and passes the first file to a subclass.
 */
package com.calsatro.d20.common.util;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.apache.log4j.Logger;

public abstract class AcquireImageLogic extends BlockerControl {
   private final BlockerView _blocker;
   private final AcquireImageProvider _provider;

   public AcquireImageLogic(BlockerView blocker, AcquireImageProvider provider) {
      super(AcquireImageLogic.class, "Acquiring image...", blocker);
      this._blocker = blocker;
      this._provider = provider;

      // Both fields are assigned before startThread, so work can rely on the provider and blocker
      // being set.
      startThread();
   }

   protected final void work() {
      try {
         final Image img = this._provider.provideImage();

         // applyImage is queued for later on the event thread, so work may return before the image
         // has been applied.
         SwingSafe.runLater(new SafeRunnable("pass image") {
            // Post image to subclass on EDT
            @Override
            protected void safeRun() {
               applyImage(img);
            }
         });
      } catch (UserCancelledException uce) {
         // user cancelled; nothing to report
      } catch (UserVisibleException uve) {
         // A UserVisibleException is shown with its own message; any other exception gets a
         // generic message with the exception attached.
         D20LF.Dlg.showError(_blocker, uve);
      } catch (Exception e) {
         D20LF.Dlg.showError(_blocker, "Failed to acquire image", e);
      }
   }

   abstract protected void applyImage(Image img);

   public interface AcquireImageProvider {
      public Image provideImage() throws UserVisibleException, UserCancelledException;
   }

   public static abstract class ImageDropper extends TransferHandler {
      private static final Logger lg = Logger.getLogger(ImageDropper.class);

      /**
       * Accepts the drop when any offered flavor is a Java file list, whatever the destination
       * component.
       */
      public final boolean canImport(JComponent dest, DataFlavor[] flavors) {
         for (DataFlavor flavor : flavors) {
            if(flavor.isFlavorJavaFileListType())
               return true;
         }
         return false;
      }

      public final boolean importData(JComponent src, Transferable transferable) {
         DataFlavor[] flavors = transferable.getTransferDataFlavors();
         try {
            for (DataFlavor flavor : flavors) {
               if(flavor.isFlavorJavaFileListType()) {
                  List<File> data = (List<File>) transferable.getTransferData(flavor);

                  lg.debug("Dropped: " + data);

                  // Only the first file of a multi-file drop is handled. An empty list throws
                  // here, is caught below and yields false.
                  File file = data.get(0);
                  return handleFile(file);
               }
            }
            return false;
         } catch (Exception e) {
            lg.warn("Failed to get transfer data", e);
            return false;
         }
      }

      abstract protected boolean handleFile(File file);
   }
}
