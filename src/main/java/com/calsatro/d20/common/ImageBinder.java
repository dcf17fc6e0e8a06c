/*
 * Loads status images from a zip archive into a temporary folder and keeps them in memory as icons
 * keyed by file name without extension, alongside the extracted file for each key. load must run
 * before lookups; until then every name resolves to the placeholder icon. accessIcon never returns
 * null: unknown names get a shared placeholder and a warning logged once per name. The list
 * renderer built here draws each entry with its icon scaled to 24 by 24, cached per renderer, and
 * greys it out while the source component is disabled.
 */
package com.calsatro.d20.common;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.laf.SwingLibrary;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.IconFactory;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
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

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class ImageBinder {

    private final ImageIcon _iconMissing;
    private final String _tempFolder;
    /**
     * Icons and their source files are stored under the same key, so both maps gain the same keys
     * together in loadIcon.
     */
    private final HashMap<String, ImageIcon> _icons;
    private final HashMap<String, File> _imageFiles;
    private final int _iconDim;
    /**
     * Names already reported as missing, so each unknown name is logged only once.
     */
    private final Set<String> _missingImageTrap;

    /**
     * @param tempFolder relative to the tempRoot Folder
     */
    public ImageBinder(final String tempFolder, final int iconDim) {
        _tempFolder = tempFolder;
        _iconDim = iconDim;
        _icons = new HashMap<>();
        _missingImageTrap = new HashSet<>();
        _iconMissing = buildMissingIcon();

        _imageFiles = new HashMap<>();
    }

    /**
     * Extracts every file of the archive into the temp subfolder named at construction, then loads
     * each image the filter accepts; a second image with the same base name replaces the first.
     */
    public final void load(final File archive, final CampaignBootstrap_Abstract bootstrap) throws IOException {
        LoggingManager.warn(ImageBinder.class, "Loading icons from folder: " + archive.getAbsolutePath());
        final File tempFolder = bootstrap.getTempSubFolder(_tempFolder);
        FileLibrary.ZipUtil.extractAllFilesFromArchive(archive, tempFolder);
        final List<?> files = FileLibrary.getDirectoryContent(tempFolder, true,
                new D20LF.ImageFilenameFilter());
        for (final Object file : files) {
            loadIcon((File) file);
        }
    }

    /**
     * Hook for subclasses: returning true makes every loaded icon pass through the resizing step.
     */
    protected boolean ensureStandardSize() {
        return false;
    }

    private void loadIcon(final File file) {
        ImageIcon icon = new ImageIcon(file.getPath());
        if (ensureStandardSize())
            icon = ensureStandardSize(icon);
        final String statusName = removeExtension(file.getName());
        _icons.put(statusName, icon);
        _imageFiles.put(statusName, file);
        LoggingManager.info(ImageBinder.class, "Loading icon for status: " + statusName);
    }

    /**
     * Keeps the icon unchanged when its width or its height already equals _iconDim; for example,
     * with _iconDim 32, a 32x64 image is kept, while a 64x48 image is redrawn scaled into a new
     * 32x32 ARGB image.
     */
    private ImageIcon ensureStandardSize(final ImageIcon icon) {
        final int w = icon.getIconWidth();
        final int h = icon.getIconHeight();
        if (_iconDim == w || _iconDim == h)
            return icon;

        final Image img = JAdvImageFactory.newImageARGB(_iconDim, _iconDim);
        final Graphics g = img.getGraphics();
        g.drawImage(icon.getImage(), 0, 0, _iconDim, _iconDim, 0, 0, w, h, new JPanel());
        return new ImageIcon(img);
    }

    private ImageIcon buildMissingIcon() {
        return new ImageIcon("res/img/anonymous/anonymous.png");
    }

    /**
     * Cuts at the last dot only, so "poisoned.large.png" becomes "poisoned.large"; a name without
     * a dot is returned as is.
     */
    private static String removeExtension(final String name) {
        if (name.contains("."))
            return name.substring(0, name.lastIndexOf("."));
        return name;
    }

    public final ImageIcon accessIcon(final String name) {
        final ImageIcon icon = _icons.get(name);
        if (icon == null) {
            if (!_missingImageTrap.contains(name)) {
                LoggingManager.warn(ImageBinder.class, "Missing icon for: " + name);
                _missingImageTrap.add(name);
            }
            return _iconMissing;
        }
        return icon;
    }

    public final File accessFile(final String name) {
        return _imageFiles.get(name);
    }

    /**
     * Returns a new sorted copy of the keys, so callers may change it without touching the icon
     * map.
     */
    public final ArrayList<String> getImageNames() {
        final ArrayList<String> list = new ArrayList<>();
        for (Iterator<String> itr = _icons.keySet().iterator(); itr.hasNext(); ) {
            list.add(itr.next());
        }
        Collections.sort(list);
        return list;
    }

    public ListCellRenderer buildRenderer(final JComponent source) {
        class ImageListCellRenderer extends DefaultListCellRenderer {

            private final Map<String, ImageIcon> _icons;

            ImageListCellRenderer() {
                _icons = new HashMap<>();
                setName("ComboBox.listRenderer");
            }

            @Override
            public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                                                          final boolean isSelected, final boolean cellHasFocus) {
                // A null entry is shown as "?", which normally has no icon and so gets the
                // placeholder.
                final String imageName = null != value ? value.toString() : "?";
                ImageIcon icon = _icons.get(imageName);
                // Scaled icons are cached per renderer instance, so each name is scaled at most
                // once per renderer.
                if (null == icon) {
                    final ImageIcon rawIcon = accessIcon(imageName);
                    icon = IconFactory.newImageIcon(rawIcon.getImage(), new Dimension(24, 24), this);
                    _icons.put(imageName, icon);
                }
                // The disabled variant is derived on every call and not cached, so it follows the
                // source's current state.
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
}
