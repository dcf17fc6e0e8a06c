package com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.components.selector;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;

import java.util.List;

/**
 * Two feature lists side by side: the available features and the selected ones (the target),
 * with buttons moving the marked features from one to the other.
 */
public class FeatureListSelector extends FilteredListSelector<Feature, FeatureFilteredListView> {

    public FeatureListSelector(List<Feature> available, List<Feature> selected) {
        super(new FeatureFilteredListView(available), new FeatureFilteredListView(selected));
    }
}
