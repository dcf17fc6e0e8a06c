package com.ralvavia.temp_extraction.feature.library.ui.fx.trigger;

import com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.AbstractLibEditorWindow;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.calsatro.d20.JFXLAF;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * First tab of the pool editor: the trigger's own properties. Name, source, product and tab are
 * common to every trigger; subclasses add the rest below them. Source, product and tab can only
 * be changed in the library.
 */
public abstract class FeatureTriggerEditorPanel {

    protected final boolean inLibrary;
    protected AbstractLibEditorWindow parent;
    protected TextField source;
    protected TextField product;
    protected TextField tab;
    protected GridPane grid;
    protected int row;

    protected FeatureTriggerEditorPanel(boolean inLibrary) {
        this.inLibrary = inLibrary;
    }

    public void setParent(AbstractLibEditorWindow parent) {
        this.parent = parent;
    }

    /**
     * The control holding the name.
     */
    protected abstract Node buildNameInput(FeatureTrigger trigger);

    protected abstract String readName();

    /**
     * Adds the rows of the trigger's own properties to the grid.
     */
    protected abstract void buildSpecific(FeatureTrigger trigger);

    protected abstract void saveSpecific(FeatureTrigger trigger);

    public Pane buildPane(FeatureTrigger trigger) {
        grid = JFXLAF.Pn.Grd.defaultPadding();
        row = 0;
        addRow("Name", buildNameInput(trigger));
        source = textField(trigger.getSource());
        product = textField(trigger.getProduct());
        tab = textField(trigger.getTab());
        source.setDisable(!inLibrary);
        product.setDisable(!inLibrary);
        tab.setDisable(!inLibrary);
        addRow("Source", source);
        addRow("Product", product);
        addRow("Tab", tab);
        buildSpecific(trigger);
        return grid;
    }

    /**
     * Writes the inputs into the trigger; an empty name keeps the old one.
     */
    public void saveData(FeatureTrigger trigger) {
        String name = readName();
        if (name != null && !name.trim().isEmpty()) {
            trigger.setName(name.trim());
        }
        trigger.setSource(source.getText());
        trigger.setProduct(product.getText());
        trigger.setTab(tab.getText());
        saveSpecific(trigger);
    }

    protected void addRow(String label, Node input) {
        Label header = JFXLAF.Lbl.Sty.sectionHeader(label);
        grid.add(header, 0, row);
        grid.add(input, 1, row);
        row++;
    }

    protected static TextField textField(String text) {
        TextField field = JFXLAF.TxtField.defaultStyle();
        field.setText(text == null ? "" : text);
        return field;
    }
}
