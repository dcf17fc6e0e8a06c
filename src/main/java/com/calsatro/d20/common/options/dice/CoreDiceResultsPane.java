/*
 * Renders game-log entries as white styled text in a read-only text pane set in a black scrolling
 * viewport, keeping only entries from the subscribed dice-roll channel. Observer notifications and
 * image updates both clear the pane and replay the log's entries through processEntry, which lets
 * each entry's tokens render themselves back into this pane while getEntryRenderingToken exposes
 * the entry in progress. The inner text pane records when the user drags the scrollbar, and from
 * then on notifications stop forcing the view to the bottom until an image update hands control
 * back.
 */
package com.calsatro.d20.common.options.dice;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.gamelog.EnhancedGameLogSubscriptionModel;
import com.calsatro.d20.common.gamelog.GameLog;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogEntryToken;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.common.util.RESImageUpdateListener;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.MousePopupAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.apache.log4j.Level;

public class CoreDiceResultsPane extends JComponent implements Observer, RESImageUpdateListener {
    /**
     * Style names registered on the document in updateStandardStyles; addText always writes with
     * STANDARD_STYLE.
     */
    public static final String STANDARD_STYLE = "standard";
    public static final String BOXEDTEXT_STYLE = "boxedtext";
    private final GameLogTextPane _textPane;
    private StyledDocument _styledDoc = null;
    private final JScrollPane _scrollPane;
    /**
     * Scratch rectangle reused by pushScrollerToButton instead of allocating one per scroll.
     */
    private final Rectangle _textPaneScrollArea = new Rectangle();
    private final ImageProvider _imgProvider;
    /**
     * Entry whose tokens are being rendered; processEntry sets it before the subscription check,
     * so it also holds the last skipped entry.
     */
    private GameLogEntry _renderingEntry = null;
    private final AbstractApp<?> _app;
    private final CoreDiceGump _gump;
    /**
     * Serves only as a type filter: the constructor clears it and gives it the single "Dice Rolls"
     * channel.
     */
    private final EnhancedGameLogSubscriptionModel _storageModel;
    private GameLog _log = null;

    public CoreDiceResultsPane(AbstractApp<?> app, CoreDiceGump gump) {
        this._app = app;
        this._gump = gump;
        setLayout(new BorderLayout());
        _log = _app.accessGameLog();
        _imgProvider = app.accessImageProvider();
        _textPane = new GameLogTextPane();
        _textPane.addMouseListener(new Popup());
        _textPane.setOpaque(false);
        _textPane.setEditable(false);
        _styledDoc = _textPane.getStyledDocument();
        // Must run after _styledDoc is fetched, since it adds styles to that document and reads
        // the font set by the GameLogTextPane constructor.
        updateStandardStyles();
        EnhancedGameLogSubscriptionModel model = new EnhancedGameLogSubscriptionModel();
        model.clearSubscriptions();
        model.addChannel("Dice Rolls");

        this._storageModel = model;
        _scrollPane = LAF.Area.sPane(_textPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Lets the text pane see user drags on the vertical scrollbar; see adjustmentValueChanged.
        _scrollPane.getVerticalScrollBar().addAdjustmentListener(_textPane);
        _scrollPane.getViewport().setOpaque(true);
        _scrollPane.getViewport().setBackground(Color.BLACK);
    }

    protected void processEntry(GameLogEntry entry) {
        if (entry == null) {
            return;
        }

        this._renderingEntry = entry;
        LoggingManager.info(CoreDiceResultsPane.class, "Processing Entry");

        // Skip entries whose type is not subscribed to.
        if (_renderingEntry.getType() != null && !_storageModel.isSubscribedTo(_renderingEntry.getType())) {
            return;
        }

        // An outlined entry is set off by a newline and tab before its tokens and an extra newline
        // after, giving it a blank line below on top of the usual trailing newline.
        if (entry.getOutline() != null) {
            addText("\n\t");
        }

        GameLogEntryToken[] tokens = entry.getTokens();
        for (int i = 0; i < tokens.length; i++) {
            GameLogEntryToken token = tokens[i];
            // A failing token is logged and skipped; later tokens of the same entry still render.
            try {
                token.render(this);
            } catch (Exception e) {
                LoggingManager.warn(CoreDiceResultsPane.class, "Failed to render token: " + token);
            }
        }
        if (entry.getOutline() != null) {
            addText("\n");
        }
        addText("\n");
    }

    private void addText(String text) {
        try {
            // Appends at the end of the document in the standard style, so text appears in call
            // order.
            _styledDoc.insertString(_styledDoc.getLength(), text, _styledDoc.getStyle(STANDARD_STYLE));
        } catch (BadLocationException ble) {
            LoggingManager.warn(CoreDiceResultsPane.class, "Couldn't add [" + text + "] to JTextPane.");
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        GameLogEntry entry;
        // updateAll is fixed to true, so each notification takes the rebuild branch.
        Boolean updateAll = true;

        if (updateAll != null && !(updateAll.booleanValue())) {
            // Only process last entry.
            GameLogEntry newEntry = _log.getLastEntryAdded();
            processEntry(newEntry);

        } else {
            // Process all entries.
            _textPane.setText("");
            Collection entries = _log.accessEntries();
            for (Iterator iEntry = entries.iterator(); iEntry.hasNext(); ) {
                entry = (GameLogEntry) iEntry.next();
                processEntry(entry);
            }
        }

        if (null != _scrollPane) {
            // Unless the user has taken control, push the scrollbar to the bottom.
            pushScrollerToButton();
            if (!_textPane.userTakenControl()) {
                JScrollBar scrollBar = _scrollPane.getVerticalScrollBar();
                // Example: a maximum of 1000 and a scrollbar height of 200 set the value to 800;
                // skipped once the user has dragged the thumb.
                scrollBar.setValue(scrollBar.getMaximum() - scrollBar.getHeight());
            }
        }
    }

    /**
     * Both styles derive from the default style and share the pane's font family and white text
     * for the black viewport; only boxed text is bold.
     */
    private void updateStandardStyles() {
        Style defaultStyle = StyleContext.getDefaultStyleContext().getStyle(
                StyleContext.DEFAULT_STYLE);
        Style standard = _styledDoc.addStyle(STANDARD_STYLE, defaultStyle);
        String family = _textPane.getFont().getFamily();
        StyleConstants.setFontFamily(standard, family);
        StyleConstants.setForeground(standard, Color.WHITE);

        Style boxedText = _styledDoc.addStyle(BOXEDTEXT_STYLE, defaultStyle);
        StyleConstants.setBold(boxedText, true);
        StyleConstants.setForeground(boxedText, Color.WHITE);
        StyleConstants.setFontFamily(boxedText, family);
    }

    private boolean _virgin = true;

    /**
     * Scrolls the text pane to its end if the scrollbar is already at the bottom.
     */
    public void pushScrollerToButton() {
        if (_virgin) {
            _virgin = false;
        }
        JScrollBar scrollBar = _scrollPane.getVerticalScrollBar();
        // Example: value 300 plus visible amount 100 equals maximum 400, so the view is at the
        // bottom; a 1x1 rectangle at the pane height plus the scroll value is then made visible to
        // follow new text.
        int sum = scrollBar.getValue() + scrollBar.getVisibleAmount();
        if (scrollBar.getMaximum() == sum) {
            _textPaneScrollArea.setBounds(0, _textPane.getHeight() + scrollBar.getValue(), 1, 1);
            _textPane.scrollRectToVisible(_textPaneScrollArea);
        }
    }

    public ImageProvider getImageProvider() {
        return _imgProvider;
    }

    public StyledDocument getDocument() {
        return _styledDoc;
    }

    public GameLogTextPane getGameLogTextPane() {
        return _textPane;
    }

    public JScrollPane getScrollPane() {
        return _scrollPane;
    }

    public JScrollPane getScroller() {
        return _scrollPane;
    }

    public JTextPane getTextPane() {
        return _textPane;
    }

    public final ImageProvider accessImageProvider() {
        return _imgProvider;
    }

    @Override
    public void recognizeUpdatedImage() {
        LoggingManager.debug(CoreDiceResultsPane.class, "Enter");

        // Styles are cleared from every token of every entry before any entry is rendered again.
        _textPane.setText("");
        Collection entries = _log.accessEntries();
        for (Iterator iEntry = entries.iterator(); iEntry.hasNext(); ) {
            GameLogEntry entry = (GameLogEntry) iEntry.next();
            GameLogEntryToken[] tokens = entry.getTokens();
            for (int i = 0; i < tokens.length; i++) {
                GameLogEntryToken token = tokens[i];
                token.clearStyles(this);
            }
        }
        // One exception here stops the remaining entries from rendering; token render failures are
        // already caught inside processEntry.
        try {


            for (Iterator iEntry = entries.iterator(); iEntry.hasNext(); ) {
                GameLogEntry entry = (GameLogEntry) iEntry.next();
                processEntry(entry);
            }
        } catch (Exception e) {
            LoggingManager.severe(CoreDiceResultsPane.class, "Failed to process entry", e);
        }
        // The guard keeps the caret on the last character; an empty document would give -1.
        if (_styledDoc.getLength() > 0) {
            _textPane.setCaretPosition(_styledDoc.getLength() - 1);
        }

        // Hands scrolling back, so the view is forced to the bottom even after a user drag.
        _textPane.userRelinguishesControl();
        if (_scrollPane == null) {
            if (LoggingManager.isLoggingEnabled(CoreDiceResultsPane.class, Level.WARN_INT))
                LoggingManager.debug(CoreDiceResultsPane.class, "ScrollPane not valid.");
        } else {
            JScrollBar scrollBar = _scrollPane.getVerticalScrollBar();
            scrollBar.setValue(scrollBar.getMaximum() - scrollBar.getHeight());
        }

        _textPane.repaint();
        _textPane.validate();
    }

    /**
     * Text pane that remembers whether the user has dragged the vertical scrollbar; the flag is
     * set only by adjusting events and cleared only by userRelinguishesControl.
     */
    public class GameLogTextPane extends JTextPane implements AdjustmentListener, AbstractApp.SurrendersSpecialKeyEvents {
        private boolean _userTookControl = false;

        public GameLogTextPane() {
            setName("GameLogBody");
            setFont(D20LF.F.chat());
        }

        @Override
        public void adjustmentValueChanged(AdjustmentEvent e) {
            // Only events while the thumb is being dragged count, so the setValue calls made by
            // this pane leave the flag alone.
            if (e.getValueIsAdjusting()) {
                this._userTookControl = true;
            }
        }

        public boolean userTakenControl() {
            return this._userTookControl;
        }

        public void userRelinguishesControl() {
            this._userTookControl = false;
        }
    }

    /**
     * Builds a fresh menu through buildPopup each time the adapter asks for one.
     */
    private class Popup extends MousePopupAdapter {
        protected JPopupMenu buildPopupMenu() {
            return CoreDiceResultsPane.this.buildPopup(CoreDiceResultsPane.this._gump);
        }
    }

    /**
     * Returns a new menu holding only two separators.
     */
    JPopupMenu buildPopup(final CoreDiceGump gump) {
        JPopupMenu menu = D20LF.Mn.popup();
        menu.addSeparator();
        menu.addSeparator();
        return menu;
    }

    /**
     * @return The entry that next token will be rendered to.
     */
    public GameLogEntry getEntryRenderingToken() {
        return this._renderingEntry;
    }

}
