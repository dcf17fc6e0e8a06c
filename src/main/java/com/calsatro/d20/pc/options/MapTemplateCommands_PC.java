/*
 * Carries out map template create and delete requests for the player client, stamping the user as
 * owner and acting only on templates this user owns. Non-silent calls go through the stub with the
 * current map's UIN and show a system message. Silent calls edit the local map's template list
 * directly.
 */
package com.calsatro.d20.pc.options;

import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.map.template.MapTemplateCommands;
import com.calsatro.d20.pc.PC;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

import java.util.Iterator;
import java.util.UUID;

public class MapTemplateCommands_PC implements MapTemplateCommands {

	private final PC _pc;

	public MapTemplateCommands_PC(PC pc) {
		_pc = pc;
	}

	@Override
	public void createTemplate(MapTemplate template) {
		try {
			
			template.setOwner(_pc.accessUsername());
			
			// A template without an id gets a random UUID string; an id that is already set is
			// kept.
			if (template.getId() == null)
				template.setId(UUID.randomUUID().toString());
			
			_pc.accessStub().createTemplate(template, _pc.accessMapView().accessMap().getUIN());
			_pc.displaySystemMessage("Template submitted.");
		} catch (TransportException te) {
			LoggingManager.warn(MapTemplateCommands_PC.class, "Failed to create template", te);
		}
	}

	@Override
	public void createTemplate(MapTemplate template, boolean silent) {
		if(silent){
			template.setOwner(_pc.accessUsername());
			if (template.getId() == null)
				template.setId(UUID.randomUUID().toString());
			// Silent creation skips the stub and the system message and adds the template only to
			// the local map.
			_pc.accessMapView().accessMap().getTemplates().add(template);
		}else{
			createTemplate(template);
		}
	}

	@Override
	public void deleteTemplate(MapTemplate template) {
		// Templates owned by another user, or with no owner, are skipped without any request.
		if (isActionable(template))
			try {
				_pc.accessStub().deleteTemplate(template, _pc.accessMapView().accessMap().getUIN());
				_pc.displaySystemMessage("Template submitted.");
			} catch (TransportException te) {
				LoggingManager.warn(MapTemplateCommands_PC.class, "Failed to delete template", te);
			}
		// TODO log failed authority
	}

	@Override
	public void deleteTemplate(String id, boolean silent) {
		if(silent){
			delete(id);
		}else{
			// Non-silent deletion sends a request for the first template whose id matches and then
			// stops searching.
			Iterator<MapTemplate> i = _pc.accessMapView().accessMap().getTemplates().iterator();
			while (i.hasNext()) {
				MapTemplate template = i.next();
				if (template.getId().equals(id)) {
					deleteTemplate(template);
					break;
				}
			}
		}
	}
	
	private void delete(String id){
		Iterator<MapTemplate> i = _pc.accessMapView().accessMap().getTemplates().iterator();
		while (i.hasNext()) {
			MapTemplate template = i.next();
			// Removes every local template with this id that the current user owns, through the
			// iterator so the list can shrink during the loop.
			if (template.getId().equals(id) && template.getOwner().equals(_pc.accessUsername()))
				i.remove();
		}
	}
	
	@Override
	public void deleteTemplate(String id) {
		delete(id);
	}

	@Override
	public boolean isActionable(MapTemplate template) {
		if (template.getOwner() != null)
			return _pc.accessUsername().equals(template.getOwner());
		return false;
	}

}
