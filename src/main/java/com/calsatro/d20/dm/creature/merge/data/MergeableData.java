/*
 * Defines the base for one piece of creature-template data on the merge screen. Each subclass
 * reads its value from a template with peekData, writes one back with pokeData, can combine two
 * values with merge, and builds and refreshes a Swing view of the value. apply chooses which value
 * goes into the result template, based on a MergeOp. buildForCreature walks the catalog and stacks
 * a view for each data class, a label row for each string and a divider for anything else. Runs of
 * untitled data alternate a white tint.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public abstract class MergeableData<D> {
	private static final Logger lg = Logger.getLogger(MergeableData.class);
	
	public static final Color TINT = LAF.Colors.withAlpha(Color.WHITE, 120);
	
	/**
	 * This is the default op set. A subclass enables Merge by returning CAN_MERGE from
	 * supportedOps.
	 */
	protected static final MergeOp[] NO_MERGE = {MergeOp.Overwrite, MergeOp.Ignore};

	protected static final MergeOp[] CAN_MERGE = {MergeOp.Overwrite, MergeOp.Ignore, MergeOp.Merge};
	
	private AbstractApp<?> _app;
	private AbstractCreatureInPlay _target;
	
	/**
	 * MergeableDataVC.instantiate calls this right after construction. The target may be null:
	 * then hasTarget is false and peekUIN throws NullPointerException.
	 */
	final void pokeDM(AbstractApp<?> app, AbstractCreatureInPlay target){
		_app = app;
		_target = target;
	}
	
	/**
	 * Only untitled data may be tinted; titled data throws. The flag takes effect only when
	 * buildContent(template) runs afterwards.
	 */
	public final void makeOdd(){
		if(!mayBeOdd())
			throw new UnsupportedOperationException("this data may not be odd");
		
		_odd = true;
	}
	
	public boolean mayBeOdd(){
		return null == peekTitle();
	}
	
	final AbstractApp<?> peekApp(){
		return _app;
	}
	
	final boolean hasTarget(){
		return null != _target;
	}
	
	final AbstractCreatureInPlay peekTarget(){
		return _target;
	}
	
	final long peekUIN(){
		return _target.peekUIN();
	}
	
	/*
	 * Return the ops this datum supports
	 * @return {Overwrite, Ignore} is default
	 */
	MergeOp[] supportedOps(){
		return NO_MERGE;
	}
	
	/**
	 * Scans supportedOps by identity. With the default NO_MERGE, asking about Merge returns false.
	 */
	final boolean isSupported(MergeOp op){
		MergeOp[] ops = supportedOps();
		for(MergeOp o : ops){
			if(o == op)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Builds the view first so the following update has components to fill from the template's
	 * current value. The tint wrapper, if any, goes around the filled view.
	 */
	public final JComponent buildContent(CreatureTemplate template){
		JComponent content = buildContent();
		
		updateContentWithPeek(template);
		
		if(_odd)
			content = makeOdd(content);
		
		return content;
	}
	
	public static JComponent makeOdd(JComponent content){
		return new LAF.Area.Tinted(content, TINT);
	}

	public final void updateContentWithPeek(CreatureTemplate template){
		updateContent(peekData(template));
	}
	
	abstract JComponent buildContent();
	
	abstract void updateContent(D d);
	
	abstract D peekData(CreatureTemplate template);
	
	/*
	 * Write the given data to the target template
	 */
	abstract void pokeData(CreatureTemplate template, D d);
	
	protected boolean isInert(){ return false; }
	
	/**
	 * Overwrite writes the source's value and Ignore writes the target's. Any other op writes
	 * merge(source, target). The result template is only written, never read. Inert data writes
	 * nothing at all.
	 */
	final void apply(CreatureTemplate source, CreatureTemplate target, CreatureTemplate result, MergeOp op){
		if(isInert())
			return;
		
		switch(op){
		case Overwrite:
			pokeData(result, peekData(source));
			break;
		case Ignore:
			pokeData(result, peekData(target));
			break;
		default:
			pokeData(result, merge(peekData(source), peekData(target)));
		break;
		}
	}

	/**
	 * By default merging gives the same result as Overwrite.
	 */
	D merge(D incoming, D existing){
		return incoming;
	}

	/**
	 * Two nulls count as equal and a single null as different. Otherwise the result is equals on
	 * the peekComparison values, which subclasses may override to compare something other than
	 * peekData.
	 */
	static boolean equivalentTo(MergeableData<?> a, MergeableData<?> b, CreatureTemplate templateA, CreatureTemplate templateB){
		Object dataA = a.peekComparison( templateA );
		Object dataB = b.peekComparison( templateB );
		
		if(null == dataA || null == dataB){
			return null == dataA && null == dataB;
		}
		
		return dataA.equals(dataB);
	}

	protected Object peekComparison(CreatureTemplate template){
		return peekData(template);
	}
	
	/**
	 * Set only through makeOdd. It is read once per buildContent(template) call.
	 */
	private boolean _odd = false;

	public static JComponent wrapWithTitle(JComponent content, String title) {
		JComponent area = LAF.Area.clear();
		area.add(D20LF.F.goItalic(LAF.Label.common(title, SwingConstants.LEFT, 11)), BorderLayout.NORTH);
		area.add(content);
		return area;
	}

	public String peekTitle() {
		return null;
	}

	/**
	 * Only titled data is preceded by a divider.
	 */
	public boolean wantsDivider() {
		return null != peekTitle();
	}

	public boolean isRevelant() {
		return true;
	}

	/**
	 * Catalog entries are handled by type: a Class becomes a data view, a String becomes a
	 * left-aligned label row, and anything else becomes a divider. A failed instantiation
	 * propagates as UserVisibleException. A failed view build is logged, and that entry is left
	 * out.
	 */
	public static JComponent buildForCreature(AbstractApp<?> dm, CreatureTemplate template, AbstractCreatureInPlay ctr) throws UserVisibleException {
		JComponent box = LAF.Area.clear(TriColumnMergeVC.buildLayout());
		Object[] datas = CatalogOfMergeables.build();
		
		boolean odd = false;
		for(int i=0 ; i<datas.length; i++){
			if(datas[i] instanceof Class){
				MergeableData<?> data = MergeableDataVC.instantiate(dm, TriColumnMergeVC.azClazz(datas[i]), ctr);
				
				// Trace for untitled A, B, C, then titled T, then untitled D: A plain, B tinted, C
				// plain, T resets, D plain.
				if(data.mayBeOdd()){
					if(odd)
						data.makeOdd();
					
					odd = !odd;
				}
				else odd = false;
				
				try {
					JComponent view = data.buildContent(template);
						
					// Irrelevant data still has its view built but is not added to the box.
					if(data.isRevelant()){
						if(data.wantsDivider())
							box.add(TriColumnMergeVC.buildHorizontalLine());
						
						String title = data.peekTitle();
						if(null != title)
							box.add(TriColumnMergeVC.buildLabelRow(title));
						
						box.add(view);
					}
				}
				catch(Exception e){
					lg.error("Failed to build view for: "+data.getClass().getSimpleName(), e);
				}
			}
			else if(datas[i] instanceof String) {
				box.add(TriColumnMergeVC.buildLabelRow(datas[i].toString(), SwingConstants.LEFT));
			}
			else {
				box.add(LAF.Area.horizontalDivider(TriColumnMergeVC.LINE_BG));
			}
		}
		
		// Pads the bottom of the stacked rows.
		box.add(Box.createVerticalStrut(4));

		return box;
	}
}
