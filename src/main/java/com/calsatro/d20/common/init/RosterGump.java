/*
 * Builds a permanent roster panel that splits the game's creatures into collapsible groups, one
 * per roster control the app supplies, keyed by each control's type string. Each control decides
 * which objects its group lists and which viewer sees them. A shared RosterGumpMemory holds the
 * collapsed flags that the toggle action, the layout and the helpers all read and write.
 * LayoutArea divides the panel among the groups: collapsed groups get a fixed strip and expanded
 * groups share the rest. Every game-model notification refreshes all groups.
 */
package com.calsatro.d20.common.init;

import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.AbstractGameModel;
import com.calsatro.d20.common.game.GameModelListener;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.layout.AbsoluteLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

public final class RosterGump
extends AbstractTabletopGump{
	/**
	 * Toggles one group and keeps at least one group open: if the toggle leaves every group
	 * collapsed, the first group is reopened, or the second one when the toggled group was the
	 * first.
	 */
	private class ToggleGroupAction extends AbstractAction {

		private final Control _control;

		private ToggleGroupAction(Control control) {
			super(control.defineRosterType());
			this.putValue(SHORT_DESCRIPTION, "Toggles whether or not this group is visible");
			this._control = control;

		}
		public void actionPerformed(ActionEvent e) {
			RosterGroupArea group = _groups.get( _control.defineRosterType() );
			boolean isCollapsed = _memory.isCollapsed(group);

			// Passing the current collapsed flag stores its inverse, so a collapsed group opens
			// and an open one closes.
			assignCollapsed(group,isCollapsed);

			if(allGroupsCollapsed()){
				RosterGroupArea firstGroup = accessFirstGroup();
				if( group == firstGroup)
					forceExpand(accessSecondGroup());
				else forceExpand(firstGroup);
			}

			// Revalidate and repaint so the bounds LayoutArea computes reflect the new collapsed
			// states.
			_area.validate();
			_area.repaint();
		}
	}

	private final AbstractGameModel _model;

	private final Control[] _controls;

	/**
	 * Insertion-ordered, so groups appear in the order of the app's controls and the "first" and
	 * "second" groups are the first two distinct control types.
	 */
	private final LinkedHashMap<String, RosterGroupArea> _groups;

	private final JComponent _area;

	private final RosterGumpMemory _memory;

	public RosterGump(AbstractApp app) {
		super();
		
		assignHotKey(CommonHotKeys.Gump.ROSTER);

		_memory = new RosterGumpMemory();

		_controls = app.buildRosterControls();

		_groups = new LinkedHashMap<String, RosterGroupArea>();
		// Only the first control of each type gets a group; later controls with the same type are
		// logged and ignored.
		for(Control control:_controls){
			String type = control.defineRosterType();
			if(!_groups.containsKey(type)){
				RosterGroupArea group = new RosterGroupArea(app,control,new ToggleGroupAction(control));
				_groups.put(type, group);
				// The flag passed is startsExpanded, so a group starts collapsed exactly when its
				// control returns false.
				assignCollapsed(group,control.startsExpanded());
			} else LoggingManager.severe(RosterGump.class, "Dropping Control with redundant type: "+type);
		}

		_area = new LayoutArea();

		_model = (AbstractGameModel) app.accessGame();
		_model.addGameModelListener(new GameModelTracker());
	}


	/**
	 * Both the memory and the group receive the inverse of the flag: true leaves the group
	 * expanded, false collapses it.
	 */
	private void assignCollapsed(RosterGroupArea group,boolean isCollapsed) {
		_memory.assignCollapsed(group,!isCollapsed);
		group.assignCollapsed(!isCollapsed);
	}

	@Override
	public boolean isPermanent() {
		return true;
	}

	@Override
	protected JComponent buildGumpContent() {
		_area.setLayout(new AbsoluteLayout());
		for(RosterGroupArea group:_groups.values())
			_area.add(group);
		return _area;
	}

	private void forceExpand(RosterGroupArea group){
		_memory.assignCollapsed(group,false);
		group.assignCollapsed(false);
	}

	/**
	 * Also true when there are no groups, since the loop has nothing to reject.
	 */
	private boolean allGroupsCollapsed(){
		for(RosterGroupArea group:_groups.values())
			if(!_memory.isCollapsed(group)) return false;
		return true;
	}

	private class LayoutArea extends JComponent{
		private LayoutArea(){
			setLayout( new AbsoluteLayout() );
		}

		public void doLayout(){
			int numGroups = _groups.size();
			Dimension size = getSize();
			// Forcing one group open before counting guarantees at least one expanded group, so
			// the division in doHorizontal and doVertical has a non-zero divisor whenever groups
			// exist.
			if(allGroupsCollapsed()) forceExpand(accessFirstGroup());

			int numExpandedGroups = _groups.size() - _memory.countCollapsed();

			// A panel at least as tall as it is wide stacks groups top to bottom; a wider one lays
			// them side by side.
			if( size.height >= size.width )
				doVertical( numGroups, size, determineAvailLength( size.height ), numExpandedGroups );
			else doHorizontal( numGroups, size, determineAvailLength( size.width ), numExpandedGroups );
		}

		// collapsed groups each take a fixed 20 pixels
		private int determineAvailLength(int totalLength){
			return totalLength - (_memory.countCollapsed() * 20);
		}

		private void doHorizontal(int numGroups, Dimension size, int availLength, int numExpandedGroups) {
			int atX = 0;
			// Example: panel 400 wide and 100 tall, 3 groups, 1 collapsed: avail is 400-20=380,
			// the two expanded groups get 190 each and the collapsed one 20, totalling 400.
			// Integer division can leave a remainder unused at the far edge, e.g. 400 over 3
			// expanded groups gives 133 each and one spare pixel.
			int deltaX = availLength/numExpandedGroups;
			int w;
			for(RosterGroupArea group:_groups.values()){
				if(_memory.isCollapsed(group))w = 20;
				else w = deltaX;
				group.updateOrientation( 2 );
				group.setBounds( atX, 0, w, size.height );
				atX+=w;
			}
		}

		/**
		 * Same scheme as doHorizontal along the height, with each group spanning the full width.
		 */
		private void doVertical(int numGroups, Dimension size, int availLength, int numExpandedGroups) {
			int atY = 0;
			int deltaY = availLength/numExpandedGroups;
			int h;
			for(RosterGroupArea group:_groups.values()){
				if(_memory.isCollapsed(group))h = 20;
				else h = deltaY;
				group.updateOrientation( 0 );
				group.setBounds( 0, atY, size.width, h );
				atY+=h;
			}
		}
	}

	public void activate() {
		refresh();
	}

	public Dimension defineMinimumSize() {
		return new Dimension(80, 103);
	}

	protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView tabletop) {
		Dimension size = tabletop.getSize();
		Dimension gumpSize = getGumpPrefSizeWithMinBound(size, 0.1, 0.9);
		// The gump is placed 90 pixels down, so its height shrinks by the same 90 to keep its
		// bottom where the preferred size puts it.
		gumpSize.height = (gumpSize.height - 90);
		return new TabletopGumpModel(new Rectangle(0, 90, gumpSize.width, gumpSize.height));
	}

	public String accessTitle() {
		return "Roster";
	}

	public ArrayList<JMenuItem> buildContextMenu() {
		return null;
	}

	private static final String TOOLTIPS[] = {
		"Only active creatures participate in initiative",
		"Passive creatures do not participate in intiative"
	};

	private void refresh(){
		for(RosterGroupArea group:_groups.values())
			group.refresh();
	}

	public Dimension getCreatureImageSize() {
		return new Dimension(75,75);
	}

	/**
	 * Each of the three model notifications redraws every group, so a group's contents are
	 * recomputed from its control on each change.
	 */
	private class GameModelTracker implements GameModelListener {
		public void populationChanged(AbstractGameModel model) {
			refresh();
		}

		public void activesChanged(AbstractGameModel model) {
			refresh();
		}

		public void initModeChanged(AbstractGameModel model) {
			refresh();
		}
	}

	/**
	 * Defines one roster group: its type string is the group key and title and must be unique
	 * among the app's controls, and resolveRoster chooses the objects the group lists.
	 */
	public static abstract interface Control{
		public abstract ArrayList resolveRoster(AbstractGameModel model);

		public abstract String defineRosterType();

		public abstract Color defineBG();

		public abstract boolean supportXfer();

		public abstract void importMinis(ArrayList<Long> UINs);

		public abstract boolean startsExpanded();
	}

	/**
	 * Default control with transfer disabled; importMinis throws unless a subclass overrides it.
	 */
	protected static abstract class AbstractControl
	implements RosterGump.Control{

		public void importMinis( ArrayList<Long> UINs ){
			throw new UnsupportedOperationException("you must subclass to enable this");
		}

		public boolean supportXfer(){
			return false;
		}
	}

	public static class InitControl
	extends AbstractControl{
		public String defineRosterType(){
			return "Active";
		}

		/**
		 * Outside initiative the top-of-order marker is left out of a fresh copy; during
		 * initiative the model's own actives list is returned unchanged.
		 */
		private ArrayList resolveActives(AbstractGameModel model) {
			if (!model.isInInit()) {
				ArrayList actives = new ArrayList();
				for (Object active : model.getActives()) {
					if (active instanceof TopOfTheOrderMarker) {
						continue;
					}
					actives.add(active);
				}
				return actives;
			}
			return model.getActives();
		}

		public ArrayList resolveRoster( AbstractGameModel model){
			ArrayList allActives = resolveActives(model);
			ArrayList screenedActives = new ArrayList();
			AbstractApp app = Rules.getInstance().getAbstractApp();
			// Teams of creatures the current user owns or that are public; a team can appear more
			// than once.
			ArrayList<Byte> teams = new ArrayList();
			for(Object active : allActives){
				if (active instanceof PublicCreatureInPlay) {
					if(((PublicCreatureInPlay)active).isOwnedByOrPublic(app.accessUsername()))
						teams.add(((PublicCreatureInPlay)active).getTemplate().getTeam());
				}
			}
			for (Object active : allActives) {
				// Effects and applied features are never listed, for GM or player.
				if ((active instanceof GenericEffectModel) || (active instanceof AppliedFeatureBehavior)) {
					continue;
				}
				if (app.accessRole().equalsIgnoreCase("GM")) {
					screenedActives.add(active);
				} else if ((active instanceof PublicCreatureInPlay)) {
					// The checks run once per collected team and the contains test stops repeat
					// adds. A creature shows if it shares a team with one of the user's creatures,
					// is owned by or public to the user, or is visible with a non-zero visibility
					// mask; with no owned or public creature in the actives, no creature reaches a
					// non-GM.
					for(byte t : teams)
						if (((PublicCreatureInPlay)active).getTemplate().getTeam() == t) {
							if (!screenedActives.contains(active)) {
								screenedActives.add(active);
							}
						}else if (((PublicCreatureInPlay)active).isOwnedByOrPublic(app.accessUsername())) {
							if (!screenedActives.contains(active)) {
								screenedActives.add(active);
							}
						}else if ((((PublicCreatureInPlay)active).isVisible()) && (((PublicCreatureInPlay)active)._visibilityMask != 0) && 
								(!screenedActives.contains(active))) {
									screenedActives.add(active);
								}
				}
				else {
					// Non-creature actives that are not effects or features are shown to every
					// viewer.
					screenedActives.add(active);
				}
			}
			return screenedActives;
		}

		public Color defineBG(){
			return new Color(53, 167, 53);
		}

		public boolean startsExpanded(){
			return true;
		}
	}

	public static class StandbyControl
	extends AbstractControl{
		public String defineRosterType(){
			return "Passive";
		}

		public ArrayList resolveRoster( final AbstractGameModel model )
		{
			AbstractApp app = Rules.getInstance().getAbstractApp();
			// A GM gets the model's passives list itself; other viewers get a new list of only the
			// passive creatures they own or that are public, with non-creature entries dropped.
			if ( app.accessRole().equalsIgnoreCase( "GM" ) )
			{
				return model.getPassives();
			}
			else
			{
				ArrayList passives = new ArrayList();
				model.getPassives().forEach( p -> {
					if(p instanceof PublicCreatureInPlay)
					if(((PublicCreatureInPlay)p).isOwnedByOrPublic( app.accessUsername() ))
						passives.add( p );
				});
				return passives;
			}
		}

		public Color defineBG(){
			return new Color(61, 117, 166);
		}

		public boolean startsExpanded(){
			return false;
		}
	}

	public JComponent declarePrimaryFocus(){
		return accessFirstGroup();
	}

	/**
	 * Throws NoSuchElementException if no controls were supplied.
	 */
	private RosterGroupArea accessFirstGroup(){
		return _groups.values().iterator().next();
	}

	private RosterGroupArea accessSecondGroup(){
		// Copies the groups into a list and takes index 1, the second control type in order.
		return (RosterGroupArea)new ArrayList(_groups.values()).get(1);
	}
	
	public Icon defineStartMenuIcon(){
		return LAF.StartMenu.ROSTER_ICON;
	}
}
