/*
 * Builds a product description as an HTML file in a new temp folder: the blueprint's markdown goes
 * through markdownToHTML, then img tags are appended for copied optional images and, when the
 * teaser is enabled, for generated thumbnail-grid JPGs for each resource category, with optional
 * numbered lists. create must run first, because it sets the blueprint, local flag, listener,
 * stopper and folder that every private helper reads. Each image file written is collected for
 * callers through peekAdditionalFiles. The stopper is polled once per image, so cancellation
 * surfaces as UserCancelledException, and dispose removes the whole temp folder.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.util.D20ImageUtil;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.HTMLBuilder;
import com.calsatro.res.ValidRESExtensionFilenameFilter;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

final class DescriptionPackage {
    private static final Logger lg = Logger.getLogger(DescriptionPackage.class);

    /**
     * Fixed name of the description HTML inside the temp folder.
     */
    static final String NAME = "desc.html";

    /**
     * Prefix for copied optional images, which become o0, o1, and so on, each keeping its source
     * extension.
     */
    static final String OTHER = "o";

    /**
     * Each category is both a subfolder of the campaign RES directory and the base name of its
     * teaser image, for example FLR plus the JPG extension.
     */
    private static final String FLR = "FLR",
            LIGHTS = "LIGHTS",
            MARKERS = "MARKERS",
            STATUS = "STATUS",
            CTR = "CTR",
            ITEM = "ITEM";

    private final DM _dm;
    private final ProductPublisherModel _model;

    /**
     * Both stay null until create runs, so dispose does nothing before then.
     */
    private File _folder = null,
            _descFile = null;
    /**
     * Gets the copied optional images and the teaser JPGs; create does not clear it.
     */
    private final List<File> _additionalFiles = new ArrayList<File>();
    private ProductBlueprintModel _blueprint;
    /**
     * When true, img sources use HTMLBuilder.pathToFile instead of bare names.
     */
    private boolean _local;

    // Progress stuff
    private Stoppable _stopper;
    private ProgressListener _listener;

    DescriptionPackage(ProductPublisherWRP wrp) {
        _dm = wrp.peekDM();
        _model = wrp.peekModel();
    }

    /**
     * The temp folder must exist before appendImages, since the helpers copy and write into it.
     * The stopper's DeathSignaledException is turned into UserCancelledException here. getBytes
     * uses the platform default charset.
     */
    void create(ProductBlueprintModel blueprint, boolean local, ProgressListener listener, Stoppable stopper) throws UserVisibleException, UserCancelledException {
        _blueprint = blueprint;
        _local = local;
        _listener = listener;
        _stopper = stopper;
        _folder = UploadProductLogic.createTempFolder();
        _descFile = new File(_folder, NAME);

        final String markdown = blueprint.peekDescription();
        String html = ProductPublisherWRP.markdownToHTML(markdown);
        lg.debug("HTML:\n" + html);
        try {
            html = appendImages(html);
        } catch (Stoppable.DeathSignaledException dse) {
            throw new UserCancelledException("Description creation canceled");
        }


        try {
            FileLibrary.writeDataToFile(html.getBytes(), _descFile);
        } catch (IOException ioe) {
            throw new UserVisibleException("Failed to write Description file", ioe);
        }
    }

    File peekDescFile() {
        return _descFile;
    }

    List<File> peekAdditionalFiles() {
        return _additionalFiles;
    }

    /**
     * Deletes the temp folder tree, including files listed by peekAdditionalFiles, and only logs a
     * warning if deletion fails.
     */
    void dispose() {
        if (null != _folder) {
            boolean deleted = FileLibrary.deleteEntireTree(_folder);
            if (!deleted)
                lg.warn("Failed to delete temp folder: " + _folder.getAbsolutePath());
        }
    }

    /**
     * Returns the input unchanged when there are no optional paths and the teaser is off.
     * Otherwise optional images come first and teaser images follow in the HTML.
     */
    private String appendImages(String originalHTML) throws UserVisibleException {
        List<String> optionalPaths = _blueprint.getOptionalPaths();
        if (optionalPaths.isEmpty() && (!_blueprint.getTeaser().isEnabled())) {
            return originalHTML;
        }

        StringBuilder html = new StringBuilder(originalHTML);

        appendOptionalImages(optionalPaths, html);

        if (_blueprint.getTeaser().isEnabled()) {
            appendTeasers(_blueprint, html);
        }


        String newHTML = html.toString();
        lg.debug("New HTML:\n" + newHTML);
        return newHTML;
    }

    /**
     * For example, ("map.png", "o3") gives "o3.png", ("notes", "o3") gives "o3", and ("a.tar.gz",
     * "o3") gives "o3.gz".
     */
    private static String preserveExtension(String filename, String newName) {
        final int at = filename.lastIndexOf('.');
        if (at == -1) return newName;
        return newName + filename.substring(at);
    }

    /**
     * Each path must be a regular file, or the whole description fails. Each copy is size-limited
     * with constrainSize before its plain img tag (no image map) is appended. The counter i keeps
     * destination names unique even when source names collide.
     */
    private void appendOptionalImages(final List<String> optionalPaths, final StringBuilder html) throws UserVisibleException {
        int i = 0;
        for (String path : optionalPaths) {
            _stopper.throwIfDead();

            final File sourceFile = new File(path);
            if (!sourceFile.isFile())
                throw new UserVisibleException("Failed to access optional file: " + sourceFile.getAbsolutePath());

            final String filename = preserveExtension(sourceFile.getName(), OTHER + i);
            final File destFile = new File(_folder, filename);
            try {
                FileLibrary.copyFile(sourceFile, destFile);
            } catch (IOException ioe) {
                throw new UserVisibleException("Failed to copy optional file: " + sourceFile.getAbsolutePath());
            }
            ProductPublisherWRP.constrainSize(destFile, _dm.accessFrame());
            appendImage(destFile, html, null);

            _additionalFiles.add(destFile);

            i++;
        }
    }

    /**
     * The local form points at the file itself. The upload form uses only the name, matching the
     * flat layout of the temp folder.
     */
    private String processFilenameIfLocal(File file) throws UserVisibleException {
        if (_local)
            return HTMLBuilder.pathToFile(file);
        return file.getName();
    }

    /**
     * When bounds are given, a map named tooltipmap is written before the img, with one rect area
     * per entry. The area coordinates are left, top, right, bottom; bounds (110,0,100,100) become
     * "110,0,210,100". Each area is titled with its 1-based position and name, such as "2. Door",
     * matching the numbered badges.
     */
    private void appendImage(final File file, final StringBuilder html, final Map<String, Rectangle> images) throws UserVisibleException {
        if (null != images) {
            html.append("<div>\n<map name=\"tooltipmap\">");
            int i = 1;
            for (Map.Entry<String, Rectangle> entry : images.entrySet()) {
                html.append("<area shape=\"rect\" coords=\"");
                final Rectangle b = entry.getValue();
                html.append(b.x).append(',').append(b.y).append(',').append(b.x + b.width).append(',').append(b.y + b.height);
                html.append("\" title=\"").append(i).append(". ").append(entry.getKey()).append("\">");
                i++;
            }
            html.append("\n</map>\n</div>");
        }

        final String filename = processFilenameIfLocal(file);
        html.append("<p><img src=\"").append(filename);

        if (null != images)
            html.append("\" usemap=\"#tooltipmap\"");
        html.append("\">");
    }

    private void appendTeasers(final ProductBlueprintModel blueprint, final StringBuilder html) throws UserVisibleException {
        appendTeaser(blueprint.getFlrPaths(), FLR, _stopper, html);
        appendTeaser(blueprint.getLightsPaths(), LIGHTS, _stopper, html);
        appendTeaser(blueprint.getMarkersPaths(), MARKERS, _stopper, html);
        appendTeaser(blueprint.getStatusPaths(), STATUS, _stopper, html);
        appendTeaser(blueprint.getCtrPaths(), CTR, _stopper, html);
        appendTeaser(blueprint.getItemPaths(), ITEM, _stopper, html);
    }

    /**
     * Returns early for an empty path list. Otherwise it gathers every file accepted by the RES
     * extension filter from each path under RES/category into one list, so a category yields at
     * most one teaser image. If nothing is found, it only logs a warning.
     */
    private void appendTeaser(List<String> paths, String category, Stoppable stopper, StringBuilder html) throws UserVisibleException {
        if (paths.isEmpty())
            return;

        final FilenameFilter filter = new ValidRESExtensionFilenameFilter();

        final int numPaths = paths.size();
        final File resDir = new File(_dm.accessCampaignConcrete().getRES(), category);
        final String filename = String.format("%s%s", category, D20ImageUtil.Format.JPG.asExtensionWithDot());
        final File destFile = new File(_folder, filename);

        final List<File> allFiles = new LinkedList<File>();
        for (int i = 0; i < numPaths; i++) {
            final String path = paths.get(i);
            final File dir = new File(resDir, path);
            final List<File> files = FileLibrary.getDirectoryContent(dir, true, filter);
            allFiles.addAll(files);
        }

        if (!allFiles.isEmpty())
            createTeaser(allFiles, destFile, "all", stopper, html);
        else lg.warn("No images found in");

    }

    /**
     * Lays the files out row-major in a grid of square cells. For example, with 7 files, 3 per
     * row, dim 100 and gap 10, numRows is 2 and is rounded up to 3, and both imageW and imageH are
     * 3*100+2*10=320. The fifth file (i=4) lands in column 1, row 1 at (110,110). Bounds are
     * recorded even when no image is drawn, so the list still works.
     */
    private void createTeaser(final List<File> files,
                              final File target,
                              final String path,
                              final Stoppable stopper,
                              final StringBuilder html) throws UserVisibleException {
        lg.info("Creating " + target.getAbsolutePath() + " with " + files.size() + " images.");

        final ProductTeaserModel options = _blueprint.getTeaser();

        final boolean createImage = options.isShowImage();
        final boolean createList = options.isShowList();
        final int thumbPerRow = options.getPerRow();
        final int thumbDim = options.getDim();
        final int gap = options.getGap();
        final Color bg = options.getBg();
        // Semi-transparent black (alpha 150) behind each number badge.
        final Color textBG = new Color(0, 0, 0, 150);

        final boolean showNumber = options.isShowNumber();

        // Calculate metrics
        final int numFiles = files.size();
        int numRows = numFiles / thumbPerRow;
        if (numRows * thumbPerRow < numFiles) numRows++;
        final int imageW = thumbPerRow * thumbDim + (thumbPerRow - 1) * gap;
        final int imageH = numRows * thumbDim + (numRows - 1) * gap;

        final BufferedImage bImg;

        // An OutOfMemoryError for a large grid becomes D20LF.OOM instead of escaping.
        if (createImage) try {
            bImg = JAdvImageFactory.newFilled(imageW, imageH, bg);
        } catch (OutOfMemoryError oome) {
            throw new D20LF.OOM("Content Image", oome);
        }
        else
            bImg = null;

        // Insertion order keeps area titles and list items in thumbnail order. A repeated name,
        // from files in different folders, replaces the bounds but keeps the first position.
        final Map<String, Rectangle> images = new LinkedHashMap<String, Rectangle>();
        final Graphics2D g2 = createImage ? (Graphics2D) bImg.getGraphics() : null;
        int row = 0, column = 0;
        final JFrame observer = _dm.accessFrame();
        for (int i = 0; i < numFiles; i++) {
            stopper.throwIfDead();

            int imageNum = i + 1;
            _listener.updateMessage("Processing " + path + " images (" + imageNum + '/' + numFiles + ")...");

            final int atX = (column) * (thumbDim + gap);
            final int atY = (row) * (thumbDim + gap);
            final Rectangle bounds = new Rectangle(atX, atY, thumbDim, thumbDim);
            final File file = files.get(i);
            final String imageName = FileLibrary.snipExtension(file.getName());

            if (createImage) {
                final BufferedImage image = D20ImageUtil.loadImage(file);

                D20ImageEffects.drawBestFit(g2, image, bounds, observer);
            }

            images.put(imageName, bounds);
            column++;
            if (column >= thumbPerRow) {
                column = 0;
                row++;
            }
        }

        // Order matters: the watermark is painted over the thumbnails, and the numbers are painted
        // after it so they stay on top.
        if (createImage) {
            if (options.isShowWatermark())
                paintWatermark(g2, imageW, imageH, options.getWatermarkOpacity());

            if (showNumber) {
                final Font f = D20LF.F.common(12.0F);
                // The badge is sized for the largest number, numFiles, with space padding, so all
                // badges have equal size.
                final Dimension textDim = D20ImageUtil.getTextDim(g2, " " + Integer.toString(numFiles) + " ", f);

                // The second pass resets row and column to reproduce the same cell positions as
                // the drawing loop.
                row = 0;
                column = 0;

                for (int i = 0; i < numFiles; i++) {
                    int imageNum = i + 1;

                    final int atX = (column) * (thumbDim + gap);
                    final int atY = (row) * (thumbDim + gap);
                    final Rectangle bounds = new Rectangle(atX, atY, thumbDim, thumbDim);

                    g2.setPaint(textBG);
                    final int atXT = bounds.x + 2;
                    final int atYT = bounds.y + 2;
                    g2.fillRoundRect(atXT, atYT, textDim.width, textDim.height, 3, 3);

                    // The label is centred in the badge, shifted one pixel right.
                    JAdvImageFactory.paintLabel(g2, atXT + textDim.width / 2 + 1, atYT + textDim.height / 2, " " + Integer.toString(imageNum) + " ", f, Color.WHITE);

                    column++;
                    if (column >= thumbPerRow) {
                        column = 0;
                        row++;
                    }
                }
            }


            _listener.updateMessage("Writing image file...");
            // The JPG is written and listed as an extra file only when an image is created. Its
            // map and img go into the HTML before any list.
            D20ImageUtil.writeToFile(target, bImg, _dm.accessFrame(), D20ImageUtil.Format.JPG);
            appendImage(target, html, images);
            _additionalFiles.add(target);

        }

        // Runs independently of createImage, so a list can appear without an image.
        if (createList) {
            writeHTMLSnippet(target, images, html);
        }
    }

    /**
     * Draws on a copy of g2, so the alpha composite does not affect the number badges drawn later
     * on g2. When the model has no watermark, it falls back to a path relative to the working
     * directory. A missing file or load failure is rethrown wrapped as a watermark failure.
     */
    private void paintWatermark(final Graphics2D g2, final int imageW, final int imageH, final float opacity) throws UserVisibleException {
        final Graphics2D gw = (Graphics2D) g2.create();
        try {
            final String watermarkPath;
            if (_model.hasWatermark())
                watermarkPath = _model.getWatermarkPath();
            else watermarkPath = "res/img/d20ProWatermark.png";

            final File file = new File(watermarkPath);
            if (!file.isFile())
                throw new UserVisibleException("The watermark file is missing: " + file.getAbsolutePath());

            final BufferedImage watermark = D20ImageUtil.loadImage(file);
            gw.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
            final JFrame observer = _dm.accessFrame();
            // Tiles from the origin. A 128-pixel-wide watermark on a 320-pixel-wide image is drawn
            // at x=0, 128 and 256, and the last tile is clipped.
            for (int y = 0; y <= imageH; y += watermark.getHeight()) {
                for (int x = 0; x < imageW; x += watermark.getWidth()) {
                    gw.drawImage(watermark, x, y, observer);
                }
            }
        } catch (UserVisibleException uve) {
            throw new UserVisibleException("Failed to paint watermark", uve);
        }

        gw.dispose();
    }

    /**
     * Writes one li per image name in map order, so the ordered list's numbering matches the
     * badges. The target parameter is not read.
     */
    private void writeHTMLSnippet(File target, Map<String, Rectangle> images, StringBuilder html) {
        html.append("<ol>\n");
        for (String filename : images.keySet()) {
            html.append("  <li>").append(filename);
        }
        html.append("</ol>\n");
    }
}
