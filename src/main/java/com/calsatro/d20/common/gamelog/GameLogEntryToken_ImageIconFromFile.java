/*
 * Builds a log token that shows an image file as an inline icon in a styled Swing document,
 * optionally with a short label painted over its centre. For each view type, render asks
 * buildStyle for a document style keyed by file name plus label. buildStyle creates that style
 * holding the icon made by declareImage, and render then appends the label in that style, so the
 * characters display as the icon. toLogfileString hands the plain label to the log file, and
 * clearStyles drops the keyed style from the view's document. The enhanced pane and dice results
 * pane variants run the same steps against their own view types.
 */
package com.calsatro.d20.common.gamelog;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.options.dice.CoreDiceResultsPane;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.log4j.Logger;

public class GameLogEntryToken_ImageIconFromFile extends GameLogEntryToken_Abstract {
    private static final long serialVersionUID = -4151203198742437623L;

    /**
     * Path handed to ImageIcon, so it is loaded as a file name and is also the base of the style
     * name.
     */
    private String _filename;

    private Dimension _size;

    /**
     * Text drawn over the icon and inserted as the document characters; only null skips the
     * painting.
     */
    private String _overlay;

    public GameLogEntryToken_ImageIconFromFile(final String filename, final String overlay, final float scale) {
        this._filename = filename;
        this._overlay = overlay;
    }

    /**
     * Tokens with the same file and label share one document style, because the name joins the
     * two, e.g. "d20.png" with "17" gives "d20.png17". A null or empty label yields just the file
     * name.
     */
    private String declareStyleName() {
        if ((null == this._overlay) || (this._overlay.length() == 0))
            return this._filename;
        else {
            StringBuffer buf = new StringBuffer(this._filename);
            buf.append(this._overlay);
            return buf.toString();
        }
    }

    /**
     * The label is painted three times around the centre: two black copies offset diagonally and a
     * white copy on top, so the white text keeps a dark edge on light images. For a 32 by 32 icon,
     * cX is 16 and cY is 15, giving black at (17,15) and (15,13) and white at (16,14).
     */
    private ImageIcon declareImage(GameLogPane pane) {
        final ImageIcon icon = new ImageIcon(this._filename);

        if (null == this._overlay)
            return icon;
        else {
            final int w = icon.getIconWidth();
            final int h = icon.getIconHeight();

            // The copy is sized to the loaded icon and uses an alpha channel, so transparent parts
            // of the file stay transparent under the label.
            final BufferedImage bImg = JAdvImageFactory.newImageARGB(w, h);
            final Graphics2D g2 = (Graphics2D) bImg.getGraphics();

            g2.drawImage(icon.getImage(), 0, 0, pane.getTextPane());

            final int cX = w / 2;
            final int cY = (h / 2) - 1;

            Font f = D20LF.F.common(18.0F);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            JAdvImageFactory.paintLabel(g2, cX + 1, cY, _overlay, f, Color.BLACK);
            JAdvImageFactory.paintLabel(g2, cX - 1, cY - 2, _overlay, f, Color.BLACK);
            JAdvImageFactory.paintLabel(g2, cX, cY - 1, _overlay, f, Color.WHITE);

            return new ImageIcon(bImg);
        }
    }

    @Override
    public final Dimension declareSize() {
        return this._size;
    }

    @Override
    public String toLogfileString() {
        return this._overlay;
    }

    @Override
    public final void render(EnhancedGameLogPane view) {
        final StyledDocument doc = view.getDocument();
        final Style iconStyle = buildStyle(view);

        try {
            doc.insertString(doc.getLength(), _overlay + " ", iconStyle);
        } catch (final BadLocationException ble) {
            Logger.getLogger(GameLogEntryToken_ImageIconFromFile.class).warn("Failed to insert", ble);
        }
    }

    @Override
    public Style buildStyle(EnhancedGameLogPane view) {
        final StyledDocument doc = view.getDocument();
        final String styleName = declareStyleName();
        // An existing style of this name is removed and the method calls itself. The second pass
        // finds no style and builds a fresh one, so every call repaints the icon and the recursion
        // stops after one level.
        Style iconStyle = doc.getStyle(styleName);
        if (iconStyle == null) {

            // The style derives from the pane's standard style, so font and colour come from
            // there; centred alignment is a paragraph attribute.
            iconStyle = doc.addStyle(styleName, doc.getStyle(GameLogPane.STANDARD_STYLE));
            StyleConstants.setAlignment(iconStyle, StyleConstants.ALIGN_CENTER);
            // If loading or painting throws, the style is still returned without an icon, so the
            // label shows as ordinary text. The stack trace is logged only when debug logging is
            // on.
            try {
                StyleConstants.setIcon(iconStyle, declareImage(view));
            } catch (final Exception e) {
                String msg = "Failed to declare image: " + this._filename;
                Logger lg = Logger.getLogger(GameLogEntryToken_ImageIconFromFile.class);
                if (lg.isDebugEnabled())
                    lg.warn(msg, e);
                else
                    lg.warn(msg);
            }
        } else {
            doc.removeStyle(styleName);
            iconStyle = buildStyle(view);
        }
        return iconStyle;
    }

    @Override
    public void clearStyles(EnhancedGameLogPane view) {
        final StyledDocument doc = view.getDocument();
        final String styleName = declareStyleName();
        // The removed style is shared by every token with the same file and label in this
        // document, not only this one.
        Style iconStyle = doc.getStyle(styleName);
        if (iconStyle != null) {
            doc.removeStyle(styleName);
        }
    }

    /**
     * This is the same layering as the GameLogPane overload, shifted one pixel left, and it
     * disposes the graphics afterwards. For a 32 by 32 icon, black lands at (16,15) and (14,13)
     * and white at (15,14), midway between them.
     */
    private ImageIcon declareImage(EnhancedGameLogPane view) {
        final ImageIcon icon = new ImageIcon(this._filename);

        if (null == this._overlay)
            return icon;
        else {
            final int w = icon.getIconWidth();
            final int h = icon.getIconHeight();

            final BufferedImage bImg = JAdvImageFactory.newImageARGB(w, h);
            final Graphics2D g2 = (Graphics2D) bImg.getGraphics();

            g2.drawImage(icon.getImage(), 0, 0, view.getGameLogTextPane());

            final int cX = w / 2;
            final int cY = (h / 2) - 1;

            Font f = D20LF.F.common(18.0F);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            JAdvImageFactory.paintLabel(g2, cX, cY, _overlay, f, Color.BLACK);
            JAdvImageFactory.paintLabel(g2, cX - 2, cY - 2, _overlay, f, Color.BLACK);
            JAdvImageFactory.paintLabel(g2, cX - 1, cY - 1, _overlay, f, Color.WHITE);
            g2.dispose();

            return new ImageIcon(bImg);
        }
    }

    /**
     * The dice results pane gets the same painting and offsets as the enhanced pane version, drawn
     * against that view's text pane.
     */
    private ImageIcon declareImage(CoreDiceResultsPane view) {
        final ImageIcon icon = new ImageIcon(this._filename);

        if (null == this._overlay)
            return icon;
        else {
            final int w = icon.getIconWidth();
            final int h = icon.getIconHeight();

            final BufferedImage bImg = JAdvImageFactory.newImageARGB(w, h);
            final Graphics2D g2 = (Graphics2D) bImg.getGraphics();

            g2.drawImage(icon.getImage(), 0, 0, view.getGameLogTextPane());

            final int cX = w / 2;
            final int cY = (h / 2) - 1;

            Font f = D20LF.F.common(18.0F);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            JAdvImageFactory.paintLabel(g2, cX, cY, _overlay, f, Color.BLACK);
            JAdvImageFactory.paintLabel(g2, cX - 2, cY - 2, _overlay, f, Color.BLACK);
            JAdvImageFactory.paintLabel(g2, cX - 1, cY - 1, _overlay, f, Color.WHITE);
            g2.dispose();

            return new ImageIcon(bImg);
        }
    }

    @Override
    public void render(CoreDiceResultsPane view) {
        final StyledDocument doc = view.getDocument();
        // The style is built before insertion, as in the enhanced pane render, so the appended
        // label appears as the icon.
        final Style iconStyle = buildStyle(view);

        try {
            doc.insertString(doc.getLength(), _overlay + " ", iconStyle);
        } catch (final BadLocationException ble) {
            Logger.getLogger(GameLogEntryToken_ImageIconFromFile.class).warn("Failed to insert", ble);
        }
    }

    @Override
    public Style buildStyle(CoreDiceResultsPane view) {
        final StyledDocument doc = view.getDocument();
        final String styleName = declareStyleName();
        // An existing style is removed and rebuilt through one recursive call, so each render gets
        // a freshly painted icon.
        Style iconStyle = doc.getStyle(styleName);
        if (iconStyle == null) {

            iconStyle = doc.addStyle(styleName, doc.getStyle(GameLogPane.STANDARD_STYLE));
            StyleConstants.setAlignment(iconStyle, StyleConstants.ALIGN_CENTER);
            try {
                StyleConstants.setIcon(iconStyle, declareImage(view));
            } catch (final Exception e) {
                String msg = "Failed to declare image: " + this._filename;
                Logger lg = Logger.getLogger(GameLogEntryToken_ImageIconFromFile.class);
                if (lg.isDebugEnabled())
                    lg.warn(msg, e);
                else
                    lg.warn(msg);
            }
        } else {
            doc.removeStyle(styleName);
            iconStyle = buildStyle(view);
        }
        return iconStyle;
    }

    @Override
    public void clearStyles(CoreDiceResultsPane view) {
        final StyledDocument doc = view.getDocument();
        final String styleName = declareStyleName();
        Style iconStyle = doc.getStyle(styleName);
        if (iconStyle != null) {
            doc.removeStyle(styleName);
        }
    }
}
