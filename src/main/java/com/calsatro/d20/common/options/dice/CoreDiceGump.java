/*
 * Builds a permanent, fixed-width gump with one roll button per entry in DiceResources.ALL_DICE, a
 * button that opens the custom dice gump, and a results pane fed by the game log. The constructor
 * sets _diceButtons and _resultsPane, and buildGumpContent relies on both. buildGumpContent then
 * fills _diceButtons and creates the tumbler fields that the roll actions and updateDiceStyle read
 * later. While the tumbler toggle is selected, a roll takes the die's sides from the clicked
 * button but its count and modifier from the two tumbler fields.
 */
package com.calsatro.d20.common.options.dice;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.dice.CustomDice;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceRollListener;
import com.calsatro.d20.common.lf.CanReplaceBodyPanel;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

public class CoreDiceGump extends AbstractTabletopGump {
	/**
	 * The minimum size is 289x300 and the maximum is 289x1200, so the width is fixed and only the
	 * height can grow.
	 */
	private static final int PREF_W = 289;
	public static final int PREF_H = 300;
	
	private final AbstractApp _app;

	public CoreDiceGump( AbstractApp app ) {
		_app = app;

		assignHotKey(CommonHotKeys.Gump.CORE_DICE);

		_diceButtons = new ArrayList<JButton>();

		// The results pane observes the game log and image updates, so it refreshes without being
		// called from this class.
		_resultsPane = new CoreDiceResultsPane( app, this );
		app.accessGameLog().addObserver( _resultsPane );
		app.addRESImageUpdateListener( _resultsPane );
	}
	
	/**
	 * Lets the tumbler fields override the single die each core button would otherwise roll.
	 */
	private class RollCustomDiceWithTumblerAction extends RollCustomDiceAction {
		public RollCustomDiceWithTumblerAction( CustomDice dice, DiceRollListener app ) {
			super(dice, app);
		}
		
		@Override
		protected Dice resolveDiceToRoll( CustomDice dice ) {
			if( _buttonTumbler.isSelected() ) {
				// The arguments 1 and 0 are the defaults handed to resolveValue for the count and
				// the modifier.
				int numDice = _tumblerNumDice.resolveValue(1);
				int modifier = _tumblerModifier.resolveValue(0);
				
				// A typed count of 0 or -3 is shown as 1, and one die is rolled.
				if( numDice<1 ) {
					_tumblerNumDice.accessTextField().setText("1");
					numDice=1;
				}
				
				// The fields are rewritten to show the values actually rolled, so the display
				// matches the roll.
				manageTumbler(_tumblerNumDice, numDice);
				manageTumbler(_tumblerModifier, modifier);
				
				// Example: the d8 button with fields 3 and 2 rolls Dice(3, 8, 2).
				return new Dice( numDice, dice.getDice().getSides(), modifier);
			} else {
				return super.resolveDiceToRoll(dice);
			}
		}
		
		private void manageTumbler( D20TextFieldWithTumbler tumbler, int intendedValue ) {
			JTextField text = tumbler.accessTextField();
			String intended = Integer.toString(intendedValue);
			// Compares before writing, so a field that already shows the value is left untouched.
			if( !intended.equals(text.getText()) ) {
				tumbler.accessTextField().setText(intended);
			}
		}
	}
	
	
	
	public JToggleButton _buttonTumbler;
	
	public D20TextFieldWithTumbler _tumblerNumDice;
	public D20TextFieldWithTumbler _tumblerModifier;
	
	/**
	 * Both fields start disabled and only become editable through the toggle's DiceTumblerAction.
	 */
	private JComponent buildContent_Tumbler() {
		JComponent tumblerOptions = new D20TintPanel(
				D20LF.C.withAlpha(
						Color.BLACK, 50 ) );
		tumblerOptions.setLayout( new FlowLayout() );
					
		_buttonTumbler = LAF.ToggleButton.png( "diceModifier", new DiceTumblerAction() );
		
		final int fieldWidth = 18;
		_tumblerNumDice = new D20TextFieldWithTumbler( D20LF.T.field( "1", fieldWidth ), 1 );
		_tumblerNumDice.setEnabled( false );
		_tumblerModifier = new D20TextFieldWithTumbler( D20LF.T.field( "0", fieldWidth ), 1 );
		_tumblerModifier.setEnabled( false );
		
		tumblerOptions.add( D20LF.L.labelCommon( "Dice" ) );
		tumblerOptions.add( _tumblerNumDice );
		tumblerOptions.add( _buttonTumbler );
		tumblerOptions.add( _tumblerModifier );
		tumblerOptions.add( D20LF.L.labelCommon( "Mod" ) );
		
		return tumblerOptions;
	}
	
	private final CoreDiceResultsPane _resultsPane;
	
	public CoreDiceResultsPane accessResultsPane() { return _resultsPane; }
	
	@SuppressWarnings("unused")
	private JComponent buildContent_Results() {
		JComponent resultsOptions = new D20TintPanel(
				D20LF.C.withAlpha(
						Color.BLACK, 50 ) );
		resultsOptions.setLayout( new FlowLayout() );
					
		return resultsOptions;
	}
	
	
	private class DiceTumblerAction extends AbstractAction {
		private DiceTumblerAction() {
			putValue( Action.SHORT_DESCRIPTION, "Throw Multiple Dice or Add Modifier" );
		}
		
		@Override
		public void actionPerformed(ActionEvent ae) {
			// Ties the editable state of both fields to the toggle on every click.
			boolean enabled = _buttonTumbler.isSelected();
			_tumblerNumDice.setEnabled(enabled);
			_tumblerModifier.setEnabled(enabled);
		}		
	}

	@Override
	protected TabletopGumpModel buildDefaultModel(
			TabletopAndGumpView parent) {
		Dimension size = parent.getSize();
		// Centers the gump horizontally 32 pixels from the top. With a parent 1000 wide, x is 500
		// - 144 = 356.
		return new TabletopGumpModel(new Rectangle(size.width/2 - PREF_W/2, 32, PREF_W, PREF_H));
	}
	
	private CanReplaceBodyPanel _resultsArea;

	@Override
	protected JComponent buildGumpContent() {		
		DiceLAF laf = _app.accessDiceLAF();
		
		//Setup the Dice
		JComponent areaDice = PanelFactory.newClearPanel(new FlowLayout());
		// Each button gets its own roll action bound to its die. The button is kept in
		// _diceButtons so updateDiceStyle can restyle it later.
		for( CustomDice dice : defineCoreDice() ){
			JButton buttonDie = laf.buildCustomDiceButton(
					dice,
					new RollCustomDiceWithTumblerAction( dice, _app ) );
			_diceButtons.add( buttonDie );
			areaDice.add( buttonDie );
		}
		//Add Custom Die Button
		JButton diceBagButton = LAF.Button.png( "showDiceBag", new CustomDiceAction() );
		areaDice.add( diceBagButton );

		//Content of the split pane.
		JComponent north = PanelFactory.newClearPanel();
		north.add( areaDice, BorderLayout.CENTER );
		north.add( buildContent_Tumbler(), BorderLayout.NORTH );
		north.setSize( PREF_W-6, PREF_H-100 );
		north.validate();

		JComponent south = PanelFactory.newClearPanel();
		_resultsArea = new CanReplaceBodyPanel( _resultsPane.getScroller() );
		south.add( _resultsArea, BorderLayout.CENTER );
		// The results area is given a minimum height of 60 pixels, which the split pane honors
		// when the divider is dragged.
		south.setSize( PREF_W-6, 60 );
		south.setMinimumSize( south.getSize() );
		south.validate();
		
		JComponent area = PanelFactory.newClearPanel();
		area.add( D20LF.Spcl.split( true, north, south ) );
		
		final JSplitPane split = new JSplitPane( JSplitPane.VERTICAL_SPLIT );
		split.setTopComponent( north );
		split.setBottomComponent( south );
		// A weight of 1 sends all extra height to the dice area, so the results area keeps its
		// size as the gump grows.
		split.setResizeWeight( 1 );
		
		return split;
	}
	
	private ArrayList<CustomDice> defineCoreDice(){
		ArrayList<CustomDice> dice = new ArrayList<CustomDice>();
		
		for( int i = 0; i < DiceResources.ALL_DICE.length; i++ ){
			int sides = DiceResources.ALL_DICE[i];
			// The entry at index 10 becomes the Advantage/Disadvantage die, built with the extra
			// true flag. Every other entry is labeled from its sides, for example 20 gives "d20".
			if( i == 10 ){
				dice.add( new CustomDice( new Dice( 1, sides, 0, true ), "Advantage/Disadvantage" ) );
			}
			else{
				dice.add( new CustomDice( new Dice( 1, sides, 0 ), "d" + sides ) );
			}
		}
		
		return dice;
	}
	
	public void updateDiceStyle(final String newStyle){
		DiceLAF laf = _app.accessDiceLAF();
		for( JButton button : _diceButtons ){
			// Assumes every button in _diceButtons carries an AbstractCustomDiceAction. Any other
			// action type would throw a ClassCastException here.
			CustomDice dice = ((AbstractCustomDiceAction)button.getAction()).getDice();
			laf.changeDieStyle(dice, button);
		}
	}
	
	private class CustomDiceAction extends AbstractAction {
		private CustomDiceAction() {
			putValue( Action.SHORT_DESCRIPTION, "Custom Dice" );
		}
		
		@Override
		public void actionPerformed( ActionEvent ae ) {
			// Asks the tabletop to show the custom dice gump held by the app menu.
			_app.accessTabletop().demandGump( _app.accessMenu().accessCustomDice() );
		}
		
	}

	@Override
	public String accessTitle() {
		return "Core Dice";
	}

	@Override
	public ArrayList<JMenuItem> buildContextMenu() {
		return null;
	}

	@Override
	public Dimension defineMinimumSize() {
		return new Dimension(PREF_W, PREF_H);
	}

	@Override
	public Dimension defineMaximumSize() {
		return new Dimension(PREF_W, PREF_H*4);
	}

	@Override
	public boolean isPermanent() {
		
		return true;
	}

	@Override
	public JComponent declarePrimaryFocus() {	
		return null;
	}
	
	/**
	 * Holds only the core die buttons, in the order that defineCoreDice returns them.
	 */
	private final ArrayList<JButton> _diceButtons;

	@Override
	public Icon defineStartMenuIcon() {
		return LAF.StartMenu.DICE_ICON;
	}

}
