/*
 * Groups several tokens so that one call reaches each of them in array order. Rendering and style
 * building or clearing, for both the game log pane and the dice results pane, are passed to every
 * child in turn, so a child's output lands in sequence. Logfile and display strings are the
 * children's strings joined together. With an empty token array, nothing is rendered and both
 * strings come out empty.
 */
package com.calsatro.d20.common.gamelog;

import com.calsatro.d20.common.options.dice.CoreDiceResultsPane;

import java.awt.Dimension;
import java.util.List;

import javax.swing.text.Style;

/**
 * A synthesis of <code>GameLogEntryToken_s</code> which interacts collectively with its encapsulated tokens
 */
public class GameLogEntryToken_Composite extends GameLogEntryToken_Abstract {
    private final GameLogEntryToken[] _tokens;
    private Dimension[] _sizeTokens;
    private Dimension _size;

    public GameLogEntryToken_Composite(GameLogEntryToken[] tokens) {
        // The array is kept as given, not copied, so later changes to it by the caller show up
        // here.
        this._tokens = tokens;
    }

    /**
     * @param tokens inherently substituted with <code>GameLogEntryToken[]</code>
     */
    GameLogEntryToken_Composite(List tokens) {
        // Fails with ArrayStoreException if any list element is not a GameLogEntryToken.
        this._tokens = (GameLogEntryToken[]) tokens.toArray(new GameLogEntryToken[0]);
    }

    public GameLogEntryToken[] getTokens() {
        return this._tokens;
    }

    @Override
    public Dimension declareSize() {
        return this._size;
    }

    @Override
    public String toLogfileString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < this._tokens.length; i++) {
            GameLogEntryToken token = this._tokens[i];
            String logText = token.toLogfileString();
            // Text tokens, including subclasses such as dice and creature roll results, are
            // wrapped in bold tags; for example, a text token "Hit" followed by a token logging
            // "x" gives "<b>Hit</b>x".
            if (token instanceof GameLogEntryToken_Text) {
                buf.append("<b>").append(logText).append("</b>");
            } else {
                buf.append(logText);
            }
        }

        return new String(buf);
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < this._tokens.length; i++) {
            buf.append(this._tokens[i].toString());
        }

        return new String(buf);
    }

    @Override
    public void render(EnhancedGameLogPane view) {
        for (int i = 0; i < this._tokens.length; i++) {
            this._tokens[i].render(view);
        }
    }

    @Override
    public Style buildStyle(EnhancedGameLogPane view) {
        // Children build their own styles, but their returned styles are dropped, and the
        // composite itself returns null.
        for (int i = 0; i < this._tokens.length; i++) {
            this._tokens[i].buildStyle(view);
        }

        return null;
    }

    @Override
    public void clearStyles(EnhancedGameLogPane view) {
        for (int i = 0; i < this._tokens.length; i++) {
            this._tokens[i].clearStyles(view);
        }
    }

    @Override
    public void render(CoreDiceResultsPane view) {
        for (int i = 0; i < this._tokens.length; i++) {
            this._tokens[i].render(view);
        }
    }

    @Override
    public Style buildStyle(CoreDiceResultsPane view) {
        for (int i = 0; i < this._tokens.length; i++) {
            this._tokens[i].buildStyle(view);
        }

        return null;
    }

    @Override
    public void clearStyles(CoreDiceResultsPane view) {
        for (int i = 0; i < this._tokens.length; i++) {
            this._tokens[i].clearStyles(view);
        }
    }
}
