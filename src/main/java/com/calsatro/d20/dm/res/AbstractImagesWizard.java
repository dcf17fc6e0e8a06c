package com.calsatro.d20.dm.res;

import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.wizard.WizardWRP;

/**
 * A wizard working on the GM's images of one RES category.
 */
@SuppressWarnings("serial")
abstract class AbstractImagesWizard extends WizardWRP {
	final DM _dm;
	final String _category;

	AbstractImagesWizard(DM dm, String category) {
		_dm = dm;
		_category = category;
	}

	/**
	 * The root of a folder tree of the category, named after it.
	 */
	FolderTreeNode buildRootFolder() {
		return new FolderTreeNode(new ResFolder(ImageProvider.Categories.describe(_category), true));
	}
}
