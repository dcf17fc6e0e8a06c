/*
 * Base for a JavaFX table of rules-library entries: it builds the filter bar, image, level and
 * name columns, and action buttons whose handlers hand a BlockerTask to the shared _blocker. Each
 * task makes one change through the library field or, for imports, through the application's pool
 * library. After a successful change it calls the abstract runRefreshTask so the subclass reloads
 * rows. Failures are logged, and most also post a warning dialog through JFXThread.runSafeLater.
 * Delete, enable and disable first ask for confirmation, and every selection-based action warns
 * and stops when nothing is selected.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.common;

import com.ralvavia.jfx.node.table.LoseFocusCommitTextCell;
import com.ralvavia.jfx.node.table.NodeTableCell;
import com.ralvavia.temp_extraction.feature.library.ui.TableUpdateRequiredListener;
import com.ralvavia.temp_extraction.feature.library.ui.fx.BlockableFilteredTableWrap;
import com.ralvavia.temp_extraction.feature.library.ui.fx.FxReplaceableSceneParent;
import com.ralvavia.temp_extraction.feature.library.ui.fx.ObjectUpdateListener;
import com.ralvavia.temp_extraction.feature.library.ui.fx.importing.ImportLibraryWindow;
import com.ralvavia.temp_extraction.feature.library.ui.fx.util.ToFileExporter;
import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;
import com.ralvavia.temp_extraction.plugin.feature.service.library.CommonRulesLibrary;
import com.ralvavia.temp_extraction.plugin.feature.service.xml.CommonXMLExporter;
import com.evrenix.jfx.thread.BlockerTask;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.window.JFXDialog;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.creature.CreateCreatureTask;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import org.apache.log4j.Logger;

public abstract class CommonLibraryTableWrap<T extends LibraryObject>
		extends BlockableFilteredTableWrap<T>
		implements TableUpdateRequiredListener {

	private static final Logger lg = Logger.getLogger(CommonLibraryTableWrap.class);
	/**
	 * Application handle used for the campaign root directory, the pool library, creature creation
	 * and the blocker view.
	 */
	protected DM abstractApp;
	/**
	 * Holds the FxReplaceableSceneParent given to the constructor as its third argument.
	 */
	protected FxReplaceableSceneParent parent;
	protected T currentEditing;
	protected ObjectUpdateListener<T> listener;
	// Entries with an open editor, by identity: library entries of one kind may compare equal.
	protected Set<Object> linesLockedByEditor;
	protected CommonLibraryTableWrap instance;
	/**
	 * Rules library that every task except ImportTaskBatch and the enabled toggle cell act on;
	 * each of them dereferences it when it runs.
	 */
	protected CommonRulesLibrary library;

	/**
	 * The items are placed in a new observable list, so later changes to the caller's list do not
	 * reach the table. The locked-line set is identity-based, so two equal entries are tracked
	 * separately.
	 */
	public CommonLibraryTableWrap(DM app, List<T> items, FxReplaceableSceneParent library) {
		super(FXCollections.observableArrayList(items));
		this.abstractApp = app;
		this.parent = library;
		instance = this;
		linesLockedByEditor = Collections.newSetFromMap(new IdentityHashMap<>());
	}

	/**
	 * Notifications from TableUpdateRequiredListener are ignored at this level.
	 */
	@Override
	public void update(Object o) {
	}

	/**
	 * build filter
	 *
	 * @param script script
	 * @return list of words in filter box returned from filter box
	 */
	@Override
	protected abstract List<String> resolveFilterMatchers(T script);

	@Override
	protected void trigger(T script) {

	}

	/**
	 * Every run* method follows this pattern: it builds one task and binds it to the shared
	 * blocker. They differ only in the task and whether a confirmation comes first.
	 */
	protected void runUpdateTask(T t) {
		this._blocker.bindTo(new UpdateTask<>(t));

	}

	protected void runCreateTask() {
		this._blocker.bindTo(new CreateTask<>());
	}

	protected void runCloneTask(List<T> t) {
		this._blocker.bindTo(new CloneTask<>(t));
	}

	/**
	 * Unlike the abstract runRefreshTask, this binds a RefreshTask, which calls runRefreshTask and
	 * then resets the filter.
	 */
	protected void runRefreshtask() {
		this._blocker.bindTo(new RefreshTask<>());
	}

	/**
	 * If the user declines the confirmation, nothing is bound and the request is dropped without a
	 * message.
	 */
	protected void runDeleteTask(List<T> t) {
		if (JFXDialog.confirm(peekNode(), "Delete selected features"))
			this._blocker.bindTo(new DeleteTask<>(t));
	}

	/**
	 * The list may be null when the file chooser was cancelled. ImportTaskBatch checks for that,
	 * so no null test is needed here.
	 */
	protected void runImportTask(List<File> file) {
		this._blocker.bindTo(new ImportTaskBatch(this.abstractApp.accessPoolLibrary(), file));
	}

	protected void runEnableTask(List<T> products) {
		if (JFXDialog.confirm(peekNode(), "Enable selected features"))
			this._blocker.bindTo(new EnableTask<>(products));
	}

	protected void runDisableTask(List<T> products) {
		if (JFXDialog.confirm(peekNode(), "Disable selected features"))
			this._blocker.bindTo(new DisableTask<>(products));
	}

	/**
	 * Export needs a non-empty selection. The exporter gets the window that owns this table's
	 * node, plus the library, and a UserVisibleException it throws is shown as a warning.
	 */
	protected void runExportTask() {
		if (checkIsSelected(_table.getSelectionModel().getSelectedItems())) {
			final ToFileExporter<T> fileExporter = new ToFileExporter<T>(peekNode().getScene().getWindow(), library);
			try {
				fileExporter.runExport(_table.getSelectionModel().getSelectedItems());
			} catch (UserVisibleException e) {
				JFXDialog.warn(peekNode(), e.getMessage());
			}
		} else {
			JFXDialog.warn(peekNode(), "Locked Feature may not be exported. \nPlease deselect any features that are locked and try again.");
		}
	}

	/**
	 * Subclasses reload the table rows here. It is called from inside each task's performTask
	 * after a successful change, and directly from the enabled toggle cell.
	 */
	public abstract void runRefreshTask();

	/**
	 * The search icon comes first and the filter input follows. Hgrow ALWAYS lets the input take
	 * all remaining width, and the ids are hooks for styling.
	 */
	protected Node buildFilterHBox() {
		final HBox filter = new HBox();
		filter.setId("feature_lib_filter_hbox");
		final Label label = JFXLAF.ImgLabel.search();
		filter.getChildren().add(label);
		label.setId("feature_lib_filter_image_label");
		final Node filterInput = buildFilter();
		filterInput.setId("feature_lib_filter_textwrap");
		filter.getChildren().add(filterInput);
		HBox.setHgrow(filterInput, Priority.ALWAYS);
		return filter;
	}

	/**
	 * The cell value is isEncrypted(), and LockedCell shows the lock icon only when it is true.
	 */
	protected TableColumn buildLockColumn() {
		final TableColumn<T, Boolean> col = createBooleanImageColumnTemplate();
		col.setCellValueFactory((Callback<TableColumn.CellDataFeatures<T, Boolean>, ObservableValue<Boolean>>) param -> new ReadOnlyBooleanWrapper(param.getValue().isEncrypted()));
		col.setCellFactory((Callback<TableColumn<T, Boolean>, TableCell<T, Boolean>>) column -> new LockedCell());
		return col;
	}

	/**
	 * The cell value is isEnabled(). EnabledCell renders it as a styled button that toggles the
	 * state when clicked.
	 */
	protected TableColumn buildEnabledColumn() {
		TableColumn<T, Boolean> col = createBooleanImageColumnTemplate();
		col.setCellValueFactory((Callback<TableColumn.CellDataFeatures<T, Boolean>, ObservableValue<Boolean>>) param -> new ReadOnlyBooleanWrapper(param.getValue().isEnabled()));
		col.setCellFactory((Callback<TableColumn<T, Boolean>, TableCell<T, Boolean>>) column -> new EnabledCell());
		return col;
	}

	/**
	 * The level is turned into text with String.valueOf, and equal minimum and maximum widths fix
	 * the column at 40 px.
	 */
	protected TableColumn<T, String> buildLevelColumn() {
		final TableColumn<T, String> colLevel = new TableColumn<>("Level");
		colLevel.setCellValueFactory((Callback<TableColumn.CellDataFeatures<T, String>, ObservableValue<String>>) param -> new ReadOnlyStringWrapper(String.valueOf(param.getValue().getLevel())));
		colLevel.setEditable(false);
		colLevel.setMinWidth(40);
		colLevel.setMaxWidth(40);
		return colLevel;
	}

	/**
	 * Setting equal minimum and maximum widths fixes the column at 18 px, enough for an icon. The
	 * column has no header text.
	 */
	protected TableColumn<T, Boolean> createBooleanImageColumnTemplate() {
		final TableColumn<T, Boolean> col = new TableColumn<>();
		col.setMinWidth(18);
		col.setMaxWidth(18);
		return col;
	}

	/**
	 * The value is read from getName(). AutocommitFeatureName writes an edited name back to the
	 * entry and stores it through runUpdateTask.
	 */
	protected TableColumn<T, String> createNameColumn() {
		final TableColumn<T, String> colName = new TableColumn<>("Name");
		colName.setCellValueFactory((Callback<TableColumn.CellDataFeatures<T, String>, ObservableValue<String>>) param -> new ReadOnlyStringWrapper(param.getValue().getName()));
		colName.setEditable(false);
		colName.setCellFactory((Callback<TableColumn<T, String>, TableCell<T, String>>) column -> new AutocommitFeatureName());
		return colName;
	}

	/**
	 * The selection is read when the button is clicked, not when it is built. An empty selection
	 * warns, and a non-empty one still goes through runDeleteTask's confirmation.
	 */
	protected Button createDeleteButton() {
		final Button button = JFXLAF.Bttn.icon("common");
		button.setText("Delete");
		button.setId("feature_lib_del_button");
		button.setOnAction(event -> {
			List<T> behaviors = peekTable().getSelectionModel().getSelectedItems();
			if (checkIsSelected(behaviors))
				runDeleteTask(behaviors);
		});
		return button;
	}

	/**
	 * A null or empty list shows a warning and returns false, so callers only need to test the
	 * result.
	 */
	protected boolean checkIsSelected(List behaviors) {
		if (behaviors == null || behaviors.isEmpty()) {
			JFXDialog.warn(peekNode(), "Select at least one element in table!");
			return false;
		}
		return true;
	}

	protected Button createCopyButton() {
		final Button button = JFXLAF.Bttn.icon("common");
		button.setText("Copy");
		button.setId("feature_lib_copy_button");
		button.setOnAction(event -> {
			List<T> behaviors = peekTable().getSelectionModel().getSelectedItems();
			if (checkIsSelected(behaviors))
				runCloneTask(behaviors);
		});
		return button;
	}

	/**
	 * Same pattern as the delete button, but a confirmed click binds an EnableTask.
	 */
	protected Button createEnableButton() {
		final Button button = JFXLAF.Bttn.icon("common");
		button.setText("Enable");
		button.setId("feature_lib_del_button");
		button.setOnAction(event -> {
			List<T> behaviors = peekTable().getSelectionModel().getSelectedItems();
			if (checkIsSelected(behaviors))
				runEnableTask(behaviors);
		});
		return button;
	}

	/**
	 * Same pattern as the delete button, but a confirmed click binds a DisableTask.
	 */
	protected Button createDisableButton() {
		final Button button = JFXLAF.Bttn.icon("common");
		button.setText("Disable");
		button.setId("feature_lib_del_button");
		button.setOnAction(event -> {
			List<T> behaviors = peekTable().getSelectionModel().getSelectedItems();
			if (checkIsSelected(behaviors))
				runDisableTask(behaviors);
		});
		return button;
	}

	/**
	 * The chooser starts in the campaign root. The XML filter is listed first, so it is the
	 * initial choice. A cancelled dialog gives null, which is passed on unchanged.
	 */
	protected Button createImportButton() {
		final Button button = JFXLAF.Bttn.icon("common");
		button.setText("Import");
		button.setId("feature_lib_import_button");
		button.setOnAction(event -> {
			final FileChooser fileChooser = new FileChooser();
			fileChooser.setInitialDirectory(abstractApp.accessCampaign().getRoot());
			fileChooser.setTitle("Select file(s) to import");
			fileChooser.getExtensionFilters().addAll(
					new FileChooser.ExtensionFilter("XML Files", "*.xml"),
					new FileChooser.ExtensionFilter("All Files", "*.*"));
			final List<File> selectedFiles = fileChooser.showOpenMultipleDialog(button.getScene().getWindow());
			runImportTask(selectedFiles);
		});
		return button;
	}

	protected Button createCreateButton() {
		final Button button = JFXLAF.Bttn.icon("common");
		button.setId("feature_lib_create_button");
		button.setText("Create");
		button.setOnAction(event -> runCreateTask());
		return button;
	}

	protected Button createRefreshButton() {
		final Button button = JFXLAF.Bttn.icon("common");
		button.setId("feature_lib_refresh_button");
		button.setText("Refresh");
		button.setOnAction(event -> runRefreshTask());
		return button;
	}

	protected Button createExportButton() {
		final Button button = JFXLAF.Bttn.icon("common");
		button.setId("feature_lib_export_button");
		button.setText("Export");
		button.setOnAction(event -> runExportTask());
		return button;
	}

	/**
	 * The type parameter T here shadows the outer T. The selected list is passed as-is to the
	 * library.
	 */
	protected class DisableTask<T> extends BlockerTask {
		private final List<T> selected;

		protected DisableTask(List<T> selected) {
			this.selected = selected;
		}

		@Override
		protected void performTask() {
			try {
				// The library change comes first. On XMLException or IOException the error is
				// logged and shown to the user, and the table is not refreshed.
				library.disable(selected);
				runRefreshTask();
			} catch (XMLException | IOException e) {
				lg.error(e);
				JFXThread.runSafeLater(() -> JFXDialog.warn(CommonLibraryTableWrap.this.peekNode(), "Disable failed: " + e.getMessage()));
			}
		}
	}

	/**
	 * Uses library.enableAndDisableSame rather than a plain enable. Its failure handling matches
	 * DisableTask, with an "Enable failed" message.
	 */
	protected class EnableTask<T> extends BlockerTask {
		private final List<T> selected;

		protected EnableTask(List<T> selected) {
			this.selected = selected;
		}

		@Override
		protected void performTask() {
			try {
				library.enableAndDisableSame(selected);
				runRefreshTask();
			} catch (XMLException | IOException e) {
				lg.error(e);
				JFXThread.runSafeLater(() -> JFXDialog.warn(CommonLibraryTableWrap.this.peekNode(), "Enable failed: " + e.getMessage()));
			}
		}
	}

	/**
	 * The entry is created in storage, then the table is refreshed and the filter reset. Only
	 * UserVisibleException is caught, so any other failure leaves performTask uncaught.
	 */
	protected class CreateTask<T> extends BlockerTask {
		@Override
		protected void performTask() {
			try {
				library.createInStorage();
				runRefreshTask();
				peekFilter().reset();
			} catch (UserVisibleException e) {
				lg.error(e);
				JFXThread.runSafeLater(() -> JFXDialog.warn(CommonLibraryTableWrap.this.peekNode(), e.getMessage()));
			}
		}
	}

	/**
	 * Any exception is only logged; the user sees no dialog when a refresh fails.
	 */
	protected class RefreshTask<T> extends BlockerTask {
		@Override
		protected void performTask() {
			try {
				runRefreshTask();
				peekFilter().reset();
			} catch (Exception e) {
				lg.error(e);
			}
		}
	}

	/**
	 * Removes the selected entries from storage and refreshes. XMLException and IOException are
	 * logged and reported as "Delete failed".
	 */
	private class DeleteTask<T> extends BlockerTask {
		private final List<T> selected;

		private DeleteTask(List<T> selected) {
			this.selected = selected;
		}

		@Override
		protected void performTask() {
			try {
				library.deleteFromStorage(selected);
				runRefreshTask();
			} catch (XMLException | IOException e) {
				lg.error(e);
				JFXThread.runSafeLater(() -> JFXDialog.warn(CommonLibraryTableWrap.this.peekNode(), "Delete failed: " + e.getMessage()));
			}
		}
	}

	/**
	 * Copies the selected entries in storage, then refreshes and resets the filter. A
	 * UserVisibleException is shown with its own message.
	 */
	protected class CloneTask<T> extends BlockerTask {
		private final List<T> selected;

		protected CloneTask(List<T> selected) {
			this.selected = selected;
		}

		@Override
		protected void performTask() {
			try {
				library.copyInStorage(selected);
				runRefreshTask();
				peekFilter().reset();
			} catch (UserVisibleException e) {
				lg.error(e);
				JFXThread.runSafeLater(() -> JFXDialog.warn(CommonLibraryTableWrap.this.peekNode(), e.getMessage()));
			}
		}
	}

	/**
	 * Stores one changed entry and refreshes. An IOException or XMLException is only logged, so
	 * the user is not told that the save failed.
	 */
	public class UpdateTask<T extends LibraryObject> extends BlockerTask {
		private final T selected;

		protected UpdateTask(T selected) {
			this.selected = selected;
		}

		@Override
		protected void performTask() {
			try {
				library.updateInStorage(selected);
				runRefreshTask();
			} catch (IOException | XMLException e) {
				lg.error(e);
			}
		}
	}

	/**
	 * Renders the enabled flag as a button. Because peek looks up getIndex() among the filtered
	 * items, the index refers to the visible rows, not the full list.
	 */
	private class EnabledCell extends NodeTableCell<T, Boolean> {
		protected Button _button = new Button();

		public EnabledCell() {
		}

		protected final T peek() {
			return peekFilteredItem(getIndex());
		}

		/**
		 * Toggles the feature of this row between enabled and disabled on click
		 */
		protected EventHandler<ActionEvent> peekHandler() {
			// The row is resolved at click time. The change runs directly in the event handler,
			// not through the blocker. Example: a row shown as enabled is passed to
			// library.disable, then runRefreshTask reloads the table.
			return event -> {
				try {
					T peel = peek();
					if (peel.isEnabled())
						library.disable(peel);
					else
						library.enableAndDisableSame(peel);
					runRefreshTask();
				} catch (IOException | XMLException e) {
					lg.error(e);
					JFXDialog.warn(CommonLibraryTableWrap.this.peekNode(), "Changing enabled state failed: " + e.getMessage());
				}
			};
		}

		/**
		 * Clearing removes every style class, including the control's default one, so only one of
		 * the two feature classes stays on the button.
		 */
		private void switchStyle(Boolean enabled) {
			_button.getStyleClass().clear();
			if (enabled)
				_button.getStyleClass().add("button-feature-enabled");
			else
				_button.getStyleClass().add("button-feature-disabled");
		}

		/**
		 * The same button is reused for each item this cell shows. Its handler is reinstalled
		 * every time, and it calls peekHandler on each click, so the current row is used.
		 */
		@Override
		protected Node prepGraphic(Boolean enabled) {
			_button.setOnAction(event -> peekHandler().handle(event));
			switchStyle(enabled);
			return _button;

		}

		@Override
		protected void releaseGraphic() {
		}
	}

	/**
	 * The name is set on the in-memory entry before UpdateTask runs. If storing fails, the entry
	 * keeps the new name and the error is only logged.
	 */
	private class AutocommitFeatureName extends LoseFocusCommitTextCell<T> {
		@Override
		public void commitEdit(String name) {
			super.commitEdit(name);
			T script = peekRowItem();
			script.setName(name);
			runUpdateTask(script);
		}
	}

	/**
	 * Each cell keeps its own lock label. Returning null for an unencrypted entry leaves the cell
	 * empty.
	 */
	private class LockedCell extends NodeTableCell<T, Boolean> {
		private Label imageView = JFXLAF.ImgLabel.lock();

		public LockedCell() {
		}

		protected final T peek() {
			return peekFilteredItem(getIndex());
		}

		@Override
		protected Node prepGraphic(Boolean encrypted) {
			if (encrypted) {
				return imageView;
			}
			return null;
		}

		@Override
		protected void releaseGraphic() {
		}
	}

	/**
	 * Carries the chooser's file list and the pool library handed over by runImportTask.
	 */
	protected class ImportTaskBatch extends BlockerTask {
		private final List<File> file;
		private final CommonRulesLibrary rulesLibrary;

		public ImportTaskBatch(CommonRulesLibrary rulesLibrary, List<File> file) {
			this.file = file;
			this.rulesLibrary = rulesLibrary;
		}

		@Override
		protected void performTask() {
			// Work runs in a runSafeLater callback. Each file is tried as a rules-library object
			// first; on any failure it is retried with CommonXMLExporter, and only results that
			// are a CreatureTemplate are kept, so files matching neither are reported and skipped.
			JFXThread.runSafeLater(() -> {
				List<LibraryObject> imported = new ArrayList<>();
				List<CreatureTemplate> creatures = new ArrayList<>();
				// A cancelled file chooser yields a null list. Nothing is imported then, and the
				// ImportLibraryWindow below is not opened.
				if (file != null) {
					for (File f : file) {
						try {
							LibraryObject behavior = rulesLibrary.importFromXML(f);
							imported.add(behavior);
						} catch (Exception e) {
							try {
								CommonXMLExporter importer = new CommonXMLExporter();
								Object ct = importer.importFromXML(f);
								if (ct instanceof CreatureTemplate)
									creatures.add((CreatureTemplate) ct);
								else
									JFXDialog.warn(CommonLibraryTableWrap.this.peekNode(), "Could not import " + f.getName());
							} catch (Exception et) {
								// Both failure paths end with the same "Could not import" warning
								// for the file; this one also prints the stack trace.
								et.printStackTrace();
								JFXDialog.warn(CommonLibraryTableWrap.this.peekNode(), "Could not import " + f.getName());
							}

						}
					}
				}
				// Each recovered CreatureTemplate is passed to a new CreateCreatureTask with the
				// application, its blocker view and two flags. The instance is not kept.
				if (!creatures.isEmpty()) {
					for (CreatureTemplate ct : creatures) {
						System.out.println("attempting to save "+ct.getName());
						new CreateCreatureTask(abstractApp, ct, abstractApp.accessAppBlockerView(), false, true);
					}
				}
				// The window opens whenever a list was chosen, even if no file imported. Example:
				// with two files, one library object and one creature, the window gets one entry
				// and one CreateCreatureTask is built.
				if (file != null)
					new ImportLibraryWindow(abstractApp, imported);
			});

		}
	}
}
