package com.calsatro.d20.dm.res;

import com.calsatro.d20.LAF;

/**
 * A folder node of an image tree; its user object is a ResFolder.
 */
@SuppressWarnings("serial")
class FolderTreeNode extends LAF.Tree.IconOverrideTreeNode {
	FolderTreeNode(ResFolder folder) {
		super(folder, true);
	}

	@Override
	public String peekName() {
		return ((ResFolder) getUserObject()).getName();
	}
}
