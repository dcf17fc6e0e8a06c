/*
 * Final wizard page that previews an image import as a tree. A chain of folder nodes mirrors the
 * given resource path, the chosen files hang beneath the deepest node, and directories are
 * expanded recursively from the wizard's directory listing. Plain files are counted while the tree
 * is built, and that count heads the page.
 */
package com.calsatro.d20.dm.res;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.laf.wizard.AbstractWizardPage;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;

import org.apache.log4j.Logger;

final class VerifyImageItemsPage extends AbstractWizardPage {
    private static final Logger lg = Logger.getLogger(VerifyImageItemsPage.class);

    private final List<ResFolder> _path;
    private final List<File> _files;

    /**
     * Only addFile increments this, so it holds a real total only after buildContent has run;
     * buildContent does not reset it.
     */
    private int _count;

    VerifyImageItemsPage(List<ResFolder> path, List<File> files) {
        _path = path;
        _files = files;

        _count = 0;
    }

    @Override
    public WizardPage processNext() throws UserVisibleException {
        return this;
    }

    @Override
    public boolean isFinisher() {
        return true;
    }

    @Override
    public void showPage() {
    }

    @Override
    protected JComponent buildContent() {
        LAF.Tree.IconOverrideTreeNode[] nodePath = new LAF.Tree.IconOverrideTreeNode[_path.size()];

        Iterator<ResFolder> iter = _path.iterator();
        // The path must be non-empty, or next() throws NoSuchElementException.
        FolderTreeNode root = new FolderTreeNode(iter.next());
        nodePath[0] = root;

        int i = 1;
        FolderTreeNode trav = root;
        // Leaves trav on the deepest folder; path [A, B, C] yields A→B→C, and the files land under
        // C.
        while (iter.hasNext()) {
            FolderTreeNode child = new FolderTreeNode(iter.next());
            nodePath[i++] = child;
            trav.add(child);
            trav = child;
        }

        for (File file : _files)
            addFile(file, trav);

        JTree tree = LAF.Tree.iconOverrider(root);
        LAF.Tree.expandAll(tree);

        JComponent area = LAF.Area.clear(0, 2);
        // Built after the tree so _count includes files found inside nested directories.
        area.add(LAF.Label.common(Integer.toString(_count) + " file(s) are ready to import:"), BorderLayout.NORTH);
        area.add(LAF.Tree.sPane(tree));
        return area;
    }

    private FolderTreeNode explore(File dir, FolderTreeNode parent) {
        List<File> files = ImportResImagesWizard.getDirectoryContent(dir);

        lg.trace("Exploring dir:\n" + ObjectLibrary.formatList(files, "\n"));
        for (File file : files)
            addFile(file, parent);

        // Returns the same node it received, so addFile can attach the filled folder in one
        // expression.
        return parent;
    }

    private void addFile(File file, FolderTreeNode parent) {
        String name = file.getName();
        // Each subdirectory becomes a new folder node that is filled before it is attached, and
        // the recursion goes as deep as the directories nest.
        if (file.isDirectory())
            parent.add(explore(file, new FolderTreeNode(new ResFolder(name, true))));
        else {
            _count++;
            parent.add(new FileTreeNode(name));
        }
    }

    @Override
    protected boolean doesContentFloat() {
        return false;
    }
}
