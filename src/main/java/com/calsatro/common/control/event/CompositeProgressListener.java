package com.calsatro.common.control.event;

/**
 * This class translates progress from nested tasks of varying complexity into
 * a series of progress calls that can be handled by some master listener. 
 */

public class CompositeProgressListener implements ProgressListener {
	
	/**
	 * Every read and write of the step state locks on the master listener's monitor, so that
	 * object also serves as this listener's lock.
	 */
	private ProgressListener _masterListener;
	
	/**
	 * A statically defined series of float values that represents the weight of 
	 * each step in use of this progress listener. The ratio of each step is
	 * stepWeight[i]/totalWeight where i is the step starting at 0.
	 */
	private float[] _stepWeights;
	private float _totalWeight;
	
	/**
	 * Which step this composite listener is currently reporting progress on.
	 */
	private int _currentStep;
	private float _completedWeight;
	
	
	public CompositeProgressListener(ProgressListener masterListener, float[] stepWeights){
		init(masterListener, stepWeights);
	}
	
	/**
	 * Rules: the master is non-null, there is at least one weight, no weight is negative and the
	 * total is above zero. A null array throws NullPointerException at the length check.
	 */
	private void init(ProgressListener masterListener, float[] stepWeights){
		if(null == masterListener)
			throw new IllegalArgumentException("masterListener can't be null");
		
		_masterListener = masterListener;
		
		// The caller's array is kept, not copied, and its total is summed only once, here.
		_stepWeights = stepWeights;
		if(stepWeights.length < 1)
			throw new IllegalArgumentException("stepWeights must have at least one entry");
		
		//Sum the total weight
		_totalWeight = 0;
		for(int i=0; i < stepWeights.length; i++){
			float aWeight = stepWeights[i];
			
			if(aWeight < 0)
				throw new IllegalArgumentException("Negative weight [" + aWeight + "] not allowed in weight array; index " + i);
			
			_totalWeight += aWeight;
		}
		
		//Check not zero
		if(_totalWeight == 0.0f)
			throw new UnsupportedOperationException("Total weight cannot be zero!");
		
		_currentStep = 0;
		_completedWeight = 0.0f;
	}
	
	public int accessStepCount(){
		return _stepWeights.length;
	}
	
	public int accessCurrentStep(){
		synchronized(_masterListener){
			return _currentStep;
		}
	}
	
	/**
	 * @return true if this listener is not resting on the last step
	 */
	public boolean canAdvanceStep(){
		synchronized(_masterListener){
			return (_currentStep < (accessStepCount() - 1));
		}
	}
	
	/**
	 * Advances to the next state. Note that the first step is entered implicitly,
	 * so progress may be reported for it before any advance.
	 * @return a self-reference for nesting support.
	 */
	public CompositeProgressListener advanceStep(){
		return advanceStep(true);
	}
	/**
	 * Advances to the next state.
	 * @see #advanceStep()
	 * @param updateProgress true if progress should be reporting as a side-effect. Use false when calling multiple times
	 * before a true progress should be reported. 
	 * @return a self-reference for nesting support.
	 */
	public CompositeProgressListener advanceStep(boolean updateProgress){
		synchronized(_masterListener){
			// With n weights at most n-1 advances succeed. The first step is current from the
			// start.
			if((_currentStep+1) >= accessStepCount())
				throw new ArrayIndexOutOfBoundsException("Aborted attempt to advance beyond last step");
			
			//Lock in the weight of the current step
			_completedWeight += _stepWeights[_currentStep];
			_currentStep++;
		}
		
		// The report is made after the lock is released. computePercentComplete takes the lock
		// again only to read state.
		if(updateProgress)
			updateProgress(0.0f);
		
		return this;
	}
	
	/**
	 * @return the percent complete.
	 */
	protected float computePercentComplete(float percentCompleteOfCurrent){
		// Weights {1,3}, step 1 at 50%: (1 + 0.5*3) / 4 * 100 = 62.5. The input is not clamped, so
		// values outside 0..100 spill past the current step.
		synchronized(_masterListener){
			{	
				//Prior steps
				float progress = _completedWeight;
				
				//Factor in current progress
				float progressOfCurrent = (percentCompleteOfCurrent / 100.0f) 
					* _stepWeights[_currentStep];
				progress += progressOfCurrent;
				
				//Normalize by total weight
				float perecentCompleteOfAll = (progress / _totalWeight) * 100.0f;
				
				return perecentCompleteOfAll;
			}
		}
	}
	
	public void updateMessage(String msg) {
		_masterListener.updateMessage(msg);
	}

	public void updateProgress(float percentCompletion) {
		_masterListener.updateProgress(computePercentComplete(percentCompletion));
	}

	public void updateProgress(float percentCompletion, String msg) {
		_masterListener.updateProgress(computePercentComplete(percentCompletion),
				msg);
	}
	
	
	
}
