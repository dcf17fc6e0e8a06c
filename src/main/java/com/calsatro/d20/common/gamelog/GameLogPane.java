/*
 * Shows the game log in a read-only, transparent text pane and keeps it in step with the log as an
 * observer. The constructor builds the pane and its two named styles; assignScroller must then
 * wrap it in a scroll pane before any scrolling takes effect. update appends either the newest
 * entry or every entry through processEntry, which records the entry being rendered. It then keeps
 * the view at the bottom unless the user has dragged the scrollbar. recognizeUpdatedImage and the
 * popup actions wipe and rebuild the text and hand scrolling back to the pane.
 */
package com.calsatro.d20.common.gamelog;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.common.util.RESImageUpdateListener;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.MousePopupAdapter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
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

/**
 * Manages textpane to display game log text.
 */
@Deprecated
public class GameLogPane implements Observer, RESImageUpdateListener {
    public static final String STANDARD_STYLE = "standard";
    public static final String BOXEDTEXT_STYLE = "boxedtext";

    private AbstractApp _app = null;

    private GameLog _log = null;

    private final ImageProvider _imgProvider;

    private GameLogTextPane _textPane = null;

    private JScrollPane _scrollPane = null;

    private StyledDocument _styledDoc = null;

    /**
     * One rectangle is reused for each scrollRectToVisible call in pushScrollerToButton.
     */
    private final Rectangle _textPaneScrollArea = new Rectangle();

    /**
     * processEntry sets this, and tokens read it through getEntryRenderingToken to choose a style
     * for the current entry.
     */
    private GameLogEntry _renderingEntry = null;

    public GameLogPane(AbstractApp app) {

        this._app = app;
        this._log = this._app.accessGameLog();
        this._imgProvider = app.accessImageProvider();
        this._textPane = new GameLogTextPane();
        this._textPane.setOpaque(false);
        this._textPane.setEditable(false);
        this._textPane.addMouseListener(new Popup());
        this._styledDoc = this._textPane.getStyledDocument();
        addStandardStyles();
    }

    /**
     * Only the references to the Swing components are dropped; the log and document stay
     * referenced.
     */
    public void dispose() {
        this._textPane = null;
        this._scrollPane = null;
    }

    @Override
    public void update(final Observable observable, final Object object) {

        // The argument must be a Boolean or null. Only false means "just the last added entry";
        // null or true processes every entry in the log, appending after whatever the pane already
        // holds.
        final Boolean updateAll = (Boolean) object;

        if (updateAll != null && !updateAll.booleanValue()) {
            final GameLogEntry newEntry = this._log.getLastEntryAdded();
            processEntry(newEntry);
        } else {
            final Collection entries = this._log.accessEntries();
            final Iterator iEntry = entries.iterator();
            while (iEntry.hasNext()) {
                final GameLogEntry entry = (GameLogEntry) iEntry.next();
                processEntry(entry);
            }
        }

        if (null != this._scrollPane) {
            pushScrollerToButton();
            // A thumb drag by the user sets this flag, and while it is set the jump to the end is
            // skipped until a refresh or clear resets it.
            if (!this._textPane.userTakenControl()) {
                JScrollBar scrollBar = this._scrollPane.getVerticalScrollBar();
                scrollBar.setValue(scrollBar.getMaximum() - scrollBar.getHeight());
            }
        }
    }

    /**
     * True until the first pushScrollerToButton call, which moves the caret to the end once.
     */
    private boolean _virgin = true;

    /**
     * On the first call the document must hold at least one character, since the caret goes to
     * length minus one. After that it scrolls only when the bar already sits at its end, i.e.
     * value plus visible amount equals maximum (e.g. 400 + 100 = 500). The 1 by 1 rectangle just
     * below the current view then pulls newly added lines into sight.
     */
    public void pushScrollerToButton() {
        if (_virgin) {
            this._textPane.setCaretPosition(this._styledDoc.getLength() - 1);
            _virgin = false;
        }
        JScrollBar scrollBar = this._scrollPane.getVerticalScrollBar();
        int sum = scrollBar.getValue() + scrollBar.getVisibleAmount();
        if (scrollBar.getMaximum() == sum) {
            this._textPaneScrollArea.setBounds(0, this._textPane.getHeight() + scrollBar.getValue(), 1, 1);
            this._textPane.scrollRectToVisible(this._textPaneScrollArea);
        }
    }

    protected void processEntry(final GameLogEntry entry) {

        // Null entries are ignored, so an update with no last entry adds nothing.
        if (entry == null)
            return;

        // The entry is recorded before any text is added, so code that asks getEntryRenderingToken
        // during this pass sees this entry.
        this._renderingEntry = entry;

        // An outlined entry gets "\n\t" and an extra "\n" before the closing newline; a plain
        // entry adds only one newline.
        if (entry.getOutline() != null)
            addText("\n\t");

        if (entry.getOutline() != null)
            addText("\n");

        addText("\n");
    }

    private void addText(String text) {
        try {
            // Text always goes in the standard style at the document end; a failed insert is only
            // logged.
            _styledDoc.insertString(_styledDoc.getLength(), text, _styledDoc.getStyle(STANDARD_STYLE));
        } catch (BadLocationException ble) {
            LoggingManager.warn(GameLogPane.class, "Couldn't add [" + text + "] to JTextPane.");
        }
    }

    public GameLogEntry getEntryRenderingToken() {
        return this._renderingEntry;
    }

    /**
     * Both styles derive directly from the default context style, not from each other. Each gets
     * the common font family and a white foreground, and only the boxed one is bold. This must run
     * after _styledDoc is assigned, which the constructor order ensures.
     */
    private void addStandardStyles() {
        Style defaultStyle = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);

        Style standard = this._styledDoc.addStyle(STANDARD_STYLE, defaultStyle);
        Font chatFont = D20LF.F.common();
        _textPane.setFont(chatFont);

        StyleConstants.setFontFamily(standard, chatFont.getFamily());
        StyleConstants.setForeground(standard, Color.WHITE);

        Style boxedText = this._styledDoc.addStyle(BOXEDTEXT_STYLE, defaultStyle);
        StyleConstants.setBold(boxedText, true);
        StyleConstants.setForeground(boxedText, Color.WHITE);
        Font bannerFont = chatFont;
        StyleConstants.setFontFamily(boxedText, bannerFont.getFamily());
    }

    /**
     * Wraps the textpane in scrollpane.
     */
    public void assignScroller() {
        this._scrollPane = D20LF.Spcl.sPane(this._textPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // The text pane listens to the vertical bar so it can tell when the user drags the thumb.
        this._scrollPane.getVerticalScrollBar().addAdjustmentListener(this._textPane);
    }

    /**
     * Gets the scrollpane that displays the log.
     * 
     * @return JScrollPane
     */
    public JScrollPane getScroller() {
        return this._scrollPane;
    }

    public ImageProvider getImageProvider() {
        return this._imgProvider;
    }

    public JTextPane getTextPane() {
        return this._textPane;
    }

    public final ImageProvider accessImageProvider() {
        return _imgProvider;
    }

    /**
     * @return displayed StyledDocument
     */
    public StyledDocument getDocument() {
        return this._styledDoc;
    }

    @Override
    public void recognizeUpdatedImage() {
        LoggingManager.debug(GameLogPane.class, "Enter");
        // Unlike update, the pane is emptied first, so replaying every entry does not duplicate
        // text.
        _textPane.setText("");
        Collection entries = this._log.accessEntries();
        Iterator iEntry = entries.iterator();
        while (iEntry.hasNext()) {
            final GameLogEntry entry = (GameLogEntry) iEntry.next();
            processEntry(entry);
        }

        // The position is held at zero or above, so a log that produces no text leaves the caret at the start.
        _textPane.setCaretPosition(Math.max(0, this._styledDoc.getLength() - 1));
        // A rebuild hands scrolling back to the pane, so later updates follow the end of the log
        // again.
        this._textPane.userRelinguishesControl();
        if (_scrollPane == null) {
            if (LoggingManager.isLoggingEnabled(GameLogPane.class, Level.WARN_INT)) {
                LoggingManager.debug(GameLogPane.class, "ScrollPane not valid.");
            }
        } else {
            JScrollBar scrollBar = this._scrollPane.getVerticalScrollBar();
            // The bar is set to its maximum minus its height to land at the bottom.
            scrollBar.setValue(scrollBar.getMaximum() - scrollBar.getHeight());
        }
        _textPane.repaint();
    }

    private class Popup extends MousePopupAdapter {
        protected JPopupMenu buildPopupMenu() {
            final JPopupMenu menu = D20LF.Mn.popup();
            menu.add(D20LF.Mn.menuItem(new ClearLogAction()));
            menu.add(D20LF.Mn.menuItem(new RefreshLogAction()));
            return menu;
        }
    }

    private class ClearLogAction extends AbstractAction {
        private ClearLogAction() {
            super("Clear Log...");
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // Nothing is cleared unless the user confirms. The pane is emptied directly, then the
            // log is cleared and a single cleared-marker entry is added.
            final boolean resp = D20LF.Dlg.showConfirmation(_scrollPane, "Are you sure you wish to clear the game log?");
            if (resp) {
                _textPane.setText("");
                _app.accessGameLog().clear();
                GameLogEntry entry = GameLogTokenFactory.buildLoggedCleared();
                _app.accessGameLog().addEntry(entry);
                // The caret goes to the start, since only the marker entry remains.
                _textPane.setCaretPosition(0);
                _textPane.userRelinguishesControl();
            }
        }
    }

    public void refreshLog() {
        // A null event is passed because RefreshLogAction.actionPerformed never reads it.
        new RefreshLogAction().actionPerformed(null);
    }

    /**
     * Clears and rebuilds the log.
     */
    private class RefreshLogAction extends AbstractAction {

        private RefreshLogAction() {
            super("Refresh Log...");
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            recognizeUpdatedImage();
        }

    }

    /**
     * TextPane specifically designed to work with the GameLog
     */
    private class GameLogTextPane extends JTextPane implements AdjustmentListener {
        private boolean _userTookControl = false;

        @Override
        public void adjustmentValueChanged(AdjustmentEvent e) {
            // Only events flagged as adjusting, as during a thumb drag, count as the user taking
            // over. The programmatic setValue calls in this class leave the flag alone.
            if (e.getValueIsAdjusting())
                this._userTookControl = true;
        }

        public boolean userTakenControl() {
            return this._userTookControl;
        }

        public void userRelinguishesControl() {
            this._userTookControl = false;
        }
    }
}
