/*
 * Draws a skinned frame inside the tabletop view that holds one or more gump content panels and
 * lets the user move and resize it. The constructor puts the first gump's content in a central
 * area. If that gump is groupable, it also builds a tab strip whose toggle buttons share one
 * ButtonGroup and swap content in through replaceContent. buildFrame then surrounds the content
 * with image border widgets whose mouse strategies move or resize the frame, using the first
 * gump's minimum and maximum sizes as limits. Drags write the bounds back to the shared model
 * through persistFrame, and selfDestruct stores the bounds before asking the tabletop to remove
 * the frame.
 */
package com.calsatro.lf.gump;

import bibliothek.gui.dock.common.intern.CDockable;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.actioncard.ActionCardGump;
import com.calsatro.d20.common.decision.DecisionGump;
import com.calsatro.d20.common.gamelog.EnhancedGameLogGump;
import com.calsatro.lf.panel.SlidingPanel;
import com.calsatro.lf.win.MGWinUtil;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * A JComponent rather than a window, so the frame lives in the tabletop's component tree and its
 * bounds are in that parent's coordinates.
 */
public final class TabletopGumpFrame
extends JComponent 
{
	/** Top Bar */
	private final JLabel _labelTitle;
	
	/** Above Tabs and Content */
	private final JComponent _contentArea;
	
	/**
	 * Hosting view, used to remove this frame, persist its model, cap resizes at the tabletop size
	 * and reach the application.
	 */
	private final TabletopAndGumpView _tabletop;
	
	/** Swapped into The Content Area as user selects Tab */
	private JComponent _activeContent;
	
	/**
	 * Null when the first gump is not a GroupableGump; isGroupable tests exactly this, so tab
	 * operations are only meaningful after that check.
	 */
	private final GumpTabArea _contentTabs;
	/**
	 * Keeps the tab toggles mutually exclusive, so indexOfActiveTab can find the single selected
	 * toggle.
	 */
	private final ButtonGroup _group;
	
	/**
	 * Holds the bounds and active flag that persistFrame stores under the title text and that the
	 * constructor reads the starting bounds from.
	 */
	private final TabletopGumpModel _model;
	
	/**
	 * Housed gumps, kept in the same order as the tab components: addGump and addTab both insert
	 * at the front or append, and closeGroupedGump indexes this list with a tab index.
	 */
	private final ArrayList<TabletopGump> _gumps;
	/**
	 * Sliding wrapper around the tab strip, assigned only for groupable frames; addGump scrolls it
	 * to show a new tab.
	 */
	private SlidingPanel _adjustable;
	private boolean hidden = false;
	private boolean popout;
	private boolean floating;
	
	/**
	 * Docking handle, set from outside through assignDockable; this class only stores and returns
	 * it.
	 */
	private CDockable dockable;
	
	/**
	 * Order matters here: the content is set first, the tab strip and its ButtonGroup exist before
	 * the first tab is added, and _gumps is filled before buildFrame and resolveTitle read it.
	 */
	public TabletopGumpFrame(TabletopGumpModel model, TabletopGump gump, TabletopAndGumpView tabletop) {
		_tabletop = tabletop;
		
		_model = model;
		
		/**
		 * Non-UI Parts
		 */
		_activeContent = gump.accessGumpContent();
		
		/**
		 * Build Content
		 */
		_labelTitle = new JLabel("");
		_contentArea = PanelFactory.newClearPanel();
		_contentArea.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		// A gump with no content leaves the centre empty until replaceContent supplies one.
		if(_activeContent!=null) {
			_contentArea.add(_activeContent, BorderLayout.CENTER);
		}
		
		// Whether the frame is groupable is decided once, by the first gump only.
		_contentTabs = gump instanceof GroupableGump ? new GumpTabArea() : null;
		
		if(isGroupable()) {
			// Must be created before addTab, because the GumpTab constructor registers its toggle
			// in this group.
			_group = new ButtonGroup();
			// Adding to the front clicks the toggle, which runs replaceContent. The content equals
			// _activeContent, so nothing is re-added, but the gump is activated.
			addTab(gump, true);
			
			_adjustable = D20LF.Pnl.adjustable(_contentTabs, new SlidingPanel.TabButtonz());
			_adjustable.setDeltaX(50);
			
			/**
			 * Assemble Northern Area into one +/- Row Above Content
			 */
			JComponent areaNorth;
			// A shared toolbar goes to the east of the tabs. If defining it throws, the failure is
			// logged and the row still shows the tabs alone.
			if(gump instanceof SharedToolbarGroupableGump) {
				areaNorth = PanelFactory.newClearPanel();
				try {
					JComponent toolbar = ((SharedToolbarGroupableGump)gump).defineSharedToolbar();
					areaNorth.add(PanelFactory.newFloatingPanelV(toolbar), BorderLayout.EAST);
				}catch(Exception e) {
					LoggingManager.severe(TabletopGumpFrame.class,  "Faield to defineSharedToolbar", e);
				}
				areaNorth.add(_adjustable, BorderLayout.CENTER);
			}else {
				areaNorth = _adjustable;
			}
			
			// Footer and east pop-out are defined by the first gump and stay in place as tabs
			// change, since replaceContent only swaps the CENTER slot.
			if(gump instanceof SharedFooterGroupableGump) {
				JComponent footer = ((SharedFooterGroupableGump)gump).defineSharedFooter();
				_contentArea.add(footer, BorderLayout.SOUTH);
			}
			
			if(gump instanceof SharedEastPopGroupableGump) {
				JComponent pop = ((SharedEastPopGroupableGump)gump).defineSharedEastPop();
				_contentArea.add(pop, BorderLayout.EAST);
			}
			    
			_contentArea.add(areaNorth, BorderLayout.NORTH);
		}else {
			_group = null;
		}
		
		_gumps = new java.util.ArrayList<TabletopGump>(2);
		_gumps.add(gump);
		
		
		/**
		 * Build Frame
		 */
		buildFrame(gump);
		
		updateTitle(resolveTitle(gump));
		
		// Registering any mouse listener, even an empty one, makes Swing deliver mouse events to
		// this component instead of the tabletop beneath it.
		addMouseListener(new MouseAdapter() {
		});
		
		// The stored model bounds are clamped to the first gump's size limits before use; the
		// position is kept as stored.
		setBounds(sanityCheckBounds(gump, _model.getBounds()));
	}

	
	public TabletopGumpModel accessModel() {
		return _model;
	}
	
	public void assignDockable(CDockable dockable) {
		this.dockable = dockable;
	}
	
	public CDockable accessDockable() {
		return this.dockable;
	}
	
	public void assignFloating(boolean floating) {
		this.floating = floating;
	}
	
	public boolean isFloating() {
		return floating;
	}
	
	public void assignActive(boolean active) {
		_model.setActive(active);
	}
	
	/**
	 * Clamps width and height independently into [min, max], mutating and returning the given
	 * Rectangle. For example, with min 200x100 and max 800x600, bounds of 1000x50 become 800x100.
	 */
	private Rectangle sanityCheckBounds(TabletopGump gump, Rectangle bounds) {
		Dimension min = gump.defineMinimumSize();
		Dimension max = gump.defineMaximumSize();
		
		if(bounds.width<min.width)
			bounds.width = min.width;
		else if(bounds.width>max.width)
			bounds.width = max.width;
		
		if(bounds.height<min.height)
			bounds.height = min.height;
		else if(bounds.height>max.height)
			bounds.height = max.height;
		
		return bounds;
	}

	/**
	 * Either Group's Title or Lone Gump's Title
	 */
	private void updateTitle(String title) {
		_labelTitle.setText(title);
	}

	/**
	 * Recomputes the title from the active gump, so for groupable frames it shows the group name.
	 */
	public void updateTitle() {
		updateTitle(resolveTitle());
	}

	/**
	 * Only for groupable frames: refreshes every tab label from its gump's current full title,
	 * then forces the content area to lay out again.
	 */
	public void updateTabs() {
		for(Component tab : _contentTabs.getComponents()) {
			((GumpTab)tab).updateName();
		}
		
		MGWinUtil.forceValidate(_contentArea);
	}
	
	public boolean isGroupable() {
		return null != _contentTabs;
	}
	
	/**
	 * The first gump supplies the size limits, resizability and tint for the whole frame.
	 */
	public TabletopGump accessFirstGump() {
		return _gumps.get(0);
	}

	/**
	 * Maps the selected tab's index into _gumps, relying on the shared ordering; a non-groupable
	 * frame always yields index 0.
	 */
	public TabletopGump accessActiveGump() {
		return _gumps.get(indexOfActiveTab());
	}

	/**
	 * The cast only holds when the frame is groupable.
	 */
	public GroupableGump accessActiveGroupedGump() {
		return (GroupableGump)accessActiveGump();
	}
	
	/**
	 * A null allowed-class array admits every gump. Otherwise the gump's class must be the same
	 * as, or a subtype of, one listed class. The first admitted gump in list order that the
	 * strategy wants is returned, and null if there is none.
	 */
	public TabletopGump retrieveGump(GumpRetrieverStrategy strategy) {
		final Class<?>[] allowed = strategy.allowedGumps();
		for(TabletopGump gump : _gumps) {
			boolean isGumpAllowed = null == allowed;
			if(!isGumpAllowed) {
				Class<?> gumpClass= gump.getClass();
				for(Class<?> allowedClass : allowed) {
					if(allowedClass.isAssignableFrom(gumpClass)) {
						isGumpAllowed = true;
						break;
					}
				}
			}
			
			if(isGumpAllowed) {
				if(strategy.wantsGump(gump))
					return gump;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns a new list, empty when nothing matches, in tab order.
	 */
	public ArrayList<TabletopGump> retrieveGumps(Class<?> superclass) {
		ArrayList<TabletopGump> matches = new ArrayList<TabletopGump>();
		
		for(TabletopGump gump : _gumps) {
			if(superclass.isAssignableFrom(gump.getClass())) {
				matches.add(gump);
			}
		}
		
		return matches;
	}
	
	/**
	 * Compares by identity, not equals.
	 */
	public boolean containsGump(TabletopGump gump) {
		for(TabletopGump housedGump : _gumps) {
			if(gump == housedGump) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts only when the group names are equal to the active gump's group name; a non-groupable
	 * frame accepts nothing.
	 */
	public boolean willAcceptGump(GroupableGump gump) {
		if(!isGroupable())
			return false;
		
		return gump.defineGroup().equals(accessActiveGroupedGump().defineGroup());
	}
	
	/**
	 * Both preconditions throw UnsupportedOperationException. The list insert and the tab insert
	 * use the same end, so indices stay aligned; with toFront the new tab's click also swaps its
	 * content in.
	 */
	public void addGump(GroupableGump gump, boolean toFront) {
		if(!isGroupable())
			throw new UnsupportedOperationException("can't add GroupableGump if frame not groupable in first place");
		
		if(!willAcceptGump(gump))
			throw new UnsupportedOperationException("can't add GroupableGump if that's not acceptable");
		
		if(toFront)
			_gumps.add(0,gump);
		else
			_gumps.add(gump);
		
		GumpTab newTab = addTab(gump, toFront); 
		
		validate(); repaint();
		_adjustable.makeVisible(newTab);
	}
	
	/**
	 * Swaps the CENTER component only when the content differs, but always activates the gump. So
	 * clicking the already selected tab just re-activates it.
	 */
	private void replaceContent(TabletopGump gump) {
		JComponent content = gump.accessGumpContent();
		
		if(content!=_activeContent) {
			if(null!=_activeContent) {
				_contentArea.remove(_activeContent);
			}
			_contentArea.add(content,BorderLayout.CENTER);
			_activeContent = content;
		}
		
		gump.activate();
		
		validate(); repaint();
	}
	
	/**
	 * Gives the gump a back-reference to this frame before the tab is built; index -1 appends to
	 * the strip.
	 */
	private GumpTab addTab(TabletopGump gump, boolean goesFirst) {
		gump.assignFrame(this);
		GumpTab tab = new GumpTab(gump,goesFirst);
		_contentTabs.add(tab, goesFirst ? 0 : -1);
		return tab;
	}
	
	/**
	 * Scans from the last tab down for the selected toggle. If none is selected, it logs, selects
	 * the first tab and returns 0; an empty or absent strip also yields 0.
	 */
	private int indexOfActiveTab() {
		if(null==_contentTabs)
			return 0;
		
		Component[] tabs = _contentTabs.getComponents();
		for(int i=tabs.length;i-->0;) {
			if(((GumpTab)tabs[i])._toggle.isSelected())
				return i;
		}
		
		LoggingManager.warn(TabletopGumpFrame.class, "Recovered from no toggle selection");
		if(tabs.length == 0)
			return 0;
		
		((GumpTab)tabs[0])._toggle.setSelected(true);
		return 0;
	}

	/**
	 * Finds the tab by gump identity and delegates to it. A gump without a tab raises
	 * IllegalArgumentException.
	 */
	public void closeGroupedGump(TabletopGump gump) {
		if(!isGroupable())
			throw new UnsupportedOperationException("only supported for groupables");
		
		for(Component tabRaw : _contentTabs.getComponents()) {
			GumpTab tab = (GumpTab)tabRaw;
			if(tab._gump == gump) {
				tab.closeGroupedGump();
				return;
			}
		}

		throw new IllegalArgumentException("didn't find gump: "+gump);
	}
	
	/**
	 * Shrinks the frame to fit the tabletop, then shifts it by the amount still outside. Example:
	 * tabletop 1000x800, frame at x=900 with width 300. The overlap is 100 wide, so dx=200, and
	 * because x is not negative the frame moves left to x=700, ending at the tabletop's right
	 * edge.
	 */
	public void forceGumpIntoView() {
		Rectangle tableTopSize = accessTabletop().getBounds();
		Rectangle lastBounds = getBounds();
		
		int width = Math.min(lastBounds.width, tableTopSize.width);
		int height= Math.min(lastBounds.height,tableTopSize.height);
		
		Rectangle intersection = tableTopSize.intersection(lastBounds);
		int dx = width - intersection.width;
		int dy = height-intersection.height;
		
		int tx = 0;
		int ty = 0;
		if(dx!=0) {
			if(lastBounds.x<0) {
				tx = dx;
			}else {
				tx = -dx;
			}
		}
		if(dy!=0) {
			if(lastBounds.y<0) {
				ty = dy;
			}else {
				ty = -dy;
			}
		}
		Point loc = getLocation();
		loc.translate(tx, ty);
		
		setBounds(loc.x, loc.y, width, height);
		
		repaint();
	}

	/**
	 * Treats the main menu button's icon size, placed at the origin, as a keep-out zone. With no
	 * overlap nothing moves. Example: icon 64x64, frame at (50,60). The overlap is 14 wide and 4
	 * tall; it is wider than tall, so the frame drops 4 pixels to y=64. Full overlap on an axis
	 * sends the frame to (64,64).
	 */
	public void pushGumpAwayFromSafeZones() {
		Icon d20Button = _tabletop.accessApp().accessMenu().accessMainButton().getIcon();
		int width  = d20Button.getIconWidth();
		int height = d20Button.getIconHeight();
		Rectangle d20Rec = new Rectangle(width,height);
		
		Rectangle lastBounds = getBounds();
		Rectangle intersection = d20Rec.intersection(lastBounds);
		if(intersection.width<=0 || intersection.height<=0)
			return;
		
		Point loc = getLocation();
		if(intersection.width<width && intersection.height<height) {
			if(intersection.width>intersection.height) {
				loc.translate(0, intersection.height);
			}else if(intersection.height>intersection.width) {
				loc.setLocation(width-intersection.width, height);
			}else {
				loc.translate(intersection.width, intersection.height);
			}
		}else {
			loc.setLocation(width, height);
		}
		
		setLocation(loc);
		
		repaint();
	}
	
	/**
	 * Returns a copy, so callers may change it without moving the frame.
	 */
	private Rectangle getGumpBounds() {
		Rectangle modelRect = getBounds();
		Rectangle gumpRect = new Rectangle(modelRect);
		return gumpRect;
	}
	
	/**
	 * Saves the current bounds into the model and registers the model under the displayed title,
	 * which is the key used on restore.
	 */
	public void persistFrame() {
		TabletopGumpPersistModel persistModel = accessTabletop().accessFramesPersistModel();
		Point p = getLocation();
		Rectangle gumpBounds = getGumpBounds();
		gumpBounds.setLocation(p);
		String name = _labelTitle.getText();
		_model.setBounds(gumpBounds);
		persistModel.assignModel(name, _model);
	}

	/** 
	 * Finds any tab with the given name 
	 */
	public GumpTab accessTab(String tabName) {
		for(Component comp : _contentTabs.getComponents()) {
			GumpTab tab = (GumpTab) comp;

			if(null != tab && null!= tab.getName() 
					&& tab.getName().equalsIgnoreCase(tabName))
				return tab;
		}
		
		return null;
	}
	
	/**
	 * Unlike the name lookup, a missing tab throws IllegalArgumentException.
	 */
	private GumpTab accessTab(TabletopGump gump) {
		for(Component comp : _contentTabs.getComponents()) {
			GumpTab tab = (GumpTab) comp;
			
			if(tab._gump == gump)
				return tab;
		}
		
		throw new IllegalArgumentException("Gump not found to have a tab: "+gump);
	}
	
	/**
	 * One tab of the strip: a toggle button carrying a select action and a close action, tied to a
	 * single gump.
	 */
	public class GumpTab extends JComponent {

		private final TabletopGump _gump;
		private final JToggleButton _toggle;

		/**
		 * Needs the frame's ButtonGroup, so it can only be built in a groupable frame. Adding to
		 * the front clicks the toggle, which selects it and runs GumpTabAction.
		 */
		private GumpTab(TabletopGump gump, boolean toFront) {
			_gump = gump;

			_toggle = LAF.ToggleButton.gumpTab(new GumpTabAction(), new CloseGumpAction());
			
			_group.add(_toggle);
			
			setLayout(new BorderLayout());
			add(_toggle, BorderLayout.CENTER);
			
			if(toFront)
				_toggle.doClick();
			else
				LoggingManager.debug(TabletopGumpFrame.class, "Tab added but not toFront");
		}
		
		/**
		 * Sets the full, untruncated title, unlike the label built in GumpTabAction.
		 */
		private void updateName() {
			_toggle.setText(_gump.accessTitle());
		}
		
		/**
		 * The tooltip keeps the full title, while the label is cut when longer than 16 characters.
		 * Example: "Character Sheet Notes" (21 characters) becomes "Character She…", 13 characters
		 * plus an ellipsis.
		 */
		private class GumpTabAction extends AbstractAction {
			
			private GumpTabAction() {
				String title = _gump.accessTitle();
				putValue(SHORT_DESCRIPTION, title);
				if(title.length()>16) {
					title = title.substring(0, 13)+"\u2026";
				}
				putValue(NAME, title);
			}
			
			public void actionPerformed(ActionEvent ae) {
				replaceContent(_gump);
			}
			
		}
		
		/**
		 * Refuses to close the last tab when its gump requires one to remain, asks the gump to
		 * confirm if it supports that, and returns focus to the tabletop after closing.
		 */
		private class CloseGumpAction extends AbstractAction {
			
			private CloseGumpAction() {
				putValue(SHORT_DESCRIPTION, "Deletes this Tab and all its content");
			}

			public void actionPerformed(ActionEvent ae) {
				if(_gumps.size()==1&& _gump instanceof ThereMustBeAtLeastOneGroupableGump)  {
					D20LF.Dlg.showInfo((JComponent) ae.getSource(), "You must leave at least one tab.");
					return;
				}
				
				boolean allowClose = true;
				if(_gump instanceof ConfirmOnCloseGroupableGump) {
					ConfirmOnCloseGroupableGump confirm = (ConfirmOnCloseGroupableGump)_gump;
					allowClose = confirm.confirmOnClose((JComponent) ae.getSource());
				}
				
				if(allowClose) {
					closeGroupedGump();
					accessTabletop().requestFocus();
				}
			}
			
		}

		/**
		 * Locates this tab's index among the strip's components. Removal listeners are notified
		 * before anything else, except for game-log gumps. The last remaining gump destroys the
		 * whole frame; otherwise the gump, its toggle and its tab are removed together, keeping
		 * list and strip aligned.
		 */
		private void closeGroupedGump() {
			if(!isGroupable())
				throw new UnsupportedOperationException("only supported for groupables");
			
			Component[] comps = _contentTabs.getComponents();
			int numGumps = _gumps.size();
			for(int i=0; i<comps.length; i++) {
				if(this == comps[i]) {
					if(!(_gump instanceof EnhancedGameLogGump)) 
						accessTabletop().notifyListenersGumpRemoved(_gump);
					
					if(numGumps==1) {
						selfDestruct();
						return;
					}
					
					// Read before the toggle leaves the group, so we know whether a replacement
					// must be selected.
					boolean isActive = _toggle.isSelected();
					
					_gumps.remove(_gump);
					_group.remove(_toggle);
					_contentTabs.remove(i);
					
					// The next tab slides into index i. Closing the last tab steps back one
					// instead. Example: with tabs A, B, C, closing selected C selects B, and
					// closing selected A selects B.
					if(isActive) {
						if(i==comps.length-1)
							--i;
						
						TabletopGump selectedGump = _gumps.get(i);
						replaceContent(selectedGump);
						
						// setSelected does not fire the tab action, so the content is swapped by
						// the preceding call instead.
						accessTab(selectedGump)._toggle.setSelected(true);
					}else {
						validate(); repaint();
					}
					
					return;
				}
			}
			
			throw new UnsupportedOperationException("GumpTab not found: "+this);
		}
	}

	/**
	 * Each click toggles between the frame's preferred size and its minimum size.
	 */
	private class HideAction extends AbstractAction {

		private HideAction() {
			putValue(SHORT_DESCRIPTION, "Hide");
		}

		public void actionPerformed(ActionEvent e) {
			hidden = !hidden;
			TabletopGumpFrame frame = accessActiveGump().accessFrame();
			if (!hidden) {
				frame.setSize(frame.getPreferredSize());
			} else {
				Dimension minSize = frame.getMinimumSize();
				frame.setSize(minSize);
			}
		}

	}

	/**
	 * Flips the popout flag, then removes the frame through selfDestruct.
	 */
	private class PopoutAction extends AbstractAction {

		private PopoutAction() {
			putValue(SHORT_DESCRIPTION, "Popout");
		}

		public void actionPerformed(ActionEvent e) {
			popout = !popout;

			selfDestruct();
			System.out.println("popout is " + popout);
		}
	}

	/**
	 * Rebuilds the active gump's menu on every click; a null or empty list shows a single disabled
	 * placeholder. The menu opens at the content area's top-left corner.
	 */
	private class MenuAction extends AbstractAction {

		private MenuAction() {
			putValue(SHORT_DESCRIPTION, "Context Menu");
		}
		
		public void actionPerformed(ActionEvent ae) {
			JPopupMenu popup = D20LF.Mn.popup();
			ArrayList<JMenuItem> items = accessActiveGump().buildContextMenu();
			
			if(null==items || items.isEmpty()) {
				popup.add(D20LF.Mn.menuItem_Disabled("Context menu coming soon"));
			}else {
				for(JMenuItem item : items) {
					popup.add(item);
				}
			}
			
			popup.show(_contentArea, 0,0);
		}
		
	}
	
	private class CloseAction extends AbstractAction {
		private CloseAction() {
			putValue(SHORT_DESCRIPTION, "Close");
		}

		/**
		 * A groupable frame closes each gump in turn. Permanent gumps have their frame removed
		 * from the tabletop, and the others are closed one tab at a time. A non-groupable frame is
		 * simply destroyed.
		 */
		public void actionPerformed(ActionEvent e) {
			if(isGroupable()) {
				AtomicBoolean prompt = new AtomicBoolean(true);
				
				/** clone because we gonna modify/remove it in the closeGrouped */
				ArrayList<TabletopGump> gumps = new ArrayList<TabletopGump>(_gumps);
				for(TabletopGump gump : gumps)
					if(gump.isPermanent()) {
						accessTabletop().removeGumpFrame(gump.accessFrame());
					}else {
						try {
							// Cancelling at the prompt stops the loop, so gumps not yet reached
							// stay open.
							closeGrouped(gump, prompt);
						}catch(UserCancelledException uce) {
							//we sorta ignore this since at worst they just stop closing windows
							return;
						}
					}
			}else {
				selfDestruct();
			}
		}

		/**
		 * Asks at most once per close: only while the shared flag is set and the promptGumpClose
		 * preference is on. Confirming clears the flag for the rest of the loop, and declining
		 * throws UserCancelledException.
		 */
		private void closeGrouped(TabletopGump gump, AtomicBoolean prompt) throws UserCancelledException {
			if(prompt.get() && accessTabletop().accessApp().accessPreferences().accessBoolean("promptGumpClose")) {
				if(!D20LF.Dlg.showConfirmation(TabletopGumpFrame.this,peekCloseMessage()))
					throw new UserCancelledException("cancel close");
				
				prompt.set(false);
			}
			closeGroupedGump(gump);
		}

		/**
		 * Builds the confirmation text, naming the frame's current title as the Main Menu entry to
		 * restore it from.
		 */
		private String peekCloseMessage() {
			StringBuilder sb = new StringBuilder();
			sb.append("This is a non-permanent Window and closing it will discard any open tabs.").append("\n\n");;
			sb.append("If you want to keep the open tabs, please instead click the ").append("Hide (-) button next to Close (X)");
			sb.append(". Then you can bring the hidden Window back by choosing '")
			  .append(_labelTitle.getText()).append("' from the Main Menu.").append("\n\n");
			
			sb.append("You may suppress this prompt by unchecking 'Prompt before closing Windows' in General Options.").append("\n\n");;
			sb.append("Close this Window?");
			return sb.toString();
		}
	}
	
	/**
	 * Compares the part of the key after its first hyphen with the theme's edge keys using
	 * String.contains. The north and south edges tile across, the west and east edges tile down,
	 * and anything else, such as corners, is drawn once.
	 */
	private static PaintStrategy choosePaintStrategy(String key) {
		int loc = key.indexOf("-");
		key.substring(0,loc-1);

		key = key.substring(loc+1);
		if(ImageKey.getNH().contains(key))
			return new PaintStrategy_FillHorizontal();
		else if(ImageKey.getN().contains(key))
			return new PaintStrategy_FillHorizontal();
		else if(ImageKey.getS().contains(key))
			return new PaintStrategy_FillHorizontal();
		else if(ImageKey.getW().contains(key))
			return new PaintStrategy_FillVertical();
		else if(ImageKey.getE().contains(key))
			return new PaintStrategy_FillVertical();
		else
			return new PaintStrategy_Fixed();
	}
	
	/**
	 * Groupable gumps are titled by their group name, so every tab in a frame shares the frame
	 * title.
	 */
	public static String resolveTitle(TabletopGump gump) {
		return gump instanceof GroupableGump ? ((GroupableGump)gump).defineGroup() : gump.accessTitle();
	}
	
	public String resolveTitle() {
		TabletopGump gump = accessActiveGump();
		return resolveTitle(gump);
	}

	/**
	 * Default border theme used by buildFrame; Minimal is used only by wrap.
	 */
	public static ThemeManager ImageKey = new ThemeManager();
	public static ThemeManager Minimal = new ThemeManager("minimal");
	/**
	 * An axis is resizable only when the first gump's minimum and maximum differ on it. Example:
	 * min 300x200 and max 300x900 give {false, true}, allowing vertical resizing only.
	 */
	private boolean[] isResizable() {
		TabletopGump gump = accessFirstGump();
		Dimension min = gump.defineMinimumSize();
		Dimension max = gump.defineMaximumSize();
		return new boolean[]{min.width != max.width, min.height != max.height};
	}
	
	/**
	 * Returns the border thickness on each side, taken from the preferred sizes of the north,
	 * west, east and south pieces.
	 */
	private Insets buildFrame(TabletopGump gump) {
		// Dockable mode applies only when the preference is on and the gump is neither an action
		// card nor a decision; it drops the title bar and north corners.
		boolean useDocks = false;
		if (Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("useDockableUI")
				&& !(gump instanceof ActionCardGump
				|| gump instanceof DecisionGump)) {
			useDocks = true;
		}
		JButton buttonClose = LAF.Button.png("close",new CloseAction());
		buttonClose.setFocusable(false);
		
		JButton buttonContext = null;
		// The menu is fetched once here only to decide whether the button exists; it is rebuilt on
		// every click.
		if(null != gump.buildContextMenu()) {
			class ContextMenuAction extends AbstractAction {
				public void actionPerformed(ActionEvent ae) {
					JPopupMenu menu = D20LF.Mn.popup();
					
					for(JMenuItem item : gump.buildContextMenu()) {
						// Null entries in the gump's menu list become separators.
						if(null != item) 
							menu.add(item);
						else
							menu.addSeparator();
					}
					
					JButton source = (JButton) ae.getSource();
					// Opens directly below the button.
					menu.show(source, 0, source.getPreferredSize().height);
				}
			}
			
			buttonContext = LAF.Button.png("pulldown", new ContextMenuAction());
		}
		
		boolean[] resizableState = isResizable();
		boolean resizableW = resizableState[0];
		boolean resizableH = resizableState[1];
		boolean resizableBoth = resizableW && resizableH;
		boolean resizableEither = resizableW || resizableH;
		
		/**
		 * Northern Area
		 */
		FrameWidget titleBar = new FrameWidget(ImageKey.getNH(),new MouseStrategy_Move(),null);
		// The title bar uses the move strategy with no fixed cursor; that strategy sets the cursor
		// itself near the top edge.
		titleBar.setLayout(new BorderLayout(4,0));
		_labelTitle.setForeground(Color.YELLOW);
		_labelTitle.setVerticalAlignment(JLabel.CENTER);
		_labelTitle.setBorder(BorderFactory.createEmptyBorder(0,0,2,0));

		JComponent areaButtons = PanelFactory.newClearPanel();
		areaButtons.add(buttonClose, BorderLayout.EAST);

		if (null != buttonContext)
			titleBar.add(buttonContext, BorderLayout.WEST);
		
		// In dockable mode the title and close button are not placed in the title bar, and the
		// title bar itself is not added below.
		if (!useDocks) {
			titleBar.add(_labelTitle, BorderLayout.CENTER);
			titleBar.add(PanelFactory.newFloatingPanelV(areaButtons), BorderLayout.EAST);
			titleBar.setBorder(BorderFactory.createEmptyBorder(0, 2, 1, 0));
		}

		JComponent areaN = PanelFactory.newClearPanel();
		if (!useDocks) {
			// Corner widgets resize only when both axes are resizable; otherwise they are plain
			// images with the default cursor.
			areaN.add(new FrameWidget(ImageKey.getNWH(), resizableBoth ? new MouseStrategy_ResizeNW() : null,
					resizableBoth ? new Cursor(Cursor.NW_RESIZE_CURSOR) : null), BorderLayout.WEST);
			areaN.add(titleBar, BorderLayout.CENTER);
			areaN.add(new FrameWidget(ImageKey.getNEH(), resizableBoth ? new MouseStrategy_ResizeNE() : null,
					resizableBoth ? new Cursor(Cursor.NE_RESIZE_CURSOR) : null), BorderLayout.EAST);
		}
		int top = areaN.getPreferredSize().height;
		
		/**
		 * Central Area
		 */
		JComponent areaC = PanelFactory.newClearPanel();
		// Side edges follow horizontal resizability; the bottom edge follows vertical
		// resizability.
		FrameWidget widget = new FrameWidget(ImageKey.getW(),resizableW ? new MouseStrategy_ResizeW() : null, resizableW ? new Cursor(Cursor.W_RESIZE_CURSOR) : null);
		int left = widget.getPreferredSize().width;
		areaC.add(widget, BorderLayout.WEST);
		areaC.add(_contentArea, BorderLayout.CENTER);
		widget = new FrameWidget(ImageKey.getE(),resizableW ? new MouseStrategy_ResizeE() : null, resizableW ? new Cursor(Cursor.E_RESIZE_CURSOR) : null);
		int right = widget.getPreferredSize().width;
		areaC.add(widget, BorderLayout.EAST);
		
		/**
		 * Southern Area
		 */
		JComponent areaS = PanelFactory.newClearPanel();
		areaS.add(new FrameWidget(ImageKey.getSW(),resizableBoth ? new MouseStrategy_ResizeSW() : null, resizableBoth ? new Cursor(Cursor.SW_RESIZE_CURSOR) : null), BorderLayout.WEST);
		areaS.add(new FrameWidget(ImageKey.getS(),resizableH ? new MouseStrategy_ResizeS() : null, resizableH ? new Cursor(Cursor.S_RESIZE_CURSOR) : null), BorderLayout.CENTER);
		areaS.add(new FrameWidget(ImageKey.getSE(),resizableBoth ? new MouseStrategy_ResizeSE() : null, resizableBoth ? new Cursor(Cursor.SE_RESIZE_CURSOR) : null), BorderLayout.EAST);
		int bottom = areaS.getPreferredSize().height;
		
		setLayout(new BorderLayout());
		// On touch devices with any resizable axis, the border is wrapped in a layered pane that
		// adds a finger-sized resize handle above everything.
		if (resizableEither && AbstractApp.isTouch()) {
			JComponent area = LAF.Area.clear();
			area.add(areaN, BorderLayout.NORTH);
			area.add(areaC, BorderLayout.CENTER);
			area.add(areaS, BorderLayout.SOUTH);

			JLayeredPane stack = new TouchStack(area);
			add(stack, BorderLayout.CENTER);
		} else {
			add(areaN, BorderLayout.NORTH);
			add(areaC, BorderLayout.CENTER);
			add(areaS, BorderLayout.SOUTH);
		}

		return new Insets(top,left,bottom,right);
	}
	
	/**
	 * JLayeredPane has no layout manager by default, so doLayout stretches both layers over the
	 * full pane by hand.
	 */
	private class TouchStack extends JLayeredPane {
		
		private final JComponent _mainArea;
		
		TouchStack(JComponent mainArea) {
			_mainArea = mainArea;
			
			add(_mainArea, JLayeredPane.DEFAULT_LAYER);
			
			_touchLayer = new TouchLayer();
			add(_touchLayer, JLayeredPane.MODAL_LAYER);
		}
		
		@Override
		public void doLayout() {
			super.doLayout();
			
			Dimension size = getSize();
			_mainArea.setBounds(0, 0, size.width, size.height);
			_touchLayer.setBounds(0,0,size.width, size.height);
		}
	}
	
	/**
	 * Assigned only when TouchStack is built; null otherwise.
	 */
	private TouchLayer _touchLayer = null;
	/**
	 * Length in pixels of each leg of the triangular touch handle.
	 */
	private static final int TOUCH_HANDLE_DIM = 28;
	public static final Color TOUCH_HANDLE_COLOR = new Color(7, 59, 104, 200);
	/**
	 * The layer has no mouse listeners of its own, so ordinary clicks reach the components beneath
	 * it. It watches all mouse events through a toolkit-wide listener and takes over only those
	 * that fall in its corner handle.
	 */
	private class TouchLayer
	extends JComponent
	implements AWTEventListener
	{
		private final MouseStrategy _mouser;
		private boolean _armed;
		
		TouchLayer() {
			_mouser = new MouseStrategy_ResizeSE();
			_armed = false;
			
			setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
		}
		
		@Override
		public void addNotify() {
			super.addNotify();
			Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}
		
		@Override
		public void removeNotify() {
			Toolkit.getDefaultToolkit().removeAWTEventListener(this);
			_armed = false;
			super.removeNotify();
		}
		
		/**
		 * Right triangle in the bottom-right corner. Example: a 400x300 layer gives the vertices
		 * (371,299), (399,271) and (399,299).
		 */
		private Polygon buildHotSpot() {
			Dimension size = getSize();
			int maxX = size.width-1;
			int maxY = size.height-1;
			return new Polygon(new int[] {maxX - TOUCH_HANDLE_DIM, maxX, maxX }, new int[] { maxY, maxY - TOUCH_HANDLE_DIM, maxY }, 3);
		}
		
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D)g;
			
			g2.setPaint(TOUCH_HANDLE_COLOR);
			Polygon hotSpot = buildHotSpot();
			g2.drawPolygon(hotSpot);
			g2.fillPolygon(hotSpot);
		}
		
		/**
		 * Walks up the parents to the nearest enclosing frame, or returns null.
		 */
		private TabletopGumpFrame findGumpFrame(Component comp) {
			while(null != comp) {
				if(comp instanceof TabletopGumpFrame)
					return (TabletopGumpFrame)comp;
				
				comp = comp.getParent();
			}
			
			return null;
		}

		@Override
		public void eventDispatched(AWTEvent event) {
			if(!(event instanceof MouseEvent))
				return;
			
			MouseEvent me = (MouseEvent)event;
			final JFrame frame = _tabletop.accessApp().accessFrame();
			Component component = me.getComponent();
			if(!SwingUtilities.isDescendingFrom(component, frame))
				return;
			
			
			//detect if an overlapped gumpframe
			TabletopGumpFrame gumpFrame = findGumpFrame(component);
			if(gumpFrame != TabletopGumpFrame.this)
				return;
			
			/**we only care about mouse events which bare on ourself*/
			MouseEvent converted = SwingUtilities.convertMouseEvent(me.getComponent(), me, this);
			Point mouseAt = converted.getPoint();
			int id = converted.getID();
			
			boolean contains = contains(mouseAt.x, mouseAt.y);
			
			if(contains) {
				/** if it "contains" then we own it and we consume */
				me.consume();
				if(id == MouseEvent.MOUSE_PRESSED) {
					/** assume GumpFrame is now "active" */
					_armed = true;
					_mouser.onPress(converted);
				}
			}
			
			if(_armed) {
				/** if we are hot then we also consume the rest of the sequence */
				me.consume();
				if(id == MouseEvent.MOUSE_DRAGGED) {
					_mouser.onDrag(converted);
				}else if(id == MouseEvent.MOUSE_RELEASED) {
					_mouser.onRelease(converted);
					_armed = false;
				}
			}
		}

		/**
		 * Polygon.contains follows Shape insideness, which leaves out points on the bottom and
		 * right edges. The bottom row and right column along the handle's legs are added back.
		 * Example: in 400x300, the point (399,299) fails the polygon test but passes the maxY row
		 * check.
		 */
		public boolean contains(int x, int y) {
			if(buildHotSpot().contains(x, y))
				return true;
			
			Dimension size = getSize();
			int maxX = size.width-1;
			int maxY = size.height-1;
			if(y==maxY) {
				return x >= maxX - TOUCH_HANDLE_DIM;
			}
			
			if(x==maxX) {
				return y >= maxY - TOUCH_HANDLE_DIM;
			}
			
			return false;
		}
		
	}

	/**
	 * Deactivates the active gump, marks the model inactive and stores the current bounds, before
	 * the tabletop removes this frame.
	 */
	public void selfDestruct() {
		TabletopGump active = accessActiveGump();
		if (active != null) {
			active.deactivate();
		}
		final Rectangle modelRect = getBounds();
		final Rectangle gumpBounds = getGumpBounds();
		_model.setActive(false);

		modelRect.width = gumpBounds.width;
		modelRect.height = gumpBounds.height;
		_model.setBounds(modelRect);

		accessTabletop().removeGumpFrame(this);
	}
	
	protected TabletopAndGumpView accessTabletop() {
		return _tabletop;
	}
	
	/**
	 * True while the frame has any parent component.
	 */
	public boolean isOnTabletop() {
		return null != getParent();
	}
	
	/**
	 * No mouse strategy or cursor; the widget still swallows mouse events through its empty
	 * listener.
	 */
	public static FrameWidget buildInertWidget(String key) {
		return new FrameWidget(key);
	}
	
	/**
	 * Builds a static 3x3 border from the minimal theme around any content, with no move or resize
	 * behaviour and no frame state.
	 */
	public static JComponent wrap(JComponent content) {
		/**
		 * Northern Area
		 */
		JComponent areaN = PanelFactory.newClearPanel();
		areaN.add(buildInertWidget(Minimal.getNW()), BorderLayout.WEST);
		areaN.add(buildInertWidget(Minimal.getN()), BorderLayout.CENTER);
		areaN.add(buildInertWidget(Minimal.getNE()), BorderLayout.EAST);
		
		/**
		 * Central Area
		 */
		JComponent areaC = PanelFactory.newClearPanel();
		areaC.add(buildInertWidget(Minimal.getW()), BorderLayout.WEST);
		areaC.add(content, BorderLayout.CENTER);
		areaC.add(buildInertWidget(Minimal.getE()), BorderLayout.EAST);
		
		/**
		 * Southern Area
		 */
		JComponent areaS = PanelFactory.newClearPanel();
		areaS.add(buildInertWidget(Minimal.getSW()), BorderLayout.WEST);
		areaS.add(buildInertWidget(Minimal.getS()), BorderLayout.CENTER);
		areaS.add(buildInertWidget(Minimal.getSE()), BorderLayout.EAST);
		
		JComponent area = PanelFactory.newClearPanel();
		area.add(areaN, BorderLayout.NORTH);
		area.add(areaC, BorderLayout.CENTER);
		area.add(areaS, BorderLayout.SOUTH);
		return area;
	}
	
	/**
	 * Fills the tint before the children paint, so borders and content are drawn over it. With
	 * opaqueGump the tint's alpha is dropped and the whole area is filled; otherwise it is inset.
	 * Example: a 400x300 frame is filled at (4,20) with size 392x276.
	 */
	protected void paintChildren(Graphics g)
	{
		final Dimension size = getSize();
		accessTabletop().accessApp();
		Color color = accessFirstGump().accessTint();
		if (accessTabletop().accessApp().accessPreferences().accessBoolean("opaqueGump")) {
			g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue()));
			g.fillRoundRect(0, 0, size.width, size.height, 4, 4);
		} else {
			g.setColor(color);
			g.fillRoundRect(4, 20, size.width - 8, size.height - 24, 4, 4);
		}

		super.paintChildren(g);
	}

	/**
	 * These four limits always come from the first gump, whichever tab is active.
	 */
	private int defineMinWidth() {
		return accessFirstGump().defineMinimumSize().width;
	}
	
	private int defineMinHeight() {
		return accessFirstGump().defineMinimumSize().height;
	}
	
	private int defineMaxWidth() {
		return accessFirstGump().defineMaximumSize().width;
	}
	
	private int defineMaxHeight() {
		return accessFirstGump().defineMaximumSize().height;
	}

	/**
	 * Throws IllegalArgumentException for a gump not housed here. Otherwise it swaps content in
	 * directly and marks its tab selected without firing the tab action.
	 */
	public void demandGump(TabletopGump gump) {
		boolean found = false;
		for(TabletopGump existingGump : _gumps) {
			if(gump == existingGump) {
				found = true;
				break;
			}
		}
		
		if(!found)
			throw new IllegalArgumentException("gump not housed by this frame: "+gump);
		
		replaceContent(gump);
		if(isGroupable())
			accessTab(gump)._toggle.setSelected(true);
	}
	
	/**
	 * FrameWidget's listener forwards press, release, drag and move to the strategy.
	 */
	private interface MouseStrategy {
		void onPress(MouseEvent me);
		void onRelease(MouseEvent me);
		void onDrag(MouseEvent me);
		void onMove(MouseEvent me);
		void onEnter(MouseEvent me);
	}
	
	/**
	 * Press records the cursor's screen position and a snapshot of the bounds. Each drag applies
	 * the total offset from that anchor to the snapshot rather than adding increments, so nothing
	 * accumulates. Screen coordinates stay steady while the frame moves under the cursor.
	 */
	private abstract class MouseStrategy_Resize
	implements MouseStrategy
	{
		private final boolean _allowHorizontal;
		private final boolean _allowVertical;
		private Point _anchor = null;
		private Rectangle _lastKnownBounds = null;
		
		private MouseStrategy_Resize(boolean allowHorizontal, boolean allowVertical) {
			_allowHorizontal = allowHorizontal;
			_allowVertical = allowVertical;
		}
		
		/**
		 * A copy, so each applyDelta can edit it freely and the snapshot stays the base for every
		 * drag.
		 */
		protected final Rectangle lastKnownBounds() {
			return new Rectangle(_lastKnownBounds);
		}
		
		public void onPress(MouseEvent me) {
			demandSelf();
			_anchor = me.getLocationOnScreen();
			_lastKnownBounds = TabletopGumpFrame.this.getBounds();
		}

		/**
		 * Nudges the frame off the menu button area and clears the press state.
		 */
		public void onRelease(MouseEvent me) {
			pushGumpAwayFromSafeZones();
			_anchor = null;
			_lastKnownBounds = null;
		}

		public void onMove(MouseEvent me) {
			//do nothing here
		}

		public void onDrag(MouseEvent me) {
			final Point current = me.getLocationOnScreen();
			if (null == current) {
				LoggingManager.severe(MouseStrategy_Resize.class, "current unexpectedly null");
				return;
			}
			// A drag without a recorded press, for example one that began elsewhere, is ignored.
			if (null == _anchor) {
				LoggingManager.severe(MouseStrategy_Resize.class, "_anchor unexpectedly null");
				return;
			}

			Point delta = new Point(current.x - _anchor.x, current.y - _anchor.y);
			if (!_allowHorizontal)
				delta.x = 0;
			if (!_allowVertical)
				delta.y = 0;

			if (0 == delta.x && 0 == delta.y)
				return;

			// The bounds are persisted on every drag step, not only on release.
			applyDelta(delta.x, delta.y);

			validate();
			repaint();
			// Update persisted data
			persistFrame();
		}

		public void onEnter(MouseEvent me) {
			//do nothing here
		}
		
		protected abstract void applyDelta(int deltaX, int deltaY);
	}
	
	/**
	 * Drives the title bar. A press in the top 5-pixel strip of a vertically resizable frame
	 * becomes a north-edge resize using the inherited anchor logic; any other press moves the
	 * frame.
	 */
	private class MouseStrategy_Move
	extends MouseStrategy_Resize
	{
		private Point _prior = null;
		private boolean _isResizing = false;
		private final Cursor _cursorResize = new Cursor(Cursor.N_RESIZE_CURSOR);
		
		private MouseStrategy_Move() {
			super(false,true);
		}
		
		/**
		 * Only vertical resizing can start from the title bar.
		 */
		private boolean isInResizeArea(Point mouseAt) {
			return mouseAt.y<5 && isResizable()[1];
		}
		
		public void onPress(MouseEvent me) {
			final Point mouseAt = me.getPoint();
			_isResizing = isInResizeArea(mouseAt);
			if(!_isResizing) {
				TabletopGumpFrame.this.demandSelf();
				_prior = mouseAt;
			}else {
				_prior = null;
				// The inherited press brings the frame forward and records the anchor.
				super.onPress(me);
			}
		}
		
		public void onRelease(MouseEvent me) {
			pushGumpAwayFromSafeZones();
			_isResizing = false;
			_prior = null;
		}

		/**
		 * Changes the cursor only on a transition: the resize cursor inside the strip, and null
		 * elsewhere to restore the inherited cursor.
		 */
		public void onMove(MouseEvent me) {
			FrameWidget widget = (FrameWidget) me.getSource();
			
			if(isInResizeArea(me.getPoint())) {
				if(_cursorResize != widget.getCursor())
					widget.setCursor(_cursorResize);
			}else if(_cursorResize == widget.getCursor()) {
				widget.setCursor(null);
			}
		}
		
		public void onDrag(MouseEvent me) {
			if(!_isResizing) {
				Point current = me.getPoint();
				// The point is relative to the widget, which moves with the frame.
				Point delta = new Point(current.x - _prior.x, current.y - _prior.y);  
				if(0 == delta.x &&  0 == delta.y)
					return;
				
				Point loc = TabletopGumpFrame.this.getLocation();
				loc.translate(delta.x, delta.y);
				TabletopGumpFrame.this.setLocation(loc);
				TabletopGumpFrame.this.repaint();
				// After the move the cursor sits again at the original grab point in widget
				// coordinates, so the reference stays that point. Example: press at (10,5) and
				// drag to (15,8): the frame moves by (5,3), and the reference remains (10,5).
				_prior = current;
				
				_prior.translate(-delta.x, -delta.y);
				
				persistFrame();
			}else
				super.onDrag(me);
		}

		public void onEnter(MouseEvent me) {
			onMove(me);
		}
		
		/**
		 * The top edge moves by deltaY while the height shrinks by the same amount. Clamping
		 * shifts y back so the bottom edge stays put. Example: y=100, height 300, min 200 and
		 * delta +150 give y=250, height 150; that is 50 short, so the result is y=200, height 200,
		 * with the bottom still at 400.
		 */
		protected void applyDelta(int deltaX, int deltaY) {
			Rectangle bounds = lastKnownBounds();
			int MIN_HEIGHT = 	  defineMinHeight();
			int MAX_HEIGHT = 	  defineMaxHeight();
			
			bounds.y += deltaY;
			bounds.height -= deltaY;
			if(bounds.height < MIN_HEIGHT) {
				int remainder = MIN_HEIGHT - bounds.height;
				bounds.y -= remainder;
				bounds.height = MIN_HEIGHT;
			}else if(bounds.height > MAX_HEIGHT) {
				int remainder = bounds.height - MAX_HEIGHT;
				bounds.y += remainder;
				bounds.height = MAX_HEIGHT;
			}

			TabletopGumpFrame.this.setBounds(bounds);
		}
	}
	
	private class MouseStrategy_ResizeNW
	extends MouseStrategy_Resize
	{
		private MouseStrategy_ResizeNW() {
			super(true,true);
		}

		/**
		 * Moves the left and top edges and keeps the right and bottom edges fixed when clamping.
		 * Any step that would put x or y at or below zero is skipped entirely, so that event
		 * leaves the bounds unchanged.
		 */
		protected void applyDelta(int deltaX, int deltaY) {
			Rectangle bounds = lastKnownBounds();
			int MIN_WIDTH = TabletopGumpFrame.this.defineMinWidth();
			int MIN_HEIGHT = TabletopGumpFrame.this.defineMinHeight();
			int MAX_WIDTH = TabletopGumpFrame.this.defineMaxWidth();
			int MAX_HEIGHT = TabletopGumpFrame.this.defineMaxHeight();
			
			bounds.x += deltaX;
			if(bounds.x<=0)
				return;


			bounds.y += deltaY;
			if(bounds.y<=0)
				return;
			
			bounds.width -= deltaX;
			if(bounds.width < MIN_WIDTH) {
				int remainder = MIN_WIDTH - bounds.width;
				bounds.x -= remainder;
				bounds.width = MIN_WIDTH;
			}else if(bounds.width > MAX_WIDTH) {
				int remainder = bounds.width - MAX_WIDTH;
				bounds.x += remainder;
				bounds.width = MAX_WIDTH;
			}
			
			bounds.height -= deltaY;
			if(bounds.height < MIN_HEIGHT) {
				int remainder = MIN_HEIGHT - bounds.height;
				bounds.y -= remainder;
				bounds.height = MIN_HEIGHT;
			}else if(bounds.height > MAX_HEIGHT) {
				int remainder = bounds.height - MAX_HEIGHT;
				bounds.y += remainder;
				bounds.height = MAX_HEIGHT;
			}
			
			TabletopGumpFrame.this.setBounds(bounds);
		}
	}
	
	private class MouseStrategy_ResizeNE
	extends MouseStrategy_Resize
	{
		private MouseStrategy_ResizeNE() {
			super(true,true);
		}

		/**
		 * The top edge works as in the north case. Width grows to the right, is clamped, then is
		 * capped so the right edge stays within the tabletop. Example: tabletop 1000 wide, x=700,
		 * width 250, delta +100: the width of 350 is capped at 300.
		 */
		protected void applyDelta(int deltaX, int deltaY) {
			Rectangle bounds = lastKnownBounds();
			int MIN_WIDTH = TabletopGumpFrame.this.defineMinWidth();
			int MIN_HEIGHT = TabletopGumpFrame.this.defineMinHeight();
			int MAX_WIDTH = TabletopGumpFrame.this.defineMaxWidth();
			int MAX_HEIGHT = TabletopGumpFrame.this.defineMaxHeight();
			
			bounds.y += deltaY;
			if(bounds.y<=0)
				return;
			
			bounds.width += deltaX;
			if(bounds.width<MIN_WIDTH)
				bounds.width = MIN_WIDTH;
			else if(bounds.width > MAX_WIDTH)
				bounds.width = MAX_WIDTH;
			
			Dimension tableTopSize = TabletopGumpFrame.this.accessTabletop().getSize();
			Rectangle lastBounds = lastKnownBounds().getBounds();
			if(lastBounds.x+bounds.width>tableTopSize.width)
				bounds.width = tableTopSize.width-lastBounds.x;
			
			bounds.height -= deltaY;
			if(bounds.height < MIN_HEIGHT) {
				int remainder = MIN_HEIGHT - bounds.height;
				bounds.y -= remainder;
				bounds.height = MIN_HEIGHT;
			}else if(bounds.height > MAX_HEIGHT) {
				int remainder = bounds.height - MAX_HEIGHT;
				bounds.y += remainder;
				bounds.height = MAX_HEIGHT;
			}
			
			TabletopGumpFrame.this.setBounds(bounds);
		}
	}
	
	private class MouseStrategy_ResizeW
	extends MouseStrategy_Resize
	{
		private MouseStrategy_ResizeW() {
			super(true,false);
		}

		/**
		 * Moves the left edge and keeps the right edge fixed; a step reaching x at or below zero
		 * is skipped.
		 */
		protected void applyDelta(int deltaX, int deltaY) {
			Rectangle bounds = lastKnownBounds();
			int MIN_WIDTH = TabletopGumpFrame.this.defineMinWidth();
			int MAX_WIDTH = TabletopGumpFrame.this.defineMaxWidth();
			
			bounds.x += deltaX;
			if(bounds.x<=0)
				return;
			
			bounds.width -= deltaX;
			if(bounds.width < MIN_WIDTH) {
				int remainder = MIN_WIDTH - bounds.width;
				bounds.x -= remainder;
				bounds.width = MIN_WIDTH;
			}else if(bounds.width > MAX_WIDTH) {
				int remainder = bounds.width - MAX_WIDTH;
				bounds.x += remainder;
				bounds.width = MAX_WIDTH;
			}
			
			TabletopGumpFrame.this.setBounds(bounds);
		}
	}
	
	private class MouseStrategy_ResizeE
	extends MouseStrategy_Resize
	{
		private MouseStrategy_ResizeE() {
			super(true,false);
		}

		/**
		 * setSize keeps the location, so only the right edge moves; it is capped at the tabletop's
		 * width.
		 */
		protected void applyDelta(int deltaX, int deltaY) {
			Dimension size = lastKnownBounds().getSize();
			int MIN_WIDTH = TabletopGumpFrame.this.defineMinWidth();
			int MAX_WIDTH = TabletopGumpFrame.this.defineMaxWidth();
			
			size.width += deltaX;
			if(size.width<MIN_WIDTH)
				size.width = MIN_WIDTH;
			else if(size.width > MAX_WIDTH)
				size.width = MAX_WIDTH;
			
			Dimension tableTopSize = TabletopGumpFrame.this.accessTabletop().getSize();
			Rectangle lastBounds = lastKnownBounds().getBounds();
			if(lastBounds.x+size.width>tableTopSize.width)
				size.width = tableTopSize.width-lastBounds.x;
			
			TabletopGumpFrame.this.setSize(size);
		}
	}
	
	private class MouseStrategy_ResizeSW
	extends MouseStrategy_Resize
	{
		private MouseStrategy_ResizeSW() {
			super(true,true);
		}

		/**
		 * The left edge works as in the west case. Height grows downward, and the tabletop cap is
		 * applied after the min and max clamp, so it takes precedence.
		 */
		protected void applyDelta(int deltaX, int deltaY) {
			Rectangle bounds = lastKnownBounds();
			int MIN_WIDTH = TabletopGumpFrame.this.defineMinWidth();
			int MIN_HEIGHT = TabletopGumpFrame.this.defineMinHeight();
			int MAX_WIDTH = TabletopGumpFrame.this.defineMaxWidth();
			int MAX_HEIGHT = TabletopGumpFrame.this.defineMaxHeight();
			
		    bounds.x += deltaX;
			if(bounds.x<=0)
				return;
			
			bounds.width -= deltaX;
			if(bounds.width < MIN_WIDTH) {
				int remainder = MIN_WIDTH - bounds.width;
				bounds.x -= remainder;
				bounds.width = MIN_WIDTH;
			}else if(bounds.width > MAX_WIDTH) {
				int remainder = bounds.width - MAX_WIDTH;
				bounds.x += remainder;
				bounds.width = MAX_WIDTH;
			}
			
			bounds.height += deltaY;
			if(bounds.height < MIN_HEIGHT) {
				bounds.height = MIN_HEIGHT;
			}else if(bounds.height > MAX_HEIGHT) {
				bounds.height = MAX_HEIGHT;
			}
			
			Dimension tableTopSize = TabletopGumpFrame.this.accessTabletop().getSize();
			Rectangle lastBounds = lastKnownBounds().getBounds();
			if(lastBounds.y+bounds.height>tableTopSize.height)
				bounds.height = tableTopSize.height-lastBounds.y;
			
			TabletopGumpFrame.this.setBounds(bounds);
		}
	}
	
	private class MouseStrategy_ResizeS
	extends MouseStrategy_Resize
	{
		private MouseStrategy_ResizeS() {
			super(false,true);
		}

		/**
		 * Only the bottom edge moves, clamped, then capped at the tabletop's height.
		 */
		protected void applyDelta(int deltaX, int deltaY) {
			Dimension size = lastKnownBounds().getSize();
			int MIN_HEIGHT = TabletopGumpFrame.this.defineMinHeight();
			int MAX_HEIGHT = TabletopGumpFrame.this.defineMaxHeight();
			
			size.height += deltaY;
			if(size.height < MIN_HEIGHT) {
				size.height = MIN_HEIGHT;
			}else if(size.height > MAX_HEIGHT) {
				size.height = MAX_HEIGHT;
			}
			
			Dimension tableTopSize = TabletopGumpFrame.this.accessTabletop().getSize();
			Rectangle lastBounds = lastKnownBounds().getBounds();
			if(lastBounds.y+size.height>tableTopSize.height)
				size.height = tableTopSize.height-lastBounds.y;
			
			TabletopGumpFrame.this.setSize(size);
		}
	}
	
	private class MouseStrategy_ResizeSE
	extends MouseStrategy_Resize
	{
		private MouseStrategy_ResizeSE() {
			super(true,true);
		}

		/**
		 * Grows right and down from a fixed top-left corner; both axes are clamped, then capped at
		 * the tabletop's edges.
		 */
		protected void applyDelta(int deltaX, int deltaY) {
			Dimension size = lastKnownBounds().getSize();
			int MIN_WIDTH = TabletopGumpFrame.this.defineMinWidth();
			int MIN_HEIGHT = TabletopGumpFrame.this.defineMinHeight();
			int MAX_WIDTH = TabletopGumpFrame.this.defineMaxWidth();
			int MAX_HEIGHT = TabletopGumpFrame.this.defineMaxHeight();
			
			size.width += deltaX;
			if(size.width<MIN_WIDTH)
				size.width = MIN_WIDTH;
			else if(size.width > MAX_WIDTH)
				size.width = MAX_WIDTH;
			
			size.height += deltaY;
			if(size.height < MIN_HEIGHT) {
				size.height = MIN_HEIGHT;
			}else if(size.height > MAX_HEIGHT) {
				size.height = MAX_HEIGHT;
			}
			
			Dimension tableTopSize = TabletopGumpFrame.this.accessTabletop().getSize();
			Rectangle lastBounds = lastKnownBounds().getBounds();
			if(lastBounds.y+size.height>tableTopSize.height)
				size.height = tableTopSize.height-lastBounds.y;
			
			if(lastBounds.x+size.width>tableTopSize.width)
				size.width = tableTopSize.width-lastBounds.x;
			
			TabletopGumpFrame.this.setSize(size);
		}
	}

	/**
	 * Sizes and draws one border piece from its image.
	 */
	private interface PaintStrategy
		{
		Dimension preferredSize(Dimension imageSize);
		void paint(Graphics g, JComponent widget, Image img, Dimension imageSize);
		}
	
	/**
	 * Repeats the image across the width starting at x=0; the last copy is clipped. Example: width
	 * 100 with a 32-pixel image draws at 0, 32, 64 and 96. A preferred width of 0 lets the layout
	 * stretch it.
	 */
	private static class PaintStrategy_FillHorizontal
	implements PaintStrategy
		{
		public void paint(Graphics g, JComponent widget, Image img, Dimension imageSize) {
			Dimension size = widget.getSize();
			
			for(int x=0; x<size.width; x+=imageSize.width) {
				g.drawImage(img,x,0,widget);
			}
		}

		public Dimension preferredSize(Dimension imageSize) {
			return new Dimension(0,imageSize.height);
		}

	}
	
	/**
	 * The vertical counterpart: tiles down the height, with preferred height 0 and the image's
	 * width.
	 */
	private static class PaintStrategy_FillVertical
	implements PaintStrategy
	{
	public void paint(Graphics g, JComponent widget, Image img, Dimension imageSize) {
		Dimension size = widget.getSize();
		
		for(int y=0; y<size.height; y+=imageSize.height) {
			g.drawImage(img,0,y,widget);
		}
	}

	public Dimension preferredSize(Dimension imageSize) {
		return new Dimension(imageSize.width,0);
	}

}	
	
	/**
	 * Used for corners: drawn once at its natural size.
	 */
	private static class PaintStrategy_Fixed
	implements PaintStrategy
	{
	public void paint(Graphics g, JComponent widget, Image img, Dimension imageSize) {
		g.drawImage(img,0,0,widget);
	}

	public Dimension preferredSize(Dimension imageSize) {
		return new Dimension(imageSize.width,imageSize.height);
	}

}	
	
	/**
	 * Loads the image for its key, picks the paint strategy from that key and routes mouse input
	 * to its strategy. Without a strategy it still installs an empty listener, so events stop
	 * here.
	 */
	private static class FrameWidget
			extends JComponent {
		private final Image _img;
		private final Dimension _imgSize;
		private final 	  PaintStrategy _paintStrategy;
		private final 	  MouseStrategy _mouseStrategy;
		
		private FrameWidget(String key) {
			this(key,null,null);
		}
		
		private FrameWidget(String key, MouseStrategy mouseStrategy, Cursor cursor) {
			ImageIcon icon = LAF.GumpFrame.loadIcon(key);
			_img = icon.getImage();
			_imgSize =  new Dimension(icon.getIconWidth(), icon.getIconHeight());
			_mouseStrategy = mouseStrategy;
			if(null != mouseStrategy) {
				Mouser mouser = new Mouser();
				addMouseListener(mouser);
				addMouseMotionListener(mouser);
			}else {
				addMouseListener(new InertMouser());
			}
			
			_paintStrategy = TabletopGumpFrame.choosePaintStrategy(key);
			setPreferredSize(_paintStrategy.preferredSize(_imgSize));
			
			if(null != cursor)
				setCursor(cursor);
		}
		
		public final void paintComponent(Graphics g) {
			super.paintComponent(g);
			_paintStrategy.paint(g, this, _img, _imgSize);			
		}
		
		private final static class InertMouser
		extends MouseAdapter
		{
			
		}
		/**
		 * Forwards press, release, drag and move; clicks, enter and exit are dropped.
		 */
		private class Mouser
		implements MouseListener, MouseMotionListener
		{

			public void mouseClicked(MouseEvent e) {
				//do nothing here
			}
			public void mousePressed(MouseEvent e) {
				_mouseStrategy.onPress(e);
			}
			public void mouseReleased(MouseEvent e) {
				_mouseStrategy.onRelease(e);
			}
			public void mouseEntered(MouseEvent e) {
				//do nothing here
			}
			public void mouseExited(MouseEvent e) {
				//do nothing here
			}
			
			public void mouseDragged(MouseEvent e) {
				_mouseStrategy.onDrag(e);
			}
			public void mouseMoved(MouseEvent e) {
				_mouseStrategy.onMove(e);
			}
		}
	}

	/**
	 * Does nothing for a non-groupable frame. The walker gets a new list, so changing it does not
	 * alter _gumps.
	 */
	public void walkGroupedGumps(GroupedGumpWalker walker) {
		if(!isGroupable())
			return;
		
		ArrayList<GroupableGump> gumps = new ArrayList<GroupableGump>(_gumps.size());
		for(TabletopGump gump : _gumps) {
			gumps.add((GroupableGump)gump);
		}
		walker.walk(gumps);
	}

	/**
	 * Returns the current useDockableUI preference and stores it in popout, replacing any value
	 * set through setPopout or PopoutAction.
	 */
	public boolean isPopout() {
		popout = Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("useDockableUI");
		return popout;
	}

	public void setPopout(boolean state) {
		popout = state;
	}

	public void demandSelf() {
		demandSelf(true);
	}
	
	/**
	 * The tabletop decides how to bring this frame forward; the flag is passed on unchanged.
	 */
	public void demandSelf(boolean activate) {
		accessTabletop().demandFrame(this, activate);
	}

}
