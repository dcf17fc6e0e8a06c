package com.calsatro.lf.gump;

import java.util.HashMap;

/**
 * The remembered frame models (bounds and whether open), by frame title; stored between runs.
 */
public class TabletopGumpPersistModel {

	private final HashMap<String, TabletopGumpModel> _models = new HashMap<String, TabletopGumpModel>();

	/**
	 * Null when nothing is remembered for the title.
	 */
	public TabletopGumpModel accessModel(String title) {
		return _models.get(title);
	}

	public void assignModel(String title, TabletopGumpModel model) {
		_models.put(title, model);
	}

	/**
	 * Forgets every remembered frame.
	 */
	public void clear() {
		_models.clear();
	}
}
