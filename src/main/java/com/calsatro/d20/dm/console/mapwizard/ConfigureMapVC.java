/*
 * Wizard step that gathers a new map's settings: name and module, dimensions, grid, canvas,
 * fog-of-war colour and options, and, when an image is given, the image's stored filename and
 * path. All six sub-views sit in _vcs. Each takes this object as its validator and, unless it
 * needs an image that is absent, forwards its change events to this view's listeners. verify runs
 * the same image filter and stops at the first failing sub-view. isValidToCreateMap wraps verify
 * with _isValidating set, a flag that sub-views can read through isValidating. The image can also
 * be copied into an ARGB buffer.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.calsatro.d20.laf.HorizontalLineArea;
import com.calsatro.d20.laf.LabelOverlayArea;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

final class ConfigureMapVC extends D20AbstractMVC implements ValidationListener {

	private static final Logger lg = Logger.getLogger(ConfigureMapVC.class);

	private final MapWizardWRP _wrp;
	private final Image _imgOriginal;

	final DimensionVC _vcDim;
	private final GridVC _vcGrid;
	private final CanvasVC _vcCanvas;
	private final FogOfWarVC _vcFogOfWar;
	private ImageFilenameAndPathVC _vcPath;
	private NameAndModuleVC _vcNameAndModule;
	private final ConfigureVC[] _vcs;

	private boolean _isValidating=false;

	ConfigureMapVC(MapWizardWRP wrp, Image img) {
		_wrp=wrp;
		_img=_imgOriginal=img;

		// Width and height are read with _wrp as the ImageObserver, and Image returns -1 for a
		// size that is not yet known.
		if(hasImage())
			lg.info("Image is "+imgW()+'x'+imgH()+" pixels");

		// Array order is verification order, so Name and Module problems are reported before the
		// image path.
		_vcs=new ConfigureVC[]{
			_vcNameAndModule=new NameAndModuleVC(),
			_vcDim=new DimensionVC(_wrp._def),
			_vcGrid=new GridVC(_wrp._def),
			_vcCanvas=new CanvasVC(_wrp._def),
			_vcFogOfWar=new FogOfWarVC(),
			_vcPath=new ImageFilenameAndPathVC(_wrp._def,wrp.useNextButtonAsActionListener())
		};

		ChangeListener changeListener=useAsChangeListener();
		for(ConfigureVC vc : _vcs){
			vc.pokeValiditor(this);

			// Sub-views that need an image are not wired when there is none, so their changes
			// never reach this view's listeners.
			if(hasImage() || !vc.requiresImage()){
				vc.addChangeListener(changeListener);
			}
		}
	}

	// VIEW

	@Override
	protected JComponent buildContent_Initial() {
		JComponent areaColor=Box.createHorizontalBox();
		areaColor.add(_vcGrid.buildView());
		areaColor.add(Box.createHorizontalStrut(2));
		areaColor.add(_vcCanvas.buildView());
		areaColor.add(Box.createHorizontalStrut(2));
		areaColor.add(_vcFogOfWar.buildView());

		JComponent areaDimAndColor=LAF.Area.clear(new GridLayout(2, 1, 0, 2));
		areaDimAndColor.add(_vcDim.buildView());
		areaDimAndColor.add(areaColor);

		JComponent box=Box.createHorizontalBox();
		box.setBorder(D20LF.Brdr.padded(2));
		box.add(_vcNameAndModule.buildView());
		box.add(Box.createHorizontalStrut(4));
		box.add(areaDimAndColor);

		// The path sub-view is shown only with an image, matching the requiresImage filter used in
		// verify and in the constructor.
		if(hasImage()){
			box.add(Box.createHorizontalStrut(4));
			box.add(_vcPath.buildView());
		}

		JComponent area=LAF.Area.clear();
		area.add(HorizontalLineArea.build(1),BorderLayout.NORTH);
		area.add(D20LF.Pnl.adjustable(box));
		return area;
	}

	// CONTROL

	boolean isValidToCreateMap() {
		_isValidating=true;
		try {
			verify();
		} catch(UserVisibleException uve) {
			return false;
		} finally {
			_isValidating=false;
		}
		return true;
	}

	@Override
	public void verify() throws VerificationException {
		boolean hasImage=hasImage();

		for(ConfigureVC vc : _vcs){
			if(hasImage || !vc.requiresImage()){
				vc.verify();
			}
		}
	}

	BufferedImage manufactureImageOrNull(ImageObserver obs) {
		if(null==_img)
			return null;

		// Copies the image at its own size into a fresh ARGB buffer. With no image there is
		// nothing to copy and null is returned.
		BufferedImage bImg=JAdvImageFactory.newImageARGB(imgW(), imgH());
		Graphics2D g2=(Graphics2D)bImg.getGraphics();
		g2.drawImage(_img, 0, 0, obs);
		g2.dispose();
		return bImg;
	}

	void requestInitialFocus() {
		_vcNameAndModule._textName.requestFocus();
	}

	class NameAndModuleVC extends ConfigureVC {
		private final JTextField _textName;
		private final JTextField _textModule;

		NameAndModuleVC() {
			_textName=D20LF.T.field(_wrp._def.getName(), 18, 12);
			_textModule=D20LF.T.field(_wrp._def.getModule(), 18, 12);
		}

		@Override
		protected JComponent buildContent_Initial() {
			ActionListener actionListener=_wrp.useNextButtonAsActionListener();
			_textName.addActionListener(actionListener);
			_textModule.addActionListener(actionListener);

			// Each edit writes both trimmed fields into the shared definition before listeners are
			// notified.
			Runnable callback=new Runnable(){
				@Override
				public void run() {
					_wrp._def.setName(peekName());
					_wrp._def.setModule(peekModule());
					notifyChangeListeners();
				}
			};

			String[] labels={
				"Name",
				"Module"
			};

			JComponent[] contents={
				LabelOverlayArea.EmptyTextMonitor.build(_textName, "Provide a Name", callback),
				LabelOverlayArea.EmptyTextMonitor.build(_textModule, "Provide a Module", callback)
			};

			return D20LF.Pnl.labeled(labels, contents, 2);
		}

		// CONV

		String peekName() {
			return _textName.getText().trim();
		}

		String peekModule() {
			return _textModule.getText().trim();
		}

		// VERIFIER

		private void verifyName() throws VerificationException {
			String name=peekName();
			if(name.isEmpty() || "".equals(name)){
				requestFocusIfNotValidating(_textName);
				throw new VerificationException("Please provide a descriptive Name");
			}
		}

		public void verify() throws VerificationException {
			verifyName();

			String module=peekModule();
			if(module.isEmpty()){
				requestFocusIfNotValidating(_textModule);
				throw new VerificationException("Please provide a Module to organize this Map");
			}
		}

		@Override
		boolean requiresImage() {
			return false;
		}

	}

	/**
	 * Trimmed text is parsed as an int. Non-numbers and values below MIN_PIX both end as the same
	 * UserVisibleException: " 12 " gives 12, while "0" and "abc" fail.
	 */
	static int acquirePPS(JTextComponent text) throws UserVisibleException {
		String input = text.getText().trim();
		try {
			int pps = Integer.parseInt(input);
			if (pps < MIN_PIX)
				throw new NumberFormatException("PPS must be > 0");
			return pps;
		} catch (NumberFormatException nfe) {
			throw new UserVisibleException("Please enter a valid value.");
		}
	}

	private static final int MIN_PIX = 1;

	// FOG of WAR

	private class FogOfWarVC extends AbstractColorAwareVC {
		private JCheckBox _checkCreate;
		private JCheckBox _checkApply;

		@Override
		protected String defineActionText() {
			return "FoW";
		}

		@Override
		protected Color readColor() {
			return _wrp._def.getColorFoW();
		}

		@Override
		protected void writeColor(Color color) {
			_wrp._def.setColorFoW(color);
		}

		@Override
		protected JComponent buildCustomPreviewComponent() {

			_checkCreate = LAF.Check.common("Create Easy Fog of War");
			_checkCreate.setSelected(_wrp._def.isEasyFoW());

			_checkApply = LAF.Check.common("Hide Map Initially");
			_checkApply.setSelected(_wrp._def.isApplyEasy());
			// Runs once for the starting state and again on each toggle of the create box, so Hide
			// Map Initially is usable only when Easy Fog of War is chosen.
			updateApplyState();

			_checkCreate.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					updateApplyState();
				}
			});

			JComponent area = LAF.Area.clear(new GridLayout(2, 1, 2, 0));
			area.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
			area.add(_checkCreate);
			area.add(_checkApply);

			return LAF.Area.Floating.vertical(area);
		}

		private void updateApplyState() {
			_checkApply.setEnabled(_checkCreate.isSelected());
		}

		@Override
		protected boolean useAlternateButton() {
			return _wrp._def.isEasyFoW();
		}

		@Override
		protected void commit() {
			// Both boxes are written, so the apply value is stored even while its checkbox is
			// disabled.
			_wrp._def.setEasyFoW(_checkCreate.isSelected());
			_wrp._def.setApplyEasy(_checkApply.isSelected());
		}
	}

	public boolean isValidating() {
		return _isValidating;
	}

	final boolean hasImage(){return null!=_img;}

	private final Image _img;
	Image peekImg(){return _img;}

	Image peekImgOriginal() {
		return _imgOriginal;
	}

	/**
	 * Returns -1 when there is no image, the same value Image uses for an unknown size.
	 */
	int imgW(){return hasImage() ? _img.getWidth(_wrp) : -1;}
	int imgH(){return hasImage() ? _img.getHeight(_wrp) : -1;}
}
