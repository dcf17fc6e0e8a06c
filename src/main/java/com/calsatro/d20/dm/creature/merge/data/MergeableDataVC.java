/*
 * Controls one data class in the three-column merge layout: incoming, left button, result, right
 * button, existing. It holds three instances of the same MergeableData class, one per template,
 * and applies the active MergeOp to write into the result template. Pressing either button cycles
 * the op and applies it with an action event. updateContent refreshes the result view and
 * recomputes whether incoming and existing are equivalent. While they are, both buttons show
 * Equals, presses are ignored and the layout is washed out. updateContent uses the layout area
 * that buildContent_Initial creates, so that method must run first.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

public final class MergeableDataVC extends D20AbstractMVC {
	private static final Logger lg = Logger.getLogger(MergeableDataVC.class);

	/**
	 * There is a separate instance per column, so each has its own view and tint flag.
	 */
	private final MergeableData<?> _dataIncoming;
	private final MergeableData<?> _dataExisting;
	private final MergeableData<?> _dataResult;

	private final ButtonVC _vcButtonL;
	private final ButtonVC _vcButtonR;
	private final DecisionButtonVC.Bundle _bundle;

	private JComponent _areaIncoming;

	private JComponent _areaExisting;

	private JComponent _areaResult;

	private final CreatureTemplate _incomingTemplate;

	private final CreatureTemplate _existingTemplate;

	private final CreatureTemplate _result;

	private MergeOp _activeOp;

	private boolean _equiv;

	private TriColumnLayoutArea _layoutArea;

	/**
	 * All three instances are created without a creature, so their hasTarget is false.
	 */
	MergeableDataVC(DM dm, Class<? extends MergeableData<?>> clazz, CreatureTemplate source, CreatureTemplate target, CreatureTemplate result, MergeOp op) throws UserVisibleException{
		_incomingTemplate = source;
		_existingTemplate = target;
		_result = result;
		_dataIncoming = instantiate(dm, clazz);
		_dataExisting = instantiate(dm, clazz);
		_dataResult = instantiate(dm, clazz);
		// An unsupported initial op falls back to Overwrite.
		_activeOp = _dataResult.isSupported(op) ? op : MergeOp.Overwrite;

		_vcButtonL = new LButtonVC();
		_vcButtonR = new RButtonVC();
		_bundle = new DecisionButtonVC.Bundle(_vcButtonL, _vcButtonR);
	}
	
	boolean mayBeOdd(){
		return _dataResult.mayBeOdd();
	}
	
	/**
	 * Tints all three columns together. Each makeOdd throws for titled data, so callers check
	 * mayBeOdd first.
	 */
	void makeOdd(){
		_dataIncoming.makeOdd();
		_dataExisting.makeOdd();
		_dataResult.makeOdd();
	}
	
	/**
	 * Writes the result without firing an action event and without refreshing any view.
	 */
	public void pokeActiveOp(MergeOp op){
		_activeOp = _dataResult.isSupported(op) ? op : MergeOp.Overwrite;
		
		boolean notify = false;
		
		apply(notify);
	}

	public static MergeableData<?> instantiate(AbstractApp<?> dm, Class<? extends MergeableData<?>> clazz) throws UserVisibleException {
		return instantiate(dm, clazz, null);
	}
	
	/**
	 * clazz needs an accessible no-argument constructor. Any failure, including one from pokeDM,
	 * is wrapped in UserVisibleException.
	 */
	public static MergeableData<?> instantiate(AbstractApp<?> dm, Class<? extends MergeableData<?>> clazz, AbstractCreatureInPlay ctr) throws UserVisibleException {
		try {
			MergeableData<?> data = clazz.newInstance();
			data.pokeDM(dm, ctr);
			return data;
		} catch (Exception e) {
			throw new UserVisibleException("Failed to initalize", e);
		}
	}

	/**
	 * With CAN_MERGE the cycle is Overwrite, Ignore, Merge, Overwrite. With NO_MERGE it is
	 * Overwrite, Ignore, Overwrite.
	 */
	private MergeOp peekNextOp(){
		switch(_activeOp){
		case Overwrite:
			return MergeOp.Ignore;
		case Ignore:
			return _dataResult.isSupported(MergeOp.Merge) ? MergeOp.Merge : MergeOp.Overwrite;
		default: // Always Overwrite if the last must have been a Merge;
			return MergeOp.Overwrite;
		}
	}
	
	/**
	 * notify true fires an ActionEvent with command "apply" to the registered listeners.
	 */
	void apply(boolean notify){
		_dataResult.apply(_incomingTemplate, _existingTemplate, _result, _activeOp);
		if(notify)
			notifyActionListeners(new ActionEvent(this, 0, "apply"));
	}
	
	/**
	 * Failures are logged and not rethrown, so the row keeps showing its previous state. _equiv
	 * stays false until this first succeeds.
	 */
	void updateContent(){
		try {
			_dataResult.updateContentWithPeek(_result);
			_equiv = MergeableData.equivalentTo(_dataIncoming, _dataExisting, _incomingTemplate, _existingTemplate);
			_bundle.updateIcons();
			_layoutArea.pokeWashout(_equiv);
		}
		catch(Exception e){
			lg.error("Failed to update content for: "+_dataResult.getClass().getSimpleName(),e);
		}
	}

	/**
	 * The result view is built before the initial apply. It therefore shows the result template's
	 * earlier value until updateContent runs.
	 */
	protected JComponent buildContent_Initial() {
		_areaIncoming = _dataIncoming.buildContent(_incomingTemplate);
		_areaExisting = _dataExisting.buildContent(_existingTemplate);
		_areaResult = _dataResult.buildContent(_result);

		_layoutArea = new TriColumnLayoutArea(_areaIncoming, _vcButtonL.buildView(), _areaResult, _vcButtonR.buildView(), _areaExisting);
		
		apply(false);
		
		return _layoutArea;
	}

	private boolean isInert() {
		return _dataResult.isInert();
	}

	private abstract class ButtonVC extends DecisionButtonVC implements DecisionButtonVC.Operator {
		@Override
		public final MergeOp activeOp() {
			return _activeOp;
		}

		@Override
		public final boolean allowMerge(){
			return  _dataResult.isSupported(MergeOp.Merge);
		}
		
		@Override
		public final void bumpActiveOp() {
			// While the two sides are equivalent, the active op stays unchanged.
			if(!_equiv){
				_activeOp = peekNextOp();
				apply(true);
			}
			else {
				lg.debug("Ignoring bump");
			}
		}

		@Override
		protected final DecisionButtonVC.Operator peekOperator() {
			return this;
		}
		
		@Override
		protected boolean isButtonEnabled(){
			// Buttons are disabled for inert data, where apply writes nothing.
			return !MergeableDataVC.this.isInert();
		}
	}
	
	private class LButtonVC extends ButtonVC {

		@Override
		protected MergeOp determineOpToShow(boolean allowMerge) {
			if(MergeableDataVC.this.isInert()){
				return null;
			}
			if(_equiv){
				return MergeOp.Equals;
			}
			switch(_activeOp){
			case Overwrite:
				return MergeOp.Equals;
			case Ignore:
				return null;
			case Merge:
				return allowMerge ? MergeOp.Merge : MergeOp.Equals;
			default:
				return MergeOp.Equals;
			}
		}
		
	}
	
	private class RButtonVC extends ButtonVC {
		
		@Override
		protected MergeOp determineOpToShow(boolean allowMerge) {
			if(MergeableDataVC.this.isInert()){
				return null;
			}
			if(_equiv){
				return MergeOp.Equals;
			}
			switch(_activeOp){
			case Overwrite:
				return null;
			case Ignore:
				return MergeOp.Equals;
			case Merge:
				return allowMerge ? MergeOp.Merge : null;
			default:
				return MergeOp.Equals;
			}
		}
		
	}
	
	@Override
	public String toString(){
		return _dataResult.getClass().getSimpleName();
	}

	public String peekTitle() {
		return _dataResult.peekTitle();
	}

	public boolean wantsDivider() {
		return _dataResult.wantsDivider();
	}
	
	/**
	 * Counts as relevant when either side is relevant. The result instance is not consulted.
	 */
	public boolean isRelevant(){
		boolean b = _dataIncoming.isRevelant() || _dataExisting.isRevelant();
		lg.trace(_dataIncoming.getClass().getName()+" is rel: "+b);
		return b;
	}
}
