/*
 * Provides a map mouse mode that highlights the cell under the cursor, places a target on left
 * release, and offers a right-click popup to cancel the target or pick its color from a fixed
 * palette. Mouse moves store the hovered cell and request an instrument repaint, and draw then
 * fills that cell. The chosen color is kept as one comma-separated red, green, blue, alpha
 * property in a file under the subclass's preference path. Subclasses supply that path and do the
 * actual placing and clearing of the target.
 */
package com.calsatro.d20.common.map.mouse;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.CanBeCancelled;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public abstract class GenericMapMouseAdapter_PlaceTarget extends GenericMapMouseAdapter_Cell implements CanBeCancelled {
	private static final int TONE_1 = 245;
	private static final int TONE_2 = 180;
	private static final int ALPHA_1 = 190;
	/**
	 * Thirteen standard colors, each given alpha ALPHA_1; loadColor accepts only a stored color
	 * equal to one of these, and each menu entry refers to one by index.
	 */
	private static final Color[] COLORS = new Color[]{
			alpha(Color.RED),
			alpha(Color.GREEN),
			alpha(Color.BLUE),
			alpha(Color.CYAN),
			alpha(Color.MAGENTA),
			alpha(Color.YELLOW),
			alpha(Color.ORANGE),
			alpha(Color.PINK),
			alpha(Color.WHITE),
			alpha(Color.LIGHT_GRAY),
			alpha(Color.GRAY),
			alpha(Color.DARK_GRAY),
			alpha(Color.BLACK)};

	private static final String PROP_COLOR = "colorTarget";

	private static Color alpha(Color color) {
		return new Color(
				color.getRed(),
				color.getGreen(),
				color.getBlue(),
				ALPHA_1);
	}

	/**
	 * The location of the mouse cursor within the map.
	 */
	private Point _mouserLocation;
	/**
	 * Set by a left release inside the map and cleared by signalCancel; it decides whether the
	 * popup's Cancel entry is enabled.
	 */
	private boolean _targetPlaced;
	private Color _colorTarget;

	public GenericMapMouseAdapter_PlaceTarget(GenericMapView mapView) {
		super(mapView);
		_mouserLocation = INACTIVE_LOCATION;
		_targetPlaced = false;
	}

	protected abstract String getPrefFilePath();

	private File getPrefFile() {
		// The prefix is joined to the file name with no separator added.
		return new File(getPrefFilePath() + "mouserTarget.prp");
	}

	/**
	 * A missing token, a non-number or an out-of-range component is logged and falls back to
	 * COLORS[0]; so does any parsed color outside the palette, e.g. "255,0,0,255" is opaque and
	 * fails, while "255,0,0,190" matches red.
	 */
	private void loadColor() {
		Properties props = new Properties();
		FileLibrary.loadProperties(props, getPrefFile());

		this._colorTarget = null;
		String color = props.getProperty(PROP_COLOR);
		if (color != null) {
			StringTokenizer sToke = new StringTokenizer(color, ",");

			try {
				this._colorTarget = new Color(
						Integer.parseInt(sToke.nextToken()),
						Integer.parseInt(sToke.nextToken()),
						Integer.parseInt(sToke.nextToken()),
						Integer.parseInt(sToke.nextToken()));
			} catch (Exception e) {
				LoggingManager.warn(GenericMapMouseAdapter_PlaceTarget.class, "Ignored pretending color " + color);
			}
		}
		if (this._colorTarget == null) {
			this._colorTarget = COLORS[0];
		}

		for (int i = 0; i < COLORS.length; i++) {
			if (COLORS[i].equals(this._colorTarget)) {
				return;
			}
		}
		this._colorTarget = COLORS[0];
	}

	/**
	 * The field changes even if writing fails, and the written Properties holds only this one key.
	 */
	private void saveColor(Color color) {
		this._colorTarget = color;

		Properties props = new Properties();
		props.put(PROP_COLOR,
				Integer.toString(_colorTarget.getRed()) + "," +
						Integer.toString(_colorTarget.getGreen()) + "," +
						Integer.toString(_colorTarget.getBlue()) + "," +
						Integer.toString(_colorTarget.getAlpha()));

		try {
			File file = getPrefFile();
			FileLibrary.storeProperties(props, file, file.getName());
		} catch (IOException ioe) {
			LoggingManager.warn(GenericMapMouseAdapter_PlaceTarget.class,
					"Failed to loadProperties()",
					ioe);
		}
	}

	/**
	 * Reads the file again on each call, so the stored value, not a cached field, decides the
	 * result; the caller gets a new Color instance.
	 */
	public Color accessColor() {
		loadColor();
		return new Color(
				_colorTarget.getRed(),
				_colorTarget.getGreen(),
				_colorTarget.getBlue(),
				_colorTarget.getAlpha());
	}

	// //////
	// Abstract Implementation
	// //////

	public String getName() {
		return "Target";
	}

	public final void signalCancel(String reason) {
		// The flag is cleared before clearTarget runs, so the popup shows Cancel disabled
		// afterwards.
		_targetPlaced = false;
		clearTarget();
	}

	public abstract void clearTarget();

	public abstract void placeTarget(Point location);

	// //////
	// Inherited Behaviour
	// //////
	protected void leftPressed(MouseEvent me, Point location) {
	}

	protected void rightPressed(MouseEvent me, Point location) {
	}

	protected void leftReleased(MouseEvent me, Point location) {
		// Identity check against the parent's marker for a point outside the map; the view
		// repaints either way.
		if (location != INACTIVE_LOCATION) {
			_targetPlaced = true;
			placeTarget(location);
		}

		_mapView.repaint();
	}

	protected void rightReleased(MouseEvent me, Point location) {
		new MouserMenu().showMenu(_mapView, me.getX(), me.getY());
	}

	protected void mouseMoved(MouseEvent me, Point location) {
		// May be INACTIVE_LOCATION, which draw skips.
		_mouserLocation = location;
		_mapView.repaint_Instrument();
	}

	protected void leftDragged(MouseEvent me, Point location) {
	}

	public void draw(Graphics2D g2, GenericMapView mapView) {
		if (_mouserLocation != INACTIVE_LOCATION) {
			// The hover highlight uses a look-and-feel color, not the saved target color.
			g2.setColor(D20LF.C.Map.cursorTarget());
			g2.fill(mapView.getCellBounds(_mouserLocation.x, _mouserLocation.y));
		}
	}

	private class MouserMenu extends GenericMouserMenu {
		private Action action_Cancel() {
			Action action = new AbstractAction("Cancel Target") {
				public void actionPerformed(ActionEvent ae) {
					signalCancel("Popup menu");
				}
			};

			if (!_targetPlaced) {
				action.setEnabled(false);
			}

			return action;
		}

		private class ChangeColorAction extends AbstractAction {
			private int _color;

			private ChangeColorAction(int color) {
				_color = color;

				// Swatch height is one sixteenth of the view height, at least 1 pixel; a 600-pixel
				// view gives 37.
				int h = Math.max(_mapView.getSize().height / 16, 1);

				Icon icon = new ImageIcon(JAdvImageFactory.newFilled(32, h, COLORS[color]));
				putValue(SMALL_ICON, icon);
			}

			public void actionPerformed(ActionEvent ae) {
				saveColor(COLORS[_color]);
			}
		}

		protected void populateMenu(JPopupMenu menu) {
			menu.add(D20LF.Mn.menuItem(action_Cancel()));

			menu.addSeparator();

			JMenu menuColors = D20LF.Mn.menu("Change Target Color");
			for (int i = 0; i < COLORS.length; i++) {
				menuColors.add(D20LF.Mn.menuItem(new ChangeColorAction(i)));
			}

			menu.add(menuColors);


			JMenuItem additionalItems[] = populateMenuWithAdditional();
			if (additionalItems != null) {
				// a null entry stands for a separator
				for (int i = 0; i < additionalItems.length; i++) {
					if (additionalItems[i] == null)
						menu.addSeparator();
					else
						menu.add(additionalItems[i]);
				}
			}

		}
	}

	/**
	 * Option to include additional items too, Default implementation returns nothing.
	 */
	protected JMenuItem[] populateMenuWithAdditional() {
		// Returning null leaves the popup with only the cancel and color entries.
		return null;
	}
}
