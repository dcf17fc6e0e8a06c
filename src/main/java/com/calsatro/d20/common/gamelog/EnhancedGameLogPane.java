/*
 * Shows a game log as styled text in a scrolling text pane, keeping only entries whose type the
 * subscription model accepts, and offers a popup menu for editing subscriptions, clearing or
 * redrawing the log, and setting player-list and dice preferences. Log changes arrive through
 * update, which either redraws every entry or appends the newest. recognizeUpdatedImage clears
 * token styles and redraws everything. Each kept entry goes through processEntry, which hands this
 * pane to every token's render call. Auto-scrolling to the bottom stays on until the inner text
 * pane records a scroll-bar drag, and a full redraw turns it back on. The subscription editor
 * works on a deep copy of a gump's model and copies it back only on OK.
 */
package com.calsatro.d20.common.gamelog;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.BodyReplacer;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.common.util.RESImageUpdateListener;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.MousePopupAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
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
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.apache.log4j.Level;

/**
 * Observes the game log through update and redraws everything in recognizeUpdatedImage; tokens
 * reach the document, styles and image provider through the accessors below.
 */
public class EnhancedGameLogPane extends JComponent implements Observer, RESImageUpdateListener {

    /**
     * Style names that updateStandardStyles registers on the document; addText writes every
     * separator newline in the standard style.
     */
    public static final String STANDARD_STYLE = "standard";
    public static final String BOXEDTEXT_STYLE = "boxedtext";
    /**
     * Also listens to the vertical scroll bar, so it can tell when the user has taken over
     * scrolling.
     */
    private final GameLogTextPane _textPane;
    /**
     * Document of _textPane, fetched once in the constructor; every insert in this class goes
     * through it.
     */
    private StyledDocument   _styledDoc   = null;
    private final JScrollPane          _scrollPane;
    /**
     * One 1x1 rectangle reused by pushScrollerToButton and updateScroller to ask the text pane to
     * scroll past its end.
     */
    private final Rectangle        _textPaneScrollArea = new Rectangle();
    private final ImageProvider    _imgProvider;
    /**
     * Entry whose tokens are being rendered. processEntry sets it before its subscription check,
     * so it also changes for entries that are then skipped, and it keeps the last value after
     * rendering.
     */
    private GameLogEntry _renderingEntry = null;
    private final AbstractApp<?> _app;
    private final EnhancedGameLogGump _gump;
    private final EnhancedGameLogSubscriptionModel _storageModel;
    private GameLog _log = null;

    /**
     * Only a null model is rejected up front; app is dereferenced straight away and gump is used
     * at the end, so neither may be null.
     */
    public EnhancedGameLogPane(AbstractApp<?> app, EnhancedGameLogGump gump, EnhancedGameLogSubscriptionModel model) {
        if (null==model) throw new NullPointerException("null model not allowed");

        _app = app;
        _gump = gump;

        setLayout(new BorderLayout());

        _log = _app.accessGameLog();

        _imgProvider = app.accessImageProvider();

        _textPane = new GameLogTextPane();

        _textPane.addMouseListener(new Popup());
        _textPane.setOpaque(false);
        _textPane.setEditable(false);

        _styledDoc = _textPane.getStyledDocument();
        // Must run after the text pane and document exist, because the styles take the font family
        // of the pane's current font, which is the chat font set in GameLogTextPane's constructor.
        updateStandardStyles();

        _storageModel = model;

        _scrollPane = LAF.Area.sPane(_textPane,ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The text pane itself is the adjustment listener, so a thumb drag sets its user-control
        // flag.
        _scrollPane.getVerticalScrollBar().addAdjustmentListener(_textPane);

        // The participant panel starts out following the saved "showPlayerList" preference, which
        // ToggleParticipantsAction writes.
        _gump.accessParticipatePanel().setVisible(_app.accessPreferences().accessBoolean("showPlayerList"));
    }

    /**
     * The argument must be a Boolean or null, or the cast throws. Null or TRUE renders every entry
     * in the log in place of the text shown, and FALSE appends only the last one added.
     */
    public void update(Observable observable, Object object) {
        Boolean updateAll = (Boolean) object;
        if(updateAll == null || updateAll) {
            // Clearing first stops the full redraw from repeating text that is already shown.
            _textPane.setText("");
            Collection entries = _log.accessEntries();

            Iterator iEntry = entries.iterator();
            while (iEntry.hasNext()) {
                GameLogEntry entry = (GameLogEntry) iEntry.next();
                processEntry(entry);
            }
        } else {
            // Only the most recently added entry is appended. processEntry returns at once if that
            // is null.
            GameLogEntry newEntry = _log.getLastEntryAdded();
            processEntry(newEntry);
        }

        if(null!=_scrollPane) {
            pushScrollerToButton();

            if( !_textPane.userTakenControl()) {
                JScrollBar scrollBar = _scrollPane.getVerticalScrollBar();
                // Swing clamps the value so that value plus visible amount never exceeds the
                // maximum; with maximum 1000 and height 200 the value asked for is 800, and a
                // larger visible amount pulls it lower.
                scrollBar.setValue(scrollBar.getMaximum() - scrollBar.getHeight());
            }
        }
    }

    public EnhancedGameLogSubscriptionModel accessStorageModel() {
        return this._storageModel;
    }

    public void subscribeToAll() {
        // Adds every known channel except SCRIPT, compared ignoring case, then saves all storage
        // models so the change persists.
        for (int i = 0; i < GameLogEntry.Type.CHANNELS.length; i++) {
            String type = GameLogEntry.Type.CHANNELS[i];
            if( !type.equalsIgnoreCase("SCRIPT")) {
                _storageModel.addChannel(type);
            }
        }
        _app.accessGameLogStorageManager().saveGameLogStorageModels();
    }

    public void subscribeToNone() {
        // Unlike subscribeToAll, this also removes SCRIPT, so the model ends with none of the
        // listed channels.
        for (int i = 0; i < GameLogEntry.Type.CHANNELS.length; i++) {
            String type = GameLogEntry.Type.CHANNELS[i];
            _storageModel.removeChannel(type);
        }
        _app.accessGameLogStorageManager().saveGameLogStorageModels();
    }

    public GameLogEntry getEntryRenderingToken() {
        return _renderingEntry;
    }

    public void setEntryRenderingToken(GameLogEntry entry) {
        this._renderingEntry = entry;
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

    /**
     * Brings the gump's scroller to the front, scrolls on if the view is already at the bottom,
     * and forces the scroll bar to the bottom unless the user has taken control.
     */
    public void updateScroller() {
        this._gump.scrollerMoveToFront();

        JScrollBar scrollBar = _scrollPane.getVerticalScrollBar();
        int sum = scrollBar.getValue() + scrollBar.getVisibleAmount();
        if(scrollBar.getMaximum()==sum) {
            _textPaneScrollArea.setBounds(0, _textPane.getHeight() + scrollBar.getValue(), 1, 1);
            _textPane.scrollRectToVisible(_textPaneScrollArea);
        }

        // When the pane has no height yet but has text, the caret moves to the last character.
        if( _textPane.getHeight()==0 && _styledDoc.getLength()>0)
            _textPane.setCaretPosition( _styledDoc.getLength()-1);

        if( !_textPane.userTakenControl()) {
            scrollBar.setValue(scrollBar.getMaximum() - scrollBar.getHeight());
        }
    }

    private boolean _virgin = true;

    /**
     * Scrolls only when the view already rests at the bottom, so a reader who has scrolled up is
     * left where they are.
     */
    public void pushScrollerToButton() {
        if(_virgin) {
            _virgin = false;
        }

        JScrollBar scrollBar = _scrollPane.getVerticalScrollBar();
        int sum = scrollBar.getValue() + scrollBar.getVisibleAmount();
        // Value plus visible amount equals the maximum only at the bottom: value 800, visible 200,
        // maximum 1000. The rectangle is placed at pane height plus value, below the end of the
        // text, so asking for it scrolls as far down as possible.
        if(scrollBar.getMaximum()==sum) {
            _textPaneScrollArea.setBounds(0, _textPane.getHeight() + scrollBar.getValue(), 1, 1);
            _textPane.scrollRectToVisible(_textPaneScrollArea);
        }
    }

    protected void processEntry(GameLogEntry entry) {
        if( entry==null)
            return;

        // Tokens read the current entry through getEntryRenderingToken during render, so it is set
        // before the token loop runs.
        _renderingEntry = entry;

        if( _renderingEntry != null && !_storageModel.isSubscribedTo( _renderingEntry.getType()))
            return;

        // An entry with an outline gets a newline and a tab before it and an extra newline after
        // it. This sets it apart from its neighbours by a blank line.
        if( entry.getOutline() != null)
            addText("\n\t");

        GameLogEntryToken[] tokens = entry.getTokens();

        for (int i = 0; i < tokens.length; i++) {
            GameLogEntryToken token = tokens[i];
            try {
                // A failing token is logged by its string form and skipped, so the entry's other
                // tokens still render. The exception itself is not logged.
                token.render( this);
            } catch( Exception e) {
                LoggingManager.warn(EnhancedGameLogPane.class,"Failed to render token: "+token);
            }
        }

        if( entry.getOutline() != null)
            addText("\n");

        // Every entry that gets this far ends with a newline, so each kept entry starts on a fresh
        // line.
        addText("\n");
    }

    private void addText(String text) {
        try {
            // Always appends at the current end. If the insert fails, the text is dropped and only
            // a warning is logged.
            _styledDoc.insertString( _styledDoc.getLength(), text, _styledDoc.getStyle( STANDARD_STYLE));
        } catch( BadLocationException ble) {
            LoggingManager.warn(EnhancedGameLogPane.class,"Couldn't add [" + text + "] to JTextPane.");
        }
    }

    /**
     * Builds both named styles from the default style context's "default" style, in white and in
     * the text pane's current font family, with the boxed style also bold. refreshFont calls this
     * again to take up a new family.
     */
    private void updateStandardStyles() {
        Style def = StyleContext.getDefaultStyleContext().getStyle( "default");
        Style standard = _styledDoc.addStyle( STANDARD_STYLE, def);

        String family = _textPane.getFont().getFamily();

        StyleConstants.setFontFamily(standard, family);
        StyleConstants.setForeground(standard, Color.WHITE);

        Style boxedText = _styledDoc.addStyle( BOXEDTEXT_STYLE, def);
        StyleConstants.setBold(boxedText, true);
        StyleConstants.setForeground(boxedText, Color.WHITE);
        StyleConstants.setFontFamily(boxedText, family);
    }

    public JScrollPane getScroller() {
        return this._scrollPane;
    }

    public JTextPane getTextPane() {
        return this._textPane;
    }

    public final ImageProvider accessImageProvider() {
        return _imgProvider;
    }

    /**
     * Rebuilds the whole view. It empties the text, lets every token of every non-null entry clear
     * its styles, including entries that will be filtered out, and then renders all entries again.
     */
    public void recognizeUpdatedImage() {
        LoggingManager.debug(EnhancedGameLogPane.class,"Enter");

        _textPane.setText("");


        Collection entries = this._log.accessEntries();

        Iterator iEntry = entries.iterator();
        while (iEntry.hasNext()) {
            GameLogEntry entry = (GameLogEntry) iEntry.next();
            if( entry==null)
                continue;

            GameLogEntryToken[] tokens = entry.getTokens();

            for (int i = 0; i < tokens.length; i++) {
                GameLogEntryToken token = tokens[i];
                token.clearStyles(this);
            }
        }

        // processEntry already catches token failures, so this catches other errors. One such
        // error ends the loop, and the entries after it are not rendered.
        try {
            iEntry = entries.iterator();
            while (iEntry.hasNext()) {
                GameLogEntry entry = (GameLogEntry) iEntry.next();
                processEntry(entry);
            }
        } catch( Exception e) {
            LoggingManager.severe(EnhancedGameLogPane.class,"Failed to process entry", e);
        }

        if( _styledDoc.getLength()>0)
            _textPane.setCaretPosition( _styledDoc.getLength()-1);

        // A full redraw hands scrolling back to the code, so auto-scroll resumes.
        _textPane.userRelinguishesControl();

        if (_scrollPane == null) {
            // The message is logged only when logging for this class is enabled at the warn level.
            if( LoggingManager.isLoggingEnabled(EnhancedGameLogPane.class,Level.WARN_INT))
                LoggingManager.debug(EnhancedGameLogPane.class,"ScrollPane not valid.");
        } else {
            JScrollBar scrollBar = _scrollPane.getVerticalScrollBar();
            scrollBar.setValue(scrollBar.getMaximum() - scrollBar.getHeight());
        }

        _textPane.repaint();
        _textPane.validate();
    }

    public class Popup extends MousePopupAdapter {
        /**
         * buildPopup creates new actions each time, so labels that read preferences, such as the
         * dice toggle and the starred scale and fade, match the values at that moment.
         */
        protected JPopupMenu buildPopupMenu() {
            return buildPopup(_gump);
        }
    }

    /**
     * The numbers are the stored preference values. Fade uses 100, 150 and 200 under
     * "diceFadeSpeed", and scale uses 80 to 200 under "customDiceScale"; the entry that equals the
     * stored value gets a trailing " *".
     */
    JPopupMenu buildPopup(final EnhancedGameLogGump gump) {
        JPopupMenu menu = D20LF.Mn.popup();

        menu.add(D20LF.Mn.menuItem(new AddGumpAction()));
        menu.add(D20LF.Mn.menuItem(new ShowConfigurationAction(gump)));
        menu.addSeparator();
        menu.add(D20LF.Mn.menuItem(new ClearLogAction()));
        menu.add(D20LF.Mn.menuItem(new RefreshLogAction()));
        menu.addSeparator();
        menu.add(D20LF.Mn.menuItem(new ToggleParticipantsAction(gump)));
        menu.addSeparator();
        menu.add(D20LF.Mn.menuItem(new ToggleDiceAction(gump)));
        menu.add(D20LF.Mn.menuItem( new ChooseDiceFadeSpeed( 100, "Fast")));
        menu.add( D20LF.Mn.menuItem( new ChooseDiceFadeSpeed( 150, "Medium")));
        menu.add( D20LF.Mn.menuItem( new ChooseDiceFadeSpeed( 200, "Slow")));
        menu.addSeparator();
        menu.add(D20LF.Mn.menuItem(new ChooseDiceScaleAction(  80, "Small")));
        menu.add(D20LF.Mn.menuItem(new ChooseDiceScaleAction( 120, "Medium")));
        menu.add(D20LF.Mn.menuItem(new ChooseDiceScaleAction( 160, "Large")));
        menu.add(D20LF.Mn.menuItem(new ChooseDiceScaleAction( 200, "Huge")));

        return menu;
    }

    public AbstractAction getNewTabAction() {
        return new AddGumpAction();
    }

    private class AddGumpAction extends AbstractAction {
        private AddGumpAction() {
            super("Create Subscription Tab");
            putValue(Action.SHORT_DESCRIPTION, "Create a new Subscription");
        }

        public void actionPerformed( ActionEvent ae) {
            // The storage manager makes a new gump, and that gump's own pane then opens the
            // subscription editor on it.
            EnhancedGameLogGump gump = _gump.accessGameLogStorageManager().spawnAndReturnNewGump();
            gump.accessGameLogPane().displaySubscriptionPanel(gump);
        }
    }

    /**
     * Works as a toggle. With no body it does nothing. If the body shows its original content, a
     * fresh editor takes its place; otherwise the original content comes back, so a second call
     * closes the editor without applying it.
     */
    public void displaySubscriptionPanel(EnhancedGameLogGump gump) {
        if( gump.accessBody() ==null)
            return;

        gump.diceMoveToBack();

        if( gump.accessBody().isOriginalContent()) {
            gump.accessBody().substituteBody(new SubscriptionOptionsArea(gump));
        } else {
            gump.accessBody().restoreBody();
        }
    }

    private class ShowConfigurationAction extends AbstractAction {
        private final EnhancedGameLogGump _myGump;
        public ShowConfigurationAction( EnhancedGameLogGump gump) {
            super("Edit Subscription");
            this._myGump = gump;
            putValue(Action.SHORT_DESCRIPTION, "Edits the active Subscription");
        }

        public void actionPerformed(ActionEvent ae) {
            displaySubscriptionPanel(_myGump);
        }
    }

    private class ToggleParticipantsAction extends AbstractAction {
        private final EnhancedGameLogGump _myGump;
        private ToggleParticipantsAction(EnhancedGameLogGump gump) {
            super("Toggle Player List");
            this._myGump = gump;
            putValue(Action.SHORT_DESCRIPTION, "Toggles whether the participants are displayed");
        }
        public void actionPerformed(ActionEvent ae) {
            // Flips the panel and saves its new visibility as "showPlayerList", the preference the
            // constructor reads.
            _myGump.accessParticipatePanel().setVisible(!_myGump.accessParticipatePanel().isVisible());
            _app.accessPreferences().assignBoolean("showPlayerList", _myGump.accessParticipatePanel().isVisible());
            _app.savePreferences();
        }
    }

    private class ToggleDiceAction extends AbstractAction {
        private final EnhancedGameLogGump _myGump;
        private ToggleDiceAction(EnhancedGameLogGump gump) {
            // The label shows the stored preference at the time the menu is built. Running the
            // action inverts the stored value no matter what the label says.
            super("Toggle Dice: "+(_app.accessPreferences().accessBoolean("enablePushTo3DDice")?"Enabled":"Disabled"));
            this._myGump = gump;
            putValue(Action.SHORT_DESCRIPTION, "Toggles whether the 3D Dice are displayed");
        }
        public void actionPerformed(ActionEvent ae) {
            _app.accessPreferences().assignBoolean("enablePushTo3DDice", !_app.accessPreferences().accessBoolean("enablePushTo3DDice"));
            _app.savePreferences();
        }
    }

    private class ChooseDiceScaleAction extends AbstractAction {
        private final int _scale;
        private ChooseDiceScaleAction( int scale, String label) {
            // The stored "customDiceScale" must be an Integer: another type fails the cast and
            // null fails intValue. With 120 stored, the Medium item reads "Dice Scale: Medium *".
            super("Dice Scale: "+label+((((Integer)_app.accessPreferences().accessObject("customDiceScale")).intValue()==scale)?" *":""));
            this._scale = scale;
            putValue(Action.SHORT_DESCRIPTION, "Sets the size of the 3D Dice rolled");
        }
        public void actionPerformed(ActionEvent ae) {
            _app.accessPreferences().assignObject("customDiceScale", _scale);
            _app.savePreferences();
        }
    }

    private class ChooseDiceFadeSpeed extends AbstractAction {
        private final int _speed;
        private ChooseDiceFadeSpeed( int speed, String label) {
            // Same rule as the scale items, using "diceFadeSpeed"; with 150 stored, the Medium
            // fade item is starred.
            super("Dice Fade: "+label+((((Integer)_app.accessPreferences().accessObject("diceFadeSpeed")).intValue()==speed)?" *":""));
            putValue(Action.SHORT_DESCRIPTION, "Changes the 3D Dice Fade delay after a roll");
            this._speed = speed;
        }
        public void actionPerformed(ActionEvent ae) {
            _app.accessPreferences().assignObject("diceFadeSpeed", _speed);
            _app.savePreferences();
        }
    }

    private class ClearLogAction extends AbstractAction {
        private ClearLogAction() {
            super("Clear Log...");
        }

        public void actionPerformed(ActionEvent ae) {
            // Only on confirmation is the log emptied and a single log-cleared entry added from
            // GameLogTokenFactory. This pane's text is not touched here.
            if( D20LF.Dlg.showConfirmation(_scrollPane, "Are you sure you wish to clear all game logs?")) {
                _app.accessGameLog().clear();
                GameLogEntry entry = GameLogTokenFactory.buildLoggedCleared();
                _app.accessGameLog().addEntry(entry);
                _gump.diceMoveToBack();
                _gump.accessFrame().walkGroupedGumps(_gump);
            }
        }
    }

    /**
     * Resets the text, caret and scroll control, then redraws everything still in the log. The
     * text shown after this comes back from the log's entries.
     */
    void clearLog() {
        this._textPane.setText("");
        this._textPane.setCaretPosition(0);
        this._textPane.userRelinguishesControl();

        refreshLog();
    }

    public void refreshLog() {
        recognizeUpdatedImage();
    }

    private class RefreshLogAction extends AbstractAction {
        private RefreshLogAction() {
            super("Refresh Log...");
        }
        public void actionPerformed(ActionEvent ae) {
            refreshLog();
        }
    }

    /**
     * Puts the common font on the text pane and the footer input, rebuilds the styles so they use
     * its family, and redraws so existing text picks them up.
     */
    void refreshFont() {
        final Font font = D20LF.F.common();
        this._textPane.setFont(font);
        this._gump.peekFooter().getInputText().setFont(font);

        updateStandardStyles();

        refreshLog();
    }

    /**
     * Stays in control of scrolling until a scroll-bar adjustment arrives while the value is still
     * adjusting, as during a thumb drag. userRelinguishesControl, called by clearLog and
     * recognizeUpdatedImage, clears the flag.
     */
    class GameLogTextPane extends JTextPane implements AdjustmentListener, AbstractApp.SurrendersSpecialKeyEvents {
        private boolean _userTookControl = false;

        public GameLogTextPane() {
            setName("GameLogBody");
            setFont(D20LF.F.chat());
        }

        // Dragging the scroll bar means the user is reading back, so auto-scrolling stops.
        public void adjustmentValueChanged(AdjustmentEvent e) {
            if(e.getValueIsAdjusting())
                _userTookControl = true;
        }

        public boolean userTakenControl() {
            return _userTookControl;
    }

        public void userRelinguishesControl() {
            _userTookControl = false;
        }
    }

    /**
     * Edits a deep copy of the gump's model, so checkbox changes leave the live subscription alone
     * until OK. Cancel restores the body and simply drops the copy.
     */
    private static class SubscriptionOptionsArea extends JComponent implements BodyReplacer {
        private final EnhancedGameLogGump _gump;
        private final EnhancedGameLogSubscriptionModel _model;
        private final JTextField _textName;
        private final Color FG_COLOR = Color.LIGHT_GRAY;

        private SubscriptionOptionsArea(EnhancedGameLogGump gump) {
            this._gump = gump;
            // The copy is made by serialization, so the model and everything it holds must be
            // serializable.
            this._model = (EnhancedGameLogSubscriptionModel)ObjectLibrary.deepCloneUsingSerialization(this._gump._model);

            this._textName = D20LF.T.field(_model.getName(), 12);

            JComponent areaTitle = PanelFactory.newClearPanel();
            areaTitle.add(this._textName);

            JComponent areaChannelRows = Box.createVerticalBox();

            int numChannels = GameLogEntry.Type.CHANNELS.length;
            JCheckBox[] checks = new JCheckBox[numChannels];

            // One row per known channel: a checkbox set from the copy's subscription and a bold
            // description label whose tooltip repeats its text.
            for (int i = 0; i < numChannels; i++) {
                String type = GameLogEntry.Type.CHANNELS[i];

                JComponent box = PanelFactory.newClearPanel();
                box.setLayout(new BoxLayout(box, BoxLayout.LINE_AXIS));

                JCheckBox item = D20LF.Bttn.check(type);
                checks[i] = item;
                item.addActionListener( new ToggleSubscriptionAction(type));
                item.setSelected(_model.isSubscribedTo(type));
                item.setForeground(FG_COLOR);

                JLabel description = getDescription(type);
                description.setToolTipText(description.getText());
                description.setForeground(FG_COLOR);
                D20LF.F.goBold(description);

                JComponent areaRow = PanelFactory.newClearPanel(new BorderLayout(0, 0));
                areaRow.add(item, BorderLayout.WEST);
                areaRow.add(description, BorderLayout.CENTER);

                areaChannelRows.add(areaRow);
            }

            PanelFactory.matchSize(checks);

            JComponent areaChannels = PanelFactory.newClearPanel();
            areaChannels.add(LAF.Area.sPane(PanelFactory.newHuggingPanelN(areaChannelRows), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));

            JComponent areaFooter = PanelFactory.newClearPanel(new FlowLayout());
            areaFooter.add(LAF.Button.ok(new UpdateGumpAction()));
            areaFooter.add(LAF.Button.cancel(new CancelUpdateAction()));

            setLayout(new BorderLayout(0, 0));

            JComponent topPanel = PanelFactory.newClearPanel();
            JLabel topHeader = D20LF.L.header("SUBSCRIPTION NAME");
            topPanel.add(topHeader, BorderLayout.NORTH);
            topPanel.add(areaTitle, BorderLayout.CENTER);
            topPanel.setBorder(D20LF.Brdr.padded(0, 0, 7, 0));

            JComponent centerPanel = PanelFactory.newClearPanel();
            JLabel centerHeader = D20LF.L.header("SUBSCRIBED CHANNELS");
            centerPanel.add(centerHeader, BorderLayout.NORTH);
            centerPanel.add(areaChannels, BorderLayout.CENTER);

            add( topPanel, BorderLayout.NORTH);
            add( centerPanel, BorderLayout.CENTER);
            add( areaFooter, BorderLayout.SOUTH);
        }

        private class UpdateGumpAction extends AbstractAction {
            private UpdateGumpAction() {
                putValue(Action.SHORT_DESCRIPTION, "Apply these changes");
            }

            public void actionPerformed(ActionEvent ae) {
                // A subscription with no channels is refused and the editor stays open.
                if( !_model.isSubscribedToAny()) {
                    D20LF.Dlg.showError( SubscriptionOptionsArea.this, "Please select at least 1 channel and try again.");
                    return;
                }

                String name = _textName.getText().trim();
                boolean didNameChange = !name.equals(_model.getName());
                if( didNameChange) {
                    // A changed name is refused only when the storage manager reports it taken and
                    // the frame also has a tab of that name; otherwise the trimmed name is
                    // accepted.
                    if( _gump.accessGameLogStorageManager().isSubscriptionNameOccupied(name)
                            && _gump.accessFrame().accessTab(name)!=null) {
                        _textName.requestFocus();
                        D20LF.Dlg.showError( _textName, "This name is already taken by another Subscription.  Please try again.");
                        return;
                    }

                    _model.setName( name);
                }

                // The copy is applied before refreshLog, so the redraw filters entries by the new
                // channels. The body is then restored and the tabs are updated so a new name
                // appears.
                _gump._model.mimic(_model);

                _gump.accessGameLogPane().refreshLog();

                _gump.accessBody().restoreBody();

                _gump.accessFrame().updateTabs();
            }
        }

        private class CancelUpdateAction extends AbstractAction {
            private CancelUpdateAction() {
                putValue(Action.SHORT_DESCRIPTION, "Cancel these changes");
            }

            public void actionPerformed(ActionEvent ae) {
                _gump.accessBody().restoreBody();
            }
        }

        private class ToggleSubscriptionAction extends AbstractAction {
            private final String _type;

            public ToggleSubscriptionAction( String type) {
                this._type = type;
            }

            public void actionPerformed(ActionEvent ae) {
                // Flips the copy's subscription instead of reading the checkbox. This stays in
                // step because each checkbox started from the same copy.
                if( _model.isSubscribedTo(_type))
                    _model.removeChannel(_type);
                else
                    _model.addChannel(_type);
            }
        }

        private JLabel getDescription( String channel) {
            return D20LF.L.labelCommon_Left(GameLogEntry.Type.getDescription(channel));
        }

        /**
         * The editor serves as its own replacement body content.
         */
        public JComponent provideContent() {
            return this;
        }
    }
}
