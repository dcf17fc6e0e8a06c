/*
 * Provides a resizable dialog panel that loads an image from a file chooser, a drag-and-drop, an
 * incoming file or the clipboard, lets the user crop it with a draggable, resizable rectangle, and
 * imports the result under a category and module. Every load goes through ImportAcquireImageLogic,
 * which hands the provider's image to acquireImage; that method keeps a restore copy for undo and
 * refreshes the status label, the Save As choices and the picture. The panel, the crop actions and
 * CropMouseListener all share one set of fields: _image, _file, _cropDimension, the two handle
 * rectangles and the crop flags. Pressing OK saves the preferences and starts CommitTask in the
 * background, which writes and imports the image, sets _chosenID, and then either closes the
 * window or enables OK again.
 */
package com.calsatro.d20.common.lf.res;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.ChooseDimensionWRP;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.util.AcquireImageLogic;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.dm.options.D20PreferenceModel_ImportCreatureImage;
import com.calsatro.d20.dm.portable.ImageImportUtil;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class ImportImageWRP extends D20OKCancelReadyPanel {
    
	private static final Logger lg = Logger.getLogger(ImportImageWRP.class);

    protected final AbstractApp app;
    
    protected BlockerView _blocker;

    protected final String _category;

    protected ImagePanel _areaImage;

    /**
     * Image currently shown and saved on OK; each crop replaces it, and undo replaces it with the
     * restore copy.
     */
    protected Image _image;
    
    /**
     * Source file of the current image, or null for a clipboard image; it drives the "Original
     * File" choice, the copied bytes and the fallback name.
     */
    protected File _file;

    private JComboBox _comboSaveAs;
    private JLabel _labelStatus;
    private JTextField _textModule;
    private JTextField _textName;

    protected final CategoryEntityChooserView _view;

	private CropMouseListener _mouseListener = null;

	/**
	 * A non-null value means crop mode is active; dragging changes this object in place, and
	 * performCrop always sets it back to null.
	 */
	private Dimension _cropDimension = null;

	/**
	 * Copy taken in acquireImage and never updated by performCrop, so undo returns to the image as
	 * first acquired, even after several crops.
	 */
	private Image _restoreImage = null;

	/**
	 * True when there is no crop to undo; performCrop sets it to false and cancelCrop or a new
	 * acquisition sets it back to true.
	 */
	private boolean _restored = true;

	/**
	 * 10x10 handle kept inside the bottom-right corner of the crop rectangle in panel coordinates;
	 * its width and height also set the smallest allowed crop size.
	 */
	private final Rectangle2D _cornerResizeSquare = new Rectangle2D.Double(0, 0, 10, 10);
	
	private boolean _insideCornerResizeSquare = false;

	/**
	 * 10x10 handle placed just up and to the left of the corner handle; it resizes the crop around
	 * its centre.
	 */
	private final Rectangle2D _centerResizeSquare = new Rectangle2D.Double(0, 0, 10, 10);
	
	private boolean _insideCenterResizeSquare = false;

	/**
	 * Once the image has been cropped, refreshSaveAs stops offering "Original File", since the
	 * source file's bytes no longer match the image.
	 */
	private boolean _wasCropped;

	private Color _colorBorder;
	
	/**
	 * Set by CommitTask only after a successful import.
	 */
	protected short _chosenID;
    protected final File _incomingFile;

    public ImportImageWRP(AbstractApp app,CategoryEntityChooserView view,String category)
    {
    	this(app,view,category,null);
    }

    public ImportImageWRP(AbstractApp app,CategoryEntityChooserView view,String category,File incomingFile)
    {
        this.app = app;
        this._view = view;
        this._category = category;
        this._incomingFile = incomingFile;
        this._image = null;
        this._mouseListener = new CropMouseListener(this);
        
        D20PreferenceModel_ImportCreatureImage memory = this.app.accessPreferences().accessImportCreatureImage();
        this._colorBorder = memory.getColorBorder();
        this._wasCropped = false;

        buildContent();
    }

    @Override
    protected void recognizeWindowOpened(WindowEvent we) {
        // Loading waits until the window is open and then uses the same file provider as a drop,
        // so the blocker overlay is already part of the shown window.
        if(null!=_incomingFile) {
        	new ImportAcquireImageLogic(new AcquireImageFromFile(_incomingFile));
        	_textName.setText(FilenameUtils.removeExtension(_incomingFile.getName()));
        	_textName.repaint();
        }
    }

    public short accessChosenID()
    {
    	// The ID is only valid after CommitTask succeeds, because its commit step is what calls
    	// setCancelled(false).
    	if(isCancelled())throw new UnsupportedOperationException("canceled sorry");
    	
        return _chosenID;
    }

    private void buildContent() {
        
        // The crop listener was created in the constructor before this method, so it can be
        // attached here; the saved background colour replaces ImagePanel's black default.
        _areaImage = new ImagePanel();
        _areaImage.addMouseMotionListener(_mouseListener);
        _areaImage.addMouseListener(_mouseListener);
        _areaImage.setBackground(app.accessPreferences().accessImportCreatureImage().getColorBackground());

        JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 2));
        area.setBorder(D20LF.Brdr.padded(2));

        area.add(buildContent_Console(), BorderLayout.NORTH);
        area.add(LAF.Area.sPane(_areaImage), BorderLayout.CENTER);
        area.add(buildContent_South(), BorderLayout.SOUTH);
        
		// Files dropped anywhere on the content area load through Dropper instead of the File
		// button.
		area.setTransferHandler(new Dropper());
        
        // The content is wrapped in a blocker that the acquisition logic and CommitTask are given
        // while they work.
        _blocker = D20LF.Spcl.blocker(area);

        setLayout(new BorderLayout());
        add(this._blocker, BorderLayout.CENTER);

        // Preferred size is three quarters of the main frame's content area
        Dimension size = app.accessFrame().getContentPane().getSize();
        // Example: a content pane of 1200x800 gives a preferred size of 900x600.
        size.width = (int)(size.width * 0.75);
        size.height = (int)(size.height * 0.75);
        setPreferredSize(size);

        setResizable(true);
    }
    
    private class Dropper extends AcquireImageLogic.ImageDropper {
			@Override
			protected boolean handleFile(File file) {
				// Returning true reports the drop as handled; the name field is filled here as
				// well as in the provider.
				new ImportAcquireImageLogic(new AcquireImageFromFile(file));
				_textName.setText(FilenameUtils.removeExtension(file.getName()));
				_textName.repaint();
				return true;
			}
    }

    private JComponent buildContent_South() {
    	// The name defaults to "User" unless an incoming file supplies its base name.
    	String name = "User" ;
    	if(_incomingFile!=null)
    	{
    		name = FilenameUtils.removeExtension(_incomingFile.getName());
    	}
    	
    	int cols = 16;
        _textName = D20LF.T.field(name, cols, 12);
        _textModule = D20LF.T.field(app.accessPreferences().accessImportCreatureImage().getModule(), cols, 12);

        _labelStatus = D20LF.L.labelCommon("", SwingConstants.CENTER, cols);
        // _labelStatus must exist before refreshStatus runs, so this call comes after the label is
        // created.
        refreshStatus();

        JComponent area = PanelFactory.newClearPanel();
        JComponent nameAndModule = PanelFactory.newClearPanel();
        nameAndModule.add( D20LF.Pnl.labeled("Name", _textName), BorderLayout.WEST);
        nameAndModule.add(D20LF.L.labelCommon("  "), BorderLayout.CENTER);
        nameAndModule.add( D20LF.Pnl.labeled("Module ", _textModule), BorderLayout.EAST);
        area.add(nameAndModule, BorderLayout.WEST);
        area.add(_labelStatus, BorderLayout.CENTER);
        
		return area;
    }
    
	private class ImagePanel extends JPanel {
		
		private ImagePanel() {
			setBackground(Color.BLACK);
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			
			Dimension size = getSize();
			if(null!=_image) {
			
				// Centres the image in the panel. Example: a panel 400 wide and an image 300 wide
				// give atX = 200 - 150 = 50.
				Dimension imgSize = new Dimension(_image.getWidth(this), _image.getHeight(this));
				
				int atX = size.width/2-imgSize.width/2;
				int atY = size.height/2 -imgSize.height /2;
				g.drawImage(_image, atX, atY, this);
				
				if( _cropDimension != null ) {
					g.setColor(Color.RED);
					// The crop rectangle is drawn in panel coordinates, centred on the listener's
					// point and independent of where the image sits; performCrop later converts it
					// into image coordinates.
					double cx = _mouseListener.getX() - _cropDimension.width / 2;
					double cy = _mouseListener.getY() - _cropDimension.getHeight() / 2;
					g.drawRect((int)cx, (int)cy, Math.round(_cropDimension.width), (int)Math.round(_cropDimension.getHeight()));

					g.setColor(Color.PINK);
					g.fillRect((int)_cornerResizeSquare.getMinX(), (int)_cornerResizeSquare.getMinY(),
							(int)_cornerResizeSquare.getWidth(), (int)_cornerResizeSquare.getHeight());

					g.setColor(Color.ORANGE);
					g.fillRect((int)_centerResizeSquare.getMinX(), (int)_centerResizeSquare.getMinY(),
							(int)_centerResizeSquare.getWidth(), (int)_centerResizeSquare.getHeight());
				}

				// OUTLINE IMAGE
				g.setColor(_colorBorder);
				// The outline is drawn one pixel outside the image on every side, in the border
				// colour the user can change.
				g.drawRect(atX-1, atY-1, imgSize.width+1, imgSize.height+1);
			}
			else {
				g.setColor(Color.BLACK);
				g.fillRect(10, 10, size.width - 20, size.height -20);

				// With no image, the panel shows usage text instead; each call steps y down the
				// panel and some calls shift x to indent.
				int x=10;
				int y=10;
				int w=90;
				int h=20;
				paintText( g, x+w/2, y+h/2,
						"Choose Source using File or Clipboard.",
						D20LF.F.decisionSmall(), Color.GREEN);
				
				y+=30;
				paintText( g, x+w/2, y+h/2,
						"Cropping usage:",
						D20LF.F.decisionSmall(), Color.ORANGE);

				y+=15;
				x+=10;
				paintText( g, x+w/2, y+h/2,
    					"Click [Config Crop] button and enter width and height.",
						D20LF.F.decisionSmall(), Color.WHITE);
				
				y+=15;
				paintText( g, x+w/2, y+h/2,
    					"Drag to place cropping rectangle.",
						D20LF.F.decisionSmall(), Color.WHITE);
				
				y+=15;
				paintText( g, x+w/2, y+h/2,
						"Control-click to crop.",
						D20LF.F.decisionSmall(), Color.WHITE);
				y+=15;
				paintText( g, x+w/2, y+h/2,
						"-- OR --",
						D20LF.F.decisionSmall(), Color.YELLOW);
				y+=15;
				paintText( g, x+w/2, y+h/2,
						"Use buttons.",
						D20LF.F.decisionSmall(), Color.WHITE);
				
				y+=25;
				paintText( g, x+w/2, y+h/2,
						"-- ALSO --",
						D20LF.F.decisionSmall(), Color.YELLOW);
				
				y+=15;
				paintText( g, x+w/2, y+h/2,
						"Scaling the crop rectangle:",
						D20LF.F.decisionSmall(), Color.BLUE);
				
				y+=25;
				x+=50;
				g.setColor(Color.RED);
				// Draws a 50x50 sample of the crop rectangle with both handles placed as
				// ConfigCropAction and the listener place them.
				g.drawRect(x, y, 50, 50);

				g.setColor(Color.PINK);
				g.fillRect(x+50-(int)_cornerResizeSquare.getWidth(), y+50-(int)_cornerResizeSquare.getHeight(),
						(int)_cornerResizeSquare.getWidth(), (int)_cornerResizeSquare.getHeight());

				g.setColor(Color.ORANGE);
				g.fillRect(x+50-(int)_centerResizeSquare.getWidth()-(int)_cornerResizeSquare.getWidth(), 
						y+50-(int)_centerResizeSquare.getHeight()-(int)_cornerResizeSquare.getWidth(),
						(int)_centerResizeSquare.getWidth(), (int)_centerResizeSquare.getHeight());

				y+=20;
				x+=15;
				paintText( g, x+w/2, y+h/2,
						"The Orange square scales from the Center.",
						D20LF.F.decisionSmall(), Color.WHITE);
				y+=15;
				paintText( g, x+w/2, y+h/2,
						"The Pink square scales from the Corner.",
						D20LF.F.decisionSmall(), Color.WHITE);
				
				y+=25;
				x-=65;
				paintText( g, x+w/2, y+h/2,
						"To scale uniformly, hold Control-Key while dragging.",
						D20LF.F.decisionSmall(), Color.WHITE);

			}
		}
	};
	
	/**
	 * Draws text with its left edge at cX, and lowers the baseline by half the font's maximum
	 * ascent so the text sits roughly centred on cY.
	 */
	private void paintText(Graphics g, int cX, int cY, String text, Font font, Color color) {
		
		FontMetrics fm = g.getFontMetrics(font);

		// The hint, font and colour are set on a copy of the Graphics, so the caller's Graphics
		// keeps its own state after dispose.
		Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

		g2.setFont(font);
	    g2.setColor(color);
	    
	    g2.drawString(text, cX, cY+fm.getMaxAscent()/2);
        g2.dispose();
		
	}
    
    private JComponent buildContent_Console(){
    	_comboSaveAs = D20LF.Spcl.combo();
        PanelFactory.fixWidth( _comboSaveAs, 55);
        // The combo is filled once here, before any image exists, so it starts disabled.
        refreshSaveAs();

        Box box = Box.createHorizontalBox();
        box.add(LAF.Button.common(new FromFileAction()));
        box.add(Box.createHorizontalStrut(2));
        box.add(LAF.Button.common(new FromClipboardAction()));

        box.add(Box.createHorizontalStrut(2));
        box.add(D20LF.Pnl.labeled("Save As", _comboSaveAs));

        box.add(Box.createHorizontalStrut(16));
        box.add(LAF.Button.common(new ConfigCropAction()));

        box.add(Box.createHorizontalStrut(2));
        box.add(LAF.Button.common(new ApplyCropAction()));

        box.add(Box.createHorizontalStrut(2));
        box.add(LAF.Button.common(new UnApplyCropAction()));
        
        JComponent area = PanelFactory.newClearPanel(new BorderLayout(2,0));
        area.add(D20LF.Pnl.adjustable(PanelFactory.newHuggingPanelW(box)), BorderLayout.CENTER);

        Box east = Box.createHorizontalBox();
        east.add(LAF.Button.common(new ChangeBorderAction()));
        east .add(Box.createHorizontalStrut(2));
        east.add(LAF.Button.common(new ChangeBackgroundAction()));
        area.add(east, BorderLayout.EAST);
        
        return area;
        
    }

    /**
     * Only the first refreshSaveAs call sees this as true; that call selects the saved preference
     * format.
     */
    private boolean _virgin = true;
    private void refreshSaveAs(){
    	boolean hasImage = null!=_image;
    	_comboSaveAs.setEnabled( hasImage);
    	
    	boolean fromFile = null!=_file;
    	// "Original File" is offered only when a source file exists and the image has not been
    	// cropped; otherwise the standard format choices are used.
    	boolean allowOriginal = (!_wasCropped) && fromFile ;
    	
    	Object[] items = allowOriginal?
    			new String[]{ORIGINAL, "PNG", "JPG"}
    			: D20ImageUtil.ImageFormat.CHOICES;
    	
    	// The previous choice is read before the model is replaced, so it can be selected again in
    	// the new list.
    	Object memory = _comboSaveAs.getSelectedItem();
        _comboSaveAs.setModel( new DefaultComboBoxModel( items));

        // During construction _file is still null, so the first call always takes the saved
        // preference format; later calls try to keep the user's choice.
        if( _virgin && !fromFile ) {
        	_comboSaveAs.setSelectedItem( app.accessPreferences().accessImportCreatureImage().getImageFormat() );
        } else if( null!=memory) {
        	_comboSaveAs.setSelectedItem( memory );
        }
        _virgin = false;
        
        // OK is enabled exactly when an image is present.
        setEnabled_OK(hasImage);
    }
    
    private void refreshStatus(){
    	
    	StringBuilder msg = new StringBuilder();
    	if( null!=_image) {
    		Dimension dim;
        	// In crop mode the label shows the crop size, for example "Crop size: 120x80";
        	// otherwise it shows the image's own size.
        	if (isInActiveCropMode()) {
    			msg.append("Crop size: ");
    			dim = _cropDimension;
    		} else {
    			msg.append("Image size: ");
    			dim = new Dimension(_image.getWidth(this), _image.getHeight(this));
    		}

    		msg.append(dim.width).append('x').append(dim.height);
    	}
    	
    	if(msg.length()<1)
    		msg.append("No Image");
    	
    	_labelStatus.setText(msg.toString());
    }
    
    private void refresh() {
    	refreshStatus();
        refreshSaveAs();
        _areaImage.repaint();
    }
    
    private void acquireImage(final Image image) {
    	
    	// Must run on the event thread, because it changes fields that painting and the actions
    	// read.
    	SwingSafe.throwIfNotEventThread();
    	
        this._image = image;
        // A new image starts with no crop to undo.
        this._restored = true;
        
        int width = this._image.getWidth(null);
        int height = this._image.getHeight(null);
        // Draws the image into a fresh ARGB image of the same size, so undo has a copy that later
        // crops do not change.
        this._restoreImage = JAdvImageFactory.newImageARGB(width, height);
        Graphics2D g2 = (Graphics2D) this._restoreImage.getGraphics();
        g2.drawImage(this._image, 0, 0, width, height, null);
        g2.dispose();

        refresh();
    }
    
    private class ImportAcquireImageLogic extends AcquireImageLogic {
			ImportAcquireImageLogic(AcquireImageLogic.AcquireImageProvider provider) {
				// Each load creates a new instance and discards it; applyImage is how the result
				// comes back to this panel.
				super( _blocker, provider );
			}
			@Override
			protected void applyImage(Image image) {
				acquireImage(image);
			}
    }

	private class AcquireImageFromFile implements AcquireImageLogic.AcquireImageProvider {
			
			private final File _sourceFile;
			
			AcquireImageFromFile(File file){
				_sourceFile = file;
			}

			@Override
			public Image provideImage() 
					throws UserVisibleException, UserCancelledException {
				// Setting the source file and clearing the crop state happen inside the provider
				// call, just before the file is loaded.
				_file = _sourceFile;
				if(_file != null) {
					_textName.setText(FilenameUtils.removeExtension(_file.getName()));
					_textName.repaint();
				}
				
				_cropDimension = null;
				_wasCropped = false;

				return D20ImageUtil.loadImage(_file);
			}
	}
	
    private class FromFileAction extends AbstractAction implements AcquireImageLogic.AcquireImageProvider {

        private FromFileAction() {
            super("File");
            putValue(SHORT_DESCRIPTION, "Choose a file as the image source");
        }

		@Override
        public void actionPerformed(ActionEvent ae) {
			try {
				// The key joins the class name and the category, so each category gets its own key
				// for the open dialog.
				String key = FromFileAction.class.getName() + _category;
				_file = D20LF.Dlg.showFileOpen(
						app, ImportImageWRP.this,
						key, "Open", null);
			
				// If the dialog throws on cancel, these resets are skipped and the current image
				// and crop stay as they were.
				_cropDimension = null;
				_wasCropped = false;
	
				if(_file.exists()) {
					new ImportAcquireImageLogic(this);
					
					if( _file != null && _textName!=null) {
						_textName.setText(FilenameUtils.removeExtension(_file.getName()));
						_textName.repaint();
						refresh();
					}
				} else {
					// A chosen path that does not exist clears the source, and the refresh updates
					// the Save As choices.
					_file = null;
					refresh();
				}
			
			} catch (UserCancelledException uce) {} // no image loaded
        }

		@Override
		public Image provideImage() 
				throws UserVisibleException, UserCancelledException {
			return D20ImageUtil.loadImage(_file);
		}
    }

    private class FromClipboardAction extends AbstractAction implements AcquireImageLogic.AcquireImageProvider {

        private FromClipboardAction() {
            super("Clipboard");
            putValue(SHORT_DESCRIPTION, "Choose the clipboard as the image source");
        }

		@Override
        public void actionPerformed(ActionEvent ae) {
			// A clipboard image has no source file, so "Original File" will not be offered for it.
			_file = null;
			_cropDimension = null;
			_wasCropped = false;
			new ImportAcquireImageLogic(this);
        }

		@Override
		public Image provideImage() throws UserVisibleException, UserCancelledException {
			try{
				return D20LF.Dlg.chooseImageOnClipboard();
			} catch(UserVisibleException uve){
				// A failed clipboard read clears the current image before the error goes on, so
				// the panel shows "No Image" and OK is disabled.
				_image = null;
				refresh();
				throw uve;
			}
		}
    }

	private class ChangeBackgroundAction extends AbstractAction {

        private ChangeBackgroundAction() {
            super("Background");
            putValue(SHORT_DESCRIPTION, "Change the background color");
        }

		@Override
        public void actionPerformed(ActionEvent ae) {
			JColorChooser chooser = new JColorChooser( _areaImage.getBackground() );
			JDialog dialog = 
				JColorChooser.createDialog(
						(Component)ae.getSource(), 
						"Choose Background Color", true, 
						chooser, e -> _areaImage.setBackground( chooser.getColor() ), null);
			// The dialog is modal; the colour is applied only when OK is pressed.
			dialog.setVisible(true);
			
			_areaImage.repaint();
        }
    }

	private class ChangeBorderAction extends AbstractAction {

        private ChangeBorderAction() {
            super("Border");
            putValue(SHORT_DESCRIPTION, "Change the border color");
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
        	// The border colour is used for the image outline and is saved to the preferences on
        	// OK.
        	JColorChooser chooser = new JColorChooser( _colorBorder );
			JDialog dialog = 
				JColorChooser.createDialog(
						(Component)ae.getSource(), 
						"Choose Border Color", true, 
						chooser, e -> _colorBorder = chooser.getColor(), null);
			dialog.setVisible(true);

			_areaImage.repaint();
        }
    }

	private abstract class MustHaveImageAction extends AbstractAction {
		
		protected MustHaveImageAction(String name){
			super(name);
		}
		
		/**
		 * Final, so every crop action runs only when an image is present; otherwise an error
		 * dialog is shown.
		 */
		@Override
		public final void actionPerformed(ActionEvent ae) {
			if( null!= _image )
				actionPerformedLogic(ae);
			else
				D20LF.Dlg.showError((Component)ae.getSource(), "You must source an image first.  Press File or Clipboard to source an image.");
		}
		
		protected abstract void actionPerformedLogic(ActionEvent ae);
	}
	
	public boolean isInActiveCropMode(){
		return null != _cropDimension ;
	}

	private class ConfigCropAction extends MustHaveImageAction {

		private ConfigCropAction(){
			super("Config Crop");
		}

		@Override
		protected void actionPerformedLogic(ActionEvent ae) {

			// The starting crop is a square of the image's shorter side. Example: a 300x200 image
			// gives 200x200.
			int shortSide = 0;
			final Dimension initialSize;
			
			if(_image != null) {
				int w = _image.getWidth(ImportImageWRP.this);
				int h = _image.getHeight(ImportImageWRP.this);
				shortSide = Math.min(w, h);
			}
			
			initialSize = new Dimension(shortSide,shortSide);
			
			ChooseDimensionWRP wrp = 
				new ChooseDimensionWRP(
			   		new ChooseDimensionWRP.Control(){

						@Override
						public String defineTitle() {
							return "Configure Crop";
						}

						@Override
						public String defineWidthLabel() {
							return "Initial Crop Width";
						}
						
						@Override
						public String defineHeightLabel() {
							return "Initial Crop Height";
						}
						
						@Override
						public Dimension defineInitialSize() {
							return initialSize;
						}
					});
			wrp.showDialog(ImportImageWRP.this);
			
			if(!wrp.isCancelled()){
				_cropDimension = wrp.resolveDimension();

				// The crop starts at the panel centre, which is also the image centre. Example: a
				// 400x300 panel and a 200x200 crop give a centre of (200,150), a corner handle at
				// (290,240) and a centre handle at (280,230).
				Dimension ad = _areaImage.getSize();
				double cx = ad.getWidth() / 2.0;
				double cy = ad.getHeight() / 2.0;
				_mouseListener.setPosition(cx, cy);
			    double rsx = cx + _cropDimension.width / 2 - _cornerResizeSquare.getWidth();
			    double rsy = cy + _cropDimension.getHeight() / 2 - _cornerResizeSquare.getHeight();
				_cornerResizeSquare.setFrame(rsx, rsy, _cornerResizeSquare.getWidth(), _cornerResizeSquare.getHeight());
				rsx -= _centerResizeSquare.getWidth();
				rsy -= _centerResizeSquare.getHeight();
				_centerResizeSquare.setFrame(rsx, rsy, _centerResizeSquare.getWidth(), _centerResizeSquare.getHeight());
				
				refresh();
			}
		}
	}

	private class ApplyCropAction extends MustHaveImageAction {

		private ApplyCropAction(){
			super("Apply Crop");
		}

		@Override
		protected void actionPerformedLogic(ActionEvent ae) {
			performCrop();
		}
	}

	private class UnApplyCropAction extends MustHaveImageAction {

		private UnApplyCropAction(){
			super("Undo Crop");
		}

		@Override
		protected void actionPerformedLogic(ActionEvent ae) {
			cancelCrop();
		}
	}

	/**
	 * Also called by a right-click in the panel. When there is something to undo, it puts back the
	 * image as it was when acquired and offers "Original File" again if a source file exists.
	 */
	public void cancelCrop() {
		if (!_restored) {
			// Builds a new image from the restore copy, so later crops cannot change that copy.
			_image = createImage(_restoreImage.getSource());
			_restored = true;
			_wasCropped = false;
		} else {
			D20LF.Dlg.showInfo(this, "There is no crop to undo");
		}
		
		refresh();
	}

	/**
	 * Turns the crop centre from panel coordinates into the crop's top-left corner in image
	 * coordinates. The image's top-left sits at panel/2 - image/2, so the corner is image/2 +
	 * centre - panel/2 - crop/2.
	 */
	public void performCrop() {
		if (_cropDimension != null) {
			int width = _cropDimension.width;
			int height = (int) _cropDimension.getHeight();
			
			Dimension size = _areaImage.getSize();
			
			// Example: a 300x200 image, a 400x300 panel and a 100x100 crop centred at (200,150)
			// give atX = 150 + 200 - 200 - 50 = 100 and atY = 100 + 0 - 50 = 50, so the source
			// area runs from (100,50) to (200,150).
			int atX = _image.getWidth(ImportImageWRP.this) / 2;
			int atY = _image.getHeight(ImportImageWRP.this) / 2;
			atX += _mouseListener.getX();
			atX -= (int) (size.getWidth() / 2.0);
			atX -= width / 2;
			atY += _mouseListener.getY() - (int) (size.getHeight() / 2.0);
			atY -= height / 2;

	        BufferedImage croppedImage = JAdvImageFactory.newImageARGB(width, height);
			Graphics2D g2 = (Graphics2D)croppedImage.getGraphics();
			// Copies the source area one-to-one into a new image of exactly the crop size.
			g2.drawImage(_image, 0, 0, width, height, atX, atY, atX + width, atY + height, null);
			g2.dispose();
			
			_image = createImage(croppedImage.getSource());
			_restored = false;
			_wasCropped = true;
		}
		// Crop mode always ends here, even when no crop was active.
		_cropDimension = null;

		refresh();
	}

	private final class CropMouseListener extends MouseInputAdapter {
		/**
		 * _p is the crop centre in panel coordinates; _prevP is the last pointer position; _delta
		 * is the movement since the last event.
		 */
		private final Point2D _p = new Point2D.Double();
		private final Point2D _prevP = new Point2D.Double();
		private final Point2D _delta = new Point2D.Double();
		private ImportImageWRP _container = null;
		
		public CropMouseListener(ImportImageWRP container) {
			_container = container;
		}
		
		@Override
		public void mouseDragged(MouseEvent me) {
			
			// Drags do nothing outside crop mode.
			if(_cropDimension == null)return;
			
			Point clickAt = me.getPoint();
			_delta.setLocation(clickAt.getX() - _prevP.getX(), clickAt.getY() - _prevP.getY());
			
			if (_insideCornerResizeSquare || _insideCenterResizeSquare) {
				double dx = 0;
				double dy = 0;
				
				// The centre handle moves both edges around a fixed centre, so the size changes by
				// twice the movement. The corner handle moves only the bottom-right edge, so the
				// size changes by the movement itself. With Control held, height is set equal to
				// width.
				if (_insideCenterResizeSquare) {
					dx = _cropDimension.width + _delta.getX() * 2;
					if (me.isControlDown()) {
							dy = dx;
					} else {
							dy = _cropDimension.getHeight() + _delta.getY() * 2;
					}
				} else {
					dx = _cropDimension.width + _delta.getX();
					if (me.isControlDown()) {
							dy = dx;
					} else {
							dy = _cropDimension.getHeight() + _delta.getY();
					}
				}
				
				// Width and height cannot drop below the handle size of 10.
				if (dx < _cornerResizeSquare.getWidth()) {
					dx = _cornerResizeSquare.getWidth();
				}
				
				if (dy < _cornerResizeSquare.getHeight()) {
					dy = _cornerResizeSquare.getHeight();
				}
				
				if (!_insideCenterResizeSquare) {
					// For a corner resize, the centre moves by half the size change so the
					// top-left corner stays fixed. Example: dragging 20 to the right makes the
					// width grow from 200 to 220 and moves the centre 10 to the right.
					_p.setLocation(_p.getX() + (dx - _cropDimension.width) / 2.0, _p.getY() + (dy - _cropDimension.getHeight()) / 2.0);
				}
				_cropDimension.setSize(dx, dy);
				refreshStatus();
				
			} else {
				// Dragging outside both handles moves the whole rectangle by the pointer movement.
				_p.setLocation(_p.getX() + _delta.getX(), _p.getY() + _delta.getY());
			}
			
			// After every change the handles are placed again inside the bottom-right corner, the
			// same way ConfigCropAction places them.
			double rsx = _p.getX() + _cropDimension.width / 2 - _cornerResizeSquare.getWidth();
			double rsy = _p.getY() + _cropDimension.getHeight() / 2 - _cornerResizeSquare.getHeight();
			_cornerResizeSquare.setFrame(rsx, rsy, _cornerResizeSquare.getWidth(), _cornerResizeSquare.getHeight());
			rsx -= _centerResizeSquare.getWidth();
			rsy -= _centerResizeSquare.getHeight();
			_centerResizeSquare.setFrame(rsx, rsy, _centerResizeSquare.getWidth(), _centerResizeSquare.getHeight());

			_prevP.setLocation(me.getPoint());
			_areaImage.repaint();
			super.mouseDragged(me);
		}
		
		@Override
		public void mouseReleased(MouseEvent e) {
			// Clearing the handle flags means the next drag moves the rectangle unless its press
			// lands on a handle.
			_insideCornerResizeSquare = false;
			_insideCenterResizeSquare = false;
			super.mouseReleased(e);
  	}
		
		@Override
		public void mousePressed(MouseEvent e) {
			int button = e.getButton();
			// The right button always runs cancelCrop; with nothing to undo, that shows a message.
			if (button == MouseEvent.BUTTON3) {
				_container.cancelCrop();
				return;
			}

			// The handles are checked first, so a Control-click on a handle starts a resize
			// instead of a crop.
			if (_cornerResizeSquare.contains(e.getPoint())) {
				_insideCornerResizeSquare = true;
				_insideCenterResizeSquare = false;
				_delta.setLocation(0.0, 0.0);
				_prevP.setLocation(e.getPoint());
			} else if (_centerResizeSquare.contains(e.getPoint())) {
				_insideCornerResizeSquare = false;
				_insideCenterResizeSquare = true;
				_delta.setLocation(0.0, 0.0);
				_prevP.setLocation(e.getPoint());
			} else if (e.isControlDown() && button == MouseEvent.BUTTON1) {
				_container.performCrop();
			} else {
				_insideCornerResizeSquare = false;
				_insideCenterResizeSquare = false;
				// A plain press moves the crop centre to the pressed point, and later drags move
				// it from there.
				_p.setLocation(e.getPoint());
				_prevP.setLocation(_p);
				if (_cropDimension != null) {
					double rsx = _p.getX() + _cropDimension.width / 2 - _cornerResizeSquare.getWidth();
					double rsy = _p.getY() + _cropDimension.getHeight() / 2 - _cornerResizeSquare.getHeight();
					_cornerResizeSquare.setFrame(rsx, rsy, _cornerResizeSquare.getWidth(), _cornerResizeSquare.getHeight());
					rsx -= _centerResizeSquare.getWidth();
					rsy -= _centerResizeSquare.getHeight();
					_centerResizeSquare.setFrame(rsx, rsy, _centerResizeSquare.getWidth(), _centerResizeSquare.getHeight());
				}
			}

			_areaImage.repaint();
			super.mousePressed(e);
		}
		
		public int getX() {
			// Coordinates are cut to int for painting and cropping.
			return (int) _p.getX();
		}
		
		public int getY() {
			return (int) _p.getY();
		}

		public void setPosition(double x, double y) {
			_p.setLocation(x, y);
		}
	};
	

    protected String accessModule(){
    	return _textModule.getText().trim();
    }

    @Override
    protected void recognizePressedOK() 
    		throws UserVisibleException, UserCancelledException 
    {
    	// A blank module stops OK before anything is saved or cropped.
    	if( accessModule().isEmpty()) {
            _textModule.requestFocus();
            throw new UserVisibleException("You must enter a folder name before saving.");
        }
    	
    	if(isInActiveCropMode()) {
    		// Declining to apply the active crop aborts OK with nothing saved.
    		if(!D20LF.Dlg.showConfirmation(this, "Apply active crop?"))
    			throw new UserCancelledException("don't apply crop");
    		
    		performCrop();
		}

        // OK stays disabled while CommitTask runs; commit turns it back on only if the import
        // fails.
        setEnabled_OK(false);
        
        D20PreferenceModel_ImportCreatureImage memory = app.accessPreferences().accessImportCreatureImage();
        memory.setModule(accessModule());
        memory.setColorBorder(_colorBorder);
        memory.setColorBackground(_areaImage.getBackground());
        String imageFormat = (String)_comboSaveAs.getSelectedItem();
        // "Original File" is not stored as the preferred format, since that choice is offered only
        // for uncropped file images.
        if(!ORIGINAL.equals(imageFormat))
        	memory.setImageFormat(imageFormat);
        app.savePreferences();
        
        // The window is closed by CommitTask's commit step after a successful import, not here.
        runCommitTask();
        
        haltOKRecognition();
    }
    
    /**
     * Protected so a subclass can change how the commit runs.
     */
    protected void runCommitTask(){
    	new CommitTask();
    }
    
    protected static final String ORIGINAL = "Original File";
    
    protected String accessSaveAs(){
    	return (String)_comboSaveAs.getSelectedItem();
    }

    private class CommitTask extends BlockerControl {

        private boolean _pass = false;

        private CommitTask(){
            super( CommitTask.class.getName(), "Importing...", _blocker, false );
            // The background work starts as soon as the task is created.
            startThread();
        }
        
		private String resolveExtension(){
        	String saveAs = accessSaveAs();
        	if(ORIGINAL.equals(saveAs)){
        		// "Original File" keeps the source file's own extension.
        		return '.' + FileLibrary.getExtension(_file);
        	} else if("PNG".equals(saveAs)){
        		return D20ImageUtil.Format.PNG.asExtensionWithDot();
        	} else if("JPG".equals(saveAs)){
        		return D20ImageUtil.Format.JPG.asExtensionWithDot();
        	}
        	else throw new UnsupportedOperationException("unknown save as: " + saveAs);
		}

        @Override
        protected void work() {
        	String module = accessModule();
        	String name = _textName.getText();
        	// An empty name falls back to the source file's base name, or to the default name when
        	// there is no source file.
        	if(name.isEmpty()) {
        		// The base name comes from the file's name without its extension.
        		name = null!=_file ? FilenameUtils.removeExtension(_file.getName()) : "User";
        	}
        	ImageImportUtil util = new ImageImportUtil(app, _category, name, module, resolveExtension());
            try {
            	
            	ImageIO.getReaderFormatNames();
                
                // resolve runs before any writing; if any step throws, _pass stays false and the
                // error is shown over the image area.
                util.resolve();
                
                String saveAs = accessSaveAs();
                if(ORIGINAL.equals(saveAs)){
                    util.copy( _file );
	        	} else if("PNG".equals(saveAs)){
	                util.writeToFile(_image, _areaImage, D20ImageUtil.Format.PNG);
	        	} else if("JPG".equals(saveAs)){
	                util.writeToFile(_image, _areaImage, D20ImageUtil.Format.JPG);
	        	} else throw new UserVisibleException("Unknown saveAs: " + saveAs);
                
                // The ID is stored only after the import has run; _pass then marks success for
                // commit.
                _chosenID = util.importCategoryImage();
                
                _pass = true;
                
            } catch ( UserVisibleException uve ) {
                D20LF.Dlg.showError(_areaImage, uve);
            }
        }

        @Override
        protected void commit()
        {
        	// The chooser view is refreshed whether the import worked or failed.
        	_view.refresh();
        	
            SwingUtilities.invokeLater( new Runnable() {
                @Override
                public void run() {
                    // The window update runs on the event thread: on success it clears the
                    // cancelled state, so accessChosenID works, and closes the window; on failure
                    // it enables OK again.
                    if( _pass ) {
                    	setCancelled(false);
                        disposeWindow();
                    }else {
                        setEnabled_OK( true );
                    }
                }
            });
        }
    }

	@Override
	public String getTitle() {
		// Example: the category "Creature" gives the title "Import Creature Image".
		return "Import " + _category + " Image";
	}
}
