/*
 * Shows a creature's feats as a one-column table of feat names and supports merging them. The
 * value read and written is the template's CreatureTemplate_Feats. Merging keeps every incoming
 * feat in its order and appends the existing feats whose names are not matched by an incoming
 * feat.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.CreatureTemplate_Feats;
import com.calsatro.d20.common.game.feat.GenericFeat;
import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Feats
 */
final class MergeableFeats extends MergeableTable<CreatureTemplate_Feats, GenericFeat> {
	private static final Logger lg = Logger.getLogger(MergeableFeats.class);

	@Override
	public String peekTitle() {
		return "Feats";
	}

	@Override
	protected ArrayList<GenericFeat> buildListForTable(CreatureTemplate_Feats obj) {
		GenericFeat[] feats = obj.getFeats();
		if(null == feats)
			return new ArrayList<GenericFeat>();
		else return new ArrayList<GenericFeat>(Arrays.asList(feats));
	}

	@Override
	protected AbstractTableModelBackedByList<GenericFeat> buildTableModel() {
		return new FeatTableModel();
	}
	
	private static class FeatTableModel extends MergeableTableModel<GenericFeat>{

		@Override
		public String[] declareColumns() {
			return new String[]{"Feat Name"};
		}

		@Override
		public Object resolveValue(GenericFeat row, int column) {
			return row.getFeatureName();
		}
		
	}

	@Override
	CreatureTemplate_Feats peekData(CreatureTemplate template) {
		return template.getFeats();
	}

	@Override
	void pokeData(CreatureTemplate template, CreatureTemplate_Feats data) {
		template.setFeats(data);
	}

	@Override
	MergeOp[] supportedOps() {
		return CAN_MERGE;
	}

	/**
	 * Returns a fixed-size view or an empty list. merge only reads it.
	 */
	private static List<GenericFeat> asArray(GenericFeat[] feats) {
		return null != feats ? Arrays.asList(feats) : new ArrayList<GenericFeat>(0);
	}
	@Override
	CreatureTemplate_Feats merge(CreatureTemplate_Feats incomingModel,
			CreatureTemplate_Feats existingModel) {
		List<GenericFeat> incoming = asArray(incomingModel.getFeats());
		int numIncoming = incoming.size();
		boolean[] isHit = new boolean[numIncoming];
		
		List<GenericFeat> existing = asArray(existingModel.getFeats());
		ArrayList<GenericFeat> toAdd = new ArrayList<GenericFeat>();
		for(GenericFeat existingFeat : existing){
			String existingName = existingFeat.getName();
			boolean hit = false;
			for(int i=0; i<numIncoming; i++){
				GenericFeat incomingFeat = incoming.get(i);
				if(!isHit[i] && existingName.equals(incomingFeat.getName())){
					lg.debug("Absorbing: "+incomingFeat+" at index: "+i);
					isHit[i] = true;
					hit = true;
					break;
				}
			}
			
			if(!hit){
				toAdd.add(existingFeat);
			}
		}
		
		ArrayList<GenericFeat> mergedFeats = new ArrayList<GenericFeat>(incoming);
		mergedFeats.addAll(toAdd);
		
		// The result is a new object that carries only the merged feat array.
		CreatureTemplate_Feats feats = new CreatureTemplate_Feats();
		feats.setFeats(mergedFeats.toArray( new GenericFeat[mergedFeats.size()]));
		return feats;
	}
}
