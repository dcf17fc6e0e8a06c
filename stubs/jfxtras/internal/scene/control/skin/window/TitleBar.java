// Stand-in for the title bar of jfxtras' window skin (jfxtras.internal.scene.control.skin.window.TitleBar),
// carried in vworkflows-fx 0.2.4.3: the packaged one measures its title with a JavaFX 8 internal
// (FontLoader.computeStringWidth) that later JavaFX lacks, so no node window got a skin. Own code,
// written from the calls of DefaultWindowSkin; it shadows the packaged class on the class path.
package jfxtras.internal.scene.control.skin.window;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import jfxtras.scene.control.window.Window;

/**
 * The window's title, centred between its left and its right icons.
 */
class TitleBar extends HBox {

    public static final String DEFAULT_STYLE_CLASS = "window-titlebar";
    private final HBox leftIconPane = new HBox(2);
    private final HBox rightIconPane = new HBox(2);
    private final Text label = new Text();
    Window control;

    public TitleBar(Window w) {
        control = w;
        getStyleClass().setAll(DEFAULT_STYLE_CLASS);
        setAlignment(Pos.CENTER);
        Region left = new Region();
        Region right = new Region();
        HBox.setHgrow(left, Priority.ALWAYS);
        HBox.setHgrow(right, Priority.ALWAYS);
        getChildren().addAll(leftIconPane, left, label, right, rightIconPane);
    }

    public void setTitle(String title) {
        label.setText(title);
        requestLayout();
    }

    public String getTitle() {
        return label.getText();
    }

    public void addLeftIcon(Node icon) {
        leftIconPane.getChildren().add(icon);
    }

    public void addRightIcon(Node icon) {
        rightIconPane.getChildren().add(icon);
    }

    public void removeLeftIcon(Node icon) {
        leftIconPane.getChildren().remove(icon);
    }

    public void removeRightIcon(Node icon) {
        rightIconPane.getChildren().remove(icon);
    }

    /**
     * Room for both icon panes and the whole title.
     */
    @Override
    public double computeMinWidth(double height) {
        return leftIconPane.minWidth(height) + rightIconPane.minWidth(height) + label.getLayoutBounds().getWidth()
                + 4 * getSpacing() + snappedLeftInset() + snappedRightInset();
    }

    /**
     * Declared here so that the skin, in this package, may call it.
     */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
    }

    public final Text getLabel() {
        return label;
    }
}
