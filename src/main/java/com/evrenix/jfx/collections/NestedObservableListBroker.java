package com.evrenix.jfx.collections;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.apache.log4j.Logger;

/**
 * Propagates member list changes to container list for aggregated observability.
 */
public class NestedObservableListBroker<E> {

    private static final Logger lg = Logger.getLogger(NestedObservableListBroker.Broker.class);

    private final ObservableList<E> _containing;
    private final ObservableList<E> _nested;

    private final NestedObservableListBroker<E>.Broker _broker;

    private class Broker implements ListChangeListener<E> {

        @Override
        public void onChanged(Change<? extends E> change) {
            lg.trace("Change: " + change);
            while (change.next()) {
                if (change.wasRemoved()) {
                    // removeAll removes every element equal to a removed one, including equal
                    // elements that came from elsewhere. It runs before the adds, so a replace
                    // keeps the elements it puts back.
                    _containing.removeAll(change.getRemoved());
                }
                if (change.wasAdded()) {
                    // Added items are appended to the end of containing, not placed at matching
                    // positions.
                    _containing.addAll(change.getAddedSubList());
                }
            }
        }

    }

    public NestedObservableListBroker(ObservableList<E> containing, ObservableList<E> nested) {
        _containing = containing;
        _nested = nested;
        // The initial contents are copied before listening, so containing starts with everything
        // nested holds.
        containing.addAll(nested);
        _broker = new Broker();
        nested.addListener(_broker);
    }

    public void dispose() {
        _nested.removeListener(_broker);
        // The listener is detached first, so clearing containing does not route back through the
        // broker.
        _containing.removeAll(_nested);
    }

}
