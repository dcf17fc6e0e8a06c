/*
 * Shows a creature's inventory table, coin fields and a read-only encumbrance total, and writes
 * edits back into a creature template. The constructor builds the coin fields from the money
 * rules, lays out the table and footer, computes the first encumbrance value, and only then
 * attaches the coin listener. Any table change or coin edit recomputes encumbrance from the table
 * model plus the template's money, and coin edits first commit the panel. The static coin map is
 * shared by every instance and replaced on each construction. Subclasses pick which inner actions
 * (equip, drop, destroy, sync) appear in the footer.
 */
package com.calsatro.d20.common.creature.view;

import com.ralvavia.temp_extraction.feature.library.ui.decision.DecisionVC_ApproveItemsDrop;
import com.ralvavia.temp_extraction.feature.library.ui.fx.sync.PlayerSyncTriggerConflict;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.item.GenericItemInventoryTable;
import com.calsatro.d20.common.item.GenericItemInventoryTableModel;
import com.calsatro.d20.common.item.ItemInventoryTable;
import com.calsatro.d20.common.item.ItemTableWithFilterArea;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.lf.res.CategoryEntityChooserView;
import com.calsatro.d20.common.lf.res.CategoryEntityChooser_PC;
import com.calsatro.d20.dm.DM;
import com.calsatro.res.server.RESEntity;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.log4j.Logger;

/**
 * Content_Items is an abstract class showing a creature's items, money and encumbrance.
 * Subclasses define the footer console actions.
 *
 * @param <A> -- the app context.
 */
public abstract class Content_Items<A extends AbstractApp<?>> extends AbstractCreatureContent {
	private static final long serialVersionUID = 1364988427054117969L;

	/**
	 * Keeps at most two decimals and drops trailing zeros, so 3.5 shows as "3.5" and 2.0 as "2".
	 */
	private static final NumberFormat ENC_F = new DecimalFormat("0.##");
	private static final Logger lg = Logger.getLogger(Content_Items.class);
	/**
	 * Maps each coin name to its byte index in the money rules, which is the id passed to getMoney
	 * and setMoney; static, so each new panel replaces it for all panels.
	 */
	private static HashMap<String, Byte> _coins;

	protected final A _app;

	/**
	 * Created in buildContent; refreshEncumbrance, commit and every action read it, so none of
	 * them may run before the build.
	 */
	protected GenericItemInventoryTable _table;

	protected ItemTableWithFilterArea _tableWithFilter;

	private JTextField _textEncumbrance;

	/**
	 * UIN of the creature being viewed; 0 while the creature has not been created yet
	 */
	private long _originalUIN;

	/**
	 * Holds one text field per coin name, with the same keys as the coin map, so a field's key
	 * gives its money id.
	 */
	private final HashMap<String, JTextField> _textCoins;

	/**
	 * Full coin names indexed by money id; if the rules lookup throws, this stays null.
	 */
	private String[] _tooltips;

	/**
	 * standard constructor for Content_Item; defers to super and captures 
	 * persistence reference and editable state for building the contents.  Other
	 * activity: builds the Encumbrance listener and money coins.
	 * 
	 * @param app -- the app context
	 * @param creature -- the creature being shown.
	 * @param originalUIN -- UIN of the creature, 0 if not created yet.
	 * @param editable -- if true, the panel is functional; readonly otherwise.
	 */
	public Content_Items(A app, AbstractCreatureInPlay creature, long originalUIN, boolean editable) {
		super(creature, editable);

		_app = app;
		_originalUIN = originalUIN;

		// Default names used only when the rules lookup throws; otherwise each name's array
		// position becomes its money id.
		String[] names = {"PP", "GP", "SP", "CP"};
		try {
			names = (String[]) Rules.getInstance().getFieldValue("Rules.Money.NAMES");
			_tooltips = (String[]) Rules.getInstance().getFieldValue("Rules.Money.FULL_NAMES");
		} catch (Exception e) {
			//fall back to the default coin names
		}

		_coins = new HashMap<String, Byte>();
		_textCoins = new HashMap<String, JTextField>();

		// Ids are assigned by position, so with the defaults PP is 0 and CP is 3.
		for (byte i = 0; i < names.length; i++) {
			_coins.put(names[i], Byte.valueOf(i));
			_textCoins.put(names[i], buildText(editable, true));
		}

		instance = this;
		// Must run before refreshEncumbrance, which needs the table and the encumbrance field this
		// creates.
		buildContent(editable);

		refreshEncumbrance();

		// Attached last so text set while building does not fire a commit.
		applyListenerToTextFields(new EncumbranceUpdater());
	}

	protected final Content_Items instance;

	/**
	 * Keeps a tiny non-zero weight from showing as zero: 0.004 becomes 0.01 and shows "0.01",
	 * while exactly 0 still shows "0".
	 */
	private static String formatEncumbrance(float encumbrance) {
		// stop encumbrance like .001 from saying 0
		if (encumbrance != 0 && encumbrance < .01)
			encumbrance = (float) .01;

		return ENC_F.format(encumbrance);
	}

	/**
	 * Adds every coin amount on the template regardless of type and divides the total by 50, so
	 * 120 coins in total give 2.4.
	 */
	private static float calculateMoneyEncumbrance(CreatureTemplate template) {
		int count = 0;

		for (Map.Entry<String, Byte> c : _coins.entrySet()) {
			count += template.getMoney(c.getValue());
		}

		return count / 50.0f;
	}

	/**
	 * Builds a picker used to choose an item from the library.
	 * 
	 * @param abstractApp
	 * @param anchor
	 * @return the picker, yielding the selected ID or empty if cancelled
	 */
	public static Optional<Function<Short, Optional<Short>>> callItemBrowser(AbstractApp abstractApp, JComponent anchor) {
		// The returned function ignores the current ID and opens a fresh browser on every call;
		// the outer Optional is always present.
		return Optional.of(currentID -> buildItemBrowser(abstractApp, anchor));
	}

	/**
	 * A DM app gets the plain chooser view; any other app gets the PC chooser, built with a null
	 * last argument.
	 */
	private static CategoryEntityChooserView getChooser(AbstractApp dm, String category, Collection<RESEntity> entities) {
		if (dm instanceof DM) {
			return new CategoryEntityChooserView(dm, category, entities);
		} else {
			return new CategoryEntityChooser_PC(dm, category, entities, null);
		}
	}

	/**
	 * Gives the inventory table its item picker, anchored on this panel.
	 */
	protected Optional<Function<Short, Optional<Short>>> buildImageChooser() {
		return Content_Items.callItemBrowser(_app, this);
	}

	/**
	 * Reads the ITEM listing from the app's resource access; an IOException is logged, shown as an
	 * error and yields empty, as does a cancelled dialog.
	 */
	private static Optional<Short> buildItemBrowser(AbstractApp dm, JComponent anchor) {
		final String category = "ITEM";
		Collection<RESEntity> entities = null;

		try {
			entities = dm.accessRES().getListing(category);
		} catch (IOException ioe) {
			String msg = "Failed to get entity listing";
			lg.warn(msg, ioe);
			D20LF.Dlg.showError(anchor, msg + " - see log");
			return Optional.empty();
		}

		final CategoryEntityChooserView view = getChooser(dm, category, entities);
		view.showDialog(anchor);
		if (!view.isCancelled()) {
			return Optional.of(view.getSelectedID());
		}
		return Optional.empty();
	}

	/**
	 * Non-numeric text, including empty text, is logged and leaves the template's amount for that
	 * coin unchanged.
	 */
	private static void commitMoney(CreatureTemplate template, byte id, JTextField text) {
		try {
			template.setMoney(id, Integer.parseInt(text.getText()));
		} catch (NumberFormatException nfe) {
			LoggingManager.info(Content_Items.class, "Unrecognized money text: " + text.getText());
		}
	}

	/**
	 * Adds the listener to every coin field's document, so typing in any coin fires it.
	 */
	protected void applyListenerToTextFields(ContentChangedAdapter listener) {
		for (JTextField jt : _textCoins.values()) {
			jt.getDocument().addDocumentListener(listener);
		}
	}

	protected void buildContent(final boolean editable) {
		_table = new ItemInventoryTable(_app, buildImageChooser(), accessCreature().getTemplate());
		updateTable(_table);
		// Every table model change, such as an added, removed or edited item, recomputes the
		// encumbrance total.
		_table.getModel().addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				refreshEncumbrance();
			}
		});

		_tableWithFilter = new ItemTableWithFilterArea(_table);

		setLayout(new BorderLayout(2, 2));
		add(_tableWithFilter, BorderLayout.CENTER);
		add(buildContent_Footer(), BorderLayout.SOUTH);

		// A zero preferred size leaves the panel's size to its container.
		setPreferredSize(new Dimension(0, 0));
	}

	/**
	 * Creates the encumbrance field, so it must run before refreshEncumbrance.
	 */
	protected JComponent buildContent_Footer() {
		_textEncumbrance = buildText(false, false);
		_textEncumbrance.setColumns(5);

		JPanel areaEncumbrance = PanelFactory.newClearPanel(new BorderLayout(2, 0));
		areaEncumbrance.add(D20LF.L.labelCommon("Encumbrance"), BorderLayout.WEST);
		areaEncumbrance.add(_textEncumbrance);

		JPanel area = PanelFactory.newClearPanel();
		area.add(buildContent_Footer_Console());
		area.add(areaEncumbrance, BorderLayout.EAST);
		return area;
	}


	/**
	 * Builds one row per coin, a shaded label box beside its text field, then fills the fields
	 * from the template.
	 */
	protected JComponent buildContent_Money() {
		JTextField[] texts = _textCoins.values().toArray(new JTextField[_textCoins.values().size()]);
		String[] labels = _coins.keySet().toArray(new String[_coins.values().size()]);

		JComponent[] matchers = new JComponent[labels.length];
		JPanel areaMoney = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
		for (int i = 0; i < texts.length; i++) {
			matchers[i] = D20LF.L.shadedBox_Default(labels[i]);
			// tooltips follow the order of the coin names, not the map's iteration order
			matchers[i].setToolTipText(_tooltips[_coins.get(labels[i])]);

			JComponent row = PanelFactory.newClearPanel(new BorderLayout(2, 0));
			row.add(matchers[i], BorderLayout.WEST);
			row.add(texts[i], BorderLayout.CENTER);

			areaMoney.add(row);
		}
		// Gives all label boxes one size so the coin fields line up.
		PanelFactory.matchSize(matchers);

		updateMoney();

		JLabel labelMoney = D20LF.L.labelCommon("Money");

		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 0));
		area.add(labelMoney, BorderLayout.NORTH);
		area.add(areaMoney, BorderLayout.SOUTH);
		area.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
		return PanelFactory.newHuggingPanelN(area);
	}

	/**
	 * Subclasses return the actions for the footer; each becomes a reduced common button in the
	 * given order.
	 */
	protected abstract Action[] defineFooterConsole();

	protected final JComponent buildContent_Footer_Console() {
		JPanel area = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));

		for (Action action : defineFooterConsole()) {
			area.add(reduceButton(LAF.Button.common(action)));
		}

		return area;
	}

	/**
	 * Sums the table model's item weight and the template's coin weight, so items weighing 10.5
	 * plus 120 coins show "12.9".
	 */
	public void refreshEncumbrance() {
		float encumbrance = ((GenericItemInventoryTableModel) _table.getModel()).calculateEncumbrance();
		encumbrance += calculateMoneyEncumbrance(accessCreature().getTemplate());

		_textEncumbrance.setText(formatEncumbrance(encumbrance));
		// Puts the caret at the start so a long value in the narrow field shows its leading
		// digits.
		_textEncumbrance.setCaretPosition(0);
	}
	protected void updateTable(GenericItemInventoryTable table) {
		// Gives the table a new list, so later table edits do not change the template's item list
		// until commit.
		List<ItemTemplate> items = new ArrayList<>(accessCreature().getTemplate().getItems().accessItems());

		table.refreshItems(items);
	}

	protected void updateTable(GenericItemInventoryTable table, List<ItemTemplate> items) {
		table.refreshItems(items);
	}

	protected void updateMoney() {
		CreatureTemplate template = accessCreature().getTemplate();
		// Read every amount before setting any text, since each setText may commit the fields.
		Map<String, String> amounts = new HashMap<String, String>();
		// First pass reads every amount from the template into a map keyed by coin name.
		for (Map.Entry<String, JTextField> entry : _textCoins.entrySet()) {
			amounts.put(entry.getKey(), Integer.toString(template.getMoney(_coins.get(entry.getKey()))));
		}
		// Second pass writes the saved text into each field.
		for (Map.Entry<String, JTextField> entry : _textCoins.entrySet()) {
			entry.getValue().setText(amounts.get(entry.getKey()));
		}
	}

	@Override
	public void refresh() {
		// Reloads both the item table and the coin fields from the current template.
		updateTable(_table);
		updateMoney();
	}

	@Override
	public void commit(AbstractCreatureInPlay template) {
		List<ItemTemplate> items = _table.accessModel().accessList();
		template.getTemplate().getItems().assignItems(new ArrayList<>(items));
		for (Map.Entry<String, JTextField> entry : _textCoins.entrySet()) {
			commitMoney(template.getTemplate(), _coins.get(entry.getKey()), entry.getValue());
		}
	}

	protected void addItems(ItemTemplate... items) {
		_table.addItems(items);
		if (_tableWithFilter.isFilterActive())
			D20LF.Dlg.showInfo(this, "Clear your filter if the newly added Item(s) are not visible");
	}

	/**
	 * Each coin edit commits the whole panel (items and money) into the viewed creature before
	 * recomputing, since the money weight is read from that creature's template.
	 */
	private class EncumbranceUpdater extends ContentChangedAdapter {
		@Override
		protected void recognizeChange() {
			commit(accessCreature());
			refreshEncumbrance();
		}
	}

	/**
	 * <b>EquipItemAction</b><br>
	 * Does not bother equipping items that haven't been applied to the character.
	 */
	public class EquipItemAction extends AbstractAction {

		public EquipItemAction() {
			super("Equip/Unequip");
			putValue(SHORT_DESCRIPTION, "Equip or Unequip an item.");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Selected rows are taken in model terms, so they still match the model when the table
			// is filtered or sorted.
			int[] selectedRows = _table.getSelectedModelRows();
			ArrayList<ItemTemplate> itemsChanged = new ArrayList<ItemTemplate>();
			if (selectedRows.length == 0) {
				D20LF.Dlg.showInfo(Content_Items.this, "Select at least 1 Item first");
				_table.clearSelection();
				return;
			}

			for (ItemTemplate itemTemplate : _table.accessSelected(selectedRows)) {
				// For an existing creature only items already on the stored creature under that
				// UIN are toggled; the rest are counted and reported.
				if (_originalUIN != 0) {
					//after making edits to the creature.
					if (_app.accessCreature(_originalUIN).getTemplate().getItems().accessItems().contains(itemTemplate)) {

						// Toggling to equipped runs the silent apply procedure on the creature;
						// toggling off runs the silent cancel procedure.
						boolean equipped = !itemTemplate.isEquipped();
						itemTemplate.setEquipped(equipped);

						if (equipped)
							_app.accessFeatureBehaviorManager().runApplySilentProcedure(accessCreatureInPlay(), itemTemplate);
						else
							_app.accessFeatureBehaviorManager().runSilentCancelProcedure(accessCreatureInPlay(), itemTemplate);
					} else
						itemsChanged.add(itemTemplate);
				} else {
					//while editing creature before creating it.
					boolean equipped = !itemTemplate.isEquipped();
					// An uncreated creature has no stored copy to check, so every selected item is
					// toggled.
					itemTemplate.setEquipped(equipped);
					if (equipped)
						_app.accessFeatureBehaviorManager().runApplySilentProcedure(accessCreatureInPlay(), itemTemplate);
					else
						_app.accessFeatureBehaviorManager().runSilentCancelProcedure(accessCreatureInPlay(), itemTemplate);
				}
			}

			if (itemsChanged.size() > 0) {
				D20LF.Dlg.showInfo(_table, itemsChanged.size() + " items could not be equippad as they have not been commited to this character yet.  Please apply your changes before using equip/unequip.");
			}

			// Listeners are notified and the table repainted even when no item was toggled.
			notifyCreatureContentChangedListener();
			_table.repaint();
		}
	}

	/**
	 * <b>DropItemAction</b><br>
	 * Closes the character sheet and asks for approval to drop the selected items
	 * at the creature's location.
	 */
	public class DropItemAction extends AbstractAction {

		public DropItemAction() {
			super("Drop");
			putValue(SHORT_DESCRIPTION, "Drop the selected item(s) to this creature's location on the map. "
					+ " Items dropped in Limbo will be lost.");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Confirmation is asked before the selection is checked, so an empty selection is
			// reported only after the user agrees.
			if (D20LF.Dlg.showConfirmation(Content_Items.this, "Character sheet will be closed and all unapplied changes will be lost")) {
				int[] selectedRows = _table.getSelectedModelRows();
				if (selectedRows.length == 0) {
					D20LF.Dlg.showInfo(Content_Items.this, "Select at least 1 Item first");
					return;
				}

				List<ItemTemplate> itemsDropped = Arrays.asList(_table.accessModel().accessItems(selectedRows));
				// The sheet is disposed before the drop decision is raised, so unapplied edits on
				// it are dropped.
				_app.accessManager_CreatureView().dispose(_originalUIN);
				_app.demandDecision(new DecisionVC_ApproveItemsDrop(_app, _originalUIN, itemsDropped));
			}
		}
	}

	/**
	 * <b>DestroySelectedItemAction</b><br>
	 * Removes the selected items from the game after confirmation.
	 */
	public class DestroySelectedItemsAction extends AbstractAction {
		public DestroySelectedItemsAction() {
			super("Destroy");
			putValue(SHORT_DESCRIPTION, "Destroy the selected item(s).");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {

			final int[] selectedRows = _table.getSelectedModelRows();
			// Sorted ascending before being passed to removeItems.
			Arrays.sort(selectedRows);

			if (selectedRows.length == 0) {
				D20LF.Dlg.showInfo(Content_Items.this, "Select at least 1 Item first");
				return;
			}

			if (D20LF.Dlg.showConfirmation(Content_Items.this, "The selected Item(s) will be removed from Game. Are you sure? ")) {
				// Removing rows changes the table model, which triggers the encumbrance refresh.
				_table.accessModel().removeItems(selectedRows);
			}
		}
	}

	/**
	 * <b>SyncItemAction</b><br>
	 * Allow a creature's items to check with Library and prompt if a conflict occurs.
	 */
	public class SyncItemAction extends AbstractAction {
		public SyncItemAction() {
			super("Sync");
			putValue(SHORT_DESCRIPTION, "Synchronize selected local items with library");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {

			final int[] selectedRows = _table.getSelectedModelRows();

			if (selectedRows.length == 0) {
				D20LF.Dlg.showInfo(Content_Items.this, "Select at least 1 Item first");
				return;
			}

			if (D20LF.Dlg.showConfirmation(_table, "Pull selected items from library?")) {
				ItemTemplate[] targetItems = _table.accessModel().accessItems(selectedRows);
				for (ItemTemplate item : targetItems) {

					List<FeatureTrigger> candidates = _app.accessFeatureTriggerLibrary().findCandidatesToSyncWith(item);
					// One candidate is copied from directly; none leaves the item unchanged;
					// several open a chooser.
					if (candidates.size() == 1) {
						item.syncPropertiesFrom(candidates.get(0));
					}
					else if (candidates.size() > 1) {
						// The chooser runs on the JavaFX thread, so the item updates later and the
						// table is repainted there as well.
						JFXThread.runSafe(() -> {

							PlayerSyncTriggerConflict window = new PlayerSyncTriggerConflict(candidates, null);
							window.showdAndWait();
							
							// Takes the first entry of the chooser's selection.
							item.syncPropertiesFrom(window.getSelected().get(0));
							
							//Redraw the item table
							_table.repaint();
						});
					}
				}
			}
			// Also runs when the confirmation is declined.
			_table.repaint();
		}
	}

}
