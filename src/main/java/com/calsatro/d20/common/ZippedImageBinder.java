/*
 * Unpacks a zip archive of images into a temp subfolder and loads each image as an icon, keyed by
 * its file name without the extension. It then loads images from a ManuallySpecified folder under
 * the resource path. Lookups by name return the icon or its file. An unknown name gets a generated
 * placeholder icon, and the warning for it is logged only once. The list renderer shows each
 * value's icon scaled to 24x24 beside its text. Until load has run, every icon lookup returns the
 * placeholder.
 */
package com.calsatro.d20.common;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.laf.SwingLibrary;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.IconFactory;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class ZippedImageBinder
  {
  private final HashMap<String, ImageIcon> _icons;
  private final HashMap<String, File> _imageFiles;
  private final ImageIcon _iconMissing;
  private final String _tempFolder;
  private final String _folderName;
  private final int _iconDim;
  private final Set<String> _missingImageTrap;
  
  public ZippedImageBinder(String tempFolder, int iconDim) {
    _tempFolder = tempFolder;
    // The text after the last dot, trimmed: "images.status" gives "status". With no dot,
    // lastIndexOf returns -1, so the whole string is kept.
    _folderName = tempFolder.substring(tempFolder.lastIndexOf(".") + 1).trim();
    _iconDim = iconDim;
    _icons = new HashMap<String, ImageIcon>();
    _missingImageTrap = new HashSet<String>();
    // buildMissingIcon reads _iconDim, so it must run after _iconDim is assigned above.
    _iconMissing = buildMissingIcon();
    _imageFiles = new HashMap<String, File>();
  }
  
  public final void load(File archive, CampaignBootstrap_Abstract bootstrap)
      throws IOException {
    LoggingManager.debug(ZippedImageBinder.class, "Loading status from file: " + archive.getAbsolutePath());
    File tempFolder = bootstrap.getTempSubFolder(_tempFolder);
    FileLibrary.ZipUtil.extractAllFilesFromArchive(archive, tempFolder);
    
    java.util.List<?> files = FileLibrary.getDirectoryContent(tempFolder, true, new D20LF.ImageFilenameFilter());
    for (Object file : files) {
      loadIcon((File)file);
    }
    
    // These images load after the archive's, so a file with the same base name overwrites that
    // entry in both maps.
    File folderName = new File(new StringBuilder().append(bootstrap.getRES().getPath()).append("/ManuallySpecified/").append(_folderName).toString());
    if (folderName.isDirectory()) {
      java.util.List<?> addFiles = FileLibrary.getDirectoryContent(folderName, true, new D20LF.ImageFilenameFilter());
      for (Object file : addFiles) {
        loadIcon((File)file);
      }
    }
  }
  
  /**
   * A subclass returns true here to have each loaded icon passed through the resizing step.
   */
  protected boolean ensureStandardSize() { return false;
  }
  
  private void loadIcon(File file) {
    ImageIcon icon = new ImageIcon(file.getPath());
    if (ensureStandardSize()) icon = ensureStandardSize(icon);
    // The key is the name up to its last dot, so "poisoned.png" and "poisoned.gif" share one key
    // and the later load wins.
    String statusName = removeExtension(file.getName());
    _icons.put(statusName, icon);
    _imageFiles.put(statusName, file);
    LoggingManager.info(ZippedImageBinder.class, "Loading icon for status: " + statusName);
  }
  
  private ImageIcon ensureStandardSize(ImageIcon icon) {
    int w = icon.getIconWidth();
    int h = icon.getIconHeight();
    // Scaling happens only when neither side equals _iconDim. With _iconDim 32, a 32x64 image is
    // kept as is, while a 48x48 one is drawn into a new 32x32 image.
    if ((_iconDim != w) && 
      (_iconDim != h)) {
      java.awt.Image img = JAdvImageFactory.newImageARGB(_iconDim, _iconDim);
      
      java.awt.Graphics g = img.getGraphics();
      g.drawImage(icon.getImage(), 0, 0, _iconDim, _iconDim, 0, 0, w, h, new JPanel());
      return new ImageIcon(img);
    }
    return icon;
  }
  
  private ImageIcon buildMissingIcon() {
    java.awt.Image img = JAdvImageFactory.newImageARGB(_iconDim, _iconDim);
    java.awt.Graphics g = img.getGraphics();
    int x = _iconDim / 2;
    // The label sits above centre by an eighth of the size: for _iconDim 32, x is 16 and y is 12.
    int y = x - _iconDim / 8;
    java.awt.Font font = D20LF.F.menu(_iconDim);
    String MSG = "?";
    g.setColor(java.awt.Color.BLACK);
    g.fillOval(0, 0, _iconDim, _iconDim);
    JAdvImageFactory.paintLabel(g, x + 1, y, MSG, font, java.awt.Color.RED);
    return new ImageIcon(img);
  }
  
  private static String removeExtension(String name) {
    if (name.contains(".")) return name.substring(0, name.lastIndexOf("."));
    return name;
  }
  
  public final ImageIcon accessIcon(String name) {
    ImageIcon icon = _icons.get(name);
    if (null == icon) {
      // _missingImageTrap limits the warning to the first failed lookup per name, but the
      // placeholder is still returned every time.
      if (!_missingImageTrap.contains(name)) {
        LoggingManager.warn(ZippedImageBinder.class, "Missing icon for: " + name);
        _missingImageTrap.add(name);
      }
      return _iconMissing;
    }
    return icon;
  }
  
  public final File accessFile(String name)
  {
    // Unlike accessIcon, this returns null for an unknown name.
    return _imageFiles.get(name);
  }
  
  public final ArrayList<String> getImageNames() {
    ArrayList<String> list = new ArrayList<String>();
    Iterator<String> itr = _icons.keySet().iterator();
    while (itr.hasNext()) list.add(itr.next());
    // This is a sorted copy of the keys, so changing the list does not touch the map.
    java.util.Collections.sort(list);
    return list;
  }
  
  public ListCellRenderer buildRenderer(JComponent source) {
    class ImageListCellRenderer extends DefaultListCellRenderer {
      /**
       * This hides the outer _icons field. It caches 24x24 copies for this renderer only, each
       * built the first time its name is shown.
       */
      private final java.util.Map<String, ImageIcon> _icons = new HashMap<String, ImageIcon>();
      
      ImageListCellRenderer() {
        setName("ComboBox.listRenderer");
      }
      
      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
      {
        // A null value is shown as "?", which gets the placeholder unless an image is keyed "?".
        String imageName = null != value ? value.toString() : "?";
        ImageIcon icon = _icons.get(imageName);
        if (null == icon) {
          ImageIcon rawIcon = accessIcon(imageName);
          icon = IconFactory.newImageIcon(rawIcon.getImage(), new java.awt.Dimension(24, 24), this);
          _icons.put(imageName, icon);
        }
        
        // The cache always keeps the enabled icon; a disabled version is derived on each call
        // while source is disabled.
        if (!source.isEnabled())
          icon = SwingLibrary.disabledIcon(icon);
        setIcon(icon);
        
        setText(imageName);
        return this;
      }
    }
    return new ImageListCellRenderer();
  }
}
