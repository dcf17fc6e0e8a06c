/*
 * Builds a NodeDataModel for a map template node. It first adds the lists every node gets: the
 * mode names, the size choices of each shape, and second-size choices for Box and Line. It then
 * adds the current values. With no template it uses a burst of the first listed radius, visible,
 * using duration, in red. Otherwise it reads mode, vector, width, flags and colour from the
 * template and maps them to size values. Sizes are ValueWithUnit objects labelled by
 * app.formatUnits, or in plain squares when formatting fails.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.model.NodeDataModel;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.console.SquareBlastValue;
import com.calsatro.d20.common.console.SquareBurstValue;
import com.calsatro.d20.common.console.ValueWithUnit;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.evrenix.jfx.JFXColor;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.paint.Color;

/**
 * Builds the data model of a map template node: the template's shape, sizes, count, flags and
 * colour, plus the size choices of every shape.
 */
public class MapTemplateNodeFactory {

    /**
     * Shape name to second-size choices (box height, line width).
     */
    public static final String MAP_TEMPLATE_AVAILABLE_SIZE_ADDITIONAL = "map_template_available_size_additional";

    /**
     * The burst radii offered, in squares; they are a fixed list with gaps, not a continuous
     * range.
     */
    private static final int[] BURST_RADII = {1, 2, 3, 4, 6, 8, 10, 16};

    private final AbstractApp app;
    private final Integer count;
    private final MapTemplate template;

    /**
     * @param count how many of the template the feature places (null for one)
     */
    public MapTemplateNodeFactory(AbstractApp app, Integer count, MapTemplate template) {
        this.app = app;
        this.count = count;
        this.template = template;
    }

    public NodeDataModel buildNodeModel() {
        NodeDataModel model = new NodeDataModel(NodeDataKeys.MAP_TEMPLATE_NODE);
        // The mode names are copied into an ArrayList, so the model holds a list it can change
        // rather than the fixed-size view returned by Arrays.asList.
        model.addPair(NodeDataKeys.MAP_TEMPLATE_AVAILABLE_MODES_PROPERTY, new ArrayList<>(Arrays.asList(MapTemplate.Modes.NAMES)));

        // LinkedHashMap keeps the shapes in the order they are added here.
        Map<String, List<Object>> sizes = new LinkedHashMap<>();
        Map<String, List<Object>> additional = new LinkedHashMap<>();
        sizes.put("Burst", units(BURST_RADII));
        sizes.put("Cone", units(range(1, 30)));
        sizes.put("Box", units(range(1, 20)));
        additional.put("Box", units(range(1, 20)));
        sizes.put("Line", units(range(1, 30)));
        additional.put("Line", units(range(1, 10)));
        // Square blasts of 3 to 9, so the blast of size i sits at index i - 3.
        List<Object> blasts = new ArrayList<>();
        for (int i = 3; i <= 9; i++)
            blasts.add(new SquareBlastValue(i));
        sizes.put("Square Blast", blasts);
        // Square bursts of 1 to 10, so the burst of size i sits at index i - 1.
        List<Object> bursts = new ArrayList<>();
        for (int i = 1; i <= 10; i++)
            bursts.add(new SquareBurstValue(i));
        sizes.put("Square Burst", bursts);
        model.addPair(NodeDataKeys.MAP_TEMPLATE_AVAILABLE_SIZE_MAP_PROPERTY, sizes);
        model.addPair(MAP_TEMPLATE_AVAILABLE_SIZE_ADDITIONAL, additional);

        // A null, zero or negative count becomes 1.
        model.addPair(NodeDataKeys.MAP_TEMPLATE_COUNT_PROPERTY, count == null || count < 1 ? 1 : count);
        if (template == null) {
            model.addPair(NodeDataKeys.MAP_TEMPLATE_MODE_PROPERTY, MapTemplate.Modes.NAMES[MapTemplate.Modes.BURST]);
            model.addPair(NodeDataKeys.MAP_TEMPLATE_SIZE_PROPERTY, sizes.get("Burst").get(0));
            model.addPair(NodeDataKeys.MAP_TEMPLATE_VISIBLE_PROPERTY, true);
            model.addPair(NodeDataKeys.MAP_TEMPLATE_USE_DURATION_PROPERTY, true);
            model.addPair(NodeDataKeys.COLOR_PROPERTY, Color.RED);
            return model;
        }

        int mode = template.getMode();
        // A mode outside the name table is shown as the first name, while the switch below still
        // receives the raw mode and falls to its default branch.
        String modeName = mode >= 0 && mode < MapTemplate.Modes.NAMES.length ? MapTemplate.Modes.NAMES[mode] : MapTemplate.Modes.NAMES[0];
        model.addPair(NodeDataKeys.MAP_TEMPLATE_MODE_PROPERTY, modeName);
        // A template without a vector is treated as the vector (1, 0), which means a size of 1.
        Point vector = template.getVector() == null ? new Point(1, 0) : template.getVector();
        switch (mode) {
            case MapTemplate.Modes.SQUARE_BLAST:
                // vector.x is the side of the blast: x = 5 gives index 2, which is
                // SquareBlastValue(5). pick clamps values outside 3 to 9 to the nearest end.
                model.addPair(NodeDataKeys.MAP_TEMPLATE_SIZE_PROPERTY, pick(blasts, vector.x - 3));
                break;
            case MapTemplate.Modes.SQUARE_BRUST:
                // vector.x is the full width 2n + 1 of a burst of size n: x = 7 gives (6 / 2) - 1
                // = 2, which is SquareBurstValue(3). x = 1 gives -1, which pick clamps to 0.
                model.addPair(NodeDataKeys.MAP_TEMPLATE_SIZE_PROPERTY, pick(bursts, (vector.x - 1) / 2 - 1));
                break;
            case MapTemplate.Modes.BOX:
                model.addPair(NodeDataKeys.MAP_TEMPLATE_SIZE_PROPERTY, unit(vector.x));
                // The vector's x and y give the box's first and second size.
                model.addPair(NodeDataKeys.MAP_TEMPLATE_SIZE_ADDITIONAL_PROPERTY, unit(vector.y));
                break;
            case MapTemplate.Modes.LINE:
                model.addPair(NodeDataKeys.MAP_TEMPLATE_SIZE_PROPERTY, unit(vector.x));
                // For a line, the length comes from vector.x and the width from the template's
                // width, which is raised to at least 1.
                model.addPair(NodeDataKeys.MAP_TEMPLATE_SIZE_ADDITIONAL_PROPERTY, unit(Math.max(1, template.getWidth())));
                break;
            default:
                // Any other mode uses vector.x alone. The value is built fresh, so it need not be
                // one of the listed choices; a burst of 5 squares, for example, is not in
                // BURST_RADII.
                model.addPair(NodeDataKeys.MAP_TEMPLATE_SIZE_PROPERTY, unit(vector.x));
        }
        model.addPair(NodeDataKeys.MAP_TEMPLATE_VISIBLE_PROPERTY, template.isVisible());
        model.addPair(NodeDataKeys.MAP_TEMPLATE_USE_DURATION_PROPERTY, template.isUseDuration());
        model.addPair(NodeDataKeys.COLOR_PROPERTY,
                template.getColor() == null ? Color.RED : JFXColor.convertFromAWT(template.getColor()));
        return model;
    }

    private static Object pick(List<Object> items, int index) {
        // Clamps the index to 0 through size - 1, so index 9 on the seven blasts gives index 6.
        // Both lists passed in are non-empty.
        return items.get(Math.max(0, Math.min(items.size() - 1, index)));
    }

    private static int[] range(int from, int to) {
        // Both ends are included, so range(1, 30) has 30 elements.
        int[] r = new int[to - from + 1];
        for (int i = 0; i < r.length; i++)
            r[i] = from + i;
        return r;
    }

    private List<Object> units(int[] squares) {
        List<Object> list = new ArrayList<>();
        for (int sq : squares)
            list.add(unit(sq));
        return list;
    }

    /**
     * Size in squares with its label in the user's units; plain squares if units cannot be
     * formatted (e.g. no map open).
     */
    private ValueWithUnit unit(int squares) {
        String label;
        try {
            label = app.formatUnits(squares);
        } catch (RuntimeException e) {
            label = squares + " sq";
        }
        return new ValueWithUnit(squares, label);
    }
}
