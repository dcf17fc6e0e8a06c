/*
 * Hosts at most one modal node, centred over a blocker region. buildNode creates the hidden
 * blocker and a styled group. pokeModal puts content into the group, installs the group in the
 * blocker and shows it, while clearModal empties both and hides the blocker. Both go through
 * JFXThread.runSafe and use fields set in buildNode, so buildNode must have run first.
 */
package com.evrenix.jfx.node.modal;

import com.evrenix.jfx.JFXCommon;
import com.evrenix.jfx.node.AbstractNodeWrap;
import com.evrenix.jfx.node.EasyRegion;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadSafe;

import javafx.scene.Node;

import org.apache.log4j.Logger;

public class ModalLayerWrap extends AbstractNodeWrap<BlockerRegion> implements ModalLayer
{
    private static final Logger lg = Logger.getLogger( ModalLayerWrap.class );

    /*
     * Modal Layer State
     * 
     * blocker layer holding the positioning node
     * 
     * positioning node, centers the modal node inside the blocker layer
     * 
     * arbitrary modal node rendered inside of positioning node
     */
    private BlockerRegion _blockerModal;
    private ModalGroup _group;
    /**
     * The modal node currently shown, or null; the group's layout positions it only while it is
     * set.
     */
    private Node _content;


    @Override
    protected BlockerRegion buildNode()
    {
        _group = JFXCommon.style( new ModalGroup(), "modallayer-tint" );

        _blockerModal = new BlockerRegion();

        _blockerModal.setVisible( false );

        return _blockerModal;
    }


    private class ModalGroup extends EasyRegion
    {
        @Override
        protected void layoutChildren()
        {
            super.layoutChildren();

            if( null != _content )
            {
                positionModal();
            }
        }


        /**
         * Centres using the blocker's size and the content's preferred size: an 800 by 600 blocker
         * and 300 by 200 content give translations of 250 and 200, and content larger than the
         * blocker gets negative offsets.
         */
        private void positionModal()
        {
            double w = _blockerModal.getWidth();
            double h = _blockerModal.getHeight();

            double prefWidth = _content.prefWidth( 0.0D );
            double prefHeight = _content.prefHeight( 0.0D );

            _content.setTranslateX( ( w - prefWidth ) / 2 );
            _content.setTranslateY( ( h - prefHeight ) / 2 );
        }
    }


    @Override
    @JFXThreadSafe
    public void pokeModal( Node content )
    {
        JFXThread.runSafe( () ->
        {
        if( null != content )
        {
            // setAll replaces any previous modal, so a second poke swaps the content instead of
            // stacking it.
            _group.getChildren().setAll( content );
            // layout a child in the modal group
            _content = content;

            _blockerModal.pokeContent( _group );

            _blockerModal.setVisible( true );
        }
        else
        {
            lg.warn( "Routing null modal. Please call clearModal instead." );
            clearModal();
        }
        } );
    }


    @Override
    @JFXThreadSafe
    public void clearModal()
    {
        JFXThread.runSafe( () ->
        {
        _group.getChildren().clear();

        _content = null;

        _blockerModal.clearContent();

        _blockerModal.setVisible( false );
        } );
    }
}
