/*
 * Lets a product blueprint carry a list of addon rule jar paths, shown as a one-column table of
 * raw path strings. The list is read from the blueprint's addon rules paths and written back as a
 * set. The Import button runs a FileProductImportWizard rooted at the addon folder and appends the
 * chosen paths once the wizard finishes. The available items are the `.jar` files found under the
 * rules plugin folder, minus any whose path begins with an already assigned path.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeFolderManager;
import com.calsatro.d20.dm.product.addons.FileProductImportWizard;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class HotJarProductAssetVC extends TabularProductAssetVC<String> {
    private static final Logger lg = Logger.getLogger(RESProductAssetVC.class);
    /**
     * Handed to the import wizard as the accepted file extensions.
     */
    private final String[] validExtensions = new String[]{".jar"};

    @Override
    public String peekType() {
        // Also used as the wizard's type label and inside the error text of availableItems, e.g.
        // "Failed to access Addons items.".
        return "Addons";
    }

    public String getCategory() {
        return "rules";
    }

    @Override
    protected List<String> readFromBlueprint(DM dm, ProductBlueprintModel blueprint) throws UserVisibleException {
        // The copy keeps table edits out of the blueprint's own collection until writeToBlueprint
        // runs.
        return new ArrayList<String>(blueprint.getAddonsRulesPaths());
    }

    @Override
    protected void writeToBlueprint(ProductBlueprintModel blueprint) {
        // Passing through a HashSet collapses duplicate rows and drops the table order.
        blueprint.setAddonsRulesPaths(new HashSet<String>(peekItems()));
    }

    private class RESTableModel extends AbstractTableModelBackedByList<String> {
        @SuppressWarnings("unchecked")
        @Override
        public Object resolveValue(String row, int column) {
            // Single column, so the row string (the path itself) is returned whatever the column
            // index.
            return row;
        }

        @Override
        public String[] declareColumns() {
            return new String[]{"File Name"};
        }
    }

    @Override
    protected JComponent buildContent_Console() {
        JComponent areaConsole = LAF.Area.clear(2, 0);
        // The import button goes west and the inherited console fills the centre.
        areaConsole.add(LAF.Button.common(new ImportAction()), BorderLayout.WEST);
        areaConsole.add(super.buildContent_Console(), BorderLayout.CENTER);
        return areaConsole;
    }

    private class ImportAction extends AbstractAction {
        ImportAction() {
            super("Import...");
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // Any UserVisibleException raised while building the path or running the wizard is
            // shown as an error dialog rather than propagated.
            try {
                String productName = peekCard().acquireName();

                List<String> initialPath = new ArrayList<String>(2);

                String company = peekWRP().peekModel().getCompany().getName();
                // Company and product name become the two initial path segments (company first)
                // that the wizard starts from. Illegal characters are replaced with '_' in the
                // company and with a space in the product name.
                company = FileLibrary.replaceIllegalCharacters(company, '_');
                initialPath.add(company);

                productName = FileLibrary.replaceIllegalCharacters(productName, ' ');
                initialPath.add(productName);

                FileProductImportWizard wizard = new FileProductImportWizard(peekDM(), JudgeFolderManager.ADDON_FOLDER, initialPath, peekType(), validExtensions);
                wizard.showDialog(getView());

                // Rows are added only when the wizard reports it finished, so cancelling leaves
                // the table unchanged.
                if (wizard.isFinished())
                    addRows(new ArrayList<String>(wizard.getPathsToImport()));
            } catch (UserVisibleException uve) {
                D20LF.Dlg.showError(peekWRP(), uve);
            }
        }
    }

    @Override
    protected final AbstractTableModelBackedByList<String> buildTableModel() {
        return new RESTableModel();
    }

    @Override
    protected final List<String> availableItems(DM dm) throws UserVisibleException {
        try {
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".jar");
                }
            };
            // Only names ending in ".jar" pass the filter, and each match is kept as its full path
            // string.
            List<File> jars = FileLibrary.getDirectoryContent(new File(JudgeFolderManager.RULES_PLUGIN_FOLDER), true, filter);
            ArrayList<String> refinedItems = new ArrayList<String>();
            Iterator<File> itr = jars.iterator();

            while (itr.hasNext()) {
                File f = itr.next();
                refinedItems.add(f.getPath());
            }
            // Sorted as plain strings so the offered list has a stable order.
            Collections.sort(refinedItems);
            return refinedItems;
        } catch (Exception e) {
            throw new UserVisibleException("Failed to access " + peekType() + " items.", e);
        }
    }

    @Override
    protected final List<String> removeSuperfluousItems(List<String> availItems, List<String> alreadyAssigned) {
        ArrayList<String> survivors = new ArrayList<String>();

        for (String avail : availItems) {
            boolean willSurvive = true;
            for (String assigned : alreadyAssigned) {
                // This is a plain string prefix test with no separator. Assigned "plugins/x"
                // therefore removes both "plugins/x.jar" and "plugins/x/y.jar".
                if (avail.startsWith(assigned)) {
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
}
