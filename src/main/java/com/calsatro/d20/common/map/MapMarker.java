package com.calsatro.d20.common.map;

import com.ralvavia.common.hyperlink.D20Hyperlink;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureLabel;
import com.calsatro.d20.common.util.Icons.AlphaImageIcon;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.lf.HTMLTooltip;
import com.calsatro.res.UnknownEntityException;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.examples.HtmlToPlainText;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

@SuppressWarnings("serial")
public final class MapMarker extends FeatureTrigger implements Comparable<MapMarker>, Serializable, Tethered {

    /**
     * Changing this stops markers serialized with the old value from being read.
     */
    private static final long serialVersionUID = -2149673763239279613L;

    private static final Logger lg = Logger.getLogger(MapMarker.class);
    private boolean _reloadBinder = true;

    public enum Layer {
        Above, Below, Mask
    }

    /**
     * The Class MarkerKey.
     */
    public static class MarkerKey implements Serializable {
        private static final long serialVersionUID = -811167962354355400L;

        private String _name;

        private String _type;

        /**
         * Instantiates a new marker key.
         *
         * @param marker the marker
         */
        public MarkerKey(MapMarker marker) {
            // Name and type are copied at construction, so the key does not see later changes to
            // the marker.
            this._name = marker._name;
            this._type = marker._type;
        }

        /**
         * Matches.
         *
         * @param marker the marker
         * @return true, if successful
         */
        public boolean matches(MapMarker marker) {
            // Exact, case-sensitive match; a null name or type in the key throws.
            return _name.equals(marker._name) && _type.equals(marker._type);
        }

        /**
         * Owned by.
         *
         * @param playerName the player name
         * @return true, if successful
         */
        public boolean ownedBy(String playerName) {
            // Same rules as MapMarker.ownedBy. A StringIndexOutOfBoundsException resets this key's
            // type to PUBLIC.
            boolean ownedBy = false;

            try {
                ownedBy = (_type.startsWith(PLAYER_TYPE_PREFIX) && playerName
                        .equalsIgnoreCase(MapMarker
                                .extractPlayerNameFromType(_type)));
                if (_type.startsWith(PUBLIC)
                        || (PUBLIC.equalsIgnoreCase((MapMarker
                        .extractPlayerNameFromType(_type))))
                        || _type.equalsIgnoreCase(PUBLIC))
                    ownedBy = true;
            } catch (StringIndexOutOfBoundsException siobe) {
                this._type = PUBLIC; //FailSafe
            }
            return ownedBy;
        }

        /**
         * To string.
         *
         * @return the string
         */
        public String toString() {
            StringBuffer buf = new StringBuffer(_name);
            buf.append(" | ").append(_type);
            return buf.toString();
        }
    }

    private float _x;
    private float _y;
    private String _name;
    private String _type;
    private String _description;
    private byte[] _descriptionByteArray;
    private Color _color;
    /**
     * This may be null. The paint methods treat null as 1, but getAlpha unboxes it and throws.
     */
    public Float _alpha;

    private boolean _visible;
    @Deprecated
    private boolean _descVisible;
    private float _radius;
    private boolean _customSize = false;
    private float _height;
    private float _width;
    private AffineTransform _previousRot;
    private float _rotation;
    private int _rotateBy = 5;
    private int _facing;
    private int _style;
    private String _icon;
    private short iconId;
    private short currentIconId;
    private boolean _locked;
    private Layer _layer;
    private CreatureLabel _topLabel;
    private CreatureLabel _bottomLabel;
    private ItemInPlay _item;
    private Tethered _tether;
    private Long _ownerUIN;
    private Long _tetheredUIN;
    private final List<D20Hyperlink> _links;
    private double _previousWidth;
    private double _previousHeight;
    private boolean _isShowingPopup = false;

    public boolean _isAnimated = false;

    /**
     * The Enum Size.
     */
    public enum Size {

        /**
         * The attr fine.
         */
        FINE("Fine", 1.0f / 16f),
        /**
         * The attr diminutive.
         */
        DIM("Diminutive", 1.0f / 8f),
        /**
         * The attr tiny.
         */
        TINY("Tiny", 1.0f / 4f),
        /**
         * The attr small.
         */
        SMALL("Small", 1.0f / 2f),
        /**
         * The attr medium.
         */
        MEDIUM("Medium", 1.0f),
        /**
         * The attr large.
         */
        LARGE("Large", 2.0f),
        /**
         * The attr huge.
         */
        HUGE("Huge", 3.0f),
        /**
         * The attr gargantuan.
         */
        GARG("Gargantuan", 4.0f),
        /**
         * The attr colossal.
         */
        COL("Colossal", 5.0f),
        /**
         * The attr custom.
         */
        CUSTOM("Custom", 6.0f);

        /**
         * The attr name.
         */
        public final String name;

        /**
         * The attr radius.
         */
        public final float radius;

        public final float width;

        public final float height;

        /**
         * Instantiates a new size.
         *
         * @param name     the name
         * @param diameter the diameter
         */
        private Size(String name, float diameter) {
            this.name = name;
            // Diameter is in cells, so LARGE gives a radius of 1 and a width and height of 2.
            this.radius = diameter / 2.0f;
            this.width = diameter;
            this.height = diameter;
        }

        /* (non-Javadoc)
         * @see java.lang.Enum#toString()
         */
        public String toString() {
            return name;
        }

    }

    private static int shapeSequence = 0;

    public enum Style {

        /**
         * The attr circle.
         */
        CIRCLE("Circle"),
        /**
         * The attr triangle.
         */
        TRIANGLE("Triangle"),
        /**
         * The attr square.
         */
        SQUARE("Square"),
        /**
         * The _icon.
         */
        ICON("Icon"),

        IMAGE("Image");

        /**
         * The attr name.
         */
        public final String name;

        /**
         * The attr id.
         */
        public final int id;

        /**
         * Instantiates a new style.
         *
         * @param name the name
         */
        private Style(String name) {
            this.name = name;
            // Ids come from declaration order: CIRCLE 0, TRIANGLE 1, SQUARE 2, ICON 3, IMAGE 4.
            // Markers store the int in _style, and setStyle(0) means CIRCLE, so reordering or
            // inserting constants changes what stored values draw as.
            this.id = shapeSequence++;
        }

        /* (non-Javadoc)
         * @see java.lang.Enum#toString()
         */
        public String toString() {
            return name;
        }

    }

    public static final String PLAYER_TYPE_PREFIX = "Player:";
    public static final String PUBLIC = "Public";

    /**
     * These fields are transient and absent after deserialization; the paint methods reload the
     * icon.
     */
    private transient Image _img;
    private transient BufferedImage _bImg;
    private transient AlphaImageIcon icon;

    /**
     * Instantiates a new map marker.
     */
    public MapMarker() {
        // Defaults: red, visible, MEDIUM size, ICON style, Mask layer, empty description bytes,
        // fully opaque.
        this._color = Color.RED;
        this._visible = true;
        this._radius = Size.MEDIUM.radius;
        this._width = Size.MEDIUM.width;
        this._height = Size.MEDIUM.height;
        this._rotation = 0;
        this._facing = 0;
        this._style = Style.ICON.id;
        this._locked = false;
        this._layer = Layer.Mask;
        this._topLabel = new CreatureLabel();
        this._bottomLabel = new CreatureLabel();
        this._icon = null;
        this.iconId = 0;
        this._links = new ArrayList<>();
        this._descriptionByteArray = new byte[0];
        this._alpha = 1.0f;

        // _name is still null here, so the inherited name stays null until setName.
        this.name = _name;
        this.level = 0;
    }

    public float getAlpha() {
        return _alpha;
    }

    public void setAlpha(float _alpha) {
        this._alpha = _alpha;
    }

    public short getImageId() {
        return this.iconId;
    }

    public void setImageId(short id) {
        this.iconId = id;
    }

    public short getIconId() {
        return this.iconId;
    }

    public void setIconId(short id) {
        this.iconId = id;
    }

    /**
     * Builds the key.
     *
     * @return the marker key
     */
    public MapMarker.MarkerKey buildKey() {
        return new MarkerKey(this);
    }

    /**
     * Extract player name from type.
     *
     * @param type the type
     * @return the string
     */
    private static String extractPlayerNameFromType(String type) {
        // Null, empty and "gm" give "". Otherwise the first seven characters are dropped whatever
        // they are, so "Player:Bob" gives "Bob" and anything shorter than seven characters gives
        // null.
        if (null == type || type.isEmpty() || type.equalsIgnoreCase("gm"))
            return "";
        String retv = null;
        try {
            retv = type.substring(PLAYER_TYPE_PREFIX.length());
        } catch (StringIndexOutOfBoundsException sioobe) {
            retv = null;
        }
        return retv;
    }

    /**
     * Owned by.
     *
     * @param playerName the player name
     * @return true, if successful
     */
    public boolean ownedBy(String playerName) {
        // A marker is owned when its type is "Player:" plus this name, ignoring case. It is also
        // owned when it is public: the type starts with "Public", equals it ignoring case, or has
        // "Public" after its first seven characters. So "Player:Bob" is owned by "bob",
        // "Player:public" and "Public" by everyone, and "gm" by no one. A null _type throws, and
        // so does a null playerName when the type has the prefix.
        boolean ownedBy = false;
        ownedBy = (_type.startsWith(PLAYER_TYPE_PREFIX) && playerName
                .equalsIgnoreCase(extractPlayerNameFromType(_type)));
        if (_type.startsWith(PUBLIC)
                || (PUBLIC.equalsIgnoreCase((extractPlayerNameFromType(_type)))
                || _type.equalsIgnoreCase(PUBLIC)))
            ownedBy = true;
        return ownedBy;
    }

    /**
     * Owned by or public.
     *
     * @param playerName the player name
     * @return true, if successful
     */
    public boolean ownedByOrPublic(String playerName) {
        // ownedBy already counts public markers, so this only delegates.
        return ownedBy(playerName);
    }

    /**
     * Visible to.
     *
     * @param playerName the player name
     * @return true, if successful
     */
    public boolean isVisibleTo(String playerName) {
        // A null player name sees every marker, hidden or not. Otherwise a hidden marker is seen
        // only by its owner, or by anyone when it is public.
        if (this._visible)
            return true;
        if (null == playerName)
            return true;
        return ownedBy(playerName);
    }

    public String getTextDescription() {

        // A null string returns null at once, even when the byte array holds text.
        if (this._description == null)
            return this._description;

        // A non-empty byte array wins: it is decoded as UTF-16 and overwrites _description before
        // the HTML is reduced to plain text.
        if (descriptionByteArray != null && this._descriptionByteArray.length > 0)
            this._description = new String(_descriptionByteArray, StandardCharsets.UTF_16);

        Document doc = Jsoup.parse(this._description);

        if (doc == null)
            return this._description;

        HtmlToPlainText parser = new HtmlToPlainText();

        String retv = parser.getPlainText(doc);

        return retv;
    }

    public String decodeByteArray() {
        // Same precedence as getTextDescription; the decoded text is kept in _description.
        if (descriptionByteArray != null && this._descriptionByteArray.length > 0)
            this._description = new String(_descriptionByteArray, StandardCharsets.UTF_16);

        return this._description;
    }

    /**
     * Gets the attr description.
     *
     * @return the attr description
     */
    @Override
    public String getDescription() {
        return decodeByteArray();
    }

    public boolean isShowingPopup() {
        return _isShowingPopup;
    }

    public boolean isAnimated() {
        return this._isAnimated;
    }

    public void setShowingPopup(boolean isShowingPopup) {
        this._isShowingPopup = isShowingPopup;
    }

    /**
     * Checks if is attr desc visible.
     *
     * @return true, if is attr desc visible
     */
    @Deprecated
    public boolean isDescVisible() {
        return _descVisible;
    }

    /**
     * Gets the attr name.
     *
     * @return the attr name
     */

    @Override
    public String getName() {
        return _name;
    }

    /**
     * Gets the attr type.
     *
     * @return the attr type
     */
    @Override
    public String getType() {
        return _type;
    }

    /**
     * Checks if is attr visible.
     *
     * @return true, if is attr visible
     */
    public boolean isVisible() {
        return _visible;
    }

    /**
     * Gets the attr radius.
     *
     * @return the attr radius
     */
    public float getRadius() {
        return _radius;
    }

    /**
     * Gets the attr width
     *
     * @return the _width
     */
    public float getWidth() {
        return _width;
    }

    /**
     * Gets the attr height
     *
     * @return the _height
     */
    public float getHeight() {
        return _height;
    }

    /**
     * Gets the attr rotation.
     *
     * @return the attr rotation
     */
    public float getRotation() {
        return this._rotation;
    }

    /**
     * Base facing plus rotation, in degrees; paintImmediate rotates by the same sum.
     */
    public float getFacing() {
        return this._facing + this._rotation;
    }

    /**
     * Gets the attr rotateBy.
     *
     * @return the attr rotateBy
     */
    public int getRotateBy() {
        return this._rotateBy;
    }

    /**
     * Gets the attr CustomSize setting
     *
     * @return true if the marker uses custom sizes
     */
    public boolean getCustomSize() {
        return this._customSize;
    }

    /**
     * Set the custom size flag on or off
     *
     * @param v the boolean value to set this._customSize
     */
    public void setCustomSize(boolean v) {
        this._customSize = v;
    }

    /**
     * Sets the attr rotateBy.
     *
     * @param r the new attr rotateBy
     */
    public void setRotateBy(int r) {
        this._rotateBy = r;
    }

    /**
     * Sets the attr rotation.
     *
     * @param r the new attr rotation
     */
    public void setRotation(float r) {

        this._rotation = r;
    }

    /**
     * Sets the attr width
     *
     * @param width the new attr width
     */
    public void setWidth(float width) {

        this._width = width;
    }

    /**
     * Sets the attr height
     *
     * @param height the new attr height
     */
    public void setHeight(float height) {

        this._height = height;
    }

    /**
     * Sets the attr radius.
     *
     * @param radius the new attr radius
     */
    public void setRadius(float radius) {
        this._radius = radius;
    }

    /**
     * Gets the attr x.
     *
     * @return the attr x
     */
    public float getX() {
        return _x;
    }

    /**
     * Gets the attr y.
     *
     * @return the attr y
     */
    public float getY() {
        return _y;
    }

    /**
     * Sets the attr description.
     *
     * @param description the new attr description
     */
    public void assignDescription(String description) {
        if (_descriptionByteArray == null)
            _descriptionByteArray = new byte[0];
        // A non-empty description replaces the bytes. Null or "" empties the array while still
        // setting _description, and the getters prefer a non-empty array. The UTF-16 encoder
        // writes a byte-order mark, so "A" becomes 4 bytes, which the UTF-16 decoder reads back.
        if (description != null && description.length() > 0) {
            _descriptionByteArray = description.getBytes(StandardCharsets.UTF_16);

            if (Rules.getInstance().getAbstractApp().accessPreferences()
                    .accessBoolean("enableVerboseDispatchLogging")) {
                if (descriptionByteArray != null && this._descriptionByteArray.length > 0)
                    System.out.println("decoded byte array for marker description is: \n" + new String(_descriptionByteArray, StandardCharsets.UTF_16));
            }
        } else {
            _descriptionByteArray = new byte[0];
        }
        this._description = description;
    }

    /**
     * Sets the attr descriptionByteArray.
     *
     * @param descriptionByteArray the new attr descriptionByteArray
     */
    @Deprecated
    public void setDescriptionByteArray(byte[] descriptionByteArray) {
        this._descriptionByteArray = descriptionByteArray;
    }

    @Deprecated
    public byte[] getDescriptionByteArray() {
        return this._descriptionByteArray;
    }

    /**
     * Sets the attr description.
     *
     * @param description the new attr description
     */
    @Deprecated
    public void setDescription(String description) {
        this._description = description;
        // A null description throws here, after _description has already been set.
        this._descriptionByteArray = description.getBytes(StandardCharsets.UTF_16);
    }

    /**
     * Sets the attr desc visible.
     *
     * @param descVisible the new attr desc visible
     */
    @Deprecated
    public void setDescVisible(boolean descVisible) {
        this._descVisible = descVisible;
    }

    /**
     * Sets the attr name.
     *
     * @param name the new attr name
     */
    public void setName(String name) {
        // Get rid of "strange looking" characters
        StringBuilder output = new StringBuilder(name);
        for (int i = 0; i < output.length(); i++) {
            // Each OTHER_SYMBOL character becomes an apostrophe, so the length is kept. The check
            // is per char, so symbols outside the Basic Multilingual Plane appear as surrogates
            // and stay. A null name throws.
            if (Character.getType(output.charAt(i)) == Character.OTHER_SYMBOL) {
                output.setCharAt(i, '\'');
            }
        }
        this._name = output.toString();
        // Mirrors the name into the inherited name field.
        this.name = _name;
    }

    /**
     * Sets the attr type.
     *
     * @param type the new attr type
     */
    public void setType(String type) {
        this._type = type;
    }

    /**
     * Sets the attr visible.
     *
     * @param visible the new attr visible
     */
    public void setVisible(boolean visible) {
        this._visible = visible;
    }

    /**
     * Toggle visibility.
     */
    public void toggleVisibility() {
        this._visible = !_visible;
    }

    /**
     * Sets the attr x.
     *
     * @param x the new attr x
     */
    public void setX(float x) {
        this._x = x;
    }

    /**
     * Sets the attr y.
     *
     * @param y the new attr y
     */
    public void setY(float y) {
        this._y = y;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(_name);
        buf.append(" | ").append(_type);
        return buf.toString();
    }

    public void paintImmediate(Graphics2D g2, GenericMapView mapView) {
        int pixelsPerCell = mapView.accessState().getPixelsPerCell();
        Point at = mapView.resolvePixelLocationFromMapLocation(new Point2D.Float(_x, _y));

        if (this._alpha == null)
            this._alpha = 1f;

        if (_reloadBinder) {
            _reloadBinder = false;
        }

        paintImmediate(g2, at, pixelsPerCell, this._radius, isVisible(), mapView.accessApp().accessImageProvider(), mapView);
    }

    public void paintImmediate(Graphics2D g2, Point at, int pixelsPerCell, float markerRadius, boolean isVisible, ImageProvider provider,
                               ImageObserver observer) {
        // Painting works on a copy, so hints, transforms and composites never reach the caller's
        // Graphics2D.
        g2 = (Graphics2D) g2.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Rectangle bounds;
        lg.debug("Marker style is " + this._style);

        // getIconId and getImageId both read iconId, so this test is iconId == 0. Only then is the
        // icon looked up by name as "<icon>.png" under MARKERS, and a nonzero result also switches
        // the style to ICON.
        if (getIconId() == 0 && getImageId() == 0) {
            if (this.getIcon() != null && !this.getIcon().isEmpty()) {
                try {
                    this.iconId = provider.getImageId("MARKERS", getIcon() + ".png");
                    if (iconId != 0)
                        this._style = Style.ICON.id;
                } catch (Exception ep) {
                    lg.warn("Failed to load icon by name for map marker " + getName());
                }
            }
        }

        if (this._style == Style.ICON.id) {
            // Truncation happens before doubling, so the size is always even: 45 pixels per cell
            // with radius 0.5 gives 22 * 2 = 44 pixels.
            final int dim = (int) (pixelsPerCell * markerRadius) * 2;

            // The icon is rebuilt when none is cached or the id has changed. icon is transient, so
            // this always happens after deserialization.
            if (null == icon || this.iconId != this.currentIconId) {
                icon = new AlphaImageIcon(new ImageIcon(), this._alpha);

                try {
                    try {
                        byte[] imageBytes = provider.getRawEntityData("MARKERS", iconId);

                        String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(imageBytes));

                        // A GIF marks the marker as animated and is decoded from image index 0
                        // through an ImageIO reader; any other type comes from the provider's
                        // icon. If the type can't be guessed, type is null and this call throws
                        // into the inner catch, which logs it.
                        if (type.equals("image/gif")) {
                            _isAnimated = true;

                            Iterator<?> readers = ImageIO.getImageReadersByFormatName("gif");

                            ImageReader reader = (ImageReader) readers.next();
                            Object source = new ByteArrayInputStream(imageBytes);
                            ImageInputStream iis = ImageIO.createImageInputStream(source);
                            reader.setInput(iis, true);
                            ImageReadParam param = reader.getDefaultReadParam();

                            ((ImageIcon) icon.getIcon()).setImage(reader.read(0, param));
                        } else {
                            ((ImageIcon) icon.getIcon()).setImage(provider.getImageIcon("MARKERS", iconId).getImage());
                        }

                        // Keeps the icon name in step with the loaded id.
                        this.setIcon(provider.getImageFileName("MARKERS", iconId));
                    } catch (Exception e) {
                        lg.warn("failed to load icon by ID for map marker " + getName() + " / " + getIcon());
                    }

                    // currentIconId is recorded even when the inner load failed and was logged. A
                    // failing id is therefore not retried on every paint; only a new iconId
                    // triggers another attempt.
                    currentIconId = iconId;
                } catch (Exception eg) {
                    lg.warn("Failed to load icon by name for map marker " + getName() + " / " + getIcon());
                }
            }

            final Image img = ((ImageIcon) icon.getIcon()).getImage();
            try {
                ((ImageIcon) icon.getIcon()).setImage(img);
            } catch (Exception e) {
                System.out.println("overriding style...");
                setStyle(0);
                return;
            }

            int x = at.x - (dim / 2);
            int y = at.y - (dim / 2);
            int w = dim;
            int h = dim;

            // Custom width and height are in cells, replace dim and stay centred on at: a width of
            // 3 at 50 pixels per cell is 150 pixels.
            if (this._customSize) {
                w = (int) (pixelsPerCell * this._width);
                h = (int) (pixelsPerCell * this._height);
                x = at.x - (w / 2);
                y = at.y - (h / 2);
            }

            bounds = new Rectangle(x, y, w, h);
            // Rotate for facing and rotation
            if (this._rotation + this._facing != 0) {
                double x1 = x + w / 2;
                double y1 = y + h / 2;
                this._previousRot = g2.getTransform();
                double wr = w / 2 * Math.sqrt(2);
                double hr = h / 2 * Math.sqrt(2);
                g2.rotate(Math.toRadians(this._rotation + this._facing), x1, y1);
                int x2 = (int) Math.round(x1 + wr * Math.cos(Math.toRadians(this._rotation + this._facing) - Math.PI / 4));
                int y2 = (int) Math.round(y1 + hr * Math.sin(Math.toRadians(this._rotation + this._facing) - Math.PI / 4));
                bounds = new Rectangle(x2, y2, w, h);
            }
            // Make translucent (if needed)
            Composite comp = g2.getComposite();
            // A hidden marker is drawn at 0.4 for this paint only; the marker's own alpha is kept.
            float paintAlpha = this._alpha;
            if (!isVisible) {
                GenericMapView.goTranslucent(g2, 0.55f);
                paintAlpha = 0.4f;
            }

            g2.setComposite(AlphaComposite.SrcAtop.derive(paintAlpha));

            // Draw image
            g2.drawImage(img, x, y, x + w, y + h, 0, 0, icon.getIconWidth(), icon.getIconHeight(), observer);

            // Reset comp
            g2.setComposite(comp);

        } else {
            // For shape styles, a custom size uses half the larger side as the radius: width 2 and
            // height 4 give a radius of 2 cells.
            if (this._customSize) {
                markerRadius = Math.max(this._height, this._width) / 2;
            }
            // At least one pixel, so a shape stays visible at the smallest zoom.
            final int radius = Math.max((int) (pixelsPerCell * markerRadius), 1);
            int x = at.x - radius;
            int y = at.y - radius;
            int w = radius * 2;
            int h = radius * 2;

            if (this._customSize) {
                w = (int) (pixelsPerCell * this._width);
                h = (int) (pixelsPerCell * this._height);
                x = at.x - (w / 2);
                y = at.y - (h / 2);
            }

            final int stroke = Math.max((int) (pixelsPerCell * markerRadius * 0.5f), 1);

            g2.setStroke(new BasicStroke(stroke));
            Shape shape;

            // Each shape is built one radius up and left of where it ends up, and the translate
            // below moves it back. With radius r, the square and circle span at.x - r to at.x + r,
            // centred on at. The triangle's apex lands at (at.x, at.y - r) and its base on at.y +
            // r. A custom-size square is centred only when w and h both equal 2 * radius.
            if (this._style == Style.SQUARE.id) {
                shape = new Rectangle(at.x - w, at.y - h, w, h);
            } else if (this._style == Style.TRIANGLE.id) {
                final int[] xs = new int[]{at.x - radius, at.x, at.x - radius * 2};
                final int[] ys = new int[]{at.y - (radius * 2), at.y, at.y};
                shape = new Polygon(xs, ys, 3);
            } else {
                shape = new Ellipse2D.Float(at.x - (radius * 2), at.y - (radius * 2), radius * 2, radius * 2);
            }

            AffineTransform transform = AffineTransform.getTranslateInstance(radius, radius);
            shape = transform.createTransformedShape(shape);
            g2.setColor(this._color);

            Composite comp = g2.getComposite();
            g2.setComposite(AlphaComposite.SrcAtop.derive(this._alpha));
            g2.fill(shape);
            g2.setComposite(comp);

            bounds = shape.getBounds();
        }

        // Labels are only painted above 14 pixels per cell.
        if (pixelsPerCell > 14)
            CreatureLabel.paintLabels(g2, bounds, pixelsPerCell, _color, _topLabel, _bottomLabel, _name);

        g2.dispose();
    }

    /**
     * Draws the FeatureTrigger Map Marker where the icon is "at" (upper left corner)
     */
    public void paintIconImmediate(Graphics2D g2, Point at, int pixelsPerCell, float markerRadius, boolean isVisible, ImageProvider provider,
                                   ImageObserver observer) {

        if (this._alpha == null)
            this._alpha = 1f;

        g2 = (Graphics2D) g2.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Rectangle bounds;

        // Make translucent (if needed)
        if (!isVisible)
            GenericMapView.goTranslucent(g2, 0.55f);

        // Draw Feature Trigger icons
        if (this._style == Style.ICON.id) {
            final int dim = (int) (pixelsPerCell * markerRadius) * 2;
            if (null == icon || this.iconId != this.currentIconId) {
                icon = new AlphaImageIcon(new ImageIcon(), this._alpha);
                try {
                    icon = new AlphaImageIcon(provider.getImageIcon("MARKERS", iconId), this._alpha);
                    currentIconId = iconId;
                } catch (UnknownEntityException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A width of zero or less means the icon did not load, so the entity is fetched as an
            // image instead.
            if (icon.getIconWidth() <= 0) {
                try {
                    icon = new AlphaImageIcon(new ImageIcon(provider.getEntityAsImage("MARKERS", iconId)), this._alpha);
                } catch (Exception e) {
                    System.out.println("failed here");
                }
            }
            final Image img = icon.getImage();

            // With no image, the style drops to 0 (CIRCLE) for good and nothing is painted this
            // time.
            if (img == null) {
                setStyle(0);
                return;
            }

            @SuppressWarnings("unused")
            BufferedImage disabled = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);

            // Unlike paintImmediate, at is the upper-left corner here, so the icon spans at.x to
            // at.x + dim.
            int x = at.x;
            int y = at.y;
            int w = dim;
            int h = dim;

            bounds = new Rectangle(x, y, w, h);
            // Rotate for rotation
            if (this._rotation != 0) {

                double x1 = x + w / 2;
                double y1 = y + h / 2;
                this._previousRot = g2.getTransform();
                double wr = w / 2 * Math.sqrt(2);
                double hr = h / 2 * Math.sqrt(2);
                g2.rotate(Math.toRadians(this._rotation), x1, y1);
                int x2 = (int) Math.round(x1 + wr * Math.cos(Math.toRadians(this._rotation) - Math.PI / 4));
                int y2 = (int) Math.round(y1 + hr * Math.sin(Math.toRadians(this._rotation) - Math.PI / 4));
                bounds = new Rectangle(x2, y2, w, h);
            }

            // Draw image
            Composite comp = g2.getComposite();
            g2.setComposite(AlphaComposite.SrcAtop.derive(this._alpha));
            // The whole icon is scaled into w by h.
            g2.drawImage(img, x, y, x + w, y + h, 0, 0, icon.getIconWidth(), icon.getIconHeight(), observer);
            g2.setComposite(comp);
        }

        // Draw other kinds of shapes
        else {
            final int radius = Math.max((int) (pixelsPerCell * markerRadius), 1);
            final int stroke = Math.max((int) (pixelsPerCell * markerRadius * 0.5f), 1);

            g2.setStroke(new BasicStroke(stroke));

            Shape shape;

            // Here each shape starts centred on at and the translate moves it by one radius, so
            // its top-left lands on at. This matches the corner anchoring of the icon branch: with
            // r = 10 the circle spans at.x to at.x + 20.
            if (this._style == Style.SQUARE.id) {
                shape = new Rectangle(at.x - radius, at.y - radius, radius * 2, radius * 2);
            } else if (this._style == Style.TRIANGLE.id) {
                final int[] xs = new int[]{at.x, at.x + radius, at.x - radius};
                final int[] ys = new int[]{at.y - radius, at.y + radius, at.y + radius};
                shape = new Polygon(xs, ys, 3);
            } else {
                shape = new Ellipse2D.Float(at.x - radius, at.y - radius, radius * 2, radius * 2);
            }
            AffineTransform transform = AffineTransform.getTranslateInstance(radius, radius);
            shape = transform.createTransformedShape(shape);

            g2.setColor(this._color);
            Composite comp = g2.getComposite();
            g2.setComposite(AlphaComposite.SrcAtop.derive(this._alpha));
            g2.fill(shape);
            g2.setComposite(comp);
            bounds = shape.getBounds();
        }
        // Draw text labels
        if (pixelsPerCell > 14) {
            CreatureLabel.paintLabels(g2, bounds, pixelsPerCell, this._color, this._topLabel, this._bottomLabel, this._name);
        }

        g2.dispose();
    }

    public boolean isBeneath(Point2D.Float mapLocation) {
        // The hit test uses the rectangular footprint, even for circles and triangles.
        return this.footprint().contains(mapLocation);
    }

    /**
     * Footprint.
     *
     * @return the shape
     */
    public Shape footprint() {
        // The footprint is in map units around (_x, _y). With a grid scale of 1 and the MEDIUM
        // radius of 0.5 it is a 1 by 1 square starting at _x - 0.5. A custom size uses width and
        // height times the grid scale.
        float radius = this._radius * Rules.getInstance().getAbstractApp().accessMapView().getGridScale();
        float diameter = radius * 2;

        if (this._customSize) {
            //our width and height have been set
            int ppc = Rules.getInstance().getAbstractApp().accessMapView().accessState().getPixelsPerCell();
            float w = (this._width * Rules.getInstance().getAbstractApp().accessMapView().getGridScale());
            float h = (this._height * Rules.getInstance().getAbstractApp().accessMapView().getGridScale());
            return new Rectangle2D.Float(_x - w / 2, _y - h / 2, w, h);
        }

        return new Rectangle2D.Float(this._x - radius, this._y - radius, diameter, diameter);
    }

    /**
     * Gets the attr color.
     *
     * @return the attr color
     */
    public Color getColor() {
        return _color;
    }

    /**
     * Sets the attr color.
     *
     * @param color the new attr color
     */
    public void setColor(Color color) {
        this._color = color;
    }

    public String declareTooltip() {

        HTMLTooltip ttip = new HTMLTooltip();
        String html = "";

        // A blank or missing description gives no tooltip.
        if (this.getDescription() == null || this.getDescription().trim().isEmpty())
            return null;

        Document doc = Jsoup.parse(this.getDescription());

        if (doc.select("img").size() > 0) {
            // Inline images whose markup contains "base64" are dropped from the tooltip.
            doc.select("img").forEach(e -> {
                if (e.outerHtml().contains("base64"))
                    e.remove();
            });
        }

        // Jsoup always builds a body, so this branch runs for any description.
        if (doc.select("body").size() > 0) {

            Elements body = doc.select("body");

            body.attr("style", "width: auto");

            html += "<h2>" + this._name + "</h2><hr>";

            html += body.html();

            html += "<br/><hr><p style='text-align:center;'>Double click on the map object to view additional details in a window</p><hr>";

            body.html(html);

        }

        html += "</body>";

        ttip.append(html);

        if (Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
            lg.warn("<<<BEGIN MARKER HTML>>>");
            lg.warn(ttip);
            lg.warn("<<<END MARKER HTML>>>");
        }
        return ttip.conclude();
    }


    /**
     * @see Comparable#compareTo(Object)
     */
    public int compareTo(MapMarker o) {
        // Orders by name only, case-sensitive. Equal names compare as 0, and a null name throws.
        return this._name.compareTo(o._name);
    }

    /**
     * Sets the attr style.
     *
     * @param style the new attr style
     */
    public void setStyle(int style) {
        this._style = style;
    }

    /**
     * Gets the attr style.
     *
     * @return the attr style
     */
    public int getStyle() {
        return this._style;
    }

    /**
     * Checks if is attr locked.
     *
     * @return true, if is attr locked
     */
    public boolean isLocked() {
        return _locked;
    }

    /**
     * Sets the attr locked.
     *
     * @param locked the new attr locked
     */
    public void setLocked(boolean locked) {
        this._locked = locked;
    }

    /**
     * Gets the attr layer.
     *
     * @return the attr layer
     */
    public Layer getLayer() {
        return _layer;
    }

    /**
     * Sets the attr layer.
     *
     * @param layer the new attr layer
     */
    public void setLayer(Layer layer) {
        this._layer = layer;
    }

    /**
     * Gets the attr topLabel.
     *
     * @return the attr topLabel
     */
    public CreatureLabel getTopLabel() {
        return _topLabel;
    }

    /**
     * Sets the attr topLabel.
     *
     * @param topLabel the new attr topLabel
     */
    public void setTopLabel(CreatureLabel topLabel) {
        this._topLabel = topLabel;
    }

    /**
     * Gets the attr bottomLabel.
     *
     * @return the attr bottomLabel
     */
    public CreatureLabel getBottomLabel() {
        return _bottomLabel;
    }

    /**
     * Sets the _bottomLabel.
     *
     * @param bottomLabel the new attr bottomLabel
     */
    public void setBottomLabel(CreatureLabel bottomLabel) {
        this._bottomLabel = bottomLabel;
    }

    /**
     * Gets the attr links.
     *
     * @return the attr links
     */
    public List<D20Hyperlink> getLinks() {
        return _links;
    }

    /**
     * Gets the tether.
     *
     * @return the tether
     */
    public Tethered getTether() {
        return _tether;
    }

    public void setOwnerUIN(Long uin) {
        this._ownerUIN = uin;
    }

    public Long getOwnerUIN() {
        return _ownerUIN;
    }

    public void setTetheredUIN(Long uin) {
        this._tetheredUIN = uin;
    }

    public Long getTetheredUIN() {
        return _tetheredUIN;
    }

    /**
     * Sets the attr links.
     *
     * @param links the new attr links
     */
    public void setLinks(List<D20Hyperlink> links) {
        // The list is cleared before copying, so passing getLinks() itself leaves it empty, and a
        // null list throws after the clear. The list object is never replaced, so lists obtained
        // from getLinks stay live.
        this._links.clear();
        this._links.addAll(links);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.calsatro.d20.common.map.Tethered#recognizeMobMoved(com.calsatro.d20.common.map.GenericMapObject)
     */
    public void recognizeMobMoved(GenericMapObject mob) {
        Rectangle footprint = mob.getFootprint();
        float _offsetX = (float) mob.getTetherOffset().getX();
        float _offsetY = (float) mob.getTetherOffset().getY();
        // Follows the tethered object: the centre of its footprint plus the tether offset.
        _x = (float) footprint.getCenterX() + _offsetX;
        _y = (float) footprint.getCenterY() + _offsetY;
        try {
            // Any failure while reading the creature's facing resets facing to 0.
            this._facing = Rules.getInstance().getAbstractApp().accessCreature(mob.getUIN()).getTemplate().getFacing();
        } catch (Exception e) {
            this._facing = 0;
        }
    }

    public void attach(GenericMapModel map) {
    }

    public void detach(GenericMapModel map) {
    }

    /**
     * Gets the _icon.
     *
     * @return the _icon
     */
    public String getIcon() {
        return _icon;
    }

    /**
     * Sets the _icon.
     *
     * @param iconName the new attr _icon
     */
    public void setIcon(String iconName) {
        this._icon = iconName;
    }

}
