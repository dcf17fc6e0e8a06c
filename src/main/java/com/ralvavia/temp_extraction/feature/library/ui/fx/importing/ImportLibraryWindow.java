/*
 * Opens a window with one tab per object type to import. Each tab holds an
 * `ImportLibraryObjectTabPanel` built against the library for that type. All public constructors
 * fill `recieved` and then call `init`, which builds the tabs, the hover instructions pop-over and
 * the window content, then shows it. Pressing OK runs `SyncAllTask` behind a blocker region. It
 * imports each panel's selected objects with that panel's chosen method, then refreshes the rules
 * consoles and closes the window.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.importing;

import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;
import com.ralvavia.temp_extraction.plugin.feature.service.library.CommonRulesLibrary;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.BlockerTask;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.window.FXOkCancelWindowTemplate;
import com.evrenix.jfx.window.JFXDialog;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.WindowEvent;

import org.apache.log4j.Logger;
import org.controlsfx.control.PopOver;

public class ImportLibraryWindow extends FXOkCancelWindowTemplate {

    private final static Logger lg = Logger.getLogger(ImportLibraryWindow.class);
    /**
     * Holds this window so the background task can close it through `JFXThread`.
     */
    private final ImportLibraryWindow instance;
    private TabPane tabPane = JFXLAF.Tabs.defaultStyle();
    private List<ImportLibraryObjectTabPanel> panels = new ArrayList<>();
    /**
     * Keyed by object type. Each entry becomes one tab.
     */
    private Map<String, List<LibraryObject>> recieved;
    private BlockerRegion _blocker;
    private DM dm;

    /**
     * The tab type comes from the first element. An empty list, as when only creatures were
     * imported, shows no window; any other failure is logged and shown to the user.
     */
    public ImportLibraryWindow(DM dm, List<LibraryObject> toImport) {
        this(dm);
        recieved = new HashMap<>();
        try {
            if (toImport.isEmpty())
                return;
            recieved.put(toImport.get(0).getType(), toImport);
            init();
        } catch (Exception e) {
            lg.error("Could not open the library importer", e);
            JFXThread.runSafe(() -> new Alert(Alert.AlertType.ERROR, "Could not open the library importer: " + e.getMessage()).show());
        }

    }

    /**
     * Wraps the single object in a one-element list under its type, giving exactly one tab.
     */
    public ImportLibraryWindow(DM dm, LibraryObject toImport) {
        this(dm);
        recieved = new HashMap<>();
        recieved.put(toImport.getType(), new ArrayList<LibraryObject>() {{
            add(toImport);
        }});
        init();
    }

    /**
     * The caller's map is used as given, so each of its entries becomes a tab.
     */
    public ImportLibraryWindow(DM dm, Map<String, List<LibraryObject>> toImport) {
        this(dm);
        recieved = toImport;
        init();
    }

    /**
     * Shared set-up for the public constructors. `recieved` is still unset here, so callers must
     * fill it before calling `init`.
     */
    private ImportLibraryWindow(DM dm) {
        this.dm = dm;
        instance = this;
    }

    /**
     * Assumes a non-empty list, because the first element supplies the type and class for the
     * whole tab.
     */
    private Tab buildTab(List<LibraryObject> importing) {
        final LibraryObject object = importing.get(0);
        // The target library is looked up by the runtime class of the first object.
        CommonRulesLibrary library = dm.accessLibray(object.getClass());
        ImportLibraryObjectTabPanel tabPanel = new ImportLibraryObjectTabPanel(object.getType(), library, importing);
        panels.add(tabPanel);
        // The title shows the type and the number of objects. For example, a type with three
        // objects reads "type: 3".
        Tab tab = new Tab(object.getType() + ": " + importing.size());
        tab.setContent(tabPanel.build());
        return tab;

    }


    /**
     * The pop-over and tooltip are attached to `tabPane` before the tabs are added. Size, title
     * and blocker are set only after the content exists.
     */
    private void init() {
        overlay = new PopOver();

        final HBox notice = new HBox();
        notice.setPadding(new Insets(10));
        Label text = new Label("Please note, each tab of the importer has it's own merge settings.\n\n" +
                "Example: \nTo merge rules library items, you will need to select the tab and then check \n" +
                "the Merge all option for that tab. This will need to be repeated for each \n" +
                "tab you would like to merge content for.");

        notice.getChildren().add(text);
        overlay.setContentNode(notice);
        overlay.setCornerRadius(4);
        overlay.setTitle("INSTRUCTIONS");
        overlay.setAutoHide(false);
        overlay.setDetachable(true);
        // Invisible tooltip used only to show and hide the instructions pop-over on hover
        Tooltip ttip = new Tooltip();
        ttip.setAutoHide(false);
        ttip.setConsumeAutoHidingEvents(false);
        ttip.setOpacity(0);
        ttip.setOnShown((WindowEvent event) -> overlay.show(tabPane));
        ttip.setOnHidden((WindowEvent event) -> overlay.hide());
        Tooltip.install(tabPane, ttip);
        // The blocker wraps `content`, which must already be set by `setContent`, and `saveLogic`
        // needs it.
        if (initPanels()) {
            BorderPane borderPane = JFXLAF.Pn.borderPane();
            borderPane.setCenter(tabPane);
            setContent(borderPane);
            setTitle("Import library content");
            setHeight(600);
            setWidth(300);
            _blocker = new BlockerRegion(content);
            show();
        }
    }

    /**
     * Adds tabs in the map's iteration order, which a `HashMap` does not fix. This method always
     * returns true.
     */
    private boolean initPanels() {
        for (Map.Entry<String, List<LibraryObject>> entry : recieved.entrySet()) {
            tabPane.getTabs().add(buildTab(entry.getValue()));
        }
        return true;
    }

    /**
     * The buttons are disabled first so OK cannot start a second import while the task runs.
     */
    @Override
    protected void saveLogic() {
        setDisableButtons(true);
        _blocker.bindTo(new SyncAllTask());
    }

    /**
     * Imports panel by panel. A failure stops the remaining panels, because the loop sits inside a
     * single try block.
     */
    private class SyncAllTask extends BlockerTask {

        @Override
        protected void performTask() {
            // Rules consoles are blocked for the whole import. The `finally` block unblocks them
            // whatever the outcome.
            dm.blockRulesConsoles();
            try {
                for (ImportLibraryObjectTabPanel tabPanel : panels) {
                    ImportLibraryObjectService.importObjects(tabPanel.getLibrary(), tabPanel.getSelected(), ImportTypes.getEnum(tabPanel.getSelectedImportMehtod()));
                }
            } catch (IOException | XMLException e) {
                lg.error(e);
            } catch (UserVisibleException e) {
                JFXDialog.error(content, "Import failed", e);
            } finally {
                dm.refreshRulesConsoles();
                JFXThread.runSafe(() -> instance.closeWindow());
                dm.removeBlockRulesConsoles();
            }
        }
    }


}
