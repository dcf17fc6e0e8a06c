/*
 * Builds a zoomable, pannable JavaFX view of a workflow. The constructor creates an empty flow.
 * build then creates a canvas and registers a skin class per node type in buildSkinFactory. It
 * attaches that factory to the flow, lets the subclass's loadDiagram fill the flow, and lays the
 * nodes out top-down. A vertical slider sets the canvas scale as a percentage, and scrolling with
 * the shortcut key held moves the slider one percent per event. build returns the assembled pane
 * for the caller to place in a scene.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.panel;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins.AttackDamageNodeSkin;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins.ColorNodeSkin;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins.DescriptionNodeSkin;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins.DiceNodeSkin;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins.DurationNodeSkin;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins.EffectCreatureStatusNodeSkin;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins.EffectMultNodeSkin;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins.EffectNodeSkin;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins.EmbeddedAttackNodeSkin;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins.FXNodeDataModelSkinFactory;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins.FeatureNodeSkin;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins.FeatureSavingThrowNodeSkin;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins.FeaturesToRunNodeSkin;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins.LogEntryNodeSkin;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins.MapTemplateNodeSkin;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins.ModTargetNodeSkin;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins.OperatorNodeSkin;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins.SaveTypeNodeSkin;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins.ScriptNodeSkin;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins.SpecialAbilityNodeSkin;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins.ValueNodeSkin;
import com.calsatro.d20.common.AbstractApp;

import eu.mihosoft.vrl.workflow.FlowFactory;
import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.fx.ScalableContentPane;
import eu.mihosoft.vrl.workflow.incubating.LayoutGeneratorNaive;

import java.util.HashSet;
import java.util.Set;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.transform.Scale;

import org.apache.log4j.Logger;

public abstract class AbstractWorkFlowPanel {

    protected static final Logger lg = Logger.getLogger(AbstractWorkFlowPanel.class);

    /**
     * Created empty in the constructor and filled by the subclass in loadDiagram, which build
     * calls after attaching the skin factory.
     */
    protected VFlow flow;
    protected AbstractApp app;

    private final Set<KeyCode> pressedKeys = new HashSet<>();

    /**
     * A pane holding one content node that is scaled by zoomFactor. The Scale transform starts at
     * 1 and is only updated when zoomFactor changes.
     */
    private class ZoomingPane extends Pane {

        Node content;
        private DoubleProperty zoomFactor
                = new SimpleDoubleProperty(0.5);

        private ZoomingPane(Node content) {
            this.content = content;
            getChildren().add(content);

            Scale scale = new Scale(1, 1);
            content.getTransforms().add(scale);

            // change scaling properties if zoomFactor
            // property changes
            zoomFactor.addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> ov,
                        Number old, Number newValue) {

                    scale.setX(newValue.doubleValue());
                    scale.setY(newValue.doubleValue());

                    // The layout is requested again because the area given to the content in
                    // layoutChildren depends on the factor.
                    ZoomingPane.this.requestLayout();
                }
            });
        }

        @Override
        protected void layoutChildren() {

            Pos pos = Pos.TOP_LEFT;

            double w = getWidth();
            double h = getHeight();

            double top = getInsets().getTop();
            double right = getInsets().getRight();
            double left = getInsets().getLeft();
            double bottom = getInsets().getBottom();

            // Dividing by the zoom factor gives the content an unscaled area that fills the pane
            // after scaling. For example, 800 px of inner width at zoom 0.5 lays the content out
            // 1600 px wide, which the Scale shrinks back to 800.
            double cw = (w - left - right) / zoomFactor.get();
            double ch = (h - top - bottom) / zoomFactor.get();

            layoutInArea(content, left, top, cw, ch, /*baseline*/0, /*margin*/null, pos.getHpos(), pos.getVpos());
        }

        public final Double getZoomFactor() {
            return zoomFactor.get();
        }

        public final void setZoomFactor(Double factor) {
            zoomFactor.set(factor);
        }

        public final DoubleProperty zoomFactorProperty() {
            return zoomFactor;
        }
    }

    public AbstractWorkFlowPanel(AbstractApp app) {
        this.app = app;

        flow = FlowFactory.newFlow();
    }

    public VFlow getFlow() {
        return flow;
    }

    protected abstract void loadDiagram();

    /**
     * Each key must match a NodeDataModel.getNodeType() string exactly, including case and spaces.
     * Each call throws IllegalArgumentException if the skin class lacks the required constructor.
     * Types not listed here get the default node skin.
     */
    protected FXNodeDataModelSkinFactory buildSkinFactory(ScalableContentPane canvas) {
        FXNodeDataModelSkinFactory fXSkinFactory
                = new FXNodeDataModelSkinFactory(canvas);
        fXSkinFactory.addSkinClassForDataModel("Feature", FeatureNodeSkin.class);
        fXSkinFactory.addSkinClassForDataModel("Operator", OperatorNodeSkin.class);
        fXSkinFactory.addSkinClassForDataModel("Value", ValueNodeSkin.class);
        fXSkinFactory.addSkinClassForDataModel("Color", ColorNodeSkin.class);
        fXSkinFactory.addSkinClassForDataModel("Execute Script", ScriptNodeSkin.class);
        fXSkinFactory.addSkinClassForDataModel("Special Ability", SpecialAbilityNodeSkin.class);
        fXSkinFactory.addSkinClassForDataModel("Features to run", FeaturesToRunNodeSkin.class);
        fXSkinFactory.addSkinClassForDataModel("Effect", EffectNodeSkin.class);
        fXSkinFactory.addSkinClassForDataModel("Log Entry", LogEntryNodeSkin.class);
        fXSkinFactory.addSkinClassForDataModel("Description", DescriptionNodeSkin.class);
        fXSkinFactory.addSkinClassForDataModel("Map Template", MapTemplateNodeSkin.class);
        fXSkinFactory.addSkinClassForDataModel("Modify Target", ModTargetNodeSkin.class);
        fXSkinFactory.addSkinClassForDataModel("Duration", DurationNodeSkin.class);
        fXSkinFactory.addSkinClassForDataModel("Save / Attack", FeatureSavingThrowNodeSkin.class);
        fXSkinFactory.addSkinClassForDataModel("Save Type", SaveTypeNodeSkin.class);
        fXSkinFactory.addSkinClassForDataModel("Dice", DiceNodeSkin.class);
        fXSkinFactory.addSkinClassForDataModel("Creature Attack", EmbeddedAttackNodeSkin.class);
        fXSkinFactory.addSkinClassForDataModel("Attack damage", AttackDamageNodeSkin.class);
        fXSkinFactory.addSkinClassForDataModel("Multiply Effect", EffectMultNodeSkin.class);
        fXSkinFactory.addSkinClassForDataModel("Status", EffectCreatureStatusNodeSkin.class);
        return fXSkinFactory;
    }

    protected Node build() {
        // The canvas prefers a 3840 by 3840 square, and the scroll pane's preferred size is set to
        // five times that.
        int width = 3840;
        int height = 3840;

        // canvas for holding nodes and connections
        ScalableContentPane canvas = new ScalableContentPane();
        canvas.setAutoRescale(true);
        canvas.setAspectScale(true);
        canvas.setPrefSize(width, height);
        canvas.autosize();

        // outer pane needed for centering the canvas
        GridPane outerPane = new GridPane();

        // A 100 percent row and column with filling turned off keep the canvas at its preferred
        // size and centered in the single cell instead of stretched.
        final RowConstraints row1 = new RowConstraints();
        row1.setPercentHeight(100.0);
        row1.setFillHeight(false);
        row1.setValignment(VPos.CENTER);
        outerPane.getRowConstraints().add(row1);

        final ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(100.0);
        col1.setFillWidth(false);
        col1.setHalignment(HPos.CENTER);
        outerPane.getColumnConstraints().add(col1);

        outerPane.add(canvas, 0, 0);

        FXNodeDataModelSkinFactory fXSkinFactory = buildSkinFactory(canvas);

        // The skin factory is attached and the flow made visible before loadDiagram adds nodes.
        // Layout runs only after loadDiagram, so the layout generator has the nodes to place.
        flow.addSkinFactories(fXSkinFactory);
        flow.setVisible(true);

        // build workflow / creates nodes and connections
        loadDiagram();

        // layout nodes top-down
        LayoutGeneratorNaive layouter
                = new LayoutGeneratorNaive();
        layouter.setWorkflow(flow.getModel());

        // Autoscaling is turned off so that the layout moves nodes without resizing them.
        layouter.setAutoscaleNodes(false);
        layouter.generateLayout();

        GridPane grid = new GridPane();
        grid.setPadding(new Insets(20, 5, 0, 5));
        grid.setHgap(20);
        grid.setVgap(10);
        grid.setAlignment(Pos.TOP_CENTER);

        // Zoom Slider
        Label zoomLabel = new Label("Zoom %");
        // The range is 25 to 100 percent; the starting value of 99 is replaced by 55 further down.
        Slider slider = new Slider(25.0, 100.0, 99.0);  // double min, double max, double value
        slider.setShowTickLabels(true);
        slider.setShowTickMarks(true);
        slider.setMajorTickUnit(5.00);
        slider.setMinorTickCount(10);
        slider.setOrientation(Orientation.VERTICAL);

        GridPane.setConstraints(zoomLabel, 0, 0);
        grid.getChildren().add(zoomLabel);

        GridPane.setConstraints(slider, 0, 2);
        grid.getChildren().add(slider);

        ScrollPane scroll = new ScrollPane();
        scroll.getStyleClass().setAll("vflow-background");
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        scroll.setPannable(true);
        scroll.setPrefSize(width * 5, height * 5);

        scroll.setContent(outerPane);

        BorderPane bPane = new BorderPane(scroll, null, null, null, grid);

        // The viewport's preferred size is bound to the border pane's size, so the visible area
        // follows the window size.
        scroll.prefViewportHeightProperty().bind(bPane.heightProperty());
        scroll.prefViewportWidthProperty().bind(bPane.widthProperty());

        // scale the canvas with the slider value (percent)
        slider.valueProperty().addListener(
                new ChangeListener< Number>() {

            // The slider percentage becomes a scale factor, for example 55 gives 0.55. The later
            // setValue(55) fires this listener, so the canvas starts at 0.55 scale.
            public void changed(ObservableValue<? extends Number> ov,
                    Number old_val, Number new_val) {
                canvas.setScaleX(slider.getValue() * 0.01);
                canvas.setScaleY(slider.getValue() * 0.01);
            }
        });

        // initial zoom
        slider.setValue(55);

        // initial scroll position
        scroll.setVvalue(.25);
        // With the default 0 to 1 range, both values start the view a quarter of the way across
        // and down the content.
        scroll.setHvalue(.25);
        // Acts only while the shortcut key is held. Each event moves the slider by exactly 1
        // whatever the size of the delta, a zero delta does nothing, and the slider keeps its
        // value between 25 and 100.
        outerPane.setOnScroll((e) -> {
            if ((e.isShortcutDown())) {
                double start = slider.getValue();
                double deltaY = e.getDeltaY();
                double zoomFactor = 1.0;
                if (deltaY < 0) {
                    slider.setValue(start - zoomFactor);
                } else if (deltaY > 0) {
                    slider.setValue(start + zoomFactor);
                }

            }
        });

        // Scrolling on the canvas will allow zooming in and out
        canvas.setOnScroll((e) -> {
            if ((e.isShortcutDown())) {

                double start = slider.getValue();
                double deltaY = e.getDeltaY();
                double zoomFactor = 1.0;
                if (deltaY < 0) {
                    slider.setValue(start - zoomFactor);
                } else if (deltaY > 0) {
                    slider.setValue(start + zoomFactor);
                }
                // The canvas is a child of outerPane, so without consume the event would bubble to
                // outerPane's handler and zoom a second time, and the scroll pane would also
                // scroll.
                e.consume();

            }
        });

        // BorderPane's constructor arguments are center, top, right, bottom and left, so the
        // scroll pane is in the center and the zoom controls are on the left.
        return bPane;
    }

}
