/*
 * Runs the wizard step where the user picks a destination folder and the image files or
 * directories to import. The left tree mirrors the subdirectories of the wizard's destination
 * directory on disk, plus any folders named by the wizard's initial path that do not exist yet.
 * The browse buttons and drag-and-drop both feed includeFiles, which filters, de-duplicates, sorts
 * and prunes the item list, then rebuilds the list panel from it. processNext checks the selection
 * and the list, turns the selected tree path into ResFolder steps, hands a ResImagesToImport to
 * the wizard and moves on to the verify page. buildContent must run before processNext, because it
 * creates the tree and the list panel.
 */
package com.calsatro.d20.dm.res;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.FileChooserFactory;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.laf.wizard.AbstractWizardPage;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.calsatro.res.ValidRESExtensionFilenameFilter;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

final class ChooseImageItemsPage extends AbstractWizardPage {

    private static final Logger lg = Logger.getLogger(ChooseImageItemsPage.class);

    private final ImportResImagesWizard _wizard;

    /**
     * Created in buildContentTree and null until then; processNext reads its selection.
     */
    private JTree _treeStructure;

    /**
     * Holds one ItemToImport row per entry in _itemsToImport; every change to the list must be
     * mirrored here.
     */
    private JComponent _areaFiles;

    /**
     * After each includeFiles call this is sorted by absolute path, ignoring case, and holds no
     * duplicates and no item that lies inside another listed directory.
     */
    private final List<ItemToImport> _itemsToImport;

    ChooseImageItemsPage(ImportResImagesWizard wizard) {
        this._wizard = wizard;
        this._itemsToImport = new ArrayList<ItemToImport>();
    }

    @Override
    public WizardPage processNext() throws UserVisibleException {
        if (this._treeStructure.getSelectionCount() == 0) {
            throw new UserVisibleException("Please select a destination folder.");
        }


        if (this._itemsToImport.isEmpty()) {
            throw new UserVisibleException("Please add at least one item (image file or directory).");
        }

        List<File> files = new ArrayList<File>(this._itemsToImport.size());
        for (ItemToImport item : this._itemsToImport) {
            files.add(item._file);
        }


        // The selection path begins at the root node, so the ResFolder list begins with the root's
        // folder; the casts require every node to be a FolderTreeNode holding a ResFolder.
        TreePath rawPath = this._treeStructure.getSelectionPath();
        int pathCount = rawPath.getPathCount();
        List<ResFolder> path = new ArrayList<ResFolder>(pathCount);
        for (Object step : rawPath.getPath()) {
            Object userObj = ((FolderTreeNode) step).getUserObject();
            path.add((ResFolder) userObj);
        }

        // commitWizard later imports whatever package was stored last, so going back and pressing
        // next again replaces it.
        this._wizard.pokeCommitPackage(new ResImagesToImport(path, files));

        return new VerifyImageItemsPage(path, files);
    }

    @Override
    public boolean isFinisher() {
        return false;
    }

    @Override
    public void showPage() {
    }

    @Override
    protected JComponent buildContent() {

        JSplitPane split = LAF.Area.split(true,
                buildContentTree(this._wizard._initialPath),
                buildContentFiles());

        // Starts the folder tree 220 pixels wide.
        split.setDividerLocation(220);

        return split;
    }

    @Override
    protected boolean doesContentFloat() {
        return false;
    }

    /**
     * Walks initialPath one name at a time, matching child folder names without regard to case.
     * For example, with ["Maps", "City"] and only a disk folder "maps", "Maps" matches "maps" and
     * "City" is created under it, so the selected path is root, maps, City.
     */
    private JComponent buildContentTree(List<String> initialPath) {
        FolderTreeNode root = this._wizard.buildRootFolder();

        File resRoot = this._wizard.defineDestination();

        populateStructureRecursor(resRoot, root);

        FolderTreeNode trav = root;


        // One slot more than the initial path, because the root is the first step of a TreePath.
        FolderTreeNode[] path = new FolderTreeNode[initialPath.size() + 1];
        path[0] = root;

        int p = 1;
        for (String folder : initialPath) {

            FolderTreeNode child = null;
            boolean found = false;

            int numChildren = trav.getChildCount();
            for (int i = 0; i < numChildren; i++) {
                child = (FolderTreeNode) trav.getChildAt(i);
                ResFolder rf = (ResFolder) child.getUserObject();
                if (folder.equalsIgnoreCase(rf.getName())) {
                    found = true;
                    trav = child;
                    break;
                }
            }

            // New nodes get false where scanned disk folders get true, and index 0 puts them first
            // among their siblings.
            if (!found) {
                //create the missing node and insert it at the front of the parent
                child = new FolderTreeNode(new ResFolder(folder, false));

                trav.insert(child, 0);
            }

            // If a match was found child is already trav; otherwise this moves down into the node
            // just inserted.
            trav = child;

            path[p++] = child;
        }

        // The JTree is created only after every node, scanned or inserted, is in place.
        this._treeStructure = LAF.Tree.iconOverrider(root);

        this._treeStructure.setSelectionPath(new TreePath(path));

        NewFolderAdapter newFolderAdapter = new NewFolderAdapter(this._treeStructure);

        return newFolderAdapter.wrapTree("Select target Folder for items:");
    }

    /**
     * Depth-first: each subdirectory becomes a child node in the order FileLibrary returns them,
     * and is then scanned in turn.
     */
    private void populateStructureRecursor(File parentFile, FolderTreeNode parentNode) {
        List<File> subDirs = FileLibrary.getDirectorySubdirectories(parentFile);

        if (subDirs.isEmpty()) {
            return;
        }

        for (File subDir : subDirs) {
            FolderTreeNode childNode = new FolderTreeNode(new ResFolder(subDir.getName(), true));
            parentNode.add(childNode);

            populateStructureRecursor(subDir, childNode);
        }

    }

    /**
     * Subclasses give only the button label and how files are picked; the class name is passed as
     * the key for the dialog's starting folder, so both buttons share it, and cancelling just
     * leaves the list unchanged.
     */
    private abstract class BrowseAction extends AbstractAction {
        BrowseAction() {
            putValue(NAME, "Add " + defineName());
        }

        protected abstract String defineName();

        protected abstract File[] obtainFiles(Component source, String initialPathKey) throws UserCancelledException;

        @Override
        public final void actionPerformed(ActionEvent e) {
            try {
                File[] files = obtainFiles(ChooseImageItemsPage.this._wizard, ChooseImageItemsPage.class.getName());
                if (null != files) {
                    includeFiles(files);
                }
            } catch (UserCancelledException e1) {
                return;
            }
        }
    }

    private class BrowseFilesAction extends BrowseAction {
        @Override
        protected String defineName() {
            return "Files";
        }

        @Override
        protected File[] obtainFiles(Component source, String initialPathKey) throws UserCancelledException {
            return D20LF.Dlg.showFileMultiOpen(ChooseImageItemsPage.this._wizard._dm, source, initialPathKey, null, "Select");
        }
    }

    private class BrowseDirsAction extends BrowseAction {
        @Override
        protected String defineName() {
            return "Directories";
        }

        @Override
        protected File[] obtainFiles(Component source, String initialPathKey) throws UserCancelledException {
            return new File[]{FileChooserFactory.showBasicOpenDirectoryChooser(ChooseImageItemsPage.this._wizard._dm, source, initialPathKey, null)};
        }
    }

    private JComponent buildContentFiles() {
        // Zero rows and one column stack the item rows vertically with a 2 pixel gap.
        this._areaFiles = LAF.Area.clear(new GridLayout(0, 1, 0, 2));

        this._areaFiles.setBorder(D20LF.Brdr.padded(2));

        JScrollPane sPane = LAF.Area.sPane(LAF.Area.Hugging.top(this._areaFiles), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sPane.setOpaque(true);
        // Drops anywhere on the scrolled list go through Dropper.
        sPane.setTransferHandler(new Dropper());

        JComponent areaTop = LAF.Area.clear(2, 0);
        {
            JButton buttonFile = LAF.Button.common(new BrowseFilesAction());
            JButton buttonDir = LAF.Button.common(new BrowseDirsAction());
            PanelFactory.matchSize(new JComponent[]{buttonFile, buttonDir});

            areaTop.add(buttonFile, BorderLayout.WEST);
            areaTop.add(LAF.Label.common("Drag & drop file or directory items below:"));
            areaTop.add(buttonDir, BorderLayout.EAST);
        }

        JComponent area = LAF.Area.clear(0, 2);
        area.setBorder(D20LF.Brdr.padded(2));
        area.add(areaTop, BorderLayout.NORTH);
        area.add(sPane, BorderLayout.CENTER);
        return area;
    }


    /**
     * One row of the list, showing the path with a button that removes it. Equality and hash use
     * the exact absolute path, so the HashSet in includeFiles merges repeats, while sorting
     * ignores case.
     */
    private class ItemToImport extends JComponent implements Comparable<ItemToImport> {

        private final File _file;

        ItemToImport(File file) {
            this._file = file;

            JLabel label = LAF.Label.left(file.getAbsolutePath());

            PanelFactory.fixWidth(label, 50);

            setLayout(new BorderLayout());
            add(label, BorderLayout.CENTER);
            add(LAF.Button.miniX(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Removes the row from both the list and the panel so the two stay in step.
                    ChooseImageItemsPage.this._itemsToImport.remove(ItemToImport.this);
                    ChooseImageItemsPage.this._areaFiles.remove(ItemToImport.this);

                    ChooseImageItemsPage.this.validateAndRepaint();
                }
            }), BorderLayout.EAST);
        }

        @Override
        public boolean equals(Object o) {
            String me = toString();
            String you = ((ItemToImport) o).toString();
            return me.equals(you);
        }

        @Override
        public int compareTo(ItemToImport o) {
            return this._file.getAbsolutePath().compareToIgnoreCase(o._file.getAbsolutePath());
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return this._file.getAbsolutePath();
        }

    }


    /**
     * Merges new files into the list. Paths in the destination directory and non-directories
     * without an image extension are skipped and counted, repeats are merged through a set, the
     * list is sorted, and anything inside a listed directory is dropped; each kind of loss is
     * reported in a dialog.
     */
    private void includeFiles(File[] files) {
        int beforeSize = this._itemsToImport.size();
        // Counts every incoming file as new; the skip counts are subtracted later so the final
        // shortfall gives the number of redundant items.
        int naiveExpectedSize = beforeSize + files.length;

        //add all to hashset
        Set<ItemToImport> items = new HashSet<ItemToImport>();
        for (ItemToImport item : this._itemsToImport) {
            items.add(item);
        }

        int invalidLocationCount = 0;
        int invalidExtensionCount = 0;

        String destinationPath = this._wizard.defineDestination().getAbsolutePath();

        for (File file : files) {

            //skip those located in RES
            String filePath = file.getAbsolutePath();
            // The separator check keeps a sibling such as ".../PortraitsOld" from matching
            // ".../Portraits".
            if (filePath.equals(destinationPath) || filePath.startsWith(destinationPath + File.separator)) {
                invalidLocationCount++;
                continue;
            }


            //skip those that don't have a valid extension
            if (!file.isDirectory() && !ValidRESExtensionFilenameFilter.hasImageExtension(file)) {
                invalidExtensionCount++;
                continue;
            }

            //accept the ones that remain
            ItemToImport item = new ItemToImport(file);
            items.add(item);
        }

        if (invalidLocationCount > 0) {
            D20LF.Dlg.showInfo(this._wizard, Integer.toString(invalidLocationCount) + " item(s) were ignored because they are already " +
                    ImageProvider.Categories.describe(this._wizard._category) + " resources.");

            naiveExpectedSize -= invalidLocationCount;
        }

        if (invalidExtensionCount > 0) {
            D20LF.Dlg.showInfo(this._wizard, Integer.toString(invalidExtensionCount) +
                    " item(s) were ignored because they did not have a recognized image extension (" + ObjectLibrary.formatArray(ValidRESExtensionFilenameFilter.VALID_EXT, ", ") + ").");

            naiveExpectedSize -= invalidExtensionCount;
        }

        this._itemsToImport.clear();
        this._itemsToImport.addAll(items);

        // Sorting puts a directory before the paths inside it, since a prefix sorts ahead of the
        // longer strings that start with it.
        Collections.sort(this._itemsToImport);

        lg.debug("Post dupe removal:\n" + ObjectLibrary.formatList(this._itemsToImport, "\n"));

        // For each item, removes every later item that equals it or lies under it. All later items
        // are checked, not just the adjacent ones: with "C:/a", "C:/a-x" and "C:/a/b.png",
        // "C:/a-x" sorts between the other two, yet "C:/a/b.png" is still culled. Scanning j
        // downward means a removal never shifts an entry that is still to be checked.
        for (int i = 0; i < this._itemsToImport.size(); i++) {
            String subPath = this._itemsToImport.get(i).toString();
            lg.debug("Subpath: " + subPath);
            // The trailing separator makes "C:/a" match "C:/a/b.png" but not "C:/ab.png".
            String prefix = subPath.endsWith(File.separator) ? subPath : subPath + File.separator;
            int j = this._itemsToImport.size();
            while (j-- > i + 1) {
                String path = this._itemsToImport.get(j).toString();
                if (path.equals(subPath) || path.startsWith(prefix)) {
                    lg.debug("Culling: " + path);
                    this._itemsToImport.remove(j);
                }
            }
        }

        lg.debug("Post subpath removal:\n" + ObjectLibrary.formatList(this._itemsToImport, "\n"));


        // Rebuilds the panel from the pruned list, so no row outlives its removed item.
        this._areaFiles.removeAll();
        for (ItemToImport item : this._itemsToImport) {
            this._areaFiles.add(item);
        }

        validateAndRepaint();

        int afterSize = _itemsToImport.size();

        // Example: 2 items listed, 3 files added, 1 inside the destination, giving an expected 4;
        // if 3 items remain, 1 is reported redundant.
        if (afterSize < naiveExpectedSize) {
            //inform user
            D20LF.Dlg.showInfo(this._wizard, Integer.toString(naiveExpectedSize - afterSize) + " item(s) were redundant and were removed.");
        }
    }


    /**
     * Accepts any transfer that offers a Java file list; importData uses the first such flavor,
     * and if reading it fails it logs a warning and reports the drop as not imported.
     */
    private class Dropper extends TransferHandler {

        @Override
        public boolean canImport(JComponent dest, DataFlavor[] flavors) {
            for (DataFlavor flavor : flavors) {
                if (flavor.isFlavorJavaFileListType()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean importData(JComponent src, Transferable transferable) {
            DataFlavor[] flavors = transferable.getTransferDataFlavors();
            try {

                for (DataFlavor flavor : flavors) {
                    if (flavor.isFlavorJavaFileListType()) {

                        //noinspection unchecked
                        List<File> data = (List<File>) transferable.getTransferData(flavor);

                        lg.debug("Dropped: " + data);

                        includeFiles(data.toArray(new File[data.size()]));

                        return true;
                    }
                }

            } catch (Exception e) {
                lg.warn("Failed to get transfer data", e);
            }

            return false;
        }
    }
}
