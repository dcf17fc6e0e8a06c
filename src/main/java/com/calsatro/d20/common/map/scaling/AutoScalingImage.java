package com.calsatro.d20.common.map.scaling;

import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.image.BufferedImageWrapper;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * An image layer painted to the map. It references a floor image by id and
 * caches a Buffered Image of its rotated form; it can be moved, scaled and rotated.
 *
 */
public class AutoScalingImage implements Cloneable, Serializable {
    /**
     * The constructor copies the footprint. The cached rotated image is not carried over, so the
     * clone renders its own on first paint.
     */
    @Override
    public Object clone() {
        AutoScalingImage asi = new AutoScalingImage(_imageId, _footprint, _name, _locked, _sticky);
        asi.setRotation(_degrees);
        asi.setVisibilityMask(_visibilityMask);
        return asi;
    }

    /**
     * Create the base reference in our ASI.
     *
     * @param footprint
     */
    public AutoScalingImage(short id, Rectangle footprint, String name, boolean locked, boolean sticky) {
        _imageId = id;
        setName(name);
        setFootprint(footprint);
        _locked = locked;
        _sticky = sticky;
    }

    public short getID() {
        return _imageId;
    }

    /**
     * The cached rotated image was rendered from the old image, so it is reset.
     */
    public void setID(short id) {
        _imageId = id;
        if (null != _biw)
            _biw.reset();
    }

    public int getRotation() {
        return _degrees;
    }

    public void setRotation(int degrees) {
        _degrees = degrees;
    }

    public int getVisibilityMask() {
        return _visibilityMask;
    }

    public void setVisibilityMask(int visibleMask) {
        _visibilityMask = visibleMask;
    }

    /**
     * Toggles only between MASK_ALL and MASK_NONE; any other mask is left unchanged.
     */
    public void toggleVisibility() {
        if (DM.MASK_ALL == _visibilityMask) {
            _visibilityMask = DM.MASK_NONE;
        } else if (DM.MASK_NONE == _visibilityMask) {
            _visibilityMask = DM.MASK_ALL;
        }
    }

    /**
     * Set the footprint of this object to a copy of the given rectangle.
     *
     * @param footprint
     */
    public void setFootprint(Rectangle footprint) {
        _footprint = new Rectangle(footprint);
    }

    /**
     * Determine if to draw this item, based on the visibility mask.
     *
     * @return True to draw, false otherwise.
     */
    public boolean determineIfItemIsVisible() {
        int mask = _visibilityMask;
        boolean isVisible = mask != DM.MASK_ALL && mask == DM.MASK_NONE;
        return isVisible;
    }

    /**
     * Get the bounds of this ASI.
     *
     * @return The coordinates of the bounds of the ASI.
     */
    public Rectangle getFootprint() {
        return new Rectangle(_footprint);
    }

    /**
     * Get the position of this ASI.
     *
     * @return The point where the footprint is anchored
     */
    public final Point getLocation() {
        if (_footprint == null)
            return null;
        return new Point(_footprint.x, _footprint.y);
    }

    /**
     * Set the name.
     *
     * @param name The label of the ASI
     */
    public void setName(String name) {
        this._name = name;
    }

    /**
     * Return the name.
     *
     * @return The label of the ASI
     */
    public String getName() {
        return this._name;
    }

    /**
     * Flag the ASI locked or not.
     *
     * @return True if the ASI is locked.
     */
    public boolean isLocked() {
        return _locked;
    }

    /**
     * Flag the ASI to be locked or not.
     *
     * @param locked
     */
    public void setLocked(boolean locked) {
        this._locked = locked;
    }

    /**
     * Peek access to the BIW used to cache the rotated image.
     *
     * @return
     */
    public BufferedImageWrapper peekBIW() {
        return _biw;
    }

    /**
     * The opposite of the peek operation; assigns the BIW.
     *
     * @param biw
     */
    public void pokeBIW(BufferedImageWrapper biw) {
        _biw = biw;
    }

    /**
     * Handles the drawing of the image assigned to the given ASI, applying
     * the rotation based on the degrees of the rotation of the ASI.
     *
     * @param g2 The graphics 2D for drawing the image.
     */
    public void paint(Graphics2D g2, GenericMapView mapView, Rectangle at) {
        // The cache is transient, so it is null after deserialisation and in clones and is created
        // here on demand.
        if (null == _biw)
            _biw = new BufferedImageWrapper();

        // Drawing happens on a copy of the graphics, disposed at the end, so processASI and
        // drawing leave the caller's context untouched.
        g2 = (Graphics2D) g2.create();

        AffineTransform transformer = new AffineTransform();
        Image sourceImg = null;
        int sourceWidth = 0;
        int sourceHeight = 0;

        sourceImg = mapView.peekImageProvider().getFloorImage(getID());
        sourceWidth = sourceImg.getWidth(mapView);
        sourceHeight = sourceImg.getHeight(mapView);

        int absAngle = getRotation();
        // For quarter and half turns, the translation moves the rotated image back to non-negative
        // coordinates. At 90, (x,y) maps to (-y,x), and translating by the source height shifts x
        // into [0,H].
        if (absAngle != 0) {
            int rotatedW = sourceWidth;
            int rotatedH = sourceHeight;
            if (absAngle == -90 || absAngle == 270) {
                rotatedW = sourceHeight;
                rotatedH = sourceWidth;
                transformer.translate(0, rotatedH);
            } else if (absAngle == -180 || absAngle == 180) {
                transformer.translate(sourceWidth, sourceHeight);
            } else if (absAngle == 90 || absAngle == -270) {
                rotatedW = sourceHeight;
                rotatedH = sourceWidth;
                transformer.translate(rotatedW, 0);
            }

            transformer.rotate(Math.toRadians(absAngle));

            AffineTransformOp op = new AffineTransformOp(transformer, AffineTransformOp.TYPE_BILINEAR);

            // For quarter and half turns this makes rw×rh the source size. A 200×100 image at 90
            // gives rotatedW 100, rotatedH 200, and rw 200, rh 100.
            int rw = rotatedH;
            int rh = rotatedW;
            if (absAngle == -180 || absAngle == 180) {
                rw = rotatedW;
                rh = rotatedH;
            }

            BufferedImage imgRotated;
            // Renders again only when validate does not accept the cached image for this size and
            // angle.
            boolean paint = !_biw.validate(rw, rh, absAngle);
            if (paint) {
                BufferedImage srcUnRotated = JAdvImageFactory.newImageARGB(rw, rh);
                srcUnRotated.getGraphics().drawImage(sourceImg, 0, 0, mapView);
                // The destination is sized from the op's transformed bounds, so it holds the whole
                // rotated image.
                imgRotated = op.createCompatibleDestImage(srcUnRotated, srcUnRotated.getColorModel());
                op.filter(srcUnRotated, imgRotated);

                _biw.poke(imgRotated, rw, rh, absAngle);
            } else
                imgRotated = _biw.peek();

            mapView.processASI(g2, this);

            // Draw the rotated image scaled into the target bounds
            g2.drawImage(imgRotated,
                    at.x, at.y, at.x + at.width, at.y + at.height,
                    0, 0, rotatedW, rotatedH,
                    mapView);
        } else {
            mapView.processASI(g2, this);

            g2.drawImage(sourceImg,
                    at.x, at.y, at.x + at.width, at.y + at.height,
                    0, 0, sourceWidth, sourceHeight,
                    mapView);
        }

        g2.dispose();
    }

    public boolean isSticky() {
        return _sticky;
    }

    public void setSticky(boolean sticky) {
        this._sticky = sticky;
    }

    @Deprecated
    public AutoScalingImage() {
        _footprint = new Rectangle();
        _name = "Untitled Layer";
        _locked = false;
        _sticky = false;
    }

    private static final long serialVersionUID = 5754691971926466829L;

    /**
     * Basic integer representation for this scaling image, it will be used in
     * place of the entire image itself.
     */
    private short _imageId;

    /**
     * The footprint of the object.
     */
    private Rectangle _footprint;

    /**
     * Not serialised. It is recreated in paint or carried over by AutoScalingImageBundle.reclaim.
     */
    private transient BufferedImageWrapper _biw = null;

    /**
     * The degrees of rotation that is assigned to this auto scaling image,
     * default value is 0.  Used in painting operations.
     */
    private int _degrees = 0;

    /**
     * The visibility mask associated with this ASI.
     */
    private int _visibilityMask = DM.MASK_NONE;

    /**
     * This auto scaling image will have a label as well!
     */
    private String _name;

    /**
     * This flag will flip on and off to represent
     * a stuck position flag.
     */
    private boolean _locked;

    /**
     * The sticky flag of this ASI.
     */
    private boolean _sticky;

}
