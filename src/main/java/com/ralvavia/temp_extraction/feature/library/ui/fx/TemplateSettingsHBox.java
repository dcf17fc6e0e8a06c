/*
 * Builds a row of JavaFX controls for editing the area template attached to a map feature, and
 * writes the chosen values back into a MapTemplate. buildTemplateTypeSettings creates the HBox and
 * calls init. init recreates every control, fills them from the current template (or leaves them
 * disabled when there is none) and places them in the row. setTemplate swaps the template and runs
 * init again. The mode combo decides which size values are offered, and saveTemplateSettings turns
 * the selected mode and size into the template's vector, numeric mode and display name, with sizes
 * kept in map squares.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx;

import com.evrenix.jfx.JFXColor;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.console.ValueWithUnit;
import com.calsatro.d20.common.map.template.MapTemplate;

import java.awt.Color;
import java.awt.Point;

public class TemplateSettingsHBox
{

    /**
     * Mode names offered in the mode combo; initSizeCombo and setMode compare against these exact
     * strings, so renaming an entry means changing both methods.
     */
    public static final String[] NAMES = {"Burst", "Cone", "Box", "Line", "Square Blast", "Square Burst"};
    private AbstractApp abstractApp;
    private MapTemplate template;
    /**
     * True while a template is being edited; saveTemplateSettings returns null when it is false.
     * The constructor sets it without touching any control because none exist until
     * buildTemplateTypeSettings runs.
     */
    private boolean isActive;

    /**
     * Colour written into the template on save; it is taken from the template in init and from the
     * picker's action, and stays black when no template was loaded.
     */
    private Color awtColor = Color.BLACK;
    private javafx.scene.control.Label durationLabel;
    private javafx.scene.control.Label visibleLabel;

    private javafx.scene.control.CheckBox useDurationCheckBox;
    private javafx.scene.control.CheckBox setTemplateVisible;
    private javafx.scene.control.ColorPicker colorPicker;
    private javafx.scene.control.ComboBox templateSize;
    /**
     * Second size list, used as the height in Box mode and kept disabled for every other mode.
     */
    private javafx.scene.control.ComboBox templateSizeAdditional;
    private javafx.scene.control.ComboBox templateMode;
    private javafx.scene.layout.HBox templateSettings;

    public TemplateSettingsHBox(AbstractApp abstractApp, MapTemplate template)
    {
        this.abstractApp = abstractApp;
        this.template = template;
        if (null != template)
            isActive = true;
    }

    /**
     * Replaces the edited template, enables or disables the controls to match and then rebuilds
     * them all through init. buildTemplateTypeSettings must have run first, because setActive and
     * init work on the existing controls and row.
     */
    public void setTemplate(MapTemplate template)
    {
        this.template = template;
        if (null != template)
            setActive(true);
        else
            setActive(false);
        init();
    }

    public boolean isActive()
    {
        return isActive;
    }

    public void setActive(boolean active)
    {
        isActive = active;
        colorPicker.setDisable(!active);
        setTemplateVisible.setDisable(!active);
        templateSize.setDisable(!active);
        templateMode.setDisable(!active);
        useDurationCheckBox.setDisable(!active);
        // The height combo is only switched here in Box mode, so in other modes it stays disabled
        // whatever the active flag is.
        if (templateMode.getSelectionModel().getSelectedItem().equals("Box"))
            templateSizeAdditional.setDisable(!active);
    }

    /**
     * Creates the row container and fills it; later init calls refill this same HBox, so the
     * returned node stays valid.
     */
    public javafx.scene.Node buildTemplateTypeSettings()
    {
        templateSettings = new javafx.scene.layout.HBox();
        init();
        return templateSettings;
    }

    /**
     * Creates fresh controls on every call instead of reusing old ones, so the handlers on the
     * replaced controls go with them; the last step swaps the row's children for the new controls.
     */
    private void init()
    {
        setTemplateVisible = JFXLAF.Check.defaultImages();
        setTemplateVisible.setId("feature_lib_template_visible_checkbox");
        visibleLabel = JFXLAF.Lbl.Sty.sectionHeader("Visible");
        visibleLabel.setId("feature_lib_template_duratiuon_label");
        durationLabel = JFXLAF.Lbl.Sty.sectionHeader("Use duration");
        durationLabel.setId("feature_lib_template_duratiuon_label");
        useDurationCheckBox = JFXLAF.Check.defaultImages();
        useDurationCheckBox.setId("feature_lib_template_duration_checkbox");
        colorPicker = new javafx.scene.control.ColorPicker();
        colorPicker.setId("feature_lib_edit_template_color_picker");
        templateSize = JFXLAF.Combo.defaultStyle();
        templateSize.setId("feature_lib_edit_template_size_combo");
        templateSizeAdditional = JFXLAF.Combo.defaultStyle();
        templateSizeAdditional.setDisable(true);
        templateSizeAdditional.setId("feature_lib_edit_template_size_combo_additional");
        templateMode = JFXLAF.Combo.defaultStyle();
        templateMode.getItems().addAll(NAMES);
        templateMode.setId("feature_lib_edit_template_mode_combo");
        templateMode.getSelectionModel().selectFirst();
        // The mode handler is attached before a mode is restored from the template; the explicit
        // initSizeCombo calls below still rebuild the size list for the mode that ends up
        // selected.
        initTemplateOnAction();
        if (null != template)
        {
            useDurationCheckBox.setSelected(template.isUseDuration());
            setTemplateVisible.setSelected(template.isVisible());
            templateMode.getSelectionModel().select(MapTemplate.Modes.NAMES[template.getMode()]);
            colorPicker.setValue(JFXColor.convertFromAWT(template.getColor()));
            awtColor = template.getColor();
            templateMode.getSelectionModel().select(MapTemplate.Modes.NAMES[template.getMode()]);
            // The size list must match the restored mode before restoreSizeInComobo picks the
            // stored size out of it.
            initSizeCombo();
            restoreSizeInComobo();
        }
        else
        {
            // Without a template the row shows the Burst sizes but stays disabled until
            // setTemplate or setActive enables it.
            initSizeCombo();
            templateMode.getSelectionModel().selectFirst();
            templateSize.setDisable(true);
            templateMode.setDisable(true);
            colorPicker.setDisable(true);
            useDurationCheckBox.setDisable(true);
            setTemplateVisible.setDisable(true);
        }
        colorPicker.getStyleClass().add("color-picker");
        // Keeps an AWT copy of the chosen colour so saving needs no conversion.
        colorPicker.setOnAction(event -> awtColor = JFXColor.convertToAWT(colorPicker.getValue()));
        templateSettings.getChildren().setAll(templateMode, templateSize, templateSizeAdditional, colorPicker, durationLabel, useDurationCheckBox, visibleLabel, setTemplateVisible);
    }

    /**
     * Turns the template's stored vector back into a size selection, using the numeric modes set
     * by setMode: 6 is Square Burst, 5 Square Blast, 3 Box, and any other mode reads only x. For
     * Square Burst the stored side is 2*id+1, so integer halving gives the id back, e.g. 7 squares
     * gives 7/2 = 3. For Box it also restores the height from y and enables the second combo.
     */
    private void restoreSizeInComobo()
    {
        //When the meaning of id number is changed in ValuesWithUnit and SqaureBalstValue/SquareBurstValue restoreSizeInCombo will need to be changed as well
        if (template.getMode() == 6)
            templateSize.getSelectionModel().select(new SquareBurstValue(template.getVector().x/2));
        else if (template.getMode() == 5)
            templateSize.getSelectionModel().select(new SquareBlastValue(template.getVector().x));
        else
        if (template.getMode() == 3)
        {
            templateSize.getSelectionModel().select(restoreFromSquares(template.getVector().x));
            templateSizeAdditional.getSelectionModel().select(restoreFromSquares(template.getVector().y));
            templateSizeAdditional.setDisable(false);

        }
        else
            templateSize.getSelectionModel().select(restoreFromSquares(template.getVector().x));
    }

    /**
     * Changing the mode rebuilds the size list and resets the size to its first entry.
     */
    private void initTemplateOnAction()
    {
        templateMode.setOnAction(event -> {
            initSizeCombo();
            templateSize.getSelectionModel().selectFirst();
        });
    }

    /**
     * Fills the size list for the selected mode: Burst offers fixed radii, Line and Cone 1 to 30
     * squares, Box 1 to 20 for both width and height, Square Burst ids 1 to 10 and Square Blast
     * sides 3 to 9. The height combo is disabled first and only re-enabled for Box.
     */
    private void initSizeCombo()
    {
        String selected = (String) templateMode.getSelectionModel().getSelectedItem();
        templateSizeAdditional.setDisable(true);
        Object[] items = null;
        if (selected.equals("Burst"))
        {
            templateSizeAdditional.setDisable(true);
            int[] burstRadii = {1, 2, 3, 4, 6, 8, 10, 16};
            items = convertToUnits(burstRadii);
        }
        else if (selected.equals("Line")|| selected.equals("Cone"))
        {
            templateSizeAdditional.setDisable(true);
            items = convertToUnits(30);
        }
        else if (selected.equals("Box"))
        {
            items = convertToUnits(20);
            templateSizeAdditional.getItems().clear();
            templateSizeAdditional.getItems().addAll(items);
            templateSizeAdditional.setDisable(false);
            templateSizeAdditional.getSelectionModel().selectFirst();
        }
        else if (selected.equals("Square Burst"))
        {
            // Ids 1 to 10 stand for odd sides of 3 to 21 squares through idToSquares.
            items = new SquareBurstValue[10];
            for (int i = 0; i < 10; i++)
                items[i] = new SquareBurstValue(i+1);
        }
        else if (selected.equals("Square Blast"))
        {
            // Square Blast uses the id directly as its side, so sides run from 3 to 9 squares.
            items = new SquareBlastValue[7];
            for (int i = 0; i < 7; i++)
                items[i] = new SquareBlastValue(i + 3);
        }
        templateSize.getItems().clear();
        templateSize.getItems().addAll(items);
        templateSize.getSelectionModel().selectFirst();
    }

    /**
     * Builds the values 1 to max in squares, each paired with the app's formatted unit text; max 3
     * gives 1, 2 and 3.
     */
    private ValueWithUnit[] convertToUnits(int max)
    {
        ValueWithUnit[] items = new ValueWithUnit[max];
        for (int i = 0; i < max; i++)
            items[i] = new ValueWithUnit(i + 1, abstractApp.formatUnits(i + 1));
        return items;
    }

    /**
     * Wraps a stored square count as a single value so it can be selected in a size combo.
     */
    private ValueWithUnit restoreFromSquares(int sq)
    {
        return new ValueWithUnit(sq, abstractApp.formatUnits(sq));
    }

    private ValueWithUnit[] convertToUnits(int[] values)
    {
        ValueWithUnit[] items = new ValueWithUnit[values.length];
        for (int i = 0; i < items.length; i++)
            items[i] = new ValueWithUnit(values[i], abstractApp.formatUnits(values[i]));
        return items;
    }

    /**
     * Writes the controls into the template and returns it, creating a new MapTemplate when none
     * was set. It returns null while inactive, so callers can tell that no template is wanted.
     */
    public MapTemplate saveTemplateSettings()
    {
        if (isActive)
        {
            if (null == template)
                template = new MapTemplate();
            template.setColor(awtColor);
            template.setUseDuration(useDurationCheckBox.isSelected());
            template.setVisible(setTemplateVisible.isSelected());
            setMode();
            return template;
        }
        return null;
    }

    private void setMode()
    {
        String selected = (String) templateMode.getSelectionModel().getSelectedItem();
        Object size = templateSize.getSelectionModel().getSelectedItem();
        if (selected.equals("Burst"))
        {
            template.setVector(new Point(((ValueWithUnit) size).getValueInSquares(), 0));
            template.setMode(0);
            template.setName(((ValueWithUnit) size).getRenderedValue() + " " + selected);
        }
        else if (selected.equals("Line"))
        {
            ValueWithUnit length = (ValueWithUnit) size;
            template.setVector(new Point(length.getValueInSquares(), 0));
            template.setMode(4);
            template.setName(length.getRenderedValue() + " " + selected);
        }
        else if (selected.equals("Cone"))
        {
            ValueWithUnit radius = (ValueWithUnit) size;
            template.setVector(new Point(radius.getValueInSquares(), 0));
            template.setMode(1);
            template.setName(radius.getRenderedValue() + " " + selected);
        }
        else if (selected.equals("Box"))
        {
            ValueWithUnit w = (ValueWithUnit) size;
            ValueWithUnit h = (ValueWithUnit) templateSizeAdditional.getSelectionModel().getSelectedItem();
            template.setVector(new Point(w.getValueInSquares(), h.getValueInSquares()));
            template.setMode(3);
            template.setName(w.getRenderedValue() + "x" + h.getRenderedValue() + " " + selected);
        }
        else if (selected.equals("Square Blast"))
        {
            SquareBlastValue value = (SquareBlastValue) size;
            int squares = value._id;
            // The blast id is already the side length, so id 5 gives a 5 by 5 vector.
            template.setVector(new Point(squares, squares));
            template.setMode(5);
            template.setName("Square Blast " + value._id);
        }
        else if (selected.equals("Square Burst"))
        {
            // The burst is stored as its full odd side, e.g. id 2 gives 5 squares and the vector
            // (5,5), while the name keeps the id.
            int squares = ((SquareBurstValue) size).idToSquares();
            template.setVector(new Point(squares,squares));
            template.setMode(6);
            template.setName("Square Burst " + ((SquareBurstValue) size)._id);
        }
    }

    /**
     * Combo item for Square Blast mode whose id is the side in squares; its text shows the id and
     * then the formatted side on both sides of an x, e.g. id 4 shows 4 and formatUnits(4).
     */
    private class SquareBlastValue
    {
        private final int _id;

        private SquareBlastValue(int id)
        {
            this._id = id;
        }

        @Override
        public String toString()
        {
            StringBuilder txt = new StringBuilder("Blast ");
            String units = abstractApp.formatUnits(_id);
            txt.append(_id).append(" (").append(units).append('x').append(units).append(')');
            return txt.toString();
        }
    }

    /**
     * Combo item for Square Burst mode; the id counts squares out from a centre square, so the
     * side is 2*id+1.
     */
    private class SquareBurstValue
    {
        private final int _id;

        private SquareBurstValue(int id)
        {
            this._id = id;
        }

        private int idToSquares()
        {
            return 2*_id + 1;
        }

        @Override
        public String toString()
        {
            StringBuilder txt = new StringBuilder("Burst ");
            // The shown size uses the full side, e.g. id 3 formats 7 squares, while the leading
            // number stays the id.
            String units = abstractApp.formatUnits(idToSquares());
            txt.append(_id).append(" (").append(units).append('x').append(units).append(')');
            return txt.toString();
        }
    }

}
