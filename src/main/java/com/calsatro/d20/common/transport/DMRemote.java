/*
 * Declares the calls a client sends through this remote: campaign, handout and skill-binder
 * lookups, dice rolls, attack, skill, spell, save and ability requests for creatures, map moves,
 * rotations and templates, fog-of-war toggles, item transfers, file uploads, creature visibility
 * and common-data fetches. It extends RESRemote, so an implementation answers those calls too.
 * Many requests name a creature by its long UIN instead of passing the model, while others pass
 * one declared object such as DeclaredCreatureAttack or SpellBeingCast. Some calls return data;
 * most return void.
 */
package com.calsatro.d20.common.transport;

import com.ralvavia.common.hyperlink.D20Hyperlink;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.service.FeatureLibraryCommonData;
import com.calsatro.d20.common.CampaignDefinition;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.SpecialAbilityInProgress;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.change.CreatureTemplateChange;
import com.calsatro.d20.common.creature.skill.DeclaredCreatureSkill;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.dice.TouchAttack;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.skill.SkillBinder;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.handout.HandoutData;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.calsatro.d20.dm.transport.channel.ChannelBox;
import com.calsatro.res.RESRemote;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.server.RESEntity;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Every method declares TransportException except createMapPing, uploadResImageReturnId and
 * dropItems, whose callers get no checked transport failure.
 */
public interface DMRemote extends RESRemote {

	public CampaignDefinition accessCampaign() throws TransportException;

	/**
	 * Returns the controls as an untyped Object array, so callers must cast each element
	 * themselves.
	 */
	public Object[] requestCustomTopRightControls() throws TransportException;
	/**
	 * Asynchronous counterpart that returns nothing and takes a player name instead.
	 */
	public void requestCustomTopRightControlsAsync(String playerName) throws TransportException;

	/**
	 * Besides transport errors, this can fail with the checked UserVisibleException, which callers
	 * must handle separately.
	 */
	public void submitPlayerToPlayerTell(String whisperInfo) throws UserVisibleException, TransportException;

	public HandoutData requestHandout(HandoutIdentifier hIdent) throws UserVisibleException, TransportException;
	/**
	 * Looks up by name instead of by HandoutIdentifier and returns a StoredHandoutReference, not
	 * HandoutData.
	 */
	public StoredHandoutReference requestHandoutByName(String handoutName) throws TransportException, UserVisibleException;

	public SkillBinder requestSkillBinder() throws TransportException;

	/**
	 * Two overloads: this one names a creature and target name, while the next names only a
	 * player.
	 */
	public Dice.RollResult rollRequested(Dice dice, GenericCreatureModel creature, String targetName) throws TransportException;

	public Dice.RollResult rollRequested(Dice dice, String player) throws TransportException;

	/**
	 * Overloaded: this form passes only a start or stop flag, while the next passes a creature and
	 * a fog-of-war flag.
	 */
	public void requestBroadcast(boolean startingBroadcast) throws TransportException;

	public void requestBroadcast(AbstractCreatureInPlay creature, boolean fogOfWar) throws TransportException;

	/**
	 * Toggles fog of war for a single polygon; fowVisibilityToggle below takes a list of polygons
	 * plus an area tag.
	 */
	public void requestFOWToggle(Polygon bounds) throws TransportException;

	/**
	 * The status text and the ChannelBox.STATUS state travel together, keyed by player name.
	 */
	public void playerUpdateStatus(String player, String status, ChannelBox.STATUS state) throws TransportException;

	public void initActionRequested(String player, long uin) throws TransportException;

	public void startInitRequested() throws TransportException;

	/**
	 * Carries one DeclaredCreatureAttack object; unlike savingThrowRequested and the rolls after
	 * it, no separate UIN is passed.
	 */
	public void attackRequested(DeclaredCreatureAttack decAttack) throws TransportException;

	/**
	 * The skill is given either as a creature UIN with a GenericSkill or as one
	 * DeclaredCreatureSkill.
	 */
	public void skillRequested(long uin, GenericSkill skill) throws TransportException;

	public void skillRequested(DeclaredCreatureSkill skill) throws TransportException;

	public void spellRequested(SpellBeingCast bCast) throws TransportException;

	/**
	 * This and the next three calls name the creature by UIN; grappleRequested takes nothing else.
	 */
	public void savingThrowRequested(long uin, SavingThrow save) throws TransportException;

	public void abilityRollRequested(long uin, AbilityRoll roll) throws TransportException;

	public void touchAttackRequested(long uin, TouchAttack attack) throws TransportException;

	public void grappleRequested(long uin) throws TransportException;

	/**
	 * Takes a list of creatures and an owner name and reports the outcome as a boolean.
	 */
	public boolean creatureActionRequest(List<AbstractCreatureInPlay> players, String owner) throws TransportException;

	public void fowVisibilityToggle(List<Polygon> paths, String areaTag) throws TransportException;

	/**
	 * Each MakeMoveRequest fixes its sender username and a random ID when it is built, so the list
	 * carries who asked for every move; the boolean reports the outcome.
	 */
	public boolean makeMove(List<MakeMoveRequest> moves) throws TransportException;

	public void creatureAction(final Long mapUIN, String alias) throws TransportException;

	/**
	 * moves is a raw List, so the compiler checks no element type;
	 * PCRemote_DMToAllPCs.moveTransition has the same shape.
	 */
	public void moveTransition(final List moves, String selectedCreatureName) throws TransportException;

	/**
	 * Same parameters as PCRemote_DMToAllPCs.createMapPing, which unlike this one declares
	 * TransportException.
	 */
	public void createMapPing(Point2D.Double m, Color color);

	/**
	 * Item quantities come here as a Long-to-Integer map, while dropItems below passes items and
	 * counts as two lists.
	 */
	public void takeItems(long uin, Map<Long, Integer> immutableCopy) throws TransportException;

	public void addDialogToGameLog(GameLogEntry entry) throws TransportException;

	/**
	 * Declares IOException besides TransportException and returns nothing; uploadResImageReturnId
	 * takes the same five arguments and returns a short id instead.
	 */
	public void uploadFileToGM(String label, String notes, byte[] contentBin, String fileName, boolean stackupRequested) throws TransportException, IOException;

	public short uploadResImageReturnId(String label, String notes, byte[] contentBin, String fileName, boolean stackupRequested);

	/**
	 * Each template call identifies its host by UIN alongside the template.
	 */
	public void createTemplate(MapTemplate template, long hostUin) throws TransportException;
	public void deleteTemplate(MapTemplate template, long hostUin) throws TransportException;
	public void updateTemplate(MapTemplate template, long hostUin) throws TransportException;

	public void useSpecialAbility(SpecialAbilityInProgress sai) throws TransportException;

	void useFeatureBehavior(FeatureBehaviorInProgress sai) throws TransportException;

	void modifyMapMarker(MapMarker.MarkerKey markerKey, MapMarker marker) throws TransportException;

	/**
	 * Same parameters as setCreatureRotation below; the interface itself does not say how either
	 * treats the rotation value.
	 */
	void rotateCreatures(List<Long> creatureUINS, int rotation) throws TransportException;

	void setCreatureRotation(List<Long> creatureUINS, int rotation) throws TransportException;

	/**
	 * The wildcard accepts a CreatureTemplateChange of any type argument.
	 */
	void requestCreatureChange(CreatureTemplateChange<?> change) throws TransportException;

	void triggerHyperlink(D20Hyperlink link) throws TransportException;

	/**
	 * entityId is a boxed Long, so the type allows null; the whole model is passed rather than a
	 * UIN.
	 */
	void submitCreature(final Long entityId, final AbstractCreatureInPlay model) throws TransportException;

	/**
	 * Same name as the two-argument form below, but only this one returns data; the other returns
	 * nothing and also takes an account id.
	 */
	FeatureLibraryCommonData requestForCommonDataUpdate(int version) throws IOException, UnknownEntityException, TransportException;

	/**
	 * Returns a boolean for the creature and name given and, like requestForCommonDataUpdate, can
	 * throw IOException and UnknownEntityException.
	 */
	boolean requestCreatureVisibility(final Long creatureId, final String selectedName) throws IOException, UnknownEntityException, TransportException;

	void requestForCommonDataUpdate(int version, String accountId) throws IOException, UnknownEntityException, TransportException;

	void requestSendAllCreatures(final Long entityUin) throws TransportException;

	/**
	 * Returns RESEntity objects for one category string, with the same three checked exceptions as
	 * requestCreatureVisibility.
	 */
	public Collection<RESEntity> fetchAllEntitiesForCategory(final String category) throws IOException, UnknownEntityException, TransportException;

	public void dropItems(long uin, List<ItemTemplate> items, List<Integer> counts);
}
