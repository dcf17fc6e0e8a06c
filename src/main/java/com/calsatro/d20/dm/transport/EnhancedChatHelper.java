package com.calsatro.d20.dm.transport;

import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.transport.channel.ChannelBoxMulticaster;
import com.calsatro.transport.exceptions.TransportException;
import com.calsatro.transport.server.ConnectionToClient.ClientKey;
import com.lorbenix.common.logging.LoggingManager;

public class EnhancedChatHelper {

	public static final String NAME_NOT_FOUND = "Can't find player. Failed to send message: ";

	public static final String NO_PLAYERS = "No players are currently logged in.";
	
	
	/**
	 * Broadcast a message to all players from a player.
	 * 
	 * @param input
	 *            player-entered text for chat window, may include commands
	 * @throws TransportException 
	 */

	public static void sendPlayerMessageToAll(String input, DM dm) throws TransportException {

		GameLogEntry entry = GameLogTokenFactory.buildChatToAllMessage(input,
				DM.resolveUsername(BridgeFromPC.getInvokingClient()));

		dm.accessChannels().messageToAll(entry);
		dm.accessGameLog().addEntry(entry);
		dm.accessChannels().playSoundOnAll(D20Sound.ID.CHAT.getId());
		dm.accessSound().play(D20Sound.ID.CHAT.getId());
	}

	/**
	 * Broadcast a message to all players from a DM.
	 *
	 * @param input
	 *            player-entered text for chat window, may include commands
	 * @throws TransportException
	 */
	public static void sendDMMessageToAll(final String input, DM dm) throws TransportException {

		GameLogEntry entry = GameLogTokenFactory.buildChatToAllMessage(input,
				dm.accessUsername());

		dm.accessChannels().messageToAll(entry);
		dm.accessGameLog().addEntry(entry);
		dm.accessChannels().playSoundOnAll(D20Sound.ID.CHAT.getId());
		dm.accessSound().play(D20Sound.ID.CHAT.getId());
	}

	/**
	 * Method to update the DM view with a message.
	 * 
	 * @param entry
	 *            the GameLogEntry to show
	 */
	public static void updateDM(GameLogEntry entry, DM dm) {
		dm.accessGameLog().addEntry(entry);

		if (!"Tells".equals(entry.getType())) {
			dm.accessChannels().playSoundOnAll(D20Sound.ID.CHAT.getId());
			dm.accessSound().play(D20Sound.ID.CHAT.getId());
		}
	}

	/**
	 * Method to update the Client view. If an entry is from the DM or GM, it triggers a sound.
	 *
	 * @param entry the GameLogEntry to send
	 * @param key   the client to send it to
	 */
	public static void updateClient(GameLogEntry entry, ClientKey key, DM dm) {
		ChannelBoxMulticaster channels = dm.accessChannels();
		channels.messageToPC(entry, key);

		try {
			if (!"Tells".equals(entry.getType())) {
				if ((entry.getFromPlayer().toLowerCase().equals("dm")) || (entry.getFromPlayer().toLowerCase().equals("gm")))
					channels.accessChannelBox(key).accessStub().playSound(D20Sound.ID.CHAT.getId());
			}
		} catch (Exception e) {
			LoggingManager.warn(EnhancedChatHelper.class, "Could not play chat sounds", e);
		}
	}

	/**
	 * Method to send message from origin to a given user[s].
	 *
	 * @param msg     user entered messaged.
	 */
	public static void sendTell(String msg, DM dm) {
		PlayerMessenger messenger = new PlayerMessenger(dm);

		msg = messenger.parseOrigin(msg);
		if (msg == null) {
			handleErrorState(messenger, dm);
			return;
		}

		msg = messenger.parseRecipients(msg);
		if (msg == null) {
			handleErrorState(messenger, dm);
			return;
		}

		messenger.processMessage(msg);
	}

	/**
	 * Handle error cases that may occur while processing the message
	 *
	 * @param   messenger the messenger holding the origin and error
	 */
	private static void handleErrorState(PlayerMessenger messenger, DM dm) {
		PlayerInfo origin = messenger.getOrigin();

		if (origin == null)
			return; //Means that the origin of the message is unknown, therefore, no errors will be sent.

		String err = messenger.getError();
		GameLogEntry entry;
		if (err == null) {
			entry = GameLogTokenFactory
					.buildChatErrorMessage("Error occurred while attempting to send the tell.");
		} else {
			entry = GameLogTokenFactory.buildChatErrorMessage(err);
		}

		if (origin.isJudge()) {
			updateDM(entry, dm);
		} else {
			updateClient(entry, origin.getKey(), dm);
		}
	}
}
