/*
 * Provides a console for placing area templates on the game map and for listing and deleting the
 * templates the map already holds. The top area pairs size combos with OK buttons; each button
 * builds a MapTemplate from the shared color, opacity and selected size, then hands a mode object
 * wrapping it to the one MapInstrument_Template. activate installs that instrument on the map
 * console view and deactivate dismisses it. The scrolling lower area is rebuilt from the map's
 * template list by updateTemplates, which the static updateIfActiveConsole and each delete button
 * also call. refreshUnits rebuilds the size combos through app.formatUnits so that their labels
 * follow the app's unit formatting.
 */
package com.calsatro.d20.common.console;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.template.MapInstrument_Template;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.map.template.MapTemplateCommands;
import com.calsatro.d20.common.map.template.TemplateMode_Box;
import com.calsatro.d20.common.map.template.TemplateMode_Burst;
import com.calsatro.d20.common.map.template.TemplateMode_Cone;
import com.calsatro.d20.common.map.template.TemplateMode_Line;
import com.calsatro.d20.dm.console.Console_Abstract_Game;
import com.calsatro.lf.mainmenu.MainMenu;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class Console_MapTemplate extends Console_Abstract_Game {
	private final AbstractApp _app;
	/**
	 * Burst, line, cone and box combos hold ValueWithUnit items that refreshUnits replaces. The
	 * two square combos hold SquareBurstValue and SquareBlastValue items that are set once at
	 * build time, so refreshUnits leaves them alone.
	 */
	private JComboBox _comboBurst, _comboSquareBurst, _comboSquareBlast, _comboBoxWidth, _comboBoxHeight, _comboLine, _comboCone;
	/**
	 * Opacity percentages offered in the color row; ChangeAlphaAction scales the chosen one to the
	 * 0–255 range.
	 */
	private final Integer[] OPACITIES = new Integer[] { 25,50,75,100 };
	/**
	 * Shared state that every create action reads when it builds a template and that updateColor
	 * reads to repaint the swatch.
	 */
	private Color _color;
	private int _alpha;
	private D20TintPanel _panelColor;
	private JComponent _areaConsole, _areaTemplates;
	/**
	 * Created once for the console's lifetime. The create actions only swap its mode, while
	 * activate and deactivate attach it to the map view and detach it.
	 */
	private final MapInstrument_Template _instrument;
	private final MapTemplateCommands _commands;
	
	public Console_MapTemplate(AbstractApp app, MapTemplateCommands commands) {
		this._app = app;
		
		this._alpha = 100;
		this._color = Color.RED;
		this._commands = commands;
		
		this._instrument = new MapInstrument_Template(app, commands);
	}
	
	/**
	 * Looks up this console under the "Game Tools" tools of the main menu and rebuilds its list
	 * from the current map. Nothing happens when the app has no menu, and the result is true in
	 * both cases.
	 */
	public static boolean updateIfActiveConsole(final AbstractApp app) {
		final MainMenu menu = app.accessMenu();
		if (null != menu) {
			final Console_MapTemplate console = menu.accessTools("Game Tools").accessConsole(Console_MapTemplate.class);
			console.updateTemplates(app.accessMapView().accessMap());
		}
		return true;
	}

	public MapTemplateCommands accessCommands() {
		return this._commands;
	}
	
	/**
	 * The north area is built first because building it creates the combos and fills them.
	 * _areaTemplates must already be assigned before updateTemplates runs at the end, since that
	 * method returns early while it is null.
	 */
	protected JComponent buildContent_Initial() {
		this._areaTemplates = Box.createVerticalBox();
		this._areaTemplates.setBorder(D20LF.Brdr.padded(2));
		// The list is wrapped in a hugging panel inside a scroll pane that scrolls only
		// vertically, so a long template list scrolls instead of widening the console.
		JScrollPane sPane = LAF.Area.sPane(PanelFactory.newHuggingPanelN(this._areaTemplates), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sPane.setBorder(BorderFactory.createLoweredBevelBorder());
		
		JPanel area = PanelFactory.newClearPanel(new BorderLayout(0, 4));
		area.add(buildContent_North(), BorderLayout.NORTH);
		area.add(sPane, BorderLayout.CENTER);
		area.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		
		updateTemplates(this._app.accessMapView().accessMap());
		return area;
	}
	
	private JComponent buildContent_North() {
		this._comboBurst = D20LF.Spcl.combo();
		this._areaConsole = Box.createVerticalBox();
		this._areaConsole.add(D20LF.Pnl.stackRight(label("Burst"), 
			new JComponent[]{this._comboBurst, LAF.Button.ok(new CreateBurstAction())}, 2));
		this._areaConsole.add(Box.createVerticalStrut(4));
		
		this._comboLine = D20LF.Spcl.combo();
		this._areaConsole.add(D20LF.Pnl.stackRight(label("Line"), 
			new JComponent[]{this._comboLine, LAF.Button.ok(new CreateLineAction())}, 2));
		this._areaConsole.add(Box.createVerticalStrut(4));
		
		this._comboCone = D20LF.Spcl.combo();
		this._areaConsole.add(D20LF.Pnl.stackRight(label("Cone"), 
			new JComponent[]{this._comboCone, LAF.Button.ok(new CreateConeAction())}, 2));
		this._areaConsole.add(Box.createVerticalStrut(4));
		
		this._comboBoxWidth = D20LF.Spcl.combo();
		this._comboBoxHeight = D20LF.Spcl.combo();
		this._areaConsole.add(D20LF.Pnl.stackRight(label("Box"), 
			new JComponent[]{this._comboBoxWidth, this._comboBoxHeight, LAF.Button.ok(new CreateBoxAction())}, 2));
		this._areaConsole.add(Box.createVerticalStrut(4));
		
		// Square burst items take ids 1 to 15; their sizes come from idToSquares.
		SquareBurstValue[] squareBurstItems = new SquareBurstValue[15];
		for (int i = 0; i < squareBurstItems.length; i++) {
			squareBurstItems[i] = new SquareBurstValue(i + 1);
		}
		this._comboSquareBurst = D20LF.Spcl.combo(squareBurstItems);
		this._areaConsole.add(D20LF.Pnl.stackRight(label("Square Burst"), 
					new JComponent[]{this._comboSquareBurst, LAF.Button.ok(new CreateSquareBurstAction())}, 2));
		this._areaConsole.add(Box.createVerticalStrut(4));
		
		// Square blast items take ids 3 to 17, and each id is used directly as the side length in
		// squares.
		SquareBlastValue[] squareBlastItems = new SquareBlastValue[15];
		for (int i = 0; i < squareBlastItems.length; i++) {
			squareBlastItems[i] = new SquareBlastValue(i + 3);
		}
		this._comboSquareBlast = D20LF.Spcl.combo(squareBlastItems);
		this._areaConsole.add(D20LF.Pnl.stackRight(label("Square Blast"), 
					new JComponent[]{this._comboSquareBlast, LAF.Button.ok(new CreateSquareBlastAction())}, 2));
		
		PanelFactory.fixWidth(this._comboBurst, 50);
		// matchSize runs after fixWidth, so the other four unit combos take on the burst combo's
		// fixed 50-pixel width.
		PanelFactory.matchSize(new JComponent[]{this._comboBurst, this._comboCone, this._comboBoxWidth, this._comboBoxHeight, this._comboLine});
		
		PanelFactory.fixWidth(this._comboSquareBurst, 150);
		PanelFactory.matchSize(new JComponent[]{this._comboSquareBurst, this._comboSquareBlast});
		
		// The combo models have to be filled here, before the default selections below, so that
		// the indices point at these items.
		refreshUnits();
		
		// Index 3 picks the fourth entry, so burst, line and cone each start at a value of 4.
		// Index 2 makes the box start at 3 by 3.
		this._comboBurst.setSelectedIndex(3);
		this._comboLine.setSelectedIndex(3);
		this._comboCone.setSelectedIndex(3);
		this._comboBoxWidth.setSelectedIndex(2);
		this._comboBoxHeight.setSelectedIndex(2);
		
		this._areaConsole.add(Box.createVerticalStrut(8));
		this._areaConsole.add(buildContent_ColorChooser());
		this._areaConsole.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));
		// Fixes the console column at 164 pixels, which holds the square combos' 150-pixel width
		// plus the 2-pixel padding on each side.
		PanelFactory.fixWidth(this._areaConsole, 164);
		return this._areaConsole;
	}
	
	protected JComponent buildContent_ColorChooser() {
		this._panelColor = new D20TintPanel();
		if(this._app.showTooltips())
			_panelColor.setToolTipText("Click here to change the color of the new template");
		
		updateColor();
		
		this._panelColor.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// Wires ChangeColorAction to the tint swatch through ButtonMimicAdapter; the hand cursor
		// set above hints that the swatch can be clicked.
		new ButtonMimicAdapter(this._panelColor, new ChangeColorAction());
		
		final JComboBox comboAlphas = D20LF.Spcl.combo(OPACITIES);
		comboAlphas.addActionListener(new ChangeAlphaAction());
		
		final JPanel area = PanelFactory.newClearPanel(new BorderLayout(4, 0));
		area.add(label("Color "), BorderLayout.WEST);
		area.add(this._panelColor, BorderLayout.CENTER);
		area.add(comboAlphas, BorderLayout.EAST);
		
		return area;
	}
	
	private JLabel label(String text) {
		return D20LF.L.labelCommon(text, SwingConstants.LEFT, 14);
	}
	
	private class CreateBurstAction extends AbstractAction {
		private static final String _name = "Burst";
		
		private CreateBurstAction() { super(_name); }

		@Override
		public void actionPerformed(ActionEvent ae) {
			MapTemplate template = new MapTemplate();
			template.setColor(D20LF.C.withAlpha(_color, _alpha));
			
			// The burst radius goes into the vector's x value with y left at 0. The name becomes
			// the rendered value followed by "Burst".
			ValueWithUnit radius = accessValue(_comboBurst);
			template.setVector(new Point(radius.getValueInSquares(), 0));
			
			template.setMode(0);
			template.setName(radius.getRenderedValue() + " " + _name);
			_instrument.assignMode(new TemplateMode_Burst(_instrument, template));
		}
	}

	private class CreateSquareBurstAction extends AbstractAction {
		private static final String _name = "Square Burst";
		
		private CreateSquareBurstAction() { super(_name); }

		@Override
		public void actionPerformed(ActionEvent ae) {
			MapTemplate template = new MapTemplate();
			template.setColor(D20LF.C.withAlpha(_color, _alpha));
			
			// The cast assumes an item is selected; every item in this combo is a SquareBurstValue
			// built at layout time.
			SquareBurstValue value = (SquareBurstValue) _comboSquareBurst.getSelectedItem();
			// A square burst of id n covers 2n+1 squares on each side. For example, id 2 gives a 5
			// by 5 box, drawn with the same box mode as plain boxes.
			int squares = value.idToSquares();
			template.setVector(new Point(squares, squares));
			
			template.setMode(3);
			template.setName(_name + ' ' + value._id);
			_instrument.assignMode(new TemplateMode_Box(_instrument, template));
		}
	}
	
	private class CreateSquareBlastAction extends AbstractAction {
		private static final String _name = "Square Blast";
		
		private CreateSquareBlastAction() { super(_name); }

		@Override
		public void actionPerformed(ActionEvent ae) {
			MapTemplate template = new MapTemplate();
			template.setColor(D20LF.C.withAlpha(_color, _alpha));
			
			SquareBlastValue value = (SquareBlastValue) _comboSquareBlast.getSelectedItem();
			// Unlike a square burst, a blast uses its id directly, so Blast 4 is a 4 by 4 box.
			int squares = value._id;
			template.setVector(new Point(squares, squares));
			
			template.setMode(3);
			template.setName(_name + ' ' + value._id);
			_instrument.assignMode(new TemplateMode_Box(_instrument, template));
		}
	}
	
	/**
	 * Precondition: the combo's items are ValueWithUnit, which holds only for the combos that
	 * refreshUnits fills.
	 */
	private ValueWithUnit accessValue(JComboBox combo) {
		return (ValueWithUnit) combo.getSelectedItem();
	}
	
	private class CreateBoxAction extends AbstractAction {
		private static final String _name = "Box";
		
		private CreateBoxAction() { super(_name); }

		@Override
		public void actionPerformed(ActionEvent ae) {
			MapTemplate template = new MapTemplate();
			template.setColor(D20LF.C.withAlpha(_color, _alpha));
			
			ValueWithUnit w = accessValue(_comboBoxWidth);
			ValueWithUnit h = accessValue(_comboBoxHeight);
			// Width goes to x and height to y. The name joins the two rendered values with "x", as
			// in a value of 3 by 3 followed by "Box".
			template.setVector(new Point(w.getValueInSquares(), h.getValueInSquares()));
			
			template.setMode(3);
			template.setName(w.getRenderedValue() + "x" + h.getRenderedValue() + " " + _name);
			
			_instrument.assignMode(new TemplateMode_Box(_instrument, template));
		}
	}
	
	private class CreateLineAction extends AbstractAction {
		private static final String _name = "Line";
		
		private CreateLineAction() { super(_name); }

		@Override
		public void actionPerformed(ActionEvent ae) {
			MapTemplate template = new MapTemplate();
			template.setColor(D20LF.C.withAlpha(_color, _alpha));
			
			ValueWithUnit length = accessValue(_comboLine);
			// Like a burst, the line length is stored in x with y set to 0; the orientation is
			// left to TemplateMode_Line.
			template.setVector(new Point(length.getValueInSquares(), 0));
			
			template.setMode(4);
			template.setName(length.getRenderedValue() + " " + _name);
			_instrument.assignMode(new TemplateMode_Line(_instrument, template));
		}
	}
	
	private class CreateConeAction extends AbstractAction {
		private static final String _name = "Cone";
		
		private CreateConeAction() { super(_name); }

		@Override
		public void actionPerformed(ActionEvent ae) {
			MapTemplate template = new MapTemplate();
			template.setColor(D20LF.C.withAlpha(_color, _alpha));
			
			ValueWithUnit radius = accessValue(_comboCone);
			template.setVector(new Point(radius.getValueInSquares(), 0));
			
			template.setMode(1);
			template.setName(radius.getRenderedValue() + " " + _name);
			_instrument.assignMode(new TemplateMode_Cone(_instrument, template));
		}
	}
	
	private void updateColor() {
		this._panelColor.assignColor(this._color, this._alpha);
	}

	private class ChangeAlphaAction extends AbstractAction {

		@Override
		public void actionPerformed(ActionEvent ae) {
			JComboBox comboAlphas = (JComboBox) ae.getSource();
			// The action reads the combo from the event source, since the combo is a local
			// variable inside buildContent_ColorChooser.
			int percentage = ((Integer) comboAlphas.getSelectedItem()).intValue();
			
			// Float division scales the percentage to an alpha in 0–255, and the cast truncates
			// it. So 25 becomes 63, 50 becomes 127, 75 becomes 191 and 100 becomes 255.
			_alpha = (int) (255 * percentage / 100f);
			updateColor();
		}
		
	}
	
	private class ChangeColorAction extends AbstractAction {

		@Override
		public void actionPerformed(ActionEvent ae) {
			final JColorChooser chooser = new JColorChooser(_color);
				
			// The dialog is modal, so setVisible blocks until it closes. The chooser's color is
			// read only when OK is pressed.
			final JDialog dialog = JColorChooser.createDialog(getView(), "Choose Template Color", true, chooser, new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent okEvent) {
					_color = chooser.getColor();
				}
			}, null);
			dialog.setVisible(true);
			
			// Runs once the dialog closes, whichever way it closed. After a cancel, _color is
			// unchanged, so the swatch is simply redrawn as before.
			updateColor();
		}
		
	}

	@Override
	public String getName() { return "Map Template"; }

	@Override
	public void reap() {
	}
	
	/**
	 * Rebuilds the list from scratch on each call. A null map leaves it empty, and nothing happens
	 * before buildContent_Initial has created the list area.
	 */
	public void updateTemplates(GenericMapModel map) {
		if(null == this._areaTemplates)
			return;
		
		this._areaTemplates.removeAll();
		
		if(null != map) {
			for(Iterator i = map.getTemplates().iterator(); i.hasNext(); ) {
				MapTemplate template = (MapTemplate) i.next();
				
				this._areaTemplates.add(new TemplateView(template));
				
				// A spacer goes between entries but not after the last one.
				if(i.hasNext())
					this._areaTemplates.add(Box.createVerticalStrut(2));
			}
		}

		// Layout is only redone when the console's view is valid, so a call made while the view is
		// not shown only refreshes the child components.
		if(isViewValid()) {
			JComponent view = getView();
			view.validate();
			view.repaint();
		}
	}

	private class TemplateView extends JComponent {
		private final MapTemplate _template;
		
		private TemplateView(MapTemplate template) {
			this._template = template;
			
			setLayout(new BorderLayout(4, 0));
			
			// Each entry shows a 16-pixel swatch of the template's color, then its name.
			D20TintPanel tint = new D20TintPanel(template.getColor());
			PanelFactory.fixWidth(tint, 16);
			add(tint, BorderLayout.WEST);
			
			add(label(this._template.getName()), BorderLayout.CENTER);
			
			// The delete button appears only for templates that the commands report as actionable;
			// other entries are shown without it.
			if(_commands.isActionable(this._template))
				add(LAF.Button.cancel(new DeleteAction()), BorderLayout.EAST);
		}
		
		private class DeleteAction extends AbstractAction {

			@Override
			public void actionPerformed(ActionEvent ae) {
				accessCommands().deleteTemplate(_template);
				
				// After the delete command runs, the list is rebuilt from the current map so that
				// the removed entry disappears.
				updateTemplates(_app.accessMapView().accessMap());
			}
			
		}
	}

	@Override
	public void activate() {
		// The list is refreshed before the instrument is installed. refreshUnits then rebuilds the
		// unit combos so that their labels match the app's current unit formatting.
		updateTemplates(this._app.accessMapView().accessMap());
		_app.accessMapConsoleView().assignInstrument(this._instrument);
		refreshUnits();
	}

	private class SquareBurstValue {
		private final int _id;
		
		private SquareBurstValue(int id) {
			this._id = id;
		}
		
		private int idToSquares() {
			return (2 * this._id) + 1;
		}
		
		public String toString() {
			StringBuilder txt = new StringBuilder("Burst ");
			
			final int squares = idToSquares();
			// The side in squares is formatted through the app. Burst 1 covers 3 squares, so its
			// label shows that formatted value on both sides of an x.
			final String units = _app.formatUnits(squares);
			txt.append(this._id).append(" (")
			   .append(units).append('x').append(units)
			   .append(')');
			
			return txt.toString();
		}
	}
	
	private class SquareBlastValue {
		private final int _id;
		
		private SquareBlastValue(int id) {
			this._id = id;
		}
		
		public String toString() {
			StringBuilder txt = new StringBuilder("Blast ");
			
			final String units = _app.formatUnits(this._id);
			txt.append(this._id).append(" (")
			   .append(units).append('x').append(units)
			   .append(')');
			
			return txt.toString();
		}
	}

	private void refreshUnits() {
		// Burst radii run from 1 to 16, while lines and cones offer 1 to 30 and boxes 1 to 20 on
		// each side.
		int[] burstRadii = { 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16 };
		refreshCombo(this._comboBurst, convertToUnits(burstRadii));

		ValueWithUnit[] lineItems = convertToUnits(30);
		refreshCombo(this._comboLine, lineItems);
		refreshCombo(this._comboCone, lineItems);
		
		ValueWithUnit[] squareItems = convertToUnits(20);
		refreshCombo(this._comboBoxWidth, squareItems);
		refreshCombo(this._comboBoxHeight, squareItems);
		
		this._areaConsole.validate();
		this._areaConsole.repaint();
	}
	
	private void refreshCombo(JComboBox combo, ValueWithUnit[] items) {
		// The prior selection is put back on the new model. With new ValueWithUnit instances,
		// whether it sticks depends on how those items compare as equal; if it does not, the combo
		// keeps the new model's default selection.
		Object prior = combo.getSelectedItem();
		combo.setModel(new DefaultComboBoxModel(items));
		if(null != prior)
			combo.setSelectedItem(prior);
		combo.invalidate();
	}
	
	private ValueWithUnit[] convertToUnits(int max) {
		// Builds items for the values 1 to max, each paired with the app's formatted text for that
		// value; a max of 0 returns an empty array.
		ValueWithUnit[] items = new ValueWithUnit[max];
		
		for (int i = 0; i < max; i++) {
			int value = i + 1;
			items[i] = new ValueWithUnit(value, this._app.formatUnits(value));
		}
		
		return items;
	}
	
	private ValueWithUnit[] convertToUnits(int[] values) {
		ValueWithUnit[] items = new ValueWithUnit[values.length];
		
		for (int i = 0; i < items.length; i++) {
			items[i] = new ValueWithUnit(values[i], this._app.formatUnits(values[i]));
		}
		
		return items;
	}
	
	@Override
	public void deactivate() {
		// Passes this console's instrument so the view can dismiss it, balancing the
		// assignInstrument call in activate.
		_app.accessMapConsoleView().dismissCurrentInstrument(_instrument);
	}

}
