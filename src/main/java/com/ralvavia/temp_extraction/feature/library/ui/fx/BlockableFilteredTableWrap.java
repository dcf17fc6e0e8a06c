package com.ralvavia.temp_extraction.feature.library.ui.fx;

import com.evrenix.jfx.node.table.FilteredTableWrap;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.JFXThread;

import javafx.collections.ObservableList;

/**
 * A filtered table whose work runs through a blocker region (built by the subclass around its
 * content), and which can be blocked from outside while the library is being changed elsewhere.
 */
public abstract class BlockableFilteredTableWrap<T> extends FilteredTableWrap<T> {

    protected BlockerRegion _blocker;

    public BlockableFilteredTableWrap(ObservableList<T> items) {
        super(items);
    }

    /**
     * Disables the whole table area until unblock.
     */
    public void block() {
        JFXThread.runSafe(() -> {
            if (hasNode()) {
                peekNode().setDisable(true);
            }
        });
    }

    public void unblock() {
        JFXThread.runSafe(() -> {
            if (hasNode()) {
                peekNode().setDisable(false);
            }
        });
    }
}
