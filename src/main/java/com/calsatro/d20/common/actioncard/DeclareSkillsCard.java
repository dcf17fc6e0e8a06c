/*
 * Shows a card where the user picks one skill for a creature from a JavaFX tree table embedded in
 * Swing, sets its options, and commits it as a declared action. assignMini fills the card: it
 * loads the creature's recent-skill list, builds the table, and loads the stored options. commit
 * reads the creature and list that assignMini sets, so assignMini must run first. Typing in the
 * filter box swaps in a filtered copy of the tree. On commit the chosen skill becomes a
 * DeclaredCreatureSkill and moves to the front of a per-creature recent list held in a static map.
 * The skill then goes to the map as a targeting instrument or straight to the app.
 */
package com.calsatro.d20.common.actioncard;

import com.evrenix.jfx.JFXCommon;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.action.DeclaredCreatureAction;
import com.calsatro.d20.common.creature.skill.DeclaredCreatureSkill;
import com.calsatro.d20.common.creature.skill.SkillOptionsMemory;
import com.calsatro.d20.common.creature.view.skill.declare.SkillOptionsMemoryView;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.skill.GenericSkillTemplate;
import com.calsatro.d20.common.map.GenericMapConsoleView;
import com.calsatro.d20.common.map.instrument.MapInstrument_TargetAction;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.embed.swing.JFXPanel;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TextFieldTreeTableCell;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class DeclareSkillsCard extends ActionCard
{
	private static final Logger lg = Logger.getLogger(DeclareSkillsCard.class);
	/**
	 * Cap on the Recent list. It is used when trimming after each commit and when seeding by rank.
	 */
	private static final int MAX_FAVORITES = 10;
	/**
	 * Row count for the paged rows area built in the constructor.
	 */
	private static final int NUM_ROWS = 6;
	
	/**
	 * The table and its JavaFX panel are created here but stay empty until assignMini supplies a
	 * creature.
	 */
	public DeclareSkillsCard(AbstractApp app)
	{
		super();
		_app = app;
		_rowMini = new CardRow_Actor(_app);
		_rowOptions = new CardRow_SkillOptions();
		_selectTargets = accessOK();
		_rowsSkills = new PagedRowsArea(NUM_ROWS);
		_skillTable = new TreeTableView<>();
		_rootNode = new TreeItem<>();
		_fxpanel = new JFXPanel();
	}
	
	@Override
	public String defineTitle() {
		return "Declare Skills";
	}
	
	public void assignMini(AbstractCreatureInPlay mini)
	{
		// The memory and _mini must be set before assignSkills, which reads both to build the
		// Recent group and to look up the creature. Options load last from the view's per-creature
		// store.
		_memory = loadMemory(mini.getUIN());
		_mini = new CreatureReference(mini, _app);
		_rowMini.assignActor(_mini);
		assignSkills();
		_rowOptions.assignModel(_app, SkillOptionsMemoryView.loadMemory(mini.getUIN()));
	}
	
	public void assignModifiers(AbstractCreatureInPlay mini)
	{
		/**
		 * Leave the options untouched if there are no skill modifiers
		 */
		if ( mini.getTemplate().getCreatureTemplateModifiers().getGroup("Skills") == null) {
			return;
		}
		
		// Runs only when the creature's template modifiers have a "Skills" group: the bonus is set
		// to 0 and the dice to an empty Dice.
		_rowOptions.accessView().setBonus(0);
		_rowOptions.accessView().setDice(new Dice());
	}
	
	
	/**
	 * This panel encapsulates a JavaFX panel
	 */
	private JFXPanel _fxpanel;
	
	/**
	 * This is the main node of the tree table
	 */
	private TreeTableView<SkillTableItem> _skillTable;
	
	/**
	 * A holder for the parent-most nodes
	 */
	private TreeItem<SkillTableItem> _rootNode;
	
	/** 
	 * A callback for text edits within the search box
	 * @param filter holds the value of the filter
	 */
	private void filterChanged(String filter){
		
		// Empty text restores the full tree kept in _rootNode, which filtering never changes. Any
		// other text builds a new, separate root from copies. The text is not trimmed here.
		if (filter.isEmpty()){
			_skillTable.setRoot(_rootNode);
		}else {
			TreeItem<SkillTableItem> filteredRoot = new TreeItem<SkillTableItem>();
			filter(_rootNode, filter, filteredRoot);
			_skillTable.setRoot(filteredRoot);
		}
	}
	/**
	 * Recurses depth first on copies. A node is kept when its own value matches or when any copy
	 * of its children was kept, and every copy is expanded so matches are visible. Skill rows
	 * carry an empty group, so text that matches only a group name keeps that header without its
	 * skills. The nine padding rows are all empty and never match non-empty text, so they
	 * disappear while filtering.
	 */
	private void filter(TreeItem<SkillTableItem> root, 
			String filter, TreeItem<SkillTableItem> filteredRoot){
		
		for (TreeItem<SkillTableItem> child : root.getChildren()){
			TreeItem<SkillTableItem> filteredChild = new TreeItem<>();
			filteredChild.setValue(child.getValue());
			filteredChild.setExpanded(true);
			filter(child, filter, filteredChild);
			if (!filteredChild.getChildren().isEmpty() || isMatch(filteredChild.getValue(),filter))
				filteredRoot.getChildren().add(filteredChild);
		}
	}
	/**
	 * Case-insensitive substring test over name, group and stat. Rank and mod are not searched.
	 * Example: "dex" matches a row whose stat is "DEX".
	 */
	private boolean isMatch(SkillTableItem value, String filter){
		String[] arr = {value.getName(),value.getGroup(),value.getAbility()};
		return Arrays.stream(arr).anyMatch(o->o.toLowerCase().contains(filter.toLowerCase()));
	}
	
	private final AbstractApp _app;
	private final CardRow_Actor _rowMini;
	private final PagedRowsArea _rowsSkills;
	private final CardRow_SkillOptions _rowOptions;
	private final JButton _selectTargets;
	
	private CreatureReference _mini;
	
	private Map<String, GenericSkill> _rankedSkills;
	
	/**
	 * Static, so recent lists outlive any one card. Keyed by creature UIN and written only by
	 * saveMemory during commit.
	 */
	private static HashMap<Long, FavoriteSkillsMemory> _memoryMap = new HashMap<>();
	
	/**
	 * Recent list of the current creature, set by assignMini.
	 */
	private FavoriteSkillsMemory _memory;
	
	
	/**
	 * Seeds an empty recent list with up to MAX_FAVORITES skills from _rankedSkills, sorted by
	 * ranks descending and then by name. Example: ranks 5 (B), 5 (A), 2 (C) give A, B, C. A list
	 * that already has entries is left alone.
	 */
	private void prepFavorites() {
		if ( _memory._favorites.isEmpty() ) {
			if ( ! _rankedSkills.isEmpty() ) {
				ArrayList<GenericSkill> rankedSkills = new ArrayList<GenericSkill>( _rankedSkills.values() );
				
				class ByRank implements Comparator<GenericSkill> {
					@Override
					public int compare(GenericSkill o1, GenericSkill o2) {
						// Subtracting o1 from o2 puts higher ranks first. Equal ranks fall through
						// to name order.
						int diffRanks = o2.getRanks() - o1.getRanks();
						
						if ( 0 != diffRanks ) {
							return diffRanks;
						}
						
						return o1.getName().compareTo( o2.getName() );
					}
				}
				Collections.sort( rankedSkills, new ByRank() );
				
				int numSkills = rankedSkills.size();
				for ( int i=0; i<MAX_FAVORITES && i<numSkills; i++ ) {
					_memory._favorites.add( rankedSkills.get(i) );
				}
			}
		}
	}
	
	/**
	 * Rebuilds the whole table for _mini on each call: a new root, a new filter box wired to
	 * filterChanged, new columns and a new Scene on _fxpanel. Any earlier filter text is therefore
	 * lost.
	 */
	private void assignSkills()
	{
		// initialize the panel if necessary
		if (_fxpanel == null)
		{
			_fxpanel = new JFXPanel();
		}
		
		// initialize the table structure if necessary
		if (_skillTable == null)
		{
			_skillTable = new TreeTableView<>();
		}
		
		// build the nodes, adding them to the tree by group
		_rootNode = new TreeItem<SkillTableItem>();
		
		// prepare the text field and its label
		TextField filter = new TextField();
		Label labelInert = JFXCommon.style(new Label("  Type to filter"), "text-filter-inert-text");
		// Mouse-transparent, so clicks on the hint reach the text field beneath it in the
		// StackPane.
		labelInert.setMouseTransparent(true);
		
		Button buttonReset = JFXCommon.style(new Button(" x "), "text-filter-reset-button");
		buttonReset.setTooltip(new Tooltip("Reset the filter"));
		buttonReset.setVisible(false);
		// Setting empty text fires filterListener, which restores the full tree, shows the hint
		// and hides this button.
		buttonReset.setOnAction(event -> {
			filter.setText("");
			filter.requestFocus();
		});
		
		ChangeListener<String> filterListener = (observable, oldText, newText) -> {
			// The hint and reset button follow the trimmed text, while filterChanged receives the
			// text as typed.
			boolean inert = newText.trim().isEmpty();
			filterChanged(newText);
			labelInert.setVisible(inert);
			buttonReset.setVisible(!inert);
		};
		
		filter.textProperty().addListener(filterListener);
		
		_skillTable.setPrefWidth(500);
		
		// build the skill list
		AbstractCreatureInPlay ctr = _app.accessCreature( _mini.getUIN() );
		CreatureTemplate template = ctr.getTemplate();
		
		// set up the final array of skills
		GenericSkillTemplate[] skillTemplates = _app.accessBinder_Skill().accessSkills();
		// Index-aligned with the binder's templates, so every known skill gets a row whether or
		// not the creature has it.
		GenericSkill[] skills = new GenericSkill[ skillTemplates.length ];
		
		for (int i=0; i<skillTemplates.length; i++){
			// for each "platonic" skill, check to see if we possess some ranks
			if (template.getSkills().getSkill( skillTemplates[i].getName()) != null){
				
				// With verbose logging on, "[T]" lines are written for skills taken from the
				// template and "[B]" lines for those built here.
				if ( _app.accessPreferences().accessBoolean( "enableVerboseDispatchLogging" ) ) {
					lg.info( "[T] adding " + skillTemplates[i].getName() );
				}
				skills[i] = template.getSkills().getSkill( skillTemplates[i].getName());
			}else{
				
				if ( _app.accessPreferences().accessBoolean( "enableVerboseDispatchLogging" ) ) {
					lg.info( "[B] adding " + skillTemplates[i].getName() );
				}
				skills[i] = new GenericSkill(skillTemplates[i], (short)0, (short)0);
			}
		}
		
		// group skills, create the favorites
		HashMap<String, TreeItem<SkillTableItem>> items = new HashMap<>();
		
		// create the favorites group
		for (int s=0; s<_memory._favorites.size(); s++)
		{
			GenericSkill gs = _memory._favorites.get(s);
			// The bonus is cleared, then recomputed against the creature in play. The rank column
			// shows the total rank.
			gs.clearBonus();
			int bonus = gs.getCurrentBonus(ctr);
			int rank = gs.getTotalRank();
			
			String[] names; 
			try {
				// Ability labels come from Rules. Any exception falls back to the six
				// abbreviations below. A negative ability index leaves the Stat cell blank.
				names = (String[])Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
			}catch (Exception e)
			{
				String[] dummies = {"STR", "DEX", "CON", "INT", "WIS", "CHA"};
				names = dummies;
			}
			String name = "";
			if (gs.getAbility()>= 0)
				name = names[gs.getAbility()];
			
			// Skill rows leave the group empty. The group name lives only on the header row, so it
			// shows once per group.
			SkillTableItem skill = new SkillTableItem(gs.getName(), "", name, String.valueOf(rank), String.valueOf(bonus));
			
			// try to see if the group is in the table already and add the node if not
			final String RECENT = "Recent";
			if (items.get(RECENT) == null){
				items.put(RECENT, new TreeItem<SkillTableItem>(new SkillTableItem("", RECENT, "", "", "")));
				_rootNode.getChildren().add(items.get(RECENT));
			}
			
			// add the skill
			items.get(RECENT).getChildren().add(new TreeItem<SkillTableItem>(skill));
		}
		
		// create the other skills groups
		for (int s=0; s<skills.length; s++)
		{
			skills[s].clearBonus();
			int bonus = skills[s].getCurrentBonus(ctr);
			int rank = skills[s].getTotalRank();
			
			String[] names; 
			try {
				names = (String[])Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
			}catch (Exception e)
			{
				String[] dummies = {"STR", "DEX", "CON", "INT", "WIS", "CHA"};
				names = dummies;
			}
			String name = "";
			if (skills[s].getAbility()>= 0)
				name = names[skills[s].getAbility()];
			
			SkillTableItem skill = new SkillTableItem(skills[s].getName(), "", name, String.valueOf(rank), String.valueOf(bonus));
			
			// try to see if the group is in the table already and add the node if not
			if (items.get(skills[s].getGroup()) == null){
				items.put(skills[s].getGroup(), new TreeItem<SkillTableItem>(new SkillTableItem("", skills[s].getGroup(), "", "", "")));
				_rootNode.getChildren().add(items.get(skills[s].getGroup()));
			}
			
			// add the skill
			items.get(skills[s].getGroup()).getChildren().add(new TreeItem<SkillTableItem>(skill));
			
		}
		
		// Nine all-empty rows are appended after the groups as padding. They carry no name.
		for (int i=0; i<9; i++) {
			_rootNode.getChildren().add(new TreeItem<>(new SkillTableItem("", "", "", "", "")));
		}
		
		// set the base values for the table
		_skillTable.setRoot(_rootNode);
		// The root is hidden, so group headers show as the top level.
		_skillTable.setShowRoot(false);
		
		// prepare the Group column
		TreeTableColumn<SkillTableItem, String> group = new TreeTableColumn<>("Group");
		// The factory looks up the value by name, through a groupProperty() method or else
		// getGroup(), so these strings must match SkillTableItem's getters.
		group.setCellValueFactory(new TreeItemPropertyValueFactory("group"));
		group.setPrefWidth(100);
		group.setCellFactory(TextFieldTreeTableCell.forTreeTableColumn());
		
		TreeTableColumn<SkillTableItem, String> ability = new TreeTableColumn<>("Stat");
		ability.setCellValueFactory(new TreeItemPropertyValueFactory("ability"));
		ability.setCellFactory(TextFieldTreeTableCell.forTreeTableColumn());
		ability.setPrefWidth(40);
		
		TreeTableColumn<SkillTableItem, String> name = new TreeTableColumn<>("Name");
		name.setCellValueFactory(new TreeItemPropertyValueFactory("name"));
		name.setPrefWidth(100);
		name.setCellFactory(TextFieldTreeTableCell.forTreeTableColumn());
		
		String rankLabel = "Rank";
		try {
			// Header text is taken from index 4 of Rules.Skill.HEADERS. Any exception, including a
			// missing field or a shorter array, keeps "Rank".
			rankLabel = ((String[])Rules.getInstance().getFieldValue("Rules.Skill.HEADERS"))[4]; 
		}catch (Exception e) {}
		TreeTableColumn<SkillTableItem, String> rank = new TreeTableColumn<>(rankLabel);
		rank.setCellValueFactory(new TreeItemPropertyValueFactory("rank"));
		rank.setCellFactory(TextFieldTreeTableCell.forTreeTableColumn());
		rank.setPrefWidth(35);
		
		TreeTableColumn<SkillTableItem, String> mod = new TreeTableColumn<>("Mod");
		mod.setCellValueFactory(new TreeItemPropertyValueFactory("mod"));
		mod.setCellFactory(TextFieldTreeTableCell.forTreeTableColumn());
		mod.setPrefWidth(35);
		
		// Display order is group, name, stat, rank, mod, not the order the columns are built.
		_skillTable.getColumns().setAll(group, name, ability, rank, mod);
		
		// set up the scene graph
		Scene scene = new Scene(new Group());
		scene.setFill(Color.LIGHTGRAY);
		
		Group sceneRoot = (Group)scene.getRoot();
		
		// Alignment for filter
		StackPane.setAlignment(labelInert, Pos.CENTER_LEFT);
		StackPane.setAlignment(buttonReset, Pos.CENTER_RIGHT);
		StackPane.setMargin(buttonReset, new Insets(0, 0, 0, 0));
		
		// Layers the text field at the bottom, the hint label over its left edge and the reset
		// button on the right. Field and pane are both capped at 310 px.
		StackPane filterPane = new StackPane(filter, labelInert, buttonReset);
		filter.setMaxWidth(310);
		filterPane.setMaxWidth(310);
		
		VBox tableView = new VBox();
		tableView.getChildren().addAll(filterPane, _skillTable);
		
		// add everything to the scene
		sceneRoot.getChildren().add(tableView);
		// The whole scene is replaced on each call.
		_fxpanel.setScene(scene);
	}
	
	@Override
	protected JComponent buildCenter() {
		// Actor row on top, the embedded table in a titled area in the middle, options row at the
		// bottom.
		JPanel area = LAF.Area.clear();
		area.add(_rowMini, BorderLayout.NORTH);
		area.add(buildTitledArea("action", "actionLabel", "", _fxpanel), BorderLayout.CENTER);
		area.add(_rowOptions, BorderLayout.SOUTH);
		return area;
	}

	@Override
	protected JComponent[] buildCommands() {
		// The OK button is the only command.
		return new JComponent[]{accessOK()};
	}

	@Override
	protected void commit() throws UserVisibleException, UserCancelledException {
		// Declining to abandon a target action already on the map throws UserCancelledException,
		// which leaves that instrument in place. This check comes before the selection check.
		GenericMapConsoleView mapConsoleView = _app.accessMapConsoleView();
		if (mapConsoleView.accessCurrentInstrument() instanceof MapInstrument_TargetAction) {
			if (!D20LF.Dlg.showConfirmation(accessView(),
					"Do you wish to cancel the current skill in progress?"))
				throw new UserCancelledException("don't cancel skill");
		}

		if (_skillTable.getSelectionModel().getSelectedItem() == null)
			throw new UserVisibleException("Select at least one skill.");
		
		// Options are built and saved per creature before the skill lookup, so they are stored
		// even if a later step throws.
		SkillOptionsMemory memory = _rowOptions.accessView().buildMemory();
		
		SkillOptionsMemoryView.saveMemory(_mini.ctr().getUIN(), memory);
		
		final DeclaredCreatureAction[] actions = new DeclaredCreatureAction[1];
		
		// the single selected skill in the tree table
		TreeTableView.TreeTableViewSelectionModel<SkillTableItem> selection = this._skillTable.getSelectionModel();
		selection.setSelectionMode(SelectionMode.SINGLE);
		// Only leaf skill rows carry a name; header and padding rows yield "". The name is looked
		// up in the creature's current template, and a miss builds a zero-rank skill from the
		// binder.
		String skillName = (selection.getSelectedItem()).valueProperty().get().getName();
		GenericSkill skillWorkingCopy = _mini.ctr().getTemplate().getSkills().getSkill(skillName);
		if (null == skillWorkingCopy) {
			// we do not possess the skill yet
			skillWorkingCopy = new GenericSkill(_app.accessBinder_Skill().accessSkill(skillName), (short) 0, (short) 0);
			actions[0] = new DeclaredCreatureSkill(skillWorkingCopy, 0, _app.accessCreature(_mini.getUIN()), memory);
		}else {
			actions[0] = new DeclaredCreatureSkill(skillWorkingCopy, 0, _app.accessCreature(_mini.getUIN()), memory);
		}
		// The chosen skill moves to the front of the recent list, and the list is stored in the
		// static map so the next assignMini for this creature shows it under Recent.
		_memory.recognizeSkill( skillWorkingCopy );
		saveMemory( _mini.getUIN(), _memory );
		
		commitSkill(_app, actions);
	}
	
	/**
	 * Replaces the map's current instrument with a new target-action instrument holding the
	 * actions.
	 */
	public static void commitTargetedSkill(AbstractApp app, DeclaredCreatureAction[] actions) {
		GenericMapConsoleView mapConsoleView = app.accessMapConsoleView();
		MapInstrument_TargetAction instrument = new MapInstrument_TargetAction(app, actions);
		mapConsoleView.assignInstrument(instrument);
		
	}
	
	/**
	 * Installs a target-action instrument for the actions in the same way as commitTargetedSkill.
	 */
	public static void commitTargetedAndChallengedSkill(AbstractApp app, DeclaredCreatureAction[] actions) {
		GenericMapConsoleView mapConsoleView = app.accessMapConsoleView();
		MapInstrument_TargetAction instrument = new MapInstrument_TargetAction(app, actions);
		mapConsoleView.assignInstrument(instrument);
		
	}
	
	/**
	 * Only the first action is passed to recognizeAction.
	 */
	public static void commitPassiveSkill(AbstractApp app, DeclaredCreatureAction[] actions) {
		app.recognizeAction(actions[0]);
	}
	
	/**
	 * Commits a chosen skill - either passive or active
	 * @param app
	 * @param actions
	 */
	public static void commitSkill(AbstractApp app, DeclaredCreatureAction[] actions){
		// actions[0] must be a DeclaredCreatureSkill, or the cast throws ClassCastException. Its
		// options decide between targeting on the map and immediate recognition.
		if(((DeclaredCreatureSkill) actions[0]).getOptions().isTargeted()){
			commitTargetedSkill(app, actions);
		}else{
			commitPassiveSkill(app, actions);
		}
	}
	
	/**
	 * Returns the stored list or a new empty one that is not stored. Only saveMemory, called from
	 * commit, puts a list in the map, so a creature with no committed skill starts with no Recent
	 * group.
	 */
	private FavoriteSkillsMemory loadMemory(long UIN)
	{
		Long key = new Long(UIN);
		FavoriteSkillsMemory memory = _memoryMap.get(key);
		if (memory != null) 
			return memory;
		else
			return new FavoriteSkillsMemory();
	}
	
	private static void saveMemory(long UIN, FavoriteSkillsMemory memory) {
		_memoryMap.put(new Long(UIN), memory);
	}
	
	/**
	 * Most-recent-first list of chosen skills, at most MAX_FAVORITES long.
	 */
	private static class FavoriteSkillsMemory {
		private FavoriteSkillsMemory() {
			_favorites = new ArrayList<GenericSkill>();
		}
		
		/**
		 * @param skill that was chosen
		 */
		private void recognizeSkill(GenericSkill skill) {
			if ( null == skill ) {
				return;
			}
			
			// An entry equal to the skill is removed before inserting at index 0, so choosing it
			// again moves it to the front without growing the list. Example: a full list of 10
			// plus a new skill gives 11, and trimming keeps the first 10, dropping the oldest.
			_favorites.remove( skill );
			_favorites.add( 0, skill );
			
			if ( _favorites.size() > MAX_FAVORITES ) {
				// The sublist is copied into a new ArrayList so the field no longer refers to a
				// view of the longer list.
				_favorites = new ArrayList<GenericSkill>( _favorites.subList(0, MAX_FAVORITES) );
			}
		}

		private ArrayList<GenericSkill> _favorites;
	}
	
	/*******************************************************************************
	 * Represents the skill items in the skill array
	 * 
	 * If the skill is not initially possessed by the creature, the 
	 * rank will be 0.
	 *******************************************************************************/
	public class SkillTableItem {
		private String name;
		private String group;
		private String ability;
		private String rank;
		private String mod;
		
		/**
		 * Argument order is name, group, stat, rank, mod. Header rows fill only the group, and
		 * skill rows leave the group empty.
		 */
		public SkillTableItem(String fname, String fgroup, String fability, String rank, String fmod){
			this.setName(fname);
			this.setGroup(fgroup);
			this.setAbility(fability);
			this.setRank(rank);
			this.setMod(fmod);
		}

		/**
		 * Getters replace a null field with "" on first read, so cells and isMatch never receive
		 * null.
		 */
		public String getName() {
			if (this.name == null) name = "";
			return this.name;
		}
		public void setName(String fname) {
			this.name = fname;
		}
		public String getGroup() {
			if (this.group == null) group = "";
			return this.group;
		}
		public void setGroup(String fgroup) {
			this.group = fgroup;
		}
		public String getRank() {
			if (this.rank == null) rank = "";
			return this.rank;
		}
		public void setRank(String frank) {
			this.rank = frank;
		}
		public String getAbility() {
			if (this.ability == null) ability = "";
			return ability;
		}
		public void setAbility(String fability) {
			this.ability = fability;
		}
		public String getMod() {
			if (this.mod == null) mod = "";
			return mod;
		}
		public void setMod(String fmod) {
			this.mod = fmod;
		}
	}
}
