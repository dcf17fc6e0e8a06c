/*
 * Holds one mergeable data type for a creature merge: three objects of the same class for the
 * incoming side, the existing side and the result, plus the source, target and result templates
 * and the chosen merge operation. The constructor and pokeActiveOp choose the operation, and apply
 * hands it with all three templates to the result object, which writes the merged outcome into the
 * result template. updateContent refreshes the result's display and records whether the incoming
 * and existing sides are equivalent. Most other queries (title, divider, oddness) are delegated to
 * the result object.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;

import org.apache.log4j.Logger;

public class AutomergeDataContainer {

    private static final Logger lg = Logger.getLogger(AutomergeDataContainer.class);

	/**
	 * All three are created from the same clazz. Only _dataResult performs merges and answers
	 * display queries, while _dataIncoming and _dataExisting are used for relevance and
	 * equivalence checks and for makeOdd.
	 */
	private final MergeableData<?> _dataIncoming, _dataExisting, _dataResult;
	
	private final CreatureTemplate _incomingTemplate, _existingTemplate, _result;

	/**
	 * Either an op that _dataResult reports as supported, or Overwrite.
	 */
	private MergeOp _activeOp;
	
	/**
	 * Set by updateContent to whether the incoming and existing data match for their two
	 * templates.
	 */
	private boolean _equiv;

	public AutomergeDataContainer(DM dm, Class<? extends MergeableData<?>> clazz,
                                  CreatureTemplate source,CreatureTemplate target,
                                  CreatureTemplate result, MergeOp op)
			throws UserVisibleException {

		_incomingTemplate = source;
		_existingTemplate = target;
		_result = result;
		
		_dataIncoming = instantiate(dm, clazz);
		_dataExisting = instantiate(dm, clazz);
		_dataResult = instantiate(dm, clazz);

		// An unsupported op falls back to Overwrite, so asking for Merge on a type that cannot
		// merge gives Overwrite.
		_activeOp = _dataResult.isSupported(op) ? op : MergeOp.Overwrite;
	}
	
	public static MergeableData<?> instantiate(AbstractApp<?> dm, Class<? extends MergeableData<?>> clazz)
			throws UserVisibleException {
		return instantiate(dm,clazz,null);
	}

	/**
	 * Builds the object through its no-argument constructor, then passes it the app and creature
	 * through pokeDM; ctr is null when called from the two-argument overload. Any exception from
	 * construction or pokeDM is wrapped as a UserVisibleException.
	 */
	public static MergeableData<?> instantiate(AbstractApp<?> dm, Class<? extends MergeableData<?>> clazz, AbstractCreatureInPlay ctr)
			throws UserVisibleException {
		try {
			MergeableData<?> data = clazz.newInstance();
			data.pokeDM(dm, ctr);
			return data;
		} catch (Exception e) {
			throw new UserVisibleException("Failed to initalize",e);
		}
	}

	public boolean mayBeOdd() {
		return _dataResult.mayBeOdd();
	}

	public void makeOdd() {
		_dataIncoming.makeOdd();
		_dataExisting.makeOdd();
		_dataResult.makeOdd();
	}
	
	/**
	 * Uses the same fallback as the constructor, then applies at once so the result template
	 * reflects the new op.
	 */
	public void pokeActiveOp(MergeOp op) {
		_activeOp = _dataResult.isSupported(op) ? op : MergeOp.Overwrite;
		apply(false);
	}
	
	/**
	 * Cycles Overwrite to Ignore, then to Merge if supported or otherwise back to Overwrite. Any
	 * other op, such as Merge, goes back to Overwrite.
	 */
	private MergeOp peekNextOp() {
		switch(_activeOp) {
		case Overwrite:
			return MergeOp.Ignore;
		case Ignore:
			
			return _dataResult.isSupported(MergeOp.Merge) ? MergeOp.Merge : MergeOp.Overwrite;
		default:
			return MergeOp.Overwrite;
		}
	}
	
	/**
	 * The notify flag is not read here.
	 */
	public void apply(boolean notify) {
		_dataResult.apply(_incomingTemplate, _existingTemplate, _result, _activeOp);
	}

	/**
	 * Failures are logged, not rethrown. If the peek throws, _equiv keeps its previous value.
	 */
	public void updateContent() {
		try {
			_dataResult.updateContentWithPeek(_result);
			
			_equiv = MergeableData.equivalentTo( _dataIncoming, _dataExisting, _incomingTemplate, _existingTemplate);
		} catch (Exception e) {
			lg.error("Failed to update content for: "+_dataResult.getClass().getSimpleName(), e);
		}
	}

	private boolean isInert() {
		return _dataResult.isInert();
	}


	@Override
	public String toString() {
		return _dataResult.getClass().getSimpleName();
	}

	public String peekTitle() {
		return _dataResult.peekTitle();
	}

	public boolean wantsDivider() {
        return _dataResult.wantsDivider();
	}

    /**
     * True if either side reports relevance. The result object is not consulted.
     */
    public boolean isRelevant() {
        final boolean b = _dataIncoming.isRevelant() || _dataExisting.isRevelant();
        lg.trace( _dataIncoming.getClass().getName() +" is rel: "+ b );
        return b;
    }
}
