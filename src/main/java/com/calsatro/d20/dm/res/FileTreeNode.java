package com.calsatro.d20.dm.res;

import com.calsatro.d20.LAF;

/**
 * A file node of an image tree. Its user object is the file's name or what describes the file.
 */
@SuppressWarnings("serial")
class FileTreeNode extends LAF.Tree.IconOverrideTreeNode {
	FileTreeNode(Object userObject) {
		super(userObject, false);
	}
}
