/*
 * Looks up and updates the creatures in play in the running application held in abstractApp, which
 * is either a DM or a PC. Lookups scan getAllCreaturesInPlay() in order and return the first
 * match. updateDM and updatePC cast abstractApp, so each must only be called on the matching
 * application type; checkOwnership tells a PC user whether they may change a creature.
 */
package com.calsatro.d20.common.rest.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.pc.PC;
import com.calsatro.transport.exceptions.TransportException;

import java.util.List;

import javax.swing.SwingUtilities;

import org.springframework.stereotype.Service;

@Service
public class CreatureService {

	private AbstractApp abstractApp;

	public void setAbstractApp(AbstractApp abstractApp) {
		this.abstractApp = abstractApp;
	}

	/**
	 * Every creature from getAllCreaturesInPlay is listed, with no filter here, as an {"UIN",
	 * "name"} object in list order.
	 */
	public JsonNode getAllVisibleCreaturesNames() {
		ObjectMapper mapper = new ObjectMapper();
		ArrayNode arrayNode = mapper.createArrayNode();

		List<AbstractCreatureInPlay> creatures = this.abstractApp.getAllCreaturesInPlay();
		for (AbstractCreatureInPlay creatureInPlay : creatures) {

			ObjectNode objectNode = mapper.createObjectNode();
			objectNode.put("UIN", creatureInPlay.getUIN());
			objectNode.put("name", creatureInPlay.getName());
			arrayNode.add(objectNode);

		}
		return arrayNode;
	}

	/**
	 * The name check is exact and case-sensitive. With duplicate names the first creature's
	 * template wins, and null means no match.
	 */
	public CreatureTemplate findByName(String name) {

		List<AbstractCreatureInPlay> list = abstractApp.getAllCreaturesInPlay();

		for (AbstractCreatureInPlay creatureModel : list) {
			if (creatureModel.getName().equals(name)) {
				return creatureModel.getTemplate();
			}
		}
		return null;
	}

	/**
	 * Returns the creature itself rather than its template, or null if no UIN matches.
	 */
	public AbstractCreatureInPlay findInPlayByUIN(Long uin) {
		List<AbstractCreatureInPlay> list = this.abstractApp.getAllCreaturesInPlay();
		for (AbstractCreatureInPlay creatureModel : list) {
			if (creatureModel.getUIN() == uin) {
				return creatureModel;
			}
		}
		return null;
	}

	/**
	 * The template is synced with the feature library before the creature is sent on the channels,
	 * so the send carries the synced template.
	 */
	public void updateDM(final AbstractCreatureInPlay creatureInPlay) {
		((DM) this.abstractApp).accessFeatureBehaviorLibrary().syncCreatureWithLibrary(creatureInPlay.getTemplate());
		((DM) this.abstractApp).accessChannels().sendCreature((CreatureInPlay) creatureInPlay);

		// The population notice and map refresh touch Swing state, so they are queued on the event
		// dispatch thread and run after this method returns.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				((DM) abstractApp).accessGameNative().notifyPopulationChanged();
				abstractApp.accessMapView().refresh();
			}
		});
	}

	/**
	 * Only valid on a PC. A TransportException is rethrown unchecked, which reaches the catch-all
	 * Exception handler if it escapes a controller.
	 */
	public void updatePC(Long UIN, AbstractCreatureInPlay clone) {
		try {
			((PC) this.abstractApp).accessStub().submitCreature(UIN, clone);
		} catch (TransportException e) {
			throw new IllegalStateException("Could not submit creature " + UIN, e);
		}
	}

	/**
	 * Any application other than a PC is always allowed. A PC may act on creatures owned by
	 * "Publicly Owned" or by its own username, e.g. owner "bob" matches only a user logged in as
	 * "bob".
	 */
	public boolean checkOwnership(AbstractCreatureInPlay creatureInPlay) {
		if(abstractApp instanceof PC) {
			String owner = creatureInPlay.getOwner();
            if ("Publicly Owned".equals(owner)) {
                return true;
            }
            return this.abstractApp.accessUsername().equals(owner);
		}
		return true;
	}
}
