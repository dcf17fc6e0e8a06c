/*
 * Shows a card where the DM chooses who owns a group of creatures: the judge (no player control),
 * one connected player, or public ownership. buildCenter works out the group's shared owner and
 * pre-selects the matching radio button. Each radio's action records the choice in _futureOwner
 * and _isAssigned. commit refuses to run until a choice exists, then sets the owner on every
 * creature, privately messages whoever gains or loses ownership, and sends each creature on the
 * DM's channels.
 */
package com.calsatro.d20.dm.actioncard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actioncard.ActionCard;
import com.calsatro.d20.common.actioncard.CardRow_Actor;
import com.calsatro.d20.common.actor.D20Actor_Judge;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class AssignCreatureOwnerCard extends ActionCard {
	/**
	 * Returned by determineCurrentOwner when the creatures have different owners; no radio carries
	 * this value, so nothing is pre-selected and the DM must pick one.
	 */
	private static final String MULTIPLE_USERS = "Multiple Users";

	private final DM _dm;

	private final List<AbstractCreatureInPlay> _creatures;

	/**
	 * A null value means the judge keeps control, so _isAssigned is what tells that choice apart
	 * from no choice at all.
	 */
	private String _futureOwner;
	private boolean _isAssigned = false;

	public AssignCreatureOwnerCard(DM dm, List<AbstractCreatureInPlay> creatures) {
		_dm = dm;
		_creatures = creatures;
	}

	/**
	 * Returns the owner that every creature shares, MULTIPLE_USERS if they differ, or null when
	 * they share no owner or the shared owner is neither "Publicly Owned" nor a currently resolved
	 * player username.
	 */
	private String determineCurrentOwner() {
		boolean multiple = false;

		Iterator<AbstractCreatureInPlay> i = _creatures.iterator();
		// The list must hold at least one creature; an empty list makes next() throw
		// NoSuchElementException.
		String owner = i.next().getOwner();
		while (i.hasNext()) {
			String anotherOwner = i.next().getOwner();
			// Nulls are compared without equals: owners [null, "p1"] are caught here, ["p1", null]
			// by the equals test below, and [null, null] leaves owner null with multiple false.
			if (owner == null && anotherOwner != null) {
				multiple = true;
				break;
			} else if ((null != owner) && !owner.equals(anotherOwner)) {
				multiple = true;
				break;
			}
		}

		if (multiple)
			return MULTIPLE_USERS;

		if (owner != null) {
			if (owner.equals("Publicly Owned"))
				return owner;

			// A shared owner who is not among the resolved usernames falls through to null, so the
			// card shows the creatures as owned by the judge.
			List<String> names = _dm.resolveAllPlayerUsernames();
			for (String name : names) {
				if (owner.equals(name))
					return owner;
			}
		}

		return null;
	}

	private class AssignOwnerAction extends AbstractAction {

		private final String _owner;

		private AssignOwnerAction(String display, String owner) {
			super(display);
			putValue(SHORT_DESCRIPTION, display);
			_owner = owner;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Only this sets _isAssigned; doClick in buildCenter runs it too, so a pre-selected
			// owner already counts as a choice.
			_isAssigned = true;
			_futureOwner = _owner;
		}

	}

	@SuppressWarnings("serial")
	private class NoPlayersAction extends AbstractAction {
		private NoPlayersAction() {
			super("No Players Connected");
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
		}
	}

	private JRadioButton buildRadio(Action action) {
		JRadioButton radio = LAF.Radio.common(action);
		radio.setFont(D20LF.F.common(22f));

		// The disabled "No Players Connected" radio gets no double-click listener, so it can never
		// confirm the card.
		if (action.isEnabled()) {
			radio.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent me) {
					// A left double-click selects the radio through its action and then confirms
					// at once, like pressing OK.
					if (me.getButton() == MouseEvent.BUTTON1 && me.getClickCount() == 2)
						clickOK();
				}
			});
		}

		return radio;
	}

	/**
	 * Null stands for the judge and is shown as the DM's judge name; any other value except
	 * MULTIPLE_USERS is shown as "Player <name>".
	 */
	private String formatOwner(String owner) {
		if (null == owner)
			return D20Actor_Judge.formatJudgeName(_dm.accessUsername());

		if (MULTIPLE_USERS.equals(owner))
			return MULTIPLE_USERS;

		return "Player " + owner;
	}

	@Override
	protected JComponent buildCenter() {
		CardRow_Actor rowTarget = new CardRow_Actor(_dm);
		rowTarget.assignActor(CardRow_Actor.buildReference(_dm, _creatures));
		String currentOwner = determineCurrentOwner();

		ButtonGroup group = new ButtonGroup();

		JComponent areaCenterN = Box.createVerticalBox();
		// The label text goes on from the creature reference in rowTarget, so the verb agrees with
		// how many creatures there are.
		String word = (_creatures.size() == 1) ? "is" : "are";
		areaCenterN.add(LAF.Label.common(word + " currently owned by " + formatOwner(currentOwner) + '.'));
		areaCenterN.add(Box.createVerticalStrut(10));
		areaCenterN.add(LAF.Label.common("Deny Player control:"));
		String judge = _dm.accessUsername();
		JRadioButton radioJudge = buildRadio(new AssignOwnerAction(D20Actor_Judge.formatJudgeName(judge),
				null));
		group.add(radioJudge);
		// doClick fires AssignOwnerAction, so a group with no valid owner starts with the judge
		// already chosen.
		if (currentOwner == null) {
			radioJudge.doClick();
		}
		areaCenterN.add(radioJudge);
		areaCenterN.add(LAF.Label.common("or assign ownership to:"));

		List<String> playerUsernames = _dm.resolveAllPlayerUsernames();
		JComponent areaPlayers = Box.createVerticalBox();
		if (playerUsernames.isEmpty()) {
			areaPlayers.add(D20LF.F.goItalic(buildRadio(new NoPlayersAction())));
		} else {
			for (String playerUsername : playerUsernames) {
				JRadioButton radioPlayer = buildRadio(new AssignOwnerAction(formatOwner(playerUsername),
						playerUsername));

				group.add(radioPlayer);
				if (currentOwner != null && currentOwner.equals(playerUsername)) {
					radioPlayer.doClick();
				}
				areaPlayers.add(radioPlayer);
			}
		}
		JScrollPane sPane = LAF.Area.sPane(PanelFactory.newHuggingPanelN(areaPlayers), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sPane.setBorder(null);

		JRadioButton radioPublic = buildRadio(new AssignOwnerAction("Publicly Owned",
				"Publicly Owned"));
		group.add(radioPublic);
		if (currentOwner != null && currentOwner.equals("Publicly Owned")) {
			radioPublic.doClick();
		}

		JComponent areaCenterS = Box.createVerticalBox();
		areaCenterS.add(Box.createVerticalStrut(10));
		areaCenterS.add(LAF.Label.common("or be:"));
		areaCenterS.add(radioPublic);
		areaCenterS.add(Box.createVerticalStrut(6));

		JComponent areaCenter = LAF.Area.clear();
		areaCenter.setBorder(D20LF.Brdr.padded(4));
		areaCenter.add(areaCenterN, BorderLayout.NORTH);
		areaCenter.add(sPane, BorderLayout.CENTER);
		areaCenter.add(areaCenterS, BorderLayout.SOUTH);

		JPanel area = LAF.Area.clear();
		area.add(rowTarget, BorderLayout.NORTH);
		area.add(areaCenter, BorderLayout.CENTER);

		return area;
	}

	@Override
	protected JComponent[] buildCommands() {
		return new JComponent[] { accessOK() };
	}

	@Override
	protected void commit() throws UserVisibleException, UserCancelledException {
		// This is reached only when determineCurrentOwner gave MULTIPLE_USERS and the DM clicked
		// no radio.
		if (!_isAssigned)
			throw new UserVisibleException("Please select an owner and try again");

		// ensure that oldOwner != newOwner
		for (AbstractCreatureInPlay creature : _creatures) {
			String currentOwner = creature.getOwner();
			// The new owner is set on every creature, but messages go out only when the owner
			// actually changes.
			creature.setOwner(_futureOwner);
			if (_futureOwner != null) {
				if (currentOwner == null || !currentOwner.equals(_futureOwner)) {
					if (!_futureOwner.equals("Publicly Owned"))
						_dm
								.sendDiscreetMessage(_futureOwner, "You now own the Creature: " + creature
										.getName());
					else
						_dm.sendDiscreetMessage(_futureOwner, creature.getName()
								+ " is now publicly owned.");
				}
			} else if (currentOwner != null && !currentOwner.equals(_futureOwner)) {
				// Reached when control goes back to the judge: the previous owner is told they
				// lost the creature.
				_dm.sendDiscreetMessage(currentOwner, "You no longer own the Creature: "
						+ creature.getName());
			}
			// Each creature is sent whether or not its owner changed.
			_dm.accessChannels().sendCreature((CreatureInPlay) creature);
		}
	}

	@Override
	public String defineTitle() {
		return "Creature Owner";
	}

}
