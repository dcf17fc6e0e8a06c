package com.calsatro.d20.common.init;

import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface GenericInitModel {
	/**
	 * Command names for turn actions, kept as shared constants so every caller compares the same
	 * strings.
	 */
	public static final String CMD_DONE = "Done";
	public static final String CMD_READY = "Ready";
	public static final String CMD_DELAY = "Delay";
	public static final String CMD_CHARGE = "Charge";

	/**
	 * Whether the Creatures in Model are Initiative Capable.
	 */
	boolean isInInit();

	/**
	 * Returns a List of the active entries, sorted in Turn Order.
	 */
	ArrayList getActives();

	/**
	 * Returns a List of {@link AbstractCreatureInPlay} that are Ready to go
	 * "Now", sorted in Turn Order.
	 */
	ArrayList<AbstractCreatureInPlay> getActiveCreatures();

	/**
	 * Unlike the other list methods here, no order is documented for this list, so callers should
	 * not rely on one.
	 */
	ArrayList<AbstractCreatureInPlay> getPassives();

	/**
	 * Returns all Minis in play sorted by their initiatives
	 */
	ArrayList<AbstractCreatureInPlay> getAllCreatures();

	/**
	 * Returns all Minis in play sorted by the requested sort
	 *
	 * @param sortType see Constants.SORT_BY_*
	 */
	ArrayList<AbstractCreatureInPlay> getAllCreatures(byte sortType);

	/**
	 * @return Team Registery
	 */
	Set getAllTeams();

	/**
	 * @return the model for the Creature who is supposed to be handling his
	 * turn now
	 */
	GenericCreatureModel accessCurrentCreature();

	/**
	 * @return the model associated with the given UIN, or null if none found.
	 */
	GenericCreatureModel accessCreatureByUIN(long uin);

	/**
	 * @return Round Number (starting with zero)
	 */
	short accessCurrentRound();

	/**
	 * Get the Next Creature in Initiative Order. A function of his model, not
	 * his current state as readied/delayed/etc.
	 *
	 * @param UIN if this param is provided (not -1) it will be used to
	 *            construct a Creature based on his position in normal order,
	 *            otherwise, the next Creature to go will be found based on
	 *            that Creature's Init.
	 */
	GenericCreatureModel accessNextCreature(long UIN);

	/**
	 * Get the Previous Creature in Initiative Order. A function of his init,
	 * not his current state as readied/delayed/etc.
	 */
	GenericCreatureModel accessPrevCreature(long UIN);

	/**
	 * Applied feature behaviors currently in the initiative order.
	 */
	List<AppliedFeatureBehavior> accessAppliedFeatureEffects();

	/**
	 * @return the applied feature behavior with the given in-progress id, or null.
	 */
	AppliedFeatureBehavior accessAppliedFeatureByInProgressId(String id);

	void setGameSystem(String rules);
}
