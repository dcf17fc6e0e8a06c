package com.ralvavia.temp_extraction.feature.library.ui;

/**
 * Told by an editor window that an edited entry (pool, trigger, template ...) changed, so the view
 * showing it can store and refresh it.
 */
public interface TableUpdateRequiredListener {

    void update(Object value);
}
