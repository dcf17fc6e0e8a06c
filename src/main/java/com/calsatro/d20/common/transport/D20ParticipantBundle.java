/*
 * Keeps a session's judge and players and exchanges them with D20ParticipantMover snapshots. move
 * packs the judge with only the active Player-type entries. merge applies an incoming snapshot by
 * marking each known player active or inactive and appending unknown ones. Each change routed
 * through updateWatchers re-sorts the player list and then posts a notification to registered
 * watchers through D20LF.swingSafe.
 */
package com.calsatro.d20.common.transport;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class D20ParticipantBundle implements Serializable {
	private static final long serialVersionUID = 8787948162902897047L;

	// fields
	private final ArrayList<Watcher> _watchers = new ArrayList<>();

	/**
	 * The judge object is fixed for the bundle's life; merge only renames it.
	 */
	private final D20Participant _judge;

	private final ArrayList<D20Participant> _players;

	// methods
	public D20ParticipantBundle(String judgeName) {

		this._judge = new D20Participant(judgeName, D20Participant.Type.Judge);
		this._players = new ArrayList<>();
	}

	public synchronized void merge(D20ParticipantMover mover) {
		this._judge.setName(mover.getJudge().getName());

		// contains relies on D20Participant.equals, whereas the name lookups below compare names
		// as strings.
		ArrayList<D20Participant> moverPlayers = mover.getPlayers();
		for (D20Participant player : this._players) {
			boolean active = moverPlayers.contains(player);
			player.setActive(active);
		}

		for (D20Participant player : moverPlayers) {
			if (!this._players.contains(player)) {
				this._players.add(player);
			}
		}

		updateWatchers();
	}

	public synchronized D20ParticipantMover move() {
		ArrayList<D20Participant> actives = new ArrayList<>(this._players.size());
		for (D20Participant player : this._players) {
			// Entries must be both of Player type and active to be sent.
			if (player.isPlayer() && player.isActive() == true) {
				actives.add(player);
			}
		}

		return new D20ParticipantMover(this._judge, actives);
	}

	public void watch(Watcher watcher) {
		this._watchers.add(watcher);
	}

	public D20Participant getJudge() {
		return this._judge;
	}

	public synchronized List<D20Participant> accessJudgeAndPlayers() {
		// Copies the players so that inserting the judge at index 0 leaves the stored list
		// untouched.
		ArrayList<D20Participant> participants = new ArrayList<>(accessPlayers());
		participants.add(0, getJudge());
		return participants;
	}

	public synchronized List<D20Participant> accessPlayers() {
		// The view is read-only but live, so later changes to the list show through it.
		return Collections.unmodifiableList(this._players);
	}

	public synchronized D20Participant activatePlayer(String name) {
		D20Participant player = accessPlayer(name);
		if (null == player) {
			return addPlayer(name);
		} else {
			player.setActive(true);
			updateWatchers();
		}

		return player;
	}

	/**
	 * Deactivation also removes the player, so a later activatePlayer with the same name creates a
	 * fresh participant through addPlayer.
	 */
	public synchronized boolean deactivatePlayer(String name) {
		D20Participant player = accessPlayer(name);
		if (null != player) {
			player.setActive(false);
			this._players.remove(player);
			updateWatchers();

			return true;
		}

		return false;
	}

	public synchronized D20Participant addPlayer(String name) {
		// An existing player with the same name, ignoring case, is removed first, so the add
		// replaces it rather than duplicating it. In that case watchers are notified twice.
		if (accessPlayer(name) != null) {
			deactivatePlayer(name);
		}

		D20Participant player = new D20Participant(name, D20Participant.Type.Player);
		player.setActive(true);
		this._players.add(player);
		updateWatchers();

		return player;
	}

	public synchronized boolean containsPlayer(String name) {
		return null != accessPlayer(name);
	}

	public synchronized D20Participant accessPlayer(String name) {
		// Names are compared ignoring case, and the first match in the sorted list wins.
		D20Participant targetPlayer = new D20Participant(name, D20Participant.Type.Player);

		for (D20Participant player : this._players) {
			if (player.getName().equalsIgnoreCase(targetPlayer.getName()))
				return player;
		}

		return null;
	}

	public synchronized boolean removePlayer(String name) {
		int i = this._players.size();
		// Matching here is exact and case-sensitive, unlike accessPlayer, and it skips entries
		// that are not of Player type.
		while (i-- > 0) {
			D20Participant participant = this._players.get(i);
			if (!participant.isPlayer())
				continue;

			if (name.equals(participant.getName())) {
				this._players.remove(i);
				this.updateWatchers();
				return true;
			}
		}

		return false;
	}

	private void updateWatchers() {
		// Sorting runs on the calling thread, under the caller's lock, before the notification is
		// posted, which requires D20Participant to be Comparable.
		Collections.sort(this._players);

		D20LF.swingSafe(new SafeRunnable("updateWatchers") {

			@Override
			protected void safeRun() {
				for (Watcher watcher : _watchers) {
					// A failing watcher is logged and does not stop the remaining watchers from
					// being notified.
					try {
						watcher.watch(D20ParticipantBundle.this);
					} catch (Exception e) {
						LoggingManager.severe(D20ParticipantBundle.class,
								"Failed to update watcher: " + watcher);
					}
				}
			}
		},false);
	}

	public static interface Watcher {
		public void watch(D20ParticipantBundle bundle);
	}

}
