/*
 * Declares the pushes sent to player clients: handout lists, rolled dice, map and game model
 * copies, exploration overlays, pause and initiative changes, creature and item updates, teams and
 * participants, sounds, animations, log entries and map pings. Five calls share name and
 * parameters with DMRemote: triggerHyperlink, createMapPing, fowVisibilityToggle, creatureAction
 * and moveTransition.
 */
package com.calsatro.d20.common.transport;

import com.ralvavia.common.hyperlink.D20Hyperlink;
import com.ralvavia.temp_extraction.plugin.feature.service.FeatureLibraryCommonData;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.PublicGameModel;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.common.map.PublicMapModel;
import com.calsatro.d20.common.map.animation.MapAnimation_Abstract;
import com.calsatro.transport.exceptions.TransportException;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Every method declares TransportException.
 */
public interface PCRemote_DMToAllPCs {

	/**
	 * To distribute updated Handouts as well as updating the client active store
	 */
	public void syncHandouts(ArrayList<HandoutIdentifier> handouts) throws TransportException;

	/**
	 * To only update the client active store
	 */
	public void updateHandouts(ArrayList<HandoutIdentifier> handouts) throws TransportException;

	/**
	 * Carries the individual rolled values along with the Dice and player name, so the results
	 * themselves travel with the dice.
	 */
	public void rollDiceToGameLog(Dice dice, String player, ArrayList<Integer> rolls) throws TransportException;

	public void updateMap(PublicMapModel immutableCopy) throws TransportException;

	/**
	 * The clear flag is sent with the entity UIN; updateExplorationOverlay below sends an image
	 * thumbnail for the same kind of UIN.
	 */
	public void resetExplorationOverlay(Long entityUIN, boolean clear) throws TransportException;

	public void updateExplorationOverlay(Long entityUIN, BufferedImage thumbnail) throws TransportException;

	/**
	 * Boxed Boolean, so the type allows null as well as true and false.
	 */
	public void updatePause(Boolean paused) throws TransportException;

	/**
	 * initActions is a List of Object, so whoever reads it must cast the elements.
	 */
	public void notifyInitiativeChanged(AbstractCreatureInPlay creature, List<Object> initActions, boolean isPlayer, int initiative) throws TransportException;

	public void updateGame(PublicGameModel immutableGameCopy) throws TransportException;

	/**
	 * Takes the same two models as updateGameAndMap, in the opposite parameter order.
	 */
	public void updateMapAndGame(PublicMapModel immutableMapCopy, PublicGameModel immutableGameCopy) throws TransportException;

	public void updateGameAndMap(PublicGameModel immutableGameCopy, PublicMapModel immutableMapCopy) throws TransportException;

	/**
	 * FeatureLibraryCommonData is also what DMRemote.requestForCommonDataUpdate(int) returns.
	 */
	public void updateLibraryCommonData(FeatureLibraryCommonData commonData) throws TransportException;

	/**
	 * Carries a player id alongside the creature UIN; clearMovement and refocusMap likewise take a
	 * player or user id.
	 */
	public void deleteCreature(long creatureUIN, long playerID) throws TransportException;

	/**
	 * The whole team array goes out in one call.
	 */
	public void sendTeams(D20LF.Team[] allTeams) throws TransportException;

	public void updateCreature(PublicCreatureInPlay immutableCopy) throws TransportException;

	/**
	 * Item counterpart of updateCreature, carrying a PublicItemInPlay.
	 */
	public void updateItem(PublicItemInPlay immutableCopy) throws TransportException;

	public void clearMovement(long playerID) throws TransportException;

	public void refocusMap(Point goToPoint, int zoom, long userID) throws TransportException;

	/**
	 * The sound is chosen by a single byte.
	 */
	public void playSound(byte beep) throws TransportException;

	public void playMapAnimation(MapAnimation_Abstract anim, int duration) throws TransportException;

	public void sendGameLogEntry(GameLogEntry gle) throws TransportException;

	/**
	 * The mover built by D20ParticipantBundle.move holds the judge and only active players.
	 */
	public void sendParticipants(D20ParticipantMover immutableMover) throws TransportException;

	public void triggerHyperlink(D20Hyperlink link) throws TransportException;

	public void createMapPing(Point2D.Double mapCoords, Color color) throws TransportException;

	public void fowVisibilityToggle(final List<Polygon> paths, final String areaTag) throws TransportException;

	public void creatureAction(Long uin, String action) throws TransportException;

	/**
	 * requests is a raw List, as in DMRemote.moveTransition.
	 */
	public void moveTransition(List requests, String source) throws TransportException;
}
