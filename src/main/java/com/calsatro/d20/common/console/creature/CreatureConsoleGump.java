/*
 * A removable tabletop gump pairs a creature portrait with a creature console in a split pane,
 * placed by default against the tabletop's top right edge. It holds the creature through a
 * CreatureReference and the console given by the caller; update pushes the creature into the
 * console, and focus requests are forwarded to it. Fido lets the gump framework find an existing
 * gump for a creature, and ConsolePanel stacks its halves when taller than wide.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.d20.common.lf.CreaturePanel;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.GroupableGump;
import com.calsatro.lf.gump.GumpRetrieverStrategy;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGump;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.lorbenix.jadvanced.layout.AbsoluteLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;

public final class CreatureConsoleGump extends AbstractTabletopGump implements GroupableGump {

	private final AbstractApp _app;
	
	private final Console_CreatureTemplate _console;
	
	private final CreatureReference _ctr;
	
	@Override
	public Color accessTint(){
		return LAF.Colors.CREATURE_GUMP_BG; 
	}
	
	public static class Fido implements GumpRetrieverStrategy {
		
		private final AbstractCreatureInPlay _ctr;
		
		public Fido(AbstractCreatureInPlay ctr){
			_ctr = ctr; 
		}
		
		@Override
		public boolean wantsGump(TabletopGump potentialGump){
			// Casts without a check, relying on the framework offering only the classes listed by
			// allowedGumps.
			if( _ctr.matches( ((CreatureConsoleGump)potentialGump).ctr() ) ){
				return true;
			} else
				return false; 
		}

		@Override
		public Class[] allowedGumps() {
			return new Class[]{ CreatureConsoleGump.class };
		}	
	}
	
	public CreatureConsoleGump(AbstractApp app, Console_CreatureTemplate console, AbstractCreatureInPlay ctr) {
		_app = app;
		_console = console;
		_ctr = new CreatureReference(ctr, app); 
	}
	
	@Override
	public boolean isPermanent() {
		return false;
	}

	public AbstractCreatureInPlay ctr(){
		return _ctr.ctr();
	}
	
	public CreatureTemplate template(){
		return _ctr.ctr().getTemplate();
	}
	
	@Override
	protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView tabletop) {
		
		Dimension tabletopSize = tabletop.getSize();
		// Default size comes from the tabletop size with the fractions 0.2 and 0.6.
		Dimension defaultSize = getGumpPrefSizeWithMinBound( tabletopSize, 0.2, 0.6 );
		
		// Right-aligned at the top: e.g. a 1000-wide tabletop and a 200-wide gump give x = 800, y
		// = 0.
		Rectangle bounds = new Rectangle( tabletopSize.width - defaultSize.width, 0, defaultSize.width, defaultSize.height );
		
		return new TabletopGumpModel( bounds );
	}

	@Override
	public String accessTitle() {
		return template().getName();
	}

	@Override
	public ArrayList<JMenuItem> buildContextMenu() {
		return null;
	}

	@Override
	protected JComponent buildGumpContent() {
		return new ConsolePanel();
	}

	@Override
	public Dimension defineMinimumSize() {
		return new Dimension(75,75); 
	}
	
	public boolean existsInGame(){
		return _ctr.existsInGame(); 
	}

	public void update(){
		// Reads the creature through the reference each time, so the console gets its current
		// state without taking focus.
		_console.assignCreature(ctr(), false);
	}
	
	public class ConsolePanel extends JComponent {

		/**
		 * This initializer runs before the constructor body, and Creature's constructor sets
		 * _areaCreaturePanel, so that field is filled when the split pane is built.
		 */
		private final Creature _areaCreature = new Creature();
		private final JComponent _areaConsole;
		private CreaturePanel _areaCreaturePanel;

		private final JSplitPane _splitPane;

		private ConsolePanel() {
			
			_areaConsole = _console.buildView();
			_splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, _areaCreature, _areaConsole );
			_splitPane.setContinuousLayout( true );
			_splitPane.setOneTouchExpandable( true );
			
			this.setLayout( new AbsoluteLayout() );
			this.add( _splitPane );
		}

		public class Creature extends JComponent {
			private Creature(){
				_areaCreaturePanel = new CreaturePanel(_ctr, _app);
			
				this.setLayout( new AbsoluteLayout() );
				this.setBorder( D20LF.Brdr.padded(2) );
				
				this.add(_areaCreaturePanel);
				this.setMinimumSize( new Dimension(64,64) );
			}
			
			@Override
			public void doLayout() {

				Dimension size = this.getSize();

				// Portrait stays square with a 2-pixel inset on the smaller side: a 300x120 area
				// gives a 116x116 panel at (2,2).
				if (size.width > size.height) {
					_areaCreaturePanel.setBounds(2, 2, size.height - 4, size.height - 4);
				}
				else {
					_areaCreaturePanel.setBounds(2, 2, size.width - 4, size.width -
						4);
				}
			}
			
			@Override
			protected void paintComponent(Graphics g){
				super.paintComponent(g);
				
				Dimension size = getSize();
			    // Draws two nested 1-pixel frames in the team colour around the same square, using
			    // the smaller dimension.
			    g.setColor(D20LF.Team.colorWithAlpha(template().getTeam()));
			    
			    int dim = ( size.width > size.height ) ? size.height : size.width;
			    
			    g.drawRect( 0, 0, dim - 1, dim - 1 );
			    g.drawRect( 1, 1, dim - 3, dim - 3 );  
			}
		}
		
		@Override
		public void doLayout() {
			Dimension size = this.getSize();
			
			_splitPane.setBounds(0,0, size.width, size.height );
			
			// Square or taller switches to a vertical split, so the portrait sits above the
			// console.
			if( size.height >= size.width ){
				_splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
			} else
				_splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		}
	}

	@Override
	public String defineGroup() {
		return "Mini";
	}

	@Override
	public JComponent declarePrimaryFocus() {
		return _console.declareInitialFocus();
	}

	@Override
	public Icon defineStartMenuIcon() {
		return LAF.StartMenu.ROSTER_ICON;
	}
}
