package com.evrenix.jfx.skin.table;

import javafx.scene.Node;
import javafx.scene.control.ListCell;

/**
 * Simplified cell which only deals with a single graphic Node.
 * 
 * @see ListCell
 */
public abstract class GraphicOnlyTableCell<T> extends ListCell<T>
{
    private final Node _itemNode;

    /**
     * buildItem runs before subclass constructors and field initializers, so it must not rely on
     * subclass state.
     */
    public GraphicOnlyTableCell()
    {
        _itemNode = buildItem();
        setGraphic(_itemNode);
    }

    protected abstract Node buildItem();

    /**
     * The single graphic node is kept for the cell's life; empty cells hide it rather than replace
     * it. super.updateItem must come first so the cell's item and empty state are current.
     */
    @Override
    protected final void updateItem(T item, boolean empty)
    {
        super.updateItem(item, empty);
        _itemNode.setVisible(!empty);

        if (empty)
        {
            recognizeEmpty();
        }
        else
        {
            recognizeItem(item);
        }
    }

    /**
     * Note control is not given until after the Node has been manipulated as
     * needed to represent the new value. Just don't keep references around too
     * long and you'll be fine.
     */
    protected abstract void recognizeItem(T item);

    /**
     * Note control is not given until after the Node has been manipulated as
     * needed to represent the cell as empty. Just don't keep references around
     * too long and you'll be fine.
     */
    protected abstract void recognizeEmpty();
}
