/*
 * Loads a marketplace content bundle and lets the user pick what to import from it. Construction
 * lays out the window and starts InitLogic behind a blocker, which opens the bundle (decrypting it
 * first when flagged) and builds, on the FX thread, one tab per file category and per library
 * object type that has entries. The window is shown only if at least one tab was built. Confirming
 * runs ImportTask, which imports the chosen library objects tab by tab and passes the remaining
 * chosen file keys, with the shared glavBall, to ImportDownloadedContentLogic.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.importing.other;

import com.ralvavia.temp_extraction.feature.library.ui.fx.importing.ImportLibraryObjectService;
import com.ralvavia.temp_extraction.feature.library.ui.fx.importing.ImportLibraryObjectTabPanel;
import com.ralvavia.temp_extraction.feature.library.ui.fx.importing.ImportTypes;
import com.ralvavia.temp_extraction.feature.library.ui.fx.importing.common.CommonImportTabPanel;
import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;
import com.ralvavia.temp_extraction.plugin.feature.service.library.CommonRulesLibrary;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.BlockerTask;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.window.FXOkCancelWindowTemplate;
import com.evrenix.jfx.window.JFXDialog;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.MarketplaceContentLibrary;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.dlc.ContentImportReport;
import com.calsatro.d20.dm.dlc.DownloadedContentGump;
import com.calsatro.d20.dm.dlc.ImportDownloadedContentLogic;
import com.calsatro.util.CryptUtil;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import org.apache.log4j.Logger;

public class ImportMarketplaceProductWindow extends FXOkCancelWindowTemplate {
	private static final Logger lg = Logger.getLogger(ImportMarketplaceProductWindow.class);

	/**
	 * Set to this in the private constructor; the inner tasks use it to show and close the window
	 * from FX thread lambdas.
	 */
	private final ImportMarketplaceProductWindow instance;
	private TabPane tabPane = JFXLAF.Tabs.defaultStyle();
	/**
	 * Gets one panel per tab, in the order the tabs are built; ImportTask walks this list to read
	 * each tab's selection.
	 */
	private List<CommonImportTabPanel> panels = new ArrayList<>();

	/**
	 * Runs InitLogic and later ImportTask over the window content, blocking input while each runs.
	 */
	private BlockerRegion _blocker;
	private DM dm;
	private File ballFile;
	private boolean encrypted;
	private GlavBall glavBall;
	private Consumer<ContentImportReport> reportCallback;
	private DownloadedContentGump parent;
	/**
	 * Toggled by the checkbox; when true ImportTask passes ballFile on as the file to delete.
	 */
	private boolean deleteAfterImport;

	/**
	 * Fields are assigned before init because init starts InitLogic, which reads ballFile and
	 * encrypted.
	 */
	public ImportMarketplaceProductWindow(DM dm, String productName, java.io.File file, DownloadedContentGump parent, boolean encrypted, Consumer<ContentImportReport> reportCallback) {
		this(dm);
		setTitle("Importing " + productName);
		this.parent = parent;
		this.reportCallback = reportCallback;
		this.ballFile = file;
		this.encrypted = encrypted;
		this.init();
	}

	private ImportMarketplaceProductWindow(DM dm) {
		this.dm = dm;
		instance = this;
	}

	/**
	 * app is cast to DM, so it must be a DM instance.
	 */
	public ImportMarketplaceProductWindow(AbstractApp app, List<CreatureTemplate> critters) {

		this((DM) app);
		setTitle("Importing Creatures");
		this.init();
	}

	public boolean isDeleteAfterImport() {
		return deleteAfterImport;
	}

	/**
	 * The list holds objects of a single type and is never empty when built from
	 * splitLibraryObjects; its first element picks both the library and the tab label, e.g. three
	 * feature objects give "feature: 3".
	 */
	private Tab buildLibraryObjectImportTab(List<LibraryObject> importing) {
		LibraryObject object = importing.get(0);

		CommonRulesLibrary library = dm.accessLibray(object.getClass());

		ImportLibraryObjectTabPanel tabPanel = new ImportLibraryObjectTabPanel(object.getType(), library, importing);
		panels.add(tabPanel);
		Tab tab = new Tab(object.getType() + ": " + importing.size());
		tab.setContent(tabPanel.build());
		return tab;
	}

	/**
	 * Tab label uses the display name, e.g. two map keys give "Maps: 2".
	 */
	private Tab buildOtherObjectImportTab(List<String> importing, String category) {

		ImportOtherEntryPanel tabPanel = new ImportOtherEntryPanel(importing);
		panels.add(tabPanel);
		Tab tab = new Tab(category + ": " + importing.size());
		tab.setContent(tabPanel.build());
		return tab;
	}

	private void init() {
		BorderPane borderPane = JFXLAF.Pn.borderPane();

		Label notification = new Label();

		notification.setText("Please note, some content packages such as Game Systems and Rules Sets can take 10 - 15 minutes to import completely. Due to the complexity of the " + "content import, you may not see any activity in the application during this time. We ask you to be patient and allow the process to complete before restarting D20PRO.");
		notification.setStyle("-fx-font-weight: bold");
		notification.setTextFill(Color.LIGHTGRAY);
		notification.setWrapText(true);
		notification.setPadding(new Insets(5, 5, 5, 5));
		notification.setBorder(new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderWidths.DEFAULT)));

		HBox top = new HBox(notification);
		top.setPadding(new Insets(5, 5, 5, 5));

		top.setBackground(new Background(new BackgroundFill(Color.DARKRED, CornerRadii.EMPTY, new Insets(5, 5, 5, 5))));

		borderPane.setTop(top);

		borderPane.setCenter(tabPane);

		borderPane.setBottom(buildRemoveCheck());

		setContent(borderPane);
		setTitle("Import marketplace content");
		setHeight(600);
		setWidth(300);

		// Binding InitLogic here starts loading the bundle as soon as the window is constructed.
		_blocker = new BlockerRegion(content);
		_blocker.bindTo(new InitLogic());
	}

	private CheckBox buildRemoveCheck(){
		CheckBox removeAfterImport = new CheckBox("Delete after import");
		removeAfterImport.setAlignment(Pos.CENTER_LEFT);
		removeAfterImport.setOnAction(event -> deleteAfterImport = removeAfterImport.isSelected());
		return removeAfterImport;
	}

	/**
	 * Buttons are disabled first so a second confirm cannot queue another ImportTask over the same
	 * panels.
	 */
	@Override
	protected void saveLogic() {
		setDisableButtons(true);
		_blocker.bindTo(new ImportTask());
	}

	/**
	 * Keys are the categories passed to getRelevantKeys; values are tab labels. Being a HashMap,
	 * the order in which the tabs appear is not fixed.
	 */
	private Map<String, String> buildOtherCategoriesMap() {
		Map<String, String> categoriesToShow = new HashMap<>();
		categoriesToShow.put("ManuallySpecified", "Manually specified files");
		categoriesToShow.put("SCRIPT", "Script files");
		categoriesToShow.put("rules", "Rules jar");
		categoriesToShow.put("srd", "SRD");
		categoriesToShow.put("CTR", "Creatures Image");
		categoriesToShow.put("ITEM", "Item image");
		categoriesToShow.put("FLR", "Floor");
		categoriesToShow.put("MARKERS", "Map Marker Image");
		categoriesToShow.put("LIGHTS", "Light image");
		categoriesToShow.put("STATUS", "Creature Status Image");
		categoriesToShow.put("creature", "Creature");
		categoriesToShow.put("handout", "Handouts");
		categoriesToShow.put("maps", "Maps");
		return categoriesToShow;
	}

	/**
	 * Each key is passed with its value to extractLibraryObjectsFromBall.
	 */
	private Map<String, String> buildLibraryObjectsCategoryMap() {
		Map<String, String> res = new HashMap<>();
		res.put("feature", "d20_feature");
		res.put("trigger", "d20_trigger");
		res.put("pool", "d20_pool");
		res.put("script", "d20_script");
		res.put("creatureclasstemplate", "d20_cts");
		return res;
	}

	/**
	 * Groups objects by getType, keeping input order within each group, so every list is
	 * non-empty. Example: types [feature, pool, feature] give {feature: [1st, 3rd], pool: [2nd]}.
	 */
	private Map<String, List<LibraryObject>> splitLibraryObjects(List<LibraryObject> libraryObjects) {
		Map<String, List<LibraryObject>> res = new HashMap<>();
		for (LibraryObject object : libraryObjects) {
			if (res.containsKey(object.getType())) {
				res.get(object.getType()).add(object);
			} else {
				List<LibraryObject> objects = new ArrayList<>();
				objects.add(object);
				res.put(object.getType(), objects);
			}
		}
		return res;
	}

	private class InitLogic extends BlockerTask {
		/**
		 * Encrypted bundles are decrypted with the key into a byte array and read from memory;
		 * otherwise the file is opened in unpack mode.
		 */
		private GlavBall makeGlav(String dlcKey) throws IOException {
			if (encrypted) {
				byte[] glavballData = CryptUtil.decrypt(ballFile, dlcKey);
				return new GlavBall(glavballData);
			} else {
				return new GlavBall(ballFile, GlavBall.MODE_UNPACK);
			}
		}

		@Override
		protected void performTask() {
			try {
				lg.debug("Decrypting glavball: " + ballFile.getAbsolutePath());
				String dlcKey = dm.getDLCKey();

				// The key is checked before makeGlav, so it is required even for unencrypted
				// bundles; the exception is caught below, shown, and cancels the window.
				if (null == dlcKey) {
					throw new UserVisibleException("Your Key file is missing. Please connect to the Marketplace then try again.");
				}

				glavBall = makeGlav(dlcKey);

				List<String> fileKeys = glavBall.getFileKeys();
				Map<String, String> otherFilesCategories = buildOtherCategoriesMap();
				Map<String, String> libraryObjectsCategories = buildLibraryObjectsCategoryMap();
				// Tabs are built on the FX thread since they change tabPane; the lambda reads the
				// glavBall field set just above.
				JFXThread.runSafe(() -> {

					for (Map.Entry<String, String> entry : otherFilesCategories.entrySet()) {
						List<String> res = ImportLibraryObjectService.getRelevantKeys(entry.getKey(), glavBall);
						if (!res.isEmpty()) {
							tabPane.getTabs().add(buildOtherObjectImportTab(res, entry.getValue()));
						}
					}

					for (Map.Entry<String, String> entry : libraryObjectsCategories.entrySet()) {
						try {
							List<LibraryObject> result = ImportLibraryObjectService.extractLibraryObjectsFromBall(glavBall, encrypted, entry.getKey(), entry.getValue());

							if (!result.isEmpty()) {
								for (Map.Entry<String, List<LibraryObject>> entry1 : splitLibraryObjects(result).entrySet()) {
									tabPane.getTabs().add(buildLibraryObjectImportTab(entry1.getValue()));
								}
							}
						} catch (com.lorbenix.common.control.exception.UserVisibleException e) {
							lg.error(e);
						}

					}

					// With no tabs the window is never shown.
					if (!tabPane.getTabs().isEmpty()) {
						instance.show();
					}

				});
				lg.debug("Found fileKeys: " + ObjectLibrary.formatCollection(fileKeys, ", "));

			} catch (OutOfMemoryError oome) {
				MarketplaceContentLibrary.showOutOfMemoryOnImport(dm.accessFrame(), oome);
				ImportMarketplaceProductWindow.this.cancelLogic();
			} catch (UserVisibleException uve) {
				D20LF.Dlg.showError(dm.accessFrame(), uve);
				ImportMarketplaceProductWindow.this.cancelLogic();
			} catch (EOFException eofe) {
				D20LF.Dlg.showError(dm.accessFrame(), "The Product data file is unexpectedly empty.");
				ImportMarketplaceProductWindow.this.cancelLogic();
			} catch (Exception e) {
				String msg = "Alas, you do not own this Content. Please try again by restarting d20Pro with a different License. Otherwise you should delete this copy and then visit the Marketplace to purchase and download this content.";
				lg.warn(msg, e);
				D20LF.Dlg.showError(dm.accessFrame(), msg);
				ImportMarketplaceProductWindow.this.cancelLogic();
			}
		}

	}

	private class ImportTask extends BlockerTask {
		@Override
		protected void performTask() {
			// Rules consoles stay blocked for the whole import; the finally block refreshes them,
			// closes the window, then lifts the block.
			dm.blockRulesConsoles();

			try {
				Set<String> allFileKeysSelected = new HashSet<>();
				for (CommonImportTabPanel tabPanel : panels) {

					// Library object tabs are imported immediately into their own library, using
					// the import method chosen in that tab.
					if (tabPanel instanceof ImportLibraryObjectTabPanel) {
						ImportLibraryObjectTabPanel tab = (ImportLibraryObjectTabPanel) tabPanel;

						// A failure in one tab does not stop the others: IO and XML errors are
						// only logged, while UserVisibleException shows an error dialog.
						try {
							ImportLibraryObjectService.importObjects(tab.getLibrary(), tabPanel.getSelected(), ImportTypes.getEnum(tab.getSelectedImportMehtod()));
						} catch (IOException | XMLException e) {
							lg.error(e);
						} catch (UserVisibleException e) {
							JFXDialog.error(ImportMarketplaceProductWindow.this.content, "Import failed", e);
						}
					} else {
						// The set removes duplicate keys that are selected in more than one tab.
						allFileKeysSelected.addAll(tabPanel.getSelected());
					}
				}

				// Null means the bundle file is kept.
				File toDelete = deleteAfterImport ? ballFile : null;
				// Built with the combined keys from all non-library tabs; the new instance is not
				// stored.
				new ImportDownloadedContentLogic(dm, glavBall, allFileKeysSelected, toDelete, parent, encrypted, reportCallback);

			} finally {
				dm.refreshRulesConsoles();
				// Runs from finally, so the window closes even when the import throws.
				JFXThread.runSafe(instance::closeWindow);
				dm.removeBlockRulesConsoles();
			}
		}

	}

}
