package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.model;

import com.ralvavia.temp_extraction.plugin.feature.model.ValueOrExpression;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Value object of one workflow node: the node type plus named entries the skin edits and
 * the diagram reader reads back.
 */
public class NodeDataModel {

    private final String nodeType;
    private final Map<String, Object> data = new LinkedHashMap<>();

    public NodeDataModel(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getNodeType() {
        return nodeType;
    }

    /**
     * Stores or replaces the entry for key.
     */
    public void addPair(String key, Object value) {
        data.put(key, value);
    }

    public Object getValue(String key) {
        return data.get(key);
    }

    /**
     * Entry as text: "" when missing or null, the expression or number for a
     * ValueOrExpression, else toString().
     */
    public String getValueAsString(String key) {
        Object value = data.get(key);
        if (value == null)
            return "";
        if (value instanceof ValueOrExpression) {
            Object inner = ((ValueOrExpression) value).getValueOrExpression();
            return inner == null ? "" : String.valueOf(inner);
        }
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return nodeType;
    }
}
