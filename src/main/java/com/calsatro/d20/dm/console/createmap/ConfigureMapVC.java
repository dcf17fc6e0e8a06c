/*
 * Builds the panel that configures a new map and keeps the working map image for it. Each sub-view
 * edits part of the map definition held in the wrapper's _def. The constructor builds every
 * sub-view into one fixed array and hands each of them this object as its validator. It subscribes
 * its change listener only to views that need no image, or to all views when an image exists, and
 * verify applies the same filter. The working image starts as the original and can be padded to
 * whole squares, shifted by an offset or reset to the original. After such a change,
 * recognizeImageUpdated refreshes the size label and repaints the wrapper.
 */
package com.calsatro.d20.dm.console.createmap;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.calsatro.d20.laf.HorizontalLineArea;
import com.calsatro.d20.laf.LabelOverlayArea;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

/**
 * Implements ValidationListener so that each sub-view, once given this via pokeValiditor, can
 * query isValidating.
 */
final class ConfigureMapVC extends D20AbstractMVC implements ValidationListener {

	private static final Logger lg = Logger.getLogger(ConfigureMapVC.class);

	/**
	 * Owning wrapper: its _def is the map definition that every sub-view reads and writes, and it
	 * also serves as the ImageObserver for image size queries.
	 */
	private final CreateMapReduxWRP _wrp;

	/**
	 * Never reassigned, and null for a map without an image; it lets ResetImageAction undo padding
	 * and offsets and lets the size label report the original size.
	 */
	private final Image _imgOriginal;

	// BUILT ONCE
	final DimensionVC _vcDim;
	final GridVC _vcGrid;
	private final CanvasVC _vcCanvas;
	private FogOfWarVC _vcFogOfWar;
	private final AutoCorrectVC _vcAutoCorrect;
	private ImageFilenameAndPathVC _vcPath;
	private NameAndModuleVC _vcNameAndModule;
	private ImageToolsVC _vcImageTools;

	/**
	 * Fixes the order in which verify checks the views, so the first failing view in this order
	 * supplies the message.
	 */
	private final ConfigureVC[] _vcs;

	/**
	 * True only while isValidToCreateMap runs verify.
	 */
	private boolean _isValidating;

	/**
	 * Working image; null means the map has no image. Padding and offsets replace it with a new
	 * BufferedImage instead of drawing into it.
	 */
	private Image _img;

	private static final int MIN_PIX = 1;

	static final String PPS = "Pixels / Square";

	ConfigureMapVC(CreateMapReduxWRP wrp, Image img, Integer pps) {
		this._isValidating = false;

		this._wrp = wrp;
		this._imgOriginal = img;
		this._img = img;
		// Padding runs before the sub-views are built, so the definition already holds the padded
		// units when DimensionVC is constructed with it below.
		if (hasImage()) {
			if (null != pps)
				scaleImageByPPS(pps.intValue());
			// Reports the padded size, not the original one, when padding happened.
			lg.info("Image is " + imgW() + 'x' + imgH() + " pixels");
		}
		// Each field is assigned inside the array initializer, so every view exists once and is
		// reachable both by name and through _vcs.
		this._vcs = new ConfigureVC[]{this._vcNameAndModule = new NameAndModuleVC(), this._vcDim = new DimensionVC(this._wrp._def), this._vcGrid = new GridVC(), this._vcCanvas = new CanvasVC(), this._vcFogOfWar = new FogOfWarVC(), this._vcAutoCorrect = new AutoCorrectVC(), this._vcPath = new ImageFilenameAndPathVC(), this._vcImageTools = new ImageToolsVC()};

		ChangeListener changeListener = useAsChangeListener();
		for (ConfigureVC vc : this._vcs) {
			vc.pokeValiditor(this);
			// Views that need an image still get the validator without one, but their changes only
			// reach this panel's listener when an image exists.
			if (hasImage() || !vc.requiresImage())
				vc.addChangeListener(changeListener);
		}

		// A second listener copies the trimmed name into the wrapper's title suffix on every
		// change of this view.
		this._vcNameAndModule.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				String name = ConfigureMapVC.this._vcNameAndModule.peekName();
				ConfigureMapVC.this._wrp.pokeTitleSuffix(name);
			}
		});
	}

	// Pads the image up to a whole number of squares and updates the map dimensions
	private void scaleImageByPPS(int pps) {
		// Example with pps 100 and a 1000x730 image: w=10, h=7, dX=0, dY=30, so h becomes 8 and a
		// 1000x800 image replaces _img with the original at its top-left. Callers pass pps of at
		// least 1, as acquirePPS enforces.
		int pixelsW = this._imgOriginal.getWidth(this._wrp);
		int pixelsH = this._imgOriginal.getHeight(this._wrp);
		int w = pixelsW / pps, h = pixelsH / pps;
		int dX = pixelsW - w * pps,
				dY = pixelsH - h * pps;

		boolean rescale = false;
		if (dX > 0) {
			w++;
			rescale = true;
		}
		if (dY > 0) {
			h++;
			rescale = true;
		}
		if (rescale) {
			// Draws from _imgOriginal rather than _img, so any offset applied earlier is dropped;
			// the added pixels lie along the right and bottom edges.
			BufferedImage bImg = JAdvImageFactory.newImageARGB(w * pps, h * pps);
			bImg.getGraphics().drawImage(this._imgOriginal, 0, 0, this._wrp._blocker);
			this._img = bImg;
		}
		// The units are stored even when no padding was needed, and the hint below is triggered in
		// both cases.
		this._wrp._def.setUnitsW(w);
		this._wrp._def.setUnitsH(h);
		this._wrp._dm.triggerHint("image_padded_disclaimer", this._wrp);
	}

	@Override
	protected JComponent buildContent_Initial() {
		JComponent areaColor = Box.createHorizontalBox();
		areaColor.add(this._vcGrid.buildView());
		areaColor.add(Box.createHorizontalStrut(2));
		areaColor.add(this._vcCanvas.buildView());
		areaColor.add(Box.createHorizontalStrut(2));
		areaColor.add(this._vcFogOfWar.buildView());

		JComponent areaDimAndColor = LAF.Area.clear(new GridLayout(2, 1, 0, 2));
		areaDimAndColor.add(this._vcDim.buildView());
		areaDimAndColor.add(areaColor);

		JComponent box = Box.createHorizontalBox();
		box.setBorder(D20LF.Brdr.padded(2));
		box.add(this._vcNameAndModule.buildView());
		box.add(Box.createHorizontalStrut(4));
		box.add(areaDimAndColor);
		if (hasImage()) {
			box.add(Box.createHorizontalStrut(4));
			box.add(this._vcPath.buildView());
			box.add(Box.createHorizontalStrut(4));
			box.add(this._vcImageTools.buildView());
		}

		JComponent area = LAF.Area.clear();
		area.add(HorizontalLineArea.build(1), BorderLayout.NORTH);
		area.add(D20LF.Pnl.adjustable(box));
		return area;
	}

	/**
	 * Turns a thrown UserVisibleException into false; the finally block clears the flag on every
	 * exit, including exceptions that are not caught here.
	 */
	boolean isValidToCreateMap() {
		this._isValidating = true;
		try {
			verify();
		} catch (UserVisibleException uve) {
			return false;
		} finally {
			this._isValidating = false;
		}
		return true;
	}

	/**
	 * Uses the same image filter as the constructor and stops at the first view that throws.
	 */
	public void verify() throws VerificationException {
		boolean hasImage = hasImage();
		for (ConfigureVC vc : this._vcs) {
			if (hasImage || !vc.requiresImage())
				vc.verify();
		}
	}

	/**
	 * Returns a fresh ARGB copy of the current working image at its current size, so the caller
	 * gets a separate image; returns null when there is no image.
	 */
	BufferedImage manufactureImageOrNull(ImageObserver obs) {
		if (null == this._img)
			return null;

		BufferedImage bImg = JAdvImageFactory.newImageARGB(imgW(), imgH());
		Graphics2D g2 = (Graphics2D) bImg.getGraphics();
		g2.drawImage(this._img, 0, 0, obs);
		return bImg;
	}


	class NameAndModuleVC extends ConfigureVC {
		private final JTextField _textName;
		private final JTextField _textModule;

		NameAndModuleVC() {
			// Both fields start from the definition's current name and module.
			this._textName = D20LF.T.field(ConfigureMapVC.this._wrp._def.getName(), 18, 12);
			this._textModule = D20LF.T.field(ConfigureMapVC.this._wrp._def.getModule(), 18, 12);
		}

		protected JComponent buildContent_Initial() {
			// Pressing Enter in either field fires the wrapper's OK listener.
			ActionListener actionListener = ConfigureMapVC.this._wrp.useOKButtonAsActionListener();
			this._textName.addActionListener(actionListener);
			this._textModule.addActionListener(actionListener);

			// Shared by both monitors: it writes the trimmed name and module back to the
			// definition and notifies this view's listeners, which include the two added in the
			// outer constructor.
			Runnable callback = new Runnable() {
				public void run() {
					ConfigureMapVC.this._wrp._def.setName(ConfigureMapVC.NameAndModuleVC.this.peekName());
					ConfigureMapVC.this._wrp._def.setModule(ConfigureMapVC.NameAndModuleVC.this.peekModule());
					ConfigureMapVC.NameAndModuleVC.this.notifyChangeListeners();
				}
			};
			JComponent contents[] = {LabelOverlayArea.EmptyTextMonitor.build(this._textName, "Provide a Name", callback),

					LabelOverlayArea.EmptyTextMonitor.build(this._textModule, "Provide a Module", callback)};

			return D20LF.Pnl.labeled(new String[]{"Name", "Module"}, contents, 2);
		}

		String peekName() {
			return this._textName.getText().trim();
		}

		String peekModule() {
			return this._textModule.getText().trim();
		}

		private void verifyName() throws VerificationException {
			String name = peekName();
			// The text is trimmed first, so a name of only spaces fails here.
			if (name.isEmpty() || "".equals(name)) {
				requestFocusIfNotValidating(this._textName);
				throw new VerificationException("Please provide a descriptive Name");
			}
		}

		/**
		 * The name is checked before the module, so a form with both empty reports and focuses the
		 * name first.
		 */
		public void verify() throws VerificationException {
			verifyName();

			if (peekModule().isEmpty()) {
				requestFocusIfNotValidating(this._textModule);
				throw new VerificationException("Please provide a Module to organize this Map");
			}
		}

		boolean requiresImage() {
			return false;
		}
	}

	/**
	 * Examples: "12" and " 12 " give 12, while "0", "-3", "abc" and "" all end as the same
	 * UserVisibleException. Values below 1 are raised as NumberFormatException so they go through
	 * the same catch.
	 */
	static int acquirePPS(JTextComponent text) throws UserVisibleException {
		String input = text.getText().trim();
		try {
			int pps = Integer.parseInt(input);
			if (pps < 1)
				throw new NumberFormatException("PPS must be > 0");
			return pps;
		} catch (NumberFormatException nfe) {
			throw new UserVisibleException("Please enter a valid value.");
		}
	}

	/**
	 * Restores the original image and a zero offset, but leaves the units and pixels-per-cell set
	 * by earlier padding untouched.
	 */
	private class ResetImageAction extends AbstractAction {
		public ResetImageAction() {
			super("Reset Image");
			putValue(SHORT_DESCRIPTION, "Resets the image to its original dimenions");
		}

		public void actionPerformed(ActionEvent ae) {
			ConfigureMapVC.this._wrp._def.setOffset(new Point(0, 0));
			ConfigureMapVC.this._img = ConfigureMapVC.this._imgOriginal;
			ConfigureMapVC.this.recognizeImageUpdated();
		}
	}

	/**
	 * Must follow any replacement of _img so that the size label and the wrapper's painting show
	 * the new image.
	 */
	private void recognizeImageUpdated() {
		this._vcImageTools.updateDim();
		this._wrp.repaint();
	}

	@SuppressWarnings("unused")
	private class OLDPixelsPerSquareAction extends AbstractAction {
		OLDPixelsPerSquareAction() {
			super("Pixels per Square");
			putValue(SHORT_DESCRIPTION, "Enter the Pixles per Square of the source Image");
		}

		private class DefinePixelsWRP extends D20OKCancelReadyPanel {
			private final JTextField _textPPS = D20TextFieldWithTumbler.buildTextField();

			DefinePixelsWRP() {
				this._textPPS.setText(Integer.toString(ConfigureMapVC.this._wrp._def.getPixelsPerCell()));
				setLayout(new BorderLayout());
				setBorder(D20LF.Brdr.padded(4));
				add(buildBox(this._textPPS));
				setInitialFocusComponent(this._textPPS);
			}

			private JComponent buildBox(JComponent input) {
				JComponent area = Box.createHorizontalBox();
				area.add(input);
				area.add(Box.createHorizontalStrut(6));
				area.add(D20LF.L.labelCommon("Pixels / Square"));
				return area;
			}

			public String getTitle() {
				return "Define DPS";
			}

			/**
			 * Stores the parsed value, pads the image to it, copies the resulting units into the
			 * dimension fields and then refreshes the image display.
			 */
			protected void recognizePressedOK() throws Exception {
				try {
					int pps = ConfigureMapVC.acquirePPS(this._textPPS);
					ConfigureMapVC.this._wrp._def.setPixelsPerCell(pps);
					ConfigureMapVC.this.scaleImageByPPS(pps);
					ConfigureMapVC.OLDPixelsPerSquareAction.this.updateIfDifferent(ConfigureMapVC.this._vcDim.peekTextDimW(), ConfigureMapVC.this._wrp._def.getUnitsW());
					ConfigureMapVC.OLDPixelsPerSquareAction.this.updateIfDifferent(ConfigureMapVC.this._vcDim.peekTextDimH(), ConfigureMapVC.this._wrp._def.getUnitsH());
					ConfigureMapVC.this.recognizeImageUpdated();
				} catch (NumberFormatException nfe) {
					D20LF.Dlg.showError(this, "Please enter a valid value.");
					haltOKRecognition();
				}
			}
		}

		/**
		 * Sets text only when it differs, so a field that already shows the value is left
		 * untouched.
		 */
		private void updateIfDifferent(JTextComponent text, int newVal) {
			String existing = text.getText();
			String replacement = Integer.toString(newVal);
			if (!existing.equals(replacement))
				text.setText(replacement);
		}

		public void actionPerformed(ActionEvent ae) {
			(new DefinePixelsWRP()).showDialog(ConfigureMapVC.this._vcImageTools.getView());
		}
	}

	/**
	 * Subclasses supply the label and the read and write of one colour in the definition; they may
	 * also add a preview component, transform chosen colours, commit extra state on OK or choose
	 * the alternate button style.
	 */
	private abstract static class AbstractColorAwareVC extends ConfigureVC {
		private JComponent _areaButton;

		protected abstract String defineActionText();

		protected String defineActionTooltip() {
			return "Change the " + defineActionText() + " color";
		}

		class SetColorAction extends AbstractAction {
			SetColorAction() {
				super(ConfigureMapVC.AbstractColorAwareVC.this.defineActionText());
				putValue(SHORT_DESCRIPTION, defineActionTooltip());
			}

			public void actionPerformed(ActionEvent ae) {
				// Colours chosen in the dialog are written to the definition as the user picks
				// them. When the dialog closes, the colour held by the tracker is written back, so
				// Cancel restores the colour from opening time.
				final JColorChooser pane = new JColorChooser(ConfigureMapVC.AbstractColorAwareVC.this.readColor());

				class ColorTracker implements ActionListener {
					/**
					 * Starts as the colour at opening time and is replaced only by the OK
					 * listener, which also sets _committed.
					 */
					private Color _color = ConfigureMapVC.AbstractColorAwareVC.this.readColor();
					private boolean _committed = false;

					ColorTracker() {
					}

					public void actionPerformed(ActionEvent ae) {
						this._color = ConfigureMapVC.AbstractColorAwareVC.this.transformColor(pane.getColor());
						this._committed = true;
					}
				}
				ColorTracker okListener = new ColorTracker();
				ColorSelectionModel selectionModel = pane.getSelectionModel();
				// Writes every selection at once and notifies listeners, so the map reflects the
				// colour before the dialog is confirmed.
				selectionModel.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent ce) {
						ConfigureMapVC.AbstractColorAwareVC.this.writeColor(ConfigureMapVC.AbstractColorAwareVC.this.transformColor(selectionModel.getSelectedColor()));
						ConfigureMapVC.AbstractColorAwareVC.this.notifyChangeListeners();
					}
				});

				// The custom preview is built here, before the dialog opens, so subclass state
				// created in buildCustomPreviewComponent exists before any selection change.
				pane.setPreviewPanel(new CustomPreviewArea(pane.getPreviewPanel()));

				String title = "Choose " + ConfigureMapVC.AbstractColorAwareVC.this.defineActionText() + " Color";
				// The dialog is modal, so setVisible below blocks until it closes. No cancel
				// listener is passed; Cancel simply leaves _committed false.
				JDialog dialog = JColorChooser.createDialog(ConfigureMapVC.AbstractColorAwareVC.this.getView(), title, true, pane, okListener, null);

				dialog.setVisible(true);

				ConfigureMapVC.AbstractColorAwareVC.this.writeColor(okListener._color);
				if (okListener._committed) {
					// Commit and the button rebuild happen only after OK; listeners are notified
					// in either case so that a revert is seen too.
					ConfigureMapVC.AbstractColorAwareVC.this.commit();
					ConfigureMapVC.AbstractColorAwareVC.this.updateColorAwareButton();
				}
				ConfigureMapVC.AbstractColorAwareVC.this.notifyChangeListeners();
			}
		}

		protected void commit() {
		}

		protected Color transformColor(Color color) {
			return color;
		}

		private class CustomPreviewArea extends JComponent {
			private final JComponent _originalPreview;

			CustomPreviewArea(JComponent originalPreview) {
				setLayout(new BorderLayout());
				this._originalPreview = originalPreview;
				add(originalPreview, BorderLayout.WEST);
				JComponent customPreviewComponent = ConfigureMapVC.AbstractColorAwareVC.this.buildCustomPreviewComponent();
				if (null != customPreviewComponent)
					add(customPreviewComponent, BorderLayout.EAST);
				add(HorizontalLineArea.build(1), BorderLayout.SOUTH);
			}

			/**
			 * The chooser's UI shows the selected colour by setting the preview panel's
			 * foreground, and forwarding it keeps the standard swatches updating inside this
			 * wrapper.
			 */
			public void setForeground(Color color) {
				this._originalPreview.setForeground(color);
			}
		}

		protected JComponent buildCustomPreviewComponent() {
			return null;
		}

		protected abstract Color readColor();

		protected abstract void writeColor(Color color);

		protected boolean useAlternateButton() {
			return false;
		}

		/**
		 * Needs buildContent_Initial to have run first, because _areaButton is created there.
		 * Rebuilding lets useAlternateButton reflect state that was just committed.
		 */
		protected final void updateColorAwareButton() {
			this._areaButton.removeAll();
			this._areaButton.add(buildColorAwareButton());
			this._areaButton.validate();
			this._areaButton.repaint();
		}

		protected final JComponent buildColorAwareButton() {
			SetColorAction action = new SetColorAction();
			return useAlternateButton() ? LAF.Button.alternate(action) : LAF.Button.common(action);
		}

		protected JComponent buildContent_Initial() {
			this._areaButton = LAF.Area.clear();
			this._areaButton.add(buildColorAwareButton());
			return this._areaButton;
		}

		public void verify() {
		}

		final boolean requiresImage() {
			return false;
		}
	}

	private class GridVC extends ConfigureMapVC.AbstractColorAwareVC {
		private JSlider _slider;

		private GridVC() {
		}

		protected String defineActionText() {
			return "Grid";
		}

		protected Color readColor() {
			return ConfigureMapVC.this._wrp._def.getColorGrid();
		}

		protected void writeColor(Color color) {
			ConfigureMapVC.this._wrp._def.setColorGrid(color);
		}

		protected Color transformColor(Color color) {
			// Maps slider percent to alpha with truncation: 100 gives 255 and 50 gives 127.
			// _slider exists because the custom preview is built before the chooser can fire a
			// change.
			int alpha = (int) (this._slider.getValue() / 100.0D * 255.0D);

			return D20LF.C.withAlpha(color, alpha);
		}

		private JLabel _labelOpacity;

		protected JComponent buildCustomPreviewComponent() {
			this._labelOpacity = LAF.Label.left("");

			this._slider = D20LF.Spcl.slider();
			this._slider.setMinimum(0);
			this._slider.setMaximum(100);
			this._slider.setMajorTickSpacing(25);
			this._slider.setPaintTicks(true);
			// Alpha 255 gives 100, and 127 gives 49 because of truncation, so repeated open and
			// adjust cycles can drift by one percent.
			double r = readColor().getAlpha() / 255.0D;
			int alpha = (int) (r * 100.0D);
			this._slider.setValue(alpha);

			updateLabel();

			// Re-applies the new opacity to the definition's current grid colour and notifies
			// listeners, so opacity changes take effect live just as hue changes do.
			this._slider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					ConfigureMapVC.GridVC.this.writeColor(ConfigureMapVC.GridVC.this.transformColor(ConfigureMapVC.GridVC.this.readColor()));
					ConfigureMapVC.GridVC.this.notifyChangeListeners();
					ConfigureMapVC.GridVC.this.updateLabel();
				}
			});

			JComponent area = Box.createVerticalBox();
			area.add(this._labelOpacity);
			area.add(this._slider);
			PanelFactory.fixWidth(area, 120);
			return area;
		}

		private void updateLabel() {
			this._labelOpacity.setText(this._slider.getValue() + "% Opaque");
		}
	}

	private class CanvasVC extends ConfigureMapVC.AbstractColorAwareVC {
		private CanvasVC() {
		}

		protected String defineActionText() {
			return "Canvas";
		}

		protected Color readColor() {
			return ConfigureMapVC.this._wrp._def.getColorCanvas();
		}

		protected void writeColor(Color color) {
			ConfigureMapVC.this._wrp._def.setColorCanvas(color);
		}
	}

	private class FogOfWarVC extends ConfigureMapVC.AbstractColorAwareVC {
		private JCheckBox _checkCreate;

		private JCheckBox _checkApply;

		private FogOfWarVC() {

		}

		protected String defineActionText() {
			return "FoW";
		}

		protected Color readColor() {
			return ConfigureMapVC.this._wrp._def.getColorFoW();
		}

		protected void writeColor(Color color) {
			ConfigureMapVC.this._wrp._def.setColorFoW(color);
		}

		/**
		 * The checkboxes live only inside the dialog and start from the definition; their state
		 * reaches the definition only through commit after OK.
		 */
		protected JComponent buildCustomPreviewComponent() {
			this._checkCreate = LAF.Check.common("Create Easy Fog of War");
			this._checkCreate.setSelected(ConfigureMapVC.this._wrp._def.isEasyFoW());
			this._checkApply = LAF.Check.common("Hide Map Initially");
			this._checkApply.setSelected(ConfigureMapVC.this._wrp._def.isApplyEasy());
			updateApplyState();

			// Keeps "Hide Map Initially" enabled only while "Create Easy Fog of War" is selected.
			// commit still stores the apply box's checked state as it is.
			this._checkCreate.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					ConfigureMapVC.FogOfWarVC.this.updateApplyState();
				}
			});

			JComponent area = LAF.Area.clear(new GridLayout(2, 1, 2, 0));
			area.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
			area.add(this._checkCreate);
			area.add(this._checkApply);

			return LAF.Area.Floating.vertical(area);
		}

		private void updateApplyState() {
			this._checkApply.setEnabled(this._checkCreate.isSelected());
		}

		/**
		 * Read when the button is rebuilt after a commit, so the button style follows the stored
		 * easy-FoW setting.
		 */
		protected boolean useAlternateButton() {
			return ConfigureMapVC.this._wrp._def.isEasyFoW();
		}

		protected void commit() {
			ConfigureMapVC.this._wrp._def.setEasyFoW(this._checkCreate.isSelected());
			ConfigureMapVC.this._wrp._def.setApplyEasy(this._checkApply.isSelected());
		}
	}

	private class AutoCorrectVC extends ConfigureVC {
		private JButton _buttonAutoCorrect;

		protected JComponent buildContent_Initial() {

			this._buttonAutoCorrect = LAF.Button.common(new AutoCorrectAction());

			JComponent area = LAF.Area.clear();
			area.add(this._buttonAutoCorrect);

			return area;
		}

		private class AutoCorrectAction extends AbstractAction {
			AutoCorrectAction() {
				super("Auto Correct");
			}

			public void actionPerformed(ActionEvent e) {

			}
		}

		public void verify() {
		}

		boolean requiresImage() {
			return true;
		}
	}

	private class ImageFilenameAndPathVC extends ConfigureVC {
		private final JTextField _textFilename;
		private final JTextField _textPath;

		private JCheckBox _checkPath;

		ImageFilenameAndPathVC() {
			// Both fields start from the definition's image filename and image path.
			this._textFilename = D20LF.T.field(ConfigureMapVC.this._wrp._def.getImageFilename(), 18, 12);
			this._textPath = D20LF.T.field(ConfigureMapVC.this._wrp._def.getImagePath(), 18, 12);
		}

		String peekFilename() {
			return this._textFilename.getText().trim();
		}

		String peekImagePath() {
			return this._textPath.getText().trim();
		}

		public void verify() throws VerificationException {
			if (peekFilename().isEmpty()) {
				requestFocusIfNotValidating(this._textFilename);
				throw new VerificationException("Please provide a filename for the image to be stored");
			}
			// A path is required only when the definition's override flag is set; otherwise an
			// empty path passes.
			if (isPathOverridden() && peekImagePath().isEmpty()) {
				requestFocusIfNotValidating(this._textPath);
				throw new VerificationException("Please provide a path for the image to be stored");
			}
		}

		private boolean isPathOverridden() {
			return ConfigureMapVC.this._wrp._def.isOverridePath();
		}

		protected JComponent buildContent_Initial() {
			ActionListener actionListener = ConfigureMapVC.this._wrp.useOKButtonAsActionListener();
			this._textFilename.addActionListener(actionListener);
			this._textPath.addActionListener(actionListener);

			Runnable callback = new Runnable() {
				public void run() {
					ConfigureMapVC.this._wrp._def.setImageFilename(ConfigureMapVC.ImageFilenameAndPathVC.this.peekFilename());
					ConfigureMapVC.this._wrp._def.setImagePath(ConfigureMapVC.ImageFilenameAndPathVC.this.peekImagePath());
					ConfigureMapVC.ImageFilenameAndPathVC.this.notifyChangeListeners();
				}
			};

			this._checkPath = LAF.Check.common("Path");
			this._checkPath.setFont(D20LF.F.common(D20LF.L.ffCOMMON));
			// Toggling the box updates the path field and its tooltip, records the override in the
			// definition, and moves focus to the path field when override is switched on.
			this._checkPath.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					boolean override = ConfigureMapVC.ImageFilenameAndPathVC.this._checkPath.isSelected();
					ConfigureMapVC.ImageFilenameAndPathVC.this.updatePath(override);
					ConfigureMapVC.this._wrp._def.setOverridePath(override);
					if (override) {
						ConfigureMapVC.ImageFilenameAndPathVC.this._textPath.requestFocus();
					}
				}
			});

			// The initial checkbox and field state come from the definition, not from any default
			// of the checkbox.
			boolean isOverridden = isPathOverridden();
			this._checkPath.setSelected(isOverridden);
			updatePath(isOverridden);

			JComponent[] labels = {D20LF.L.labelCommonRight("Filename"),

					LAF.Area.Hugging.right(this._checkPath)};

			JComponent contents[] = {LabelOverlayArea.EmptyTextMonitor.build(this._textFilename, "Provide an Image Filename", callback),
					LabelOverlayArea.EmptyTextMonitor.build(this._textPath, "Provide an Image Path", callback)};

			return D20LF.Pnl.labeled(labels, contents, 2);
		}

		/**
		 * When override is off, the path field is both disabled and read-only, and the tooltip
		 * gains a line saying the path defaults to the module.
		 */
		private void updatePath(boolean override) {
			HTMLTooltip ttip = new HTMLTooltip();
			ttip.append("Defines where these images are stored (in res/FLR)");
			if (!override)
				ttip.br().append("Currently defaulting to Module. Select to override.");
			String conclude = ttip.conclude();

			this._checkPath.setToolTipText(conclude);
			this._textPath.setToolTipText(conclude);
			this._textPath.setEnabled(override);
			this._textPath.setEditable(override);
		}

		boolean requiresImage() {
			return true;
		}
	}

	private class ImageToolsVC extends ConfigureVC {
		private JLabel _labelDim;
		private JPopupMenu _popup;
		/**
		 * Lets a click on the button close an open popup instead of reopening it: mousePressed
		 * clears the flag while the popup is visible, the action skips showing it, and the flag is
		 * then set true again.
		 */
		private boolean _armed;
		private JButton _buttonMenu;

		ImageToolsVC() {
			this._armed = true;
		}

		public void verify() throws VerificationException {
		}

		boolean requiresImage() {
			return true;
		}

		protected JComponent buildContent_Initial() {
			Action action = new AbstractAction("Tools Menu") {
				public void actionPerformed(ActionEvent ae) {
					if (ConfigureMapVC.ImageToolsVC.this._armed) {
						// A new popup is built on every opening, with fresh actions bound to the
						// wrapper and this panel.
						ConfigureMapVC.ImageToolsVC.this._popup = D20LF.Mn.popup();
						ConfigureMapVC.ImageToolsVC.this._popup.add(D20LF.Mn.menuItem(new PixelsPerSquareAction(ConfigureMapVC.this._wrp, ConfigureMapVC.this)));
						ConfigureMapVC.ImageToolsVC.this._popup.add(D20LF.Mn.menuItem(new DragToOffsetAction(ConfigureMapVC.this._wrp, ConfigureMapVC.this)));
						ConfigureMapVC.ImageToolsVC.this._popup.add(D20LF.Mn.menuItem(new DragToDefineGridAction(ConfigureMapVC.this._wrp, ConfigureMapVC.this)));
						ConfigureMapVC.ImageToolsVC.this._popup.addSeparator();
						ConfigureMapVC.ImageToolsVC.this._popup.add(D20LF.Mn.menuItem(new ConfigureMapVC.ResetImageAction()));

						Dimension size = ConfigureMapVC.ImageToolsVC.this._popup.getPreferredSize();
						// Centres the popup vertically on the button: a 120-pixel popup over a
						// 24-pixel button gives y = -(60 - 12) = -48.
						ConfigureMapVC.ImageToolsVC.this._popup.show((Component) ae.getSource(), 0, -(size.height / 2 - ConfigureMapVC.ImageToolsVC.this._buttonMenu.getPreferredSize().height / 2));
					}
					ConfigureMapVC.ImageToolsVC.this._armed = true;
				}
			};
			this._buttonMenu = LAF.Button.common(action);
			this._buttonMenu.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent me) {
					ConfigureMapVC.ImageToolsVC.this._armed = (null == ConfigureMapVC.ImageToolsVC.this._popup || !ConfigureMapVC.ImageToolsVC.this._popup.isVisible());
				}
			});

			JComponent area = LAF.Area.clear(new GridLayout(2, 1, 0, 2));

			area.add(this._buttonMenu);
			area.add(this._labelDim = LAF.Label.common(""));
			updateDim();
			return area;
		}

		private void updateDim() {
			// Example: an original of 1000x730 padded to 1000x800 shows "1000x800*" with a tooltip
			// that names the original size.
			int imgW = ConfigureMapVC.this.imgW(), imgH = ConfigureMapVC.this.imgH();

			String dim = imgW + "x" + imgH;

			int origW = ConfigureMapVC.this._imgOriginal.getWidth(ConfigureMapVC.this._wrp), origH = ConfigureMapVC.this._imgOriginal.getHeight(ConfigureMapVC.this._wrp);
			if (imgW != origW || imgH != origH) {
				dim = dim + '*';
				this._labelDim.setToolTipText("The Map image has been resized from original size: " + origW + "x" + origH);
			} else {
				this._labelDim.setToolTipText("The Map image has size: " + dim);
			}
			this._labelDim.setText(dim);
		}
	}

	public boolean isValidating() {
		return this._isValidating;
	}

	/**
	 * Draws the current working image shifted by offset onto a new image of the same size; parts
	 * moved past the edges are cut off. Each call starts from the previous result, so offsets add
	 * up.
	 */
	void applyImageOffset(Point offset) {
		BufferedImage bImg = JAdvImageFactory.newImageARGB(imgW(), imgH());
		Graphics2D g2 = (Graphics2D) bImg.getGraphics();
		g2.drawImage(this._img, offset.x, offset.y, this._wrp);
		this._img = bImg;
	}

	boolean hasImage() {
		return (null != this._img);
	}

	Image peekImg() {
		return this._img;
	}

	Image peekImgOriginal() {
		return this._imgOriginal;
	}

	/**
	 * Returns -1 for width and height when there is no image.
	 */
	int imgW() {
		return hasImage() ? this._img.getWidth(this._wrp) : -1;
	}

	int imgH() {
		return hasImage() ? this._img.getHeight(this._wrp) : -1;
	}

	/**
	 * The name field is created in the constructor, so this works before or after the views are
	 * built.
	 */
	void requestInitialFocus() {
		this._vcNameAndModule._textName.requestFocus();
	}
}
