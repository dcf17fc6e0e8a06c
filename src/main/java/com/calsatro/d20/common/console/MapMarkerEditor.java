/*
 * Builds a modal JavaFX form that creates or edits one map marker, with tabs for properties, a
 * rich-text description and hyperlinks, all inside an OK/Cancel panel. The constructor either
 * builds a fresh marker at a given point or adopts an existing one. buildNode then assembles the
 * controls, and each control marks the form dirty when it changes. On OK, produceMarker copies the
 * control values into the marker, the owner and tether wraps relink it to map objects, and the app
 * is asked on the Swing side to save it. Cancel asks for confirmation only after a change, and the
 * last saved color is remembered for the next new marker.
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

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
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
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;

import javax.swing.JComponent;

/**
 * Through RevertableContent, pokeContent lets another node replace the form in the root's center,
 * and revertContent puts the OK/Cancel panel back.
 */
final class MapMarkerEditor extends D20SimpleNodeWrap implements RevertableContent {
	/**
	 * Shared by every editor. It starts as red, is overwritten by produceMarker with each saved
	 * color, and gives new markers their color in buildNewMarker.
	 */
	private static Color _colorMemory;

	static {
		_colorMemory = Color.RED;
	}

	/**
	 * The console that opened this editor. It supplies the app, the Swing view used as the owner
	 * of dialogs, the selection memory and hideModal.
	 */
	private final Console_MapMarker_Abstract<?> _parent;

	/**
	 * For a create this is the fresh marker from buildNewMarker. produceMarker writes into this
	 * same object and returns it, so edits change it in place.
	 */
	private final MapMarker _marker;
	/**
	 * When null, the type can be edited. When non-null, buildNode passes true to buildContent,
	 * which makes the type field read-only; it is also the starting type of a new marker.
	 */
	private final String fixedType;
	private CreatureLabel.CreatureLabelViewFX _labelTop;
	private CreatureLabel.CreatureLabelViewFX _labelBottom;
	/**
	 * Only ever set to true, by the control listeners and by choseImage. cancelLogic reads it to
	 * decide whether to ask first.
	 */
	private boolean _isDirty = false;
	
	MapMarkerEditor(
			Console_MapMarker_Abstract<?> parent, MapMarker marker, String fixedType, Point2D.Float at) {
		// Exactly one of marker and at must be null. For example, marker null with at (5,7)
		// creates a marker at that point, while two nulls or two non-nulls make the XOR false and
		// throw.
		if(!(null == marker ^ null == at))
			throw new IllegalStateException("for marker and at one of them must be non null only");
			
		if(null == marker) {
			_isCreate = true;
			// The new marker gets its type, the remembered color and a placeholder description,
			// then the position from at.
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
		
		// This tests the marker parameter, not _marker. A new marker therefore opens with an empty
		// description panel, and on OK the panel's content replaces the "No description"
		// placeholder.
		if(marker!=null && marker.getDescription() != null) {
			_description = new SummernoteBrowserPanel(accessApp().getJettyPort(), marker.getDescription());
		}else {
			_description = new SummernoteBrowserPanel(accessApp().getJettyPort(), "");
		}
	}

	protected static Color accessColorMemory() {
		return _colorMemory;
	}

	private static MapMarker buildNewMarker(String fixedType) {
		MapMarker marker = new MapMarker();
		marker.setType(fixedType);
		marker.setColor(accessColorMemory());
		marker.assignDescription("No description");
		return marker;
	}

	// Runs the search on the FX thread and waits; the result is handed back through a static field.
	public static Optional<GenericMapObject> applyFilterGlobally(MobFilter filter, DM dm){
		// runSafeWait blocks the caller until the search ends. A later match overwrites an earlier
		// one, so a creature in limbo beats a map object, and of several open maps with exactly
		// one match each, the last one iterated wins. A map whose filter yields zero or several
		// mobs leaves the current result as it is.
		JFXThread.runSafeWait(()->{
			Optional<GenericMapObject> retv = Optional.empty();

			for(DMMapModel map:dm.accessMaps().accessOpenMaps()) {
				Collection<GenericMapObject> mobs = map.peekMobs(filter);
				if(mobs.size()==1)
					retv = Optional.of(mobs.iterator().next());
			}

			for(AbstractCreatureInPlay creature:dm.accessGameNative().getAllCreatures()) {
				if(creature.inLimbo())
					if(filter.apply(creature))
						retv = Optional.of(creature);
			}

			out = retv;
		});

		return out;
	}
	/**
	 * Written by each run of the search lambda and read right after runSafeWait returns. Every
	 * call shares this one slot.
	 */
	private static Optional<GenericMapObject> out = Optional.empty();


	@Override
	protected Node buildNode() {						
		// Passes true to buildContent only when a fixed type was given, which makes the type field
		// read-only.
		okCancelPanel = new FXOkCancelPanel(buildContent(null!=fixedType));
		okCancelPanel.setOnOkAction(event->okLogic());
		okCancelPanel.setOnCancelAction(event->cancelLogic());
		okCancelPanel.getStyleClass().add("grid-pane-default-padding");

		_root = new BorderPane();

		// This must follow the creation of _root, because revertContent sets the OK/Cancel panel
		// as the root's center.
		revertContent();

		return _root;
	}

	/**
	 * Runs from the OK button. Any exception from produceMarker, such as an empty name or an
	 * unparsable number, is caught below and shown, and the modal stays open.
	 */
	private void okLogic() {
		try{
			MapMarker marker = produceMarker();
			if(_isCreate){
				// Records the new marker's key before the save so the console can select it
				// afterwards.
				_parent.setSelectionMemory(marker.buildKey());
				SwingSafe.runSafe(()->{
					try {
						accessApp().modifyMapMarker(null, marker);
					} catch (UserVisibleException e1) {
						D20LF.Dlg.showError(_parent.getView(), "Failed to apply");
					}
				});
			}
			else {
				_parent.setSelectionMemory(marker.buildKey());
				SwingSafe.runSafe(() -> {
					try {
						// _marker and marker are the same object, so both keys here come from the
						// already updated marker.
						accessApp().modifyMapMarker(_marker.buildKey(), marker);
					} catch (UserVisibleException uve) {
						// When the update is refused, the user may choose to save it as a new
						// marker, which also gets selected.
						if (D20LF.Dlg.showConfirmation(_parent.getView(), "This Marker is no longer valid to be updated.  Create it instead?")) {
							_parent.setSelectionMemory(marker.buildKey());
							try {
								accessApp().modifyMapMarker(null, marker);
							} catch (UserVisibleException e) {
								D20LF.Dlg.showError(_parent.getView(), "Failed to apply");
							}
						}
					}
				});
			}

			// The close is scheduled whether or not the save task fails later. Save failures
			// appear in their own dialogs.
			SwingSafe.runSafe(()->{
				_parent.hideModal();
				_description.deactivate();
			});
		}catch(Exception e){
			JFXDialog.error(peekNode(),"Failed to apply",e);
		}		
	}

	private void cancelLogic() {
		// Without changes the modal closes at once; otherwise the user must confirm losing them.
		String msg = (_isCreate)?"Discard this Marker?":"Any changes to this Marker will be lost. Continue?";
		// Prompts only when _isDirty is set: typing in text fields, the color, custom size,
		// size, style, layer and visibility controls, link edits, or an icon pick.
		if (!_isDirty || JFXDialog.confirm(peekNode(), msg)) {
			SwingSafe.runSafe(()->{
				_parent.hideModal();
				_description.deactivate();
			});
		}	
	}

	private AbstractApp<?> accessApp() {
		return _parent.accessApp();
	}

	/**
	 * Lays out the form as three tabs (Properties, Description, Links) under a header reading
	 * "Create Marker" or "Edit Marker".
	 */
	public Node buildContent(boolean fixType) {
		BorderPane borderPane = JFXLAF.Pn.borderPane();
		ScrollPane sp = JFXLAF.Pn.scrollPane();
		TabPane tabs = JFXLAF.Tabs.defaultStyle();

		String titlePrefix = (_isCreate)?"Create":"Edit";
		borderPane.setTop(JFXLAF.Lbl.Sty.sectionHeader(titlePrefix+" Marker"));

		
		//Build Main tab
		final Tab main = new Tab();
		main.setText("Properties");
		
		final Node center = buildContent_Center(fixType);
		sp.setContent(center);
		sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
		sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
		main.setContent(sp);
		
		((GridPane)center).minWidthProperty()
		.bind(Bindings.createDoubleBinding(
				()->sp.getViewportBounds().getWidth(),
				sp.viewportBoundsProperty()
				));
		tabs.getTabs().add(main);
		
		
		//Build Description tab
		final Tab desc = new Tab();
		desc.setText("Description");
		desc.setContent(_description.buildNode());
		tabs.getTabs().add(desc);

		//Build Links tab
		final Tab links = new Tab();
		links.setText("Links");
		links.setContent(buildBottom());
		tabs.getTabs().add(links);
		
		borderPane.setCenter(tabs);
		return borderPane;
	}

	private SummernoteBrowserPanel _description;

	public Node buildBottom() {
		// Shows the marker's current links. Any change marks the form dirty, and produceMarker
		// later reads the table's unfiltered items back into the marker.
		_hyperlinkTable = new HyperlinkTableWrap(accessApp(),_marker.getLinks());
		_hyperlinkTable.addListener((o)->_isDirty=true);
		return _hyperlinkTable.peekNode();
	}

	/**
	 * Builds the property grid with labels in column 0 and editors in column 1. Grid row 3 is left
	 * unused.
	 */
	private Node buildContent_Center(boolean fixType) {

		GridPane gridPane = new GridPane();

		gridPane.getStyleClass().add("pane-default-color");

		_textName = JFXLAF.TxtField.defaultStyle();
		_textName.setText(_marker.getName());
		_textName.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Name"), 0, 0);
		gridPane.add(_textName, 1, 0);
		_textName.setOnKeyTyped((event)->_isDirty=true);

		_textType = JFXLAF.TxtField.defaultStyle();
		_textType.setText(_marker.getType());
		// With a fixed type the text is shown but can't be edited.
		if(fixType)_textType.setEditable(false);
		_textType.setOnKeyTyped((event)->_isDirty=true);
		_textType.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Type"), 0, 1);
		gridPane.add(_textType, 1, 1);

		colorPicker = new ColorPicker(JFXColor.convertFromAWT(_marker.getColor()));
		colorPicker.setOnAction((event)->_isDirty=true);
		colorPicker.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Color"), 0, 2);
		gridPane.add(colorPicker, 1, 2);

		_checkSize = JFXLAF.Check.labeled("Custom Size");
		_checkSize.setSelected(_marker.getCustomSize());
		// Toggling custom size marks the form dirty and swaps which size controls are enabled.
		_checkSize.setOnAction((event)->{_isDirty=true;customSizeChanegd();});
		_checkSize.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Size"), 0, 4);
		gridPane.add(_checkSize, 1, 4);

		_textWidth = JFXLAF.TxtField.normal();
		_textWidth.setText(Double.toString(_marker.getWidth()));
		_textWidth.setOnKeyTyped((event)->_isDirty=true);
		// Width and height are editable only with custom size on, and the size combo only with it
		// off. customSizeChanegd keeps this in step when the box is toggled.
		_textWidth.setDisable(!_checkSize.isSelected());
		_textWidth.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Width"), 0, 5);
		gridPane.add(_textWidth, 1, 5);

		_textHeight = JFXLAF.TxtField.normal();
		_textHeight.setText(Double.toString(_marker.getHeight()));
		_textHeight.setOnKeyTyped((event)->_isDirty=true);
		_textHeight.setDisable(!_checkSize.isSelected());
		_textHeight.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Height"), 0, 6);
		gridPane.add(_textHeight, 1, 6);

		MapMarker.Size[] sizes = MapMarker.Size.values();
		_comboSize = JFXLAF.Combo.defaultStyle();
		_comboSize.getItems().addAll(sizes);
		_comboSize.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		{
			float radius = _marker.getRadius();
			// Float radius must equal a Size radius exactly; if none matches, nothing is selected
			// and produceMarker keeps the marker's radius until a size is picked.
			for (int sizeIndex = sizes.length; sizeIndex-- > 0; ) {
				if (sizes[sizeIndex].radius == radius) {
					_comboSize.getSelectionModel().select(sizeIndex);
					break;
				}
			}
		}
		_comboSize.setOnAction((event)->_isDirty=true);
		_comboSize.setDisable(_checkSize.isSelected());
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Size"), 0, 7);
		gridPane.add(_comboSize, 1, 7);

		_textRotation = JFXLAF.TxtField.normal();
		_textRotation.setText(Double.toString(_marker.getRotation()));
		_textRotation.setOnKeyTyped((event)->_isDirty=true);
		_textRotation.setDisable(false);
		_textRotation.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Rotation"), 0, 8);
		gridPane.add(_textRotation, 1, 8);

		MapMarker.Style[] styles = MapMarker.Style.values();
		_comboStyle = JFXLAF.Combo.defaultStyle();
		_comboStyle.getItems().addAll(styles);
		{
			int style = _marker.getStyle();
			// Selects the style whose id equals the stored style. produceMarker stores the
			// selected index, not the id, and updateWidgets compares that index with ICON's id.
			for (int styleIndex = styles.length; styleIndex-- > 0; ) {
				if (styles[styleIndex].id == style) {
					_comboStyle.getSelectionModel().select(styleIndex);
					break;
				}
			}
		}
		// A style change sets whether the icon can be picked. This runs only on change, so at
		// build time the icon starts enabled.
		_comboStyle.setOnAction((event)->{_isDirty=true;updateWidgets();});
		_comboStyle.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Style"), 0, 9);
		gridPane.add(_comboStyle, 1, 9);
		{
			buildImageView();
			gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Icon"), 0, 10);
			gridPane.add(imageView, 1, 10);
		}

		_comboLayer = JFXLAF.Combo.defaultStyle();
		_comboLayer.getItems().addAll(
				new LayerWrapper(MapMarker.Layer.Above),
				new LayerWrapper(MapMarker.Layer.Below),
				new LayerWrapper(MapMarker.Layer.Mask));
		// Selection works through LayerWrapper.equals, which compares layers, so a fresh wrapper
		// matches the list item holding the same layer.
		_comboLayer.getSelectionModel().select(new LayerWrapper(_marker.getLayer()));
		_comboLayer.setOnAction((event)->_isDirty=true);
		_comboLayer.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Layer"), 0, 11);
		gridPane.add(_comboLayer, 1, 11);

		// The owner wrap is built before the tether wrap, whose pokeMob fills an empty owner once
		// initialization is over.
		_ownerWrap = new MarkerOwnerWrap();
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Owner"), 0, 12);
		gridPane.add(_ownerWrap.peekNode(), 1, 12);

		_tetherWrap = new MarkerTetherWrap();
		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Tether"), 0, 13);
		gridPane.add(_tetherWrap.peekNode(), 1, 13);

		gridPane.add(JFXLAF.Lbl.Sty.sectionHeader("Visibility"), 0, 14);
		gridPane.add(buildContent_Visibility(_marker), 1, 14);

		// Both label views start from the marker's labels and hand their edits back through commit
		// in produceMarker.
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

	/**
	 * A 30x30 icon preview. Clicking it opens the marker icon chooser on the Swing side, and a
	 * chosen id is applied back on the FX thread, updating both imageId and the preview.
	 */
	private void buildImageView() {
		imageView = new ImageView();
		imageView.setFitHeight(30D);
		imageView.setFitWidth(30D);
		imageView.setOnMouseClicked((event)-> {
			if(imageChooserOpened){

			}
			SwingSafe.runSafe(() -> {
				final Optional<Short> result = choseImage();
				result.ifPresent((id)->{
					JFXThread.runSafeWait(() -> {
						imageId = (short) id;
						imageView.setImage(_imgProvider.getImageFX("MARKERS", imageId));
					});
				});
			});
		});

		Image image = _imgProvider.getImageFX("MARKERS", _marker.getIconId());
		// imageId starts at the marker's icon, so pressing OK without picking keeps it.
		imageId = _marker.getIconId();

		imageView.setImage(image);
	}

	private void updateWidgets() {
		// Compares the style combo's selected index with ICON's id.
		final boolean isIcon = _comboStyle.getSelectionModel().getSelectedIndex()==MapMarker.Style.ICON.id;
		imageView.setDisable(!isIcon);
	}

	private Node buildContent_Visibility(MapMarker marker) {
		_comboVisible = JFXLAF.Combo.defaultStyle();
		_comboVisible.getItems().addAll("Marker is visible", "Marker is invisible");
		// Index 0 means visible and index 1 invisible; produceMarker maps index 0 back to true.
		_comboVisible.getSelectionModel().select(marker.isVisible() ? 0 : 1);
		_comboVisible.setOnAction((event)->_isDirty=true);
		return _comboVisible;
	}

	/**
	 * Fields are written straight into _marker, which is returned. Numbers are parsed and the name
	 * is checked before any field is written, so invalid input changes nothing.
	 */
	private MapMarker produceMarker() throws UserVisibleException {
		MapMarker marker = _marker;

		// Text such as "1.5" parses, while "" or "abc" throws NumberFormatException, which
		// okLogic's catch-all shows as "Failed to apply".
		final float width = Float.parseFloat(_textWidth.getText().trim());
		final float height = Float.parseFloat(_textHeight.getText().trim());
		// Rotation is parsed as a double and narrowed to float.
		final float rotation = (float) Double.parseDouble(_textRotation.getText().trim());

		String name = _textName.getText();
		// A name of only spaces fails this check; a valid name is stored trimmed.
		if (null != name && !name.trim().isEmpty()) {
			marker.setName(name.trim());
		}
		else {
			_textName.requestFocus();
			throw new UserVisibleException("Enter a name and try again.");
		}

		String type = _textType.getText();
		if (null == type)
			type = "";
		else
			type = type.trim();
		marker.setType(type);
		
		final String code = _description.getCode();
		marker.assignDescription(code);

		marker.setColor(JFXColor.convertToAWT(colorPicker.getValue()));
		// Remembers this color so the next new marker starts with it.
		_colorMemory = marker.getColor();

		marker.setVisible(_comboVisible.getSelectionModel().getSelectedIndex() == 0);

		marker.setCustomSize(_checkSize.isSelected());
		marker.setWidth(width);
		marker.setHeight(height);
		final MapMarker.Size size = (MapMarker.Size) _comboSize.getSelectionModel().getSelectedItem();
		if (null != size)
			marker.setRadius(size.radius);
		marker.setRotation(rotation);
		// Stores the selected index of the style combo as the style value.
		marker.setStyle(_comboStyle.getSelectionModel().getSelectedIndex());
		marker.setIconId(imageId);

		marker.setX(_marker.getX());
		marker.setY(_marker.getY());

		marker.setLayer(_comboLayer.getSelectionModel().getSelectedItem()._layer);
		marker.setTopLabel(_labelTop.commit(marker.getTopLabel()));
		marker.setBottomLabel(_labelBottom.commit(marker.getBottomLabel()));
		marker.setLinks(_hyperlinkTable.peekUnfilteredItems());

		// Owner and tether links are rewritten last, so they change only once the name check and
		// number parsing have passed.
		_ownerWrap.commit();
		_tetherWrap.commit();

		return marker;
	}

	@Override
	public void pokeContent(Node node) {
		_root.setCenter(node);
	}

	@Override
	public void revertContent() {
		_root.setCenter(okCancelPanel);
	}

	/**
	 * Called when the custom size box is toggled. It enables width and height only while the box
	 * is checked, and the size combo only while it is not.
	 */
	private void customSizeChanegd() {
		_textWidth.setDisable(!_checkSize.isSelected());
		_textHeight.setDisable(!_checkSize.isSelected());
		_comboSize.setDisable(_checkSize.isSelected());
	}

	/**
	 * The tether target starts as whatever object the tetheredMarker filter finds for this marker.
	 */
	public class MarkerTetherWrap extends MarkerWrap{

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
			// After construction, picking a tether also sets the owner when none is set. During
			// the initial lookup this is skipped, so the owner is left to its own search.
			if(!isInitializing()) {
				if(!_ownerWrap.hasMob())
					_ownerWrap.pokeMob(mob);
			}

		}

		@Override
		void commit() {
			final Optional<GenericMapObject> optMob = peekMob();
			if(optMob.isPresent()){
				GenericMapObject target = optMob.get();
				if(_originalTarget.isPresent()){
					GenericMapObject originalTarget = _originalTarget.get();
					if(originalTarget != target){
						originalTarget.removeTetherTo(_marker);
						target.getTethers().add(_marker);
					}
				}
				else{
					target.getTethers().add(_marker);
				}
			}
			else{
				_originalTarget.ifPresent((target)->target.removeTetherTo(_marker));
			}

		}

		@Override
		protected String peekEmptyText() {
			return "No Tether";
		}
	}

	public class MarkerOwnerWrap extends MarkerWrap {

		public MarkerOwnerWrap() {
			super();
		}

		@Override
		protected MobFilter peekInitialFilter() {
			return MobFilter.ownedMarker(_marker);
		}

		@Override
		void commit(){
			final Optional<GenericMapObject> optMob = peekMob();
			if(optMob.isPresent()){
				GenericMapObject target = optMob.get();
				if(_originalTarget.isPresent()){
					GenericMapObject originalTarget = _originalTarget.get();
					if(originalTarget != target){
						originalTarget.getMarkers().remove(_marker);
						target.getMarkers().add(_marker);
					}
				}
				else{
					target.getMarkers().add(_marker);
				}
			}
			else{
				_originalTarget.ifPresent((target)->target.getMarkers().remove(_marker));
			}
		}

		@Override
		protected String peekEmptyText() {
			return "No Owner";
		}
	}
	

	/**
	 * Shared base for the owner and tether pickers. The constructor looks up the current target,
	 * keeps it in _originalTarget as the baseline for commit, and pokes it while _initializing is
	 * still true.
	 */
	private abstract class MarkerWrap extends MobTargetWrap {

		protected Optional<GenericMapObject> _originalTarget = Optional.empty();
		private boolean _initializing = true;

		public MarkerWrap() {
			super(MapMarkerEditor.this);

			peekInitialTarget().ifPresent((mob)->{
				_originalTarget = Optional.of(mob);
				pokeMob(mob);
			});
			_initializing = false;
		}

		protected final boolean isInitializing(){
			return _initializing;
		}

		protected abstract MobFilter peekInitialFilter();
		
		@Override
		protected final List<GenericMapObject> peekPotentialTargets() {
			// Candidates are the mobs of the map now shown in the app's map view, copied into a
			// new list.
			List<GenericMapObject> targets = new ArrayList<>(accessApp().accessMapView().accessMap().peekMobs(MobFilter.NONE));

			return targets;
		}
		private Optional<GenericMapObject> peekInitialTarget() {
			// Only a DM app runs the global lookup. Other apps start with no target, so commit
			// treats them as having no original.
			if(accessApp() instanceof DM){
				return MapMarkerEditor.applyFilterGlobally(peekInitialFilter(), (DM) accessApp());
			}
			return Optional.empty();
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

	/**
	 * Gives each layer a readable combo label, for example Above becomes "Paint Above Creatures"
	 * and Mask becomes "Paint Below Fog of War".
	 */
	private static class LayerWrapper {
		private final MapMarker.Layer _layer;

		LayerWrapper(MapMarker.Layer layer) {
			_layer = layer;
		}

		public String toString() {
			if(_layer == MapMarker.Layer.Mask)
				return "Paint Below Fog of War";

			return "Paint " + _layer + " Creatures";
		}

		public boolean equals(Object other){
			if(other instanceof LayerWrapper){
				final LayerWrapper wrapper = (LayerWrapper) other;
				return _layer.equals(wrapper._layer);
			}
			return false;
		}
	}
	
	/**
	 * The constructor overwrites this initializer. The field decides the title, the cancel
	 * message, and whether okLogic creates or updates.
	 */
	private boolean _isCreate = false;

	private BorderPane _root;

	private TextField _textName;
	private TextField _textType;
	private ColorPicker colorPicker;
	private CheckBox _checkSize;
	private TextField _textWidth;
	private TextField _textHeight;
	private TextField _textRotation;
	private ComboBox _comboSize;
	private ComboBox _comboStyle;
	private ComboBox<LayerWrapper> _comboLayer;
	private ComboBox _comboVisible;
	private FXOkCancelPanel okCancelPanel;

	private MarkerOwnerWrap _ownerWrap;

	private MarkerTetherWrap _tetherWrap;

	private HyperlinkTableWrap _hyperlinkTable;

	private ImageView imageView;

	private final ImageProvider _imgProvider;
	private short imageId;
	private boolean imageChooserOpened;

	/**
	 * If the listing can't be read, the failure is logged and an empty list is used so the chooser
	 * still opens. A DM app gets the base view and any other app the _PC subclass.
	 */
	private CategoryEntityChooserView buildChooserView() {
		final String category = "MARKERS";
		Collection<RESEntity> entities = null;
		try {
			entities = _parent.accessApp().accessRES().getListing(category);
		} catch (IOException ioe) {
			String msg = "Failed to get entity listing";
			LoggingManager.warn(MapMarkerEditor.class,msg, ioe);
			entities  = new ArrayList<RESEntity>();
		}

		CategoryEntityChooserView view;
		if(this._parent.accessApp() instanceof DM){
			view = new CategoryEntityChooserView(_parent.accessApp(), category, entities, null);
		}
		else{
			view = new CategoryEntityChooser_PC(_parent.accessApp(), category, entities, null);
		}
		return view;
	}

	/**
	 * Any confirmed pick marks the form dirty, even when the same icon is chosen again.
	 */
	private Optional<Short> choseImage(){
		final CategoryEntityChooserView view = buildChooserView();
		view.showDialog(_parent.getView());
		if(!view.isCancelled()){
			_isDirty = true;
			final Short selectedID = view.getSelectedID();
			return Optional.of(selectedID);
		}
		else return Optional.empty();
	}

}
