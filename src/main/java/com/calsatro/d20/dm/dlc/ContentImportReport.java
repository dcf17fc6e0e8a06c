/*
 * Collects what an import produced and writes it into a product blueprint. The getters hand out
 * the live collections, so import code fills them directly. apply copies the map, creature and
 * handout ID lists and the rule set into new collections for the blueprint. It also sorts each RES
 * path by its prefix into the blueprint's FLR, CTR or ITEM path list. extractIDs appends the short
 * ID of each stored-object ref to a given list.
 */
package com.calsatro.d20.dm.dlc;

import com.calsatro.d20.dm.product.ProductBlueprintModel;
import com.calsatro.storedobject.StoredObjectRef;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public final class ContentImportReport {
	private static final Logger lg = Logger.getLogger(ContentImportReport.class);

	private final List<String> _importedToRES = new ArrayList<String>();
	private final List<Short> _maps = new ArrayList<Short>();
	private final List<Short> _creatures = new ArrayList<Short>();
	private final List<Short> _handouts = new ArrayList<Short>();
	private final Set<String> _rules = new HashSet<String>();
	
	public List<String> getImportedToRES() {
		return _importedToRES;
	}
	
	public List<Short> getMaps() {
		return _maps;
	}

	public List<Short> getCreatures() {
		return _creatures;
	}

	public List<Short> getHandouts() {
		return _handouts;
	}
	
	public Set<String> getRules() {
		return _rules;
	}
	
	public void apply(final ProductBlueprintModel _blueprint) {
		lg.debug("Applying Blueprint");
		_blueprint.setCreatures(new ArrayList<Short>(_creatures));
		_blueprint.setMaps(new ArrayList<Short>(_maps));
		_blueprint.setHandouts(new ArrayList<Short>(_handouts));
		
		final List<String> flrPaths = _blueprint.getFlrPaths();
		final List<String> ctrPaths = _blueprint.getCtrPaths();
		final List<String> itemPaths = _blueprint.getItemPaths();
		
		// Prefixes are tried in the order FLR, CTR, ITEM, and the first match wins. A path
		// matching none is logged at info level and dropped.
		for (final String path : _importedToRES) {
			lg.trace("Applying path: "+path);
			if(attemptPathCapture(path, "FLR", flrPaths))
				continue;
				
			if (attemptPathCapture(path, "CTR", ctrPaths))
				continue;
			
			if (attemptPathCapture(path, "ITEM", itemPaths))
				continue;
			
			lg.info("No RES paths found");
		}
		
		// A new HashSet is used, so later changes to the report's rule set do not reach the
		// blueprint.
		_blueprint.setRules(new HashSet<String>(_rules));
	}

	private boolean attemptPathCapture(final String path,
			final String category, 
			final List<String> paths) {
		
		if(path.startsWith(category))
		{
			// Drops the prefix plus one separator character. For example, "CTR/orc.png" gives 3 +
			// 1 = 4, so "orc.png" is added.
			paths.add(path.substring(category.length() + 1));
			
			return true;
		}
		
		return false;
	}

	static void extractIDs(
			final List<? extends StoredObjectRef<?>> refs,
			final List<Short> target) {
		for (final StoredObjectRef<?> ref : refs)
			target.add(ref.accessIDAsShort());
	}
}
