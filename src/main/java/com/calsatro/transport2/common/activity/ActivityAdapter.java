/*
 * No-op ActivityListener whose four callbacks do nothing, so a subclass overrides only the
 * activity events it cares about.
 */
package com.calsatro.transport2.common.activity;

public class ActivityAdapter implements ActivityListener {

	public void inActivityStateChanged(Object source, boolean activity) {
	}
	
	public void outActivityStateChanged(Object source, boolean activity) {
	}
	
	public void synchronousMethodActivityStateChanged(Object source, boolean activity) {
	}

	
	public void observedActivityStateChanged(Object source, boolean activity) {
	}
}
