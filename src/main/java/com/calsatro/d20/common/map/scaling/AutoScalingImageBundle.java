package com.calsatro.d20.common.map.scaling;

import com.calsatro.lf.image.BufferedImageWrapper;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.server.CategoryImportEntities;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Ordered list of images: index 0 is drawn first (bottom) and the last entry is on top. It also
 * tracks which overlapping image a repeated click selects.
 */
public class AutoScalingImageBundle implements Serializable {
    private static final long serialVersionUID = -916201731034748026L;
    private ArrayList<AutoScalingImage> _bundle;
    /**
     * Index in _bundle of the last selection. -1 or the bundle size means the next selection
     * starts from the top.
     */
    private int _currentPositionCycle;

    public AutoScalingImageBundle() {
        _bundle = new ArrayList<AutoScalingImage>();

        _currentPositionCycle = -1;
    }

    public void addASI(AutoScalingImage asi) {
        _bundle.add(asi);
        // Resets cycling so the next click starts from the top, which now includes the new image.
        selectCycleReset();
    }

    /**
     * Repeated clicks at one point step down through the overlapping images, then wrap to the top.
     * With indices 0,1,2 all under the point, clicks pick 2, 1, 0, then 2 again.
     */
    public AutoScalingImage selectASI(Point at) {
        if (!isAnyASIUnderMouse(at))
            return null;

        if (_currentPositionCycle == -1)
            _currentPositionCycle = _bundle.size();

        ArrayList<AutoScalingImage> reversed = new ArrayList<AutoScalingImage>(_bundle);
        Collections.reverse(reversed);

        AutoScalingImage selectedASI = null;

        // Tracks the _bundle index of the current element while walking the reversed list.
        int position = reversed.size() - 1;

        for (AutoScalingImage asi : reversed) {
            if (asi.getFootprint().contains(at) &&
                    (position < _currentPositionCycle)) {
                selectedASI = asi;
                _currentPositionCycle = position;

                break;
            }
            position--;
        }

        // nothing below the current cycle position: wrap around to the top most
        if (position < 0) {
            selectedASI = getTopMostUnderMouse(at, reversed);
            // Counts down in step with the reversed list to recover the wrapped image's index.
            _currentPositionCycle = _bundle.size() - 1;

            for (AutoScalingImage asi : reversed) {
                if (asi.equals(selectedASI)) {
                    return selectedASI;
                }
                _currentPositionCycle--;
            }

            return selectedASI;
        }

        return selectedASI;
    }

    /**
     * Get the top most image for a given point.
     *
     * @param at The position to get the ASI from.
     * @param reversed The list in opposite draw order.
     * @return The ASI that is on top of the others.
     */
    private AutoScalingImage getTopMostUnderMouse(Point at, ArrayList<AutoScalingImage> reversed) {
        AutoScalingImage topASI = null;

        for (AutoScalingImage asi : reversed)
            if (asi.getFootprint().contains(at)) {
                topASI = asi;
                break;
            }

        return topASI;
    }

    public boolean isAnyASIUnderMouse(Point at) {
        for (AutoScalingImage asi : _bundle)
            if (asi.getFootprint().contains(at))
                return true;

        return false;
    }

    public void selectCycleReset() {
        _currentPositionCycle = _bundle.size();
    }

    /**
     * Get an unmodifiable view of the ASI bundle. Use the ASI methods to modify the bundle!
     *
     * @return An unmodifiable view of the bundle.
     */
    public List<AutoScalingImage> accessBundle() {
        // sink and toBack replace _bundle with a new list, so a view taken earlier keeps showing
        // the old list after those calls.
        return Collections.unmodifiableList(_bundle);
    }

    /**
     * This method will look for the given ASI and lower it one level down.
     *
     * @param asiToSink
     * @return True if the object was to be sunk.
     */
    public boolean sink(AutoScalingImage asiToSink) {
        // Starts at 1 because the bottom image cannot go lower. Returns false if the image is
        // absent or already at the bottom. [A,B,C,D] with C sunk gives [A,C,B,D]. The cycle
        // position is not reset by reordering.
        int size = _bundle.size();
        for (int i = 1; i < size; i++) {
            if (asiToSink == _bundle.get(i)) {
                ArrayList<AutoScalingImage> bundle = new ArrayList<AutoScalingImage>(size);
                for (int j = 0; j < i - 1; j++)
                    bundle.add(_bundle.get(j));

                AutoScalingImage sunkASI = _bundle.remove(i);
                bundle.add(sunkASI);

                for (int j = i - 1; j < size - 1; j++)
                    bundle.add(_bundle.get(j));

                _bundle = bundle;
                return true;
            }
        }

        return false;
    }

    /**
     * This method will look for the given ASI and raise it one level up.
     *
     * @param asiToRaise
     * @return True if the object was to be raised.
     */
    public boolean raise(AutoScalingImage asiToRaise) {
        // Swaps the image with the one above it, e.g. [A,B,C] raising A gives [B,A,C]. The top
        // image and absent images return false.
        int size = _bundle.size();
        for (int i = 0; i < size; i++) {
            if (asiToRaise == _bundle.get(i)) {
                if (i == size - 1)
                    return false;
                else if (i == size - 2) {
                    AutoScalingImage toRaise = _bundle.remove(i);
                    _bundle.add(toRaise);
                } else {
                    AutoScalingImage toRaise = _bundle.remove(i);
                    _bundle.add(i + 1, toRaise);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * This method will look for the given ASI and send it to the back of all images.
     *
     * @param asiToSendBack
     */
    public void toBack(AutoScalingImage asiToSendBack) {
        // Returns silently when the image is absent or already at the back.
        int size = _bundle.size();
        int i = 0;

        for (i = 0; i < size; i++) {
            if (asiToSendBack == _bundle.get(i)) {
                if (i == 0) {
                    return;
                }
                ArrayList<AutoScalingImage> bundle = new ArrayList<AutoScalingImage>(size);
                AutoScalingImage toBackASI = _bundle.remove(i);
                bundle.add(toBackASI);

                for (int j = 0; j < size - 1; j++)
                    bundle.add(_bundle.get(j));

                _bundle = bundle;

                break;
            }
        }
    }

    /**
     * This method will look for the given ASI and send it to the very top of all of the images
     *
     * @param asiToSendFront The object to put on top once found.
     */
    public void toFront(AutoScalingImage asiToSendFront) {
        int size = _bundle.size();
        for (int i = 0; i < size; i++) {
            if (asiToSendFront == _bundle.get(i)) {
                if (i == size - 1)
                    return;

                AutoScalingImage toFrontASI = _bundle.remove(i);
                _bundle.add(toFrontASI);

                break;
            }
        }
    }

    /**
     * Request the ASI to be deleted from the internal bundle, an illegal argument
     * will be thrown if the given ASI does not exists in this ASIBundle. The criteria
     * for this deletion will be whether or not the given ASI is the identical instance to one in the list.
     *
     * @param asiToDelete
     */
    public void deleteASI(AutoScalingImage asiToDelete) {
        // Matches by identity, not equals, and removes only the first occurrence.
        for (Iterator<AutoScalingImage> i = _bundle.iterator(); i.hasNext(); ) {
            AutoScalingImage asi = i.next();
            if (asi == asiToDelete) {
                i.remove();
                return;
            }
        }

        throw new IllegalArgumentException("Aborted attempt to delete non existent ASI");
    }

    /**
     * Convenience method for acquiring all of the image ids
     * currently at use with this ASI bundle.
     *
     * @return The image id assets.
     */
    public Set<Short> accessImageIDs() {
        // A set, so images sharing an id are reported once.
        Set<Short> ids = new HashSet<Short>();

        for (AutoScalingImage asi : _bundle)
            ids.add(new Short(asi.getID()));

        return ids;
    }

    public boolean equals(Object o) {
        return false;
    }

    @Deprecated
    public void setBundle(ArrayList<AutoScalingImage> bundle) {
        _bundle = bundle;
    }

    @Deprecated
    public ArrayList<AutoScalingImage> getBundle() {
        return _bundle;
    }

    /**
     * Ids with no mapping are logged and keep their old id. setID drops the cached rotated image.
     */
    public void rewire(CategoryImportEntities wiring) {
        for (Iterator i = _bundle.iterator(); i.hasNext(); ) {
            AutoScalingImage asi = (AutoScalingImage) i.next();
            try {
                asi.setID(wiring.getNewIDFromOldID(asi.getID()));
            } catch (UnknownEntityException uee) {
                LoggingManager.severe(AutoScalingImageBundle.class, uee.getMessage());
            }
        }

    }

    /*

    Key equality depends on footprint and imageId ONLY

    */

    private static class ASIKey {
        /**
         * Key for matching images across bundles. Hash and equality use only id and footprint, so
         * images differing only in rotation, name or flags share a key.
         */
        ASIKey(AutoScalingImage tile) {
            _tile = tile;
        }

        public int hashCode() {
            return _tile.getID();
        }

        public boolean equals(Object o) {
            AutoScalingImage oTile = ((ASIKey) o)._tile;

            if (_tile.getID() != oTile.getID())
                return false;
            else
                return _tile.getFootprint().equals(oTile.getFootprint());
        }

        private final AutoScalingImage _tile;
    }

    /**
     * Carries cached rotated images from another bundle onto matching images here to avoid
     * rendering again. When keys repeat in the other bundle, the later image's cache wins. A
     * carried cache may be for another angle; paint passes the current angle to validate.
     */
    public void reclaim(AutoScalingImageBundle bundle) {
        Map<ASIKey, BufferedImageWrapper> prior = new HashMap<ASIKey, BufferedImageWrapper>();
        for (AutoScalingImage tile : bundle.accessBundle())
            prior.put(new ASIKey(tile), tile.peekBIW());

        for (AutoScalingImage tile : accessBundle()) {
            BufferedImageWrapper biw = prior.get(new ASIKey(tile));
            if (null != biw)
                tile.pokeBIW(biw);
        }
    }

}
