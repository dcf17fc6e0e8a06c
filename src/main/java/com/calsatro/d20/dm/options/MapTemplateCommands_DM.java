/*
 * Adds and removes map templates on the Judge's maps and, after each change, pushes the new list
 * to the map template console, broadcasts the map and refreshes the map view. The static helpers
 * take the DM and map explicitly, while the instance methods that implement MapTemplateCommands
 * resolve the map from the map view at call time. The overloads with a silent flag delegate to the
 * versions without it.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.common.console.Console_MapTemplate;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.map.template.MapTemplateCommands;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapModel;

import java.util.Iterator;

public class MapTemplateCommands_DM implements MapTemplateCommands {
	private final DM _dm;

	public MapTemplateCommands_DM(DM dm) {
		this._dm = dm;
	}

	public static void createTemplate(DM dm, DMMapModel map, MapTemplate template) {
		map.getTemplates().add(template);
		update(dm, map);
	}

	public static void deleteTemplate(DM dm, DMMapModel map, MapTemplate template) {
		map.getTemplates().remove(template);
		update(dm, map);
	}

	private static void update(DM dm, DMMapModel map) {
		// The console is found through the "Game Tools" menu by its class; calling this after
		// every change keeps the console's list the same as the map's.
		Console_MapTemplate console = dm.accessMenu().accessTools("Game Tools").accessConsole(
				Console_MapTemplate.class);
		console.updateTemplates(map);

		dm.broadcastMap(true, false);
		dm.accessMapView().refresh();
	}

	private DMMapModel accessMap() {
		// The cast relies on the Judge's map view holding a DMMapModel.
		return (DMMapModel) this._dm.accessMapView().accessMap();
	}

	@Override
	public void createTemplate(MapTemplate template, boolean silent) {
		createTemplate(template);
	}
	
	@Override
	public void createTemplate(MapTemplate template) {
		createTemplate(this._dm, accessMap(), template);
	}

	@Override
	public void deleteTemplate(MapTemplate template) {
		accessMap().getTemplates().remove(template);
		update(this._dm, accessMap());
	}

	@Override
	public void deleteTemplate(String id, boolean silent) {
		deleteTemplate(id);
	}

	@Override
	public void deleteTemplate(String id) {
		// Removes every template whose id equals id, using the iterator so removal during the loop
		// is allowed; templates with a null id are skipped, and the update below runs even if
		// nothing matched.
		Iterator<MapTemplate> i = accessMap().getTemplates().iterator();
		while (i.hasNext()) {
			MapTemplate template = i.next();
			if (template.getId() != null) {
				if (template.getId().equals(id))
					i.remove();
			}

		}
		update(this._dm, accessMap());
	}

	@Override
	public boolean isActionable(MapTemplate template) {
		// On the Judge side, every template can be acted on.
		return true;
	}
}
