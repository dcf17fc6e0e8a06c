/*
 * Fills FeatureTriggerEditorPanel's hooks for item triggers. buildSpecific casts the trigger to
 * ItemTemplate and adds rows for picture, quantity, weight and info, and saveSpecific writes those
 * rows back the same way. The picture is held as a short image id. The Choose button hands the
 * current id to the optional browser function on the Swing thread; if the function returns an id,
 * it is stored and the preview is redrawn through JFXThread.runSafe. showImage turns the
 * provider's AWT image into a JavaFX image for the preview.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.trigger;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.util.ImageProvider;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Optional;
import java.util.function.Function;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import javax.swing.SwingUtilities;

/**
 * Item properties: name, picture (chosen through the item image browser), quantity, weight and
 * the info text.
 */
public class ItemEditorPanel extends FeatureTriggerEditorPanel {

    private static final String IMAGE_CATEGORY = "ITEM";
    private static final int IMAGE_SIZE = 48;

    private final ImageProvider imageProvider;
    /**
     * This is empty when the constructor got null or an empty Optional; in that case the Choose
     * button is disabled.
     */
    private final Optional<Function<Short, Optional<Short>>> browser;
    private TextField name;
    private TextField quantity;
    private TextField weight;
    private TextArea info;
    private ImageView imageView;
    /**
     * Changed only through the browser, and written into the item by saveSpecific even when
     * unchanged; the value 0 shows no picture.
     */
    private short imageId;

    public ItemEditorPanel(ImageProvider imageProvider, Optional<Function<Short, Optional<Short>>> browser, boolean inLibrary) {
        super(inLibrary);
        this.imageProvider = imageProvider;
        this.browser = browser == null ? Optional.empty() : browser;
    }

    @Override
    protected Node buildNameInput(FeatureTrigger trigger) {
        name = textField(trigger.getName());
        return name;
    }

    @Override
    protected String readName() {
        return name.getText();
    }

    @Override
    protected void buildSpecific(FeatureTrigger trigger) {
        // The cast fails for a trigger that is not an ItemTemplate, so this panel must only be
        // given item triggers.
        ItemTemplate item = (ItemTemplate) trigger;
        imageId = item.accessImageID();
        imageView = new ImageView();
        imageView.setFitWidth(IMAGE_SIZE);
        imageView.setFitHeight(IMAGE_SIZE);
        showImage();
        Button choose = JFXLAF.Bttn.normal();
        choose.setText("Choose...");
        choose.setDisable(!browser.isPresent());
        // The browser function runs on the Swing event thread through invokeLater. Its result
        // comes back through JFXThread.runSafe, because imageView is a JavaFX node and must be
        // updated on the JavaFX thread.
        choose.setOnAction(event -> browser.ifPresent(function -> SwingUtilities.invokeLater(() -> {
            Optional<Short> chosen = function.apply(imageId);
            chosen.ifPresent(id -> JFXThread.runSafe(() -> {
                imageId = id;
                showImage();
            }));
        })));
        addRow("Image", new HBox(imageView, choose));
        // The quantity is held as text, not as a number; saveSpecific stores it trimmed.
        quantity = textField(item.accessQuantity());
        addRow("Quantity", quantity);
        weight = textField(String.valueOf(item.accessWeight()));
        addRow("Weight", weight);
        info = JFXLAF.TxtArea.defaultStyle();
        info.setText(item.accessInfo());
        addRow("Info", info);
    }

    /**
     * A weight that is not a number keeps the old weight.
     */
    @Override
    protected void saveSpecific(FeatureTrigger trigger) {
        ItemTemplate item = (ItemTemplate) trigger;
        item.assignImageID(imageId);
        item.assignQuantity(quantity.getText().trim());
        try {
            // For example, " 2.5 " becomes 2.5; "2,5" or an empty field throws and leaves the old
            // weight in place.
            item.assignWeight(Float.parseFloat(weight.getText().trim()));
        } catch (NumberFormatException e) {
            // keep the weight
        }
        item.assignInfo(info.getText());
    }

    private void showImage() {
        // With no provider or an id of 0, the preview is cleared instead of looking up an image.
        if (imageProvider == null || imageId == 0) {
            imageView.setImage(null);
            return;
        }
        Image image = imageProvider.getImage(IMAGE_CATEGORY, imageId);
        if (image == null) {
            imageView.setImage(null);
            return;
        }
        // An AWT image reports -1 for a size it does not know yet; Math.max keeps the buffer at
        // least 1 by 1 pixel. Drawing into an ARGB buffer gives SwingFXUtils an image it can
        // convert.
        BufferedImage buffered = new BufferedImage(Math.max(1, image.getWidth(null)), Math.max(1, image.getHeight(null)), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = buffered.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        imageView.setImage(SwingFXUtils.toFXImage(buffered, null));
    }
}
