package com.calsatro.lf.event;

import javax.swing.event.ChangeListener;

/**
 * Something that change listeners can watch.
 */
public interface HasChangeListeners {

	void addChangeListener(ChangeListener cl);

	void removeChangeListener(ChangeListener cl);
}
