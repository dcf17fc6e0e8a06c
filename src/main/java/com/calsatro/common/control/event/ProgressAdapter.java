package com.calsatro.common.control.event;

/**
 * Every call is ignored, so a subclass overrides only the calls it handles.
 */
public class ProgressAdapter implements ProgressListener {

	public void updateMessage(String msg) {
		//Do Nothing	
	}

	public void updateProgress(float percentCompletion) {
		//Do Nothing		
	}

	public void updateProgress(float percentCompletion, String msg) {
		//Do Nothing
	}
	
	public void setAnimated(boolean activity){
		//Do Nothing
	}

}
