package com.ralvavia.jfx.node.table;

import com.evrenix.jfx.node.table.FilteredTableWrap;
import com.calsatro.d20.JFXLAF;

import java.net.URL;
import java.util.List;

import javafx.collections.ObservableList;

/**
 * Filtered table whose Swing wrapper scene carries the application's JavaFX style sheets.
 */
public abstract class D20FilteredTableWrap<S> extends FilteredTableWrap<S>
{
	public D20FilteredTableWrap()
	{
		super();
	}

	public D20FilteredTableWrap(final ObservableList<S> items)
	{
		super(items);
	}

	@Override
	protected List<URL> peekCSS()
	{
		return JFXLAF.peekCSS();
	}
}
