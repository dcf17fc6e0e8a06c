/*
 * Lays out named destinations side by side, each a column of creature tokens grouped under team
 * headers, and lets the user move creatures between neighbouring columns. Destinations are added
 * first, in left-to-right order, and then buildContent sets the grid and builds the columns. Each
 * column's Destination holds the very lists stored in the map. The arrow buttons move creatures
 * between those lists and call rebuildDestinations, which redraws from the updated map. Clicking a
 * creature asks the application to locate it.
 */
package com.calsatro.d20.common.target;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.calsatro.lf.win.MGWinUtil;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class CreatureDestinationView extends JComponent
{
	/**
	 * A destination whose name starts with this prefix is drawn without its name header.
	 */
	public static final String SUPPRESS_HEADER_PREFIX="_";
	
	private final AbstractApp _app;
	/**
	 * Maps destination name to its creature list; insertion order fixes the column order.
	 */
	private final LinkedHashMap _destinations;

	public CreatureDestinationView(AbstractApp app)
	{
		_app=app;
		_destinations=new LinkedHashMap();
	}

	public final void addDestination(String name)
	{
		addDestination(name, Collections.emptyList());
	}
	
	/**
	 * Stores a copy, so later edits to the caller's list do not reach the view. Reusing a name
	 * replaces its list but keeps its column position.
	 */
	public final void addDestination(String name, List population)
	{
		_destinations.put(name, new ArrayList(population));
	}
	
	/**
	 * Returns the live list, reflecting arrow moves, or null for an unknown name.
	 */
	public final ArrayList accessCreaturesAtDestination(String destinationName)
	{
		return (ArrayList)_destinations.get(destinationName);
	}

	/**
	 * Sets the layout once; later refreshes go through rebuildDestinations, which keeps it.
	 */
	public final void buildContent()
	{
		setLayout(new GridLayout(1,0, 4, 0));
		buildContent_Destinations();
	}

	private void buildContent_Destinations()
	{
		Comparator comparator=new TeamThenNameComparator();
		ArrayList destinations=new ArrayList(_destinations.entrySet());
		int numDestinations=destinations.size();
		Destination destination=null;
		ArrayList targetLeft=null;
		ArrayList targetRight=null;
		
		// Each destination gets the previous list as its left target and the next entry's list as
		// its right target. The first column therefore has no left arrow and the last no right
		// arrow.
		for( int i=0; i<numDestinations; i++)
		{
			if( i>0 )
				targetLeft=destination._contents;
			
			if( (i+1)>=numDestinations)
				targetRight=null;
			else
				targetRight=(ArrayList)((Map.Entry)destinations.get(i+1)).getValue();
			
			Map.Entry entry=(Map.Entry)destinations.get(i);
			String name=(String)entry.getKey();
			ArrayList population=(ArrayList)entry.getValue();

			// Sorts the stored list in place, so the map and the column share one order.
			Collections.sort(population, comparator);
			destination=new Destination(name, population, targetLeft, targetRight);

			add(buildContent_Destination(destination));
		}
	}
	
	public final void rebuildDestinations()
	{
		removeAll();
		buildContent_Destinations();
		MGWinUtil.forceValidate(this);
		repaint();
	}

	protected JComponent buildContent_Destination(Destination destination)
	{
		JComponent areaTokens=Box.createVerticalBox();
		areaTokens.setBorder(D20LF.Brdr.padded(4));
		
		Byte workingTeam=null;
		Iterator i=destination._contents.iterator();
		// The list is sorted by team, so a header added on each team change gives one header per
		// team ahead of its creatures. Struts separate the tokens, but none follows the last.
		while(i.hasNext())
		{
			AbstractCreatureInPlay mob=(AbstractCreatureInPlay)i.next();
			byte team=mob.getTemplate().getTeam();
			
			if( (workingTeam==null) || workingTeam.byteValue()!=team)
			{
				workingTeam=new Byte(team);
				areaTokens.add( new DestinationToken_Team(workingTeam, destination) );
				areaTokens.add(Box.createVerticalStrut(2));
			}
			
			areaTokens.add( new DestinationToken_Creature(mob, destination) );
			if( i.hasNext())
				areaTokens.add(Box.createVerticalStrut(2));
		}
		
		JScrollPane sPane=LAF.Area.sPane(PanelFactory.newHuggingPanelN(areaTokens), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		JPanel areaSkin=LAF.Area.Background.two();
		areaSkin.add(sPane, BorderLayout.CENTER);
		
		JPanel area=PanelFactory.newClearPanel();
		area.setBorder(D20LF.Brdr.padded(2));
		if(!destination._name.startsWith(SUPPRESS_HEADER_PREFIX))
			area.add(D20LF.L.labelCommon(destination._name, 2, 12), BorderLayout.NORTH);
		area.add(areaSkin, BorderLayout.CENTER);
		
		return area;
	}
	
	/**
	 * Holds references to the map's lists, not copies, so moves through a token show up after a
	 * rebuild.
	 */
	private class Destination
	{
		private final String _name;
		private final ArrayList _contents;
		private final ArrayList _targetLeft, _targetRight;
		
		private Destination(String name, ArrayList contents, ArrayList targetLeft, ArrayList targetRight)
		{
			_name=name;
			_contents=contents;
			_targetLeft=targetLeft;
			_targetRight=targetRight;
		}
	}
	
	private abstract class DestinationToken extends JPanel
	{
		private final Destination _destination;
		
		protected DestinationToken(Destination destination)
		{
			setName("BackgroundOne");
			
			_destination=destination;
		}
		
		protected Destination accessDestination()
		{
			return _destination;
		}
		
		protected void assignContent(JComponent content)
		{
			D20TintPanel tint=new D20TintPanel();
			tint.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
			// Tints with the team colour of the first creature the token covers. A team header
			// exists only when its team has a creature in the column, so that list is not empty.
			tint.assignColor(resolveColor(), 50);
			tint.add(content, BorderLayout.CENTER);
			
			if( _destination._targetLeft!=null)
				tint.add(PanelFactory.newFloatingPanelV(LAF.Button.miniL(new TargetLeftAction())), BorderLayout.WEST);
			if( _destination._targetRight!=null)
				tint.add(PanelFactory.newFloatingPanelV(LAF.Button.miniR(new TargetRightAction())), BorderLayout.EAST);
			
			setLayout(new BorderLayout());
			add(tint, BorderLayout.CENTER);
		}
		
		private class TargetLeftAction extends AbstractAction
		{
			private TargetLeftAction()
			{
				super();
				putValue(SHORT_DESCRIPTION, "Change destination");
			}
			
			@Override
            public void actionPerformed(ActionEvent ae)
			{
				// Moves every creature the token covers, the whole team for a header or the one
				// creature otherwise, to the left neighbour's list, then rebuilds all columns.
				ArrayList thoseToMove=new ArrayList(resolveCreaturesWithin());
				_destination._contents.removeAll(thoseToMove);
				_destination._targetLeft.addAll(thoseToMove);
				rebuildDestinations();
			}
		}
		
		private class TargetRightAction extends AbstractAction
		{
			private TargetRightAction()
			{
				super();
				putValue(SHORT_DESCRIPTION, "Change destination");
			}
			
			@Override
            public void actionPerformed(ActionEvent ae)
			{
				// Mirrors the left move, toward the right neighbour.
				ArrayList thoseToMove=new ArrayList(resolveCreaturesWithin());
				_destination._contents.removeAll(thoseToMove);
				_destination._targetRight.addAll(thoseToMove);
				rebuildDestinations();
			}
		}
		
		private Color resolveColor()
		{
			AbstractCreatureInPlay creature=(AbstractCreatureInPlay)resolveCreaturesWithin().get(0);
			return D20LF.Team.color(creature.getTemplate().getTeam());
		}

        protected abstract List resolveCreaturesWithin();
	}
	
	private class DestinationToken_Team extends DestinationToken
	{
		private final Byte _team;
		
		private DestinationToken_Team(Byte team, Destination destination)
		{
			super(destination);
			_team=team;
			
			// assignContent comes after _team is set, because it finds the tint colour through
			// resolveCreaturesWithin, which filters on _team.
			AbstractCreatureInPlay creature=(AbstractCreatureInPlay)resolveCreaturesWithin().get(0);
			JPanel area=PanelFactory.newClearPanel(new BorderLayout(2, 0));
			area.setBorder(D20LF.Brdr.padded(2));
			area.add(D20LF.L.team(team.byteValue(), new Dimension(32, 16)), BorderLayout.WEST);
			area.add(D20LF.L.labelCommon(D20LF.Team.name(creature.getTemplate().getTeam()), 2, 12), BorderLayout.CENTER);
			assignContent(area);
		}
		
		@Override
        protected List resolveCreaturesWithin()
		{
			// Builds a new list of this column's creatures on the matching team.
			ArrayList creaturesOnTeam=new ArrayList();
			Iterator i=accessDestination()._contents.iterator();
			while(i.hasNext())
			{
				AbstractCreatureInPlay mob=(AbstractCreatureInPlay)i.next();
				if( mob.getTemplate().getTeam()==_team.byteValue() )
					creaturesOnTeam.add(mob);
			}
			
			return creaturesOnTeam;
		}
	}
	
	private class DestinationToken_Creature extends DestinationToken implements ActionListener
	{
		private final AbstractCreatureInPlay _creature;
		
		private DestinationToken_Creature(AbstractCreatureInPlay creature, Destination destination)
		{
			super(destination);
			_creature=creature;
			
			JPanel area=PanelFactory.newClearPanel(new BorderLayout(2, 0));
			area.setBorder(D20LF.Brdr.padded(2));
			area.add(D20LF.L.creature(_app.accessImageProvider().getCreatureImage(creature.getImageID()), new Dimension(32, 32)), BorderLayout.WEST);
			String name = creature.getName();
			area.add(D20LF.L.labelCommon(name, 2, 14), BorderLayout.CENTER);
			if (_app.showTooltips()) {
				area.setToolTipText( name );
			}
			PanelFactory.fixWidth(area, 0);
			assignContent(area);
			
			// Registered with this token as its ActionListener, so activating the area reaches
			// actionPerformed.
			new ButtonMimicAdapter(area, this);
			area.setCursor(new Cursor(Cursor.HAND_CURSOR));
			if (_app.showTooltips())
				area.setToolTipText("Click here to locate this Creature");
		}
		
		@Override
        protected List resolveCreaturesWithin()
		{
			return Collections.singletonList(_creature);
		}
		
		@Override
        public void actionPerformed(ActionEvent ae)
		{
			_app.recognizeDemand(_creature);
		}
	}

    /**
     * Orders party teams before all others, then by ascending team number, then by name ignoring
     * case. A party team against a non-party team gives -1. Non-party teams 3 and 5 give 3 - 5 =
     * -2, and a byte difference always fits an int.
     */
    public static class TeamThenNameComparator implements Comparator<AbstractCreatureInPlay>
	{
		@Override
        public int compare(AbstractCreatureInPlay mob1, AbstractCreatureInPlay mob2)
		{
			byte team1=mob1.getTemplate().getTeam();
			byte team2=mob2.getTemplate().getTeam();
			boolean party1=D20LF.Team.isParty(team1);
			boolean party2=D20LF.Team.isParty(team2);

			if( party1 && (!party2) )
				return -1;
			else if( (!party1) && party2 )
				return 1;

			if( team1!=team2)
				return team1-team2;

			return mob1.getName().compareToIgnoreCase(mob2.getName());
		}
	}
}
