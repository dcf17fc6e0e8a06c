package com.ralvavia.jfx.node.table;

import javafx.event.Event;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

/**
 * Text cell whose edit is committed when the text field loses focus or the edit is ended by the
 * table (a click elsewhere), not only on Enter. Escape still cancels. Subclasses override
 * commitEdit to store the value in their row item.
 */
public abstract class LoseFocusCommitTextCell<S> extends TableCell<S, String>
{
	private TextField _field;
	private boolean _escaped;

	@Override
	public void startEdit()
	{
		super.startEdit();
		if (!isEditing())
		{
			return;
		}

		_escaped = false;
		if (null == _field)
		{
			_field = buildField();
		}
		_field.setText(getItem());
		setText(null);
		setGraphic(_field);
		_field.selectAll();
		_field.requestFocus();
	}

	private TextField buildField()
	{
		TextField field = new TextField();
		field.setOnAction(event ->
		{
			commitEdit(field.getText());
			event.consume();
		});
		field.setOnKeyPressed(event ->
		{
			if (event.getCode() == KeyCode.ESCAPE)
			{
				_escaped = true;
				cancelEdit();
				event.consume();
			}
		});
		field.focusedProperty().addListener((obs, was, is) ->
		{
			if (!is && isEditing())
			{
				commitEdit(field.getText());
			}
		});
		return field;
	}

	@Override
	public void cancelEdit()
	{
		final boolean wasEditing = isEditing();
		super.cancelEdit();
		showItem(getItem());

		// Ended by the table rather than by Escape: keep what was typed.
		if (wasEditing && !_escaped && null != _field && !_field.getText().equals(null == getItem() ? "" : getItem()))
		{
			commitEdit(_field.getText());
		}
	}

	@Override
	public void commitEdit(String value)
	{
		if (isEditing())
		{
			super.commitEdit(value);
		}
		else
		{
			// The edit already ended, so the commit is handed to the column by hand.
			TableView<S> table = getTableView();
			TableColumn<S, String> column = getTableColumn();
			if (null != table && null != column && getIndex() >= 0)
			{
				TablePosition<S, String> position = new TablePosition<>(table, getIndex(), column);
				Event.fireEvent(column, new TableColumn.CellEditEvent<>(table, position,
					TableColumn.editCommitEvent(), value));
			}
			updateItem(value, false);
		}
		showItem(value);
	}

	@Override
	protected void updateItem(String item, boolean empty)
	{
		super.updateItem(item, empty);
		if (empty)
		{
			setText(null);
			setGraphic(null);
		}
		else if (isEditing() && null != _field)
		{
			_field.setText(item);
			setText(null);
			setGraphic(_field);
		}
		else
		{
			showItem(item);
		}
	}

	private void showItem(String item)
	{
		setText(item);
		setGraphic(null);
	}

	/**
	 * The item of the row this cell is in, or null when the cell is not in a row.
	 */
	protected S peekRowItem()
	{
		TableRow<S> row = getTableRow();
		return null == row ? null : row.getItem();
	}
}
