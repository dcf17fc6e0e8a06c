/*
 * Holds one run of log text with a colour and appends it to the end of a view's styled document.
 * render gets a style from buildStyle and inserts the text with it. buildStyle picks the boxed
 * style when the entry the view is currently rendering has an outline; otherwise it uses a
 * per-colour style derived from the standard style and created on first use. clearStyles removes
 * that per-colour style by name.
 */
package com.calsatro.d20.common.gamelog;

import com.calsatro.d20.common.options.dice.CoreDiceResultsPane;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class GameLogEntryToken_Text extends GameLogEntryToken_Abstract {
    private static final long serialVersionUID = 6299353564430927712L;
    private static final GameLogColors COLOR_TEXT = GameLogColors.DEFAULT;

    private String _text;

    /**
     * Transient, so it is not serialized and comes back null after deserialization.
     */
    private transient Font _font;

    private transient Dimension _size = null;

    private float _scale;

    /**
     * Starts as the default colour, so a token built without a colour, or given null, renders in
     * GameLogColors.DEFAULT.
     */
    private GameLogColors _fg = COLOR_TEXT;

    public GameLogEntryToken_Text(String text, float scale) {
        this._text = text;
        this._scale = scale;
    }

    public GameLogEntryToken_Text(final String text, final float scale, final GameLogColors color) {
        this._text = text;
        this._scale = scale;
        setTextColor(color);
    }

    /**
     * Sets the text color (may be null, in which case the current color is kept)
     * 
     * @param color - ignored if null, actual color otherwise
     */
    public void setTextColor(GameLogColors color) {
        if (null != color)
            this._fg = color;
    }

    public String getText() {
        return _text;
    }

    @Override
    public Dimension declareSize() {
        return this._size;
    }

    @Override
    public String toLogfileString() {
        return toString();
    }

    @Override
    public String toString() {
        return this._text;
    }

    @Override
    public void render(final EnhancedGameLogPane view) {
        final StyledDocument doc = view.getDocument();
        final Style textStyle = buildStyle(view);

        try {
            doc.insertString(doc.getLength(), this._text, textStyle);
        } catch (final BadLocationException ble) {
            LoggingManager.warn(GameLogEntryToken_Text.class, "Couldn't insert text into text pane.");
        }
    }

    @Override
    public Style buildStyle(EnhancedGameLogPane view) {
        final StyledDocument doc = view.getDocument();
        Style textStyle = null;
        Style colorStyle = null;
        // The view must have an entry set as the one being rendered. If that entry has an outline,
        // the boxed style is used as is and this token's colour is ignored.
        final GameLogEntry entry = view.getEntryRenderingToken();
        if (entry.getOutline() != null)
            textStyle = doc.getStyle(GameLogPane.BOXEDTEXT_STYLE);
        else {
            textStyle = doc.getStyle(GameLogPane.STANDARD_STYLE);

            final Color color = this._fg.getColor();

            // The style name is keyed by the ARGB int, e.g. opaque white gives -1 and the name
            // "TextColor-1", so all tokens of one colour share one style in the document.
            final int rgb = color.getRGB();

            colorStyle = doc.getStyle("TextColor" + rgb);

            if (colorStyle == null) {
                // The style is created as a child of the standard style, so only the foreground
                // differs from it.
                colorStyle = doc.addStyle("TextColor" + rgb, textStyle);
                StyleConstants.setForeground(colorStyle, color);
            }

            textStyle = colorStyle;
        }
        return textStyle;
    }

    @Override
    public void clearStyles(EnhancedGameLogPane view) {
        final StyledDocument doc = view.getDocument();
        // Removal goes by colour name, so it also affects other tokens of this colour in the
        // document, and runs even when this token was drawn in the boxed style.
        int rgb = this._fg.getColor().getRGB();
        Style colorStyle = doc.getStyle("TextColor" + rgb);
        if (colorStyle != null) {
            doc.removeStyle("TextColor" + rgb);
        }
    }

    @Override
    public void render(CoreDiceResultsPane view) {
        final StyledDocument doc = view.getDocument();
        final Style textStyle = buildStyle(view);

        try {
            doc.insertString(doc.getLength(), this._text, textStyle);
        } catch (final BadLocationException ble) {
            LoggingManager.warn(GameLogEntryToken_Text.class, "Couldn't insert text into text pane.");
        }
    }

    @Override
    public Style buildStyle(CoreDiceResultsPane view) {
        final StyledDocument doc = view.getDocument();
        Style textStyle = null;
        Style colorStyle = null;
        // As in the enhanced pane version, the dice pane's current entry must be set, and its
        // outline chooses between the boxed style and the shared colour style.
        final GameLogEntry entry = view.getEntryRenderingToken();
        if (entry.getOutline() != null)
            textStyle = doc.getStyle(GameLogPane.BOXEDTEXT_STYLE);
        else {
            textStyle = doc.getStyle(GameLogPane.STANDARD_STYLE);

            final Color color = this._fg.getColor();

            final int rgb = color.getRGB();

            colorStyle = doc.getStyle("TextColor" + rgb);

            if (colorStyle == null) {
                colorStyle = doc.addStyle("TextColor" + rgb, textStyle);
                StyleConstants.setForeground(colorStyle, color);
            }

            textStyle = colorStyle;
        }
        return textStyle;
    }

    @Override
    public void clearStyles(CoreDiceResultsPane view) {
        final StyledDocument doc = view.getDocument();
        // The colour style removed here is shared by every token of this colour in the dice pane's
        // document.
        final int rgb = this._fg.getColor().getRGB();
        final Style colorStyle = doc.getStyle("TextColor" + rgb);
        if (colorStyle != null) {
            doc.removeStyle("TextColor" + rgb);
        }
    }
}
