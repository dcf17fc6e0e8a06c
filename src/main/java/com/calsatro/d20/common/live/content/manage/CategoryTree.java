package com.calsatro.d20.common.live.content.manage;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * One level of the "|"-separated category paths, with its sub-categories.
 */
final class CategoryTree {
	private final String _name;
	private final List<CategoryTree> _children = new ArrayList<CategoryTree>();

	CategoryTree(String name) {
		_name = name;
	}

	String getName() {
		return _name;
	}

	/**
	 * The live list; callers add to it and sort it.
	 */
	List<CategoryTree> getChildren() {
		return _children;
	}

	/**
	 * Every category as its full path, parents before children: roots A (child B) give "A" and
	 * "A|B".
	 */
	static Vector<String> flatten(List<CategoryTree> roots) {
		Vector<String> paths = new Vector<String>();
		for (CategoryTree root : roots)
			flatten(root, "", paths);
		return paths;
	}

	private static void flatten(CategoryTree item, String prefix, Vector<String> paths) {
		String path = prefix + item._name;
		paths.add(path);
		for (CategoryTree child : item._children)
			flatten(child, path + '|', paths);
	}

	@Override
	public String toString() {
		return _name;
	}
}
