/*
 * Map tool for placing, selecting, moving, resizing, rotating, restacking, hiding and deleting
 * image tiles held in the map's AutoScalingImage bundle. It works with a Console_ImageScaler that
 * holds the chosen image and the tile table. A left press either grabs the tile under the cursor
 * for dragging or places a new tile built from the console's chosen image. A right release opens a
 * tile popup menu. Key triggers bound at construction and popup actions lead to the same private
 * operations, which act on the right-clicked tile when there is one and otherwise on the console's
 * table selection; after each change the map is redrawn and the table refreshed or reselected.
 */
package com.calsatro.d20.dm.map.instrument;

import com.calsatro.d20.common.CommonKeyboardShortcuts;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.KeyTriggerBinder;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Rotate;
import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.calsatro.d20.common.lf.ChooseDimensionWRP;
import com.calsatro.d20.common.mac.MacHandler;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Abstract;
import com.calsatro.d20.common.map.instrument.MapInstrumentDropBar_Message;
import com.calsatro.d20.common.map.instrument.MapInstrument_Default;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.common.map.scaling.AutoScalingImageBundle;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapeditor.Console_ImageScaler;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.ToggleMapInstrumentArea;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class MapInstrument_ImageScaler extends MapInstrument_Default {
	
	private final DM _dm;
	private final Console_ImageScaler _console;

	/**
	 * Cell under the cursor from the last mouse move, or null when resolveLocation_Cell found no
	 * cell; it is the top-left of the placement preview drawn in draw and of the rectangle built
	 * by footprint.
	 */
	private Point _locationReticle;

	/**
	 * Bindings mix three forms that AbstractKeyTrigger accepts: KeyStroke values built by
	 * CommonKeyboardShortcuts, bare key codes for Home, Page Down and End, and characters. Plain
	 * arrows move the tile one cell, and Ctrl with an arrow changes its size by one cell: Up and
	 * Left shrink it, Down and Right grow it.
	 */
	interface HotKeys {

		public static final KeyStroke
			ROTATECCW90 = CommonKeyboardShortcuts.normal(KeyEvent.VK_OPEN_BRACKET)
			,ROTATECW90 = CommonKeyboardShortcuts.normal(KeyEvent.VK_CLOSE_BRACKET)
			,BRINGFORWARDONCE = CommonKeyboardShortcuts.normal(KeyEvent.VK_PAGE_UP);
		public static final int
			BRINGTOFRONT = KeyEvent.VK_HOME
			,SENDBACKONCE=KeyEvent.VK_PAGE_DOWN
			,SENDTOBACK= KeyEvent.VK_END;
		public static final KeyStroke
			NIXASI = CommonKeyboardShortcuts.normal(KeyEvent.VK_DELETE);
		public static final char
			RESIZE = 'R'
			,DUPLICATE = 'C';
		public static final KeyStroke ROTATEDEFAULTORIENTATION = CommonKeyboardShortcuts.normal(KeyEvent.VK_BACK_SLASH); 
		public static final char HIDEREVEAL = 'V';

		public static final KeyStroke
			MOVE_UP = CommonKeyboardShortcuts.normal(KeyEvent.VK_UP)
			,MOVE_DOWN = CommonKeyboardShortcuts.normal(KeyEvent.VK_DOWN)
			,MOVE_LEFT = CommonKeyboardShortcuts.normal(KeyEvent.VK_LEFT)
			,MOVE_RIGHT = CommonKeyboardShortcuts.normal(KeyEvent.VK_RIGHT);
		
		public static final KeyStroke
			HEIGHT_LESS = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_UP)
			,HEIGHT_MORE = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_DOWN)
			,WIDTH_LESS = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_LEFT)
			,WIDTH_MORE = CommonKeyboardShortcuts.onCtrl(KeyEvent.VK_RIGHT);
		
	}

	/** Tile tracked for rotation, movement and scaling; the recipient of hotkeys and of the right-click menu. */
	private AutoScalingImage _currentlySelectedBundleASI = null;
	
	/**
	 * The tile under the cursor at left press, moved by dragging. It is null when the press hit no
	 * tile or was a Ctrl-press.
	 */
	private AutoScalingImage _dragBundleASI = null;
	
	/**
	 * Set by any drag and cleared on left release, or consumed by the next right release, so a
	 * right-button drag ends without opening the tile menu.
	 */
	private boolean _mouseDragged = false;
	
	public MapInstrument_ImageScaler(DM dm, Console_ImageScaler console) {
		super(dm.accessMapView());
		_dm = dm;
		_console = console;
		
		// The binder must exist before registerKeyTriggers runs, since every trigger is added to
		// it there.
		_binderKeyTriggers = new KeyTriggerBinder();
		registerKeyTriggers();
		
		// The cursor offset starts at 0,0 and is rewritten by every left press that goes through
		// leftPressed_Select.
		_cursorOffet = new Point();
	}
	private final KeyTriggerBinder _binderKeyTriggers;
	private final Point _cursorOffet;
	public KeyTriggerBinder getBinderKeyTriggers() { return _binderKeyTriggers; }

	/**
	 * Moves the target tile by its fixed one-cell vector through translate.
	 */
	private final class TranslateTrigger extends AbstractKeyTrigger {
		private final Point _vector;
		private TranslateTrigger(KeyStroke hotKey, Point vector) {
			super(hotKey);
			_vector = vector;
		}

		@Override
		protected void trigger() {
			translate(_vector);
		}
	}
	
	/**
	 * Grows or shrinks the target tile by its one-cell vector through resize(Point), which changes
	 * only width and height and leaves the top-left corner in place.
	 */
	private final class NudgeSizeTrigger extends AbstractKeyTrigger {
		private final Point _vector;
		private NudgeSizeTrigger(KeyStroke hotKey, Point vector) {
			super(hotKey);
			_vector = vector;
		}
	
		@Override
		protected void trigger() {
			resize(_vector);
		}
	}
	
	/**
	 * Each of the remaining trigger classes forwards one hotkey to the matching tile operation,
	 * which acts on the right-clicked tile or, failing that, on the console's table selection.
	 */
	private class RotateCCW90Trigger extends AbstractKeyTrigger {
		private RotateCCW90Trigger() {
			super(HotKeys.ROTATECCW90);
		}
	
		@Override
		protected void trigger() {
			rotateCCW90();
		}
	}
	
	private class RotateCW90Trigger extends AbstractKeyTrigger {
		private RotateCW90Trigger() {
			super(HotKeys.ROTATECW90);
		}
	
		@Override
		protected void trigger() {
			rotateCW90();
		}
	}
	
	private class BringForwardOnceTrigger extends AbstractKeyTrigger {
		private BringForwardOnceTrigger() {
			super(HotKeys.BRINGFORWARDONCE);
		}
	
		@Override
		protected void trigger() {
			bringForwardOnce();
		}
	}
	
	private class BringToFrontTrigger extends AbstractKeyTrigger {
		private BringToFrontTrigger() {
			super(HotKeys.BRINGTOFRONT);
		}
		
		@Override
		protected void trigger() {
			bringToFront();
		}
	}
	
	private class SendBackOnceTrigger extends AbstractKeyTrigger {
		private SendBackOnceTrigger() {
			super(HotKeys.SENDBACKONCE);
		}
	
		@Override
		protected void trigger() {
			sendBackOnce();
		}
	}
	
	private class SendToBackTrigger extends AbstractKeyTrigger {
		private SendToBackTrigger() {
			super(HotKeys.SENDTOBACK);
		}
	
		@Override
		protected void trigger() {
			sendToBack();
		}
	}
	
	private class NixASITrigger extends AbstractKeyTrigger {
		private NixASITrigger() {
			super(HotKeys.NIXASI);
		}
	
		@Override
		protected void trigger() {
			delete();
		}
	}
	
	/**
	 * Bound to the R key code; it opens the tile size dialog through resize().
	 */
	private class ResizeTrigger extends AbstractKeyTrigger {
		private ResizeTrigger() {
			super(KeyEvent.VK_R);
		}
		
		@Override
		protected void trigger() {
			resize();
		}
	}
	
	private class DuplicateTrigger extends AbstractKeyTrigger {
		private DuplicateTrigger() {
			super(HotKeys.DUPLICATE);
		}
		
		@Override
		protected void trigger() {
			duplicate();
		}
	}
	
	private class RotateDefaultOrientationTrigger extends AbstractKeyTrigger {
		private RotateDefaultOrientationTrigger() {
			super(HotKeys.ROTATEDEFAULTORIENTATION);
		}
		
		@Override
		protected void trigger() {
			rotateDefaultOrientation();
		}
	}
	
	private class HideRevealTrigger extends AbstractKeyTrigger {
		private HideRevealTrigger() {
			super(HotKeys.HIDEREVEAL);
		}
		
		@Override
		protected void trigger() {
			hideReveal();
		}
	}
	
	/**
	 * Vectors are in cells with y growing downward, so MOVE_UP uses 0,-1 and HEIGHT_LESS removes
	 * one row.
	 */
	private void registerKeyTriggers() {
		
		_binderKeyTriggers.addTrigger(new TranslateTrigger(HotKeys.MOVE_UP, new Point(0, -1)));
		_binderKeyTriggers.addTrigger(new TranslateTrigger(HotKeys.MOVE_DOWN, new Point(0, 1)));
		_binderKeyTriggers.addTrigger(new TranslateTrigger(HotKeys.MOVE_LEFT, new Point(-1, 0)));
		_binderKeyTriggers.addTrigger(new TranslateTrigger(HotKeys.MOVE_RIGHT, new Point(1, 0)));
		_binderKeyTriggers.addTrigger(new NudgeSizeTrigger(HotKeys.HEIGHT_LESS,new Point(0,-1)));
		_binderKeyTriggers.addTrigger(new NudgeSizeTrigger(HotKeys.HEIGHT_MORE,new Point(0,1)));
		_binderKeyTriggers.addTrigger(new NudgeSizeTrigger(HotKeys.WIDTH_LESS,new Point(-1,0)));
		_binderKeyTriggers.addTrigger(new NudgeSizeTrigger(HotKeys.WIDTH_MORE,new Point(1,0)));		
		_binderKeyTriggers.addTrigger(new RotateCCW90Trigger());
		_binderKeyTriggers.addTrigger(new RotateCW90Trigger());
		_binderKeyTriggers.addTrigger(new BringForwardOnceTrigger());
		_binderKeyTriggers.addTrigger(new BringToFrontTrigger());
		_binderKeyTriggers.addTrigger(new SendBackOnceTrigger());
		_binderKeyTriggers.addTrigger(new SendToBackTrigger());
		_binderKeyTriggers.addTrigger(new NixASITrigger());
		_binderKeyTriggers.addTrigger(new ResizeTrigger());
		_binderKeyTriggers.addTrigger(new DuplicateTrigger());
		_binderKeyTriggers.addTrigger(new RotateDefaultOrientationTrigger());
		_binderKeyTriggers.addTrigger(new HideRevealTrigger());

	}	
	
	/**
	 * Returns true when the binder matched the event to a trigger, telling the caller that this
	 * tool handled the key.
	 */
	public boolean interceptKeystroke(KeyEvent ke) {
	
		AbstractKeyTrigger akt = _binderKeyTriggers.dispatch(ke, true);
		
		return akt != null;
		
	}
	
	/**
	 * Marks the buffer dirty and refreshes the map so the outlines and the placement preview go
	 * away, tells the console the tool was cancelled and unselects the toggle. The toggle must
	 * already have been supplied through pokeExternallyBoundToggle. The method always returns
	 * true.
	 */
	public boolean cancel() {
		
		GenericMapView mapView = accessMapView();
		
		mapView.makeBufferDirty();
		mapView.refresh();
		
		this._console.reactToInstrumentCancel();
		this._externallyBoundToggle.pokeSelected(false);
		return true;
	}
	
	@Override
	public Console_Abstract accessLinkedConsole() {
		return _console;
	}
	
	/**
	 * A press that resolves to no cell returns at once. With Ctrl held nothing is grabbed, and a
	 * new tile is placed whenever the console has an image chosen, even on top of existing tiles.
	 * Without Ctrl, a tile under the cell is selected and its grab offset recorded; an empty cell
	 * gets a new tile only if an image is chosen.
	 */
	protected void leftPressedLogic( MouseEvent me ) {
		Point location = this.resolveLocation_Cell(me, false);
		if( location == null )
			return;
		
		GenericMapView mapView = accessMapView();
		
		AutoScalingImageBundle asib =
			( (DMMapModel) mapView.accessMap() ).accessBundle_AutoScalingImage();
		
		// Fetched before the Ctrl check so the non-Ctrl branch can pass it to leftPressed_Select;
		// the Ctrl branch discards it.
		_dragBundleASI = asib.selectASI(location);
		
		if( me.isControlDown()) {
			_dragBundleASI = null;
			if( _console.hasSelection()) {
				leftPressed_Place( _console.buildNewASIFromSelectedImage(location) );
			}
		}else{
			if( asib.isAnyASIUnderMouse(location) ) {
				leftPressed_Select(location, _dragBundleASI);
			} else if( _console.hasSelection() ) {
				leftPressed_Place( _console.buildNewASIFromSelectedImage(location) );
			}
		}
		
	}
	
	/**
	 * Ends a left gesture. Clearing the right-clicked tile makes later hotkeys fall back to the
	 * console's table selection, and dropping _pickedMobs makes the next sticky drag pick its
	 * creatures again.
	 */
	protected void leftReleasedLogic( MouseEvent me ) {
		_currentlySelectedBundleASI = null;
		_dragBundleASI = null;
		_mouseDragged = false;
		this._pickedMobs = null;
		
		super.leftReleasedLogic(me);
	}
	
	/**
	 * The new tile keeps the location the console gave it but takes its size from footprint,
	 * measured with the main view as image observer. After it is added to the bundle, the table is
	 * refreshed and pointed at it, and the whole buffer is redrawn.
	 */
	private void leftPressed_Place(AutoScalingImage asi) {
		Rectangle footprint = footprint(_dm.accessMainView());
		asi.setFootprint(new Rectangle(asi.getLocation(), footprint.getSize()));
		
		GenericMapView mapView = accessMapView();
		
		((DMMapModel) mapView.accessMap()).accessBundle_AutoScalingImage().addASI(asi);
		
		_console.refreshTable();
		_console.selectFromMapToTable(asi);
		
		mapView.makeBufferDirty();
		mapView.repaint();
	}
	
	/**
	 * Selects the ASI where one exists and records the cursor offset into it. Without an ASI the offset is
	 * irrelevant, so it becomes 0,0. Selection goes through the table.
	 */
	protected void leftPressed_Select(Point location, AutoScalingImage asi) {
		if( asi != null) {
			forceSelect(asi);
			
			Rectangle footprint = asi.getFootprint();
				// Example: grabbing a tile whose top-left is 4,6 at cell 5,8 gives offset 1,2, so
				// during the drag that cell stays under the cursor instead of the corner snapping
				// to it.
				_cursorOffet.x = location.x - footprint.x;
				_cursorOffet.y = location.y - footprint.y;
		} else {
			_cursorOffet.x = 0;
			_cursorOffet.y = 0;
		}
	}
	
	/**
	Selects the ASI in the table and repaints the instrument layer.
	*/
	private void forceSelect(AutoScalingImage asi) {
		_console.selectFromMapToTable(asi);
		accessMapView().repaint_Instrument();
	}
	
	/**
	 * Moves the grabbed tile so the grabbed cell follows the cursor. Right-button drags only mark
	 * the gesture as dragged. Locked tiles and cursor positions with no cell are ignored, and the
	 * superclass handler still receives the drag.
	 */
	protected void mouseDraggedLogic(MouseEvent me) {
		
		int button = me.getButton();
		
		this._mouseDragged = true;
		
		//Cannot perform these actions on right-click
		if( button == MouseEvent.BUTTON3 ) {
			return;
		}
		
		Point location = this.resolveLocation_Cell(me, false);
		
		if( this._dragBundleASI != null ) {
			
			if( this._dragBundleASI.isLocked() )
				;	//Do nothing
			else
			if( location != null ) {
				
				Rectangle footprint = this._dragBundleASI.getFootprint();
				
				// vector starts as the old top-left and becomes the step from old to new top-left.
				// Example: offset 1,2 and cursor cell 10,10 put the new corner at 9,8; with the
				// old corner at 7,8 the vector is 2,0.
				Point vector = this._dragBundleASI.getLocation();
				
				footprint.x = location.x - this._cursorOffet.x;
				footprint.y = location.y - this._cursorOffet.y;
				
				vector.x = footprint.x - vector.x;
				vector.y = footprint.y - vector.y;
				

				// Sticky tiles carry creatures along. The creatures are picked on the first drag
				// step and reused on every later step until left release, and each step moves them
				// by the tile's vector.
				if( _dragBundleASI.isSticky() ) {
					
					if(null == _pickedMobs)
						_pickedMobs = CreatureTagAlongLogic.pickMobs(_dragBundleASI, this.accessMapView().accessMap());
						
					CreatureTagAlongLogic.translate(vector,	_pickedMobs);
					
				}
				
				
				this._dragBundleASI.setFootprint(footprint);
				
				// Keeps the table selection on the dragged tile; while dragging, only the
				// instrument layer is repainted after the buffer is marked dirty.
				_console.selectFromMapToTable(_dragBundleASI);
				
				GenericMapView mapView = accessMapView();
				mapView.makeBufferDirty();
				mapView.repaint_Instrument();
			}
			
		}
		
		super.mouseDraggedLogic(me);
		
	}
	
	/**
	 * Records the reticle cell and repaints the instrument layer so the preview follows the
	 * cursor. It also calls the bundle's selectCycleReset on every move, before any following
	 * press reaches selectASI.
	 */
	protected void mouseMovedLogic(MouseEvent me) {

		this._locationReticle = this.resolveLocation_Cell(me, false);
		
		accessMapView().repaint_Instrument();
		
		GenericMapView mapView = accessMapView();
		( (DMMapModel) mapView.accessMap() ).accessBundle_AutoScalingImage().selectCycleReset();
	}
	
	protected void rightPressedLogic( MouseEvent me ) {
		super.rightPressedLogic(me);
	}
	
	/**
	 * Opens the tile menu unless the right press turned into a drag; in that case it returns
	 * before the superclass handler runs.
	 */
	protected void rightReleasedLogic( MouseEvent me ) {
		
		if( _mouseDragged ) {
			//Just in case
			_mouseDragged = false;
			return;
		}
		
		Point location = this.resolveLocation_Cell(me, false);
		
		if( location != null ) {
			
			GenericMapView mapView = accessMapView();
			
			// The right-clicked tile stays the target of hotkeys and menu actions until the next
			// left release clears it; a click on an empty cell sets it to null and opens no menu.
			_currentlySelectedBundleASI = ( (DMMapModel) mapView.accessMap() ).accessBundle_AutoScalingImage().selectASI(location);
			
			if( _currentlySelectedBundleASI != null ) {
				
				Rectangle footprint = this._currentlySelectedBundleASI.getFootprint();
				
				Rectangle footprintPixels = mapView.getFootprintBounds(footprint);
				
				// The menu opens at the top-right corner of the tile's pixel bounds, not at the
				// mouse position.
				showPopupMenu( (Component) me.getSource()
					, footprintPixels.x + footprintPixels.width
					, footprintPixels.y);
			}
			
		}
		
		super.rightReleasedLogic(me);
		
	}
	
	public JPopupMenu buildPopupMenu() {
		return new Menu_Tools_Tile().buildMenu();
	}
	
	private void showPopupMenu(Component anchor, int x, int y) {
		buildPopupMenu().show(anchor, x, y);
	}
	
	/**
	 * Builds the popup anew each time. It reads _currentlySelectedBundleASI to choose between
	 * Invisible and Visible, so it expects rightReleasedLogic to have set that field.
	 */
	private final class Menu_Tools_Tile {
		
		private JPopupMenu buildMenu() {
			
			JPopupMenu menu = D20LF.Mn.popup();
			
			menu.add( (new MenuToolRotate()).buildMenu() );
			
			menu.add( D20LF.Mn.menuItem(new MenuToolResize()) );

			menu.add( (new MenuToolBringForward()).buildMenu() );
			
			menu.add( (new MenuToolSendBack()).buildMenu() );
			
			menu.add( D20LF.Mn.menuItem(new MenuToolDuplicate()) );			

			// A visible tile offers Invisible, which calls hide; otherwise Visible calls reveal.
			// Both show V as accelerator, the same key as the HideReveal trigger.
			if(_currentlySelectedBundleASI.determineIfItemIsVisible()) {
				menu.add( D20LF.Mn.menuItem(new MenuToolHide()) );
			} else {
				menu.add( D20LF.Mn.menuItem(new MenuToolReveal()) );
			}
			
			menu.addSeparator();
			
			menu.add( D20LF.Mn.menuItem(new MenuToolDelete()) );
			
			return menu;
			
		}
		
		private class MenuToolRotate {
			
			public JMenu buildMenu() {
				
				JMenu menu = D20LF.Mn.menu("Rotate");
				
				menu.add( D20LF.Mn.menuItem(new ToolRotateLeftNinety()) );
				menu.add( D20LF.Mn.menuItem(new ToolRotateRightNinety()) );
				menu.add( D20LF.Mn.menuItem(new ToolRotateRightOneEighty()) );
				menu.add( D20LF.Mn.menuItem(new ToolRotateDefault()) );
				
				return menu;
				
			}
			
			private class ToolRotateLeftNinety extends AbstractAction {
				
				private ToolRotateLeftNinety() {
					super("Counter-clockwise");
					
					putValue(SHORT_DESCRIPTION, "Rotate this Tile counter-clockwise by 90 degress");
					
					// On Mac the accelerator shown is the creature rotate menu's key; elsewhere it
					// is the typed-character keystroke for the bracket.
					putValue(ACCELERATOR_KEY,
						MacHandler.isMac() ? Menu_Creature_Rotate.CounterClockwise.HOT_KEY : KeyStroke.getKeyStroke('['));
					
					
				}
				
				public void actionPerformed(ActionEvent ae) {
					rotateCCW90();
				}
				
			}
			
			private class ToolRotateRightNinety extends AbstractAction {
				
				private ToolRotateRightNinety() {
					super("Clockwise");
					
					putValue(SHORT_DESCRIPTION, "Rotate this Tile clockwise by 90 degress");
					
					putValue(ACCELERATOR_KEY,
						MacHandler.isMac() ? Menu_Creature_Rotate.Clockwise.HOT_KEY : KeyStroke.getKeyStroke(']'));
				}
				
				public void actionPerformed(ActionEvent ae) {
					rotateCW90();
				}
				
			}
			
			private class ToolRotateRightOneEighty extends AbstractAction {
				
				private ToolRotateRightOneEighty() {
					super("180");
				}
				
				public void actionPerformed(ActionEvent ae) {
					rotate180();
				}
				
			}
			
			private class ToolRotateDefault extends AbstractAction {
				
				private ToolRotateDefault() {
					super("Default");
					
					putValue(SHORT_DESCRIPTION, "Reset this Tile to its default orientation");
					
					putValue(ACCELERATOR_KEY,
						MacHandler.isMac() ? HotKeys.ROTATEDEFAULTORIENTATION : KeyStroke.getKeyStroke('\\'));
					
				}
				
				public void actionPerformed(ActionEvent ae) {
					rotateDefaultOrientation();
				}
				
			}
			
		}
		
		private class MenuToolHide extends AbstractAction {

			private MenuToolHide() {
				super("Invisible");
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, 0));
			}
			
			public void actionPerformed(ActionEvent ae) {
				hide();
			}
			
		}
		
		private class MenuToolReveal extends AbstractAction {
			
			private MenuToolReveal() {
				super("Visible");
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, 0));
			}
			
			public void actionPerformed(ActionEvent ae) {
				reveal();
			}
			
		}
		
		private class MenuToolDuplicate extends AbstractAction {
			
			private MenuToolDuplicate() {
				super("Clone");
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, 0));
			}
			
			public void actionPerformed(ActionEvent ae) {
				duplicate();
			}
			
		}
		
		private class MenuToolResize extends AbstractAction {
			
			private MenuToolResize() {
				super("Resize");
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, 0));
			}
			
			public void actionPerformed(ActionEvent ae) {
				resize();
			}
			
		}
		
		private class MenuToolDelete extends AbstractAction {
			
			private MenuToolDelete() {
				super("Delete");
				// The Delete accelerator is attached only on Mac.
				if( MacHandler.isMac() )
					putValue(ACCELERATOR_KEY, HotKeys.NIXASI);
			}
			
			public void actionPerformed(ActionEvent ae) {
				delete();
			}
			
		}
		
		private class MenuToolBringForward {
			
			private JMenu buildMenu() {
				
				JMenu menu = D20LF.Mn.menu("Bring Forward");
				
				menu.add( D20LF.Mn.menuItem(new ToolBringForwardOnce()) );
				
				menu.add( D20LF.Mn.menuItem(new ToolBrindForwardToFront()) );
				
				return menu;
			}
			
			private class ToolBringForwardOnce extends AbstractAction {
				
				private ToolBringForwardOnce() {
					super("Once");
					putValue(ACCELERATOR_KEY, HotKeys.BRINGFORWARDONCE);
				}
				
				public void actionPerformed(ActionEvent ae) {
					bringForwardOnce();
				}
				
			}
			
			private class ToolBrindForwardToFront extends AbstractAction {
				
				private ToolBrindForwardToFront() {
					super("To Front");
					putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0));
				}
				
				public void actionPerformed(ActionEvent ae) {
					bringToFront();
				}
				
			}
			
		}
		
		private class MenuToolSendBack {
			
			private JMenu buildMenu() {
					
				JMenu _menu = D20LF.Mn.menu("Send Back");
					
				_menu.add( D20LF.Mn.menuItem(new ToolSendBackOnce()) );
				
				_menu.add( D20LF.Mn.menuItem(new ToolSendBackToBack()) );
				
				return _menu;
			}
			
			private class ToolSendBackOnce extends AbstractAction {
				
				private ToolSendBackOnce() {
					super("Once");
					putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
				}
				
				public void actionPerformed(ActionEvent ae) {
					sendBackOnce();
				}
				
			}
			
			private class ToolSendBackToBack extends AbstractAction {
				
				private ToolSendBackToBack() {
					super("To Back");
					putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_END, 0));
				}
				
				public void actionPerformed(ActionEvent ae) {
					sendToBack();
				}
				
			}
			
		}
		
	}
	
	/**
	 * Shared ending for every z-order change: it redraws the map, rebuilds the scale console's
	 * table through DM, then selects the tile again so it stays highlighted after the rebuild.
	 */
	private void adjustedZOrder(AutoScalingImage asi) {
		
		GenericMapView mapView = this._dm.accessMapView();
		mapView.makeBufferDirty();
		mapView.repaint();
		
		this._dm.peekScaleConsole().rebootTable();
		
		forceSelect(asi);
		
	}
	
	/**
	 * Each z-order method targets the right-clicked tile, else the table selection, and does
	 * nothing when neither exists; the bundle's toBack, sink, toFront and raise do the reordering.
	 */
	protected void sendToBack() {
		
		AutoScalingImage asi = getCurrentlySelectedBundleASI();
		
		if( asi == null ) {
			
			asi = _console.accessSelectedASI();
			
			if( asi == null )
				return;
			
		}
		
		GenericMapView mapView = this._dm.accessMapView();
		mapView.accessMap().accessBundle_AutoScalingImage().toBack(asi);
		
		adjustedZOrder(asi);
	}
	
	protected void sendBackOnce() {
		AutoScalingImage asi = getCurrentlySelectedBundleASI();
		
		if( asi == null ) {
			
			asi = _console.accessSelectedASI();
			
			if( asi == null )
				return;
			
		}
		
		GenericMapView mapView = this._dm.accessMapView();
		mapView.accessMap().accessBundle_AutoScalingImage().sink(asi);
		
		adjustedZOrder(asi);
	}
	
	protected void bringToFront() {
		
		AutoScalingImage asi = getCurrentlySelectedBundleASI();
		
		if( asi == null ) {
			
			asi = _console.accessSelectedASI();
			
			if( asi == null )
				return;
			
		}
		
		GenericMapView mapView = this._dm.accessMapView();
		mapView.accessMap().accessBundle_AutoScalingImage().toFront(asi);
		
		adjustedZOrder(asi);
	}
	
	protected void bringForwardOnce() {
		
		AutoScalingImage asi = getCurrentlySelectedBundleASI();
		
		if( asi == null ) {
			
			asi = _console.accessSelectedASI();
			
			if( asi == null )
				return;
			
		}
		
		GenericMapView mapView = this._dm.accessMapView();
		mapView.accessMap().accessBundle_AutoScalingImage().raise(asi);
		
		adjustedZOrder(asi);
	}
	
	/**
	 * The confirmation is shown only when the confirmTileDelete preference is on, and it comes
	 * before the tile is resolved; declining returns with nothing changed. The console performs
	 * the removal.
	 */
	private void delete() {
		
		DM dm = this._dm;
		
		boolean confirm = dm.accessPreferences().accessBoolean("confirmTileDelete");
		
		if(confirm) 
			if( !D20LF.Dlg.showConfirmation(dm.accessAppBlockerView(), "Are you sure you wish to delete this tile?") )
				return;
		
		AutoScalingImage asi = getCurrentlySelectedBundleASI();
		
		if( asi == null ) {
			
			asi = _console.accessSelectedASI();
			
			if( asi == null )
				return;
			
		}
		
		_console.deleteASI(asi);
		
	}
	
	/**
	 * Target lookup used by every keyboard and menu edit: the right-clicked tile wins, then the
	 * console's table selection, else null.
	 */
	private AutoScalingImage obtainASI() {
		AutoScalingImage asi = getCurrentlySelectedBundleASI();
		
		if( asi == null ) {
			
			asi = _console.accessSelectedASI();
			
			if( asi == null )
				return null;
			
		}
		
		return asi;
	}
	
	/**
	 * Full redraw: marking the buffer dirty makes the tiles repaint, not just the instrument
	 * layer.
	 */
	private void refreshMap() {
		GenericMapView mapView = _dm.accessMapView();
		mapView.makeBufferDirty();
		mapView.repaint();
	}
	
	/**
	 * Checks a footprint in cells against the map. The corner must be non-negative, both sides at
	 * least 1, and the far edges within the map size. Example: on a 20 by 20 map, x 18 with width
	 * 3 reaches 21 and fails, while width 2 reaches exactly 20 and passes.
	 */
	private boolean isValidLocation(Rectangle footprint) {
		
		if( footprint.x < 0 )
			return false;
		
		if( footprint.y < 0 )
			return false;
		
		if( footprint.width < 1 )
			return false;
		
		if( footprint.height < 1 )
			return false;
		
		Dimension size = accessMapView().accessMap().getSize();
		
		if( footprint.x + footprint.width > size.width )
			return false;
			
		
		if( footprint.y + footprint.height > size.height )
			return false;
		
		return true;
	}
	
	/**
	 * Moves the target by one step. Locked tiles and moves that leave the map beep and change
	 * nothing. On success, a sticky tile's creatures are moved by the same vector before the new
	 * footprint is stored.
	 */
	private void translate(Point vector) {

		AutoScalingImage asi = this.obtainASI();

		if( asi == null )
			return;

		if( asi.isLocked() ) {
			D20Sound.beep();
			return;
		}

		Rectangle loc = asi.getFootprint();
		
		loc.translate(vector.x, vector.y);
		
		if( this.isValidLocation(loc) ) {
			
			if( asi.isSticky() ) {
				List<GenericMapObject> mobs = CreatureTagAlongLogic.pickMobs(asi, this.accessMapView().accessMap());
				CreatureTagAlongLogic.translate(vector, mobs);
			}
			
			asi.setFootprint(loc);
			this.refreshMap();
		}
		else
			D20Sound.beep();
		
	}
	/**
	 * Creatures picked for the current sticky drag; they are reused across drag steps and cleared
	 * on left release.
	 */
	private List<GenericMapObject> _pickedMobs = null;
	
	/**
	 * Changes width and height by the vector while the top-left stays fixed; a size below 1 cell
	 * or past the map edge beeps instead. Example: a 1 by 2 tile with vector -1,0 would become 0
	 * wide and is refused.
	 */
	private void resize(Point vector) {

		AutoScalingImage asi = this.obtainASI();

		if( asi == null )
			return;

		if( asi.isLocked() ) {
			D20Sound.beep();
			return;
		}

		Rectangle loc = asi.getFootprint();
		
		loc.width += vector.x;
		loc.height += vector.y;
		
		if( this.isValidLocation(loc) ) {
			asi.setFootprint(loc);
			this.refreshMap();
		}
		else
			D20Sound.beep();
		
	}
	
	/**
	 * Turns the target a quarter clockwise, with creatures on a sticky tile rotated first while
	 * the tile keeps its old angle and footprint. From non-negative angles the result stays in 0
	 * to 270, since 270 plus 90 wraps to 0. A non-square footprint swaps sides, so 3 by 1 becomes
	 * 1 by 3 with the same top-left.
	 */
	private void rotateCW90() {
		
		AutoScalingImage asi = this.obtainASI();
		
		if( asi == null )
			return;

		if( asi.isSticky() ) {
			List<GenericMapObject> mobs = CreatureTagAlongLogic.pickMobs(asi, this.accessMapView().accessMap());
			CreatureTagAlongLogic.rotateClockwise90(asi, mobs);
		}
				
		int currentAngle = asi.getRotation();
		
		currentAngle = (currentAngle + 90) % 360;
		asi.setRotation(currentAngle);

		Rectangle footprint = asi.getFootprint();
		
		if( footprint.width != footprint.height ) {
			
			int swap = footprint.width;
			
			footprint.width = footprint.height;
			footprint.height = swap;
			
			asi.setFootprint(footprint);
			
		}

		this.refreshMap();
		
	}
	
	private void rotateCCW90() {
		
		AutoScalingImage asi = this.obtainASI();
		
		if( asi == null )
			return;

		if( asi.isSticky() ) {
			List<GenericMapObject> mobs = CreatureTagAlongLogic.pickMobs(asi, this.accessMapView().accessMap());
			CreatureTagAlongLogic.rotateCounterClockwise90(asi, mobs);
		}
				
		int currentAngle = asi.getRotation();
		
		// Java's remainder keeps the sign, so counter-clockwise turns give negative angles: 0
		// becomes -90, -180 becomes -270, and -270 becomes 0. This is why rotateDefaultOrientation
		// checks both signs.
		currentAngle = (currentAngle - 90) % 360;
		
		asi.setRotation(currentAngle);

		Rectangle footprint = asi.getFootprint();
		
		if( footprint.width != footprint.height ) {
			
			int swap = footprint.width;
			
			footprint.width = footprint.height;
			footprint.height = swap;
			
			asi.setFootprint(footprint);
			
		}

		this.refreshMap();
		
	}
	
	/**
	 * A half turn keeps the footprint's shape, so no side swap is done; -90 plus 180 gives 90, and
	 * -270 gives -90.
	 */
	private void rotate180() {
		
		AutoScalingImage asi = this.obtainASI();
		
		if( asi == null )
			return;

		if( asi.isSticky() ) {
			List<GenericMapObject> mobs = CreatureTagAlongLogic.pickMobs(asi, this.accessMapView().accessMap());
			CreatureTagAlongLogic.rotate180(asi, mobs);
		}
		
		int currentAngle = asi.getRotation();
		
		currentAngle = (currentAngle + 180) % 360;
		
		asi.setRotation(currentAngle);
		
		this.refreshMap();
		
	}
	
	/**
	 * Resets the angle to 0. At a quarter turn the sides are first swapped back so the footprint
	 * returns to its unrotated shape; angles of 0 and ±180 need no swap.
	 */
	private void rotateDefaultOrientation() {
		
		AutoScalingImage asi = this.obtainASI();

		if( asi == null )
			return;
		
		int angle = asi.getRotation();
		
		if( angle == -90 || angle == 270 || angle == 90 || angle == -270 ) {
			
			// Swap width and height
			Rectangle footprint = asi.getFootprint();
			if( footprint.width != footprint.height ) {
				int swap = footprint.width;
				footprint.width = footprint.height;
				footprint.height = swap;
				asi.setFootprint(footprint);
			}
			
		}

		asi.setRotation(0);
		
		this.refreshMap();
		
	}

	/**
	 * Toggles the mask: MASK_ALL becomes MASK_NONE, and any other value becomes MASK_ALL. The
	 * table is refreshed after the map redraw.
	 */
	private void hideReveal() {
		AutoScalingImage asi = this.obtainASI();

		if( asi == null )
			return;
		
		int mask = asi.getVisibilityMask();
		
		if( mask == DM.MASK_ALL )
			mask = DM.MASK_NONE;
		else
			mask = DM.MASK_ALL;
		
		asi.setVisibilityMask(mask);
		this.refreshMap();
		_console.refreshTable();
	}

	private void hide() {
		AutoScalingImage asi = this.obtainASI();

		if( asi == null )
			return;
		
		asi.setVisibilityMask(DM.MASK_ALL);
		this.refreshMap();
		_console.refreshTable();
	}

	private void reveal() {
		AutoScalingImage asi = this.obtainASI();

		if( asi == null )
			return;
		
		asi.setVisibilityMask(DM.MASK_NONE);
		this.refreshMap();
		_console.refreshTable();
	}

	/**
	 * Adds a clone of the target to the bundle, selects it in the table and makes it the
	 * right-click target, so the next hotkey acts on the copy rather than the original.
	 */
	private void duplicate() {
		
		AutoScalingImage asi = this.obtainASI();

		if( asi == null )
			return;
			
		asi = (AutoScalingImage) asi.clone();
		
		GenericMapView mapView = _dm.accessMapView();
		
		((DMMapModel) mapView.accessMap()).accessBundle_AutoScalingImage().addASI(asi);
		
		_console.refreshTable();
		_console.selectFromMapToTable(asi);
		
		_currentlySelectedBundleASI = asi;
		
		this.refreshMap();
		
	}
	
	/**
	 * Opens a size dialog filled with the target's current size. On OK only width and height
	 * change and the top-left stays where it is; cancelling leaves the tile untouched.
	 */
	private void resize() {
		
		AutoScalingImage asi = this.obtainASI();

		if( asi == null )
			return;
		
		Rectangle footprint = asi.getFootprint();
		
		// The anonymous control captures footprint, which is effectively final, and reads the
		// dialog's starting size from it.
		ChooseDimensionWRP wrp = new ChooseDimensionWRP(new ChooseDimensionWRP.Control() {
				
				public String defineTitle() {
					return "Tile Dimension";
				}
				
				public String defineWidthLabel() {
					return "Width";
				}
				
				public String defineHeightLabel() {
					return "Height";
				}
				
				public Dimension defineInitialSize() {
					return footprint.getSize();
				}
				
		});
		
		wrp.showDialog( this._console.getView() );
		
		if( !wrp.isCancelled() ) {
		
			Dimension newFootprint = wrp.resolveDimension();
			
			footprint.width = newFootprint.width;
			footprint.height = newFootprint.height;
			asi.setFootprint(footprint);
			
			_console.selectFromMapToTable(asi);
			
			this.refreshMap();
		}
		
	}
	
	/**
	Tile tracked for rotation, movement and scaling; the recipient of hotkeys and of the right-click menu.
	*/
	protected AutoScalingImage getCurrentlySelectedBundleASI() {
		return _currentlySelectedBundleASI;
	}
	
	/**
	 * Every tile in the bundle gets a red outline, and the console's selected tile gets a yellow
	 * flood with a dashed yellow outline. When the last move found a cell and an image is chosen,
	 * the cells a new tile would cover are shaded.
	 */
	@Override
	public void draw( Graphics2D g2, final GenericMapView mapView ) {
		
		// Draws on a copy of the graphics context so colour and stroke changes don't reach the
		// caller; the copy is disposed at the end.
		g2 = (Graphics2D) g2.create();
		
		DMMapModel map = (DMMapModel) mapView.accessMap();
		AutoScalingImage selectedASI = this._console.accessSelectedASI();
		
		// Stroke width follows zoom, one tenth of a cell and at least 1 pixel: 35 pixels per cell
		// gives 3. The dashed stroke takes half of that by integer division, so 3 gives 1.
		int strokeWidth = Math.max( 1, mapView.accessState().getPixelsPerCell() / 10 );
		Color outline = new Color(230, 0, 0, 230); 
		Stroke selectedStrokeOutline = new BasicStroke(
			strokeWidth / 2,
			BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_MITER,
			8.0f,
			new float[] {6.0f, 6.0f},
			0.0f);
		Color selectedOutline = new Color(230, 230, 0, 230);

		Color selectedFlood = new Color(250, 250, 50, 70);
		
		g2.setColor(outline);
		g2.setStroke( new BasicStroke(strokeWidth) );
		
		Iterator<AutoScalingImage> i = map.accessBundle_AutoScalingImage().accessBundle().iterator();
		while(i.hasNext()) {
			
			// Stroke and colour are saved and restored around each tile, so the selected tile's
			// dashed yellow style does not carry over to the next tile.
			Stroke sRestore = g2.getStroke();
			Color cRestore = g2.getColor();
						
			AutoScalingImage asi = i.next();							

			Rectangle footprint = mapView.getFootprintBounds( asi.getFootprint() );

			if( asi == selectedASI ) {
				
				g2.setStroke(selectedStrokeOutline);
				
				g2.setColor(selectedFlood);
				g2.fillRect(footprint.x, footprint.y, footprint.width, footprint.height);
				
				g2.setColor(selectedOutline);
				// Width and height are reduced by 1 so the outline stays inside the tile's pixel
				// bounds instead of on the first pixel of the next cell.
				g2.drawRect(footprint.x, footprint.y, footprint.width - 1, footprint.height - 1);
				
				if(i.hasNext()) {
					g2.setColor(outline);
				}
			} else {
				
				g2.drawRect(footprint.x, footprint.y, footprint.width - 1, footprint.height - 1);
				
			}
			
			g2.setColor(cRestore);
			g2.setStroke(sRestore);
			
		}
		
		if( this._locationReticle != null &&  this._console.hasSelection() ) {
			
			Rectangle footprint = footprint(mapView);
			Rectangle bounds = mapView.getFootprintBounds(footprint);

			g2.setColor( D20LF.C.Map.guide() );
			g2.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		}
		
		g2.dispose();
		
	}
	
	/**
	 * Footprint of the selected tile at the reticle, sized from the console's DPI.
	 * The ImageObserver is needed to fetch the image dimensions.
	 */
	private Rectangle footprint(ImageObserver obs) {
		
		Integer dpi = this._console.peekDPI();

		Rectangle footprint = new Rectangle( this._locationReticle );
		
		// Without a DPI the preview is 2 by 2 cells. With one, pixel size divided by DPI gives
		// cells, rounded down and at least 1: a 300 by 150 image at 100 DPI is 3 by 1, and a 50
		// pixel side still counts as 1.
		if(null == dpi) {
			footprint.width = 2;
			footprint.height = 2;
		} else {
			
			Image tile = this._console.peekSelectedTile();
			int hardValue = dpi.intValue();

			// Image.getWidth returns -1 while the size is not yet known; -1 divides to 0, so the
			// minimum of 1 applies.
			footprint.width  = Math.max(tile.getWidth(obs) / hardValue, 1);
			footprint.height = Math.max(tile.getHeight(obs) / hardValue, 1);
			
		}
		
		return footprint;
		
	}
	
	/**
	 * The same overlay is drawn in both drawing passes.
	 */
	@Override
	public void drawNotOver(Graphics2D g2, final GenericMapView mapView ) {
		
	    this.draw(g2, mapView);
		
	}
	
	/**
	 * The drop bar only shows a hint about placing a tile with Ctrl-click.
	 */
	@Override
	public MapInstrumentDropBar_Abstract buildDropBar() {
		MapInstrumentDropBar_Message dropBar = new MapInstrumentDropBar_Message(this, true);
		dropBar.assignMessage("Ctrl-Click to force paint a Tile");
		return dropBar;
	}

	@Override
	public String getName() {
		return "Manage Tiles";
	}
	
	/**
	 * Toggle tied to this tool. initialize and cancel both set its state, so it must be supplied
	 * before either runs.
	 */
	private ToggleMapInstrumentArea<MapInstrument_ImageScaler> _externallyBoundToggle;
	public void pokeExternallyBoundToggle(ToggleMapInstrumentArea<MapInstrument_ImageScaler> toggle) {
		this._externallyBoundToggle = toggle;
	}
	
	/**
	 * Activates the tool: runs the superclass set-up, marks the toggle selected and forces a full
	 * redraw so the tile outlines appear.
	 */
	public void initialize() {
		super.initialize();
		
		_externallyBoundToggle.pokeSelected(true);
		
		GenericMapView mapView = accessMapView();
		mapView.makeBufferDirty();
		mapView.refresh();
	}
	
}
