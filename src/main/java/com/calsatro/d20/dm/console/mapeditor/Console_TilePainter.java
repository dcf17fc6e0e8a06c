/*
 * Provides the map-editor console for painting floor tiles, pairing a floor-painting instrument
 * with a chooser of the "FLR" resource listing. Picking an entry in the chooser sets the
 * instrument's ID to paint and calls demandInstrument. activate hands the instrument to the map
 * console view and resets the ID to zero, and deactivate dismisses it again. A resource refresh
 * reloads the listing into the chooser, but only once the chooser exists.
 */
package com.calsatro.d20.dm.console.mapeditor;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.res.CategoryEntityChooserView;
import com.calsatro.d20.common.lf.res.EntitySelectionListener;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.Console_Abstract_Painter;
import com.calsatro.d20.dm.map.instrument.MapInstrument_FloorPainter;
import com.calsatro.d20.dm.options.RecognizesResourceRefresh;
import com.lorbenix.common.logging.LoggingManager;

import java.io.IOException;
import java.util.Collection;

import javax.swing.JComponent;

public class Console_TilePainter extends Console_Abstract_Painter implements RecognizesResourceRefresh {

    private CategoryEntityChooserView _view;

    public Console_TilePainter(DM dm) {
        super(dm);
    }

    @Override
    protected MapInstrument_FloorPainter buildInstrument() {
        return new TileInstrument();
    }

    /**
     * Floor painter whose recognizeFetchedID hook does nothing and whose peekType always reports
     * "Image".
     */
    private class TileInstrument extends MapInstrument_FloorPainter {
        private TileInstrument() {
            super(_dm, Console_TilePainter.this);
        }

        @Override
        protected void recognizeFetchedID() {
        }

        @Override
        protected String peekType() {
            return "Image";
        }
    }

    @Override
    public String getName() {
        return _instrument.getName();
    }

    private Collection buildEntities() throws IOException {
        return _dm.accessRES().getListing("FLR");
    }

    @Override
    protected JComponent buildContent_Center() {
        final Collection entities;
        try {
            // If the listing cannot be read, a label is returned instead of the chooser and _view
            // stays null, which turns later resource refreshes into no-ops.
            entities = buildEntities();
        } catch (IOException ioe) {
            LoggingManager.warn(Console_TilePainter.class, "Failed to get entity listing", ioe);
            return D20LF.L.labelCommon("N/A - see log");
        }

        _view = new CategoryEntityChooserView(_dm, "FLR", entities);
        _view.addEntitySelectionListener(new EntitySelectionListener() {
            @Override
            public void entitySelected(short id) {
                // The ID is set before demandInstrument, so the instrument already holds the new
                // selection when it is demanded.
                setIDToPaint(id);
                demandInstrument();
            }
        });

        return _view;
    }

    private void setIDToPaint(short id) {
        _instrument.setIDToPaint(id);
    }

    @Override
    public void activate() {
        _dm.accessMapConsoleView().assignInstrument(_instrument);
        // Each activation resets the ID to zero, so a selection made before the last deactivation
        // is not carried over.
        setIDToPaint((short) 0);
    }

    @Override
    public void deactivate() {
        _dm.accessMapConsoleView().dismissCurrentInstrument(_instrument);
    }

    @Override
	public void recognizeResourceRefresh() {
		// _view is only set by a successful buildContent_Center, so a refresh arriving before
		// that, or after a failed listing, is ignored.
		if(null==_view)
			return;
		
		try {
			_view.assignEntities(buildEntities());
		} catch (IOException ioe) {
			LoggingManager.warn(Console_TilePainter.class, "Unable to buildEntities", ioe);
		}
	}
	
	@Override
	public void reap() {
	}
}
