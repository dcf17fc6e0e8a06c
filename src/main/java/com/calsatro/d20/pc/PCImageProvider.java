/*
 * Supplies images for category/id pairs from a RES client's cache. A miss queues a background
 * fetch and returns an anonymous placeholder for the category. After a fetch succeeds, every
 * registered listener is notified on the Swing event thread. The listener list is shared between
 * callers and the queue thread, so all access to it synchronizes on the list itself.
 */
package com.calsatro.d20.pc;

import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.common.util.RESImageUpdateListener;
import com.calsatro.res.CategoryIDKey;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.client.RESClient;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.threadedqueue.ThreadedQueue;

import java.awt.Image;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class PCImageProvider extends ImageProvider {
  private final RESClient _res;
  private final LiveContentDelivery _dispatcher;
  /**
   * Guarded by synchronizing on itself; dispatch works from a copy.
   */
  private final ArrayList<RESImageUpdateListener> _listeners;

  public PCImageProvider(final RESClient res) {
    _res = res;
    _listeners = new ArrayList<RESImageUpdateListener>();
    _dispatcher = new LiveContentDelivery();
  }

  public void addListener(RESImageUpdateListener listener) {
    synchronized (_listeners) {
      _listeners.add(listener);
    }
  }

  public void removeListener(RESImageUpdateListener listener) {
    synchronized (_listeners) {
      _listeners.remove(listener);
    }
  }

  private class LiveContentDelivery extends ThreadedQueue {
    private LiveContentDelivery() {
      super("LiveContentDelivery", 1, 1);
    }

    protected void handleThreadException(final Throwable t) {
      LoggingManager.severe(LiveContentDelivery.class, "Thread tripped", t);
    }

    protected void dispatch(final Object obj) {
      // Only getEntityAsImage queues items, and it always queues a CategoryIDKey.
      final CategoryIDKey nub = (CategoryIDKey) obj;
      LoggingManager.debug(PCImageProvider.class, "Getting image form dispatch: " + nub);

      try {
        // The returned image is not used here. Listeners learn only that some image was updated,
        // not which key.
        _res.getEntityAsImage(nub.getCategory(), nub.getID());
        final ArrayList<RESImageUpdateListener> listeners;
        synchronized (_listeners) {
          // The snapshot lets the Swing callback iterate safely while listeners are added or
          // removed concurrently.
          listeners = new ArrayList<RESImageUpdateListener>(_listeners);
        }
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            for (RESImageUpdateListener listener : listeners) {
              listener.recognizeUpdatedImage();
            }
          }
        });
      } catch (UnknownEntityException uee) {
        // Every failure is logged and no listener is notified, so callers keep showing the
        // placeholder.
        LoggingManager.severe(LiveContentDelivery.class, uee.getMessage(), uee);
      } catch (IOException ioe) {
        LoggingManager.warn(LiveContentDelivery.class, ioe.getMessage(), ioe);
      } catch (TransportException te) {
        LoggingManager.warn(LiveContentDelivery.class, te.getMessage(), te);
      } catch (Exception e2) {
        LoggingManager.severe(LiveContentDelivery.class, "Unexpected exception", e2);
      }
    }
  }

  @Override
  public ImageIcon getImageIcon(String category, short id) throws UnknownEntityException, IOException {
    // Raw bytes are tried first. The empty array returned on a transport failure yields an icon
    // whose width is not positive, which selects the fallback.
    ImageIcon icon = new ImageIcon(getRawEntityData(category, id));
    if (icon == null || icon.getIconWidth() <= 0) {
      // The fallback goes through the cache, so on a miss it returns the anonymous placeholder and
      // queues a fetch.
      icon = new ImageIcon(getEntityAsImage(category, id));
    }
    return icon;
  }

  @Override
  public java.awt.Image getEntityAsImage(final String category, final short id)
      throws UnknownEntityException, IOException {
    LoggingManager.debug(PCImageProvider.class, "get image from cache: " + category + ":" + id);
    final Image img = _res.getCachedImageOrNull(category, id);
    if (null != img)
      return img;

    // Not cached: queue a background fetch.
    final CategoryIDKey nub = new CategoryIDKey(category, id);
    LoggingManager.debug(PCImageProvider.class, "image is not cached, dispatching to request");
    _dispatcher.addUniqueForDispatching(nub);

    // Listeners are notified once the fetch completes.
    // Until then, just return the anonymous image.
    return getAnonymous(category);
  }

  @Override
  public byte[] getRawEntityData(String category, short id) throws UnknownEntityException, IOException {
    try {
      // A TransportException becomes an empty array, while UnknownEntityException and IOException
      // still propagate to the caller.
      return _res.getRawEntityData(category, id);
    } catch (TransportException e) {
      System.out.println("failed to load raw entity data");
      return new byte[0];
    }
  }
}
