/*
 * Shows one roster group as a collapsible strip: a header button whose text counts the group's
 * creatures, next to a scroll pane holding a wrapping JList of creature cards. refresh() asks the
 * control to resolve the group's contents from the game model and recounts them. Renderer draws
 * each entry as a creature card, a round marker or an event placeholder. Mouser turns a press and
 * release on the same cell into demands, a console or a creature menu, and Selector copies list
 * selection into the app's selected creatures. Xfer moves creature UINs between groups by drag and
 * drop. The stored _orientation drives both LayoutArea's bounds and its painted bands.
 */
package com.calsatro.d20.common.init;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.AbstractGameModel;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.lf.CreaturePanel;
import com.calsatro.d20.common.lf.DamagePanel;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.lf.ui.RotatingButtonUI;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.layout.AbsoluteLayout;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

	class RosterGroupArea extends JComponent {


		
		private final AbstractApp _app;
		private final RosterGump.Control _control;
		
		/**
		 * Holds the scroll pane and header button and places them by hand in doLayout, so the
		 * header can sit above or beside the list.
		 */
		private LayoutArea _area;
		private JScrollPane _sPane;
		private JList _list;
		private Renderer _renderer;
		private final AbstractGameModel _model;
		private AbstractButton _buttonHeader;
		/**
		 * A SwingUtilities HORIZONTAL or VERTICAL value read by LayoutArea; it can differ from the
		 * list's own layout orientation value.
		 */
		private int _orientation;
		private final ImageIcon _expandedIcon = LAF.Icons.EXPAND_OPEN;
		private final ImageIcon _closedIcon = LAF.Icons.EXPAND_CLOSE;
		
		/**
		 * Thickness in pixels of the header band, either across the top or down the left side; the
		 * footer band uses GAP_FOOTER the same way on the opposite edge.
		 */
		static final int GAP_HEADER = 20;
		private static final int GAP_FOOTER = 10;
		
		
		RosterGroupArea(AbstractApp app, RosterGump.Control control, Action toggleAction) {
			_app=app;
			_control=control;
			_model=(AbstractGameModel) app.accessGame();
			_orientation=SwingUtilities.HORIZONTAL;
			// buildContent must run first, because updateButtonImage and accessCollapsed read the
			// button and scroll pane it creates.
			buildContent(toggleAction);
			updateButtonImage(accessCollapsed());
		}

		/**
		 * Collapsed state is only the scroll pane's visibility, with no separate flag, so
		 * accessCollapsed reads it straight back.
		 */
		void assignCollapsed(boolean collapsed){
			_sPane.setVisible(!collapsed);
			updateButtonImage(collapsed);
		}

		private void updateButtonImage(boolean collapsed){
			// A collapsed group shows the expand icon and an open group shows the close icon.
			if (collapsed){
				_buttonHeader.setIcon(_expandedIcon);
			} else {
				_buttonHeader.setIcon(_closedIcon);
			}
		}

		boolean accessCollapsed(){
			return !_sPane.isVisible();
		}
		
		public RosterGump.Control accessControl() {
			return this._control;
		}


		private void buildContent(Action toggleAction){
			this._list = D20LF.Spcl.list(); 
			// Starts in VERTICAL_WRAP; updateOrientation later changes it only when asked for a
			// different value.
			this._list.setLayoutOrientation(JList.VERTICAL_WRAP);
			
			// One Renderer is kept in a field so updateOrientation can reach its shared wrapper
			// panel and change the border.
			this._list.setCellRenderer(this._renderer = new Renderer());
			
			Mouser mouser = new Mouser();
			this._list.addMouseListener(mouser);
			this._list.addMouseMotionListener(mouser);
			
			this._list.setDragEnabled(true);
			// Dragging out is always enabled, but a handler that builds and accepts transfers is
			// installed only when the control supports transfer.
			if(_control.supportXfer())
				this._list.setTransferHandler(new Xfer());
			
			this._list.addListSelectionListener( new Selector());
			
			
			this._sPane = LAF.Area.sPane(this._list);
			// On non-touch screens both scroll bars are narrowed to 8 pixels, which also reduces
			// what the Renderer subtracts from a card's side.
			if (!AbstractApp.isTouch()){
				PanelFactory.fixWidth(this._sPane.getVerticalScrollBar(), 8);
				PanelFactory.fixHeight(this._sPane.getHorizontalScrollBar(), 8);
			}
			
			//header label

			this._buttonHeader = new JButton(toggleAction);
			_buttonHeader.setHorizontalAlignment(SwingConstants.LEFT);
			_buttonHeader.setCursor(new Cursor(Cursor.HAND_CURSOR));
			_buttonHeader.setContentAreaFilled(false);
			_buttonHeader.setBorder(null);
			_buttonHeader.setFont(D20LF.F.common(14f));
			_buttonHeader.setIconTextGap(0);
			_buttonHeader.setMargin(new Insets(0, 0, 0, 0));
			_buttonHeader.setForeground(new Color(230, 230, 230));
			D20LF.F.goBold(_buttonHeader);
			// RotatingButtonUI lets LayoutArea switch the header between horizontal and vertical
			// text when the orientation changes.
			_buttonHeader.setUI(new RotatingButtonUI());
			_buttonHeader.setMinimumSize(new Dimension(5,5));
			
			this._area=new LayoutArea();
			this._area.add(this._sPane);
			this._area.add(this._buttonHeader);
			
			setLayout(new BorderLayout());
			add(this._area, BorderLayout.CENTER);
		}

		
		private class Mouser extends EliteMouseAdapter implements MouseMotionListener{

			
			/**
			 * Row under the last left or right press, or -1 when none; a release acts only if it
			 * lands on the same row, so a drag between cells does nothing.
			 */
			private int _rowPressedLeft=-1;
			private int _rowPressedRight=-1;

			private int rowAt(MouseEvent me){
				Point mouseAt=me.getPoint();
				// locationToIndex returns the nearest cell even below the last one, so the bounds
				// test turns clicks in empty space into -1.
				int index=RosterGroupArea.this._list.locationToIndex(mouseAt);
				if(-1<index){
					Rectangle cellRect=RosterGroupArea.this._list.getCellBounds( index, index);
					if(!cellRect.contains(mouseAt))
						index=-1;
				}
				return index;
			}
			
			
			@Override
			public void mouseMoved(MouseEvent me) {
				// Tooltip text follows the hovered creature and is cleared over empty space or
				// non-creature entries, but only when the app shows tooltips.
				AbstractCreatureInPlay mini=creatureAt(me);
				if(RosterGroupArea.this._app.showTooltips()) {
					if(null==mini) {
						RosterGroupArea.this._list.setToolTipText(null);
					}else {
						RosterGroupArea.this._list.setToolTipText(mini.declareTooltip(RosterGroupArea.this._app));
					}
				}
			}
			
			private Object elementAt(MouseEvent me) {
				int row=rowAt(me);
				if(-1==row)
					return null;
				return RosterGroupArea.this._list.getModel().getElementAt(row);
			}
			
			private AbstractCreatureInPlay creatureAt(MouseEvent me) {
				Object element=elementAt(me);
				if(null==element || !(element instanceof AbstractCreatureInPlay))
					return null;
				else {
					return (AbstractCreatureInPlay) element;
				}
			}
			
			@Override
			protected void leftPressed(MouseEvent me) {
				// When D20LF.isMacPseudoRightClick reports true, the press and release go through
				// the right-button handlers so the menu still opens.
				if(D20LF.isMacPseudoRightClick(me)){
					rightPressed(me);
				}else {
					this._rowPressedLeft=rowAt(me);
				}
			}

			@Override
			protected void leftReleased(MouseEvent me) {
				if(D20LF.isMacPseudoRightClick(me)) {
					rightReleased(me);
				}
				else {
					int row=rowAt(me);
					if(row==this._rowPressedLeft) {
						AbstractCreatureInPlay ctr=creatureAt(me);
						if(null!=ctr) {
							// A single click, with or without control held, passes the creature to
							// recognizeDemand; a second click in quick succession opens the
							// creature console.
							int clicks=me.getClickCount();
							if(1==clicks) {
								if(me.isControlDown()) 
									RosterGroupArea.this._app.recognizeDemand(ctr, true);
								else
									RosterGroupArea.this._app.recognizeDemand(ctr);
							}
							if(2==clicks){
								//assume double click
								RosterGroupArea.this._app.demandCreatureConsole(ctr);
							}
						}
					}					
					// Reset after every left release so a later release without a matching press
					// never matches.
					this._rowPressedLeft=-1;
				}
			}

			@Override
			protected void rightPressed(MouseEvent me) {
				this._rowPressedRight=rowAt(me);
			}

			@Override
			protected void rightReleased(MouseEvent me) {
				int row=rowAt(me);
				if(row==this._rowPressedRight) {
					AbstractCreatureInPlay ctr=creatureAt(me);
					if(null!=ctr) {
						popup(ctr, rowAt(me));
					}
				}
				this._rowPressedRight=-1;
			}
			
			private void popup(AbstractCreatureInPlay creature, int row){
				// Clears the app's creature selection and refreshes the map view before the menu
				// is offered, whether or not the user may act on the creature.
				RosterGroupArea.this._app.accessSelectedCreatures().clear();
				RosterGroupArea.this._app.accessMapView().refresh();
				
				if(creature.isActionable(RosterGroupArea.this._app.accessUsername())) {
					Rectangle bounds=RosterGroupArea.this._list.getCellBounds(row,  row);
					
					int x;
					int y;
					// For a JList.VERTICAL list the menu opens at the cell's right edge, one pixel
					// above its top; otherwise at its left edge, offset down by the cell height.
					if(RosterGroupArea.this._list.getLayoutOrientation()==JList.VERTICAL){
						x=bounds.width;
						y=bounds.y-1;
					}else{
						x=bounds.x;
						y=bounds.height;
					}
					
					RosterGroupArea.this._app.accessCreatureMenu(creature).show(RosterGroupArea.this._list, x, y);
				}else {
					RosterGroupArea.this._app.displaySystemMessage("You do not command this Creature.");
				}
			}
		}

		
		private int determineOrientation( ){
			return _orientation;
		}
		/**
		 * The SwingUtilities orientation (HORIZONTAL or VERTICAL)
		 * @param desiredOrientation SwingUtilities orientation, HORIZONTAL or VERTICAL
		 */
		void updateOrientation(int desiredOrientation){
			// The SwingUtilities value is passed straight to setLayoutOrientation, so HORIZONTAL
			// (0) gives JList.VERTICAL (0), a single column, and VERTICAL (1) gives VERTICAL_WRAP
			// (1).
			int orientation=this._list.getLayoutOrientation( );
			_orientation = desiredOrientation;
			// The scroll, border and padding setup runs only when the list's value changes; since
			// construction leaves VERTICAL_WRAP, a first call with VERTICAL only stores
			// _orientation.
			if(orientation!=desiredOrientation){
				this._list.setLayoutOrientation(desiredOrientation);
				this._list.setOpaque(false);
				
				// Horizontal layout scrolls vertically with a one-pixel gap under each card and
				// pads the area top and bottom; vertical layout uses one visible row, scrolls
				// sideways and pads left and right.
				if(SwingUtilities.HORIZONTAL==desiredOrientation){
					this._sPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
					this._sPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
					
					this._renderer._ctrWrapper.setBorder( BorderFactory.createEmptyBorder(0, 0, 1, 0));
					this._area.setBorder(D20LF.Brdr.padded(GAP_HEADER, 0, GAP_FOOTER, 0));
				}else{
					this._list.setVisibleRowCount(1);
					this._sPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
					this._sPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
					this._renderer._ctrWrapper.setBorder( BorderFactory.createEmptyBorder(0, 0, 0, 1));
					this._area.setBorder(D20LF.Brdr.padded(0, GAP_HEADER, 0, GAP_FOOTER));
				}
			}
		}
		
		
		
		private class LayoutArea extends JComponent{
			
			private LayoutArea(){
				setLayout(new AbsoluteLayout());
			}

			@Override
			public void doLayout() {
				Dimension size=getSize();
				
				try
				{
				    RotatingButtonUI ui = ((RotatingButtonUI)_buttonHeader.getUI());
					// Horizontal puts the header across the top and the list below it: a 200 by
					// 300 area gives a header at 0,0 sized 200 by 20 and a list at 0,20 sized 200
					// by 270, leaving the 10-pixel footer.
					if(SwingUtilities.HORIZONTAL==determineOrientation()){
						_sPane.setBounds(new Rectangle(0, GAP_HEADER, size.width, ((size.height-GAP_HEADER)-GAP_FOOTER)));
						_buttonHeader.setBounds(new Rectangle(0, 0, size.width, GAP_HEADER));
						ui.makeHorizontal();
					}else{
						// Vertical puts the header in a 20-pixel strip on the left; the list
						// starts at x 20 and is 30 pixels narrower than the area.
						_sPane.setBounds(new Rectangle(GAP_HEADER, 0, ((size.width-GAP_HEADER)-GAP_FOOTER), size.height));
						_buttonHeader.setBounds(new Rectangle(0, 0, GAP_HEADER, size.height));
						ui.makeVertical();
					}
				}
				catch (Exception e){}


				// Forces the list to recompute its cells after a resize, since the Renderer sizes
				// each card from the scroll pane's current size.
				_list.updateUI();
			}
			
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				
				Dimension size=getSize();
				// An empty group paints "..." centred, with a font a quarter of the smaller side,
				// so a 200 by 300 area uses size 50.
				if(_list.getModel().getSize()==0){
					int fontSize=(size.width>size.height)?size.height/4:size.width/4;
					JAdvImageFactory.paintLabel(g, size.width/2, size.height/2, "...", D20LF.F.menu(fontSize), Color.DARK_GRAY);
				}
				
				Color bg=_control.defineBG();
				
				g.setColor(bg);
				boolean isNotCollapsed =!accessCollapsed();
				if(SwingUtilities.HORIZONTAL==determineOrientation()){

					g.fillRect(0, 0, size.width, GAP_HEADER);
					
					// The footer band is painted only while expanded; the header band is painted
					// in both states.
					if(isNotCollapsed){
						g.fillRect(0, size.height-GAP_FOOTER, size.width, GAP_FOOTER);
					}
				}else{
					g.fillRect(0, 0, GAP_HEADER, size.height);
					if(isNotCollapsed){
						g.fillRect(size.width-GAP_FOOTER, 0, GAP_FOOTER, size.height);
					}
				}
			}
		}
		
		
		
		private class Renderer implements ListCellRenderer{

			/**
			 * A single Creature component is reused to paint every creature cell, so its state is
			 * overwritten on each getListCellRendererComponent call.
			 */
			private final Creature _ctr=new Creature();
			private final TopOfTheOrder _top=new TopOfTheOrder();
			private final PlaceHolder _placeHolder=new PlaceHolder();
			
			private final JComponent _ctrWrapper=PanelFactory.newClearPanel();
			private class Creature extends JComponent{

				private class CreatureView extends JComponent{
					@Override
					protected void paintComponent(Graphics g) {
						super.paintComponent(g);
						
						Dimension size=getSize();
						
						ImageIcon icon = _ctr.icon;
						// Prefers the image provider's picture for the creature's image ID, then
						// the creature's icon if it has a positive width, then its bImg.
						Image img = _app.accessImageProvider().getCreatureImage(_ctr.getImageID());
						if (img == null) {
							if ((icon != null) && (icon.getIconWidth() > 0))
								img = icon.getImage();
							else
								img = _ctr.bImg;
						}
						
						img = img.getScaledInstance( img.getWidth(this), img.getHeight(this), Image.SCALE_SMOOTH);
						
						// The drawn size always has the panel's height, with the width following
						// the image's aspect ratio.
						Dimension imgSize=getScaledDimension(new Dimension(img.getWidth(this), img.getHeight(this)), size);
						
						g.drawImage(img,
								0, 0,
								imgSize.width, imgSize.height,
								0, 0,
								img.getWidth(this), img.getHeight(this),
								this
								);
					}
				}
				
				private class CreatureIDAwareView extends DamagePanel{

					private CreatureIDAwareView() {
						super(_app);
					}

					@Override
					public void paint(Graphics g) {
						// The damage overlay's alpha follows the app's damage-reveal setting, and
						// the creature's UIN is printed over it when creature IDs are showing.
						super.setPaintAlpha(_app.isDamageRevealedInRoster());
						super.paint(g);
						Rectangle bounds=new Rectangle(getSize());
						Dimension size=getSize();
						if(_app.isCreatureIDShowing()){
							String id=Long.toString(_ctr.getUIN());
							D20LF.FX.paintMessageOverAlpha((Graphics2D) g, id, bounds, 42);
						}
						final int PAD=4;
						//paint state effects
						CreaturePanel.paintUnderEffect(g, _ctr, size, this);
						//paint statuses
						CreaturePanel.paintStatus(g, _ctr, _app.accessBinder_Status(), bounds, bounds.width, PAD, this);
						g.dispose();
					}
					
					
				}
				
				/**
				 * Scales width to the boundary first, then height; when the height still differs
				 * it wins, so the result's height always equals the boundary's, e.g. 40 by 20 into
				 * 80 by 40 gives 80 by 40 after the first step.
				 */
				public Dimension getScaledDimension(Dimension imgSize, Dimension boundary) {

			        int original_width = imgSize.width;
			        int original_height = imgSize.height;
			        int bound_width = boundary.width;
			        int bound_height = boundary.height;
			        int new_width = original_width;
			        int new_height = original_height;

			        // first check if we need to scale width
			        if (original_width != bound_width) {
			            // scale width to fit
			            new_width = bound_width;
			            // scale height to maintain aspect ratio
			            new_height = (new_width * original_height) / original_width;
			        }

			        // then check if we need to scale even with the new height
			        if (new_height != bound_height) {
			            // scale height to fit instead
			            new_height = bound_height;
			            // scale width to maintain aspect ratio
			            new_width = (new_height * original_width) / original_height;
			        }

			        return new Dimension(new_width, new_height);
			    }
				
				private final JLabel _labelName;
				private final JLabel _mapName;
				private final CreatureIDAwareView _areaCenter;
				
				/**
				 * Selection is kept from the last update so paintComponent can draw the selected
				 * frame.
				 */
				private boolean _paint=false;
				private boolean _isSelected=false;
				private AbstractCreatureInPlay _ctr;
				private Creature(){
					this._labelName= LAF.Label.common("");
					this._labelName.setName("RosterName");
					
					this._labelName.setHorizontalAlignment(SwingConstants.LEFT);
					this._mapName = LAF.Label.common("");
					this._mapName.setName("MapName");
					this._mapName.setHorizontalAlignment(SwingConstants.LEFT);
					this._areaCenter=new CreatureIDAwareView();
					this._areaCenter.add( new CreatureView(), BorderLayout.CENTER);
					setLayout(new BorderLayout());
					add(this._labelName, BorderLayout.NORTH);
					add(this._areaCenter, BorderLayout.CENTER);
					add(this._mapName, BorderLayout.SOUTH);
					setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
				}
				


				private void update(AbstractCreatureInPlay ctr, int side, boolean selected){
					this._ctr=ctr;
					this._isSelected=selected;

					String fontName = "Bahnschrift";
					Map<TextAttribute, Object> attributes = new HashMap<>();
					attributes.put(TextAttribute.FAMILY, fontName);
					attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_REGULAR);

					this._labelName.setText(ctr.getName());
					this._labelName.setFont(Font.getFont(attributes));

					// The bottom label shows the initiative only for creatures with a map name and
					// is blank for the rest.
					if (ctr.getMapName() != null) {
						this._mapName.setText("init " + ctr.getInit());
					} else {
						this._mapName.setText("");
					}
					this._mapName.setFont(Font.getFont(attributes));

					// A selected card swaps the name label to a bold font and upper-case text.
					if (_isSelected)
					{
						attributes = new HashMap<>();
						attributes.put(TextAttribute.FAMILY, fontName);
						attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
						this._labelName.setFont(Font.getFont(attributes));
						this._labelName.setText(ctr.getName().toUpperCase());
					}

					PanelFactory.fixWidth(this._labelName, 0);
					this._labelName.setHorizontalAlignment(SwingConstants.CENTER);
					this._labelName.setVerticalAlignment(SwingConstants.TOP);
					this._mapName.setHorizontalAlignment(SwingConstants.CENTER);
					this._mapName.setVerticalAlignment(SwingConstants.TOP);

					// Label text uses a colour chosen to contrast with the team colour that
					// paintComponent fills behind it.
					Color teamColor = D20LF.Team.colorWithAlpha(this._ctr.getTemplate().getTeam());
					Color textColor = D20LF.C.getContrastingColor(teamColor);
					this._labelName.setForeground(textColor);
					this._mapName.setForeground(textColor);

					
					this._areaCenter.assignCreature(ctr);	
					// The card's image area is made square using the side the Renderer worked out
					// from the scroll pane.
					this._areaCenter.setPreferredSize(new Dimension(side, side));
					
					// validate lays out the reused component again now that its label text and
					// preferred size have changed.
					validate();
				}

				@Override
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					
					Graphics2D g2=(Graphics2D) g;
					Color color=g2.getColor();
					
					Dimension size=getSize();
					
					// y1 is the bottom row of the name label and splits the card into its name
					// band and body.
					int y1=this._labelName.getSize().height -1;
					
					Color tc=D20LF.Team.colorWithAlpha(this._ctr.getTemplate().getTeam());
					
					// Selected cards get a grey translucent body, a solid team-coloured name band,
					// a black divider and a black outline.
					if(_isSelected){
						g2.setStroke(new BasicStroke(2f));
						
						g2.setColor(new Color(200, 200, 200, 120));
						g2.fillRect(1, y1, size.width-3, (size.height -y1)-2);
						
						g2.setColor(tc);
						g2.fillRect(0, 0, size.width, y1+1);
						
						g2.setColor(Color.BLACK);
						g2.drawLine(0, y1+1, size.width, y1+1);
						g2.drawRect(0, 0, size.width, size.height);
					}
					else{
						// Unselected cards get rounded team-coloured bars at alpha 160 at the top
						// and bottom, each y1 minus 1 pixels tall.
						tc=new Color(tc.getRed(), tc.getGreen(), tc.getBlue(), 160);
						
						g2.setColor(tc);
						g2.fillRoundRect(0, 0, size.width, y1-1, y1/2, y1/2);
						g2.fillRoundRect(0, size.height-y1, size.width, y1-1, y1/2, y1/2);
					}

					// The Graphics colour is restored because the same Graphics goes on to paint
					// the child labels.
					g2.setColor(color);
				}
			}
			
			private class TopOfTheOrder extends JLabel{

				private TopOfTheOrder(){
					setHorizontalAlignment(SwingConstants.CENTER);
					setForeground(Color.DARK_GRAY);
					setFont(D20LF.F.common(12).deriveFont(Font.ITALIC));
				}
				
				private void update() {
					setText( "Round "+_model.accessCurrentRound());
				}
			}
			
			private class PlaceHolder extends JLabel{

				private PlaceHolder(){
					setHorizontalAlignment(SwingConstants.CENTER);
					setForeground(Color.DARK_GRAY);
					// The placeholder uses a 1-point font and empty text, and the renderer also
					// hides it.
					setFont(D20LF.F.common(1).deriveFont(Font.ITALIC));
				}
				
				private void update() {
					setText( "");
				}
			}
			
			private Renderer(){
				_ctrWrapper.add(_ctr, BorderLayout.CENTER);
			}

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// Cards are square: in a pane taller than wide the side is the width minus 4 and
				// minus any visible vertical bar, so 120 wide with an 8-pixel bar gives 108.
				if(value instanceof AbstractCreatureInPlay || value instanceof PublicCreatureInPlay){
					AbstractCreatureInPlay ctr=null;
					Dimension size=_sPane.getSize();
					int side;
					
					if(size.height>=size.width){
						side=size.width-4;
						
						JScrollBar bar = _sPane.getVerticalScrollBar();
						if (bar.isVisible())
							side -= bar.getSize().width ;
					}
					else{
						// In a wider pane the side is the height minus 2 and minus twice the name
						// label's height, then minus any visible horizontal bar.
						side=size.height-2-this._ctr._labelName.getSize().height-this._ctr._labelName.getSize().height;
						
						JScrollBar bar=_sPane.getHorizontalScrollBar();
						if(bar.isVisible())
							side -= bar.getSize().height;
					}
					
					ctr = (AbstractCreatureInPlay)value;
					this._ctr.update(ctr, side, isSelected);

					return this._ctrWrapper;
				}
				else if(value instanceof TopOfTheOrderMarker){
					this._top.update();
					return this._top;
				}
				else{
					// Entries that are neither creatures nor the round marker are events; with the
					// showRosterEvents preference off they render as a hidden placeholder.
					boolean showGMActions= _app.accessPreferences().accessBoolean("showRosterEvents");
					if(!showGMActions){
						this._placeHolder.update();
						this._placeHolder.setVisible(false);
						return this._placeHolder;
					}
					else{
						AbstractCreatureInPlay ctr=null;
						// With events shown, each one is drawn as a temporary creature named "-
						// EVENT -" on team 3, using the same card.
						CreatureTemplate template=new CreatureTemplate();
						template.setName("- EVENT -");
						byte eventTeam=3;
						template.setTeam( eventTeam);
						ctr= new CreatureInPlay(template);
						Dimension size=_sPane.getSize();
						int side;

						
						if(size.height>=size.width){
							side=size.width-4;

							JScrollBar bar = _sPane.getVerticalScrollBar();
							if (bar.isVisible())
								side -= bar.getSize().width ;
						}
						else{
							// This side subtracts the name label's height only once, then any
							// visible horizontal bar.
							side=size.height-2-this._ctr._labelName.getSize().height;

							JScrollBar bar=_sPane.getHorizontalScrollBar();
							if(bar.isVisible())
								side -= bar.getSize().height;
						}
						
						this._ctr.update(ctr, side, isSelected);
						return this._ctrWrapper;
					}
				}
			}
			
		}
		
		
		private class Xfer extends TransferHandler{

			@Override
			public int getSourceActions(JComponent c) {
				// Only moving is offered, so a drop takes members out of their source group rather
				// than copying them.
				return TransferHandler.MOVE;
			}

			@Override
			public Transferable createTransferable(JComponent c) {				
				Object[] selected = _list.getSelectedValues();
				// Returning null means no transfer starts when nothing is selected.
				if(null==selected || selected.length==0)
					return null;
				
				ArrayList<Long> UINs=new ArrayList<Long>(selected.length);

				for(Object member : selected){
					// Only creature entries contribute UINs; markers and events in the selection
					// are skipped, so the list may be empty.
					if(member instanceof AbstractCreatureInPlay){
						AbstractCreatureInPlay mini=(AbstractCreatureInPlay)member;
						UINs.add(new Long( mini.getUIN() ));
					}
				}
				
				return new RosterMembersTransferable(UINs);
			}

			@Override
			public boolean canImport(TransferHandler.TransferSupport support) {
				for(DataFlavor flavor : support.getDataFlavors()) {
					if(RosterMembersTransferable.FLAVOR.equals(flavor))
						return true;
				}
				return false;
			}

			@Override
			@SuppressWarnings("unchecked")
			public boolean importData(TransferHandler.TransferSupport support) {
				if(!canImport(support))
					return false;
				
				Transferable goods=support.getTransferable();
				
				try {
					// The control gets the dropped UINs and applies the move; an I/O failure is
					// logged as a warning, any other failure as severe, and both report the drop
					// as failed.
					_control.importMinis( (ArrayList<Long>) goods.getTransferData(RosterMembersTransferable.FLAVOR));
					return true;
				} catch (IOException ioe) {
					LoggingManager.warn(Xfer.class, "Unable to import",ioe);
				}catch(Exception e) {
					LoggingManager.severe(Xfer.class, "Unexpected exception during import",e);
				}
				return false;
			}
			
		}
		
		
		private class Selector implements ListSelectionListener{


			@Override
			public void valueChanged( ListSelectionEvent lse) {
				// Waits until the selection stops changing, then makes exactly the selected
				// creatures the app's selection, ignoring markers and events.
				if(!lse.getValueIsAdjusting()){
					ArrayList<AbstractCreatureInPlay> selected=new ArrayList<AbstractCreatureInPlay>();
					for(Object item: _list.getSelectedValues()){
						if(item instanceof AbstractCreatureInPlay)
							selected.add((AbstractCreatureInPlay) item);
					}
					_app.accessSelectedCreatures().selectOnly(selected);
				}
			}			
		}
		
		
		
	void refresh() {
		// Does nothing while the list does not exist yet.
		if(null==this._list) {
			return;
		}
		// Must run on the event thread, since it replaces Swing list data and header text.
		D20LF.throwIfNotEventThread();
		
		ArrayList population=_control.resolveRoster(this._model);
		_list.setListData(new Vector(population));
		
		int size=0;
		// The header counts only creatures, so a roster of a round marker, two creatures and an
		// event reads as 2 followed by the control's roster type.
		for(Object thing : population) {
			if(thing instanceof AbstractCreatureInPlay)
				size++;
		}
		StringBuilder txt=new StringBuilder();
		txt.append(size).append(' ').append(_control.defineRosterType());
		
		_buttonHeader.setText(txt.toString());
	}
}
