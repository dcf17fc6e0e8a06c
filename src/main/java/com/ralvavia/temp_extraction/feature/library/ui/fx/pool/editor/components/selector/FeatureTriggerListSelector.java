package com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.components.selector;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;

import java.util.List;

/**
 * Two trait or item lists side by side: the available entries and the selected ones (the target),
 * with buttons moving the marked entries from one to the other.
 */
public class FeatureTriggerListSelector extends FilteredListSelector<FeatureTrigger, FeatureTriggerFilteredListView> {

    public FeatureTriggerListSelector(List<FeatureTrigger> available, List<FeatureTrigger> selected) {
        super(new FeatureTriggerFilteredListView(available), new FeatureTriggerFilteredListView(selected));
    }
}
