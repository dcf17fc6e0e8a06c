package com.ralvavia.jfx.node.table;

import com.calsatro.d20.JFXLAF;

import java.util.function.Supplier;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

/**
 * Cell showing one icon button on every filled row. The handler is asked for at each click, so
 * it can look up the row the cell shows at that moment.
 */
public abstract class ButtonTableCell<S, T> extends TableCell<S, T>
{
	private final Button _button;

	protected ButtonTableCell(String style)
	{
		_button = JFXLAF.Bttn.icon(style);
		_button.setOnAction(event -> peekHandler().handle(event));
	}

	protected abstract EventHandler<ActionEvent> peekHandler();

	@Override
	protected void updateItem(T item, boolean empty)
	{
		super.updateItem(item, empty);
		setText(null);
		setGraphic(empty ? null : _button);
	}

	/**
	 * A narrow, fixed, unsortable column whose cells come from the factory.
	 */
	public static <S, T> TableColumn<S, T> buildColumn(Supplier<? extends ButtonTableCell<S, T>> factory)
	{
		TableColumn<S, T> column = JFXLAF.Tbl.iconButtonColumn();
		column.setCellFactory(col -> factory.get());
		return column;
	}
}
