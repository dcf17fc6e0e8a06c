/*
 * Opens a JavaFX window for creating or editing a single map marker, and writes the result back
 * through the app. The constructors record either an existing marker or a position, and init picks
 * create or edit mode from that. build puts the widgets from buildPane into a Stage. The OK button
 * runs saveData, which copies each widget value into the marker and hands it to the app on the
 * Swing thread. Swing-thread work (icon chooser, saves) and JavaFX-thread work (widget updates)
 * are handed to each other through SwingSafe and JFXThread. Fido lets the gump lookup find the
 * open editor for a given marker.
 */
package com.calsatro.d20.common.console;

import com.ralvavia.common.hyperlink.HyperlinkTableWrap;
import com.evrenix.jfx.JFXColor;
import com.evrenix.jfx.node.RevertableContent;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureLabel;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.jfx.MobTargetWrap;
import com.calsatro.d20.common.lf.res.CategoryEntityChooserView;
import com.calsatro.d20.common.lf.res.CategoryEntityChooser_PC;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.MobFilter;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.gump.GumpRetrieverStrategy;
import com.calsatro.lf.gump.TabletopGump;
import com.calsatro.res.server.RESEntity;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.web.HTMLEditor;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.swing.JComponent;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MapMarkerEditorGump extends AbstractMapMarkerEditorPanel implements RevertableContent {

    /**
     * Holds the result of the most recent applyFilterGlobally call. It is static, so every editor
     * shares it. The JavaFX thread writes it, and the calling thread reads it after the wait ends.
     */
    private static Optional<GenericMapObject> out = Optional.empty();
    private Console_MapMarker_Abstract<?> _console;

    private ImageProvider _imgProvider;

    private MapMarker            _marker;
    private Point2D.Float _at;
    private String              _type;

    private boolean _isCreate;

    private boolean _isDirty = false;
    /**
     * Starting color for each marker made by buildNewMarker. In the code shown it is only read.
     */
    private static Color _colorMemory = Color.RED;


    private CreatureLabel.CreatureLabelViewFX _labelTop;
    private CreatureLabel.CreatureLabelViewFX _labelBottom;


    private BorderPane _root;
    private TabPane _tabPane;

    private Scene _scene;




    private TextField _textName;
    private TextField _textType;
    private CheckBox _checkSize;
    private ColorPicker _colorPicker;

    private TextField _textWidth;
    private TextField _textHeight;
    private TextField _textRotation;

    private ComboBox _comboSize;
    private ComboBox _comboStyle;
    private ComboBox<LayerWrapper> _comboLayer;
    private ComboBox _comboVisible;
    private HTMLEditor _description;

    private MarkerOwnerWrap _ownerWrap;
    private MarkerTetherWrap _tetherWrap;
    private HyperlinkTableWrap _hyperlinkTable;
    private ImageView imageView;
    /**
     * Icon id that saveData stores. It starts as the marker's icon id and changes when an icon is
     * picked in the chooser.
     */
    private short imageId;
    private boolean imageChooserOpened;

    /**
     * Exactly one of marker and at must be non-null. A marker means edit mode, and a position
     * means create mode at that point.
     */
    public MapMarkerEditorGump(MapMarker marker, Point2D.Float at) {
        super();

        // The XOR is true only when exactly one side is null. For example, marker set and at null
        // passes. Both null, or both set, throws.
        if (!(null == marker ^ null == at))
            throw new IllegalStateException("for marker and at one of them must be non null only");

        _marker = marker;
        _at = at;
        _type = null;

        _imgProvider = accessApp().accessImageProvider();

        // Both the image provider and the console are fetched once, here. They are used later for
        // icons, dialog anchors, selection memory and the resource listing.
        _console = this.accessApp().demandToolConsole(Console_MapMarker_Abstract.class);

        init();

    }

    /**
     * Same as the two-argument constructor, but it fixes the type of a new marker. buildPane then
     * makes the group field read-only.
     */
    public MapMarkerEditorGump(MapMarker marker, Point2D.Float at, String type) {
        super();

        if (!(null == marker ^ null == at))
            throw new IllegalStateException("for marker and at one of them must be non null only");

        _marker = marker;
        _at = at;
        _type = type;

        _imgProvider = accessApp().accessImageProvider();

        _console = this.accessApp().demandToolConsole(Console_MapMarker_Abstract.class);

        init();

    }

    private AbstractApp<?> accessApp() {
        return Rules.getInstance().getAbstractApp();
    }

    /**
     * In create mode, a fresh marker is built and placed at _at. In edit mode, _at is copied from
     * the marker's own position, so the position stays tied to the marker.
     */
    public void init() {

        if (null == _marker) {
            _isCreate = true;
            _marker = buildNewMarker(_type);
            if (null == _at) {
                // With no position given, the new marker goes at the center of the map view. That
                // center is turned from world to pixel coordinates and narrowed to float.
                Point center = this.accessApp().accessMapView().getCenterView();
                Point2D.Double dc = this.accessApp().accessMapView().mapFromWorldToPixel(center.x, center.y);
                _at = new Point2D.Float((float) dc.getX(), (float) dc.getY());
            }

            _marker.setX(_at.x);
            _marker.setY(_at.y);
        } else {
            _isCreate = false;
            _at = new Point2D.Float(_marker.getX(), _marker.getY());
        }
    }

    /**
     * New markers get a fixed default name, the given type (which may be null), and the shared
     * color memory.
     */
    private static MapMarker buildNewMarker(String fixedType) {

        MapMarker marker = new MapMarker();

        marker.setName("New Marker");
        marker.setType(fixedType);
        marker.setColor(accessColorMemory());

        return marker;
    }

    protected static Color accessColorMemory() {
        return _colorMemory;
    }


    @Override
    public void revertContent() {
    }

    @Override
    public void pokeContent(Node node) {
    }

    /**
     * Searches every open map and every creature in limbo for the one object the filter picks out.
     * The loops run inside runSafeWait, and the result is passed back through the static out
     * field. A later match replaces an earlier one, so the last match found wins.
     */
    public static Optional<GenericMapObject> applyFilterGlobally(MobFilter filter, DM dm) {

        JFXThread.runSafeWait(() -> {
            Optional<GenericMapObject> retv = Optional.empty();
            for (DMMapModel map : dm.accessMaps().accessOpenMaps()) {
                Collection<GenericMapObject> mobs = map.peekMobs(filter);
                // A map adds a result only when exactly one of its objects matches. A map with
                // zero or with two matches leaves the current result as it is.
                if (mobs.size() == 1) {
                    retv = Optional.of(mobs.iterator().next());
                }
            }
            // Creatures in limbo are checked after all the maps. Any matching creature therefore
            // replaces a result found on a map.
            for (AbstractCreatureInPlay creature : dm.accessGameNative().getAllCreatures()) {
                if (creature.inLimbo() && filter.apply(creature).booleanValue()) {
                    retv = Optional.of(creature);
                }
            }

            out = retv;
        });
        return out;
    }

    /**
     * Copies every widget value into data, then asks the app on the Swing thread to apply the
     * marker. The widget fields are only set by buildPane, so buildPane must run first.
     */
    @Override
    public void saveData(MapMarker data) {

        // Numbers are read first, so text that is not a number throws NumberFormatException before
        // anything is written to data.
        float width = Float.parseFloat(_textWidth.getText().trim());
        float height = Float.parseFloat(_textHeight.getText().trim());
        float rotation = (float) Double.parseDouble(_textRotation.getText().trim());

        String name = _textName.getText();
        if (name == null || name.isEmpty()) {
            // An empty name only moves focus to the name field. The save goes on and stores the
            // empty name.
            _textName.requestFocus();
        }
        data.setName(name.trim());

        // a null type value is not allowed
        String type = _textType.getText();
        if (type == null) {
            type = "";
        } else {
            type = type.trim();
        }
        data.setType(type);

        // Jsoup parses the editor HTML only to test whether the body has any visible text. An
        // editor that holds only empty markup stores "" instead of that markup.
        Document doc = Jsoup.parse(_description.getHtmlText());
        Elements rows = doc.getElementsByTag("body");
        if(rows.get(0).text().isEmpty()) {
            data.assignDescription("");
        } else {
            data.assignDescription(_description.getHtmlText());
        }

        data.setColor(JFXColor.convertToAWT(_colorPicker.getValue()));

        // Index 0 is "Marker is visible", matching the item order set in buildContent_Visibility.
        data.setVisible(_comboVisible.getSelectionModel().getSelectedIndex() ==  0 );

        data.setWidth(width);
        data.setHeight(height);

        // A custom size stores a radius of 0 and keeps the typed width and height. Any preset
        // stores that preset's radius; with no size picked the radius stays.
        if (_comboSize.getSelectionModel().getSelectedItem() != MapMarker.Size.CUSTOM) {
            data.setCustomSize(false);
            if (null != _comboSize.getSelectionModel().getSelectedItem())
                data.setRadius(((MapMarker.Size) _comboSize.getSelectionModel().getSelectedItem()).radius);
        }
        else {
            data.setCustomSize(true);
            data.setRadius(0.0f);
        }

        // Rotation is the value parsed at the top of the method, narrowed from double to float.
        data.setRotation(rotation);

        // Stores the selected index of the style combo, whose items are MapMarker.Style.values()
        // in declaration order.
        data.setStyle(_comboStyle.getSelectionModel().getSelectedIndex());
        data.setIconId(imageId);

        // The position comes from _marker, not from any widget. When data is _marker itself, as
        // with the OK button, the position does not change.
        data.setX(_marker.getX());
        data.setY(_marker.getY());

        // Reads the layer out of the selected wrapper. This needs a layer to be selected, which
        // buildPane does from the marker.
        data.setLayer(_comboLayer.getSelectionModel().getSelectedItem()._layer);


        // Each label view commits its edits against the label the marker already has, and the
        // result replaces it.
        data.setTopLabel(_labelTop.commit(data.getTopLabel()));
        data.setBottomLabel(_labelBottom.commit(data.getBottomLabel()));

        data.setLinks(_hyperlinkTable.peekUnfilteredItems());



        // A new marker is sent with a null old key. The console's selection memory is set to the
        // new key first, so the console can select the marker again.
        if (_isCreate) {
            _console.setSelectionMemory(data.buildKey());
            SwingSafe.runSafe(() -> {
                try {
                    accessApp().modifyMapMarker(null, data);
                } catch (UserVisibleException e) {
                    D20LF.Dlg.showError(_console.getView(), "Failed to apply");
                }
            });
        } else {

            _console.setSelectionMemory(data.buildKey());
            // An edit sends the old key of _marker along with the new data, so the app can find
            // the marker it replaces.
            SwingSafe.runSafe(() -> {
                try {
                    accessApp().modifyMapMarker(_marker.buildKey(), data);
                } catch (UserVisibleException uve) {
                    // If the update is refused, the user is asked whether to create the marker
                    // instead. Yes resends it with a null key, and a second failure only shows an
                    // error.
                    if (D20LF.Dlg.showConfirmation(_console.getView(), "This Marker is no longer valid to be updated.  Create it instead?")) {
                        _console.setSelectionMemory(data.buildKey());
                        try {
                            accessApp().modifyMapMarker(null, data);
                        } catch (UserVisibleException e) {
                            D20LF.Dlg.showError(_console.getView(), "Failed to apply");
                        }
                    }
                }
            });


        }
    }

    @Override
    public void loadData(MapMarker data) {

    }


    /**
     * The window stays on top at 755 by 840. Its scene wraps the pane in a BlockerRegion. If
     * building the pane throws, the error is printed and the stage gets whatever _scene already
     * held. CSS is loaded after the scene is set.
     */
    public Stage build() {

        stage = new Stage();
        stage.setAlwaysOnTop(true);
        stage.toFront();
        stage.setTitle(title + (_marker != null ? _marker.getName() : ""));
        stage.setWidth(755d);
        stage.setHeight(840d);

        try {
            Pane pane = buildPane(_marker);
            _blocker = new BlockerRegion(pane);
            _scene = new Scene(_blocker, getWidth().intValue(), getHeight().intValue());

        } catch (Exception e) {
            System.out.println("Error building the marker editor "+e.getMessage());
            e.printStackTrace();
        }

        stage.setScene(_scene);
        JFXLAF.loadCSS(_scene);

        return stage;
    }





    /**
     * Wraps the full editor pane in a non-closable tab whose title and id are the marker name.
     */
    private Tab buildMarkerEditorTab() {
        Tab tab = new Tab(_marker.getName());
        tab.setContent(buildPane(_marker));
        tab.setClosable(false);
        tab.setId(_marker.getName());

        return tab;
    }

    private Tab buildHyperLinkTableTab() {

        // The table starts from the marker's links. saveData later stores the unfiltered items
        // from it.
        _hyperlinkTable = new HyperlinkTableWrap(this.accessApp(), _marker.getLinks());


        // Any change in the link table marks the editor dirty.
        _hyperlinkTable.addListener(o -> {
            _isDirty = true;
        });

        Tab tab = new Tab("Links");
        tab.setContent(_hyperlinkTable.peekNode());
        tab.setClosable(false);
        tab.setId("Links");

        return tab;

    }

    private Tab buildHelp() {
        final Tab tab = new Tab("Help");

        WebView help = new WebView();

        // The placeholder help text is loaded through JFXThread.runSafe, so the WebView engine is
        // only touched on the JavaFX thread.
        JFXThread.runSafe(() -> {
            help.getEngine().loadContent("This will contain Marker help information!");
        });
        help.setContextMenuEnabled(false);
        tab.setContent(help);
        tab.setClosable(false);
        tab.setId("Help");
        return tab;

    }

    /**
     * Builds every widget from _marker, not from the data argument, and keeps them in fields for
     * saveData. The result is a four-column grid on top, the description, links and help tabs in
     * the center, and the buttons at the bottom.
     */
    @Override
    public Pane buildPane(MapMarker data) {
        // buildPane can run before init has made a marker, so a default one is made here.
        if(_marker == null) {
            _marker = buildNewMarker(_type);
        }
        BorderPane borderPane = JFXLAF.Pn.borderPane();

        Label nameLabel = JFXLAF.Lbl.Sty.sectionHeader("Name");
        nameLabel.setPadding(new Insets(2, 2, 2, 2));

        Label sourceLabel = JFXLAF.Lbl.Sty.sectionHeader("Source");
        sourceLabel.setPadding(new Insets(2, 2, 2, 2));

        Label productLabel = JFXLAF.Lbl.Sty.sectionHeader("Module/product");
        productLabel.setPadding(new Insets(2, 2, 2, 2));

        Label weightLabel = JFXLAF.Lbl.Sty.sectionHeader("Weight");
        weightLabel.setPadding(new Insets(2, 2, 2, 2));

        Label quantityLabel = JFXLAF.Lbl.Sty.sectionHeader("Quantity");
        quantityLabel.setPadding(new Insets(2, 2, 2, 2));

        Label useAmmunitionLabel = JFXLAF.Lbl.Sty.sectionHeader("use Style");
        useAmmunitionLabel.setPadding(new Insets(2, 2, 2, 2));

        Label descriptionLabel = JFXLAF.Lbl.Sty.sectionHeader("Description");
        JFXLAF.Lbl.Sty.sectionHeader("Image icon");
        JFXLAF.Lbl.Sty.sectionHeader("click the image to change the icon for this item");
        descriptionLabel.setPadding(new Insets(2, 2, 2, 2));

        _textName = JFXLAF.TxtField.defaultStyle();
        _textName.setText(_marker.getName());

        _textName.setOnKeyTyped(e -> _isDirty = true);

        _textType = JFXLAF.TxtField.defaultStyle();
        _textType.setText(_marker.getType());
        // A type fixed by the constructor cannot be edited in the group field.
        if(_type != null) {
            _textType.setEditable(false);
        }

        _textType.setOnKeyTyped(e -> _isDirty = true);

        _colorPicker = new ColorPicker(JFXColor.convertFromAWT(_marker.getColor()));

        _textWidth = JFXLAF.TxtField.normal();
        _textHeight = JFXLAF.TxtField.normal();

        MapMarker.Size[] sizes = MapMarker.Size.values();
        _comboSize = JFXLAF.Combo.defaultStyle();
        _comboSize.getItems().addAll(sizes);

        float radius = _marker.getRadius();
        // Scans the sizes from last to first and selects the first one whose radius equals the
        // marker's. If two sizes share a radius, the later one is picked. If none matches, nothing
        // is selected.
        for (int sizeIndex = sizes.length; sizeIndex-- > 0; ) {
            if (sizes[sizeIndex].radius == radius) {
                _comboSize.getSelectionModel().select(sizeIndex);
                break;
            }
        }
        // A custom-size marker always selects the last entry, whatever the radius scan found.
        if(_marker.getCustomSize())
        {
            _comboSize.getSelectionModel().select(sizes.length-1); // should be the "custom" size....
        }
        // Index 9 opens the width and height fields for typing. Any other size writes that
        // preset's width, height and radius straight into _marker, before OK is pressed, and shows
        // them in the fields.
        _comboSize.setOnAction(e -> {
            _isDirty = true;
            if (_comboSize.getSelectionModel().getSelectedIndex() == 9)
            {
                _marker.setCustomSize(true);
                _textWidth.setDisable(false);
                _textHeight.setDisable(false);
            }
            else
            {

                _marker.setCustomSize(false);
                _textWidth.setDisable(true);
                _textHeight.setDisable(true);

                _marker.setHeight(MapMarker.Size.values()[_comboSize.getSelectionModel().getSelectedIndex()].height);
                _marker.setWidth(MapMarker.Size.values()[_comboSize.getSelectionModel().getSelectedIndex()].width);
                _marker.setRadius(MapMarker.Size.values()[_comboSize.getSelectionModel().getSelectedIndex()].radius);

                _textWidth.setText(Double.toString(_marker.getWidth()));
                _textHeight.setText(Double.toString(_marker.getHeight()));
            }
        });

        _textWidth.setText(Double.toString(_marker.getWidth()));
        _textWidth.setOnKeyTyped(e -> _isDirty = true);
        // Width and height can only be typed while index 9 is selected, the same rule the size
        // combo's handler uses.
        _textWidth.setDisable(_comboSize.getSelectionModel().getSelectedIndex() != 9);

        _textHeight.setText(Double.toString(_marker.getHeight()));
        _textHeight.setOnKeyTyped(e -> _isDirty = true);
        _textHeight.setDisable(_comboSize.getSelectionModel().getSelectedIndex() != 9);

        _textRotation = JFXLAF.TxtField.normal();
        _textRotation.setText(Double.toString(_marker.getRotation()));
        _textRotation.setOnKeyTyped(e -> _isDirty = true);
        _textRotation.setDisable(false);

        MapMarker.Style[] styles = MapMarker.Style.values();
        _comboStyle = JFXLAF.Combo.defaultStyle();
        _comboStyle.getItems().addAll(styles);
        int style = _marker.getStyle();
        // Selects the style whose id equals the marker's stored style, scanning from last to
        // first.
        for (int styleIndex = styles.length; styleIndex-- > 0; ) {
            if (styles[styleIndex].id == style) {
                _comboStyle.getSelectionModel().select(styleIndex);
                break;
            }
        }
        // Changing the style turns the icon picker on or off.
        _comboStyle.setOnAction(e -> {
            _isDirty = true;
            updateWidgets();
        });

        // Must run before the grid is filled, because the grid adds imageView and resizes it.
        buildImageView();

        _comboLayer = JFXLAF.Combo.defaultStyle();
        _comboLayer.getItems().addAll(new LayerWrapper(MapMarker.Layer.Above), new LayerWrapper(MapMarker.Layer.Below), new LayerWrapper(MapMarker.Layer.Mask));
        // This works because LayerWrapper.equals compares layers, so a new wrapper matches the
        // item already in the list.
        _comboLayer.getSelectionModel().select(new LayerWrapper(_marker.getLayer()));

        _comboLayer.setOnAction(e -> {
            _isDirty = true;
        });

        // Both label views take their starting state from the marker's current top and bottom
        // labels.
        _labelTop = new CreatureLabel.CreatureLabelViewFX(true);
        _labelBottom = new CreatureLabel.CreatureLabelViewFX(true);

        _labelTop.refresh(_marker.getTopLabel());
        _labelBottom.refresh(_marker.getBottomLabel());

        GridPane gridPane = JFXLAF.Pn.Grd.defaultPadding();

        // Grid columns 0 to 3. Each header sits on an even row with its widget on the row below.
        // The icon and the color picker each span two rows.
        gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Name"),0,0);
        gridPane.add(_textName,0,1);

        gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Marker Style"),1,0);
        gridPane.add(_comboStyle,1,1);

        gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Group"),2,0);
        gridPane.add(_textType,2,1,2,1);

        gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Layer"), 0, 2);
        gridPane.add(_comboLayer, 0, 3);

        gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Visibility"), 1, 2);
        gridPane.add(buildContent_Visibility(_marker), 1, 3);

        gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Icon"), 2, 2);
        // Overrides the 30-pixel size set in buildImageView, so the icon shows at 50 by 50.
        imageView.setFitWidth(50d);
        imageView.setFitHeight(50d);
        gridPane.add(imageView,2, 3 ,1, 2);

        gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Color"), 3, 2);
        gridPane.add(_colorPicker, 3, 3, 1, 2);

        gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Top Label"), 0, 4);
        gridPane.add(_labelTop, 0, 5);

        gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Bottom Label"), 1, 4);
        gridPane.add(_labelBottom, 1, 5);

        gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Size"), 0, 6);
        gridPane.add(_comboSize, 0, 7);

        gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Width"), 1, 6);
        gridPane.add(_textWidth, 1, 7);

        gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Height"), 2, 6);
        gridPane.add(_textHeight, 2, 7);

        gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Rotation"), 3, 6);
        gridPane.add(_textRotation, 3, 7);


        borderPane.setTop(gridPane);

        // The description editor starts from the marker's stored HTML. saveData reads it back
        // through getHtmlText.
        _description = new HTMLEditor();
        _description.setStyle("-fx-font-family: Arial;-fx-font: 12 Arial;");
        _description.setHtmlText(_marker.getDescription());

        VBox descriptionBox = new VBox();

        descriptionBox.getChildren().addAll(_description);

        /** set up the tab pane **/
        _tabPane = JFXLAF.Tabs.defaultStyle();

        /** tab one is the description **/
        Tab descriptiontab = new Tab("Description");
        descriptiontab.setContent(descriptionBox);
        descriptiontab.setClosable(false);
        descriptiontab.setId("Description");
        _tabPane.getTabs().add(descriptiontab);

        // Tabs are added in this order: Description, Links, Help.
        _tabPane.getTabs().add(buildHyperLinkTableTab());

        _tabPane.getTabs().add(buildHelp());

        BorderPane tabBorderPane = JFXLAF.Pn.borderPane();

        tabBorderPane.setCenter(_tabPane);


        borderPane.setCenter(tabBorderPane);


        borderPane.setBottom(buildFooterButtons());

        borderPane.autosize();

        return borderPane;
    }


    /**
     * The icon can only be clicked when the selected style index equals the ICON style id.
     */
    private void updateWidgets() {
        boolean isIcon = _comboStyle.getSelectionModel().getSelectedIndex() == MapMarker.Style.ICON.id;
        imageView.setDisable(!isIcon);
    }

    /**
     * Index 0 means visible and 1 means invisible. saveData reads the index back the same way.
     */
    private Node buildContent_Visibility(final MapMarker marker) {
        _comboVisible = JFXLAF.Combo.defaultStyle();
        _comboVisible.getItems().addAll("Marker is visible","Marker is invisible");
        _comboVisible.getSelectionModel().select(marker.isVisible() ? 0 : 1);

        return _comboVisible;
    }

    /**
     * A click opens the chooser on the Swing thread. A chosen id is then applied to imageId and
     * the image on the JavaFX thread. The image starts from the marker's icon id in the MARKERS
     * category.
     */
    private void buildImageView() {
        imageView = new ImageView();

        imageView.setFitHeight(30d);
        imageView.setFitWidth(30d);

        imageView.setOnMouseClicked((e) -> SwingSafe.runSafe(()-> {
                Optional<Short> result = choseImage();
                result.ifPresent(id -> JFXThread.runSafe(() -> {
                    imageId=id;
                    imageView.setImage(_imgProvider.getImageFX("MARKERS", id));
                }));

        }));

        Image image = _imgProvider.getImageFX("MARKERS", _marker.getIconId());
        imageId = _marker.getIconId();
        imageView.setImage(image);
    }

    /**
     * Shows the chooser anchored to the console view. Unless it was cancelled, it marks the editor
     * dirty and returns the selected id. A cancel returns empty.
     */
    private Optional<Short> choseImage() {
        CategoryEntityChooserView view = buildChooserView();
        view.showDialog(_console.getView());
        if (!view.isCancelled()) {
            System.out.println("canceled");
            _isDirty = true;
            return Optional.of(view.getSelectedID());

        } else
            return Optional.empty();
    }

    /**
     * Lists the MARKERS resources. If the listing fails, a warning is logged and the chooser opens
     * with an empty list. A DM app gets the plain chooser and any other app gets the PC chooser.
     */
    private CategoryEntityChooserView buildChooserView() {

        String category = "MARKERS";

        Collection<RESEntity> entities = null;
        try {
            entities = _console.accessApp().accessRES().getListing(category);
        } catch (IOException ioe) {
            String msg = "Failed to get entity listing";
            LoggingManager.warn(MapMarkerEditorModal.class, msg, ioe);
            entities = new ArrayList<>();
        }

        CategoryEntityChooserView view;
        if (this.accessApp() instanceof DM)
            view = new CategoryEntityChooserView(this.accessApp(), category, entities, null);
        else
            view = new CategoryEntityChooser_PC(this.accessApp(), category, entities, null);
        return view;
    }

    public Node buildFooterButtons() {

        cancel = JFXLAF.Bttn.icon("common");
        cancel.setId("feature_lib_edit_add_button");
        cancel.setText("Cancel");
        // Cancel only closes the window. Size changes already written into _marker by the size
        // combo stay there.
        cancel.setOnAction(event1 -> {
            stage.close();
        });


        ok = JFXLAF.Bttn.icon("ok");
        ok.setId("feature_lib_edit_add_button");
        ok.setText("      ");
        // Apply the data changes
        ok.setOnAction(event -> {
            final MapMarker before = (MapMarker) ObjectLibrary.deepCloneUsingSerialization(_marker);

            // Saves into the marker being edited, then closes the window. Text that is not a
            // number keeps the window open.
            try {
                saveData(_marker);
            } catch (NumberFormatException nfe) {
                return;
            }

            // The window closes only after saveData returns. The save itself continues on the
            // Swing thread.
            stage.close();

        });


        FlowPane buttonsPane = JFXLAF.Pn.buttonStrip(cancel, ok);

        buttonsPane.setAlignment(Pos.CENTER_RIGHT);

        return buttonsPane;
    }


    /**
     * Fido compares this marker to decide whether an open editor is the one it wants.
     */
    public MapMarker getMarker() {
        return _marker;
    }

    /**
     * Chooses the map object the marker is tethered to. On commit it updates that object's tether
     * list and the marker's tethered UIN.
     */
    public class MarkerTetherWrap extends MarkerWrap {

        public MarkerTetherWrap() {
            super();
        }

        @Override
        protected MobFilter peekInitialFilter() {
            return MobFilter.tetheredMarker(MapMarkerEditorGump.this._marker);
        }


        /**
         * After setup, choosing a tether also fills in the owner when no owner is picked yet. The
         * isInitializing check stops this while the constructor loads the starting target.
         */
        @Override
        public void pokeMob(GenericMapObject mob) {
            super.pokeMob(mob);

            if (!isInitializing() && !MapMarkerEditorGump.this._ownerWrap.hasMob())
                MapMarkerEditorGump.this._ownerWrap.pokeMob(mob);
        }

        /**
         * A new target that differs from the original takes the marker from the old object's
         * tethers and adds it to the new one's. With no original, the marker is added and its
         * tethered UIN set. Either way the target is told it moved. With nothing selected, the
         * tether to the original is removed.
         */
        @Override
        void commit() {
            Optional<GenericMapObject> optMob = peekMob();

            if (optMob.isPresent()) {
                GenericMapObject target = optMob.get();

                if (_originalTarget.isPresent()) {
                    GenericMapObject originalTarget = _originalTarget.get();
                    if (originalTarget != target) {
                        // retarget
                        originalTarget.removeTetherTo(MapMarkerEditorGump.this._marker);
                        originalTarget.getTethers().remove(MapMarkerEditorGump.this._marker);
                        target.getTethers().add(MapMarkerEditorGump.this._marker);

                    }
                } else {
                    target.getTethers().add(MapMarkerEditorGump.this._marker);
                    MapMarkerEditorGump.this._marker.setTetheredUIN(target.getUIN());

                }

                target.notifyMobMoved();
            } else if (_originalTarget != null) {

                // get throws NoSuchElementException when there was no original target. The catch
                // below turns that case into doing nothing.
                try {
                    GenericMapObject originalTarget = _originalTarget.get();

                    System.out.println("removing marker tether for: " + originalTarget.getName());

                    originalTarget.removeTetherTo(MapMarkerEditorGump.this._marker);
                    originalTarget.getTethers().remove(MapMarkerEditorGump.this._marker);
                    MapMarkerEditorGump.this._marker.setTetheredUIN(null);

                } catch (NoSuchElementException nse) {
                    // there may have been no original target, so getting here is expected
                }

            }
        }

        @Override
        protected String peekEmptyText() {
            return "No Tether";
        }

    }

    /**
     * Chooses the map object that owns the marker. Commit moves the marker between the old and new
     * owner's marker lists.
     */
    public class MarkerOwnerWrap extends MarkerWrap {
        public MarkerOwnerWrap() {
            super();
        }

        @Override
        protected MobFilter peekInitialFilter() {
            return MobFilter.ownedMarker(MapMarkerEditorGump.this._marker);
        }

        /**
         * Retargeting removes the marker from the old owner and adds it to the new one. A first
         * owner just adds it. Clearing the choice removes it from the original owner, if there was
         * one.
         */
        @Override
        void commit() {
            Optional<GenericMapObject> optMob = peekMob();
            if (optMob.isPresent()) {
                GenericMapObject target = optMob.get();
                if (_originalTarget.isPresent()) {
                    GenericMapObject originalTarget = _originalTarget.get();
                    if (originalTarget != target) {
                        // retarget
                        originalTarget.getMarkers().remove(MapMarkerEditorGump.this._marker);
                        target.getMarkers().add(MapMarkerEditorGump.this._marker);
                    }
                } else {
                    target.getMarkers().add(MapMarkerEditorGump.this._marker);
                }
                target.notifyMobMoved();
            } else {
                _originalTarget.ifPresent(target -> target.getMarkers().remove(MapMarkerEditorGump.this._marker));
            }
        }

        @Override
        protected String peekEmptyText() {
            return "No Owner";
        }
    }

    /**
     * Base for choosing the owner and tether. It remembers the starting target so commit can tell
     * a retarget from a first assignment or a removal.
     */
    private abstract class MarkerWrap extends MobTargetWrap {
        protected Optional<GenericMapObject> _originalTarget = Optional.empty();
        private boolean _initializing = true;

        public MarkerWrap() {
            super(MapMarkerEditorGump.this);

            // The starting target is poked while _initializing is still true. Subclass overrides
            // of pokeMob can therefore skip their side effects during setup.
            peekInitialTarget().ifPresent(mob -> {
                _originalTarget = Optional.of(mob);
                pokeMob(mob);
            });
            _initializing = false;
        }

        protected final boolean isInitializing() {
            return _initializing;
        }

        abstract void commit();

        protected abstract MobFilter peekInitialFilter();

        @Override
        protected final List<GenericMapObject> peekPotentialTargets() {
            // Candidates are all objects on the map in the current view, matched with
            // MobFilter.NONE and copied into a new list.
            return new ArrayList<>(MapMarkerEditorGump.this.accessApp().accessMapView().accessMap().peekMobs(MobFilter.NONE));
        }

        @Override
        protected final JComponent peekAnchor() {
            return _console.getView();
        }

        private Optional<GenericMapObject> peekInitialTarget() {
            // Only a DM app searches for a starting target. Other apps always start empty.
            if (MapMarkerEditorGump.this.accessApp() instanceof DM)
                return applyFilterGlobally(peekInitialFilter(), (DM) MapMarkerEditorGump.this.accessApp());
            else
                return Optional.empty();
        }

        @Override
        protected final ImageProvider peekImgProvider() {
            return MapMarkerEditorGump.this._imgProvider;
        }

    }

    /**
     * Gives each layer its display text in the layer combo. equals compares the wrapped layer, so
     * a fresh wrapper can select the matching item.
     */
    private static class LayerWrapper {

        private final MapMarker.Layer _layer;

        LayerWrapper(final MapMarker.Layer layer) {
            _layer = layer;
        }

        @Override
        public String toString() {
            if (_layer == MapMarker.Layer.Mask)
                return "Paint Below Fog of War";
            else
                return "Paint " + _layer + " Creatures";
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof LayerWrapper) {
                LayerWrapper wrapper = (LayerWrapper) other;
                return _layer.equals(wrapper._layer);
            }
            return false;
        }
    }


    /**
     * Lets the gump lookup find an open editor for a given marker. allowedGumps limits the search
     * to this class, which is what makes the cast in wantsGump hold.
     */
    public static class Fido implements GumpRetrieverStrategy {
        private final MapMarker _marker;
        private final Point2D.Float _at;
        private final String _type;

        public Fido(MapMarker marker, Point2D.Float at) {
            _marker = marker;
            _at = at;
            _type = null;
        }

        public Fido(MapMarker marker, Point2D.Float at, String type) {
            _marker = marker;
            _at = at;
            _type = type;
        }


        @Override
        public boolean wantsGump(TabletopGump gump) {
            // Matches when the stored marker equals the marker the editor currently holds.
            return _marker.equals(((MapMarkerEditorGump) gump).getMarker());
        }

        @Override
        public Class[] allowedGumps() {
            return new Class[]{MapMarkerEditorGump.class};
        }
    }
}
