package com.evrenix.jfx.skin.table;

import javafx.scene.Node;
import javafx.scene.layout.BorderPane;

/**
 * Same as {@link GraphicOnlyTableCell} but where the main content occupies
 * JavaFX BorderPane.CENTER.
 *
 */
public abstract class SimpleGraphicOnlyTableCell<T> extends
    GraphicOnlyTableCell<T>
{
    /**
     * No initializer on purpose: buildItem assigns it during the superclass constructor, and an
     * initializer would run afterwards and reset it to null.
     */
    private BorderPane _area;

    /**
     * Called from the superclass constructor.
     */
    @Override
    protected final Node buildItem()
    {
        _area = new BorderPane();
        return _area;
    }

    protected abstract Node buildContent(T item);

    @Override
    protected final void recognizeItem(T item)
    {
        // A new content node is built on every update; nothing is reused between items.
        final Node content = buildContent(item);
        _area.setCenter(content);
    }

    @Override
    protected final void recognizeEmpty()
    {
        _area.setCenter(null);
    }
}
