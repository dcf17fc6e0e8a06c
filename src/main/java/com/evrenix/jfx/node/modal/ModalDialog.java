package com.evrenix.jfx.node.modal;

import com.evrenix.jfx.JFXCommon;
import com.evrenix.jfx.node.AbstractNodeWrap;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadNever;
import com.evrenix.jfx.thread.JFXThreadOnly;
import com.evrenix.jfx.thread.JFXThreadSafe;
import com.evrenix.jfx.touch.TrivialNodeRotater;
import com.evrenix.jfx.touch.TrivialNodeScaler;

import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.apache.log4j.Logger;

/**
 * Provides lifecycle to a single modal dialog.
 */
public abstract class ModalDialog<N extends Node> extends AbstractNodeWrap<N>
{
    private static final Logger lg = Logger.getLogger( ModalDialog.class );
    /**
     * Assigned by show and kept afterwards; hide depends on it.
     */
    private ModalLayer _layer = null;
    /**
     * True from show until hide; guarded by this.
     */
    private boolean _shown = false;


    /**
     * Throws until show has run at least once.
     */
    protected final ModalLayer peekModalLayer()
    {
        if( null == _layer )
            throw new NullPointerException( "You must call show(ModalLayer) first." );

        return _layer;
    }


    @JFXThreadSafe
    public final void show( ModalLayer layer )
    {
        show( layer, Optional.empty() );
    }


    @JFXThreadSafe
    public final void show( ModalLayer layer, Optional<Double> optRotation )
    {
        synchronized( this )
        {
            _shown = true;
        }
        JFXThread.runSafe( () ->
        {
        /*
         * Some setup logic
         * 
         * Trigger build node if necessary
         * 
         * assign layer for future method calls
         */
        _layer = layer;
        N node = peekNode();

        // The rotater and scaler are constructed only for their effect on node; the instances are
        // not kept.
        optRotation.ifPresent( ( rotation ) ->
        {
        lg.debug( "Managing rotation for: " + node );
        node.setRotate( rotation );

        new TrivialNodeRotater( node );
        new TrivialNodeScaler( node );
        } );

        layer.pokeModal( node );
        } );
    }


    /**
     * Until the dialog has been hidden
     */
    @JFXThreadNever
    public final void waitUntilHidden()
    {
        // Blocking the application thread would freeze the UI, so this throws there instead.
        JFXThread.throwIfApplicationThread();

        synchronized( this )
        {
            lg.debug( "Waiting..." );

            try
            {
                // Waits until hide clears the shown flag. An interrupt is logged, the interrupt
                // status is restored and the wait ends.
                while( _shown )
                    wait();
            }
            catch( InterruptedException ie )
            {
                lg.error( "Failed to wait", ie );
                Thread.currentThread().interrupt();
            }
        }
    }


    /**
     * @implNote Will unblock threads which called {@link #waitUntilHidden()}
     */
    @JFXThreadSafe
    public final void hide()
    {
        // peekModalLayer throws here if show was never called.
        JFXThread.runSafe( () ->
        {
        ModalLayer layer = peekModalLayer();
        layer.clearModal();
        } );

        synchronized( this )
        {
            lg.debug( "Notifying..." );
            _shown = false;
            // Releases every thread blocked in waitUntilHidden.
            notifyAll();
        }
    }


    /**
     * Standardizes the look and feel of all modal dialogs
     * 
     * @param content
     *            the content to render in BorderPane.center
     * @param console
     *            members are added to an HBox which is put in BorderPane.bottom
     */
    public static Node buildStandardLayout( Node content, Node... console )
    {
        // Two nested BorderPanes let the content and background style classes apply to separate
        // regions.
        BorderPane wrapContent = JFXCommon.style( new BorderPane( content ), "modaldialog-content" );

        BorderPane area = JFXCommon.style( new BorderPane( wrapContent ), "modaldialog-bg" );

        HBox box = JFXCommon.style( new HBox(), "modaldialog-console" );
        // With no console nodes, an empty HBox still occupies the bottom.
        box.getChildren().addAll( console );
        area.setBottom( box );

        return area;
    }


    @JFXThreadOnly
    protected Optional<Double> peekRotation()
    {
        return Optional.empty();
    }
}
