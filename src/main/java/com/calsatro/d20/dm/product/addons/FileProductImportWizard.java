/*
 * Runs a wizard whose first page is a FileChooserWizardPage. On finish, commitWizard copies each
 * chosen path into a destination folder built from a root plus path segments. It then replaces the
 * chosen paths with the paths of the copies. The DM, the valid extensions and the destination are
 * exposed to the package through getters.
 */
package com.calsatro.d20.dm.product.addons;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.calsatro.d20.laf.wizard.WizardWRP;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies files and folders the user picks into a Product's folder under the given root, e.g.
 * root/Company/Product. When it finishes, getPathsToImport holds the copies' paths.
 */
public final class FileProductImportWizard extends WizardWRP {
	private static final long serialVersionUID = 1L;

	private final DM _dm;
	private final File _destination;
	private final String _type;
	private final String[] _validExtensions;
	private final List<String> _pathsToImport = new ArrayList<>();

	public FileProductImportWizard(DM dm, String rootFolder, List<String> initialPath, String type, String[] validExtensions) {
		_dm = dm;
		File destination = new File(rootFolder);
		// Each segment nests one level deeper, e.g. root "Assets" with ["Company", "Product"]
		// gives Assets/Company/Product.
		for (String segment : initialPath)
			destination = new File(destination, segment);
		_destination = destination;
		_type = type;
		_validExtensions = validExtensions;

		// Called last, once every field is set.
		establishContent();
	}

	DM peekDM() {
		return _dm;
	}

	String[] getValidExtensions() {
		return _validExtensions;
	}

	/**
	 * The folder the files are copied into.
	 */
	public String peekDestination() {
		return _destination.getPath();
	}

	/**
	 * Before finishing the paths chosen, afterwards the paths of their copies.
	 */
	public List<String> getPathsToImport() {
		return _pathsToImport;
	}

	@Override
	protected WizardPage buildFirstPage() {
		return new FileChooserWizardPage(this);
	}

	@Override
	protected String commitMsg() {
		return "Importing " + _type + " files...";
	}

	@Override
	protected void commitWizard() throws UserVisibleException, UserCancelledException {
		List<String> copies = new ArrayList<>(_pathsToImport.size());
		for (String path : _pathsToImport) {
			File source = new File(path);
			File target = new File(_destination, source.getName());
			// A file that already sits at its target is not copied onto itself, but its path is
			// still recorded.
			if (!source.getAbsoluteFile().equals(target.getAbsoluteFile()))
				FileExportLogic.copy(source, target);
			copies.add(target.getPath());
		}
		// The list is refilled in place, so a reference taken from getPathsToImport earlier also
		// sees the copies' paths.
		_pathsToImport.clear();
		_pathsToImport.addAll(copies);
	}

	@Override
	public String getTitle() {
		return "Import " + _type;
	}
}
