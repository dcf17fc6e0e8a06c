/*
 * Lays children out inside a stored width and height, not the region's current size, less the
 * insets. An optional top node gets its preferred height along the top, and every other child is
 * stretched and centered in the space below. pokePrefSize changes the stored size, and pokeTop
 * swaps the top node. An optional placer is deferred through runSafeLater.
 */
package com.evrenix.jfx.node;

import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadOnly;
import com.evrenix.jfx.thread.SafeRunnable;

import java.util.Optional;

import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.Region;

public class FixedSizeParent extends Region {
	private double _w;
	private double _h;

	private Node _top;

	private final Insets _insets;

	public FixedSizeParent(final double w, final double h) {
		this(w, h, Insets.EMPTY);
	}

	public FixedSizeParent(final double w, final double h, final Insets insets) {
		this(w, h, insets, Optional.empty());
	}
    
    public FixedSizeParent(final double w, final double h, final Insets insets, final Optional<NodePlacer> maybePlacer) {
		_w = w;
		_h = h;
		
		_insets = (null != insets) ? insets : Insets.EMPTY;
	
		setPrefSize(_w, h);
        
        if (maybePlacer.isPresent()) {
            // Children are laid out first, so the placer sees their final positions.
            JFXThread.runSafeLater(new SafeRunnable() {
                @Override
                protected void safeRun() {
                    FixedSizeParent.this.layoutChildren();
                    
                    maybePlacer.ifPresent(placer-> placer.placeNode(FixedSizeParent.this));
                }
            });
        }
    }

	@JFXThreadOnly
	public void pokePrefSize(final double w, final double h) {
		_w = w;
		_h = h;
		setPrefSize(_w, h);
		requestLayout();//Resize it
	}

	@Override
	protected final void layoutChildren() {
		final double baseX = _insets.getLeft();
		final double baseY = _insets.getTop();
		// For example, _w 200 with left inset 10 and right inset 5 gives availW 185, starting at x
		// 10.
		final double availW = _w - baseX - _insets.getRight();
		
		double reservedTop = 0;
		if (null != _top) {
			reservedTop = _top.prefHeight(0);
			final double atX = baseX;
			Region.layoutInArea(_top, atX, baseY, availW, reservedTop, 0, Insets.EMPTY, true, true, HPos.CENTER, VPos.CENTER, false);
		}
				
		final ObservableList<Node> children = super.getChildren();
		if( children.isEmpty() ) return;
		// For example, _h 100, a top 20 tall, and top and bottom insets of 5 give h 70, starting
		// at y 25.
		final double h = _h - reservedTop - baseY - _insets.getBottom();
		
		for(final Node child:children){
			// The top node was already placed above, so it is skipped here.
			if (child == _top) continue;
					
			Region.layoutInArea(child, baseX, baseY + reservedTop, availW, h, 0, Insets.EMPTY, true, true, HPos.CENTER, VPos.CENTER, false);
		}
	}

	@Override
	public final ObservableList<Node> getChildren() {
		return super.getChildren();
	}

	public final void pokeTop(final Node top) {
		ObservableList<Node> children = getChildren();
		if( null != _top ){
			children.remove(_top);
		}
		_top = top;
		if( null != _top ){
			// Removing first avoids a duplicate entry. Adding last draws the top over the other
			// children.
			children.remove(_top);
			children.add(_top);
		}
		requestLayout();
	}
}
