/*
 * Counts map templates per template object, in insertion order; addTemplate accumulates the
 * counts, and equality compares the whole map.
 */
package com.ralvavia.temp_extraction.plugin.feature.model.usage;

import com.calsatro.d20.common.map.template.MapTemplate;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Map templates a feature places, each with how many of it.
 */
public class MapTemplateDataHolder implements Serializable {
    private static final long serialVersionUID = 2218893212311271338L;

    private Map<MapTemplate, Integer> templates = new LinkedHashMap<>();

    /**
     * Adding a template already held raises its count.
     */
    public void addTemplate(MapTemplate template, int count) {
        // merge stores count for a new key or adds it to the existing one: adding a template with
        // 2 and then with 3 leaves 5. Integer::sum never returns null, so an entry is never
        // removed, even when the sum reaches zero.
        templates.merge(template, count, Integer::sum);
    }

    public Map<MapTemplate, Integer> getTemplates() {
        return templates;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MapTemplateDataHolder)) return false;
        return Objects.equals(templates, ((MapTemplateDataHolder) o).templates);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(templates);
    }
}
