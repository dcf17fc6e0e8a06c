package com.calsatro.common.control.event;

/**
 * Discards every message, progress value and animation toggle.
 */
public class DummyListener implements ProgressListener {
	
	public void updateMessage(String msg) {
		//Ignore entirely
	}

	public void updateProgress(float percentCompletion) {
		//Ignore entirely
	}

	public void updateProgress(float percentCompletion, String msg) {
		//Ignore entirely
	}
	
	public void setAnimated(boolean activity){
		//Ignore entirely
	}
	
}
