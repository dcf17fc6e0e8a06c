/*
 * Records which items of a TreeView are expanded as paths of memory ids taken from each item's
 * TreeItemValue, then later re-expands the matching items in a tree. glean walks the tree
 * depth-first and keeps only the deepest expanded path along each branch. restore replays each
 * stored path from the root. Ids are compared with equals, so a rebuilt tree with new item objects
 * can be restored as long as the ids match.
 */
package com.evrenix.jfx.controls.tree;

import com.evrenix.common.ObjectCommon;
import com.evrenix.common.ReflectionOnly;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.apache.log4j.Logger;

public class TreeViewMemory {

    private static final Logger lg = Logger.getLogger(TreeViewMemory.class);

    /**
     * Each entry is one chain of ids of expanded items, starting at the root. Repeated glean calls
     * append to this list without clearing it.
     */
    private List<List<Object>> _expanded = new LinkedList();

    /**
     * Interrogate a tree for expanded nodes.
     *
     * @param tree
     * @return
     */
    public TreeViewMemory glean(final TreeView<?> tree) {

        // A null tree does nothing and still returns this for chaining.
        if (null != tree) {

            TreeItem<?> root = tree.getRoot();

            try {
                // Any exception, such as a value that is not a TreeItemValue, aborts the walk and
                // is logged. Paths gathered before it remain.
                glean(root, new ArrayList());

                if (lg.isDebugEnabled()) {

                    StringBuilder msg = new StringBuilder("Gleaned:");

                    for (List<Object> path : _expanded) {
                        msg.append('\n').append(ObjectCommon.formatList(path));
                    }

                    lg.debug(msg.toString());
                }

            } catch (Exception e) {
                lg.error("Failed to glean", e);
            }

        }

        return this;
    }

    private static Object extract(TreeItem<?> item) {

        Object uncastValue = item.getValue();
        // Every visited item must hold a TreeItemValue, and anything else throws.
        if (!(uncastValue instanceof TreeItemValue)) {
            throw new RuntimeException("Tree value not instanceof TreeItemValue: " + uncastValue.getClass());
        }

        return ((TreeItemValue) uncastValue).peekMemoryId();
    }

    /**
     * Returns true when the item is expanded, which tells the parent not to record its own shorter
     * path.
     */
    private boolean glean(TreeItem<?> item, List<Object> incrementalPath) {

        Object value = extract(item);

        if (item.isExpanded()) {

            // Copied so that each sibling extends the parent's path instead of sharing one list.
            incrementalPath = new ArrayList(incrementalPath);
            incrementalPath.add(value);

            boolean hasExpandedChild = false;
            for (TreeItem<?> child : item.getChildren()) {
                hasExpandedChild |= glean(child, incrementalPath);
            }

            // Example: root expanded, child A expanded, child B collapsed gives only [root, A].
            // [root] alone is stored only when no child is expanded.
            if (!hasExpandedChild) {
                _expanded.add(incrementalPath);
            }

            // Collapsed items and their subtrees are not visited.
            return true;
        }

        return false;
    }

    public void restore(TreeView<?> tree) {

        for (List<Object> path : _expanded) {

            try {
                // Each path is walked from the root on its own, so one failing path is logged and
                // the rest still run.
                expand(tree.getRoot(), path);
            } catch (Exception e) {
                lg.error("Failed to expand path: " + path, e);
            }

        }
    }

    private void expand(TreeItem<?> item, List<Object> remainingPath) {

        Object actualValue = extract(item);
        Object memoryValue = remainingPath.get(0);

        // On a mismatch, descent stops on this branch and the item's children are not touched.
        if (memoryValue.equals(actualValue)) {

            lg.debug("Hit: " + actualValue);

            item.setExpanded(true);

            int size = remainingPath.size();
            if (size > 1) {
                // Every child is tried with the rest of the path, so siblings with the same id are
                // all expanded. Example: path [r, a, b] expands r, then any child with id a, then
                // any child under that with id b.
                remainingPath = remainingPath.subList(1, size);
                for (TreeItem<?> child : item.getChildren()) {
                    expand(child, remainingPath);
                }
            }

        }

    }

    @ReflectionOnly
    public List<List<Object>> getExpanded() {
        return _expanded;
    }

    @ReflectionOnly
    public void setExpanded(List<List<Object>> expanded) {
        _expanded = expanded;
    }

}
