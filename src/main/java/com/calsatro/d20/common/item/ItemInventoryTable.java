package com.calsatro.d20.common.item;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.util.ImageProvider;
import com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.AssignAndEditPoolWindow;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.calsatro.d20.dm.item.ItemInventoryTableModel;
import com.lorbenix.jadvanced.dnd.DnDDragAdapter;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javafx.application.Platform;
import javax.swing.SwingUtilities;

/**
 * Inventory table of item templates. Rows can be dragged out as copies, and when an image chooser
 * is given, the image column can be clicked to pick an image.
 */
public class ItemInventoryTable extends GenericItemInventoryTable {
	
	private final Optional<Function<Short,Optional<Short>>> _imageChooser;
	/**
	 * The app the editors open in; null to use the current one.
	 */
	private AbstractApp<?> _app;
	/**
	 * The creature whose inventory this is; null for a library.
	 */
	private CreatureTemplate _owner;

	/**
	 * The inventory of a creature.
	 */
	public ItemInventoryTable(AbstractApp<?> app, Optional<Function<Short,Optional<Short>>> imageChooser, CreatureTemplate owner) {
		this(app.accessImageProvider(), imageChooser);
		_app = app;
		_owner = owner;
	}

	public CreatureTemplate accessOwner() {
		return _owner;
	}

	/**
	 * Opens the item editor (item details and its pools) on the item; the row is refreshed when
	 * the editor saves it.
	 */
	public void runEditor(final ItemTemplate item) {
		if (null == item)
			return;
		final AbstractApp<?> app = null != _app ? _app : Rules.getInstance().getAbstractApp();
		Platform.runLater(() -> {
			List<Feature> features = new ArrayList<>();
			for (FeatureBehavior behavior : app.accessFeatureBehaviorLibrary().getClonedFeatureBehaviors())
				features.add(behavior.getFeature());
			AssignAndEditPoolWindow window = new AssignAndEditPoolWindow(item,
					null == item.getPools() ? new ArrayList<>() : new ArrayList<>(item.getPools()), features, app, false);
			window.getListeners().add(value -> SwingUtilities.invokeLater(() -> {
				((ItemInventoryTableModel) getModel()).fireTableDataChanged();
				repaint();
			}));
			window.build();
		});
	}

	public ItemInventoryTable(ImageProvider imgProvider, Optional<Function<Short,Optional<Short>>> imageChooser) {
		super(new ItemInventoryTableModel(imgProvider));

		_imageChooser = imageChooser;

		// Without a chooser, clicks on the image column do nothing.
		if (_imageChooser.isPresent())
		{
			addMouseListener(new Clicker());
		}

		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY, buildDnDDragAdapter());
	}

	protected DnDDragAdapter buildDnDDragAdapter() {
		return new DnDDragAdapter() {
			protected Transferable getTransferable() {
				int selection = getSelectedModelRow();
				ItemTemplate item= model().accessItem(selection);
				return new ItemTemplateTransferable( item );
			}
		};
	}

	private ItemInventoryTableModel model()
	{
		return (ItemInventoryTableModel) getModel();
	}
	

	@Override
	public void refreshItems(List<ItemTemplate> itemTemplates) {
		// Sorts the caller's list in place by name before the model takes it.
		Collections.sort(itemTemplates);
		model().assignList(itemTemplates);
	}

	@SuppressWarnings("unchecked")
	public void newItem( ItemTemplate itemTemplate) {
		// Sorting is cancelled so view order follows model order before model row 0 is selected
		// and scrolled to.
		cancelSorting();

		model().newItem(itemTemplate);
		setSelectedModelRow( 0 );
		scrollSelectionToVisible();
	}
	
	private class Clicker extends EliteMouseAdapter
	{
		@Override
		protected void leftReleased(MouseEvent me)
		{
			Point clickAt= me.getPoint();
			int col= columnAtPoint(clickAt);

			// Only a single left-button release in the image column opens the chooser.
			if( col == GenericItemInventoryTableModel.Cols.IMAGE && me.getClickCount() == 1)
			{
				actionPerformed(modelRowAtPoint(clickAt));
			}
		}
		
		public void actionPerformed(int row)
		{
			_imageChooser.ifPresent(f -> {
				// An empty result leaves the cell unchanged. A chosen id is written to the image
				// column of that model row.
				Optional<Short> result= f.apply(Short.valueOf((short)-1));
				result.ifPresent(id -> getModel().setValueAt(id, row, GenericItemInventoryTableModel.Cols.IMAGE));
			});
		}
	}

}
