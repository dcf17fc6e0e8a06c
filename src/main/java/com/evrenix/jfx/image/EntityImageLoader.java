/*
 * Caches one observable image per entity key and fills it in the background. fetchEntityAsImage
 * holds the cache map's lock while it either returns the property already stored for a key or
 * stores a new one holding the placeholder and submits an ImageLoaderLogic task. The task fetches
 * the entity's bytes from the provider and decodes them on the pool thread. It then passes the
 * image to JFXThread.runSafeLater, which sets it into that same property.
 */
package com.evrenix.jfx.image;

import com.evrenix.common.ObjectCommon;
import com.evrenix.common.util.EntityDataProvider;
import com.calsatro.res.UnknownEntityException;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.common.Rules;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.image.Image;

import org.apache.log4j.Logger;

public class EntityImageLoader<K>
{
    private static final Logger lg = Logger.getLogger( EntityImageLoader.class );

    /**
     * Holds one property per key, shared by all callers of that key; nothing in this class removes
     * entries, and lookups rely on the key's equals and hashCode.
     */
    private final Map<K, SimpleObjectProperty<Image>> _imageCache;
    private final ExecutorService _executor;
    private final EntityDataProvider<K> _provider;


    public EntityImageLoader( EntityDataProvider<K> provider )
    {
        _provider = provider;

        _imageCache = new HashMap<>();
        _executor = Rules.getInstance().getFixedThreadPool( "EntityImageLoader", 10, buildThreadFactory() );
    }


    /**
     * Called from the constructor, so an override runs before any subclass field is initialised.
     */
    protected ThreadFactory buildThreadFactory()
    {
        return new EntityThreadFactory();
    }


    private static final class EntityThreadFactory implements ThreadFactory
    {
        private volatile int _count = 0;

        @Override
        public Thread newThread( Runnable r )
        {
            int id = _count++;
            return new Thread( r, "AssetThread" + id );
        }
    }


    /**
     * On a cache hit the placeholder argument is ignored: a second call for key 7 with a different
     * placeholder gets the first call's property, still showing the first placeholder or the
     * loaded image.
     */
    public final ReadOnlyObjectProperty<Image> fetchEntityAsImage( K id, Image placeholder ) throws UnknownEntityException
    {
        synchronized( _imageCache )
        {
            SimpleObjectProperty<Image> cachedImage = _imageCache.get( id );
            if( null != cachedImage )
            {
                lg.trace( "Returning cached image for: " + id );

                return cachedImage;
            }

            /*
             * Image not cached, initiate loading
             */
            SimpleObjectProperty<Image> imageToLoad = new SimpleObjectProperty<>();
            imageToLoad.set( placeholder );

            // cache immediately, otherwise race condition
            _imageCache.put( id, imageToLoad );

            // The entry is put before this submit, inside the lock, so a second caller for the
            // same key finds it and no second load is queued.
            _executor.submit( new ImageLoaderLogic( id, imageToLoad ) );

            return imageToLoad;
        }
    }


    private class ImageLoaderLogic implements Runnable
    {
        private final K _id;
        private final SimpleObjectProperty<Image> _prop;


        ImageLoaderLogic( K id, SimpleObjectProperty<Image> prop )
        {
            _id = id;
            _prop = prop;
        }


        @Override
        public void run()
        {
            lg.trace( "Loading image for: " + _id );
            ByteArrayInputStream is = null;

            try
            {
                byte[] imageData = _provider.fetchEntityData( _id );

                is = new ByteArrayInputStream( imageData );

                /*
                 * This call is merely loading image, not putting on JFX thread
                 */
                final Image image = new Image( is );

                JFXThread.runSafeLater( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        lg.trace( "Loaded image for: " + _id );

                        _prop.setValue( image );
                    }
                } );
            }
            catch( Exception e )
            {
                // On failure the property keeps the placeholder and stays cached, so later fetches
                // for that key return it without retrying.
                lg.error( "Failed to load image for: " + _id, e );
            }
            finally
            {
                ObjectCommon.close( is );
            }
        }
    }
}
