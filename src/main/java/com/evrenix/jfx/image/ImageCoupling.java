/*
 * Shows the most recently requested image file in one property, loading at most one file at a time
 * on the pool. load bumps a sequence number and either starts a LoadInProgress task or, while one
 * runs, stores the file as the single pending request, overwriting any earlier one. A finished
 * task sets its image only if its number still equals the sequence, then a second callback frees
 * the loader and starts the pending file.
 */
package com.evrenix.jfx.image;

import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.common.Rules;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.beans.property.ObjectProperty;
import javafx.scene.image.Image;

import org.apache.log4j.Logger;

public class ImageCoupling
{
    private static final Logger lg = Logger.getLogger( ImageCoupling.class );

    private volatile int _count = 0;
    private final ObjectProperty<Image> _prop;
    /**
     * Example: load(A), load(B), load(C) give numbers 1, 2 and 3; A's task finishes with 1 not
     * equal to 3 and is discarded, then C starts as number 3 and is shown, while B is never
     * loaded.
     */
    private long _sequence;
    private File _next;
    private boolean _busy;

    private final ExecutorService _executor;


    public ImageCoupling( ObjectProperty<Image> prop )
    {
        _prop = prop;

        _sequence = 0;
        _busy = false;
        _next = null;

        _executor = Rules.getInstance().getThreadPool( "ImageCoupling", Executors.newFixedThreadPool( 10, r -> new Thread( r, "ImageCoupling" + _count++ ) ) );
    }


    private class LoadInProgress implements Runnable
    {
        private final File _file;
        private final long _id;


        LoadInProgress( long id, File file )
        {
            _id = id;
            _file = file;
        }


        @Override
        public void run()
        {
            lg.debug( "Loading (" + _id + "): " + _file );
            try
            {
                String externalForm = _file.toURI().toURL().toExternalForm();
                lg.trace( "URL: " + externalForm );

                Image image = new Image( externalForm );

                JFXThread.runSafe( () ->
                {
                if( _id == _sequence )
                    _prop.set( image );
                else
                    lg.debug( "Discarding obsolete image" );
                } );
            }
            catch( Exception e )
            {
                lg.error( "Failed to load image: " + _file );
            }

            // callback on JFX thread after loading complete
            JFXThread.runSafe( () ->
            {
            // Runs after a success and after a caught failure alike, so a file that fails to load
            // still frees the loader for the pending one.
            _busy = false;

            if( null != _next )
            {
                lg.debug( "Triggering next" );
                _busy = true;
                _executor.submit( new LoadInProgress( _sequence, _next ) );
                _next = null;
            }
            } );
        }
    }


    public void load( File file )
    {
        JFXThread.runSafeWait( () ->
        {
        _sequence++;

        if( !_busy )
        {
            _busy = true;
            lg.debug( "Loading: " + file );
            _executor.submit( new LoadInProgress( _sequence, file ) );
        }
        else
        {
            lg.debug( "Load next: " + file );
            _next = file;
        }
        } );
    }


    public void clear()
    {
        JFXThread.runSafeWait( () ->
        {
        lg.debug( "Clearing" );

        // Bumping the sequence makes a task still in flight discard its image instead of
        // overwriting the null.
        _sequence++;

        _next = null;

        _prop.set( null );
        } );
    }
}
