/*
 * Turns state changes of a WebEngine load worker into an onSuccess call on each transition to
 * SUCCEEDED. bind and unbind attach this listener to, and detach it from, a given engine's state
 * property, so a subclass keeps firing until it unbinds itself.
 */
package com.ralvavia.plugin.api.srd;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

import org.apache.log4j.Logger;

/**
 * Adapts load success invocations from WebEngine to be a simple event of success.
 */
public abstract class SRDPageLoadSuccessAdapater implements ChangeListener<Worker.State> {
	private static final Logger lg = Logger.getLogger(SRDPageLoadSuccessAdapater.class);

	@Override
	public void changed(final ObservableValue<? extends Worker.State> observable, final Worker.State oldValue, final Worker.State newValue) {
        // Other states, including FAILED and CANCELLED, are ignored.
        if (newValue == Worker.State.SUCCEEDED) {
        	lg.debug("Load succeeded");
            onSuccess();
        }
	}

	protected abstract void onSuccess();
	
	public final void bind(final WebEngine engine) {
    	engine.getLoadWorker().stateProperty().addListener(this);
	}
	
	public final void unbind(final WebEngine engine) {
    	engine.getLoadWorker().stateProperty().removeListener(this);
	}
}
