/*
 * Builds the JavaFX modal that creates a map marker at a given point or edits an existing one,
 * with tabs for properties, an HTML description and hyperlinks. The constructor picks the mode
 * from which of marker and point is given. buildNode wraps the built form in an OK/Cancel panel.
 * OK runs produceMarker, which writes every widget value back into the marker, then calls the
 * app's modifyMapMarker through SwingSafe. Widget listeners set a dirty flag that Cancel checks
 * before asking for confirmation, and inner owner and tether pickers move the marker between
 * objects' marker and tether collections on commit.
 */
package com.calsatro.d20.common.console;

import com.ralvavia.common.hyperlink.HyperlinkTableWrap;
import com.ralvavia.jfx.node.D20SimpleNodeWrap;
import com.ralvavia.temp_extraction.feature.library.ui.fx.script.editor.SummernoteBrowserPanel;
import com.evrenix.jfx.JFXColor;
import com.evrenix.jfx.node.RevertableContent;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.window.FXOkCancelPanel;
import com.evrenix.jfx.window.JFXDialog;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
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
import com.calsatro.res.server.RESEntity;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.teamdev.jxbrowser.os.Environment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;

import javax.swing.JComponent;

final class MapMarkerEditorModal extends D20SimpleNodeWrap implements RevertableContent {

	/**
	 * Colour given to every newly created marker through accessColorMemory; being static, one
	 * value serves all editor instances.
	 */
	private static java.awt.Color _colorMemory = java.awt.Color.RED;

	/**
	 * Static hand-off slot: the lambda in applyFilterGlobally stores its result here, and the
	 * caller reads it after runSafeWait returns.
	 */
	private static Optional<GenericMapObject> out = Optional.empty();

	private final Console_MapMarker_Abstract<?> _parent;
	private final MapMarker _marker;
	/**
	 * Type for new markers; when non-null, buildNode passes true to buildContent and the Type
	 * field becomes read-only.
	 */
	private final String fixedType;
	private CreatureLabel.CreatureLabelViewFX _labelTop, _labelBottom;
	/**
	 * Set by key presses, combo actions, link edits and a confirmed icon choice; only cancelLogic
	 * reads it, to skip the discard prompt when nothing changed.
	 */
	private boolean _isDirty = false;

	private BorderPane _root;
	private TextField _textName;
	private TextField _textType;
	private SummernoteBrowserPanel _description;
	private ColorPicker colorPicker;
	private CheckBox _checkSize;
	private TextField _textWidth;
	private TextField _textHeight;
	private TextField _textRotation;
	private ComboBox _comboSize;
	private ComboBox _comboStyle;
	private ComboBox<LayerWrapper> _comboLayer;
	private ComboBox _comboVisible;
	/**
	 * True when no marker was passed in; selects the create path in okLogic and the
	 * "Create"/"Edit" title prefix.
	 */
	private boolean _isCreate;
	private FXOkCancelPanel okCancelPanel;
	private MarkerOwnerWrap _ownerWrap;
	private MarkerTetherWrap _tetherWrap;
	private HyperlinkTableWrap _hyperlinkTable;
	private ImageView imageView;
	private final ImageProvider _imgProvider;
	/**
	 * Icon id shown in the preview; it reaches the marker only when produceMarker runs on OK.
	 */
	private short imageId;
	private boolean imageChooserOpened;

	MapMarkerEditorModal(final Console_MapMarker_Abstract<?> parent, final MapMarker marker, String fixedType, final java.awt.geom.Point2D.Float at) {
		// Exactly one of marker and at must be non-null, because the XOR of the two null tests
		// must be true. With marker null and at (3, 4), a new marker is built at x=3, y=4; with
		// both null or both set, this throws.
		if(!((null == marker)^(null == at)))
			throw new IllegalStateException("for marker and at one of them must be non null only");
		if(null == marker) {
			_isCreate = true;
			_marker = buildNewMarker(fixedType);
			_marker.setX(at.x);
			_marker.setY(at.y);
		}
		else {
			_isCreate = false;
			_marker = marker;
		}
		_parent = parent;
		_imgProvider = accessApp().accessImageProvider();
		this.fixedType = fixedType;
		// Tests the parameter rather than _marker, so in create mode the description panel starts
		// empty and does not show the "No description" text that buildNewMarker assigns.
		if (marker != null && marker.getDescription()!=null) {
			_description = new SummernoteBrowserPanel(accessApp().getJettyPort(), marker.getDescription());
		}else {
			_description = new SummernoteBrowserPanel(accessApp().getJettyPort(), "");
		}
		
	}

	protected static java.awt.Color accessColorMemory() {
		return _colorMemory;
	}

	private static MapMarker buildNewMarker(String fixedType) {
		MapMarker marker = new MapMarker();
		marker.setType(fixedType);
		marker.setColor(accessColorMemory());
		marker.assignDescription("No description");
		return marker;
	}

	/**
	 * Runs the search through JFXThread.runSafeWait. On every open map, a mob counts only when the
	 * filter matches exactly one mob there; limbo creatures that pass the filter are checked next.
	 * Each hit overwrites the previous one, so the last match wins, and the result is empty when
	 * nothing matches.
	 */
	public static Optional<GenericMapObject> applyFilterGlobally(final MobFilter filter, final DM dm) {
		JFXThread.runSafeWait(() -> {
			Optional<GenericMapObject> retv = Optional.empty();
			// Maps
			for (final DMMapModel map : dm.accessMaps().accessOpenMaps()) {
				Collection<GenericMapObject> mobs = map.peekMobs(filter);
				// A map with zero matches, or with two or more, adds nothing and leaves retv
				// unchanged.
				if (mobs.size() == 1)
					retv = Optional.of(mobs.iterator().next());
			}

			// Creatures in limbo
			for (AbstractCreatureInPlay creature : dm.accessGameNative().getAllCreatures()) {
				if (creature.inLimbo() && filter.apply(creature))
					retv = Optional.of(creature);
			}
			// The lambda cannot assign a local of the enclosing method, so the result goes through
			// the static field.
			out = retv;
		});
		return out;
	}

	@Override
	protected Node buildNode() {
		// fixType is true exactly when a fixed type was supplied.
		okCancelPanel = new FXOkCancelPanel(buildContent(null == fixedType?false:true));
		okCancelPanel.setOnOkAction((e) -> {
			okLogic();
		});
		okCancelPanel.setOnCancelAction((e) -> {
			cancelLogic();
		});
		okCancelPanel.getStyleClass().add("grid-pane-default-padding");
		_root = new BorderPane();
		// Must come after _root is created, because revertContent puts okCancelPanel into _root's
		// center.
		revertContent();//on start, poke in the content
		return _root;
	}

	/**
	 * Validation errors from produceMarker, such as a blank name or non-numeric width, height or
	 * rotation, are thrown before any app call. The catch shows them in an error dialog and leaves
	 * the modal open.
	 */
	private void okLogic() {
		try {
			final MapMarker marker = produceMarker();

			if (_isCreate) {
				// Stores the new key before the apply is queued, so the parent can reselect the
				// marker afterwards.
				_parent.setSelectionMemory(marker.buildKey());
				SwingSafe.runSafe(() -> {
					try {
						accessApp().modifyMapMarker(null, marker);
					} catch (UserVisibleException e1) {
						D20LF.Dlg.showError(_parent.getView(), "Failed to apply");
					}
				});
			} else {
				_parent.setSelectionMemory(marker.buildKey());
				SwingSafe.runSafe(() -> {
					try {
						// Update path: if the app rejects the update with UserVisibleException,
						// the user may resubmit the same marker as a create, with a null old key.
						accessApp().modifyMapMarker(_marker.buildKey(), marker);
					} catch (UserVisibleException uve) {
						if (D20LF.Dlg.showConfirmation(_parent.getView(),
								"This Marker is no longer valid to be updated.  Create it instead?")) {
							// We want to create the object
							_parent.setSelectionMemory(marker.buildKey());
							try {
								accessApp().modifyMapMarker(null, marker);
							} catch (UserVisibleException e1) {
								D20LF.Dlg.showError(_parent.getView(), "Failed to apply");
							}
						}
					}
				});
			}
			// Closing is queued on the Swing side too; deactivating the description panel follows
			// hiding the modal.
			SwingSafe.runSafe(() -> {
				_parent.hideModal();
				_description.deactivate();
			});
		} catch (Exception e) {
			JFXDialog.error(peekNode(), "Failed to apply", e);
		}
	}

	private void cancelLogic() {
		// The prompt differs by mode. When the form is clean, the modal closes with no prompt at
		// all.
		final String msg = (_isCreate ? "Discard this Marker?" : "Any changes to this Marker will be lost. Continue?");
		if (!_isDirty || JFXDialog.confirm(peekNode(), msg))
			SwingSafe.runSafe(() -> {
				_parent.hideModal();
				_description.deactivate();
			});
	}

	private AbstractApp<?> accessApp() {
		return _parent.accessApp();
	}

	/**
	 * Tabs appear in this order: Properties, then Description (left out on Mac), then Links.
	 */
	public Node buildContent(boolean fixType) {
		final BorderPane borderPane = JFXLAF.Pn.borderPane();
		final ScrollPane sp = JFXLAF.Pn.scrollPane();
		final TabPane tabs = JFXLAF.Tabs.defaultStyle();
		final String titlePrefix = this._isCreate ? "Create" : "Edit";
		borderPane.setTop(JFXLAF.Lbl.Sty.sectionHeader(titlePrefix + " Marker"));

		final Tab main = new Tab();
		main.setText("Properties");

		Node center = buildContent_Center(fixType);
		sp.setContent(center);
		sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
		sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
		main.setContent(sp);
		((GridPane) center).minWidthProperty()
				.bind(Bindings.createDoubleBinding(() -> sp.getViewportBounds().getWidth(), sp.viewportBoundsProperty()));

		tabs.getTabs().add(main);

		// The description tab is not shown on Mac.
		if(!Environment.isMac()) {
			final Tab desc = new Tab();
			desc.setText("Description");
			desc.setContent(_description.buildNode());
			tabs.getTabs().add(desc);
		}

		

		final Tab links = new Tab();
		links.setText("Links");
		links.setContent(buildBottom());
		tabs.getTabs().add(links);
		borderPane.setCenter(tabs);
		return borderPane;
	}

	public Node buildBottom() {
		// The table is built over the marker's links, and any change to it marks the form dirty.
		// produceMarker reads the edited list back with peekUnfilteredItems.
		_hyperlinkTable = new HyperlinkTableWrap(accessApp(), _marker.getLinks());
		_hyperlinkTable.addListener((c) -> {
			_isDirty = true;
		});

		return _hyperlinkTable.peekNode();
	}

	private Node buildContent_Center(boolean fixType) {
		// Column 0 holds section labels and column 1 the editors; each field takes its own row.
		final GridPane gridPane = new GridPane();
		gridPane.getStyleClass().add("pane-default-color");

		_textName = JFXLAF.TxtField.defaultStyle();
		_textName.setText(_marker.getName());
		_textName.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Name"), 0, 0);
		gridPane.add(_textName, 1, 0);
		_textName.setOnKeyTyped(event -> _isDirty = true);

		_textType = JFXLAF.TxtField.defaultStyle();
		_textType.setText(_marker.getType());
		if (fixType)
			_textType.setEditable(false);
		_textType.setOnKeyTyped(event -> _isDirty = true);
		_textType.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Type"), 0, 1);
		gridPane.add(_textType, 1, 1);

		colorPicker = new ColorPicker(JFXColor.convertFromAWT(_marker.getColor()));
		colorPicker.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Color"), 0, 2);
		gridPane.add(colorPicker, 1, 2);

		_textWidth = JFXLAF.TxtField.normal();
		_textHeight = JFXLAF.TxtField.normal();

		MapMarker.Size[] sizes = MapMarker.Size.values();
		_comboSize = JFXLAF.Combo.defaultStyle();
		_comboSize.getItems().addAll((Object[]) sizes);
		_comboSize.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		{
			float radius = _marker.getRadius();

			// The reverse scan selects the highest index whose radius equals the stored radius
			// exactly, as a float. If no entry matches, nothing is selected.
			for (int i = sizes.length; i-- > 0;) {
				if (sizes[i].radius == radius) {
					_comboSize.getSelectionModel().select(i);
					break;
				}
			}
		}
		// A custom-size marker overrides the radius match and selects the last Size entry.
		if (_marker.getCustomSize())
			_comboSize.getSelectionModel().select(sizes.length - 1);
		_comboSize.setOnAction(event -> {
			_isDirty = true;
			// Index 9 enables the width and height fields. Any other entry copies that entry's
			// height, width and radius into _marker right away and shows the new dimensions in the
			// fields.
			if(_comboSize.getSelectionModel().getSelectedIndex()==9) {
				_marker.setCustomSize(true);
				_textWidth.setDisable(false);
				_textHeight.setDisable(false);
			}else {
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
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Size"), 0, 5);
		gridPane.add(_comboSize, 1, 5);

		_textWidth.setText(Double.toString(_marker.getWidth()));
		_textWidth.setOnKeyTyped(event -> _isDirty = true);
		// Width and height start disabled unless index 9 was selected by the logic above.
		_textWidth.setDisable(_comboSize.getSelectionModel().getSelectedIndex() != 9);
		_textWidth.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Width"), 0, 6);
		gridPane.add(_textWidth, 1, 6);

		_textHeight.setText(Double.toString(_marker.getHeight()));
		_textHeight.setOnKeyTyped(event -> _isDirty = true);
		_textHeight.setDisable(_comboSize.getSelectionModel().getSelectedIndex() != 9);
		_textHeight.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Height"), 0, 7);
		gridPane.add(_textHeight, 1, 7);

		_textRotation = JFXLAF.TxtField.normal();
		// Shown with Double.toString; produceMarker parses it back as a double.
		_textRotation.setText(Double.toString(_marker.getRotation()));
		_textRotation.setOnKeyTyped(event -> _isDirty = true);
		_textRotation.setDisable(false);
		_textRotation.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Rotation"), 0, 8);
		gridPane.add(_textRotation, 1, 8);

		final MapMarker.Style[] styles = MapMarker.Style.values();
		_comboStyle = JFXLAF.Combo.defaultStyle();
		_comboStyle.getItems().addAll((Object[]) styles);
		{
			int style = _marker.getStyle();
			// Selects the entry whose id equals the stored style; with no match, the combo starts
			// empty.
			for (int i = styles.length; i-- > 0;) {
				if (styles[i].id == style) {
					_comboStyle.getSelectionModel().select(i);
					break;
				}
			}
		}
		_comboStyle.setOnAction(event -> {
			_isDirty = true;
			// Re-evaluates whether the icon preview is enabled after each style change.
			updateWidgets();
		});
		_comboStyle.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Style"), 0, 9);
		gridPane.add(_comboStyle, 1, 9);

		buildImageView();
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Icon"), 0, 10);
		gridPane.add(imageView, 1, 10);

		_comboLayer = JFXLAF.Combo.defaultStyle();
		_comboLayer.getItems().addAll(new LayerWrapper(MapMarker.Layer.Above),
				new LayerWrapper(MapMarker.Layer.Below), new LayerWrapper(MapMarker.Layer.Mask));
		// A fresh wrapper is passed in, so this selection works only through LayerWrapper.equals,
		// which compares the wrapped layers.
		_comboLayer.getSelectionModel().select((new LayerWrapper(_marker.getLayer())));
		_comboLayer.setOnAction(event -> _isDirty = true);
		_comboLayer.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Layer"), 0, 11);
		gridPane.add(_comboLayer, 1, 11);
		
		// If building either picker throws, its row is left out and its field stays null;
		// produceMarker checks for that before committing.
		try {
			_ownerWrap = new MarkerOwnerWrap();
			gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Owner"), 0, 12);
			gridPane.add(_ownerWrap.peekNode(), 1, 12);
			
			// The owner wrap is built first because the tether wrap's pokeMob reads _ownerWrap
			// once initialization is over.
			_tetherWrap = new MarkerTetherWrap();
			gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Tether"), 0, 13);
			gridPane.add(_tetherWrap.peekNode(), 1, 13);
		}catch(Exception e) {
			
		}

		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Visibility"), 0, 14);
		gridPane.add(buildContent_Visibility(_marker), 1, 14);

		// Both label views are seeded from the marker's labels; produceMarker merges edits back
		// with commit.
		_labelTop = new CreatureLabel.CreatureLabelViewFX(true);
		_labelBottom = new CreatureLabel.CreatureLabelViewFX(true);
		_labelTop.refresh(_marker.getTopLabel());
		_labelBottom.refresh(_marker.getBottomLabel());

		_labelTop.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Top Label"), 0, 15);
		gridPane.add(_labelTop, 1, 15);
		
		_labelBottom.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Bottom Label"), 0, 16);
		gridPane.add(_labelBottom, 1, 16);

		gridPane.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

		return gridPane;
	}

	private void buildImageView() {
		// A 30x30 preview; clicking it opens the icon chooser.
		imageView = new ImageView();
		imageView.setFitHeight(30.0);
		imageView.setFitWidth(30.0);
		imageView.setOnMouseClicked((MouseEvent event) -> {
			// The chooser dialog runs on the Swing thread. A confirmed choice updates both the
			// stored icon id and the preview, back on the JavaFX thread.
			if (imageChooserOpened) {

			}
			SwingSafe.runSafe(() -> {
				Optional<Short> result = choseImage();
				result.ifPresent((Short id) -> JFXThread.runSafe(() -> {
					imageId = id;
					imageView.setImage(_imgProvider.getImageFX("MARKERS", id));
				}));
			});
		});

		// The preview and imageId both start from the marker's stored icon in the "MARKERS"
		// category, so pressing OK without choosing keeps the same icon.
		Image image = _imgProvider.getImageFX("MARKERS", _marker.getIconId());
		imageId = _marker.getIconId();

		imageView.setImage(image);
	}

	private void updateWidgets() {
		// Compares the selected list index with ICON's id, so the preview is enabled only when the
		// two coincide.
		boolean isIcon = _comboStyle.getSelectionModel().getSelectedIndex() == MapMarker.Style.ICON.id;
		imageView.setDisable(!isIcon);
	}

	/**
	 * Index 0 means visible and index 1 invisible; produceMarker maps index 0 back to true.
	 */
	private Node buildContent_Visibility(final MapMarker marker) {
		_comboVisible = JFXLAF.Combo.defaultStyle();
		_comboVisible.getItems().addAll(new String[] { "Marker is visible", "Marker is invisible" });
		_comboVisible.getSelectionModel().select((marker.isVisible()) ? 0 : 1);
		return _comboVisible;
	}

	/**
	 * Writes into _marker in place and returns that same object. A blank name throws
	 * UserVisibleException before anything changes. A parse error in width, height or rotation
	 * throws NumberFormatException after the earlier fields have already been written.
	 */
	private MapMarker produceMarker() throws UserVisibleException {
		MapMarker marker = _marker;

		String name = _textName.getText();
		if (name == null || name.isEmpty()) {
			_textName.requestFocus();
			throw new UserVisibleException("Enter a name and try again.");
		}

		marker.setName(name.trim());

		String type = _textType.getText();
		if (type == null)
			type = "";
		else
			type = type.trim();
		marker.setType(type);
		
		// Markup the HTML editor leaves when emptied, matched ignoring case, is stored as an empty
		// description.
		if(_description.getCode().equalsIgnoreCase("<p><br></p>") || _description.getCode().equalsIgnoreCase("<p></p>")) {
			marker.assignDescription("");
		}else {
			marker.assignDescription(_description.getCode());
		}

		marker.setColor(JFXColor.convertToAWT(colorPicker.getValue()));

		marker.setVisible(_comboVisible.getSelectionModel().getSelectedIndex() == 0);

		// Trimmed before parsing, so " 12.5 " becomes 12.5f.
		marker.setWidth(Float.parseFloat(_textWidth.getText().trim()));
		marker.setHeight(Float.parseFloat(_textHeight.getText().trim()));
		// CUSTOM stores radius 0. Any other size keeps the radius from its enum entry, together
		// with the width and height typed in the fields; with no size picked the radius stays.
		if ((MapMarker.Size) _comboSize.getSelectionModel().getSelectedItem() != MapMarker.Size.CUSTOM) {
			marker.setCustomSize(false);
			if (null != _comboSize.getSelectionModel().getSelectedItem())
				marker.setRadius(((MapMarker.Size) _comboSize.getSelectionModel().getSelectedItem()).radius);
		} else {
			marker.setCustomSize(true);
			marker.setRadius(0f);
		}
		// Parsed as a double, then narrowed to float.
		marker.setRotation((float) Double.parseDouble(_textRotation.getText().trim()));

		// Stores the selected list index as the style, or -1 when nothing is selected.
		marker.setStyle(_comboStyle.getSelectionModel().getSelectedIndex());
		
		marker.setIconId(imageId);
		
		marker.setX(_marker.getX());
		marker.setY(_marker.getY());

		marker.setLayer((_comboLayer.getSelectionModel().getSelectedItem()._layer));

		// Each label view merges its edits into the marker's current label and returns the value
		// to store.
		marker.setTopLabel(_labelTop.commit(marker.getTopLabel()));
		marker.setBottomLabel(_labelBottom.commit(marker.getBottomLabel()));

		marker.setLinks(_hyperlinkTable.peekUnfilteredItems());

		// Owner and tether links are committed after all field values are written to the marker,
		// each only when its wrap could be built.
		if (null != _ownerWrap)
			_ownerWrap.commit();
		if (null != _tetherWrap)
			_tetherWrap.commit();
		
		return marker;
	}

	/**
	 * Picker for the object the marker is tethered to; its starting target comes from the
	 * tetheredMarker filter.
	 */
	public class MarkerTetherWrap extends MarkerWrap {

		public MarkerTetherWrap() {
			super();
		}

		@Override
		protected MobFilter peekInitialFilter() {
			return MobFilter.tetheredMarker(_marker);
		}

		@Override
		public void pokeMob(GenericMapObject mob) {
			super.pokeMob(mob);
			
			// After initialization, picking a tether while no owner is set also makes that object
			// the owner. For example, tethering to object A with "No Owner" shown sets A as owner.
			if(!isInitializing() && !_ownerWrap.hasMob())
				_ownerWrap.pokeMob(mob);
		}
		
		@Override
		void commit() {
			Optional<GenericMapObject> optMob = this.peekMob();
			if (optMob.isPresent()) {
				GenericMapObject target = optMob.get();
				if (_originalTarget.isPresent()) {
					GenericMapObject originalTarget = _originalTarget.get();
					// On a change of tether target, the marker is detached from the old target
					// before it is added to the new one, and its tethered UIN follows.
					if (originalTarget != target) {
						originalTarget.removeTetherTo(_marker);
						originalTarget.getTethers().remove(_marker);
						target.getTethers().add(_marker);
						_marker.setTetheredUIN(target.getUIN());
					}
				} else {
					target.getTethers().add(_marker);
					_marker.setTetheredUIN(target.getUIN());
				}
				target.notifyMobMoved();
			} else if (this._originalTarget != null) {
				// null out the marker's tether and the creature's tether
				try {
					GenericMapObject originalTarget = this._originalTarget.get();
					System.out.println("removing marker tether for: " + originalTarget.getName());
					originalTarget.removeTetherTo(_marker);
					originalTarget.getTethers().remove(_marker);
					_marker.setTetheredUIN(null);
				}catch(NoSuchElementException e) {
					// _originalTarget is never null, so this block is also entered when it is empty.
				}
			}
		}

		@Override
		protected String peekEmptyText() {
			return "No Tether";
		}
	}

	/**
	 * Picker for the object whose marker collection holds this marker; its starting target comes
	 * from the ownedMarker filter.
	 */
	public class MarkerOwnerWrap extends MarkerWrap {

		public MarkerOwnerWrap() {
			super();
		}

		@Override
		protected MobFilter peekInitialFilter() {
			return MobFilter.ownedMarker(_marker);
		}

		@Override
		void commit() {
			Optional<GenericMapObject> optMob = this.peekMob();
			if (optMob.isPresent()) {
				GenericMapObject target = optMob.get();
				if (_originalTarget.isPresent()) {
					GenericMapObject originalTarget = _originalTarget.get();
					if (originalTarget != target) {
						originalTarget.getMarkers().remove(_marker);
						target.getMarkers().add(_marker);
					}
				} else
					target.getMarkers().add(_marker);
				target.notifyMobMoved();
			} else
				_originalTarget.ifPresent(target -> target.getMarkers().remove(_marker));
		}

		@Override
		protected String peekEmptyText() {
			return "No Owner";
		}
	}

	/**
	 * Base for the two pickers. The constructor looks up the current target once, records it in
	 * _originalTarget and shows it while _initializing is true, so subclass pokeMob overrides can
	 * skip side effects during setup.
	 */
	private abstract class MarkerWrap extends MobTargetWrap{
		protected Optional<GenericMapObject> _originalTarget = Optional.empty();
		private boolean _initializing = true;
		
		
		public MarkerWrap() {
			// Passes the enclosing modal to the base picker.
			super(MapMarkerEditorModal.this);

			Optional<GenericMapObject> optInit = peekInitialTarget();
			optInit.ifPresent(mob -> {
				this._originalTarget = Optional.of(mob);
				pokeMob(mob);
			});
			
			// From here on, every pokeMob call comes from a user choice.
			_initializing = false;
			
		}

		protected final boolean isInitializing() {
			return _initializing;
		}

		protected abstract MobFilter peekInitialFilter();

		@Override
		protected final List<GenericMapObject> peekPotentialTargets() {
			return new ArrayList<GenericMapObject>(
					accessApp().accessMapView().accessMap().peekMobs(MobFilter.NONE));
		}

		private Optional<GenericMapObject> peekInitialTarget() {
			// Only a DM app runs the global lookup; in any other app both pickers start empty and
			// _originalTarget stays empty.
			if (accessApp() instanceof DM) {
				return MapMarkerEditorModal.applyFilterGlobally(peekInitialFilter(), (DM) accessApp());
			} else {
				return Optional.empty();
			}
		}

		abstract void commit();

		@Override
		protected final JComponent peekAnchor() {
			return _parent.getView();
		}

		@Override
		protected final ImageProvider peekImgProvider() {
			return _imgProvider;
		}
	}

	

	@Override
	public void pokeContent(final Node node) {
		_root.setCenter(node);
	}

	@Override
	public void revertContent() {
		_root.setCenter(okCancelPanel);
	}

	private void customSizeChanegd() {
		_textWidth.setDisable(!_checkSize.isSelected());
		_textHeight.setDisable(!_checkSize.isSelected());
		_comboSize.setDisable(_checkSize.isSelected());
	}

	/**
	 * Returns the selected id unless the dialog was cancelled; a confirmed choice also marks the
	 * form dirty.
	 */
	private Optional<Short> choseImage() {
		CategoryEntityChooserView view = buildChooserView();
		view.showDialog(_parent.getView());
		if (!view.isCancelled()) {
			_isDirty = true;
			return Optional.of(view.getSelectedID());
		}
		return Optional.empty();
	}

	private CategoryEntityChooserView buildChooserView() {
		final String category = "MARKERS";

		Collection<RESEntity> entities = null;
		try {
			// If the listing fails, the error is logged and an empty list is used, so the chooser
			// still opens, just with no entries.
			entities = _parent.accessApp().accessRES().getListing(category);
		} catch (IOException ioe) {
			String msg = "Failed to get entity listing";
			LoggingManager.warn(MapMarkerEditorModal.class, msg, ioe);
			entities = new ArrayList<RESEntity>();
		}

		CategoryEntityChooserView view;

		// A DM app gets the base chooser; any other app gets the _PC subclass.
		if (_parent.accessApp() instanceof DM)
			view = new CategoryEntityChooserView(_parent.accessApp(), category, entities, null);
		else
			view = new CategoryEntityChooser_PC(_parent.accessApp(), category, entities, null);

		return view;
	}

	/**
	 * Holds a layer for the Layer combo. Mask reads "Paint Below Fog of War"; any other layer
	 * reads "Paint " + layer + " Creatures".
	 */
	private static class LayerWrapper {
		private final MapMarker.Layer _layer;

		LayerWrapper(MapMarker.Layer layer) {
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

}
