/*
 * Collects named images from three sources into one map keyed by name, and serves them as Swing
 * icons, JavaFX images, buffered images or source files, with a placeholder for any unknown name.
 * For a PC app, load first starts a background fetch of server entities whose IDs fall in
 * folder..folder+999 and copies them into a temp subfolder. It then reads the local folder named
 * after the upper-cased type, skips names that are already loaded, and uploads new images to the
 * GM when the app is a PC. Finally it unzips the archive and loads every image found. The fetch
 * runs on its own thread, so its images can arrive after the local and zip loads and are not seen
 * by the local duplicate check. Access to the maps is synchronized on the instance.
 */
package com.calsatro.d20.common;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.laf.SwingLibrary;
import com.calsatro.d20.pc.PC;
import com.calsatro.d20.pc.transport.FileUploader;
import com.calsatro.res.server.RESEntity;
import com.calsatro.transport.exceptions.TransportException;
import com.calsatro.util.CryptUtil;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeThread;
import com.lorbenix.jadvanced.graphics.IconFactory;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.util.Callback;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class ManuallySpecifiedImageBinder {
	/**
	 * Keyed by file name without its last extension. A later load under the same base name
	 * replaces the earlier entry.
	 */
	private final HashMap<String, ImageIcon> _icons;
	/**
	 * Uses the same keys as _icons, and loadIcon fills both under one lock, so accessFile and
	 * accessIcon agree.
	 */
	private final HashMap<String, File> _imageFiles;
	private final ImageIcon _iconMissing;
    /**
     * Names the temp subfolder and the local folder, and is passed as the upload category. loadZip
     * returns early when it is null.
     */
    private final String type;
    /**
     * Lowest accepted entity ID; a value of zero or below turns the server fetch off.
     */
    private final int folder;
    /**
     * Inclusive upper bound: a folder of 2000 accepts IDs 2000 through 2999.
     */
    private final int maxId;
    private final int _iconDim;
    /**
     * Names already warned about, so each missing name is logged only once.
     */
    private final Set<String> _missingImageTrap;
    private final CampaignBootstrap_Abstract bootstrap;
    private HashMap<String, Short> _nameRESID;
   
    
    public ManuallySpecifiedImageBinder(String type, CampaignBootstrap_Abstract bootstrap, int iconDim, int folder) {
        this.type = type; 
        this.folder=folder;
        this.maxId=folder+999;
        _iconDim = iconDim;
        _icons = new HashMap<String, ImageIcon>();
        _missingImageTrap = new HashSet<String>();
        // Must follow the assignment of _iconDim, because the placeholder is drawn at that size.
        _iconMissing = buildMissingIcon();
        _imageFiles=new HashMap();
        _nameRESID=new HashMap<String, Short>();
        this.bootstrap = bootstrap;
    }
    
    /**
     * Cuts at the last dot: "map.v2.png" becomes "map.v2", a name with no dot is unchanged, and
     * ".png" becomes "".
     */
    private static String removeExtension(String name){
        if ( name.contains(".")){
            return name.substring(0, name.lastIndexOf("."));
        }
        else
            return name;
    } 

    public void load(File archive, AbstractApp parent) throws IOException {
        loadRES(parent);
        
        loadLocalFolder(parent);
    
        loadZip(archive);
    }
    /**
     * Lists the extracted folder recursively and loads every matching image, whether or not its
     * name is already present.
     */
    private final void loadZip(File archive) throws IOException{
    	if ( type == null ){
            LoggingManager.debug(ManuallySpecifiedImageBinder.class, "Set tempfolder at first!");
            return;
        }
        LoggingManager.debug(ManuallySpecifiedImageBinder.class, "Loading status from file: " + archive.getAbsolutePath());
        File tempFolder = bootstrap.getTempSubFolder(type);
        FileLibrary.ZipUtil.extractAllFilesFromArchive(archive, tempFolder);
        List<?> files = FileLibrary.getDirectoryContent(tempFolder, true, new D20LF.ImageFilenameFilter());
        
        for ( Object file: files ){
            loadIcon((File)file);
        }
    }
    private final void loadLocalFolder(AbstractApp parent) throws IOException{
        File folder = getFolder();
        
        if ( folder.isDirectory() ){
        	LoggingManager.debug(ManuallySpecifiedImageBinder.class, "Loading status from file: " + folder.getAbsolutePath());
            List<File> addFiles = FileLibrary.getDirectoryContent(folder, true, new D20LF.ImageFilenameFilter());
            for ( File file: addFiles ){
                // Only images whose base name is new are loaded and uploaded; duplicates are just
                // logged.
                if ( !checkFileNameExists(file.getName()))
                {
                    loadIcon(file);
                    if ( parent instanceof PC){                    
                        sendCustomImagesToGM(file, (PC)parent);
                    }
                }
                else{
                   LoggingManager.debug(ManuallySpecifiedImageBinder.class, "Duplicate name of "+type+": " + file.getName());
                }
            }
        } else {
        	LoggingManager.debug(ManuallySpecifiedImageBinder.class, "Cannot find folder : " + folder.getAbsolutePath());
        }
    }
    
    private File getFolder(){
        return new File(bootstrap.getRES().getPath()+"/"+type.toUpperCase());
    }

    /**
     * The lock covers only starting the thread; the fetch itself adds images through loadIcon's
     * own lock. Apps that are not a PC load nothing here.
     */
    private final synchronized void loadRES(final AbstractApp parent) {
    	
    	if ( parent instanceof PC ){
    		SafeThread thread = new SafeThread("Fetching res..."){
    			protected final void safeRun(){
    				try{
                		if ( folder>0 ){
				    		List<RESEntity> entities = ((PC)parent).accessStub().fetchAllEntitiesForCategory("ManuallySpecified");
				    		for ( RESEntity entity : entities)
				    		{
				    			if ( idInRange(entity.getID())){
                        			File file = parent.accessGameFile(entity.getID());
					    			File tempFolder = bootstrap.getTempSubFolder(type);
					    			String nameWithExtension = entity.getFilenameKey();
					    			// Keeps the text after the last slash: "a/b/c.png" becomes
					    			// "c.png". With no slash the index is -1 and the whole key is
					    			// kept.
					    			int index = nameWithExtension.lastIndexOf("/");
					    			nameWithExtension = nameWithExtension.substring(index+1);
					    			File icon = new File(tempFolder, nameWithExtension);
					    			FileLibrary.copyFile(file, icon);
					    			loadIcon(icon);
				    			}
				    		} 
                		} 
    				} catch(Exception e){
    					LoggingManager.debug(ManuallySpecifiedImageBinder.class, "ERROR : " + e.getMessage());
    				}
    			}
    		};
    		thread.start();
        }

	}
    
 
    /**
     * Each file uploads on its own thread. A transport or I/O failure is logged and shown in an
     * error dialog over the PC's frame, and nothing retries it.
     */
    private void sendCustomImagesToGM(final File file, final PC pc) {
		SafeThread thread = new SafeThread("FileUploadTHREAD"){
			protected final void safeRun(){
				try
		        {
		        	FileUploader uploader = new FileUploader(pc);
		        	uploader.uploadFile(file,type, CryptUtil.isEncoded(file));
		        } 
		        catch(TransportException te) 
		        {
		        	String msg = "Failed to communicate with GM while uploading image";
		        	LoggingManager.warn(ManuallySpecifiedImageBinder.class, msg, te);
		        	D20LF.Dlg.showError( pc.accessFrame(), msg);
		        }
		        catch(IOException ioe)
		        {
		        	String msg = "Failed to upload Creature";
		        	LoggingManager.warn(ManuallySpecifiedImageBinder.class, msg, ioe);
		        	D20LF.Dlg.showError( pc.accessFrame(), msg);
		        }
			}
		};
		thread.start();

	}

    /**
     * Returns false here, so resizing stays off unless a subclass overrides this hook.
     */
    protected boolean ensureStandardSize(){
        return false;
    }
    
    private void loadIcon(File file) {
        String statusName = removeExtension(file.getName());

        loadIcon(file, statusName);
    }

    private void loadIcon(File file, String name) {
        ImageIcon icon = new ImageIcon(file.getPath());
        
        if ( ensureStandardSize())
            icon = ensureStandardSize(icon);
        synchronized (this) {
            _icons.put( name , icon);
            _imageFiles.put( name, file);
        }
        LoggingManager.info(ManuallySpecifiedImageBinder.class, "Loading icon for status: " + name); 
    }
    /**
     * Rescales only when neither side matches _iconDim, and always to a square. With _iconDim 32,
     * a 64x48 image becomes 32x32, while a 32x100 image is returned unchanged.
     */
    private ImageIcon ensureStandardSize(ImageIcon icon){
        int w = icon.getIconWidth();
         int h = icon.getIconHeight();
         
         if ( (_iconDim != w) && (_iconDim != h) )
         {
             Image img = JAdvImageFactory.newImageARGB(_iconDim, _iconDim);
             Graphics g = img.getGraphics();
             g.drawImage(  icon.getImage(), 0,0,_iconDim,_iconDim, 0,0,w,h, new JPanel());
             return new ImageIcon(img);
         } else
             return icon;
    }

    /**
     * Draws a black disc _iconDim wide with a red "?" label. It is built once in the constructor
     * and shared by every miss.
     */
    private ImageIcon buildMissingIcon() {
        Image img = JAdvImageFactory.newImageARGB(_iconDim, _iconDim);
        Graphics g = img.getGraphics();
        int x = _iconDim / 2;
        int y = x - (_iconDim / 8);
        Font F1 = D20LF.F.menu(_iconDim);
        String MSG = "?";
        g.setColor(Color.BLACK);
        g.fillOval(0, 0, _iconDim, _iconDim);
        JAdvImageFactory.paintLabel(g, x + 1, y, MSG, F1, Color.RED);

        return new ImageIcon(img);
    }

    /**
     * Never returns null; an unknown name yields the shared placeholder.
     */
    public final synchronized ImageIcon accessIcon( String name) {
        ImageIcon icon = _icons.get(name);
        if (null == icon) {
            if (!_missingImageTrap.contains(name)) {
                LoggingManager.warn(ManuallySpecifiedImageBinder.class, "Missing icon for: " + name);
                _missingImageTrap.add(name);
                
            }
            return _iconMissing;
        } else {
            return icon;
        }
    }
    
    /**
     * Each call paints the icon into a fresh ARGB buffer and converts that to a JavaFX image, so
     * callers do not share the result.
     */
    public final synchronized WritableImage accessFXIcon(String name) {
        ImageIcon icon = _icons.get(name);

        if (icon == null) {
            if (!_missingImageTrap.contains(name)) {
                LoggingManager.warn(ManuallySpecifiedImageBinder.class, "Missing icon for: " + name);
                _missingImageTrap.add(name);
            }
            icon = _iconMissing;
        }

        BufferedImage bImg = new BufferedImage(
        icon.getImage().getWidth(null),
        icon.getImage().getHeight(null),
        BufferedImage.TYPE_INT_ARGB
        );
        Graphics2D graphics = bImg.createGraphics();
        graphics.drawImage(icon.getImage(), 0, 0, null);
        graphics.dispose();
        return SwingFXUtils.toFXImage(bImg, null);
    }

    public final synchronized BufferedImage accessBufferedImage(String name) {
        ImageIcon icon = _icons.get(name);

        if (icon == null) {
            if (!_missingImageTrap.contains(name)) {
                LoggingManager.warn(ManuallySpecifiedImageBinder.class, "Missing icon for: " + name);
                _missingImageTrap.add(name);
            }
            icon = _iconMissing;
        }

        BufferedImage image = new BufferedImage(
        icon.getImage().getWidth(null),
        icon.getImage().getHeight(null),
        BufferedImage.TYPE_INT_ARGB
        );

        Graphics2D graphics = image.createGraphics();
        graphics.drawImage(icon.getImage(), 0, 0, null);
        graphics.dispose();
        return image;
    }
    
    public final synchronized File accessFile(String name){
        return _imageFiles.get(name);
    }
    
    /**
     * Returns a sorted copy of the names, so changing the list does not affect the binder.
     */
    public final synchronized ArrayList<String> getImageNames(){
        ArrayList list= new ArrayList<String>();
        Iterator<String> itr = _icons.keySet().iterator();
        while(itr.hasNext()){
            list.add(itr.next());
        }
        Collections.sort(list);
        
        return list;
    }
    
     /**
      * Each renderer caches one 24x24 icon per name the first time it sees it, so a later reload
      * under that name does not change what this renderer shows. The disabled look is applied on
      * every call from the source's current enabled state. A null value is shown as "?" and looked
      * up under that name.
      */
     public ListCellRenderer buildRenderer(final JComponent source) {
    	 class ImageListCellRenderer extends DefaultListCellRenderer {
             private final Map<String, ImageIcon> _icons = new HashMap<String, ImageIcon>();

             ImageListCellRenderer() {
                 super();
                 setName("ComboBox.listRenderer");
             }

             @Override
             public Component getListCellRendererComponent(JList list,
                     Object value, int index, boolean isSelected,
                     boolean cellHasFocus) {
                 String imageName = (null != value) ? value.toString() : "?";
                 ImageIcon icon = _icons.get(imageName);
                 if (null == icon) {
                     ImageIcon rawIcon = accessIcon( imageName);
                     icon = IconFactory.newImageIcon(rawIcon.getImage(), new Dimension(24,24), this);
                     _icons.put(imageName, icon);
                 }

                 if (!source.isEnabled()) {
                     icon = SwingLibrary.disabledIcon(icon);
                 }

                 setIcon(icon);
                 setText(imageName);

                 return this;
             }
         }
         return new ImageListCellRenderer();
    }
     
     /**
      * Each cell update converts a fresh image through accessFXIcon, scales it to 24 high with its
      * ratio kept, and clears the graphic for empty cells.
      */
     public Callback buildFxComboCellRenderer(List<String> icons) {
         return new Callback<ListView<String>, ListCell<String>>()
         {
             @Override
             public ListCell<String> call( ListView<String> listView )
             {
                 return new ListCell<String>()
                 {
                     @Override
                     protected void updateItem( String item, boolean empty )
                     {
                         super.updateItem( item, empty );
                         setText( item );
                         if ( item != null  && !empty) {
                        	 javafx.scene.image.Image icon = accessFXIcon( item );
                             ImageView iconImageView = new ImageView(icon);
                             iconImageView.setFitHeight(24.0);
                             iconImageView.setPreserveRatio(true);

                             setGraphic(iconImageView);
                         }
                         else {
                             setGraphic( null );
                         }
                     }
                 };
             }
         };
     }
     
     /**
      * Both bounds are inclusive.
      */
     private boolean idInRange(short id){
    	return ( ((id >= folder ) && (id <= maxId)) );
    } 
     
     private boolean checkExtensions(String name){
    	 name = name.toLowerCase();
    	 for ( String ext: D20LF.IMAGE_EXTENSIONS){
    		 if ( name.endsWith(ext)){
    			 return true;
    		 }
    	 }
    	 return false;
     }
     
     /**
      * Compares base names only, so "x.jpg" counts as existing once "x.png" has been loaded.
      */
     public synchronized boolean checkFileNameExists(String name){
    	 if ( _icons.containsKey(removeExtension(name)))
    		 return true;
    	 return false;
     }

	
	/**
	 * Resolves both paths canonically and throws for any name that lands outside the local folder
	 * or names the folder itself, for example "../x.png". Otherwise it writes the data and loads
	 * the image, which is then available at once under its base name.
	 */
	public void handleUploadedImage(String filename, byte[] rawFileData) throws IOException {
		File base = this.getFolder().getCanonicalFile();
		File destination = new File(base, filename).getCanonicalFile();
		if (!destination.toPath().startsWith(base.toPath()) || destination.equals(base)) {
			throw new IOException("Invalid file name for uploaded image: " + filename);
		}
		com.calsatro.common.FileLibrary.writeDataToFile(rawFileData, destination);
		this.loadIcon(destination);
		
	}
	

}
