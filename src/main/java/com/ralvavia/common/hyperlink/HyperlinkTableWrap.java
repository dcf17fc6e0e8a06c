/*
 * Shows hyperlinks in a filterable JavaFX table with four columns: a trigger button, editable Name
 * and URI, and a delete button, plus a New button. Edits change the link objects in place, while
 * adds and deletes change the unfiltered list. Each change then calls notifyInvalidationListeners,
 * which is how listeners such as the console tab know to persist.
 */
package com.ralvavia.common.hyperlink;

import com.ralvavia.jfx.node.table.ButtonTableCell;
import com.ralvavia.jfx.node.table.D20FilteredTableWrap;
import com.evrenix.jfx.node.table.FilteredTableWrap;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;

import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class HyperlinkTableWrap
extends
	D20FilteredTableWrap<D20Hyperlink>
{
	private static final Logger lg = Logger.getLogger( HyperlinkTableWrap.class );
	
	private final AbstractApp<?> _app;
	
	public HyperlinkTableWrap(
		AbstractApp<?> app,
		List<D20Hyperlink> items )
	{
		super( FXCollections.observableArrayList( items ) );
		_app = app;
	}
	
	@Override
	protected Node buildBottom()
	{
		Button buttonNew = new Button( "New" );
		buttonNew.setOnAction( (event) ->
		{
			// Resets the filter first so the new "Unnamed" row is not hidden by a filter it would
			// not match.
			peekFilter().reset();
			peekUnfilteredItems().add( new D20Hyperlink() );
			notifyInvalidationListeners();
		} );
		
		BorderPane area = new BorderPane( super.buildBottom() );
		area.setLeft( buttonNew );
		
		return area;
	}
	
	@Override
	protected List<String> resolveFilterMatchers( D20Hyperlink item )
	{
		// Overwrites the single shared two-slot list each call, so its contents are valid only
		// until the next item is resolved; every instance shares it.
		_matches.set(0,item.getName());
		_matches.set(1,item.getUri());
		return _matches;
	}

	@Override
	protected void trigger( D20Hyperlink entry )
	{
		
	}

	@Override
	protected void configureTable( final TableView<D20Hyperlink> table )
	{
		TableColumn<D20Hyperlink,String> colName = new TableColumn<>( "Name" );
		colName.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<D20Hyperlink,String>, ObservableValue<String>>()
		{
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<D20Hyperlink, String> param)
			{
				return new ReadOnlyStringWrapper( param.getValue().getName() );
			}
		});
		colName.setEditable( true );
		colName.setCellFactory( TextFieldTableCell.forTableColumn() );
		colName.setOnEditCommit( (event) ->
		{
			// The edited link is fetched by its row in the displayed list and changed in place, so
			// the same object in the unfiltered list sees the new name.
			table.getItems().get( event.getTablePosition().getRow() ).setName( event.getNewValue() );
			
			notifyInvalidationListeners();
		} );
		
		TableColumn<D20Hyperlink,String> colURI = new TableColumn<>( "URI" );
		colURI.setCellValueFactory( new Callback<TableColumn.CellDataFeatures<D20Hyperlink,String>, ObservableValue<String>>()
		{
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<D20Hyperlink, String> param)
			{
				return new ReadOnlyStringWrapper( param.getValue().getUri().trim() );
			}
		});
		colURI.setEditable( true );
		colURI.setCellFactory( TextFieldTableCell.forTableColumn() );
		colURI.setOnEditCommit( (event) ->
		{
			// The value is trimmed here, and setUri trims it again.
			table.getItems().get( event.getTablePosition().getRow() ).setUri( event.getNewValue().trim() );
			
			notifyInvalidationListeners();
		} );
		
		// Column order is trigger button, Name, URI, delete button.
		ObservableList<TableColumn<D20Hyperlink,?>> columns = table.getColumns();
		columns.add( ButtonTableCell.buildColumn( () -> new TriggerCell() ) );
		columns.add( colName );
		columns.add( colURI );
		columns.add( ButtonTableCell.buildColumn( () -> new DeleteCell() ) );

		table.setColumnResizePolicy( TableView.CONSTRAINED_RESIZE_POLICY );
		table.setEditable( true );
	}
	
	private class TriggerCell
	extends
		HyperlinkCell
	{
		public TriggerCell()
		{
			super( "view" );
		}

		@Override
		protected EventHandler<ActionEvent> peekHandler()
		{
			return (event) ->
			{
				_app.triggerHyperlink( peek() );
			};
		}
	}

	private class DeleteCell
	extends
		HyperlinkCell
	{
		public DeleteCell()
		{
			super( "minix" );
		}
	
		@Override
		protected EventHandler<ActionEvent> peekHandler()
		{
			return (event) ->
			{
				// The confirmation dialog runs on the Swing event thread, anchored to the Swing
				// wrapper. It is skipped if there is no wrapper.
				SwingUtilities.invokeLater( () ->
				{
					peekSwingWrap()
					.ifPresent( (anchor) ->
					{
						if( D20LF.Dlg.showConfirmation( anchor, "Delete this Trigger?" ) )
						{
							// Removal goes back to the JavaFX thread. The row is looked up after
							// confirmation, from the cell's index at that moment. updateTable runs
							// before notifying, so listeners see the list after the removal.
							JFXThread.runSafe( () ->
							{
								peekUnfilteredItems().remove( peek() );
								updateTable();
								notifyInvalidationListeners();
							});
						}
					});
				});
			};
		}
	}

	private abstract class HyperlinkCell
	extends
		ButtonTableCell<D20Hyperlink,String>
	{
		HyperlinkCell( String style )
		{
			super( style );
		}

		protected final D20Hyperlink peek()
		{
			// The cell index points into the filtered view, not the unfiltered list.
			return peekFilteredItem( getIndex() );
		}
	}
	
	private static final List<String> _matches = FilteredTableWrap.buildReusableMatches( 2 );
}
