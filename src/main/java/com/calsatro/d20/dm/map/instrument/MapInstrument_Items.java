/*
 * Lets the DM move, copy and delete items on the map with the mouse, and set their visibility from
 * a right-click menu. A left press records the item under the cursor. Dragging then either moves
 * that item or, with Alt held, deletes items in the cells the cursor crosses. Releasing with Ctrl
 * copies the item to the release cell. The _itemChanged flag collects edits across one left
 * gesture, so the game and map are broadcast once, on release. A right press records an item for
 * the popup, and draw marks every item that is visible on screen.
 */
package com.calsatro.d20.dm.map.instrument;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Abstract;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Message;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.common.target.MobSelectionModel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.d20.dm.item.Console_ItemLibrary;
import com.calsatro.d20.dm.map.DMMapModel;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class MapInstrument_Items extends MapInstrument_Default {
	private final DM _dm;
	private final Console_ItemLibrary _console;

	private ItemInPlay _itemUnderLeftClick;
	private ItemInPlay _itemUnderRightClick;

	private final MobSelectionModel _selected;

	/**
	 * Set by dragItem, bulldoze and a Ctrl copy. leftReleasedLogic reads it to decide whether to
	 * broadcast, then clears it.
	 */
	private boolean _itemChanged;

	public MapInstrument_Items(DM dm, Console_ItemLibrary console) {
		super(dm.accessMapView());
		_dm = dm;
		_console = console;

		_selected = new MobSelectionModel();
	}

	@Override
	public String getName() {
		return "Items";
	}

	@Override
	public boolean cancel() {
		return true;
	}

	@Override
	public Console_Abstract accessLinkedConsole() {
		return _console;
	}

	@Override
	protected void leftPressedLogic(MouseEvent me) {
		// Each new left press starts with no recorded change, so the release only broadcasts edits
		// made in this gesture.
		_itemChanged = false;

		Point location = resolveLocation_Cell(me, false);
		if (location != null) {
			_itemUnderLeftClick = (ItemInPlay) accessMapView().accessMap().getItem(location);
		}
	}

	@Override
	protected void leftReleasedLogic(MouseEvent me) {
		GenericMapView mapView = accessMapView();

		if (_itemUnderLeftClick != null) {
			if (me.isControlDown()) {
				Point location = resolveLocation_Cell(me, false);

				// A copy is added only when the release cell differs from the source item's
				// location. For example, an item at (3,4) released on (3,4) is not copied, but the
				// view still repaints.
				if (location != null && !location.equals(_itemUnderLeftClick.getLocation())) {

					ItemInPlay item = _itemUnderLeftClick.makeCopy();
					((DMMapModel) mapView.accessMap()).addItem(item, location);
					_itemChanged = true;
				}

				mapView.repaint();
			}
		}

		if (_itemChanged) {
			_dm.broadcastGameAndMap();
		}

		// Clearing the held item means a later drag that starts on empty floor cannot move an item
		// from an earlier press.
		_itemUnderLeftClick = null;
		_itemChanged = false;
	}

	@Override
	protected void mouseMovedLogic(MouseEvent me) {
		accessMapView().repaint_Instrument();
	}

	@Override
	protected void mouseDraggedLogic(MouseEvent me) {
		Point location = resolveLocation_Cell(me, false);

		boolean alt = me.isAltDown();

		// With an item held and no modifier, the drag moves it. Alt wins over Ctrl and deletes
		// items. Ctrl alone does nothing while dragging, because the copy happens on release. With
		// no item held, only Alt acts.
		if (_itemUnderLeftClick != null && location != null) {
			if (!me.isControlDown() && !alt) {
				dragItem(location);
			} else if (alt) {
				bulldoze(location);
			}
		} else if (alt && location != null) {
			bulldoze(location);
		}
	}

	/**
	 * Moves the held item to the cell under the cursor. With origin (2,5) and cursor cell (4,5),
	 * delta is (2,0): the origin point is translated to (4,5) and assigned as the item's location.
	 * A zero delta skips all work, so moving inside one cell does not recompute shadows or
	 * repaint.
	 */
	private void dragItem(Point location) {
		GenericMapView mapView = accessMapView();

		final Point origin = _itemUnderLeftClick.getLocation();
		final Point destination = location;

		Point delta = new Point(destination.x - origin.x, destination.y - origin.y);
		if (delta.x != 0 || delta.y != 0) {
			origin.translate(delta.x, delta.y);

			mapView.assignMobLocation(_itemUnderLeftClick, destination);
			mapView.computeShadows();

			_itemChanged = true;

			mapView.repaintFloor();
		}
	}

	/**
	 * Every item whose footprint contains the cell is removed through the iterator, so stacked
	 * items all go in one pass. The view repaints even when nothing matched.
	 */
	private void bulldoze(Point location) {
		GenericMapView mapView = accessMapView();
		DMMapModel map = (DMMapModel) mapView.accessMap();

		Iterator i = map.getItems().iterator();
		while (i.hasNext()) {
			ItemInPlay item = (ItemInPlay) i.next();

			if (item.getFootprint().contains(location)) {
				i.remove();
				_itemChanged = true;
			}
		}

		mapView.repaint();
	}

	@Override
	protected void rightPressedLogic(MouseEvent me) {
		Point location = resolveLocation_Cell(me, false);

		_itemUnderRightClick = (ItemInPlay) accessMapView().accessMap().getItem(location);
	}

	@Override
	protected void rightReleasedLogic(MouseEvent me) {
		_itemUnderRightClick = null;
	}

	/**
	 * If the right-clicked item is part of the selection, the menu acts on all selected map items.
	 * Otherwise it acts on that item alone.
	 */
	@Override
	protected void launchPopup(MouseEvent me) {
		if (_itemUnderRightClick != null) {
			JPopupMenu menu = D20LF.Mn.popup();

			List items;
			if (_selected.isSelected(_itemUnderRightClick)) {
				items = _selected.accessSelectedItems(accessMapView().accessMap().getItems());
			} else {
				items = Collections.singletonList(_itemUnderRightClick);
			}

			AbstractAction actions[] = new AbstractAction[]{new ItemCommandAction_Visible(items), new ItemCommandAction_Invisible(items),
					new ItemCommandAction_Dynamic(items)};

			JMenu menuViz = D20LF.Mn.menu("Visiblity");
			for (int i = 0; i < actions.length; i++) {
				menuViz.add(D20LF.Mn.menuItem(actions[i]));
			}
			menu.add(menuViz);

			menu.addSeparator();

			menu.add(D20LF.Mn.menuItem(new ItemCommandAction_Destroy(items)));

			// The menu opens at the top-right corner of the clicked cell's screen rectangle, at x
			// = bounds.x + bounds.width.
			Point location = resolveLocation_Cell(me, true);
			GenericMapView mapView = accessMapView();
			Rectangle bounds = mapView.getFootprintBounds(new Rectangle(location.x, location.y, 1, 1));
			menu.show(mapView, bounds.x + bounds.width, bounds.y);
		}
	}

	/**
	 * An item gets a target marker only when its footprint's screen bounds overlap the view's area
	 * from (0,0) to its size, so off-screen items are skipped.
	 */
	@Override
	public void draw(Graphics2D g2, GenericMapView mapView) {
		Dimension size = mapView.getSize();
		Iterator i = mapView.accessMap().getItems().iterator();
		while (i.hasNext()) {
			ItemInPlay item = (ItemInPlay) i.next();

			Rectangle itemBounds = mapView.getFootprintBounds(item.getFootprint());

			if (itemBounds.intersects(0, 0, size.width, size.height)) {
				D20ImageEffects.drawTarget(g2, mapView, item.getLocation());
			}
		}
	}

	@Override
	public void drawNotOver(Graphics2D g2, GenericMapView mapView) {
		// The same markers are drawn whether or not this case applies.
		draw(g2, mapView);
	}

	@Override
	public MapInstrumentDropBar_Abstract buildDropBar() {
		MapInstrumentDropBar_Message dropBar = new MapInstrumentDropBar_Message(this, true);
		dropBar.assignMessage("Drag = move items; Ctrl = dupe; Alt = destroy");
		return dropBar;
	}

	/**
	 * The item list is fixed when the menu is built. The action applies doAction_Item to each
	 * item, then repaints and broadcasts once for the whole batch.
	 */
	private abstract class ItemCommandAction_Selected extends AbstractAction {
		private final List _items;

		private ItemCommandAction_Selected(String name, List items) {
			super(name);
			_items = items;
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			GenericMapView mapView = MapInstrument_Items.this.accessMapView();

			Iterator i = _items.iterator();
			while (i.hasNext()) {
				ItemInPlay item = (ItemInPlay) i.next();

				doAction_Item(item);
			}

			mapView.repaint();

			MapInstrument_Items.this._dm.broadcastGameAndMap();
		}

		protected abstract void doAction_Item(ItemInPlay item);
	}

	private class ItemCommandAction_Destroy extends ItemCommandAction_Selected {
		private ItemCommandAction_Destroy(List items) {
			super("Destroy", items);
		}

		@Override
		protected void doAction_Item(ItemInPlay item) {
			GenericMapView mapView = MapInstrument_Items.this.accessMapView();
			DMMapModel map = (DMMapModel) mapView.accessMap();
			// The item is removed through the map model, not through the list being iterated, so
			// the action's own list stays unchanged during the loop.
			map.removeItem(item);
		}
	}

	private class ItemCommandAction_Invisible extends ItemCommandAction_Selected {
		private ItemCommandAction_Invisible(List items) {
			super("Invisible", items);
		}

		@Override
		protected void doAction_Item(ItemInPlay item) {
			// The action labelled Invisible assigns MASK_ALL, while Visible assigns MASK_NONE and
			// Dynamic assigns MASK_FOW.
			item.setVisibilityMask(DM.MASK_ALL);
		}
	}

	private class ItemCommandAction_Visible extends ItemCommandAction_Selected {
		private ItemCommandAction_Visible(List items) {
			super("Visible", items);
		}

		@Override
		protected void doAction_Item(ItemInPlay item) {
			item.setVisibilityMask(DM.MASK_NONE);
		}
	}

	private class ItemCommandAction_Dynamic extends ItemCommandAction_Selected {
		private ItemCommandAction_Dynamic(List items) {
			super("Dynamic", items);
			putValue(SHORT_DESCRIPTION, "Control visiblity by Fog of War");
		}

		@Override
		protected void doAction_Item(ItemInPlay item) {
			item.setVisibilityMask(DM.MASK_FOW);
		}
	}
}
