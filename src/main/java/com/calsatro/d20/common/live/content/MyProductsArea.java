/*
 * Shows one company's products as a tree built from slash-separated file specifiers, with an
 * editor for the selected product in the right-hand pane. The constructor wraps the split pane in
 * a blocker view and starts a background initializer that calls refresh. refresh fetches the
 * company's products on that worker thread and queues a task that replaces _allProductInfo and
 * calls updateModel, which rebuilds and sorts the tree and restores the remembered path. The New
 * button and blockingRefresh go the same route, and _pathMemory and _cascade are shared between
 * selection handling and model rebuilds. Static helpers download or recover a product's master
 * file.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.util.GlavBall;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.market.ContentMarketplaceWRP;
import com.calsatro.d20.common.live.market.MarketLAF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.interfaces.CatalogServices;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.d20server.communications.messages.DLCDownloadData;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.lorbenix.jadvanced.tree.JAdvTreeAdapter;
import com.lorbenix.jadvanced.tree.JAdvTreeNode;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class MyProductsArea extends JComponent {
    static final String TAB_NAME = "My Products";

    private final AdminManagerWRP _wrp;

    /**
     * The company's products as last fetched; it is cleared and refilled only inside the task that
     * refresh queues, just before updateModel reads it.
     */
    private final List<ProductMetaData> _allProductInfo;
    private final JTree _tree;
    private final JComponent _areaProduct;
    private final BlockerView _blocker;

    /**
     * Its id filters the catalog in getProductsForCompany and its name appears in the initializing
     * message.
     */
    final CompanyDetails _company;

    public MyProductsArea(AdminManagerWRP wrp, CompanyDetails company) {
        _wrp = wrp;

        _company = company;
        _allProductInfo = new ArrayList<>();

        _areaProduct = LAF.Area.clear();
        _tree = new JTree(new Object[0]);

        JSplitPane splitter = D20LF.Spcl.split(false, buildWestArea(), _areaProduct);
        // The tree pane starts 250 pixels wide.
        splitter.setDividerLocation(250);

        // All background work below blocks and reports through this view, which wraps the whole
        // split pane.
        _blocker = MarketLAF.Area.blocker(splitter);
        _blocker.setAnimated(true);

        setLayout(new BorderLayout());
        add(_blocker, BorderLayout.CENTER);

        // Kept only for its side effect: the constructor starts the worker thread and no reference
        // is held.
        new InititializeLogic();
    }

    private class InititializeLogic extends BlockerControl {
        private InititializeLogic() {
            super(InititializeLogic.class.getName(), "Initializing " + _company.getCompanyName() + "...", _blocker, false);
            setBlockDelay(0);
            startThread();
        }

        /**
         * On any failure the error dialog is shown and the blocker content is replaced by the
         * message, so no tree is shown after a failed start.
         */
        @Override
        protected void work() {
            try {
                SwingSafe.providePause(1500);
                refresh();
            } catch (Exception e) {
                String msg = "Failed to build content, please contact Support.";
                D20LF.Dlg.showError(_blocker, msg, e);
                _blocker.setContent(LAF.Label.common(msg));
            }

        }
    }

    AdminManagerWRP wrp() {
        return _wrp;
    }

    BlockerView blocker() {
        return _blocker;
    }

    private JComponent buildWestArea() {
        // The adapter is not stored; it is built around _tree and its overridden factory supplies
        // TreeSelector as the selection listener.
        new JAdvTreeAdapter(_tree) {
            @Override
            protected TreeSelectionListener buildTreeSelectionListener() {
                return new TreeSelector();
            }
        };

        JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 4));

        area.add(LAF.Button.common(new CreateNewAction()), BorderLayout.NORTH);
        area.add(LAF.Area.sPane(_tree));

        return area;
    }

    /**
     * _pathMemory holds the last selected or newly created path, which updateModel maps onto
     * freshly built nodes; _cascade is true while the model is swapped so selection events fired
     * then do not overwrite it.
     */
    private TreePath _pathMemory = null;
    private boolean _cascade = false;

    private class CreateNewAction extends AbstractAction {
        private CreateNewAction() {
            super("New...");
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // The default specifier joins the selected path's folder nodes, each followed by
            // DELIM, skipping the root at index 0; e.g. Root > Adventures > Dungeons > Keep (a
            // leaf) gives "Adventures/Dungeons/".
            TreePath selectionPath = _tree.getSelectionPath();

            String spec = "";

            if (null != selectionPath) {
                Object[] thePath = selectionPath.getPath();

                // Do not use the root node
                for (int i = 1; i < thePath.length; ++i)
                    if (thePath[i] instanceof ProductFolderNode)
                        spec = spec + thePath[i] + DELIM;
            }

            CreateNewProductWRP wrp = new CreateNewProductWRP(_wrp.svcCreator(), spec, MyProductsArea.this);
            wrp.showDialog(_blocker);
            if (wrp.isCanceled())
                return;//User canceled out

            // All tokens but the last become folders and the last a leaf with no product; e.g.
            // "Adventures/Keep" gives Root, folder Adventures, leaf Keep. These nodes are not in
            // the tree; buildCleanPath later matches them by class and name.
            String createdSpecifier = wrp.getCreatedSpecifier();
            if (null != createdSpecifier) {
                StringTokenizer sToke = new StringTokenizer(createdSpecifier, DELIM);

                ArrayList<Object> path = new ArrayList<>();
                path.add(new ProductRootNode());
                while (sToke.hasMoreTokens()) {
                    String token = sToke.nextToken();
                    if (sToke.hasMoreTokens())
                        path.add(new ProductFolderNode(token));
                    else
                        path.add(new ProductLeafNode(token, null));
                }

                _pathMemory = new TreePath(path.toArray());
            }
            // Runs whenever the dialog was not canceled, even without a created specifier.
            blockingRefresh();
        }
    }

    private static final String DELIM = "/";

    private class TreeSelector implements TreeSelectionListener {
        @Override
        public void valueChanged(TreeSelectionEvent tse) {
            if (_cascade)
                return;//Ignore

            // Null when the selection is cleared; only a leaf selection opens an editor.
            _pathMemory = tse.getNewLeadSelectionPath();
            if (null == _pathMemory)
                selectProduct(null);
            else {
                Object lastPathComponent = _pathMemory.getLastPathComponent();
                if (lastPathComponent instanceof ProductLeafNode)
                    selectProduct(((ProductLeafNode) lastPathComponent)._product);
                else
                    selectProduct(null);
            }
        }
    }

    /**
     * Folders sort before every other node, then names compare ignoring case; e.g. leaf "apple"
     * and folder "Zeta" order as Zeta, apple.
     */
    private static class NodeComparator implements Comparator<ProductNode> {
        @Override
        public int compare(ProductNode o1, ProductNode o2) {
            boolean is1Folder = o1 instanceof ProductFolderNode;
            boolean is2Folder = o2 instanceof ProductFolderNode;
            if (is1Folder && is2Folder)
                return o1.getName().compareToIgnoreCase(o2.getName());
            if (is1Folder)
                return -1;
            if (is2Folder)
                return 1;

            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }

    /**
     * Two nodes are equal when they have the same concrete class and the same name, so a folder
     * and a leaf named alike never match.
     */
    private static abstract class ProductNode extends JAdvTreeNode {
        private ProductNode(String name) {
            super(name);
        }

        private String getName() {
            return (String) getUserObject();
        }

        @Override
        public boolean equals(Object o) {
            if (!getClass().equals(o.getClass()))
                return false;

            return getName().equals(((ProductNode) o).getName());
        }
    }

    private static class ProductFolderNode extends ProductNode {
        private ProductFolderNode(String name) {
            super(name);
        }
    }

    private static class ProductRootNode extends ProductNode {
        private ProductRootNode() {
            super("Root");
        }
    }

    private static class ProductLeafNode extends ProductNode {
        /**
         * Null for leaves built by CreateNewAction as path placeholders.
         */
        private final ProductMetaData _product;

        private ProductLeafNode(String name, ProductMetaData product) {
            super(name);

            _product = product;
        }
    }

    private EditProductArea _selectedProduct = null;

    /**
     * The previous editor is deferred before removal, then the right pane gets a new
     * EditProductArea or the placeholder label; validate and repaint make the swapped component
     * laid out and drawn.
     */
    private void selectProduct(ProductMetaData product) {
        if (null != _selectedProduct)
            _selectedProduct.defer();

        _areaProduct.removeAll();

        if (null != product) {
            EditProductArea left = new EditProductArea(product, this);
            _areaProduct.add(_selectedProduct = left);
        } else {
            JComponent right = LAF.Label.common("Browse the tree to select a Product");
            _areaProduct.add(right);
            _selectedProduct = null;
        }

        _areaProduct.validate();
        _areaProduct.repaint();

        // Each selection change also calls keepAlive on the wrapper.
        _wrp.keepAlive();
    }

    /**
     * Like initialization but with no pause; a UserVisibleException is shown as is, while any
     * other failure is logged severe and reported with a generic contact-support dialog.
     */
    private void blockingRefresh() {
        class RefreshLogic extends BlockerControl {
            RefreshLogic() {
                super(RefreshLogic.class.getName(), "Refreshing...", _blocker, false);
                startThread();
            }

            @Override
            protected void work() {
                try {
                    refresh();
                } catch (Exception e) {
                    if (e instanceof UserVisibleException)
                        D20LF.Dlg.showError(_blocker, (UserVisibleException) e);
                    else {
                        String msg = "Failed to refresh";
                        LoggingManager.severe(AdminManagerWRP.class, msg, e);
                        D20LF.Dlg.showErrorContactSupport(_blocker, msg);
                    }
                }

            }
        }

        new RefreshLogic();
    }

    /**
     * Clearing _selectedProduct first stops selectProduct from calling defer on the current editor
     * before it is replaced with one built from the given product.
     */
    void revertProductTo(ProductMetaData product) {
        _selectedProduct = null;
        selectProduct(product);
    }

    private void updateModel() {
        ProductNode root = new ProductRootNode();
        for (ProductMetaData product : _allProductInfo)
            introduce(root, product);

        sortTree(root);

        _cascade = true;
        // Replacing the model fires selection events, which TreeSelector ignores while _cascade is
        // set.
        _tree.setModel(new DefaultTreeModel(root));
        _cascade = false;

        // The result is trimmed at the first element that no longer exists, so the selection falls
        // back to the nearest surviving ancestor.
        _pathMemory = buildCleanPath(_pathMemory, _tree);

        if (null != _pathMemory) {
            _tree.setSelectionPath(_pathMemory);
            // Beyond the root the parent is expanded and scrolled into view so the selected node
            // shows; a root-only path just expands row 0.
            if (_pathMemory.getPathCount() > 1) {
                TreePath parentPath = _pathMemory.getParentPath();
                _tree.expandPath(parentPath);
                _tree.makeVisible(parentPath);
                _tree.scrollPathToVisible(parentPath);
            } else
                _tree.expandRow(0);
        } else {
            // With no remembered path the root is selected, and since _cascade is false again,
            // TreeSelector records that path and shows the placeholder.
            _tree.setSelectionRow(0);
            _tree.expandRow(0);
        }
    }

    /**
     * Children are detached from the last index down so remaining indices stay valid, each subtree
     * is sorted recursively, then all are re-added in comparator order.
     */
    private static void sortTree(ProductNode parent) {
        ArrayList<ProductNode> children = new ArrayList<>();
        int childCount = parent.getChildCount();
        for (int i = childCount - 1; i >= 0; --i) {
            ProductNode child = (ProductNode) parent.getChildAt(i);
            parent.remove(i);

            sortTree(child);
            children.add(child);
        }

        Collections.sort(children, new NodeComparator());

        for (ProductNode child : children)
            parent.add(child);
    }

    /**
     * Each token but the last names a folder, reused when a non-leaf child already has that name
     * and created otherwise; the last token becomes a leaf holding the product. E.g. "A/B/C"
     * yields folder A, folder B under A, leaf C. StringTokenizer skips empty tokens, so "A//B"
     * equals "A/B", and a specifier with no tokens adds nothing.
     */
    private void introduce(JAdvTreeNode root, ProductMetaData product) {
        JAdvTreeNode parent = root;

        StringTokenizer sToke = new StringTokenizer(product.getFileSpecifier(), DELIM);

        String last = null;
        while (sToke.hasMoreTokens()) {
            String token = sToke.nextToken();
            if (null != last) {
                JAdvTreeNode folder = null;
                int numChildren = parent.getChildCount();
                for (int i = 0; i < numChildren; i++) {
                    ProductNode childAt = (ProductNode) parent.getChildAt(i);
                    // Leaves are skipped here so a folder and a product of the same name can sit
                    // side by side.
                    if (!(childAt instanceof ProductLeafNode) && childAt.getUserObject().equals(last)) {
                        folder = childAt;
                        break;
                    }
                }

                if (null == folder) {
                    folder = new ProductFolderNode(last);
                    parent.add(folder);
                }

                parent = folder;
            }

            last = token;
        }

        if (null != last)
            parent.add(new ProductLeafNode(last, product));
    }

    /**
     * The root must equal the new root (same class and name "Root") or the path is dropped with a
     * severe log; each later element is replaced by its matching live node so the returned path
     * refers to nodes in the current model.
     */
    private static TreePath buildCleanPath(TreePath path, JTree tree) {
        if (null == path)
            return null;
        Object[] pathogen = path.getPath();

        ProductNode node = (ProductNode) tree.getModel().getRoot();

        if (node.equals(pathogen[0]))
            pathogen[0] = node;
        else {
            LoggingManager.severe(AdminManagerWRP.class, "Failed to recognize root element: " + pathogen[0]);
            return null;
        }

        for (int i = 1; i < pathogen.length; i++) {
            ProductNode match = findChild(node, pathogen[i], i);
            if (null == match) {
                // E.g. a miss at index 2 returns the first two elements, root plus one folder.
                Object[] partialPath = new Object[i];
                System.arraycopy(pathogen, 0, partialPath, 0, i);
                return new TreePath(partialPath);
            }

            node = match;
            pathogen[i] = match;
        }
        return new TreePath(pathogen);
    }

    private static ProductNode findChild(ProductNode parent, Object reference, int index) {
        int numChildren = parent.getChildCount();
        // Children are scanned last to first, so with duplicates the last equal child wins; a miss
        // is logged with its index.
        for (int i = numChildren; i-- > 0; ) {
            ProductNode child = (ProductNode) parent.getChildAt(i);
            if (child.equals(reference))
                return child;
        }

        LoggingManager.severe(AdminManagerWRP.class, "Failed to recognize path element " + index + ": " + reference);

        return null;
    }

    /**
     * Illegal characters become spaces and the name gets the prefix "Recovered ".
     */
    public static File defineTargetDir(File parent, String productName) {
        productName = FileLibrary.replaceIllegalCharacters(productName, ' ');
        return new File(parent, "Recovered " + productName);
    }

    /**
     * The stop signal is rethrown unchanged so a user stop is not reported as a download failure;
     * any other error is wrapped with the product name.
     */
    public static void downloadProduct(DLCCreatorServices creator, CatalogServices catalog, ProductMetaData product, File targetFile, ProgressListener listener, Stoppable stopper) throws UserVisibleException, Stoppable.DeathSignaledException {
        DLCDownloadData productMasterFile = creator.getProductMasterFile(product.getFileSpecifier());
        try {
            ContentMarketplaceWRP.performSmartDownload(productMasterFile, targetFile, listener, stopper, catalog);
        } catch (Stoppable.DeathSignaledException dse) {
            throw dse;
        } catch (Exception e) {
            throw new UserVisibleException("Failed to download " + product.getName(), e);
        }
    }

    public static void recoverProduct(DLCCreatorServices creator, CatalogServices catalog, ProductMetaData product, File targetFile, File targetDir, ProgressListener listener, Stoppable stopper) throws UserVisibleException {
        DLCDownloadData productMasterFile = creator.getProductMasterFile(product.getFileSpecifier());
        try {
            ContentMarketplaceWRP.performSmartDownload(productMasterFile, targetFile, listener, stopper, catalog);

            // Unpacking is skipped when the stopper has been signaled during the download.
            if (stopper.stillAlive()) {
                GlavBall glavBall = new GlavBall(targetFile, GlavBall.MODE_UNPACK);
                try {
                    // defineTargetDir turns illegal characters into spaces, so a name ending in
                    // them gains trailing spaces; the directory name is trimmed before unpacking,
                    // e.g. "Recovered Foo " becomes "Recovered Foo".
                    String dirName = targetDir.getName();
                    String trimmed = dirName.trim();
                    if (!dirName.equals(trimmed)) {
                        LoggingManager.warn(MyProductsArea.class, "Trimmed whitespace from dir: '" + dirName + "'");
                        targetDir = new File(targetDir.getParentFile(), trimmed);
                    }
                    glavBall.unpackAllToDir(targetDir, stopper, listener);
                } finally {
                    // A close failure is only logged so it cannot replace the unpack outcome.
                    try {
                        glavBall.close();
                    } catch (Exception e) {
                        LoggingManager.warn(AdminManagerWRP.class, "Failed to close glavBall", e);
                    }
                }
            }
        } catch (Exception e) {
            throw new UserVisibleException("Failed to recover Product", e);
        } finally {
            // The downloaded archive is removed on success and failure alike; only the unpacked
            // directory remains.
            if (targetFile.exists())
                targetFile.delete();
        }
    }

    /**
     * Fetches every product from the service and keeps those whose company id equals the
     * company's, logging both counts.
     */
    static List<ProductMetaData> getProductsForCompany(DLCCreatorServices svc, CompanyDetails company) {
        List<ProductMetaData> allProductInfos = svc.getAllProductInfo();
        LoggingManager.debug(MyProductsArea.class, "Found " + allProductInfos.size() + " products");

        List<ProductMetaData> matchingProductInfos = new ArrayList<>();
        int id = company.getId();
        for (ProductMetaData product : allProductInfos)
            if (product.getCompanyID() == id)
                matchingProductInfos.add(product);

        LoggingManager.debug(MyProductsArea.class, "Matched " + matchingProductInfos.size() + " products to: " + company.getCompanyName());
        return matchingProductInfos;
    }

    /**
     * Must be called off the event thread, as SwingSafe.throwIfEventThread checks; the fetch runs
     * here and the list swap and tree rebuild run together in one queued task, so updateModel
     * never sees a half-filled list.
     */
    void refresh() throws Exception {
        SwingSafe.throwIfEventThread();

        final List<ProductMetaData> matchingProductInfos = getProductsForCompany(_wrp.svcCreator(), _company);

        SwingSafe.runLater(new SafeRunnable("doIt") {
            @Override
            protected void safeRun() {
                _allProductInfo.clear();
                _allProductInfo.addAll(matchingProductInfos);
                updateModel();
            }
        });
    }
}
