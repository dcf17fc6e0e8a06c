/*
 * Hosts the extensions window: a Swing JFXPanel holding a JavaFX TabPane whose first tab is the
 * extension selector, followed by one browser tab per enabled web extension. The scene is built
 * later on the JavaFX side, and that step creates the manager, registers this gump as its listener
 * and fills the tabs, so those fields stay null until it has run. The manager's create, update and
 * delete callbacks add or remove tabs, which are keyed by extension name plus link. Closing a tab
 * disables its extension and hands it back to the manager. Deactivation saves the manager.
 */
package com.calsatro.d20.common.extensions.web;

import com.ralvavia.temp_extraction.common.jxbrowser.JxBrowserBasicPanel;
import com.ralvavia.temp_extraction.common.jxbrowser.JxBrowserSwingBasicPanel;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.event.KeyKiller;
import com.calsatro.d20.common.extensions.web.manager.ExtensionUpdatesListener;
import com.calsatro.d20.common.extensions.web.manager.WebExtension;
import com.calsatro.d20.common.extensions.web.manager.WebExtensionsManager;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.teamdev.jxbrowser.os.Environment;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.embed.swing.JFXPanel;
import javafx.embed.swing.SwingNode;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Web Extensions GUMP class. Sets up javafx scenecanvas layer with proper LAF.
 */
public class WebExtensionsGump extends AbstractTabletopGump implements ExtensionUpdatesListener {

    private final AbstractApp<?> _app;

    private TabPane tabPane;
    private Map<String, Tab> tabs;
    private List<Node> panels;

    private ExtensionsSelectorTab selector;

    private WebExtensionsManager manager;

    private JFXPanel _jfx;

    public WebExtensionsGump(final AbstractApp<?> app) {
        this._app = app;
    }

    @Override
    public String accessTitle() {
        return "Extensions";
    }

    @Override
    public Dimension defineMinimumSize() {
        return new Dimension(100, 100);
    }

    @Override
    public Icon defineStartMenuIcon() {
        return LAF.StartMenu.EXTENSIONS_ICON;
    }

    /**
     * The manager is only created once the JavaFX content has been built, so deactivating before
     * that point finds it null and saves nothing.
     */
    @Override
    public void deactivate() {
        if(manager!=null)
            manager.save();
        else{
            System.out.println("[WebExtensionsGump] Manager was null when it should not have been.");
        }
    }

    @Override
    public ArrayList<JMenuItem> buildContextMenu() {
        return null;
    }

    @Override
    public boolean isPermanent() {
        return true;
    }

    @Override
    public JComponent declarePrimaryFocus() {
        return null;
    }

    @SuppressWarnings("Convert2Lambda")
    @Override
    protected JComponent buildGumpContent() {

        _jfx = new JFXPanel();

        // The scene is built in a task given to JFXThread.runSafeLater, so this method may return
        // the empty panel before buildContent has set tabPane, tabs and manager.
        JFXThread.runSafeLater(() -> {

            Parent parent = buildContent();

            Scene scene = new Scene(parent);

            _jfx.setScene(scene);

            // The stylesheet is applied to the scene only after the scene has been attached to the
            // panel.
            JFXLAF.loadCSS(scene);

        });

        _jfx.addKeyListener(new KeyKiller());

        return _jfx;
    }

    private Parent buildContent() {

        panels = new ArrayList<>();

        manager = new WebExtensionsManager(_app);
        // From here on, manager callbacks reach update, create and delete on this gump.
        manager.getListeners().add(this);

        selector = new ExtensionsSelectorTab(manager);

        tabPane = new TabPane();
        tabs = new HashMap<>();
        // The selector tab goes in first; pushToTabsPane later moves it back to the end each time
        // an extension tab is added.
        tabPane.getTabs().add(selector.peekTab());

        // On macOS no extension tabs are built; the saved extension list is kept.
        // Elsewhere each extension goes through create, which skips disabled ones.
        if(!Environment.isMac()) {
            for(WebExtension extension : manager.getExtensions()) {
                create(extension);
            }
        }

        return tabPane;
    }

    @Override
    protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView tabletop) {

        Dimension dim = tabletop.getSize();
        // Example: if this returns 400x300 for a 1000x800 tabletop, the height is raised to 410,
        // giving x = 500 - 200 = 300 and y = 800 - 410 = 390. The gump is centred horizontally and
        // sits on the bottom edge.
        Dimension dimGump = super.getGumpPrefSizeWithMinBound(dim, 0.4, 0.4);
        dimGump.height = Math.max(dimGump.height, 410);

        return new TabletopGumpModel(new Rectangle(dim.width / 2 - dimGump.width / 2, dim.height - dimGump.height, dimGump.width, dimGump.height));
    }

    private void createFloatingFor(final WebExtension extension) {
    }

    /**
     * Hands the Swing component to the SwingNode from the Swing event thread, not the calling
     * thread.
     */
    private static void createAndSetSwingContent(final SwingNode swingNode, final JComponent viewerComponentPanel) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                swingNode.setContent(viewerComponentPanel);
            }
        });
    }

    private Tab createTabFor(final WebExtension extension) {

        Tab tab = new Tab();
        tab.setText(extension.getName());

        // Picks between a SwingNode wrapping a Swing browser view and a JxBrowserBasicPanel node.
        // The close handler tests the same flag to decide how to shut the browser down.
        boolean useSwing = false;

        Object o;
        if(useSwing) {
            JxBrowserSwingBasicPanel browser = new JxBrowserSwingBasicPanel();
            o = new SwingNode();

            // An extension with a non-null, non-zero UIN is bound to that creature. Otherwise the
            // creature under the mouse is used, but only if accessCreature still finds it by its
            // UIN; in every other case the bridge gets null.
            if(extension.getUIN() != null && extension.getUIN() != 0) {
                browser.initBridge(_app, new CreatureReference(extension.getUIN(), _app));
            }
            else {
                if(_app.getUnderMouseCreature() != null) {
                    CreatureReference ctr = new CreatureReference(_app.getUnderMouseCreature().getUIN(), _app);
                    if(_app.accessCreature(ctr.getUIN()) != null) {
                        browser.initBridge(_app, ctr);
                    }
                    else {
                        browser.initBridge(_app, null);
                    }
                }
                else {
                    browser.initBridge(_app, null);
                }
            }

            try {
                // A failed load is only printed, and the tab is still built and returned.
                browser.loadUrlAndWait(extension.getLink());
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            createAndSetSwingContent((SwingNode) o, browser.getView());
        }
        else {
            o = new JxBrowserBasicPanel();

            if(extension.getUIN() != null && extension.getUIN() != 0) {
                ((JxBrowserBasicPanel) o).initBridge(_app, new CreatureReference(extension.getUIN(), _app));
            }
            else {
                if(_app.getUnderMouseCreature() != null) {
                    CreatureReference ctr = new CreatureReference(_app.getUnderMouseCreature().getUIN(), _app);
                    if(_app.accessCreature(ctr.getUIN()) != null) {
                        ((JxBrowserBasicPanel) o).initBridge(_app, ctr);
                    }
                    else {
                        ((JxBrowserBasicPanel) o).initBridge(_app, null);
                    }
                }
                else {
                    ((JxBrowserBasicPanel) o).initBridge(_app, null);
                }
            }

            // As in the Swing branch, a load failure is printed and the tab still gets the panel.
            try {
                ((JxBrowserBasicPanel) o).loadURL(extension.getLink());
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        tab.setContent((Node) o);

        tab.setClosable(true);

        // The map entry is removed before the manager is told, so a later delete or update for
        // this extension no longer finds a tab under its key.
        tab.setOnCloseRequest(event -> {
            tabs.remove(extension.getName() + extension.getLink());

            extension.setEnabled(false);
            manager.update(extension);

            if(useSwing) {
                ((BrowserView) ((SwingNode) o).getContent()).getBrowser().close();
            }
            else {
                ((JxBrowserBasicPanel) o).deactivate();
            }
        });

        // The key is name concatenated with link, so two extensions sharing a name but with
        // different links get separate entries.
        tabs.put(extension.getName() + extension.getLink(), tab);

        return tab;
    }

    /**
     * Extension tabs by name plus link; null until the content has been built.
     */
    public Map<String, Tab> accessTabs() {
        return tabs;
    }

    /**
     * Taking the selector out and adding it again after the new tab keeps it in the last position.
     * The selector, not the new tab, ends up selected.
     */
    public void pushToTabsPane(Tab tab) {
        tabPane.getTabs().remove(selector.peekTab());
        tabPane.getTabs().add(tab);
        tabPane.getTabs().add(selector.peekTab());
        tabPane.getSelectionModel().select(selector.peekTab());
    }

    @Override
    public void update(final WebExtension extension) {

        // Enabled extensions get a new tab through create. Disabled ones are removed only if a tab
        // is stored under their key.
        if(extension.isEnabled()) {
            create(extension);
        }
        else {
            if(tabs.containsKey(extension.getName() + extension.getLink())) {
                delete(extension);
            }
        }
    }

    @Override
    public void create(final WebExtension extension) {

        // Disabled extensions are skipped, which is also how buildContent filters the saved list.
        if(extension.isEnabled()){
            pushToTabsPane(createTabFor(extension));
        }
    }

    @Override
    public void delete(final WebExtension extension) {
        // When no tab is stored under the key, the lookup returns null, the pane removal finds
        // nothing and the instanceof test fails, so nothing else happens.
        Tab tab = tabs.remove(extension.getName() + extension.getLink());
        tabPane.getTabs().remove(tab);
        if(tab != null && tab.getContent() instanceof JxBrowserBasicPanel) {
            ((JxBrowserBasicPanel) tab.getContent()).deactivate();
        }
    }

    @SuppressWarnings("unused")
    public static class ExtensionHelloWorld {
        public void print(final String message) {
        }
    }
}
