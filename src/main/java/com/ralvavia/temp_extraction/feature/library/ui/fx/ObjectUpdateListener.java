package com.ralvavia.temp_extraction.feature.library.ui.fx;

/**
 * Told by a flow-diagram editor when the object it edits was changed.
 */
public interface ObjectUpdateListener<T> {

    void changed(T source);
}
