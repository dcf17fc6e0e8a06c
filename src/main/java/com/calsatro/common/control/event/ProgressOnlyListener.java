/*
 * Passes only percentages on to a parent listener and drops all message text, so nested work moves
 * the parent's progress without replacing its displayed message.
 */
package com.calsatro.common.control.event;

public class ProgressOnlyListener implements ProgressListener{
	private ProgressListener _parentListener;
	
	public ProgressOnlyListener(ProgressListener parentListener){
		_parentListener = parentListener;
	}
	public void updateMessage(String msg) {
		//Ignore
	}

	public void updateProgress(float percentCompletion) {
		_parentListener.updateProgress(percentCompletion);
	}

	public void updateProgress(float percentCompletion, String msg) {
		//Swallow message
		_parentListener.updateProgress(percentCompletion);
	}

}
