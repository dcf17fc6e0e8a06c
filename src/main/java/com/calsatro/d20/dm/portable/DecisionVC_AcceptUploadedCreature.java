/*
 * Lets the DM accept or decline a creature template that a player uploaded inside a GlavBall
 * archive. The constructor unpacks every creature template from the archive and keeps only the
 * first one. buildContent_Body shows the prompt and the ownership checkbox. commit rewires the
 * template's resource references, adds the creature to the current map, tells the player and
 * broadcasts the game. discard only tells the player. buildContent_Body must run before commit,
 * because commit reads the checkbox that it creates.
 */
package com.calsatro.d20.dm.portable;

import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.decision.DecisionVC_AbstractPortable;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.transport.channel.ChannelBoxMulticaster;
import com.calsatro.d20.dm.transport.channel.ChannelBoxUnavailableException;
import com.calsatro.res.server.CategoryImportEntities;
import com.calsatro.res.server.ResWiring;
import com.calsatro.transport.exceptions.TransportException;
import com.calsatro.transport.server.ConnectionToClient;
import com.lorbenix.common.exception.XMLException;
import com.lorbenix.common.logging.LoggingManager;
import com.borland.jbcl.layout.VerticalFlowLayout;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class DecisionVC_AcceptUploadedCreature extends DecisionVC_AbstractPortable {
	private final CreatureTemplate _template;
	private final ConnectionToClient.ClientKey _clientKey;
	private final String _playerName;
	private JCheckBox _checkAssignOwnership;
	private final ResWiring _wiring;

	public DecisionVC_AcceptUploadedCreature(DM dm, ResWiring wiring, GlavBall glavball, ConnectionToClient.ClientKey clientKey) throws IOException, XMLException {
		super(dm, "Accept Uploaded Creature", "d20_ctr");
		_clientKey = clientKey;
		_playerName = DM.resolveUsername(clientKey);
		_wiring = wiring;

		// An archive with no matching entries fails construction with a RuntimeException. If it
		// has several templates, the rest are ignored.
		List<CreatureTemplate> templates = extractTemplates(dm, glavball);
		if (templates.isEmpty())
			throw new RuntimeException("no template provided");
		else
			_template = templates.get(0);
	}

	/**
	 * Only archive entries whose key ends in ".d20_ctr" are parsed. Each one is deserialized from
	 * XML and cast to CreatureTemplate, so an entry holding any other type fails with a
	 * ClassCastException. Each template gets its transient references restored against the app
	 * before it is added. The list follows the order of getFileKeys, and it is empty if nothing
	 * matches.
	 */
	public static List<CreatureTemplate> extractTemplates(AbstractApp<?> app, GlavBall glavball) throws IOException, XMLException {
		ArrayList<CreatureTemplate> templates = new ArrayList<>();

		for (String fileKey : glavball.getFileKeys()) {
			if (fileKey.endsWith(".d20_ctr")) {
				byte[] data = glavball.unpackToMemory(fileKey);
				Object o = XML.fromXML(data);
				System.out.println(((CreatureTemplate) o).getName());

				CreatureTemplate template = (CreatureTemplate) o;

				template.restoreTransientReferences(app);

				templates.add(template);
			}
		}

		return templates;
	}

	@Override
	protected JComponent buildContent_Body() {
		// Selected by default, so the uploading player becomes the owner unless the DM unticks it.
		_checkAssignOwnership = D20LF.Bttn.check("Assign ownership to Player");
		_checkAssignOwnership.setSelected(true);

		JPanel area = PanelFactory.newClearPanel(new VerticalFlowLayout());
		area.add(D20LF.L.labelDecision(
				"Accept creature '" + _template.getName()
						+ "' from Player '" + _playerName + "'?"));
		area.add(D20LF.L
				.labelDecisionSmall("The accepted creature will appear in Limbo."));
		area.add(_checkAssignOwnership);
		area.setBorder(D20LF.Brdr.decisionPad());

		return D20LF.Pnl.Decision.expanderSmall(PanelFactory.newFloatingPanelV(area));
	}

	public static void rewireCreature(CreatureTemplate template, ResWiring wiring) {
		rewireCreatures(Collections.singletonList(template), wiring);
	}

	/**
	 * Each template is wrapped in a CreatureInPlay so it can go through the three-argument
	 * overload. That overload uses the "CTR" and "ITEM" import categories of the wiring.
	 */
	public static void rewireCreatures(List<CreatureTemplate> templates, ResWiring wiring) {
		ArrayList<CreatureInPlay> mobs = new ArrayList<>();
		for (CreatureTemplate template : templates) {
			mobs.add(new CreatureInPlay(template));
		}

		CategoryImportEntities wiringCreatures = wiring.get("CTR");
		CategoryImportEntities wiringItems = wiring.get("ITEM");
		rewireCreatures(mobs, wiringCreatures, wiringItems);
	}

	@Override
	public void commit() {
		// Rewiring runs before the template is added to the game, so the creature enters play with
		// remapped references.
		rewireCreature(_template, _wiring);

		// A null owner leaves the creature unowned.
		String owner = _checkAssignOwnership.isSelected() ? _playerName : null;
		DM dm = (DM) accessApp();
		DMMapModel map = dm.accessMaps().accessCurrentMap();
		// The creature is always placed at the origin of whatever map is current.
		Point location = new Point(0, 0);
		dm
				.accessGameNative().addCreature(_template, map, location, null, true, owner);

		ChannelBoxMulticaster channelBox = dm.accessChannels();
		// A failure to notify the player is only logged. The creature stays added, and the
		// broadcast below still runs.
		try {
			channelBox.accessChannelBox(_clientKey)
					.accessStub()
					.discreteMessage("Creature '"
					+ _template.getName()
					+ "' successfully uploaded.");
		} catch (ChannelBoxUnavailableException cbue) {
			LoggingManager.info(DecisionVC_AcceptUploadedCreature.class,
					"Could not messageToPC_Private becuase channel box not availalble");
		} catch (TransportException te) {
			LoggingManager.warn(DecisionVC_AcceptUploadedCreature.class,
					"Failed to update player private chat", te);
		}

		dm.broadcastGameAndMap();
	}

	@Override
	public void discard() {
		// Declining adds nothing to the game. The only effect is a best-effort private message,
		// and failures to send it are logged just as in commit.
		DM dm = (DM) accessApp();
		try {
			ChannelBoxMulticaster channelBox = dm.accessChannels();

			channelBox.accessChannelBox(_clientKey)
					.accessStub()
					.discreteMessage("Sorry, but the Creature '"
							+ _template.getName() + "' was declined.");
		} catch (ChannelBoxUnavailableException cbue) {
			LoggingManager.info(DecisionVC_AcceptUploadedCreature.class,
					"Could not messageToPC_Private becuase channel box not availalble");
		} catch (TransportException te) {
			LoggingManager.warn(DecisionVC_AcceptUploadedCreature.class,
					"Failed to update player private chat", te);
		}
	}
}
