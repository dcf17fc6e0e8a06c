/*
 * Shows a modal dialog that applies a chosen chain of image edits to one image file or to every
 * file found under a directory, writing each result to the same file it was read from. The
 * constructor builds checkboxes and number fields seeded from the static Memory holder. Pressing
 * OK validates the ticked options and starts ImageLogic, which asks for confirmation unless expert
 * mode is on and then walks the files. For each file, process picks a format from the extension,
 * reads the image with ImageIO and runs the ticked steps in a fixed order: square, rotate, offset,
 * resize, crop, rescale. Each step stores its settings back into Memory, so the next dialog opens
 * with them. The static rescale helpers are public and work on any Image.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.HTMLTooltip;
import com.evrenix.jfx.thread.MinPause;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.document.NumericDocument;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class BulkImageWRP extends D20OKReadyPanel {
	
	// Constants ///////////////////////////////////////////////////////////

	private static final float BAD_RESCALE_FACTOR = -1f;

	// Remembered Settings /////////////////////////////////////////////////
	
	private static class Memory {
		/**
		 * Static, so these values last for the whole JVM run and are shared by every instance; a
		 * dialog reads them once while building its controls, and process writes them back for
		 * each file it edits.
		 */
		private static boolean _makeSquare=false, _rotate=false;
		/**
		 * Only the starting value; rotate overwrites it with the angle last applied.
		 */
		private static int _rotateAngle = 180;
		private static boolean _offset=false;
		private static int _offsetX=0, _offsetY=0;
		private static boolean _resize = false;
		private static int _resizeW=100, _resizeH=100;
		
		private static boolean _crop = false;
		private static int _cropW=100, _cropH=100;
		
		/**
		 * Unlike the other settings, _expert is written at the end of every ImageLogic.work run,
		 * even when no file was processed; the others are written only once a file reaches the
		 * edit steps.
		 */
		private static boolean _expert = false;
		
		private static boolean _rescale = false;
		private static float _rescaleFactor = 0.5f;
		
	}
	
	// Inner Types /////////////////////////////////////////////////////////
	
	private static class TripCheckboxAdapter extends FocusAdapter {
		/**
		 * The checkbox to tick when an attached field gains focus; the adapter only ever selects
		 * it, so moving focus away never clears the option.
		 */
		private final JCheckBox _check;
		
		private TripCheckboxAdapter(JCheckBox check) {
			this._check=check;
		}
		
		@Override
		public void focusGained(FocusEvent fe) {
			this._check.setSelected(true);
		}
	}
	
	// Fields //////////////////////////////////////////////////////////////

	private final DM _dm;
	
	/**
	 * Wraps the whole content and is the parent for error and confirmation dialogs, progress
	 * messages and the worker; its isShowing state later tells whether the window is still open.
	 */
	private final BlockerView _blocker;
	private JCheckBox _checkMakeSquare, _checkRotate, _checkOffset, _checkResize, _checkCrop, _checkExpert;
	private JTextField _textRotate, _textOffsetX, _textOffsetY, _textResizeW, _textResizeH, _textCropW, _textCropH, _textFile;
	private JCheckBox _checkRescale;
	private JTextField _textRescaleFactor;

	// Construction ////////////////////////////////////////////////////////
	
	public BulkImageWRP(DM dm) {
		this._dm=dm;
		
		this.setLayout(new BorderLayout());
		
		// buildContent runs before _blocker is assigned, so it must not use the blocker directly;
		// ChooseFileAction reads it only when clicked.
		this._blocker = D20LF.Spcl.blocker(buildContent());
		this.add(this._blocker, BorderLayout.CENTER);
		
		setModal(true);
		setResizable(false);
	}

	private JComponent buildContent() {
		this._checkMakeSquare= LAF.Check.dialog("1. Make Square");
		this._checkMakeSquare.setToolTipText("The image will be made a perfect square, adding width or height as needed and keeping centered");
		this._checkMakeSquare.setSelected(Memory._makeSquare);
		
		// Passed to every numeric field builder below, so all the value fields share one size.
		final int FIELD_WIDTH = 14;
		
		this._checkRotate = LAF.Check.dialog("2. Set Rotation");
		this._checkRotate.setToolTipText("The image will be assigned the given rotation angle in degrees");
		this._checkRotate.setSelected(Memory._rotate);
		this._textRotate = D20LF.T.fieldNonNegInt(Integer.toString(Memory._rotateAngle), FIELD_WIDTH);
		// Focusing the angle field ticks Set Rotation, so entering a value turns the step on
		// without a separate click.
		this._textRotate.addFocusListener(new TripCheckboxAdapter(this._checkRotate));
		
		JComponent areaRotate = PanelFactory.newClearPanel();
		areaRotate.add(this._checkRotate, BorderLayout.CENTER);
		areaRotate.add(PanelFactory.newFloatingPanelV(this._textRotate), BorderLayout.EAST);

		this._checkOffset = LAF.Check.dialog("3. Offset");
		this._checkOffset.setToolTipText("The image will be offset by the given number of pixels");
		this._checkOffset.setSelected(Memory._offset);
		// Offsets use fieldAnyInt unlike the other numeric fields, because a negative x or y
		// shifts the image left or up in offset.
		this._textOffsetX = D20LF.T.fieldAnyInt(Integer.toString(Memory._offsetX), FIELD_WIDTH);
		this._textOffsetY = D20LF.T.fieldAnyInt(Integer.toString(Memory._offsetY), FIELD_WIDTH);
		
		this._checkResize = LAF.Check.dialog("4. Resize");
		this._checkResize.setToolTipText("The image will be resized to the given number of pixels");
		this._checkResize.setSelected(Memory._resize);
		this._textResizeW = D20LF.T.fieldNonNegInt(Integer.toString(Memory._resizeW), FIELD_WIDTH);
		this._textResizeH = D20LF.T.fieldNonNegInt(Integer.toString(Memory._resizeH), FIELD_WIDTH);
		
		this._checkCrop = LAF.Check.dialog("5. Crop");
		this._checkCrop.setToolTipText("The image will be cropped to the given number of pixels");
		this._checkCrop.setSelected(Memory._crop);
		this._textCropW = D20LF.T.fieldNonNegInt(Integer.toString(Memory._cropW), FIELD_WIDTH);
		this._textCropH = D20LF.T.fieldNonNegInt(Integer.toString(Memory._cropH), FIELD_WIDTH);
		
		this._checkRescale = LAF.Check.dialog("6. Rescale");
		this._checkRescale.setToolTipText("Rescale the image by the given factor.");
		this._checkRescale.setSelected(Memory._rescale);
		this._textRescaleFactor = D20LF.T.field(Float.toString(Memory._rescaleFactor), new NumericDocument(true), FIELD_WIDTH, 3);
		
		this._checkExpert= LAF.Check.dialog("7. Expert Mode");
		this._checkExpert.setToolTipText("Expert mode will not show a confirmation prompt and will leave this dialog open after the operation is complete.");
		this._checkExpert.setSelected(Memory._expert);
		
		this._textFile= D20LF.T.field("", 11, 30);
		HTMLTooltip ttip = new HTMLTooltip();
		ttip.append("The path to the file or directory to process.");
		ttip.br().append("The Choose button currently only supports single files;");
		ttip.br().append("however; after selecting a single file the end of the path");
		ttip.br().append("may be removed to target the directory.");
		this._textFile.setToolTipText(ttip.toString());

		JComponent areaFile = PanelFactory.newClearPanel(new BorderLayout(2, 0));
		areaFile.add(this._textFile, BorderLayout.CENTER);
		areaFile.add(LAF.Button.common(new ChooseFileAction()), BorderLayout.EAST);
		
		JComponent areaRescale = LAF.Area.clear();
		areaRescale.add(this._checkRescale, BorderLayout.WEST);
		areaRescale.add(this._textRescaleFactor, BorderLayout.EAST);
		
		// GridLayout(0, 2) fills two columns row by row, so the seven option areas form three full
		// rows and a last row holding only Expert Mode.
		JComponent areaChecks = PanelFactory.newClearPanel(new GridLayout(0, 2, 4, 2));
		areaChecks.add(PanelFactory.newHuggingPanelW(this._checkMakeSquare));
		areaChecks.add(areaRotate);
		areaChecks.add(buildContentTwoBy(this._checkOffset, this._textOffsetX, this._textOffsetY));
		areaChecks.add(buildContentTwoBy(this._checkResize, this._textResizeW, this._textResizeH));
		areaChecks.add(buildContentTwoBy(this._checkCrop, this._textCropW, this._textCropH));
		areaChecks.add(areaRescale);
		areaChecks.add(this._checkExpert);
		
		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 4));
		area.add(areaChecks, BorderLayout.NORTH);
		area.add(areaFile, BorderLayout.SOUTH);
		area.setBorder(D20LF.Brdr.padded(4));
		
		return area;
	}
	
	@Override
	protected void recognizeWindowOpened(WindowEvent we) {
		// Fires the "bulk_image" hint each time the window opens, anchored on this dialog.
		this._dm.triggerHint("bulk_image", this);
	}

	/**
	 * Lays out a checkbox next to a "w x h" pair of fields and hooks one shared focus adapter to
	 * both fields, so focusing either field ticks the checkbox.
	 */
	private static JComponent buildContentTwoBy(JCheckBox check, JTextField text1, JTextField text2) {
		TripCheckboxAdapter focuser = new TripCheckboxAdapter(check);
		text1.addFocusListener(focuser);
		text2.addFocusListener(focuser);
		JComponent areaInput = Box.createHorizontalBox();
		areaInput.add(PanelFactory.newFloatingPanelV(text1));
		areaInput.add(LAF.Label.dialog(" x "));
		areaInput.add(PanelFactory.newFloatingPanelV(text2));
		
		JComponent area = PanelFactory.newClearPanel();
		area.add(check, BorderLayout.CENTER);
		area.add(areaInput, BorderLayout.EAST);
		return area;
	}

	@Override
	public String getTitle() {
		return "Bulk Image Processor";
	}

	private boolean isMakeSquare() {
		return this._checkMakeSquare.isSelected();
	}
	
	private boolean isRotate() {
		return this._checkRotate.isSelected();
	}
	
	/**
	 * Returns -1 for text that does not parse, so the range check in recognizePressedOK, which
	 * allows 0 to 360, rejects it.
	 */
	private int getRotation() {
		try {
			return Integer.parseInt(this._textRotate.getText());
		} catch(NumberFormatException nfe) {
			return -1;
		}
	}
	
	private boolean isOffset() {
		return this._checkOffset.isSelected();
	}
	
	/**
	 * Null when either field fails to parse; one bad field discards both values.
	 */
	private Point getOffset() {
		try {
			int x = Integer.parseInt(this._textOffsetX.getText());
			int y = Integer.parseInt(this._textOffsetY.getText());
			return new Point(x, y);
		} catch(NumberFormatException nfe) {
			return null;
		}
	}
	
	private boolean isResize() {
		return this._checkResize.isSelected();
	}
	
	/**
	 * Same rule as getOffset: null when either width or height fails to parse.
	 */
	private Dimension getResize() {
		try {
			int w = Integer.parseInt(this._textResizeW.getText());
			int h = Integer.parseInt(this._textResizeH.getText());
			return new Dimension(w, h);
		} catch(NumberFormatException nfe) {
			return null;
		}
	}
	
	private boolean isRescale() {
		return this._checkRescale.isSelected();
	}
	
	private float getRescaleFactor() {
		try {
			final float factor = Float.parseFloat(this._textRescaleFactor.getText());
			return factor;
		} catch(NumberFormatException nfe) {
			return BAD_RESCALE_FACTOR;
		}
	}
	
	private boolean isCrop() {
		return this._checkCrop.isSelected();
	}
	
	/**
	 * Null when either field fails to parse, which recognizePressedOK turns into a crop error.
	 */
	private Dimension getCrop() {
		try {
			int w = Integer.parseInt(this._textCropW.getText());
			int h = Integer.parseInt(this._textCropH.getText());
			return new Dimension(w, h);
		} catch(NumberFormatException nfe) {
			return null;
		}
	}
	
	private boolean isExpert() {
		return this._checkExpert.isSelected();
	}

	@Override
	protected void recognizePressedOK() throws Exception {
		// Each ticked option is checked in the order below, and the first bad one throws with
		// focus moved to its field. Make Square needs no value, so it only counts toward
		// optionChosen; Expert Mode does not count at all.
		boolean optionChosen = false;
		
		optionChosen |= isMakeSquare();
		
		if(isRotate()) {
			int rotation = getRotation();
			// Both ends are allowed, so 0 and 360 pass while the -1 from a parse failure does not.
			if(rotation<0 || rotation>360) {
				this._textRotate.requestFocus();
				throw new UserVisibleException("Please choose a rotation >= 0 and <= 360.");
			}
			optionChosen = true;
		}
		
		if(isOffset()) {
			Point offset = getOffset();
			if(null == offset) {
				this._textOffsetX.requestFocus();
				throw new UserVisibleException("Please choose a valid offset vector.");
			}
			optionChosen = true;
		}
		
		if(isResize()) {
			Dimension resize = getResize();
			if(null == resize) {
				this._textResizeW.requestFocus();
				throw new UserVisibleException("Please choose a valid resize dimension.");
			}
			optionChosen = true;
		}
		
		if(isCrop()) {
			Dimension crop = getCrop();
			if(null == crop) {
				this._textCropW.requestFocus();
				throw new UserVisibleException("Please choose a valid crop dimension.");
			}
			optionChosen = true;
		}
		
		if(isRescale()) {
			final float factor = getRescaleFactor();
			// The parse-failure sentinel is negative, so unparseable text is rejected the same way
			// as a factor that is not positive.
			if( factor <= 0 ) {
				this._textRescaleFactor.requestFocus();
				throw new UserVisibleException("Please choose a valid rescale factor");
			}
			optionChosen = true;
		}
	
		if(!optionChosen) {
			throw new UserVisibleException("Please choose at least one option.");
		}
		
		// Only emptiness is checked here; whether the path exists is decided later in
		// ImageLogic.work, which shows an error and re-enables OK.
		if(this._textFile.getText().trim().isEmpty()) {
			this._textFile.requestFocus();
			throw new UserVisibleException("Please choose a file or directory.");
		}
		
		// Disabled before the worker starts so OK cannot be pressed again while files are
		// processed; ImageLogic.work either re-enables it or disposes the window when it finishes.
		setEnabled_OK(false);
		
		// The constructor starts the worker, so creating it is enough and no reference is kept.
		new ImageLogic();
		
		// Called after the worker has started; closing the dialog or reopening OK is then left to
		// ImageLogic.work.
		haltOKRecognition();
	}
	
	private class ChooseFileAction extends AbstractAction {
		private ChooseFileAction() {
			super("Choose");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// On UserCancelledException below, the path field keeps its previous text.
				File file = D20LF.Dlg.showFileOpen(BulkImageWRP.this._dm, BulkImageWRP.this._blocker, ChooseFileAction.class.getName(), null, "Choose");
				BulkImageWRP.this._textFile.setText(file.getAbsolutePath());
			} catch(UserCancelledException uce) {
				// do nothing
			}
		}
	}
	
	private class ImageLogic extends BlockerControl {
		private ImageLogic() {
			// Starts with "..." as the blocker message; processFile and processDirectory replace
			// it with each file's name.
			super(ImageLogic.class.getName(), "...", BulkImageWRP.this._blocker, false);
			startThread();
		}

		@Override
		protected void work() {
			boolean done = false;
			File file = new File(BulkImageWRP.this._textFile.getText());
			if(file.exists()) {
				// Built from the same getters that process uses, so the list names just the steps
				// that will run, in the order they are applied.
				StringBuilder msg = new StringBuilder("This process will:\n");
				if(BulkImageWRP.this.isMakeSquare()) {
					msg.append("* Make the image a perfect square\n");
				}
				if(BulkImageWRP.this.isRotate()) {
					msg.append("* Rotate the image to ").append(BulkImageWRP.this.getRotation()).append(" degrees\n");
				}
				if(BulkImageWRP.this.isOffset()) {
					Point offset = BulkImageWRP.this.getOffset();
					// Offset was validated in recognizePressedOK before this worker started, which
					// is why the point is used here without a null check.
					msg.append("* Offset the image by (").append(offset.x).append(',').append(offset.y).append(") pixels\n");
				}
				if(BulkImageWRP.this.isResize()) {
					Dimension size = BulkImageWRP.this.getResize();
					msg.append("* Resize the image to ").append(size.width).append('x').append(size.height).append(" pixels\n");
				}
				if(BulkImageWRP.this.isCrop()) {
					Dimension size = BulkImageWRP.this.getCrop();
					msg.append("* Crop the image to ").append(size.width).append('x').append(size.height).append(" pixels\n");
				}
				if(BulkImageWRP.this.isRescale()) {
					float factor = BulkImageWRP.this.getRescaleFactor();
					msg.append("* Rescale the image by a factor of ").append(factor).append('\n');
				}
				if(file.isFile()) {
					msg.append("for file: ").append(file.getAbsolutePath());
					// Expert mode skips the confirmation; a declined confirmation leaves done
					// false, which re-enables OK below.
					if(BulkImageWRP.this.isExpert() || D20LF.Dlg.showConfirmation(BulkImageWRP.this._blocker, msg.toString())) {
						done = processFile(file);
					}
				} else if(file.isDirectory()) {
					msg.append("for all files in directory (including all its subdirectories): ").append(file.getAbsolutePath());
					if(BulkImageWRP.this.isExpert() || D20LF.Dlg.showConfirmation(BulkImageWRP.this._blocker, msg.toString())) {
						try {
							// A UserCancelledException means the user chose to stop after a failed
							// file; files already processed stay changed on disk, and done stays
							// false.
							processDirectory(file);
							done = true;
						} catch(UserCancelledException uce) {
							// do nothing
						}
					}
				} else {
					// Reached for a path that exists but is neither a regular file nor a
					// directory; it is only logged, and OK is re-enabled below.
					LoggingManager.severe(ImageLogic.class, "Unexpected file type: "+file);
				}
			} else {
				D20LF.Dlg.showError(BulkImageWRP.this._blocker, file.getAbsolutePath()+" is not a valid file or directory.");
			}
			
			Memory._expert = BulkImageWRP.this.isExpert();
			
			if(done) {
				// Expert mode keeps the dialog open for the next path: OK is re-enabled, the path
				// is cleared and focus is requested for the path field.
				if(BulkImageWRP.this.isExpert()) {
					BulkImageWRP.this.setEnabled_OK(true);
					BulkImageWRP.this._textFile.setText("");
					BulkImageWRP.this._blocker.setComponentRequestingFocus(BulkImageWRP.this._textFile);
				} else {
					disposeWindow();
				}
				// After disposeWindow the blocker is no longer showing, so the disclaimer hint is
				// anchored on the application's blocker view instead.
				Component anchor = BulkImageWRP.this._blocker.isShowing() ? BulkImageWRP.this._blocker : BulkImageWRP.this._dm.accessAppBlockerView();
				BulkImageWRP.this._dm.triggerHint("bulk_image_disclaimer", anchor);
			} else {
				BulkImageWRP.this.setEnabled_OK(true);
			}
		}
	}
	
	/**
	 * Returns true when process ends without a UserVisibleException, including for a file skipped
	 * for its extension. The error dialog is shown here, so work only has to re-enable OK on
	 * false.
	 */
	private boolean processFile(File file) {
		MinPause paws = new MinPause(1000);
		try {
			this._blocker.updateMessage("Processing "+file.getName()+"...");
			process(file);
			// Concluded only on success; on failure the error dialog is shown instead.
			paws.conclude();
			return true;
		} catch(UserVisibleException uve) {
			D20LF.Dlg.showError(this._blocker, "Failed to process: "+file.getAbsolutePath(), uve);
			return false;
		}
	}
	
	private void processDirectory(File dir) throws UserCancelledException {
		List<File> files = FileLibrary.getDirectoryContent(dir, true, null);
		
		MinPause paws = new MinPause(1000);
		// A failing file prompts the user: answering yes moves on to the next file, answering no
		// throws UserCancelledException, which work catches. Files with unsupported extensions are
		// skipped inside process without a prompt.
		for(File file : files) {
			try {
				this._blocker.updateMessage("Processing "+file.getName()+"...");
				process(file);
			} catch (UserVisibleException e) {
				boolean quit = !D20LF.Dlg.showConfirmation(this._blocker, "Failed to process: "+file.getAbsolutePath()+".\nDo you wish to continue?");
				if(quit) {
					throw new UserCancelledException("cancel");
				}
			}
		}
		
		// One MinPause spans the whole loop and is concluded only when every file has been handled
		// without cancellation.
		paws.conclude();
	}
	
	private void process(File file) throws UserVisibleException {

		// The first Format whose matches accepts the extension wins, and the same format is used
		// to write the file back, so the file keeps its type.
		String extension = FileLibrary.getExtension(file);
		D20ImageUtil.Format format = null;
		for(D20ImageUtil.Format knownFormat : D20ImageUtil.Format.values()) {
			if(knownFormat.matches(extension)) {
				format = knownFormat;
				break;
			}
		}
		
		if(null == format) {
			LoggingManager.info(BulkImageWRP.class, "Ignoring file with unsupported extension: "+file.getAbsolutePath());
			return;
		}
		
		Image img;
		try {
			// ImageIO.read returns null when no installed reader recognises the data, so both the
			// exception and a null result become the same user-visible error.
			img = ImageIO.read(file);
		} catch(IOException ioe) {
			throw new UserVisibleException("Failed to read image file: "+file.getAbsolutePath(), ioe);
		}
		if(null == img) {
			throw new UserVisibleException("Failed to read image file: "+file.getAbsolutePath());
		}
		
		try {
			// Assignment, not comparison: each condition stores the checkbox state in Memory and
			// then tests it. Each step takes the previous step's output, so a resize to 100x100
			// followed by a crop to 50x50 crops the already resized image.
			if(Memory._makeSquare = isMakeSquare()) {
				img = D20ImageUtil.makeSquare(img, this);
			}
			
			if(Memory._rotate = isRotate()) {
				img = rotate(img);
			}
			
			if(Memory._offset = isOffset()) {
				img = offset(img);
			}
			
			if(Memory._resize = isResize()) {
				img = resize(img);
			}
			
			if(Memory._crop = isCrop()) {
				img = crop(img);
			}
			
			if(Memory._rescale = isRescale()) {
				img = rescale(img);
			}
			
			// The edited image is written to the same File that was read.
			D20ImageUtil.writeToFile(file, img, this, format);
		} catch(OutOfMemoryError oome) {
			// Only memory errors raised during the edits or the write are converted here; reading
			// the image happens before this try.
			throw new D20LF.OOM("If that doesn't work try reducing the size of the source image outside of d20pro and try again.", oome);
		}
	}

	private BufferedImage rotate(Image img) {
		// The angle is re-parsed from the field for each file, and the value actually applied is
		// what Memory keeps.
		final int facing = getRotation();
		Memory._rotateAngle = facing;
		final int w = img.getWidth(this);
		final int h = img.getHeight(this);
		
		// Copies the source, whatever its Image type, into a same-sized ARGB buffer, because
		// rotateImage takes a BufferedImage together with its bounds as a Rectangle.
		BufferedImage bImg = JAdvImageFactory.newImageARGB(w, h);
		bImg.getGraphics().drawImage(img, 0, 0, w, h, 0, 0, w, h, this);
		
		return AbstractCreatureInPlay.rotateImage(bImg, new Rectangle(w, h), facing);
	}
	private BufferedImage offset(Image img) {
		Point offset = getOffset();
		Memory._offsetX = offset.x;
		Memory._offsetY = offset.y;
		final int w = img.getWidth(this);
		final int h = img.getHeight(this);
		BufferedImage bImg = JAdvImageFactory.newImageARGB(w, h);
		// The canvas keeps the source size, so shifted pixels past an edge are lost. For example,
		// offset (10, -5) on a 100x100 image puts source column 0 at x=10 and drops columns 90 to
		// 99; source row 5 lands at y=0.
		bImg.getGraphics().drawImage(img, offset.x, offset.y, this);
		return bImg;
	}
	private BufferedImage resize(Image img) {
		Dimension resize = getResize();
		Memory._resizeW = resize.width;
		Memory._resizeH = resize.height;
		final int w = img.getWidth(this);
		final int h = img.getHeight(this);
		BufferedImage bImg = JAdvImageFactory.newImageARGB(resize.width, resize.height);
		// Maps the full source rectangle onto the full target and ignores aspect ratio: a 200x100
		// image resized to 100x100 is halved horizontally and unchanged vertically.
		bImg.getGraphics().drawImage(img, 0, 0, resize.width, resize.height, 0, 0, w, h, this);
		return bImg;
	}
	private BufferedImage crop(Image img) {
		Dimension crop = getCrop();
		Memory._cropW = crop.width;
		Memory._cropH = crop.height;
		final int w = img.getWidth(this);
		final int h = img.getHeight(this);
		
		BufferedImage bImg = JAdvImageFactory.newImageARGB(crop.width, crop.height);
		
		final int dx1, dx2, sx1, sx2, dy1, dy2, sy1, sy2;
		
		// Centres the crop on each axis. For example, a 200-wide image cropped to 100 gives
		// sx1=50, sx2=150, dx1=0 and dx2=100. A 200-wide image "cropped" to 300 gives dx1=50,
		// dx2=250, sx1=0 and sx2=200, which centres the smaller image in the wider canvas.
		if(crop.width < w) {
			dx1 = 0;
			dx2 = crop.width;
			// Integer division puts the odd pixel on the right: 201 wide cropped to 100 gives
			// sx1=50 and sx2=150, dropping 50 columns on the left and 51 on the right.
			sx1 = (w-crop.width)/2;
			sx2 = sx1+crop.width;
		} else {
			dx1 = (crop.width - w)/2;
			dx2 = dx1+w;
			sx1 = 0;
			sx2 = w;
		}
		
		// The vertical axis follows the same rule independently, so one axis can be trimmed while
		// the other is padded; 200x100 cropped to 100x300 takes source columns 50 to 150 and
		// places the rows at dy1=100, dy2=200.
		if(crop.height < h) {
			dy1 = 0;
			dy2 = crop.height;
			sy1 = (h-crop.height)/2;
			sy2 = sy1+crop.height;
		} else {
			dy1 = (crop.height - h)/2;
			dy2 = dy1+h;
			sy1 = 0;
			sy2 = h;
		}
		
		bImg.getGraphics().drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, this);
		return bImg;
	}
	private BufferedImage rescale( Image img ) {
		// Stores the factor first and passes the stored value on, so Memory holds the factor last
		// applied.
		Memory._rescaleFactor = getRescaleFactor();
		return BulkImageWRP.rescale(img, Memory._rescaleFactor, this );
	}

	/**
	 * Rescales an image by a factor
	 * @param image The image to rescale
	 * @param rescaleFactor the factor by which to rescale
	 * @param obs Observer
	 * @return A BufferedImage of the input image rescaled by the desired factor. 
	 */
	public static BufferedImage rescale( Image image, float rescaleFactor, ImageObserver obs ) {
		int w = image.getWidth(obs);
		int h = image.getHeight(obs);
		// Sizes are truncated, so 201 wide at a factor of 0.5 becomes 100. A side that truncates
		// to 0 is kept at 1 pixel.
		return getTransparentScaledImage(image, w, h, Math.max(1, (int) ((float)w*rescaleFactor)), Math.max(1, (int) ((float)h*rescaleFactor)));
	}

	/**
	 * Rescales an image to an outer bounding box while maintaining the aspect ratio. Fits entire image within the outer bounding box. White pixels, including the padding around the scaled image, are replaced with transparent.
	 *   
	 * @param originalImage Image to resize
	 * @param originalWidth Initial width of image
	 * @param originalHeight Initial height of image
	 * @param finalWidth Outer bounding box width
	 * @param finalHeight Outer bounding box height
	 * @return An ARGB image of the bounding box size containing the centered, scaled image
	 */
    public static BufferedImage getTransparentScaledImage( Image originalImage, int originalWidth, int originalHeight, int finalWidth, int finalHeight ) {
        // Compared with the box's ratio to decide which side fills the box; the other side is
        // derived from the source ratio so nothing is distorted.
        double aspectRatio = (double) originalWidth / originalHeight;
        double boundaryAspect = (double) finalWidth  / finalHeight;
        int newWidth, newHeight;

        // For a 400x200 source in a 100x100 box, 2.0 > 1.0, so newWidth=100 and
        // newHeight=round(100/2.0)=50, giving yOffset=25 below. From rescale, 201x100 at 0.5 gives
        // a 100x50 box; 2.01 > 2.0, so newWidth=100 and newHeight=round(49.75)=50, leaving no
        // padding.
        if ( aspectRatio > boundaryAspect ) {
            //Width is the dominant dimension; stretch width out to max, scale height to match
            newWidth = finalWidth;
            newHeight = (int) Math.round( newWidth / aspectRatio );
        } else {
            //Height is the dominant dimension
            newHeight = finalHeight;
            newWidth  = (int) Math.round( aspectRatio * newHeight );
        }
        
        //Adjust pixel offset to scaled image
        int xOffset = (finalWidth - newWidth) / 2;
        // Truncating division puts any odd leftover pixel on the right or bottom; a one-pixel gap
        // gives an offset of 0.
        int yOffset = (finalHeight - newHeight) / 2;
        
        //Create image and draw originalImage on a white background, then mask the white as transparent
        BufferedImage intermediateImage = new BufferedImage(finalWidth, finalHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D gi = intermediateImage.createGraphics();
        gi.setComposite(AlphaComposite.SrcOver);
        gi.setColor(Color.WHITE);
        gi.fillRect(0, 0, finalWidth, finalHeight);
        // TYPE_INT_RGB has no alpha, so transparent source pixels come out white against this
        // background and then, together with truly white pixels, become transparent in the next
        // step.
        gi.drawImage(originalImage, xOffset, yOffset, xOffset + newWidth, yOffset + newHeight, 0, 0, originalWidth, originalHeight, Color.WHITE, null);
        gi.dispose();  
        // makeColorTransparent returns a Toolkit Image built from a filtered producer rather than
        // a BufferedImage, which is why a second copy into an ARGB buffer follows.
        Image intermediateWithTransparentPixels = BulkImageWRP.makeColorTransparent(intermediateImage, Color.WHITE);
        
        //Create image and draw intermediate image to final size
        BufferedImage finalImage = new BufferedImage(finalWidth, finalHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gf = finalImage.createGraphics();
        gf.setComposite(AlphaComposite.SrcOver);
        gf.setColor(new Color(0,0,0,0));
        gf.fillRect(0, 0, finalWidth, finalHeight);
        // Drawn at the same size, so this pass only turns the filtered image into a TYPE_INT_ARGB
        // BufferedImage without scaling it again.
        gf.drawImage(intermediateWithTransparentPixels, 0, 0, finalWidth, finalHeight, new Color(0,0,0,0), null);
        gf.dispose();  
        
        return finalImage;
    }
	
	/**
	 * Replaces a color with transparent in an image. 
	 * Only pixels exactly matching the color (ignoring alpha) are replaced.
	 * @param im Image to subtract a color
	 * @param color Color to subtract
	 * @return Image with color replaced with transparent
	 */
    public static Image makeColorTransparent( Image im, final Color color ) {
        // Only the pixel value decides the result; the x and y arguments of filterRGB are not
        // used.
        ImageFilter filter = new RGBImageFilter() {

          // the color we are looking for... Alpha bits are set to opaque
          public int markerRGB = color.getRGB() | 0xFF000000;

          @Override
          public final int filterRGB( int x, int y, int rgb ) {
            // Alpha is forced on before comparing, so white 0xFFFFFFFF and half-transparent white
            // 0x80FFFFFF both match and both become 0x00FFFFFF, keeping their colour bits but with
            // zero alpha.
            if ( ( rgb | 0xFF000000 ) == markerRGB ) {
              // Mark the alpha bits as zero - transparent
              return 0x00FFFFFF & rgb;
            }
            else {
              // nothing to do
              return rgb;
            }
          }
        };

        // The filter runs as the pixels flow through this producer; the default Toolkit builds the
        // returned Image from it.
        ImageProducer ip = new FilteredImageSource( im.getSource(), filter );
        return Toolkit.getDefaultToolkit().createImage( ip );
    }
}
