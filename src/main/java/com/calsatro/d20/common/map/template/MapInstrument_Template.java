/*
 * Routes mouse input and drawing to whichever template mode is current, starting in a pickup mode.
 * On release, pickup finds a covering template the commands allow to be acted on, switches to a
 * placement mode built for its shape, and removes it from the map's list; placement modes such as
 * the burst mode recreate it through the commands and call cancel, which returns to pickup. Each
 * input and draw handler does nothing while no map is open. The class also builds a show/hide and
 * delete popup for a template and carries a silent-placing flag that placement modes pass to
 * template creation.
 */
package com.calsatro.d20.common.map.template;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_MapTemplate;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Abstract;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Message;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.dm.DM;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

public class MapInstrument_Template extends MapInstrument_Default {
	private final AbstractApp _app;
	private final MapTemplateCommands _commands;
	/**
	 * Kept as a single instance so cancel can tell pickup apart from a placement mode by identity.
	 */
	private final TemplateMode_Pickup _modePickup;

	private MapInstrumentDropBar_Message _dropBar;
	private TemplateMode_Abstract _mode;
	private boolean silentPlacing;

	public MapInstrument_Template(final AbstractApp app, final MapTemplateCommands commands) {
		super(app.accessMapView());
		this._app = app;
		this._commands = commands;

		this._modePickup = new TemplateMode_Pickup();
		this._mode = this._modePickup;
		// The main view can be absent, so ping state is only switched off when it exists.
		if (this._app.accessMainView() != null)
			this._app.accessMainView().accessTopRight().setPingState(false);
	}

	@Override
	public String getName() {
		return "Template";
	}

	public MapTemplateCommands accessCommands() {
		return this._commands;
	}

	public void assignMode(final TemplateMode_Abstract mode) {
		final GenericMapView mapView = accessMapView();
		// Makes this instrument the map console's active one before the mode changes, then
		// refreshes so the new mode's preview is drawn.
		mapView.accessApp().accessMapConsoleView().assignInstrument(this);
		this._mode = mode;
		mapView.refresh();
	}

	@Override
	public boolean cancel() {
		// Returns true when already in pickup, with only a refresh, and false when a placement
		// mode was dropped in favour of pickup.
		if (this._mode == this._modePickup) {
			accessMapView().refresh();
			return true;
		} else {
			this._mode = this._modePickup;
			accessMapView().refresh();
			return false;
		}
	}

	@Override
	public MapInstrumentDropBar_Abstract buildDropBar() {
		// The stored bar is what updateDropBar writes to, so this must run before updateDropBar.
		this._dropBar = new MapInstrumentDropBar_Message(this, true);
		return this._dropBar;
	}

	private boolean isMapPresent() {
		return this._app.accessMapView().accessMap() != null;
	}

	@Override
	protected void leftPressedLogic(final MouseEvent me) {
		if (isMapPresent())
			this._mode.pressed(me);
	}

	@Override
	protected void leftReleasedLogic(final MouseEvent me) {
		if (isMapPresent())
			this._mode.released(me);
	}

	@Override
	protected void mouseMovedLogic(final MouseEvent me) {
		if (isMapPresent())
			this._mode.moved(me);
	}

	@Override
	protected void mouseDraggedLogic(final MouseEvent me) {
		if (isMapPresent())
			this._mode.dragged(me);
	}

	@Override
	public void draw(final Graphics2D g2, final GenericMapView mapView) {
		if (isMapPresent())
			this._mode.draw(g2, mapView);
	}

	@Override
	public void updateDropBar() {
		// With a map open the text comes from the current mode, so it changes whenever assignMode
		// or cancel swaps modes.
		if (isMapPresent())
			this._dropBar.assignMessage(this._mode.formatDropBarMessage());
		else
			this._dropBar.assignMessage("A map must be open to use templates");
	}

	/**
	 * The idle mode: only a mouse release does anything, turning the clicked template back into an
	 * editable placement mode.
	 */
	private class TemplateMode_Pickup extends TemplateMode_Abstract {

		private TemplateMode_Pickup() {
			super(MapInstrument_Template.this);
		}

		@Override
		public String formatDropBarMessage() {
			return "Click to pick up an existing template";
		}

		@Override
		public void pressed(final MouseEvent me) {
			// nothing
		}

		@Override
		public void released(final MouseEvent me) {
			// A null location makes the release do nothing.
			final Point2D location = accessMapView().resolveMapLocationFromPixelLocation(me.getPoint());

			if (location != null) {
				final List templates = accessMapView().accessMap().getTemplates();
				// An explicit iterator allows the picked-up template to be removed during the
				// scan. Covering templates are visited until one is picked up, and locked ones
				// just produce a message.
				for (final Iterator i = templates.iterator(); i.hasNext(); ) {
					final MapTemplate template = (MapTemplate) i.next();
					if (template.isCellCovered(location)) {
						if (MapInstrument_Template.this.accessCommands().isActionable(template)) {
							// True means a placement mode for this template is now current, so it
							// is removed from the map's list and the scan stops after the first
							// pickup.
							final boolean delete = peek(template);
							if (delete) {
								i.remove();
								// Pushes the map to the template console so its list reflects the
								// removal.
								refreshConsole();
								break;
							}
						} else
							MapInstrument_Template.this._app.displaySystemMessage("This template is locked.");
					}
				}
			}
		}

		private boolean peek(final MapTemplate template) {
			// Only burst, cone, box and line can be picked up. Any other mode returns false, so that
			// template stays on the map.
			final int mode = template.getMode();
			if (mode == MapTemplate.Modes.BURST)
				pickUp(new TemplateMode_Burst(MapInstrument_Template.this, template));
			else if (mode == MapTemplate.Modes.BOX)
				pickUp(new TemplateMode_Box(MapInstrument_Template.this, template));
			else if (mode == MapTemplate.Modes.LINE)
				pickUp(new TemplateMode_Line(MapInstrument_Template.this, template));
			else if (mode == MapTemplate.Modes.CONE)
				pickUp(new TemplateMode_Cone(MapInstrument_Template.this, template));
			else
				return false;

			return true;
		}

		private void pickUp(final TemplateMode_Abstract mode) {
			MapInstrument_Template.this.assignMode(mode);
		}

		private void refreshConsole() {
			// The console is looked up by class under the Game Tools menu on each call.
			final Console_MapTemplate console = MapInstrument_Template.this._app.accessMenu()
					.accessTools("Game Tools").accessConsole(Console_MapTemplate.class);
			console.updateTemplates(accessMapView().accessMap());
		}

		/**
		 * Pickup shows no preview, so movement, dragging and drawing are ignored.
		 */
		@Override
		public void moved(MouseEvent me) {
		}

		@Override
		public void dragged(MouseEvent me) {
		}

		@Override
		public void draw(Graphics2D g2, GenericMapView mapView) {
		}

	}

	/**
	 * Returns the first template in the map's list order whose cells cover the point, or null when
	 * none do.
	 */
	public static MapTemplate findTemplateInCells(Point point, GenericMapView genericMapView) {
		List<MapTemplate> templates = genericMapView.accessMap().getTemplates();
		return templates.stream().filter(template -> template.isCellCovered(point)).findFirst().orElse(null);
	}

	public JPopupMenu buildPopupMenu(MapTemplate template, GenericMapView genericMapView) {
		// The local action classes capture the template and map view passed here, so each menu
		// acts on one template.
		final JPopupMenu menu = D20LF.Mn.popup();

		class VisibleAction extends AbstractAction {
			VisibleAction() {
				// The label is fixed when the menu is built, reflecting visibility at that moment.
				super(template.isVisible() ? "Hide" : "Show");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				template.setVisible(!template.isVisible());

				// Only a DM application broadcasts the map after the change.
				if(_app instanceof DM) {
					((DM) _app).broadcastMap(true, false);
				}

				accessMapView().repaint();
			}
		}
		menu.add(D20LF.Mn.menuItem(new VisibleAction()));

		menu.addSeparator();

		class DeleteAction extends AbstractAction {
			DeleteAction() {
				super("Delete");
			}

			@Override
			public void actionPerformed(final ActionEvent e) {
				// Deletion goes through the application's template commands rather than removing
				// from the list directly.
				genericMapView.accessApp().getTemplateCommands().deleteTemplate(template);
				accessMapView().repaint();
			}
		}
		menu.add(D20LF.Mn.menuItem(new DeleteAction()));

		return menu;
	}

	public boolean isSilentPlacing() {
		// Read by placement modes when they create a template through the commands.
		return silentPlacing;
	}

	public void setSilentPlacing(boolean silentPlacing) {
		this.silentPlacing = silentPlacing;
	}
}
