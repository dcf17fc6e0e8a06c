/*
 * Passes only message text on to a parent listener and drops every percentage, so nested work can
 * change the shown message without moving the parent's progress.
 */
package com.calsatro.common.control.event;

public class MessageOnlyListener implements ProgressListener{
	private ProgressListener _parentListener;
	
	public MessageOnlyListener(ProgressListener parentListener){
		_parentListener = parentListener;
	}
	public void updateMessage(String msg) {
		_parentListener.updateMessage(msg);
	}

	public void updateProgress(float percentCompletion) {
		//Nothing done
	}

	/**
	 * Only the percentage is dropped; the text still reaches the parent.
	 */
	public void updateProgress(float percentCompletion, String msg) {
		_parentListener.updateMessage(msg);
	}

}
