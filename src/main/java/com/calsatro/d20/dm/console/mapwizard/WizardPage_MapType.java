/*
 * First page of the map wizard. It offers five buttons for how a new map starts (empty, image
 * file, blank frame for a URL video, Universal VTT JSON import, clipboard image) and also accepts
 * a dropped image file. Every choice except Empty Map is an image provider run through
 * MapAcquireImageLogic, which hands the resulting Image to a new WizardPage_EditImage; Empty Map
 * adds WizardPage_FinishMap directly. Providers write name, filename, size, grid, shapes, doors
 * and lights into the shared definition _wrp._def before returning, so later pages see both the
 * image and those settings.
 */
package com.calsatro.d20.dm.console.mapwizard;

import com.evrenix.util.JSONManager;
import com.calsatro.common.FileLibrary;
import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.geometry.Knot;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.util.AcquireImageLogic;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapeditor.Console_MapLibrary;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.calsatro.d20.laf.wizard.WizardWRP;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.LineSegment;

final class WizardPage_MapType extends MapWizardPage
{
	@SuppressWarnings("unused")
	private static final Logger lg = Logger.getLogger(WizardPage_MapType.class);

	WizardPage_MapType(MapWizardWRP wrp) {
		super(wrp);
	}

	/**
	 * Zero rows in GridLayout(0,1,0,8) lets the single column grow with each added component, with
	 * 8 px between rows; buttons appear in the array's order.
	 */
	@Override
	protected JComponent buildContent()
	{
		Action[] actions = new Action[] { 
			new EmptyMapAction(), 
			new FileMapAction(),
			new URLMapAction(),
			new dd2vttMapAction(),
			new ClipboardMapAction()
		};

		JComponent area = LAF.Area.clear(new GridLayout(0,1, 0,8));
			area.add(LAF.Label.common("Choose Map Type:"));
			
			for(Action action:actions)
				area.add(LAF.Button.commonHuge(action));
			area.add(LAF.Label.common("or drag an Image here."));
		
		JPanel mainArea = LAF.Area.Floating.both(area);
		// The drop handler sits on the outer floating panel rather than the inner grid, so a drop
		// anywhere on the page is caught.
		mainArea.setTransferHandler(new Dropper());
		return mainArea;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Drag and Drop
	
	private class Dropper extends AcquireImageLogic.ImageDropper
	{
		/**
		 * Returns true as soon as loading starts, without inspecting the file; existence and
		 * decoding are checked later in acquireFromFile.
		 */
		@Override
		protected boolean handleFile(File file)
		{
			// The logic object is created only for its constructor's effect and is not stored.
			new MapAcquireImageLogic(new AcquireImageFromFile(file));
			return true;
		}
	}

	/**
	 * Binds the generic acquire logic to this wizard: it runs under the wizard's blocker, and the
	 * acquired image is applied by appending an edit-image page built from it.
	 */
	private class MapAcquireImageLogic extends AcquireImageLogic
	{
		MapAcquireImageLogic(AcquireImageLogic.AcquireImageProvider provider) {
			super(WizardPage_MapType.this._wrp.blocker(), provider);
		}

		@Override
		protected void applyImage(Image image) {
			WizardPage_MapType.this._wrp.addPage( new WizardPage_EditImage(WizardPage_MapType.this._wrp, image));
		}
	}
	
	/**
	 * An action that is also its own image provider; actionPerformed is final, so subclasses
	 * supply only provideImage, and a button press takes the same path as a drop.
	 */
	private abstract class ImageMapAction extends AbstractAction implements AcquireImageLogic.AcquireImageProvider{
		ImageMapAction(String name) {
			super(name);
		}
		
		@Override
		public final void actionPerformed(ActionEvent ae) {
			new MapAcquireImageLogic(this);
		}
	}
	
	/**
	 * Provider for dropped files. Unlike FileMapAction it does not reset the definition first, so
	 * earlier settings remain except those acquireFromFile overwrites.
	 */
	private class AcquireImageFromFile implements AcquireImageLogic.AcquireImageProvider
	{
		private final File _file;
		
		AcquireImageFromFile(File file) {
			_file = file;
		}
		
		@Override
		public Image provideImage() throws UserVisibleException, UserCancelledException
		{
			return acquireFromFile(this._file);
		}
	}
	
	/**
	 * A path that is not a regular file yields "File not found". Any exception during the load or
	 * the setters is wrapped as "Failed to decode image". The definition is changed only after the
	 * image loads, and both its name and its image filename become the file name passed through
	 * FileLibrary.snipExtension.
	 */
	private Image acquireFromFile(File file) throws UserVisibleException
	{
		if(file.isFile())
			try
			{
				Image img = D20ImageUtil.loadImage(file);
				String filename=FileLibrary.snipExtension(file.getName());
				this._wrp._def.setName(filename);
				this._wrp._def.setImageFilename(filename);
				this._wrp._def.setFreeMovement(false);
				return img;
			}
			catch (Exception e)
			{
				throw new UserVisibleException("Failed to decode image: " + file.getAbsolutePath(), e);
			}
		else
			throw new UserVisibleException("File not found: " + file.getAbsolutePath());
	}
	
	private class FileMapAction extends ImageMapAction
	{				
		FileMapAction(){
			super("Image from File...");
		}
		
		@Override
		public Image provideImage() throws UserVisibleException, UserCancelledException
		{
			// The definition is reset before the dialog opens, so it is cleared whatever the
			// dialog then returns or throws.
			WizardPage_MapType.this._wrp._def.reset();
			WizardPage_MapType.this._wrp._def.setFreeMovement(false);
			File file = D20LF.Dlg.showFileOpen(
				WizardPage_MapType.this._wrp._dm, 
				WizardPage_MapType.this._wrp.blocker(), 
				getClass().getName(), "Import", null );
			
			return acquireFromFile(file);
		}
	}
	

	private class ClipboardMapAction extends ImageMapAction 
	{
		ClipboardMapAction(){
			super("Image from Clipboard");
		}
		
		@Override
		public Image provideImage() throws UserVisibleException, UserCancelledException
		{
			// The clipboard image is fetched before the reset, so if the chooser throws, the
			// definition stays untouched. Only the filename is set; the name stays as reset leaves
			// it.
			Image img=D20LF.Dlg.chooseImageOnClipboard();
			WizardPage_MapType.this._wrp._def.reset();
			WizardPage_MapType.this._wrp._def.setImageFilename("Clipboard");
			WizardPage_MapType.this._wrp._def.setFreeMovement(false);
			return img;
		}
	}
	
	/**
	 * Returns atan2 of the first point minus the second, in radians between -π and π; e.g. (0,1)
	 * against (0,0) gives atan2(1,0) = π/2, and (1,0) against (0,0) gives 0.
	 */
	private static double angle(double x1, double y1, double x2, double y2)
	{	
	    double xdiff = x1 - x2;
	    double ydiff = y1 - y2;
	    double atan = Math.atan2(ydiff, xdiff);
	    return atan;
	}
	
	/**
	 * Imports a dd2vtt JSON file: the base64 "image" entry becomes the map image, and resolution,
	 * walls, portals and lights are copied into the definition.
	 */
	private class dd2vttMapAction extends ImageMapAction 
	{	
		private DM _dm;
		private BufferedImage _image;
		
		dd2vttMapAction(){
			super("Universal VTT Import");
		}
			
		public Image provideImage() throws UserVisibleException, UserCancelledException {
			_wrp._def.reset();
			_wrp._def.setImageFilename("Universal VTT JSON");
			_wrp._def.setFreeMovement(false);
			
			try
			{
				// The cast throws ClassCastException if the app is not a DM; nothing here catches
				// it.
				this._dm = (DM) Rules.getInstance().getAbstractApp();
				FileFilterForExtension filter = new dd2vttFileFilter();
				
				File file = D20LF.Dlg.showFileOpen(
					this._dm,
					accessBlocker(),
					"Console_MapLibrary",
					filter.getExtension(),
					"Import",
					filter );
				
				// With no file chosen nothing is imported, and the current value of _image is
				// returned.
				if(file != null){
					System.out.println("Importing DD2VTT Format");
					BlockerView blocker = accessBlocker();
					blocker.updateMessage( "Importing "+file.getName()+"..." );
					
					JSONManager manager = new JSONManager();
					manager.initFile(file);
					
					// Keys are handled in this fixed order, whatever their order in the file; each
					// is fetched once by name.
					String[] keys = new String[] {"format", "resolution", "line_of_sight", "portals", "environment", "lights", "image"};
					String fileString = "";
					
					for(String key:keys){
						blocker.updateMessage( "Processing "+key+"..." );
						Object obj = manager.getPropertyByStringKey(key);
						
						// Base64.Decoder.decode throws IllegalArgumentException on malformed
						// input, and that exception propagates uncaught. ImageIO.read returns null
						// when no reader recognises the bytes, hence the separate null check.
						if( key.equals("image") && obj instanceof String ){
							fileString = (String) obj;
							
							Base64.Decoder decoder = Base64.getDecoder();
							byte[] decodeByteArray = decoder.decode(fileString);
							try {
								_image = ImageIO.read(new ByteArrayInputStream(decodeByteArray));
						    } catch (IOException e) {
						        System.out.println("could not generate background image for map");
						        throw new UserVisibleException("Could not read the map image in: " + file.getAbsolutePath(), e);
						    }
							
							if(_image == null)
								throw new UserVisibleException("Could not read the map image in: " + file.getAbsolutePath());
							
						}else if(key.equals("resolution") && obj instanceof LinkedHashMap){
							// Numbers are parsed from toString(), so 256 and "256" both work, but
							// a decimal such as 1.5 makes Integer.parseInt throw
							// NumberFormatException. map_origin becomes the offset, map_size the
							// size and pixels_per_grid the pixels per cell.
							LinkedHashMap lhm = (LinkedHashMap) obj;
							for (Object entry : lhm.entrySet()) {
								if(entry instanceof Map.Entry){
									final Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
									if( e.getKey() instanceof String && ((String) e.getKey()).equals("map_origin") ){
										LinkedHashMap<String, ?> origin = (LinkedHashMap<String, ?>) e.getValue();
										int x = Integer.parseInt(origin.get("x").toString());
										int y = Integer.parseInt(origin.get("y").toString());
										
										_wrp._def.setOffset( new Point( x,y ) );
									}else if( e.getKey() instanceof String && ((String) e.getKey()).equals("map_size") ){
										LinkedHashMap<String, Integer> size = (LinkedHashMap<String, Integer>) e.getValue();
										int x = Integer.parseInt(size.get("x").toString());
										int y = Integer.parseInt(size.get("y").toString());
										
										_wrp._def.setSize( new Dimension( x,y ) );
									}else if( e.getKey() instanceof String && ((String) e.getKey()).equals("pixels_per_grid") ){
										int pixelSize = Integer.parseInt(e.getValue().toString());
										_wrp._def.setPixelsPerCell(pixelSize);
									}
								}
							}
						}else if( key.equals("line_of_sight") ){
							// Each entry is a list of {x,y} points and becomes one shape named
							// "Region 0", "Region 1" and so on in list order. Negative coordinates
							// are clamped to 0 first, so (-1,5) followed by (-2,5) both become
							// (0,5) and the second is then dropped as a repeat.
							ArrayList<Object> list = (ArrayList<Object>) obj;
							int idx = 0;
							
							for(Object entry : list){
								LinkedList<Knot> knots = new LinkedList<Knot>();
								ArrayList<Object> shape = (ArrayList<Object>) entry;
								
								for(Object e : shape){
									LinkedHashMap<String, ?> pos = (LinkedHashMap<String, ?>) e;
									double x = Math.max( Double.parseDouble( pos.get("x").toString() ), 0);
									double y = Math.max( Double.parseDouble( pos.get("y").toString() ), 0);
									Knot knot = new Knot(x,y);
									
									// skip a point that repeats the previous one
									if( knots.isEmpty() || (
										knot.getPoint().getX() != knots.getLast().getPoint().getX() ||
										knot.getPoint().getY() != knots.getLast().getPoint().getY()
									))
										knots.addLast(knot);
								}
								
								_wrp._def.accessShapes().put( "Region "+idx, knots );
								idx += 1;
							}
						}else if( key.equals("portals") ){
							ArrayList<LinkedList<Knot>> doors = new ArrayList<LinkedList<Knot>>();
							ArrayList<Object> list = (ArrayList<Object>) obj;
							int idx = 0;
							
							for(Object entry : list){
								LinkedList<Knot> knots = new LinkedList<Knot>();
								
								if(entry instanceof LinkedHashMap){
									LinkedHashMap<String, Object> entity = (LinkedHashMap<String, Object>)entry;
									for(java.util.Map.Entry<String, Object> e : entity.entrySet()){
										if( e.getKey() instanceof String && e.getKey().equals("position") ){
											LinkedHashMap<String, Object> pos = (LinkedHashMap<String, Object>)e.getValue();
											double x = Math.max( Double.parseDouble( pos.get("x").toString() ), 0);
											double y = Math.max( Double.parseDouble( pos.get("y").toString() ), 0);
											Point2D.Double center = new Point2D.Double(x,y);
											
										}else if( e.getKey() instanceof String && e.getKey().equals("bounds") ){
											ArrayList<Object> shape = (ArrayList<Object>) e.getValue();
											
											for(Object d : shape){
												LinkedHashMap<String, ?> pos = (LinkedHashMap<String, ?>) d;
												double x = Math.max( Double.parseDouble( pos.get("x").toString() ), 0);
												double y = Math.max( Double.parseDouble( pos.get("y").toString() ), 0);
												Knot knot = new Knot(x,y);
												knots.add(knot);
											}
											
											// Thickens the door into a closed strip 0.2 wide. Both
											// ends are moved 0.1 to one side of the first-to-last
											// segment, then the opposite-side points are appended
											// in reverse order; bounds (0,0),(10,0) become
											// (0,0.1),(10,0.1),(10,-0.1),(0,-0.1). Inner points
											// stay unchanged, and an empty bounds list makes
											// getFirst throw NoSuchElementException.
											Point2D.Double first = knots.getFirst().getPoint();
											Point2D.Double last  =  knots.getLast().getPoint();
											double offset = 0.1;
											LineSegment ls = new LineSegment( first.getX(), first.getY(), last.getX(), last.getY() );
											Coordinate startRight = ls.pointAlongOffset( 0.0d, offset );
											Coordinate startLeft = ls.pointAlongOffset( 0.0d, -offset );
											Coordinate endRight = ls.pointAlongOffset( 1.0d, offset );
											Coordinate endLeft = ls.pointAlongOffset( 1.0d, -offset );
											
											knots.getFirst().setPoint(new Point2D.Double( startRight.x, startRight.y ));
											knots.getLast().setPoint(new Point2D.Double( endRight.x, endRight.y ));
											knots.add(new Knot( endLeft.x, endLeft.y ));
											knots.add(new Knot( startLeft.x, startLeft.y ));
										}else if( e.getKey() instanceof String && e.getKey().equals("rotation") ){
											double rotation = Double.parseDouble( e.getValue().toString() );
											
										}else if( e.getKey() instanceof String && e.getKey().equals("closed") ){
											boolean open = Boolean.parseBoolean( e.getValue().toString() );
											
										}else if( e.getKey() instanceof String && e.getKey().equals("freestanding") ){
											boolean freestanding = Boolean.parseBoolean( e.getValue().toString() );
											
										}
									}
								}
								// A portal with no bounds key is still stored, as an empty list.
								// Doors go into their own map, so their "Region n" names do not
								// clash with shapes.
								_wrp._def.accessDoors().put( "Region " + idx, knots );
								idx += 1;
							}
						}else if( key.equals("environment") ){
							// environment settings are not imported
						}else if( key.equals("lights") ){
							ArrayList<Object> list = (ArrayList<Object>) obj;
							int idx = 0;
							
							for(Object entry : list){
								System.out.println("entry "+entry.getClass().toString());
								// Defaults: gray 120,120,120 at alpha 80, no position, and range
								// -1, which means the light is dropped unless a range is given.
								Light light = new Light();
								light.setName("light " + idx);
								Point2D.Double center = null;
								double range=-1;
								boolean shadows=false;
								Color color = new Color(120, 120, 120, 80);
								
								if(entry instanceof LinkedHashMap){
									LinkedHashMap<String, Object> entity = (LinkedHashMap<String, Object>)entry;
									
									for(java.util.Map.Entry<String, Object> e : entity.entrySet()){
										if( e.getKey() instanceof String && e.getKey().equals("position") ){
											LinkedHashMap<String, Object> pos = (LinkedHashMap<String, Object>)e.getValue();
											double x = Math.max( Double.parseDouble( pos.get("x").toString() ), 0);
											double y = Math.max( Double.parseDouble( pos.get("y").toString() ), 0);
											center = new Point2D.Double(x,y);
											light.setPosition(center);
										}else if( e.getKey() instanceof String && e.getKey().equals("range") ){
											range = Double.parseDouble( e.getValue().toString() );
										}else if( e.getKey() instanceof String && e.getKey().equals("intensity") ){
											// Intensity scales whatever alpha the color has at
											// that moment, rounded up and capped at 255: intensity
											// 2 on the default gives 160, intensity 4 gives 255. A
											// color entry that comes later in the object replaces
											// the scaled alpha.
											double intensity = Double.parseDouble( e.getValue().toString() );
											
											int alpha = (int) Math.ceil(Math.min(
												color.getAlpha() * intensity,
												255
											));
											color = new Color( color.getRed(), color.getGreen(), color.getBlue(), alpha );
										}else if( e.getKey() instanceof String && e.getKey().equals("color") ){
											// For example "#ff8000cc" gives red 255, green 128,
											// blue 0, alpha 204; the alpha digits are everything
											// after the seventh character.
											String colorStr = e.getValue().toString();
											// hex string: '#', two digits each for red, green and blue, then alpha
											color = new Color( 
												Integer.valueOf( colorStr.substring(1, 3), 16),
												Integer.valueOf( colorStr.substring(3, 5), 16),
												Integer.valueOf( colorStr.substring(5, 7), 16),
												Integer.valueOf( colorStr.substring(7), 16)
											);
										}else if( e.getKey() instanceof String && e.getKey().equals("shadows") ){
											// The value must already be a JSON boolean; any other
											// type throws ClassCastException.
											shadows = (Boolean) e.getValue();
										}
									}
								}
								
								// The index advances only for kept lights, so names stay
								// consecutive: ranges 4, 0 and 6 give "light 0" and "light 1", and
								// the second, unkept entry reuses the name that the third entry
								// then takes.
								if(range > 0){
									light.setFill(color);
									light.setRadius(range);
									light.setVisible(true);
									light.setUseGradient(true);
									_wrp._def.accessLights().add(light);
									System.out.println("processed light");
									idx += 1;
								}
							}
						}else if( obj instanceof LinkedHashMap ){
							LinkedHashMap lhm = (LinkedHashMap) obj;
							for (Object entry : lhm.entrySet()) {
								if(entry instanceof Map.Entry){
									final Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
									
									System.out.println("k: "+e.getKey()+" "+e.getKey().getClass().toString());
									System.out.println("v: "+e.getValue() +" "+e.getValue().getClass().toString());
								}
							}
						}else if( obj instanceof String ){
							System.out.println( "o: "+obj+" "+obj.getClass().toString() );
						}else{
							System.out.println( "o: "+obj.toString() );
						}
						
						// The resource refresh runs inside the key loop, once per key, so seven
						// times per import. An IOException is logged and the import continues.
						blocker.updateMessage("Refreshing...");
						
						try {
							this._dm.accessRES().scanAllForChanges();
						} catch (IOException ioe) {
							LoggingManager.severe(Console_MapLibrary.class, "Failed to refresh res", ioe);
						}
						
						_dm.recognizeResourceRefresh();
					}
				}
			}
			catch(UserCancelledException ex){
				// cancelled: return whatever image was loaded so far
			}
			
			return _image;
		}
		
		/**
		 * Limits the open dialog to the dd2vtt extension, which is also passed to the dialog.
		 */
		final class dd2vttFileFilter extends FileFilterForExtension {
			private dd2vttFileFilter() {
				super("dd2vtt", "Universal VTT JSON Format");
			}
		}
		
		/**
		 * Uses the application-wide blocker from Rules rather than the wizard's own blocker that
		 * the other actions use.
		 */
		private BlockerView accessBlocker(){
			return Rules.getInstance().getAbstractApp().accessAppBlockerView();
		}
	}

	/**
	 * Not an image provider: no image is acquired and the definition is left as it is before the
	 * finish page is added.
	 */
	private class EmptyMapAction extends AbstractAction
	{	
		EmptyMapAction() {
			super("Empty Map");
		}
		
		@Override
		public void actionPerformed(ActionEvent ae) {
			WizardPage_MapType.this._wrp.addPage( new WizardPage_FinishMap(WizardPage_MapType.this._wrp));
		}
	}
	
	/**
	 * Size text that is not a whole number makes Integer.parseInt throw NumberFormatException, and
	 * a zero or negative size makes BufferedImage throw IllegalArgumentException. Both happen
	 * before the reset, so bad input leaves the definition unchanged.
	 */
	private class URLMapAction extends ImageMapAction
	{
		URLMapAction() {
			super("Video from URL...");
		}
		
		@Override
		public Image provideImage() throws UserVisibleException, UserCancelledException
		{
			String url = D20LF.Dlg.showPromptForText(
				WizardPage_MapType.this._wrp.blocker(), 
				"URL to load resource from", 
				"http://",
				80);
			
			String xt = D20LF.Dlg.showPromptForText(
				WizardPage_MapType.this._wrp.blocker(), 
				"What is the horizontal size of your video source (1920, 3840, etc.)?", 
				"1920",
				40);
			String yt = D20LF.Dlg.showPromptForText(
				WizardPage_MapType.this._wrp.blocker(), 
				"What is the vertical size of your video source (1080, 2160, etc.)?", 
				"1080",
				40);
			
			int x = Integer.parseInt(xt);
			int y = Integer.parseInt(yt);
			
			// The placeholder is an ARGB image filled with opaque black at the entered size; the
			// URL itself is kept in the definition as both filename and URL path.
			Image img=new BufferedImage(x,y,BufferedImage.TYPE_INT_ARGB);
			WizardPage_MapType.this._wrp._def.reset();
			WizardPage_MapType.this._wrp._def.setSize(new Dimension(x,y));
			Graphics g=img.getGraphics();
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, x,y);
			g.dispose();
			
			WizardPage_MapType.this._wrp._def.setName("Source:URL");
			WizardPage_MapType.this._wrp._def.setImageFilename(url);
			WizardPage_MapType.this._wrp._def.setURLPath(url);
			// Grid size and unit counts are fixed values, set whatever size was entered.
			WizardPage_MapType.this._wrp._def.setPixelsPerCell(40);
			WizardPage_MapType.this._wrp._def.setFreeMovement(false);
			WizardPage_MapType.this._wrp._def.setUnitsH(54);
			WizardPage_MapType.this._wrp._def.setUnitsW(96);
			
			return img;
		}
	}
	
	@Override
	public boolean processCancel() {
		return false;
	}

	@Override
	protected void activate() {
		// Next stays disabled whenever this page is shown, so the wizard moves on only when a
		// button or drop adds a page; processNext returning null is consistent with that.
		WizardPage_MapType.this._wrp.setEnabledNext(false);
	}

	public void initialize(WizardWRP wizard) {
		WizardPage_MapType.this._wrp.setEnabled(false);
	}

	@Override
	public WizardPage processNext() {
		return null;
	}

	@Override
	public boolean isFinisher() {
		return false;
	}
}
