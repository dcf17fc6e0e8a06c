/*
 * Builds a JavaFX form that creates a new Light or edits an existing one on the DM map. The
 * controls hold the user's edits until commit() runs, on OK or on Enter in a text field. commit()
 * validates the text fields, writes every value onto the light and applies owner and tether
 * changes through two nested mob pickers. It then refreshes the light, broadcasts the map and
 * passes the light to the callback, while Cancel passes an empty Optional. The root pane shows the
 * OK/Cancel form and can host another node via pokeContent() until revertContent() restores the
 * form. The blend mode list is shared: the check combo's listener rewrites it, and commit() stores
 * it on the light.
 */
package com.calsatro.d20.dm.map.instrument.fow;

import com.ralvavia.jfx.node.D20SimpleNodeWrap;
import com.ralvavia.jfx.node.JFXColorChooserWrap;
import com.evrenix.jfx.node.RevertableContent;
import com.evrenix.jfx.window.FXOkCancelPanel;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.jfx.MobTargetWrap;
import com.calsatro.d20.common.lf.res.CategoryEntityChooserView;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.MobFilter;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.image.BufferedImageWrapper;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.server.RESEntity;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.collections.ListChangeListener;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.RangeSlider;
import org.controlsfx.tools.Borders;
import org.jdesktop.swingx.graphics.BlendComposite;

/**
 * The UI fields are null until buildNode() runs buildEditor(), so commit(), pokeContent() and
 * revertContent() all depend on buildNode() having been called first.
 */
final class LightEditorWrap extends D20SimpleNodeWrap implements RevertableContent {
	private static final Logger lg = Logger.getLogger(LightEditorWrap.class);

	private final JComponent _anchor;
	private final Light _light;
	private final Consumer<Optional<Light>> _callback;
	/**
	 * True when the constructor received a light; it only selects the "Edit" or "Create" header
	 * text.
	 */
	private final boolean _existingLight;

	private TextField _textName, _textRadius, _textRadiusInUnits, _textArc, _textRotation;
	private JFXColorChooserWrap _colorFill, _colorRing, _colorInnerRing;
	private CheckComboBox _blendModesCombo;
	private ArrayList<BlendComposite.BlendingMode> _blends;
	private TextField _textBlendStr;
	private final DMMapModel _map;
	private BorderPane _root;
	private FXOkCancelPanel _defaultArea;
	private LightOwnerWrap _lightOwnerWrap;
	private LightTetherWrap _lightTetherWrap;
	private final DM _dm;
	private CheckBox _checkVisible;
	private CheckBox _checkEnabled;
	private CheckBox _checkGradient;
	private CheckBox _checkCustomImage;
	private ImageView imageView;
	private final ImageProvider _imgProvider;
	/**
	 * Set only by the image chooser and reset to 0 when the picked image cannot be loaded;
	 * commit() reads it to decide whether to attach a custom image.
	 */
	private short imageId;
	private boolean imageChooserOpened;
	private RangeSlider _gSlider;
	private Slider _aSlider;
	/**
	 * Four gradient stop colours (centre, inner, outer, edge), taken from the light or defaulted
	 * in buildEditor().
	 */
	private Color _gColors[];
	private JFXColorChooserWrap _colorGP1, _colorGP2, _colorGP3, _colorGP4;

	LightEditorWrap(DMMapModel map, JComponent anchor, ImageProvider imgProvider, Optional<Light> ring, Consumer<Optional<Light>> callback, DM dm) {
		_map = map;
		_anchor = anchor;
		_imgProvider = imgProvider;
		_dm = dm;

		// With no light given, a fresh one with radius 6.0 is built, so _light is never null after
		// construction.
		_existingLight = ring.isPresent();
		_light = _existingLight ? ring.get() : buildLight();
		_callback = callback;

		_blends = _light.getBlendMode();
		// A null blend list is replaced by an empty one so the combo setup, its listener and
		// commit() need no null checks.
		if (_blends == null)
			_blends = new ArrayList<BlendComposite.BlendingMode>();
	}

	/**
	 * Lays out one labelled row per setting in a two-column grid, advancing r after each row, and
	 * wraps the grid in a width-fitting scroll pane.
	 */
	private Node buildEditor() {
		ScrollPane spane = new ScrollPane();
		GridPane pane = new GridPane();
		float[] ca = null;

		pane.setHgap(4);
		pane.setVgap(4);
		pane.setPadding(new Insets(2, 2, 2, 2));

		ColumnConstraints column1 = new ColumnConstraints(60, 70, 70);
		column1.setHalignment(HPos.RIGHT);
		ColumnConstraints column2 = new ColumnConstraints();
		column2.setHgrow(Priority.ALWAYS);
		pane.getColumnConstraints().addAll(column1, column2);

		_textName = new TextField(_light.getName());
		Tooltip nameTT = new Tooltip();
		nameTT.setText(	"Sets a name for the current light.\nThis name can be any arbitrary string value.");
		_textName.setTooltip(nameTT);
		// The same handler is attached to the name, radius, arc and rotation fields, so pressing
		// Enter in any of them commits just like OK.
		EventHandler<ActionEvent> okComputer = (event) -> commit();
		_textName.setOnAction(okComputer);

		int r = 0;
		// Light name
		Label labelName = new Label("Name");
		labelName.setTooltip(nameTT);
		pane.add(labelName, 0, r);
		pane.add(_textName, 1, r);
		r++;

		Label labelRadiusInUnits = new Label("Radius in game units");
		Tooltip radiusTT = new Tooltip();
		radiusTT.setText("Set the radius of the light by either grid unit\nor game unit values.");
		labelRadiusInUnits.setTooltip(radiusTT);

		// The read-only game-unit field shows the radius truncated to an int before formatting,
		// e.g. a radius of 2.7 is shown as formatUnits(2).
		_textRadiusInUnits = new TextField(_dm.formatUnits(new Double(_light.getRadius()).intValue()));
		Tooltip radiusInUnitsTT = new Tooltip();
		radiusInUnitsTT.setText("Game Unit Radius is derived from the decimal\nradius above.\n");
		_textRadiusInUnits.setTooltip(radiusInUnitsTT);
		_textRadiusInUnits.setEditable(false);
		_textRadiusInUnits.setMaxWidth(40);
		_textRadiusInUnits.setMinWidth(40);
		_textRadius = new TextField(Double.toString(_light.getRadius()));
		Tooltip radiusInGridUnitsTT = new Tooltip();
		radiusInGridUnitsTT.setText("Grid Unit Radius supports decimal values which\nwill results in lights which do not span an\nentire grid unit.");
		_textRadius.setTooltip(radiusInGridUnitsTT);
		_textRadius.setMaxWidth(40);
		_textRadius.setMinWidth(40);
		_textRadius.setOnAction(okComputer);
		// On each typed key the radius text is re-parsed to refresh the game-unit field; text that
		// is not a number is logged and the field keeps its previous value.
		_textRadius.setOnKeyTyped(event -> {
			
			try { 
				_textRadiusInUnits.setText( _dm.formatUnits((int) Double.parseDouble(_textRadius.getText())));
			}
			catch (NumberFormatException e) {
				lg.error(e);
			}
		});
		Label labelRadius = new Label("Radius is measured in grid units; ex. a Radius of 1.0 is 5' or a 10' diameter");
		labelRadius.setWrapText(true);
		HBox radiusRow = new HBox(_textRadius, labelRadius);
		radiusRow.setSpacing(8);
		radiusRow.setAlignment(Pos.CENTER_LEFT);

		HBox radiusInUnits = new HBox(_textRadiusInUnits, labelRadiusInUnits);
		radiusInUnits.setSpacing(8);
		radiusInUnits.setAlignment(Pos.CENTER_LEFT);


		pane.add(new Label("Radius"), 0, r);
		pane.add(radiusRow, 1, r);
		r++;
		pane.add(radiusInUnits, 1, r);
		r++;
		
		// Light Arc
		_textArc = new TextField( Integer.toString(_light.getArc()));
		_textArc.setMaxWidth(40);
		_textArc.setMinWidth(40);
		_textArc.setOnAction(okComputer);
		Label labelArc = new Label("Set the arc of the specific light source (0 - 360 degrees)");
		labelArc.setWrapText(true);
		HBox arcRow = new HBox(_textArc, labelArc);
		arcRow.setSpacing(8);
		arcRow.setAlignment(Pos.CENTER_LEFT);
		Label arcLabel = new Label("Arc");
		Tooltip arcTT = new Tooltip();
		arcTT.setText("Set the arc of the current light source (0 - 360 degrees)");
		arcLabel.setTooltip(arcTT);
		_textArc.setTooltip(arcTT);
		pane.add(arcLabel, 0, r);
		pane.add(arcRow, 1, r);
		r++;
		
		// Light Rotation
		_textRotation = new TextField( Integer.toString(_light.getRotation()));
		_textRotation.setMaxWidth(40);
		_textRotation.setMinWidth(40);
		_textRotation.setOnAction(okComputer);
		Label labelRotation = new Label("Set the starting rotation of the specific light source (0 - 360 degrees)");
		labelRotation.setWrapText(true);
		Tooltip rotationTT = new Tooltip();
		rotationTT.setText("Set the starting rotation of the current light source (0 - 360 degrees).\nThe arc's center aligns to the tokens NORTH facing.\n");
		labelRotation.setTooltip(rotationTT);
		_textRotation.setTooltip(rotationTT);
		HBox rotationRow = new HBox(_textRotation, labelRotation);
		rotationRow.setSpacing(8);
		rotationRow.setAlignment(Pos.CENTER_LEFT);
		pane.add(new Label("Rotation"), 0, r);
		pane.add(rotationRow, 1, r);
		r++;

		
		// Light Visibility
		_checkVisible = new CheckBox("Enabled");
		_checkVisible.setSelected(_light.isVisible());
		Tooltip visibilityTT = new Tooltip("Handle visibility of the current light.\nEnabled - controls the global on/off value for the light.\nPublic - controls who, other than the owner, can see map areas exposed by the light.");
		_checkVisible.setTooltip(visibilityTT);
		_checkEnabled = new CheckBox("Public");
		_checkEnabled.setTooltip(visibilityTT);
		_checkEnabled.setSelected(_light.isEnabled());
		HBox stateRow = new HBox(_checkVisible, _checkEnabled);
		stateRow.setSpacing(8);
		stateRow.setAlignment(Pos.CENTER_LEFT);
		
		Label labelVisibility = new Label("Visibility");
		labelVisibility.setTooltip(visibilityTT);
		pane.add(labelVisibility, 0, r);
		pane.add(stateRow, 1, r);
		r++;
		
		
		//Apply Light Blending modes
		_blendModesCombo = new CheckComboBox();
		_blendModesCombo.getItems().addAll(BlendComposite.BlendingMode.values());
		// Pre-checks the modes already stored on the light; the listener below is added
		// afterwards.
		_blends.forEach(b -> _blendModesCombo.getCheckModel().check(b));
		
		// Any change to the checked items rebuilds _blends from scratch, so its contents always
		// equal the currently checked modes.
		_blendModesCombo.getCheckModel().getCheckedItems().addListener(new ListChangeListener() {
			@Override
			public void onChanged(ListChangeListener.Change c) {
				_blends.clear();
				_blends.addAll(_blendModesCombo.getCheckModel().getCheckedItems());
			}
		});
		Tooltip blendTT = new Tooltip("Add/Remove blend modes to the rendering of this light.\nSuggested modes are ADD, INVERSE_COLOR_DODGE, and SATURATION");
		_textBlendStr = new TextField(Double.toString(_light.getBlendStr()));
		
		Label labelBlendMode = new Label("Blending");
		labelBlendMode.setTooltip(blendTT);
		_blendModesCombo.setTooltip(blendTT);
		pane.add(labelBlendMode, 0, r);
		pane.add(_blendModesCombo, 1, r);
		r++;
		
		Label alpha = new Label("Alpha");
		Tooltip alphaTip = new Tooltip();
		alphaTip.setText("Controls the blending alpha amount.\nValues 0.0 - 1.0\n\nTypically, a value of 0 will be transparent\nand a value of 1 will be opaque.\n");
		alpha.setTooltip(alphaTip);
		
		// The slider starts at the light's blend strength and is limited to 0.0–1.0; commit()
		// stores its value as the new blend strength.
		_aSlider = new Slider(0, 1.0, _light.getBlendStr());
		_aSlider.setShowTickMarks(true);
		_aSlider.setShowTickLabels(true);
		_aSlider.setSnapToTicks(true);
		_aSlider.setMajorTickUnit(.25f);
		_aSlider.setBlockIncrement(.1f);
			
		_aSlider.setTooltip(alphaTip);
		
		_textBlendStr.setTooltip(alphaTip);
		pane.add(alpha, 0, r);
		pane.add(_aSlider, 1, r);
		
		r++;
		
		
		
		_checkCustomImage = JFXLAF.Check.normal();
		_checkCustomImage.setSelected(_light.isCustomImage());
		Tooltip imageTT = new Tooltip();
		imageTT.setText("Click to choose a custom image for lights in\nplace of the gradient or fill color options.\nBlending will still effect custom images.");
		
		// Must run before the border wrap on the next line, because it is what assigns imageView.
		buildImageView();
		Node imageViewContainer = Borders.wrap(imageView).lineBorder().color(javafx.scene.paint.Color.DARKGRAY).buildAll();
		
		HBox imgBox = new HBox();
		imgBox.getChildren().add(imageViewContainer);
		
		Label imageLabel = new Label("Image");
		imageLabel.setTooltip(imageTT);
		pane.add(imageLabel, 0, r);
		pane.add(imgBox, 1, r);
		r++;


		_colorFill = new JFXColorChooserWrap("Fill", _light.getFill(), DEFAULT_FILL, _anchor);
		Label fillLabel = new Label("Fill color");
		Tooltip fillTT = new Tooltip();
		fillTT.setText("Set the global fill color for a light.\nThis color will be applied in addition to any colors in a gradient.");
		fillLabel.setTooltip(fillTT);
		pane.add(fillLabel, 0, r);
		pane.add(_colorFill.peekNode(), 1, r);
		r++;

		_colorRing = new JFXColorChooserWrap("Ring", _light.getRing(), DEFAULT_RING, _anchor);
		Label outerLabel = new Label("Outer ring color");
		Tooltip outerTT = new Tooltip();
		outerTT.setText("Set a color to enable an outline around the outside of the light.\n");
		outerLabel.setTooltip(outerTT);
		pane.add(outerLabel, 0, r);
		pane.add(_colorRing.peekNode(), 1, r);
		r++;

		_colorInnerRing = new JFXColorChooserWrap("Ring color", _light.getInnerRing(), DEFAULT_RING, _anchor);
		Label ringLabel = new Label("Inner ring color");
		Tooltip ringTT = new Tooltip();
		ringTT.setText("Set a color to enable a ring at the middle of the light radius.\n");
		ringLabel.setTooltip(ringTT);
		pane.add(ringLabel, 0, r);
		pane.add(_colorInnerRing.peekNode(), 1, r);
		r++;
		
		_checkGradient = new CheckBox("Use Gradient");
		_checkGradient.setSelected(_light.isUseGradient());
		Tooltip gradientTT = new Tooltip();
		gradientTT.setText("Enable or disable gradients for this light");
		_checkGradient.setTooltip(gradientTT);
		HBox gradientRow = new HBox(_checkGradient);
		gradientRow.setSpacing(8);
		gradientRow.setAlignment(Pos.CENTER_LEFT);
		pane.add(new Label("Gradient"), 0, r);
		pane.add(gradientRow, 1, r);
		r++;
		
		// Slider: the gradient range/scope
		_gSlider = new RangeSlider(0f, 100f, _light.getGP1(), _light.getGP2()); 
		if (_gSlider.getLowValue() == _gSlider.getHighValue())
			_gSlider.setHighValue(_gSlider.getHighValue() + .5f);

		_gSlider.setShowTickMarks(true);
		_gSlider.setShowTickLabels(true);
		_gSlider.setSnapToTicks(true);
		// One keyboard step covers 100 divided by the radius, e.g. a radius of 4 gives steps of
		// 25.
		_gSlider.setBlockIncrement(100f/_light.getRadius());
		Tooltip sliderTT = new Tooltip();
		sliderTT.setText("The range slider has four positions starting from the left: \n\nCenter - the start point of the inner color gradient (the left side of the slider)\nInner - the end point of the inner color gradient (left side slider handle)\nOuter - the start of the outer color gradient (right side slider handle)\nEdge - the end point of the outer color gradient (the right side of the slider)\n\nBy moving the slider points you can control the range of colors and distance from \nedge and center that these colors transition.");
		_gSlider.setTooltip(sliderTT);
		Label rangeLabel = new Label("Range");
		rangeLabel.setTooltip(sliderTT);
		pane.add(rangeLabel, 0, r);
		pane.add(_gSlider, 1, r);
		
		
		//Colors for light gradient
		_gColors = _light.getGradientColors();
		// Without stored colours the defaults are two fully transparent black stops, then two
		// black stops with alpha 80 out of 255.
		if(null == _gColors){
			Color c1 = new Color(0,0,0,0);
			Color c2 = new Color(0,0,0,0);
			Color c3 = new Color(0,0,0,80);
			Color c4 = new Color(0,0,0,80);
			_gColors = new Color[]{c1,c2,c3,c4};
		}
		r++;
		_colorGP1 = new JFXColorChooserWrap( "GP1", _gColors[0], DEFAULT_FILL, _anchor);
		_colorGP2 = new JFXColorChooserWrap( "GP2", _gColors[1], DEFAULT_FILL, _anchor);
		_colorGP3 = new JFXColorChooserWrap( "GP3", _gColors[2], DEFAULT_FILL, _anchor);
		_colorGP4 = new JFXColorChooserWrap( "GP4", _gColors[3], DEFAULT_FILL, _anchor);

        r++;
		Label labelGP1 = new Label("Center");
		Tooltip gp1TT = new Tooltip();
		gp1TT.setText("The start point of the inner color gradient (the left side of the slider)");
		labelGP1.setTooltip(gp1TT);
		pane.add(labelGP1, 0, r);
		pane.add(_colorGP1.peekNode(), 1, r);

		r++;
		Label labelGP2 = new Label("Inner");
		Tooltip gp2TT = new Tooltip();
		gp2TT.setText("The end point of the inner color gradient (left side slider handle)");
		labelGP2.setTooltip(gp2TT);
		pane.add(labelGP2, 0, r);
		pane.add(_colorGP2.peekNode(), 1, r);

		r++;
		Label labelGP3 = new Label("Outer");
		Tooltip gp3TT = new Tooltip();
		gp3TT.setText("The start of the outer color gradient (right side slider handle)");
		labelGP3.setTooltip(gp3TT);
		pane.add(labelGP3, 0, r);
		pane.add(_colorGP3.peekNode(), 1, r);
		
		r++;
		Label labelGP4 = new Label("Edge");
		Tooltip gp4TT = new Tooltip();
		gp4TT.setText("The end point of the outer color gradient (the right side of the slider)");
		labelGP4.setTooltip(gp4TT);
		pane.add(labelGP4, 0, r);
		pane.add(_colorGP4.peekNode(), 1, r);
		
		
				
		r++;
		// The owner picker is built before the tether picker because LightTetherWrap.pokeMob reads
		// _lightOwnerWrap once the user picks a tether target.
		_lightOwnerWrap = new LightOwnerWrap();
		Label ownerLabel = new Label("Owner");
		Tooltip ownerTT = new Tooltip();
		ownerTT.setText("Set the owner of the current light.");
		ownerLabel.setTooltip(ownerTT);
		pane.add( ownerLabel, 0, r);
		
		pane.add(_lightOwnerWrap.peekNode(), 1, r);
		
		r++;
		_lightTetherWrap = new LightTetherWrap();
		Label tetherLabel = new Label("Attached");
		Tooltip tetherTT = new Tooltip();
		tetherTT.setText("Set the owner of the current light.");
		tetherLabel.setTooltip(tetherTT);
		pane.add(tetherLabel, 0, r);
		pane.add(_lightTetherWrap.peekNode(), 1, r);
        spane.setFitToWidth(true);
		spane.setContent(pane);

		return spane;
	}

	/**
	 * Builds a 30x30 thumbnail of the light's current image and makes a click on it open the
	 * custom image chooser.
	 */
	private void buildImageView(){
		imageView = new ImageView();
		imageView.setFitHeight(30);
		imageView.setFitWidth(30);
		if(_light.getLightImage() == null){
			// The light image is refreshed when absent, as the next statement calls peek() on it.
			_light.refreshLight();
		}
		
		if(_light.getLightImage().peek() != null)
			imageView.setImage(SwingFXUtils.toFXImage(_light.getLightImage().peek(), null));
		
		imageView.setOnMouseClicked(event->{
				if(imageChooserOpened) {}
					// The chooser is a Swing dialog, so it is shown through SwingSafe.runSafe
					// rather than directly on the JavaFX event thread.
					SwingSafe.runSafe(()->{
					Optional<Short> result = choseImage();
					result.ifPresent(id->{
						imageId = id;
						try {
							// The picked image is drawn into a new ARGB BufferedImage so it can be
							// converted to an FX image. A null image resets imageId to 0 and
							// leaves the thumbnail unchanged.
							Image img = _imgProvider.getImageIcon("LIGHTS", id).getImage();
							if(img == null){
								imageId = 0;
								return;
							}
							BufferedImage bimg = JAdvImageFactory.newImageARGB(img.getWidth(null), img.getHeight(null));
							
							Graphics2D g2 = bimg.createGraphics();
							g2.drawImage(img, 0, 0, null);
							g2.dispose();
							imageView.setImage(SwingFXUtils.toFXImage(bimg,null));
							_light.setCustomImageId(imageId);
							
						} catch (UnknownEntityException e) {
							imageId = 0;
							_light.setCustomImageId((short)0);
							_light.drawLight(null, null);
							imageView.setImage(SwingFXUtils.toFXImage(_light.getLightImage().peek(),null));
						} catch (IOException e) {
							imageId = 0;
							_light.setCustomImageId((short)0);
							_light.drawLight(null, null);
							imageView.setImage(SwingFXUtils.toFXImage(_light.getLightImage().peek(),null));
						}
					});
				});
		});
	}
	
	/**
	 * Reads the selection after showDialog returns: the selected id when the dialog was not
	 * cancelled, otherwise empty.
	 */
	private Optional<Short> choseImage() {
		CategoryEntityChooserView view = buildChooserView();
		view.showDialog(_anchor);
		
		if(!view.isCancelled()) {
			Short id = view.getSelectedID();
			return Optional.of(id);
		}
		
		return Optional.empty();
	}
	
	private CategoryEntityChooserView buildChooserView() {
		String category = "LIGHTS";
		Collection<RESEntity> entities = null;
		try {
			entities= _dm.accessRES().getListing(category);
		} catch (IOException ioe) {
			String msg = "Failed to get entity listing";
			LoggingManager.warn(LightEditorWrap.class, msg, ioe);
			entities = new ArrayList<RESEntity>();
		}
		return new CategoryEntityChooserView(_dm, category, entities, null);
	}
	
	/**
	 * Only the radius is set here; all other properties keep whatever defaults Light gives them.
	 */
	private static Light buildLight() {
		Light light = new Light();

		light.setRadius(6.0);

		return light;
	}

	@Override
	protected Node buildNode() {
		Label labelHeader = JFXLAF.Lbl.Sty.sectionHeader((_existingLight ? "Edit" : "Create" ) + " Light");

		Node editor = buildEditor();

		// OK runs the same commit() as Enter, and Cancel reports an empty Optional without
		// touching the light.
		_defaultArea = new FXOkCancelPanel(editor);
		_defaultArea.setOnOkAction((event) -> commit());
		_defaultArea.setOnCancelAction((event) -> _callback.accept(Optional.empty()));

		BorderPane.setAlignment(labelHeader, Pos.CENTER);
		_defaultArea.setTop(labelHeader);

		_root = new BorderPane();

		// Puts _defaultArea into the centre, so _root and _defaultArea must already be assigned at
		// this point.
		revertContent();

		return _root;
	}
	/**
	 * Fill and ring share the same pale yellow default with alpha 52.
	 */
	private static final Color DEFAULT_FILL = D20LF.C.withAlpha(new Color(255, 255, 204), 52);
	private static final Color DEFAULT_RING = D20LF.C.withAlpha(new Color(255, 255, 204), 52);


	/**
	 * Validates name, radius, arc and rotation in that order. The first bad field gets focus and a
	 * UserVisibleException is thrown, which the catch at the end logs, so the callback is not
	 * called and the editor stays open.
	 */
	private void commit() {
		try {
			lg.info("Created a new light");
			// Validate inputs

			String name = _textName.getText().trim();
			if (name.isEmpty()) {
				_textName.requestFocus();
				throw new UserVisibleException("Name must be set");
			}

			String rawRadius = _textRadius.getText().trim();
			if (rawRadius.isEmpty()) {
				_textRadius.requestFocus();
				throw new UserVisibleException("Radius must be set");
			}

			double radius;
			try {
				radius = Double.parseDouble(rawRadius);
			} catch (NumberFormatException nfe) {
				_textRadius.requestFocus();
				throw new UserVisibleException("Radius must be a valid number");
			}
			
			int arc = 360;
			String rawArc = _textArc.getText().trim();
			if (rawArc.isEmpty()) {
				_textArc.requestFocus();
				throw new UserVisibleException("Arc must be set");
			}
			// Unlike the radius, an arc that is not an integer is not rejected but silently
			// becomes 360, e.g. "abc" gives a 360-degree arc.
			try {
				arc = Integer.parseInt(rawArc);
			} catch (NumberFormatException nfe) {
				arc = 360;
			}
			
			int rotation = 0;
			String rawRotation = _textRotation.getText().trim();
			if (rawRotation.isEmpty()) {
				_textRotation.requestFocus();
				throw new UserVisibleException("Rotation must be set");
			}
			// A rotation that is not an integer silently falls back to 0.
			try {
				rotation = Integer.parseInt(rawRotation);
			} catch (NumberFormatException nfe) {
				rotation = 0;
			}


			// Setters run only after every check has passed, so a rejected commit leaves the light
			// unchanged.
			_light.setName(name);
			_light.setRadius(radius);
			_light.setRotation(rotation);
			_light.setArc(arc);
			_light.setVisible(_checkVisible.isSelected());
			_light.setEnabled(_checkEnabled.isSelected());
			_light.setCustomImage( _checkCustomImage.isSelected());
			_light.setUseGradient( _checkGradient.isSelected());
			_light.setFill(_colorFill.peekColor());
			_light.setRing(_colorRing.peekColor());
			_light.setInnerRing(_colorInnerRing.peekColor());
			_light.setBlendStr(_aSlider.getValue());
			_light.setBlendMode(_blends);
						
			Color gc[] = new Color[]{_colorGP1.peekColor(), _colorGP2.peekColor(), _colorGP3.peekColor(), _colorGP4.peekColor()};
			// Keep the low end of the gradient range above zero.
			if(_gSlider.getLowValue()  == 0.0f)
				_gSlider.setLowValue(0.1f);
			// The gradient takes the two handle positions as floats together with the four stop
			// colours in centre-to-edge order.
			_light.setGradient((float)_gSlider.getLowValue(),(float)_gSlider.getHighValue(),gc);
			
			// Each picker first updates the mobs' own light or tether lists. The light's owner and
			// tether UINs are then set from the current picks and are left as they were when a
			// picker is empty.
			_lightOwnerWrap.commit();
			_lightTetherWrap.commit();
			Optional<GenericMapObject> optMob = _lightOwnerWrap.peekMob();
			if(optMob.isPresent()){
				_light.setOwnerUIN(optMob.get().getUIN());
			}
			
			optMob = _lightTetherWrap.peekMob();
			if(optMob.isPresent()){
				_light.setTetheredUIN(optMob.get().getUIN());
			}
			
			// Rebuilds the light from all the values set above, before any custom image is
			// attached.
			_light.refreshLight();

			// imageId is only set from the chooser and goes back to 0 when the picked image fails,
			// so 0 means no custom image was taken in this session.
			if(imageId > 0){
				_light.setCustomImageId(imageId);
				// The image is loaded again from the provider and wrapped with its height, width
				// and 0, then set as the light's image.
				BufferedImageWrapper wrapper = new BufferedImageWrapper();
				BufferedImage image = ImageProvider.toBufferedImage(_imgProvider.getImage( "LIGHTS", imageId));
				wrapper.poke(image, image.getHeight(), image.getWidth(),0);
				_light.setLightImage(wrapper);
			}
			
			// The map is broadcast before the callback so the new light state goes out even if the
			// callback closes the editor.
			_dm.broadcastMap(false, false);

			_callback.accept(Optional.of(_light));
		} catch (UserVisibleException uve) {
			lg.error(uve);
		}
	}

	@Override
	public void pokeContent(Node node) {
		_root.setCenter(node);
	}

	@Override
	public void revertContent() {
		_root.setCenter(_defaultArea);
	}
	
	/**
	 * Picks the map object the light is tethered to and keeps that object's tether list in step
	 * with the choice on commit.
	 */
	public class LightTetherWrap extends LightWrap {

		public LightTetherWrap() {
			super();
		}

		@Override
		protected MobFilter peekInitialFilter() {
			return MobFilter.tetheredLight(_light);
		}

		@Override
		public void pokeMob(GenericMapObject mob) {
			super.pokeMob(mob);
			// Only after construction: picking a tether target also fills the owner when no owner
			// is set yet, so the initial tether loaded in the constructor never overwrites the
			// owner.
			if (!isInitializing())
				if (!_lightOwnerWrap.hasMob())
					_lightOwnerWrap.pokeMob(mob);
		}

		@Override
		void commit() {
			// Targets are compared by identity. On a change the tether moves from the old object
			// to the new one, and with any target the light is placed at its location and the map
			// broadcast. With no pick, an existing tether is removed.
			Optional<GenericMapObject> optMob = peekMob();
			if (optMob.isPresent()) {
				GenericMapObject target = optMob.get();
				if (_originalTarget.isPresent()) {
					GenericMapObject originalTarget = _originalTarget.get();
					if (originalTarget != target) {
						originalTarget.removeTetherTo(_light);
						target.getTethers().add(_light);
						lg.debug("Changing tether target to: " + target + " from: " + originalTarget);
					} else
						lg.debug("Preserving tether existing target: " + originalTarget);
				} else {
					lg.debug("Introducing tether to: " + target);
					target.getTethers().add(_light);
				}
				_light.setPosition(target.getLocation());
				_dm.broadcastMap(false,false);
			} else
				_originalTarget.ifPresent(tetherTarget -> {
					lg.debug("Removing tether to: " + tetherTarget);
					tetherTarget.removeTetherTo(_light);
				});
		}

		@Override
		protected String peekEmptyText() {
			return "No Tether";
		}

	}

	/**
	 * Picks the map object that owns the light and moves the light between objects' light lists on
	 * commit.
	 */
	public class LightOwnerWrap extends LightWrap {

		public LightOwnerWrap() {
			super();
		}

		@Override
		protected MobFilter peekInitialFilter() {
			return MobFilter.ownedLight(_light);
		}

		@Override
		void commit() {
			// Same pattern as the tether commit, but on the light lists and without moving the
			// light or broadcasting.
			Optional<GenericMapObject> optMob = peekMob();
			if (optMob.isPresent()) {
				GenericMapObject target = optMob.get();
				if (_originalTarget.isPresent()) {
					GenericMapObject originalTarget = _originalTarget.get();
					if (originalTarget != target) {
						originalTarget.getLights().remove(_light);
						target.getLights().add(_light);
						lg.debug("Changing owner to: " + target + " from: " + originalTarget);
					} else
						lg.debug("Preserving existing owner: " + originalTarget);
				} else {
					lg.debug("Introducing owner: " + target);
					target.getLights().add(_light);
				}
			} else
				_originalTarget.ifPresent(ownerTarget -> {
					lg.debug("Removing owner: " + ownerTarget);
					ownerTarget.getLights().remove(_light);
				});
		}

		@Override
		protected String peekEmptyText() {
			return "No Owner";
		}

	}

	/**
	 * Shared base for the owner and tether pickers. It looks up the current target across the DM
	 * with the subclass filter and remembers it as _originalTarget, so commit() can tell a new,
	 * changed, kept or removed target.
	 */
	private abstract class LightWrap extends MobTargetWrap {

		protected Optional<GenericMapObject> _originalTarget = Optional.empty();
		/**
		 * True only while the constructor pokes the initial target, letting subclasses tell that
		 * call apart from a user pick.
		 */
		private boolean _initializing = true;

		public LightWrap() {
			super(LightEditorWrap.this);
			// peekInitialFilter() is called from this constructor, so subclass overrides must not
			// rely on fields of their own class, which are not yet set.
			peekInitialTarget().ifPresent(mob -> {
				_originalTarget = Optional.of(mob);
				pokeMob(mob);
			});
			_initializing = false;
		}

		protected final boolean isInitializing() {
			return _initializing;
		}

		protected abstract MobFilter peekInitialFilter();

		@Override
		protected final List<GenericMapObject> peekPotentialTargets() {
			// Every object on the map is offered as a candidate, copied into a fresh list.
			return new ArrayList<>(_map.peekMobs(MobFilter.NONE));
		}

		private Optional<GenericMapObject> peekInitialTarget() {
			return LightMode.applyFilterGlobally(peekInitialFilter(), _dm);
		}

		abstract void commit();

		@Override
		protected final JComponent peekAnchor() {
			return _anchor;
		}

		@Override
		protected final ImageProvider peekImgProvider() {
			return _imgProvider;
		}

	}

}
