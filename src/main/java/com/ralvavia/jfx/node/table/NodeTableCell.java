package com.ralvavia.jfx.node.table;

import javafx.scene.Node;
import javafx.scene.control.TableCell;

/**
 * Cell that shows a node built for its item. Before a cell's node is replaced or dropped,
 * releaseGraphic lets the subclass let go of what it bound for the previous item.
 */
public abstract class NodeTableCell<S, T> extends TableCell<S, T>
{
	private boolean _prepared = false;

	/**
	 * The node for a non-null item of a filled row; may be null for no graphic.
	 */
	protected abstract Node prepGraphic(T item);

	protected abstract void releaseGraphic();

	@Override
	protected void updateItem(T item, boolean empty)
	{
		super.updateItem(item, empty);
		setText(null);

		if (_prepared)
		{
			releaseGraphic();
			_prepared = false;
		}

		if (empty || null == item)
		{
			setGraphic(null);
		}
		else
		{
			setGraphic(prepGraphic(item));
			_prepared = true;
		}
	}
}
