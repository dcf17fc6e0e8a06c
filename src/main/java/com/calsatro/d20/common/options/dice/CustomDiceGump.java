/*
 * Shows a scrollable, selectable list of user-named custom dice and lets the user add, edit or
 * delete them, or swap the dice artwork. The in-memory list _customDiceList is loaded once through
 * DiceHelper, and every add or delete goes to both that list and DiceHelper. The widgets in
 * _display are rebuilt from the list or patched one row at a time. Add and edit forms appear as
 * inline placeholder rows inside _display, and clicking a row's info area sets _selected, which
 * enables the edit and delete buttons. Two static parseDice helpers, independent of the gump, turn
 * dice text into a normalized string or a rolled result.
 */
package com.calsatro.d20.common.options.dice;

import com.ralvavia.temp_extraction.plugin.feature.model.ValueOrExpression;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.dice.CustomDice;
import com.calsatro.d20.common.dice.DiceFormatException;
import com.calsatro.d20.common.lf.BodyReplacer;
import com.calsatro.d20.common.lf.CanReplaceBodyPanel;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.AvoidMainMenu;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.lorbenix.common.control.exception.NameCollisionException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import dev.diceroll.parser.Dice;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 This gump (Custom Dice Gump) simply contains a list of the currently defined
 custom dice, plus a couple of buttons to add a new die, edit an existing one, or delete an existing
 one.

 The individual custom dice are shown as CustomDiceWidget components; these are just a clump of a
 component + a die (CustomDice class).
 */
public class CustomDiceGump extends AbstractTabletopGump
        implements AvoidMainMenu
{
    /**
     * Source of the script manager, dice look-and-feel and menu used by the commit and
     * style-picker actions.
     */
    private final AbstractApp _app;
    /**
     * Wrapper returned as the gump body; it holds the normal content and can temporarily swap in
     * the dice style picker.
     */
    private final CanReplaceBodyPanel _area;
    /**
     * One-column grid with 2px vertical gaps holding one CustomDiceWidget per die, plus any open
     * add or edit placeholder rows.
     */
    private final JComponent _display;

    private boolean _addDieIsVisible = false; // tracks visibility state of AddDie dialog

    /**
     * Currently highlighted row, or null; drives the enabled state of edit and delete and the
     * highlight painted by CustomDiceWidget.
     */
    private CustomDiceWidget _selected = null;

    private final JButton _addButton, _delButton, _editButton;

    /**
     * Master list of defined dice; names are kept unique by addCustomDice, and updateIcons
     * rebuilds the display from it in list order.
     */
    private ArrayList<CustomDice> _customDiceList;

    public CustomDiceGump(AbstractApp app)
    {
        _app = app;
        _display = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
        _area = new CanReplaceBodyPanel();

        // The three buttons must exist before buildGumpContent runs, because it adds them to the
        // toolbar and sets their enabled state.
        _addButton = LAF.Button.png("roundAdd", new AddAction());
        _delButton = LAF.Button.png("roundDelete", new DeleteAction());
        _editButton = LAF.Button.png("edit", new EditAction());

        accessGumpContent();

        // Must run before updateIcons, which iterates _customDiceList and would fail on a null
        // list.
        initializeDice();

        updateIcons();
    }

    private void initializeDice(){
        try{
            _customDiceList = DiceHelper.loadSavedDice();
        }catch(Exception e){
            // If loading fails for any reason the gump starts with an empty list instead of
            // failing to open; the error is only logged as a warning.
            LoggingManager.warn(CustomDiceGump.class,"Failed to load dice",e);
            _customDiceList = new ArrayList<CustomDice>();
        }
    }

    /**
     * Rejects a die whose name equals an existing one exactly, case-sensitively, so "Fire" and
     * "fire" may coexist. The check throws before any change, so a collision leaves both the list
     * and storage untouched; on success the die is appended in memory and then handed to
     * DiceHelper to persist.
     */
    private void addCustomDice(CustomDice dice) throws NameCollisionException {
        String desiredName = dice.accessName();
        for(CustomDice diceCompare : _customDiceList){
            if(desiredName.equals(diceCompare.accessName())){
                throw new NameCollisionException(desiredName);
            }
        }
        _customDiceList.add(dice);
        DiceHelper.saveDice(dice);
    }

    /**
     * Removes the die by List.remove, which matches by equals and takes the first occurrence, and
     * asks DiceHelper to delete its stored copy; the caller must remove the widget from _display
     * separately.
     */
    private void deleteCustomDice(CustomDice dice){
        _customDiceList.remove(dice);
        DiceHelper.deleteDice(dice);
    }

    @Override
    public boolean isPermanent()
    {
        return true;
    }

    @Override
    public ArrayList<JMenuItem> buildContextMenu()
    {
        return null;
    }

    /**
     * Rolls the text with the dev.diceroll parser and returns the rolled value as a string. Text
     * containing "func" is first expanded by the app's script manager against the given creature
     * model, so creature-dependent functions resolve before rolling. The expression and result are
     * also printed to standard output.
     */
    public static String parseDice(String _text, GenericCreatureModel model){
        if(_text.contains("func")){
            _text = Rules.getInstance().getAbstractApp().accessScriptManager().processExpression(_text, model);
        }

        String retv = Dice.roll(_text)+"";
        System.out.print("Testing parser " + _text + " rolled " + retv);
        return retv;
    }

    /**
     * Normalizes dice text without rolling. Script functions are expanded, whitespace is removed
     * and letters are lowered. A regex scan then builds one Dice per "NdS" term, folds signed
     * numbers into the latest die's modifier, and rejoins the dice with the operators found
     * between them. Example: "2d6 + 3 + 1d4" gives the matches "2d6", "+3+" and "1d4", so the
     * parts are Dice(2,6,mod 3), operator "+" and Dice(1,4); the result is the first die's string
     * form, then "+", then the second's.
     */
    public static String parseDice(String _text){

        if(_text.contains("func")){
            _text = Rules.getInstance().getAbstractApp().accessScriptManager().processExpression(_text);
        }
        ArrayList<com.calsatro.d20.common.dice.Dice> diceStatements = new ArrayList<>();
        ArrayList<String> operators = new ArrayList<>();
        // Each find yields a possibly empty run: an optional sign, an optional literal "dice", an
        // optional signed count, an optional "d" and an optional signed size; groups 3 and 5 hold
        // the count and the sides.
        Pattern p = Pattern.compile("([-+])?(dice)?([-+]?[0-9]*)?([d])?([-+]?[0-9]*)?");

        String toParse = _text.replaceAll("\\s+", "");
        toParse = toParse.toLowerCase();
        Matcher m = p.matcher(toParse);
        com.calsatro.d20.common.dice.Dice newDice = null;
        char nextOp = '?';

        while(m.find()) {
            // Empty matches, produced where nothing matches, and a bare "dice" are skipped.
            if (m.group(0) != null && !m.group(0).isEmpty() && !m.group(0).equals("dice")) {
                if(m.group(0).contains("d")){
                    // A missing count or size becomes 0, so "d20" yields Dice(0,20,0).
                    int num = (m.group(3) != null && !m.group(3).equals(""))? Integer.parseInt(m.group(3)):0;
                    int sides = (m.group(5) != null && !m.group(5).equals(""))? Integer.parseInt(m.group(5)):0;
                    // A new die term closes the previous one and stores it, so modifiers seen
                    // later only go to the newest die.
                    if(newDice == null){
                        newDice = new com.calsatro.d20.common.dice.Dice(num,sides, 0);
                    }else{//encountered two or more dice operators
                        diceStatements.add(newDice);
                        newDice = null;
                        newDice = new com.calsatro.d20.common.dice.Dice(num,sides, 0);
                    }
                }
                // A match that both starts and ends with a sign, like "+3+", carries a modifier
                // plus the operator that joins the next die. The trailing sign is recorded and the
                // rest, "+3", is added to the modifier. Both are dropped when no die has been seen
                // yet.
                if((m.group(0).startsWith("+") || m.group(0).startsWith("-")) && (m.group(0).endsWith("+") || m.group(0).endsWith("-"))){//this is an operator

                    if(newDice != null){
                        int mod = newDice.getMod();
                        operators.add(""+m.group(0).charAt(m.group(0).length()-1));
                        mod += Integer.parseInt(m.group(0).substring(0,m.group(0).length()-1));
                        newDice.setMod(mod);
                    }
                }
                else if(m.group(0).startsWith("+") || m.group(0).startsWith("-")){
                    if(newDice != null){
                        int mod = newDice.getMod();
                        mod += Integer.parseInt(m.group(0));
                        newDice.setMod(mod);
                    }
                }
            }
        }
        // The last open die is only stored here, after the scan.
        if(newDice != null){
            diceStatements.add(newDice);
        }
        String retv = "";

        // Operator d is written after die d, so a trailing operator such as the one in "2d6+3+"
        // still appears at the end; dice beyond the operator count are joined with nothing between
        // them.
        for(int d = 0; d < diceStatements.size(); d++){
            if(diceStatements.get(d) != null){
                retv += diceStatements.get(d);
            }
            if(d < operators.size() && operators.get(d) != null){
                retv += operators.get(d);
            }
        }

        return(retv);
    }

    // Action to add a new die
    private class AddAction extends AbstractAction
    {
        private AddAction()
        {
            putValue(Action.SHORT_DESCRIPTION, "Add");
        }

        @Override
        public void actionPerformed(ActionEvent ae)
        {
            // The blank form is inserted at the top of the list so it is seen without scrolling,
            // and focus goes to its name field.
            NewDicePlaceholder placeholder = new NewDicePlaceholder();
            _display.add(placeholder, 0);
            rebuildDisplay();
            placeholder._textName.requestFocus();
        }

        private class NewDicePlaceholder extends JComponent
        {
            private final JTextField _textName, _textRoll;
            private final JButton _buttonOK;

            private NewDicePlaceholder()
            {
                final int TT = 14;
                _textName = D20LF.T.field("some dice", TT);
                _textRoll = D20LF.T.field("1d4+1", TT);

                CommitAction actionCommit = new CommitAction();
                _buttonOK = LAF.Button.ok(actionCommit);

                // Pressing Enter in either field commits, the same as the OK button.
                _textName.addActionListener(actionCommit);
                _textRoll.addActionListener(actionCommit);

                String[] texts = {"Name", "Dice"};
                JComponent[] wests = new JComponent[texts.length];
                // Builds the right-aligned "Name" and "Dice" labels, which pair row by row with
                // the centers array.
                for (int i = wests.length; i-- > 0; )
                    wests[i] = D20LF.L.label(texts[i], SwingConstants.RIGHT, D20LF.F.common(12f));

                JComponent[] centers = {_textName, _textRoll};

                setLayout(new BorderLayout(4, 0));
                add(_buttonOK, BorderLayout.WEST);
                add(D20LF.Pnl.labeled(wests, centers), BorderLayout.CENTER);
                add(LAF.Button.cancel(new DiscardAction()), BorderLayout.EAST);
                setBorder(D20LF.Brdr.padded(2, 4, 2, 4));
            }

            private class CommitAction extends AbstractAction
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    // The roll text is expanded by the script manager before parsing, so the
                    // stored die holds the expanded text.
                    String text = _app.accessScriptManager().processExpression(_textRoll.getText().trim());
                    CustomDice dice;
                    try
                    {
                        // Tries a plain dice formula first; if the Dice constructor rejects the
                        // text with DiceFormatException, the catch below stores it as a
                        // ValueOrExpression, with the same name check and display steps. On a name
                        // collision the form stays open, beeps and refocuses the name field.
                        dice = new CustomDice( new com.calsatro.d20.common.dice.Dice(text), _textName.getText().trim());
                        addCustomDice(dice);
                        _display.remove(NewDicePlaceholder.this);
                        _display.add(new CustomDiceWidget(dice), 0);
                        rebuildDisplay();
                    }
                    catch (DiceFormatException dfe) {
                        dice = new CustomDice(new ValueOrExpression(text), _textName.getText().trim());
                        try {
                            addCustomDice(dice);
                        } catch (NameCollisionException nce) {
                            _textName.requestFocus();
                            Toolkit.getDefaultToolkit().beep();
                            return;
                        }
                        _display.remove(NewDicePlaceholder.this);
                        _display.add(new CustomDiceWidget(dice), 0);
                        rebuildDisplay();
                    }
                    catch (NameCollisionException nce) {
                        _textName.requestFocus();
                        Toolkit.getDefaultToolkit().beep();
                    }
                    catch (Exception e)
                    {
                        // Any other failure is only logged, and the form stays in place.
                        LoggingManager.severe(CommitAction.class, "Failed to add dice", e);
                    }
                }
            }

            private class DiscardAction extends AbstractAction
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Cancelling an add only drops the form, because nothing was added to the list
                    // or storage yet.
                    _display.remove(NewDicePlaceholder.this);
                    rebuildDisplay();
                }
            }
        }
    }

    // Action to edit existing custom die
    private class EditAction extends AbstractAction
    {
        private EditAction()
        {
            putValue(Action.SHORT_DESCRIPTION, "Edit selected dice");
        }

        @Override
        public void actionPerformed(ActionEvent ae)
        {
            // Does nothing without a selection.
            if (null != _selected)
            {
                CustomDice dice = _selected._dice;
                int idx = 0;
                Container c = _selected.getParent();
                // Finds the selected row's position so the edit form can take its place; 0 is used
                // if it is not found.
                for(int i = 0; i < c.getComponentCount(); i++){
                    if(c.getComponent(i) == _selected){
                        idx = i;
                    }
                }

                if (D20LF.Dlg.showConfirmation(_display, "Edit '" + dice.accessName() + "'?"))
                {
                    // The die is deleted from the list and storage as soon as the edit is
                    // confirmed, before the form appears. It only comes back through a successful
                    // commit or through DiscardAction restoring _original.
                    deleteCustomDice(dice);
                    _display.remove(_selected);
                    _selected = null;

                    rebuildDisplay();
                }
                else
                {
                    return;
                }
                //Edit selected

                NewDicePlaceholder placeholder = new NewDicePlaceholder();
                placeholder.setName(dice.accessName());
                // Kept so DiscardAction can put the unedited die back.
                placeholder._original = dice;
                // A formula die is shown by its Dice string, otherwise by its expression text.
                if(dice.getDice() != null) {
                    placeholder.setRoll(dice.getDice().toString());
                }else{
                    placeholder.setRoll(dice.getExpression().toString());
                }
                _display.add(placeholder, idx);
                rebuildDisplay();
                placeholder._textName.requestFocus();
            }

        }

        /**
         * Same form as the add placeholder, but with setters to prefill it and an _original die to
         * restore on discard.
         */
        private class NewDicePlaceholder extends JComponent
        {
            private final JTextField _textName, _textRoll;
            private final JButton _buttonOK;
            private CustomDice _original;

            private NewDicePlaceholder()
            {
                final int TT = 14;
                _textName = D20LF.T.field("some dice", TT);
                _textRoll = D20LF.T.field("1d4+1", TT);

                CommitAction actionCommit = new CommitAction();
                _buttonOK = LAF.Button.ok(actionCommit);

                _textName.addActionListener(actionCommit);
                _textRoll.addActionListener(actionCommit);

                String[] texts = {"Name", "Dice"};
                JComponent[] wests = new JComponent[texts.length];
                for (int i = wests.length; i-- > 0; )
                    wests[i] = D20LF.L.label(texts[i], SwingConstants.RIGHT, D20LF.F.common(12f));

                JComponent[] centers = {_textName, _textRoll};

                setLayout(new BorderLayout(4, 0));
                add(_buttonOK, BorderLayout.WEST);
                add(D20LF.Pnl.labeled(wests, centers), BorderLayout.CENTER);
                add(LAF.Button.cancel(new DiscardAction()), BorderLayout.EAST);
                setBorder(D20LF.Brdr.padded(2, 4, 2, 4));
            }

            /**
             * The component name property is mapped onto the name field, so setName prefills it
             * and getName reads whatever is typed.
             */
            @Override
            public void setName(String name) {
                _textName.setText(name);
            }

            @Override
            public String getName() {
                return _textName.getText();
            }

            public void setRoll(String roll){
                _textRoll.setText(roll);
            }
            public String getRoll(){return _textRoll.getText();}

            private class CommitAction extends AbstractAction
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    CustomDice dice = null;
                    try
                    {
                        // Unlike the add form, the roll text is used as typed, without the script
                        // manager; text the Dice constructor rejects is kept as a
                        // ValueOrExpression.
                        dice = new CustomDice(new com.calsatro.d20.common.dice.Dice(_textRoll.getText().trim()), _textName.getText().trim());
                    }catch(DiceFormatException dfe){
                        dice = new CustomDice(new ValueOrExpression(_textRoll.getText().trim()), _textName.getText().trim());
                    }
                    try{

                        addCustomDice(dice);
                        // A successful edit puts the new row at the top of the list rather than at
                        // the old position.
                        _display.remove(NewDicePlaceholder.this);
                        _display.add(new CustomDiceWidget(dice), 0);
                        rebuildDisplay();
                    }
                    catch(NameCollisionException nce){
                        _textName.requestFocus();
                        Toolkit.getDefaultToolkit().beep();
                    }
                    catch (Exception e)
                    {
                        LoggingManager.severe(CommitAction.class, "Failed to add dice", e);
                    }
                }
            }

            private class DiscardAction extends AbstractAction
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Position of the form, or -1 if it is no longer in _display, which Math.max
                    // turns into the top slot.
                    int pos = _display.getComponentZOrder(NewDicePlaceholder.this);
                    _display.remove(NewDicePlaceholder.this);
                    if (_original != null) {
                        try {
                            // Re-adds the untouched original through the normal name check; if
                            // another die took its name in the meantime, it is not restored and
                            // only a warning is logged.
                            addCustomDice(_original);
                            _display.add(new CustomDiceWidget(_original), Math.max(pos, 0));
                        } catch (NameCollisionException nce) {
                            LoggingManager.warn(CustomDiceGump.class, "Failed to restore dice", nce);
                        }
                    }
                    rebuildDisplay();
                }
            }
        }
    }

    // Action to delete an existing custom die
    private class DeleteAction extends AbstractAction
    {
        private DeleteAction()
        {
            putValue(Action.SHORT_DESCRIPTION, "Delete selected dice");
        }

        @Override
        public void actionPerformed(ActionEvent ae)
        {
            // Needs a selection and a confirmation; after removal _selected is cleared, so
            // rebuildDisplay disables edit and delete again.
            if (null != _selected)
            {
                CustomDice dice = _selected._dice;
                if (D20LF.Dlg.showConfirmation(_display, "Delete '" + dice.accessName() + "'?"))
                {
                    deleteCustomDice(dice);
                    _display.remove(_selected);
                    _selected = null;

                    rebuildDisplay();
                }
            }
        }
    }

    /**
     * Swaps the gump body for a chooser of dice artwork sets; choosing one or cancelling restores
     * the normal body.
     */
    private class ChangeDiceSetAction extends AbstractAction implements BodyReplacer
    {
        private ChangeDiceSetAction()
        {
            putValue(Action.SHORT_DESCRIPTION, "Change the dice graphics");
        }

        @Override
        public void actionPerformed(ActionEvent ae)
        {
            _area.substituteBody(this);
        }

        @Override
        public JComponent provideContent()
        {
            // Puts a title above the pickers and a cancel row below them, with the pickers in a
            // vertical scroll pane.
            JComponent dice = buildContent_DicePickers();

            JComponent areaDice = PanelFactory.newClearPanel();
            JLabel title = D20LF.L.labelCommon("Select dice pattern");
            D20LF.F.goBold(title);
            areaDice.add(title, BorderLayout.NORTH);
            areaDice.add(dice, BorderLayout.CENTER);

            JComponent area = PanelFactory.newClearPanel();
            area.add(D20LF.Spcl.sPane(areaDice, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
            area.add(buildContent_Commands(), BorderLayout.SOUTH);

            return area;
        }

        private JComponent buildContent_DicePickers()
        {
            JComponent area = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 4));

            // The path is relative to the working directory; listFiles returns null when the
            // folder is missing or unreadable, which leaves an empty picker list.
            File dir = new File("res/img/dicebag/dice");
            File[] children = dir.listFiles();
            if (children != null)
            {
                for (int i = 0; i < children.length; i++)
                {
                    if (children[i].isDirectory())
                    {
                        // Each subfolder is one artwork set, previewed with its d20 images and
                        // labelled with the folder name.
                        String folder = children[i].getName();

                        String name = "d20";

                        CustomDice dice = new CustomDice(new com.calsatro.d20.common.dice.Dice(1,20), name);

                        if(children[i].exists())
                        {
                            ImageIcon icon = DiceResources.loadIconNormal(folder, name);
                            ImageIcon iconHover = DiceResources.loadIconHover(folder, name);
                            ImageIcon iconClick = DiceResources.loadIconPress(folder, name);
                            // Sets whose normal d20 image has no width are not offered.
                            if (icon.getIconWidth() >= 1)
                            {
                                Action actionPicker = new DicePickerActionPerformed(dice, folder);

                                JLabel labelName = D20LF.L.labelCommon(folder, SwingConstants.LEFT, 22);
                                labelName.setCursor(new Cursor(Cursor.HAND_CURSOR));
                                // The folder label acts like a button, so clicking the name or the
                                // dice image picks the same set.
                                new ButtonMimicAdapter(labelName, actionPicker);

                                JComponent widget = PanelFactory.newClearPanel();
                                widget.add(DiceLAF.createDiceButton(actionPicker, icon, iconHover, iconClick), BorderLayout.WEST);
                                widget.add(labelName);
                                widget.setBorder(D20LF.Brdr.padded(2));

                                area.add(widget);
                            }
                        }
                    }
                }
            }

            return area;
        }

        private class DicePickerActionPerformed extends AbstractCustomDiceAction
        {
            private final String _folder;

            private DicePickerActionPerformed(CustomDice dice, String folder)
            {
                super(dice);

                _folder = folder;
            }

            /**
             * Applies the chosen folder to the app's dice look-and-feel, passing the preference
             * dice directory, and to the core dice menu. updateIcons then recreates every row so
             * the dice buttons are built after the change, and the normal body comes back.
             */
            public void actionPerformed(ActionEvent ae)
            {
                // Update the app dice and the core dice menu to the selected style
                _app.accessDiceLAF().updateDiceStyle(_app.getPrefFile_DiceDir(), _folder);
                _app.accessMenu().accessCoreDice().updateDiceStyle(_folder);
                updateIcons();

                _area.restoreBody();
            }
        }

        private JComponent buildContent_Commands()
        {
            JComponent area = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
            area.add(LAF.Button.cancel(new DiscardAction()));
            return area;
        }

        private class DiscardAction extends AbstractAction
        {
            public void actionPerformed(ActionEvent e)
            {
                // Returns to the list and leaves the dice style unchanged.
                _area.restoreBody();
            }
        }
    }

    protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView tabletop)
    {
        // Default placement is 200x180, centered horizontally and 32px from the top; for example,
        // a 1000px-wide tabletop gives x = 500 - 100 = 400.
        final int PREF_W = 200, PREF_H = 180;
        Dimension size = tabletop.getSize();
        return new TabletopGumpModel(new Rectangle(size.width/2-PREF_W/2, 32, PREF_W, PREF_H));
    }

    @Override
    protected JComponent buildGumpContent()
    {
        // Toolbar with a translucent black tint, alpha 50.
        D20TintPanel areaButtons = new D20TintPanel(D20LF.C.withAlpha(Color.BLACK, 50));
        areaButtons.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
        areaButtons.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));

        areaButtons.add(_addButton);
        areaButtons.add(_delButton);
        areaButtons.add(_editButton);

        JButton changeColorButton = LAF.Button.png("diceColorPicker", new ChangeDiceSetAction());
        areaButtons.add(changeColorButton);
        // No row is selected yet, so edit and delete start disabled; the add and style buttons
        // stay enabled.
        setEnabledCommandButtons(false);

        JComponent area = PanelFactory.newClearPanel();
        area.add(areaButtons, BorderLayout.NORTH);

        area.add(D20LF.Spcl.sPane(PanelFactory.newHuggingPanelN(_display), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);

        // Registered as the original content so restoreBody can bring it back after the style
        // picker.
        _area.assignOriginalContent(area);

        // The replaceable wrapper, not the plain content, is the gump body.
        return _area;
    }

    // dial-in state of command buttons
    public void setEnabledCommandButtons(boolean enable)
    {
        // Only delete and edit depend on a selection.
        _delButton.setEnabled(enable);
        _editButton.setEnabled(enable);
    }

    public boolean isDiceDialogVisible() {
        // Exposed for callers outside this class; the gump itself never changes the flag.
        return _addDieIsVisible;
    }

    public void setDiceDialogVisible(boolean _isVisible) {
        _addDieIsVisible = _isVisible;
    }

    private void updateIcons()
    {
        // Discards all rows, including any open add or edit form, and recreates one widget per die
        // in list order.
        _display.removeAll();
        for (CustomDice dice : _customDiceList)
        {
            _display.add(new CustomDiceWidget(dice));
        }

        rebuildDisplay();
    }

    private void rebuildDisplay()
    {
        // Layout and repaint are skipped until _display is inside a container; the button state is
        // updated either way.
        Container parent = _display.getParent();
        if (null != parent)
        {
            _area.validate();
            _display.repaint();
        }

        setEnabledCommandButtons(null != _selected);
    }

    public String accessTitle()
    {
        return "Custom Dice";
    }

    @Override
    public Dimension defineMinimumSize() {
        return new Dimension(200, 150);
    }

    @Override
    public JComponent declarePrimaryFocus()
    {
        return null;
    }

    private void assignSelectedDice(CustomDiceWidget widget)
    {
        _selected = widget;

        // Repaints the whole list so the previous row loses its highlight and the new one gains
        // it.
        _display.repaint();

        setEnabledCommandButtons(null != _selected);
    }

    /**
     * One row shows the app-provided dice button on the left, with the name and, beneath it, the
     * formula or expression on the right.
     */
    private class CustomDiceWidget extends JComponent
    {
        private final CustomDice _dice;

        private CustomDiceWidget(CustomDice dice)
        {
            _dice = dice;

            JLabel labelName = D20LF.L.labelCommon(dice.accessName(), SwingConstants.LEFT, 20);
            JLabel labelDice = null;
            // labelDice stays null when the die has neither form.
            if(dice.getDice() != null) {
                labelDice = D20LF.L.labelCommon(dice.getDice().toString(), SwingConstants.LEFT, 14);
            }else if(dice.getExpression() != null){
                labelDice = D20LF.L.labelCommon(dice.getExpression().toString(), SwingConstants.LEFT, 14);
            }

            JComponent areaInfo = PanelFactory.newClearPanel();
            areaInfo.add(labelName, BorderLayout.CENTER);

            areaInfo.add(labelDice, BorderLayout.SOUTH);
            areaInfo.setBorder(D20LF.Brdr.padded(0, 4, 4, 0));
            // Only the info area listens for presses, so clicking the dice button itself does not
            // select the row.
            areaInfo.addMouseListener(new Mouser());

            setLayout(new BorderLayout());
            add(_app.accessDiceLAF().buildCustomDiceButton(dice, _app), BorderLayout.WEST);
            add(areaInfo, BorderLayout.CENTER);
        }

        protected void paintComponent(Graphics g)
        {
            // The highlight is filled after the normal painting but before the children are drawn,
            // so the labels and the button stay visible on top of it.
            super.paintComponent(g);

            if (_selected == this)
            {
                Dimension size = getSize();
                g.setColor(D20TintPanel.colorSelected());
                g.fillRect(0, 0, size.width, size.height);
            }
        }

        private class Mouser extends EliteMouseAdapter
        {
            protected void leftPressed(MouseEvent me)
            {
                // A single press selects; the second and later presses of a multi-click fall to
                // default and do nothing.
                final int cc = me.getClickCount();
                switch (cc)
                {
                    case 1:
                        assignSelectedDice(CustomDiceWidget.this);
                        break;

                    default:
                }
            }

            protected void leftReleased(MouseEvent me)
            {
            }
        }
    }

    @Override
    public Icon defineStartMenuIcon()
    {
        // This gump is not offered in the start menu, so asking it for an icon fails.
        throw new UnsupportedOperationException("this gump does not appear in the start menu");
    }
}
