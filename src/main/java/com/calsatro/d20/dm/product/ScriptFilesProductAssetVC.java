/*
 * Lets a product blueprint carry a list of script file paths, shown in a table whose Name and
 * Module columns are looked up in the rules script library for each row. The list is read from the
 * blueprint's script file paths and written back as a set. The Import button runs a
 * FileProductImportWizard rooted at the judge root folder and appends the chosen paths once it
 * finishes. availableItems produces an empty list, so rows enter only through Import or from the
 * blueprint.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeFolderManager;
import com.calsatro.d20.dm.product.addons.FileProductImportWizard;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class ScriptFilesProductAssetVC extends TabularProductAssetVC<String> {
    private static final Logger lg = Logger.getLogger(RESProductAssetVC.class);
    /**
     * Handed to the import wizard as the accepted extensions.
     */
    private final String[] validExtensions = new String[]{".js","xml","dat"};

    /**
     * Looks up the script by its row path on every cell render. Any exception, such as no script
     * registered for that path, shows "?" instead of failing the table.
     */
    protected String resolveName(String row) {
        try {
            return Rules.getInstance().getAbstractApp().accessScriptLibrary().getScript(row).getName();
        }catch (Exception e) {
            return "?";
        }
    }

    /**
     * Same lookup as resolveName, but returns the script's source, with "?" on any failure.
     */
    protected String resolveModule(String row) {
        try {
            return Rules.getInstance().getAbstractApp().accessScriptLibrary().getScript(row).getSource();
        }catch (Exception e) {
            return "?";
        }
    }

    @Override
    public String peekType() {
        return "Script";
    }

    public String getCategory() {
        return "SCRIPT";
    }

    @Override
    protected List<String> readFromBlueprint(DM dm, ProductBlueprintModel blueprint) throws UserVisibleException {
        // Copied so table edits do not touch the blueprint's collection until writeToBlueprint.
        return new ArrayList<String>(blueprint.getScriptFilesPaths());
    }

    @Override
    protected void writeToBlueprint(ProductBlueprintModel blueprint) {
        // The HashSet drops duplicate paths and the row order.
        blueprint.setScriptFilesPaths(new HashSet<String>(peekItems()));
    }

    private class RESTableModel extends AbstractTableModelBackedByList<String> {
        @SuppressWarnings("unchecked")
        @Override
        public Object resolveValue(String row, int column) {
            // Column 0 maps to Name and column 1 to Module, matching declareColumns; any other
            // index yields "?".
            switch (column) {
                case 0: return resolveName(row);
                case 1: return resolveModule(row);
                default:
                    return "?";
            }
        }
        
        @Override
        public String[] declareColumns() {
            return new String[]{"Name","Module"};
        }
    }
    
    @Override
    protected JComponent buildContent_Console() {
        JComponent areaConsole = LAF.Area.clear(2,0);
        // Import button on the west, inherited console in the centre.
        areaConsole.add(LAF.Button.common(new ImportAction()),BorderLayout.WEST);
        areaConsole.add(super.buildContent_Console(),BorderLayout.CENTER);
        return areaConsole;
    }

    private class ImportAction extends AbstractAction {
        ImportAction() {
            super("Import...");
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // A UserVisibleException from any step below becomes an error dialog.
            try {
                String productName = peekCard().acquireName();

                List<String> initialPath = new ArrayList<String>(2);

                String company = peekWRP().peekModel().getCompany().getName();
                // The sanitized company name is the first initial path segment, with illegal
                // characters replaced by '_'. The product name follows as the second, with illegal
                // characters replaced by spaces.
                company = FileLibrary.replaceIllegalCharacters(company,'_');
                initialPath.add(company);

                productName = FileLibrary.replaceIllegalCharacters(productName,' ');
                initialPath.add(productName);
                
                try {
                    String s = new File(".").getCanonicalPath()+"/res/scripts/";
                } catch (IOException e) {
                }                

                // Unlike the addon asset, the wizard starts at the judge root folder.
                FileProductImportWizard wizard = new FileProductImportWizard(peekDM(),JudgeFolderManager.JUDGE_ROOT, initialPath, peekType(), validExtensions);
                wizard.showDialog(getView());

                // Only a finished wizard adds rows; a cancel changes nothing.
                if( wizard.isFinished() )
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
            // Nothing is ever added to this list, so the sort is a no-op and the result is always
            // empty.
            ArrayList<String> refinedItems = new ArrayList<String>();
            
            Collections.sort(refinedItems);
            return refinedItems;
        } 
        catch (Exception e) {
            throw new UserVisibleException("Failed to access "+peekType()+" items.", e);
        }
    }
    
    @Override
    protected final List<String> removeSuperfluousItems(List<String> availItems, List<String> alreadyAssigned) {
        ArrayList<String> survivors = new ArrayList<String>();

        for (String avail : availItems) {
            boolean willSurvive = true;
            for (String assigned : alreadyAssigned) {
                // Plain string prefix test: an assigned path also hides any longer path that
                // starts with the same characters.
                if (avail.startsWith(assigned)) {
                    willSurvive = false;
                    break;
                }
            }

            if (willSurvive)
                survivors.add(avail);
        }

        return survivors;
    }
}
