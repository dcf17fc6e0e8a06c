/*
 * Shows marketplace products in a filterable table whose last column holds a Download button,
 * Import and delete buttons, or a progress bar with a cancel button. Rows are filtered in three
 * steps: the inherited text filter over name and publisher, a category choice box and a
 * product-mode choice box. The category list is rebuilt each time the unfiltered items change.
 * startDownload records a progress pair in _downloadsInProgress under the product ID and runs a
 * DownloadLogic on a new thread. The recognize methods, which run on the JavaFX application
 * thread, remove that entry and refresh the table. Only one download runs at a time: while the map
 * is non-empty, new starts are refused and Download buttons are disabled.
 */
package com.calsatro.d20.dm.dlc;

import com.ralvavia.jfx.node.table.D20FilteredTableWrap;
import com.ralvavia.jfx.node.table.NodeTableCell;
import com.evrenix.jfx.JFXCommon;
import com.evrenix.jfx.node.table.FilteredTableWrap;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadOnly;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20server.communications.messages.ProductMetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javafx.beans.property.FloatProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import org.apache.log4j.Logger;

final class ContentTableWrap extends D20FilteredTableWrap<DownloadedProduct>{
	private static final Logger lg = Logger.getLogger(ContentTableWrap.class);
	
	/**
	 * Shared list with two slots that resolveFilterMatchers overwrites on every call. Slot 0 gets
	 * the name and slot 1 the publisher, so no list is allocated per row.
	 */
	private static final List<String> _matches;
	
	/**
	 * Category entry that lifts the category restriction; it is always placed first when the
	 * choices are rebuilt.
	 */
	private static final String WILDCARD = "*";
	
	static {
		_matches = FilteredTableWrap.buildReusableMatches(2);
	}
	
	private final DownloadedContentGump _aspect;
	/**
	 * Keyed by product ID; each value pairs the progress fraction (0 to 1) with the status text
	 * bound to the progress tooltip. A non-empty map means a download is running.
	 */
	private final Map<Integer, Pair<FloatProperty, StringProperty>> _downloadsInProgress;
	private final MyContentWrap _wrap;
	private final MarketplaceProductsReport _report;
	private ChoiceBox<String> _choiceCategory;
	private ChoiceBox<ProductMode> _choiceMode;
	
	/**
	 * Cancellation handle for the running download; set to null once the download finishes or
	 * aborts.
	 */
	private Stoppable _stopper;
	
	ContentTableWrap(DownloadedContentGump aspect, MyContentWrap wrap) {
		_aspect = aspect;
		_wrap = wrap;
		_downloadsInProgress = new HashMap<>();
		_report = new MarketplaceProductsReport();
		
		// _choiceCategory is created in buildBottom, so it must exist before the item list first
		// changes. Each change collects the distinct categories, sorts them and puts the wildcard
		// in front. It then reselects the previous choice by value, or the wildcard if nothing was
		// selected.
		this.peekUnfilteredItems().addListener(new ListChangeListener<DownloadedProduct>() {
			@Override
			public void onChanged(Change<? extends DownloadedProduct> c) {
				lg.debug("Updating categories");
				
				Set<String> cats = new HashSet<>();
				for(DownloadedProduct product:c.getList()) {
					cats.add(product.getInfo().getCategory());
				}
				
				List<String> sorted = new ArrayList<>(cats);
				Collections.sort(sorted);
				
				SingleSelectionModel<String> selectionModel = _choiceCategory.getSelectionModel();
				final String selectedItem = selectionModel.getSelectedItem();
				
				ObservableList<String> items = _choiceCategory.getItems();
				items.clear();
				items.add(WILDCARD);
				items.addAll(sorted);
				
				selectionModel.clearSelection();
				selectionModel.select(null != selectedItem ? selectedItem : WILDCARD);				
				_choiceCategory.requestLayout();
			}
		});
	}
	
	/**
	 * The text filter is tested against the product name and publisher only.
	 */
	@Override
	protected List<String> resolveFilterMatchers(DownloadedProduct item) {
		DownloadedProductInfo info = item.getInfo();
		_matches.set(0, info.getName());
		_matches.set(1, info.getPublisher());
		return _matches;
	}
	
	@Override
	protected void configureTable(TableView<DownloadedProduct> table) {
		TableColumn<DownloadedProduct, String> colName = new TableColumn<>("Product Name");
		colName.setCellValueFactory(data->new ReadOnlyStringWrapper(data.getValue().getInfo().getName()));
		TableColumn<DownloadedProduct, String> colPublisher = new TableColumn<>("Publisher");
		colPublisher.setCellValueFactory(data-> new ReadOnlyStringWrapper(data.getValue().getInfo().getPublisher()));
		TableColumn<DownloadedProduct, DownloadedProduct> colStatus = new TableColumn<>("Status");
		colStatus.setCellValueFactory(data-> new ReadOnlyObjectWrapper<>(data.getValue()));
		colStatus.setCellFactory((column)->new ActionColumnCell());
		colStatus.setMinWidth(64);
		colStatus.setMaxWidth(64);
		
		ObservableList<TableColumn<DownloadedProduct, ?>> columns = table.getColumns();
		columns.add(colName);
		columns.add(colPublisher);
		columns.add(colStatus);
		
		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		
		this.triggerOnDoubleClick();
		this.triggerOnEnterKey();
	}
	
	/**
	 * Empty when no category has been chosen yet, for example before the item list first changes;
	 * the category step of the filter is then skipped.
	 */
	private Optional<String> peekCategory() {
		return Optional.ofNullable(_choiceCategory.getSelectionModel().getSelectedItem());
	}
	
	@Override
	protected Node buildBottom() {
		_choiceCategory = new ChoiceBox<>();
		// Changing either choice box re-runs the filter; the mode starts at the first ProductMode
		// value.
		_choiceCategory.setOnAction(event->updateTable());
		_choiceCategory.setTooltip(new Tooltip("Filter to a specific category or "+WILDCARD+" to show all categories"));
		
		_choiceMode = new ChoiceBox<>();
		_choiceMode.getItems().setAll(ProductMode.values());
		final SingleSelectionModel<ProductMode> selectionModel = _choiceMode.getSelectionModel();
		selectionModel.selectFirst();
		selectionModel.selectedItemProperty().addListener((ChangeListener<ProductMode>)(obs, old, neo)->updateTable());
		
		BorderPane area = new BorderPane(super.buildBottom());
		area.setLeft(_choiceCategory);
		area.setRight(_choiceMode);
		return area;
	}

	@Override
	protected Function<DownloadedProduct, Boolean> defineFilter(String filter) {
		final Function<DownloadedProduct, Boolean> superFilter = super.defineFilter(filter);
		return(entry)-> {
			final Boolean supered = superFilter.apply(entry);
			if(!supered)
				return Boolean.FALSE;
			
			Optional<String> optCategory = this.peekCategory();
			if(optCategory.isPresent()) {
				String cat = optCategory.get();
				if(!WILDCARD.equals(cat) && !cat.equals(entry.getInfo().getCategory()))
					return Boolean.FALSE;
			}
			
			// products being downloaded stay visible regardless of the mode
			if(_downloadsInProgress.containsKey(entry.peekID()))
				return Boolean.TRUE;
			
			ProductMode mode = _choiceMode.getSelectionModel().getSelectedItem();
			return entry.isLocal() ? mode.acceptLocal() : mode.acceptRemote();
		};
	}
	
	/**
	 * Looks up metadata in the cached report before the thread starts. The function p runs later
	 * on the download thread with a live connection. On a cache miss it fetches a fresh report,
	 * merges it into _report on the application thread with runSafeWait, and returns the product.
	 * It returns empty when the product is not found or the fetch fails.
	 */
	void startDownload(DownloadedProduct product) {
		JFXThread.throwIfNotApplicationThread();
		lg.info("Starting download for: "+product);
		
		if(!_downloadsInProgress.isEmpty()) {
			lg.info("Prevented simo download: "+product);
			return;
		}
		
		// Each download gets its own stopper, so the cancel button signals only this download.
		_stopper = new Stoppable();
		
		final Integer id = product.peekID();
		final ProductMetaData productMetaData = _report.getAllPublishedProducts().get(id);
		
		Function<GMLive, Optional<ProductMetaData>> p = (live)->{
			lg.debug("Looking for meta data for: "+product);
			if(null!=productMetaData) {
				lg.debug("Product already cached");
				return Optional.of(productMetaData);
			}
			
			try{
				MarketplaceProductsReport report = MarketplaceProductsReport.populate(live);
				ProductMetaData fresh = report.getAllPublishedProducts().get(id);
				if(null!=fresh) {
					JFXThread.runSafeWait(  ()->_report.merge(report));
					return Optional.of(fresh);
				}else
					lg.warn("Failed to find product on Server");
			}catch(Exception e) {
				lg.error("Failed to get product report", e);
			}
			
			return Optional.empty();
		};
		
		try{
			final SimpleFloatProperty progressNumber = new SimpleFloatProperty(0f);
			final SimpleStringProperty progressMessage = new SimpleStringProperty("Initializing...");
			// The entry is registered before the thread starts, so the updateTable below already
			// shows a progress bar and the filter keeps the row visible.
			_downloadsInProgress.put(id, new Pair<>(progressNumber, progressMessage));
			ProgressListener listen = new ProgressListener() {
				@Override
				public void updateMessage(String message) {
					lg.info("Progress: "+message);
					JFXThread.runSafe( ()->progressMessage.set(message));
				}
				
				@Override
				public void updateProgress(float percentComplete) {
					// The listener receives a percentage from 0 to 100, but the progress bar
					// expects 0 to 1, so 50 becomes 0.5. Both updates are posted to the
					// application thread because the listener is called from the download thread.
					JFXThread.runSafe( ()->progressNumber.set(percentComplete/100));
				}
				
				@Override
				public void updateProgress(float percentComplete, String message) {
					updateMessage(message);
					updateProgress(percentComplete);
				}
			};
			
			DownloadLogic logic = new DownloadLogic(_aspect, p, _stopper, listen);
			new Thread(logic).start();
			
			updateTable();
		}catch(Exception e) {
			lg.error("Failed to start download for: "+product, e);
		}
	}
	
	/**
	 * Handles a canceled or failed download. Clearing the stopper and removing the entry, keyed
	 * through DownloadedProduct.peekID, makes the row fall back to the mode filter and its normal
	 * buttons.
	 */
	@JFXThreadOnly
	void recognizeAbortedDownload(ProductMetaData product) {
		JFXThread.throwIfNotApplicationThread();
		_stopper = null;
		_downloadsInProgress.remove(DownloadedProduct.peekID(product.getId()));
		updateTable();
	}

	/**
	 * Does the same cleanup as an abort; after the refresh the row's button depends on whether the
	 * product now counts as local.
	 */
	@JFXThreadOnly
	void recognizeProductDownloaded(ProductMetaData product) {
		JFXThread.throwIfNotApplicationThread();
		_stopper = null;
		_downloadsInProgress.remove(DownloadedProduct.peekID(product.getId()));
		updateTable();
	}

	@Override
	protected void trigger(DownloadedProduct item) {
		_aspect.showProductInMarketplace(item.peekID());		
	}

	@JFXThreadOnly
	MarketplaceProductsReport peekReport() {
		JFXThread.throwIfNotApplicationThread();
		return _report;
	}
	
	private class ActionColumnCell extends NodeTableCell<DownloadedProduct, DownloadedProduct>{
		/**
		 * Shows a progress view if the product's ID is in the progress map, otherwise Import and
		 * delete buttons for local products or a Download button for remote ones.
		 */
		@Override
		protected Node prepGraphic(DownloadedProduct product) {
			VBox area = new VBox();
			
			Node node;
			Integer id = product.peekID();
			if(_downloadsInProgress.containsKey(id))
				node = buildDownloadInProgress(id);
			else
				node = product.isLocal() ? buildLocal(product) : buildRemote(product);
				
			area.getChildren().setAll(node);
			area.setFillWidth(true);
			
			return area;
		}

		private Node buildRemote(DownloadedProduct product) {
			Button button = JFXCommon.style(new Button("Download"),"button-table");
			// Disabled while any download runs, matching the guard at the start of startDownload.
			button.setDisable(!_downloadsInProgress.isEmpty());
			button.setOnAction((event)-> ContentTableWrap.this.startDownload(product));
			button.setTooltip(new Tooltip("Download this Product from the Archive"));
			return button;
		}

		private Node buildLocal(DownloadedProduct product) {
			Button button = JFXCommon.style(new Button("Import"),"button-table");
			button.setOnAction((event)->_aspect.startImport(product.peekID()));
			button.setTooltip(new Tooltip("Import Assets and/or Resources from this Product"));
			
			Button buttonX = JFXLAF.Bttn.icon("minix");
			// Deletion goes through _wrap, which takes a single-item list.
			buttonX.setOnAction((event)->_wrap.deleteProducts(Collections.singletonList(product)));
			buttonX.setTooltip(new Tooltip("Delete the local copy of this Product"));
			
			BorderPane pane = new BorderPane(button);
			pane.setRight(buttonX);
			
			return pane;
		}

		private Node buildDownloadInProgress(Integer id) {
			ProgressBar progressBar = new ProgressBar();
			
			Tooltip tooltip = new Tooltip();
			progressBar.setTooltip(tooltip );
			
			Pair<FloatProperty, StringProperty> progress = _downloadsInProgress.get(id);
			// If the product has no entry, the bar and tooltip are left unbound.
			if(null!=progress) {
				progressBar.progressProperty().bind(progress.getKey());
				tooltip.textProperty().bind(progress.getValue());
			}
			
			Button buttonX = JFXLAF.Bttn.icon("minix");
			// Cancel only signals the stopper; the row keeps its progress view until DownloadLogic
			// reports the abort. Disabling the button prevents repeated signals.
			buttonX.setOnAction((event)->{
				if(null!=_stopper) {
					_stopper.signalDeath();
					buttonX.setDisable(true);
				}
			});
			buttonX.setTooltip(new Tooltip("Cancel the download in progress"));
			
			BorderPane pane = new BorderPane(progressBar);
			pane.setRight(buttonX);
			
			return pane;
		}
		@Override
		protected void releaseGraphic() {
		}
	}
}
