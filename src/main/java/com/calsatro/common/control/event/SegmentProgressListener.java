/*
 * Maps a child task's 0–100 progress onto a sub-range of a parent listener's scale, while messages
 * pass through unchanged. Split builds two adjacent segments over one parent so a task can be run
 * as consecutive phases, and a segment can itself be split to nest further.
 */
package com.calsatro.common.control.event;

public class SegmentProgressListener implements ProgressListener {
	private ProgressListener _parentListener;
	private float _segmentBeginPercentage;
	private float _segmentEndPercentage;
	
	public SegmentProgressListener(ProgressListener parentListener, float segmentBeginPercentage, float segmentEndPercentage){
		this._parentListener = parentListener;
		this._segmentBeginPercentage = segmentBeginPercentage;
		this._segmentEndPercentage = segmentEndPercentage;
	}
	
	/**
	 * The first segment covers 0 to splitPercent and the second splitPercent to 100 of the parent;
	 * splitting at 30 gives 0–30 and 30–100.
	 */
	public static SegmentProgressListener[] split(ProgressListener parentListener, float splitPercent){
		if(splitPercent > 100.0f || splitPercent < 0.0f)
			throw new IllegalArgumentException("splitPercent must be in range [0,100], was" + splitPercent);
		return new SegmentProgressListener[]{
				new SegmentProgressListener(parentListener, 0.0f, splitPercent),
				new SegmentProgressListener(parentListener, splitPercent, 100)
		};
	}
	public SegmentProgressListener[] split(float splitPercent){
		return SegmentProgressListener.split(this, splitPercent);
	}
	
	public void updateMessage(String msg) {
		_parentListener.updateMessage(msg);		
	}
	
	/**
	 * Input at or below 0 pins to the segment start and input at or above 100 pins to its end;
	 * between them it is linear, so in segment 30–100 an input of 50 gives 0.5 * 70 + 30 = 65.
	 */
	private float translateProgress(float percentCompletion){
		
		if(percentCompletion <= 0){
			return _segmentBeginPercentage;
			
		}else if(percentCompletion >= 100){
			return _segmentEndPercentage;
			
		}else{
			return (percentCompletion / 100.0f) 
					* (_segmentEndPercentage - _segmentBeginPercentage)
					+ _segmentBeginPercentage;
			
		}
	}

	public void updateProgress(float percentCompletion) {
		_parentListener.updateProgress(translateProgress(percentCompletion));		
	}

	public void updateProgress(float percentCompletion, String msg) {
		_parentListener.updateProgress(translateProgress(percentCompletion), msg);
	}

}
