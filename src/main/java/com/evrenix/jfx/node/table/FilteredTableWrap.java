/*
 * Shows a list of items in a TableView above a text filter, and narrows the rows to those whose
 * matcher strings contain the typed text, ignoring case. buildNode creates the table, copies the
 * source list into it and adds the bottom node. Each change to the source list and each edit of
 * the filter text ends in the deferred updateTable(String), which rebuilds the rows and re-selects
 * whatever is still visible. Subclasses supply the matcher strings for each item and the action
 * that trigger runs on Enter or double click.
 */
package com.evrenix.jfx.node.table;

import com.evrenix.jfx.node.SimpleNodeWrap;
import com.evrenix.jfx.node.text.TextFilterWrap;
import com.evrenix.jfx.thread.JFXCascade;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadOnly;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.apache.log4j.Logger;

/**
 * As an Observable it keeps its listeners in a list and notifies them only when
 * notifyInvalidationListeners is called; filtering itself never notifies them.
 */
public abstract class FilteredTableWrap<S> extends SimpleNodeWrap implements Observable
{
  private static final Logger lg = Logger.getLogger(FilteredTableWrap.class);

  protected TableView<S>                 _table;
  /**
   * The source list, kept as passed in; the table holds a separate filtered list, so an index in
   * one list need not name the same item in the other.
   */
  protected final ObservableList<S>      _unfilteredItems;
  protected TextFilterWrap               _textFilterWrap;
  private final List<InvalidationListener> _listeners;
  /**
   * Guards the deferred update: while isCascade reports true, a queued updateTable(String) run
   * returns without touching the table.
   */
  private final JFXCascade               _jfxCascade;

  public FilteredTableWrap ()
  {
    this(FXCollections.observableArrayList());
  }

  public FilteredTableWrap (final ObservableList<S> items)
  {
    _unfilteredItems = items;
    _listeners       = new LinkedList<>();
    _jfxCascade      = new JFXCascade();
  }

  @JFXThreadOnly
  public final boolean isCascading()
  {
    return _jfxCascade.isCascade();
  }

  public final ObservableList<S> peekUnfilteredItems()
  {
    return _unfilteredItems;
  }

  public final TableView<S> peekTable()
  {
    return _table;
  }

  public final TextFilterWrap peekFilter()
  {
    return _textFilterWrap;
  }

  public final S peekFilteredItem(final int index)
  {
    // Indexes the table's current filtered rows, so the same index can name a different item after
    // each re-filter.
    return _table.getItems().get(index);
  }

  // hook
  protected void configureTable(final TableView<S> table)
  {
    // Runs from buildNode before the table has items; an override that skips this call loses
    // double-click and Enter triggering.
    triggerOnDoubleClick();
    triggerOnEnterKey();
  }

  protected Node buildBottom()
  {
    return buildFilter();
  }

  protected Node buildFilter()
  {
    // Enter, Up and Down are handled here and consumed; any other key is left untouched.
    _textFilterWrap = new TextFilterWrap(event -> {
      KeyCode code = event.getCode();
      if (code.equals(KeyCode.ENTER))
      {
         triggerSelected();
         event.consume();
      }
      else if (code.equals(KeyCode.UP))
      {
         scroll(-1);
         event.consume();         
      }
      else if (code.equals(KeyCode.DOWN))
      {
         scroll(1);
         event.consume();
      }
    });
    if (_textFilterWrap != null)
    {
      _textFilterWrap.peekTextProperty().addListener((obs, old, neo) ->
      {
        updateTable(neo);
        // Queued behind the deferred update, so the first row is picked among the filtered rows.
        JFXThread.runSafeLater(() ->
        {
          if (_table.getSelectionModel().isEmpty())
          {
            _table.getSelectionModel().selectFirst();
          }
        });
      });
    }
    return _textFilterWrap.peekNode();
  }

  /**
   * Re-filters with the field's current text, but does nothing until buildFilter has created the
   * filter, so a bottom node without a filter means the table is never re-filtered.
   */
  public final void updateTable()
  {
    if (_textFilterWrap != null)
    {
      JFXThread.runSafeLater(() ->
      {
        updateTable(_textFilterWrap.peekTextProperty().get());
        _jfxCascade.stopCascade();
      });
    }
  }

  /**
   * Preserves selection state by restoring it after the update
   *
   * @param filterTxt
   */
  protected final void updateTable(final String filterTxt)
  {
    JFXThread.runSafeLater(() -> {
      // A run that finds the flag set is dropped, not retried; the finally block resets the flag
      // even when filtering throws.
      if (_jfxCascade.isCascade()) {
        lg.trace("Stopped due to cascade");
        return;
      }
      _jfxCascade.startCascade();
      lg.trace("Updating table: " + filterTxt);
      try
      {
        TableView.TableViewSelectionModel<S> selectionModel = _table.getSelectionModel();
        // Starts empty so that, if copying the selection throws, the update still runs and simply
        // re-selects nothing.
        List<S> selectedItems = new ArrayList<>();
        try
        {
          selectedItems = new ArrayList<>(selectionModel.getSelectedItems());
        }
        catch (Exception e) {
        }

        ObservableList<S> hits = FXCollections.observableArrayList();
        Function<S, Boolean> filter = defineFilter(filterTxt);
        // Example: source [apple, grape, lemon] filtered by "ap", with apple and lemon selected,
        // gives rows [apple, grape]; lemon leaves the remembered selection and only apple is
        // re-selected.
        for (S entry : _unfilteredItems) {
          if (filter.apply(entry)) {
            hits.add(entry);
          }
          else {
            boolean removed = selectedItems.remove(entry);
            if (removed) {
              lg.debug("Dropped selection because it's not in filter");
            }
          }
        }
        if (hits == null) {
          return;
        }
        _table.getItems().setAll(hits);
        // Selection is rebuilt from the remembered items rather than by index, because setAll can
        // move or drop the selected rows.
        selectionModel.clearSelection();
        for (S selected : selectedItems) {
          lg.debug("Reselecting: " + selected);
          selectionModel.select(selected);
        }
        _jfxCascade.stopCascade();
      }
      catch (RuntimeException re) {
        throw re;
      }
      finally {
        _jfxCascade.stopCascade();
      }
    });
  }

  protected Function<S, Boolean> defineFilter(final String filter)
  {
    try
    {
      // Pattern.quote makes the filter text literal and the .* lets it match anywhere, ignoring
      // case. For example, "a.b" matches "Xa.Bx" but not "axb".
      final String regex = ".*" + Pattern.quote(String.valueOf(filter)) + ".*";
      // String.valueOf turns a null filter into the text "null", which is then matched literally.
      final Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
      return (entry) ->
      {
        // An entry passes if any one of its matcher strings matches; null strings are skipped, and
        // an empty filter matches any single-line string.
        for (String matcher : resolveFilterMatchers(entry))
        {
          if ((matcher != null) && pattern.matcher(matcher).matches())
          {
            return Boolean.TRUE;
          }
        }
        return Boolean.FALSE;
      };
    }
    catch (Exception e)
    {
      System.out.println(e.getMessage());
    }

    return null;
  }

  public static List<String> buildReusableMatches (int size)
  {
    // Returns size empty strings; a size of zero or less gives an empty list.
    List<String> matches = new ArrayList<>();
    for (int i = 0; i < size; i++)
    {
      matches.add("");
    }
    return matches;
  }

  /**
   * Note, if this errors out it's going to screw up the UI.
   *
   * @param entry
   * @return
   */
  protected abstract List<String> resolveFilterMatchers(S entry);

  public void triggerSelected()
  {
    S selectedItem = _table.getSelectionModel().getSelectedItem();

    if (null != selectedItem)
    {
      trigger(selectedItem);
    }
  }

  protected abstract void trigger(S entry);

  protected final void triggerOnDoubleClick()
  {
    _table.setOnMouseClicked(new EventHandler<MouseEvent>()
    {
      @Override
      public void handle(MouseEvent me)
      {
        // Only a click count of exactly two fires, so a third rapid click does not trigger again.
        if (me.getClickCount() == 2)
        {
          triggerSelected();
        }
      }
    });
  }

  protected final void triggerOnEnterKey()
  {
    _table.setOnKeyPressed(event -> {
      if(event.getCode().equals(KeyCode.ENTER))
      {
        triggerSelected();
      }
    });
  }

  @Override
  protected Node buildNode()
  {
    _table = new TableView<>();
    configureTable(_table);

    // A copy, so filtering replaces the table's rows without changing the source list.
    _table.setItems(FXCollections.observableArrayList(_unfilteredItems));

    // refilter the table whenever the source list changes
    _unfilteredItems.addListener(new ListChangeListener<S>()
    {
      @Override
      public void onChanged(ListChangeListener.Change<? extends S> c)
      {
        lg.trace("Change to _unfilteredItems");
        updateTable();
      }
    });

    BorderPane area = new BorderPane(_table);
    area.setBottom(buildBottom());

    return area;
  }

  protected void scroll(final int delta)
  {
    TableView.TableViewSelectionModel<S> model = _table.getSelectionModel();
    if (model.isEmpty())
    {
      if (delta < 0)
      {
        model.selectLast();
        _table.scrollTo(_table.getItems().size() - 1);
      }
      else
      {
        model.selectFirst();
        _table.scrollTo(0);
      }
    }
    else
    {
      // Steps wrap around: with 5 rows, Up from index 0 gives -1 and goes to 4, and Down from
      // index 4 gives 5 and goes to 0.
      int at      = model.getSelectedIndex() + delta;
      if (delta < 0)
      {
        if (at < 0)
        {
          at = _table.getItems().size() - 1;
        }
      }
      else
      {
        if (at >= _table.getItems().size())
        {
          at = 0;
        }
      }
      model.select(at);
      _table.scrollTo(at);
    }
  }

  @Override
  public final void addListener(InvalidationListener listener)
  {
    // Duplicates are kept, so a listener added twice is notified twice; remove drops one
    // occurrence.
    _listeners.add(listener);
  }

  @Override
  public final void removeListener(InvalidationListener listener)
  {
    _listeners.remove(listener);
  }

  public final void notifyInvalidationListeners()
  {
    for (InvalidationListener listener : _listeners)
    {
      listener.invalidated(this);
    }
  }
}
