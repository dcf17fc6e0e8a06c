/*
 * Lists folder paths of one RES category as a product's assets, with subclasses naming the
 * category. availableItems rescans the category, reduces each acceptable file key to its folder,
 * and returns the distinct folders sorted; removeSuperfluousItems then drops folders already
 * assigned and anything beneath them. The console adds an Import button whose wizard imports
 * images into the category and appends the chosen destination as a row, and the table shows each
 * path in a single column.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.res.ImportResImagesWizard;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.res.ValidRESExtensionFilenameFilter;
import com.calsatro.res.server.RESEntity;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

abstract class RESProductAssetVC extends TabularProductAssetVC<String> {
    private static final Logger lg;

    @Override
    protected JComponent buildContent_Console() {
        final JComponent areaConsole = LAF.Area.clear(2, 0);
        areaConsole.add(LAF.Button.common(new ImportAction()), BorderLayout.WEST);
        areaConsole.add(super.buildContent_Console(), BorderLayout.CENTER);
        return areaConsole;
    }

    @Override
    protected final AbstractTableModelBackedByList<String> buildTableModel() {
        return new RESTableModel();
    }

    protected abstract String peekCategory();

    @Override
    protected final List<String> availableItems(final DM dm) throws UserVisibleException {
        try {
            final Set<String> items = new HashSet<String>();
            // The category is rescanned before its listing is read, and both calls use
            // peekCategory.
            dm.accessRES().scanForChanges(this.peekCategory());
            final Collection<?> entries = dm.accessRES().getListing(this.peekCategory());
            for (final Object entry : entries) {
                final RESEntity entity = (RESEntity) entry;
                final String key = entity.getFilenameKey();
                // Keys ending in "enc" are dropped before any extension check, whatever comes
                // before that ending.
                if (key.endsWith("enc")) {
                    continue;
                }
                final int e = key.lastIndexOf(46);
                // A key whose last character code 46 is absent or at index 0, or is its final
                // character, has no usable extension and is skipped.
                if (e <= 0) {
                    continue;
                }
                if (e >= key.length() - 1) {
                    continue;
                }
                // Lowercasing plus equalsIgnoreCase compares extensions without regard to case;
                // the loop does not stop at a match, but the set keeps one copy of each folder.
                final String ext = key.substring(e + 1).toLowerCase();
                for (final String valid : ValidRESExtensionFilenameFilter.VALID_EXT) {
                    if (ext.equalsIgnoreCase(valid)) {
                        final int s = key.lastIndexOf(47);
                        // The item is everything before the last character code 47; a key without
                        // that character is kept whole, and one where it is the first character is
                        // skipped.
                        if (s > 0) {
                            final String item = key.substring(0, s);
                            if (items.add(item)) {
                                RESProductAssetVC.lg.debug("Adding item: " + item);
                            }
                        } else if (s == -1) {
                            if (items.add(key)) {
                                RESProductAssetVC.lg.debug("Adding item: " + key);
                            }
                        }
                    }
                }
            }
            // A HashSet has no order, so the distinct items are copied into a list and sorted.
            final ArrayList<String> refinedItems = new ArrayList<String>(items);
            Collections.sort(refinedItems);
            return refinedItems;
        } catch (Exception e2) {
            throw new UserVisibleException("Failed to access " + this.peekType() + " items.", e2);
        }
    }

    @Override
    protected final List<String> removeSuperfluousItems(final List<String> availItems, final List<String> alreadyAssigned) {
        final ArrayList<String> survivors = new ArrayList<String>();
        for (final String avail : availItems) {
            boolean willSurvive = true;
            for (final String assigned : alreadyAssigned) {
                // The slash suffix stops sibling names from matching: with assigned "A", available
                // "A" and "A/B" are dropped but "AB" survives.
                if (avail.equals(assigned) || avail.startsWith(assigned + "/")) {
                    willSurvive = false;
                    break;
                }
            }
            if (willSurvive) {
                survivors.add(avail);
            }
        }
        return survivors;
    }

    static {
        lg = Logger.getLogger(RESProductAssetVC.class);
    }

    private class RESTableModel extends AbstractTableModelBackedByList<String> {
        @Override
        public Object resolveValue(final String row, final int column) {
            return row;
        }

        @Override
        public String[] declareColumns() {
            return new String[]{"Folder Path"};
        }
    }

    private class ImportAction extends AbstractAction {
        ImportAction() {
            super("Import...");
        }

        @Override
        public void actionPerformed(final ActionEvent ae) {
            try {
                // The wizard starts in a path of the company name with illegal characters replaced
                // by underscores, then the product name with illegal characters replaced by
                // spaces.
                String productName = RESProductAssetVC.this.peekCard().acquireName();
                final List<String> initialPath = new ArrayList<String>(2);
                String company = RESProductAssetVC.this.peekWRP().peekModel().getCompany().getName();
                company = FileLibrary.replaceIllegalCharacters(company, '_');
                initialPath.add(company);
                productName = FileLibrary.replaceIllegalCharacters(productName, ' ');
                initialPath.add(productName);
                final ImportResImagesWizard wizard = new ImportResImagesWizard(RESProductAssetVC.this.peekDM(), RESProductAssetVC.this.peekCategory(), initialPath);
                wizard.showDialog(RESProductAssetVC.this.getView());
                // Only a finished wizard adds its destination, as one row; a failure such as
                // acquireName throwing is shown in an error dialog.
                if (wizard.isFinished()) {
                    RESProductAssetVC.this.addRows(Collections.singletonList(wizard.peekDestination()));
                }
            } catch (UserVisibleException uve) {
                D20LF.Dlg.showError(RESProductAssetVC.this.peekWRP(), uve);
            }
        }
    }
}
