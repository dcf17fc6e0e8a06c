package com.calsatro.d20.dm.game;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureLabel;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.PublicEffectInPlay;
import com.calsatro.d20.common.game.effect.EffectModifierAbilityScores;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.EffectModifiersSkills;
import com.calsatro.d20.common.game.feat.Feat_InitModifier;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;
import com.calsatro.d20.common.rules.DeathConditionRule;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.MapAccess;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * This instance of this class lives on the Server and is the master copy of the creature. There can
 * also be PublicCreatureInPlay instances on the client which wrap this instance. Distribution to
 * the client via UID and channels.
 */
public final class CreatureInPlay extends AbstractCreatureInPlay
{
	private static final int UNDEFINED = -1;
	
	private int _visibilityMask;
		
	private int _statMask;
	
	/**
	 * A list of all the effects that are currently assigned to the creature (there is no history of past
	 * effects - only active).
	 */
	private ArrayList<EffectInPlay> _listEffects;
	
	/**
	 * Mask and owner are set before setVisible, so the creature it sends already carries them.
	 */
	public CreatureInPlay(CreatureTemplate template, String owner, int mask, boolean isVisible)
	{
		// pass-through default constructor
		this(template);
		// set visibility attributes
		setVisibilityMask(mask);
		setOwner(owner);
		setVisible(isVisible);
	}

	public CreatureInPlay(CreatureTemplate template)
	{
		super(template);
		_init = 0;
		_visibilityMask = DM.MASK_FOW;
		_statMask = 0;
		_listEffects = null;
	}

	/**
	 * Dup this creature's template via serialization.
	 * @return A NEW instance of CreatureTemplate
	 */
	public CreatureTemplate dupeTemplate() {
		// If the clone fails, this returns a fresh template that keeps only the image and the
		// team.
		CreatureTemplate original = getTemplate();
		try {
			CreatureTemplate template = (CreatureTemplate) ObjectLibrary.deepCloneUsingSerialization(original);
			return template;
		} catch (Exception e) {
			LoggingManager.severe(CreatureInPlay.class, "Failed to dupe, returning default creature");
			return new CreatureTemplate("Default", original.getImageID(), original.getTeam());
		}
	}

	/**
	 * Mimics a creature.  Many of the attributes are not changed.  This includes:
	 * <ul>
	 * <li>anything of a GUID nature</li>
	 * <li>location (position and elevation)</li>
	 * </ul>
	 * @param mob to model
	 */
	public void mimic(CreatureInPlay mob)
	{
		// Only the owner, visibility, masks and rotation are copied. setVisible also pushes the
		// update.
		setOwner(mob.getOwner());
		setVisible(mob.isVisible());
		setVisibilityMask(mob.getVisibilityMask());
		setStatMask(mob.getStatMask());
		setRotated(mob.isRotated());
	}

	@Override
	public void setVisible(boolean visible)
	{
		// The new value is kept locally even when the push fails. Any exception is swallowed,
		// including when the app is not a DM.
		_visible = visible;
		try
		{
			((DM)Rules.getInstance().getAbstractApp()).accessChannels().sendCreature(this);
		}
		catch (Exception ignored) {}
	}

	//  - - - - - - - - - - - - - - - 

	@Override
	public CreatureTemplate getTemplate() {
		return _template;
	}

	public CreatureTemplate cloneTemplate()
	{
		// Unlike dupeTemplate, this has no fallback.
		return (CreatureTemplate) ObjectLibrary.deepCloneUsingSerialization(_template);
	}

	public int getVisibilityMask()
	{
		return _visibilityMask;
	}

	public void setVisibilityMask(int mask)
	{
		_visibilityMask = mask;
	}
	
	public int getStatMask()
	{
		return _statMask;
	}

	public void setStatMask(int mask)
	{
		_statMask = mask;
	}

	//	 - - - - - - - - <Effects> - - - - - - - 
			
	@Override
	public boolean hasEffects() {
		return _listEffects != null && !_listEffects.isEmpty();
	}
	
	@Override
	public ArrayList<EffectInPlay> getEffects()
	{
		// This may return null when there are no effects.
		return _listEffects;
	}

	public void addEffect(EffectInPlay effect)
	{
		// The list is created on demand. Effects that are equal to one already present are
		// rejected.
		if (_listEffects == null)
		{
			_listEffects = new ArrayList<>();
		}
		if(_listEffects.contains(effect))
			throw new IllegalArgumentException(toString()+" already is under this effect");
		_listEffects.add(effect);
	}
	
	/**
	 * Remove all effects
	 */
	public void removeAllEffects() {
		// This iterates over a copy, because each removal changes _listEffects and can set it to
		// null.
		ArrayList<EffectInPlay> effects = new ArrayList<>();
		if (_listEffects != null)
			effects.addAll(_listEffects);
		
		effects.forEach(e -> {
			removeEffectIfPresent(e);
		});
	}

	/**
	 * If the specified effect is found, it will be removed from the internal list and returned to
	 * the caller.
	 * @return NULL if not found.
	 */
	public EffectInPlay removeEffectIfPresent(EffectInPlay effectToRemove)
	{
		// Only the first effect that matches is removed. The finally block sets the list back to
		// null whenever it ends up empty, so code elsewhere can treat null as "no effects".
		try {	
			//logic
			if (_listEffects != null) {
				Iterator<EffectInPlay> i = _listEffects.iterator();
				EffectInPlay effect;
				while (i.hasNext()) {
					effect = i.next();
					if (effect.matches(effectToRemove)) {
						//Undo the stat modifier changes
						undoStatModifierChanges(effectToRemove);
						// Removal must follow the undo, because the undo computes totals such as
						// the largest temp HP and the final ability modifiers over the current
						// effect list, which must still include this effect.
						i.remove();
						return effect;
					}
				}
			}
			
			return null;
		} finally {
			//side-effects
			if(_listEffects!=null && _listEffects.isEmpty())
				_listEffects = null;
		}
	}
	
	/**
	 * Changes the memory versions of statistics to undo any of the changes made in effect to be
	 * removed.
	 * @param effectToRemove
	 */ 
	public void undoStatModifierChanges(EffectInPlay effectToRemove)
	{
		//HIT POINTS
		int bonusHitPointsAdded = effectToRemove.getEffectModifiers().getHPModifiers().getBonusHP().getModifier();
		int tempHitPointsAdded = effectToRemove.getEffectModifiers().getHPModifiers().getTempHP().getModifier();
		
		//SAVING THROWS
		byte [] MAP = new byte[0];
		try {
			MAP = (byte[]) Rules.getInstance().getFieldValue("Rules.Save.MAP");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// The save modifiers are captured before any HP changes. If the rules lookup fails, MAP
		// stays empty and no saves are adjusted.
		int [] saveMods = new int[MAP.length];
		for(byte i = 0; i < MAP.length; i++)
		{
			saveMods[i] = effectToRemove.getEffectModifiers().getSavingThrowModifiers().accessSave(i).getModifier();
		}
		
		//HIT POINTS
		if(0 != bonusHitPointsAdded) {
			// Max HP loses the bonus but never drops below the creature's level. For example, max
			// 12, bonus 10 and level 5 gives 5, not 2. Current HP loses the full bonus with no
			// floor.
			int hitPoints = getTemplate().getHPMax()-bonusHitPointsAdded;
			if(hitPoints < getTemplate().getClasses().resolveLevel())
				hitPoints = getTemplate().getClasses().resolveLevel();

			getTemplate().setHPMax((short) (hitPoints));
			getTemplate().setHP((short) (getTemplate().getHP()-bonusHitPointsAdded));
		}
		
		//TEMP HITPOINTS
		if(0!=tempHitPointsAdded) {
			int currentMax = EffectModifiers.getFinalTempHPModifiers(this);
			
			// Temp HP is only touched when the removed effect supplied the largest temp modifier,
			// ties included. For example, with 10 added, 7 left and a second largest of 5: 3 were
			// already lost, so 5 - 3 = 2 remains.
			if(tempHitPointsAdded==currentMax) {
				short current = getTemplate().getHPTemp();
				short secondLargest = (short) EffectModifiers.getSecondLargestTempHPModifiers(this);
				
				if(current>0) {
					if(current>=secondLargest) {				
						short changer = (short) (tempHitPointsAdded -current);
						current = (short) (secondLargest-changer);
						if(current<0)
							current = 0;
						getTemplate().setHPTemp(current);
					}
					else {
						// This runs when the remaining temp HP is below the next largest modifier.
						// For example, 4 - 10 is clamped to 0.
						current = (short) (current - tempHitPointsAdded);
						if(current<0)
							current = 0;
						getTemplate().setHPTemp(current);
					}
				}
			}
		}
		
		//SAVING THROWS
		byte [] IDS = new byte[0];
		try {
			IDS = (byte[]) Rules.getInstance().getFieldValue("Rules.Save.IDS");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// IDS must hold at least MAP.length entries, because it is indexed by the MAP position.
		for(byte i = 0; i < MAP.length; i++) {
			getTemplate().setSaveMod(IDS[i], (byte) (getTemplate().getSaveMod(IDS[i])-saveMods[i]),true);
		}
		
		//STAT SCORES
		adjustStatModifiers(effectToRemove);
		
		EffectModifiersSkills skillMods = effectToRemove.getEffectModifiers().getSkillModifiers();
		ArrayList<String> processed = new ArrayList<String>();
		// Repeated skill names are handled once. "All Skills" adjusts the global modifier. Skills
		// the template lacks are skipped.
		for(String skill : skillMods.peekModifiedSkills())
		{						
			if(processed.contains(skill))
			{
				continue;
			}
			if(skill.equals("All Skills"))
			{
				int allSkillsMod = getTemplate().getSkills().getAllSkillsModifier();
				
				getTemplate().getSkills().setAllSkillsModifier(allSkillsMod-skillMods.peekModifier(skill).getModifier());
				processed.add(skill);
				continue;
			}
			if(getTemplate().getSkills().getSkill(skill)!=null) {
				int current = getTemplate().getSkills().getSkill(skill).getMiscMod();
				getTemplate().getSkills().getSkill(skill).setMiscMod(current - skillMods.peekModifier(skill).getModifier());
				processed.add(skill);
			}
		}
		
		
		// The effect's skill modifiers are emptied, so a repeated undo subtracts no skill changes.
		effectToRemove.getEffectModifiers().getSkillModifiers().clear();
	}

	/**
	 * Each ability modifier is set to the creature's final total minus this effect's share. The
	 * total must still include the effect.
	 */
	public void adjustStatModifiers(EffectInPlay effectToRemove) {
		effectToRemove.getEffectModifiers();
		EffectModifierAbilityScores statModifiers = EffectModifiers.getFinalAbilityScoreModifiers(this);
		
		String [] NAMES = new String[0];
		try {
			NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
		} catch (Exception e) {
			e.printStackTrace();
		}
		for(byte i = 0; i<NAMES.length; i++) {
			getTemplate().setAbilityScoreMods(i,(byte)(statModifiers.accessModifier(i).getModifier()-effectToRemove.getEffectModifiers().getAbilityScoresModifiers().getMods()[i].getModifier()));
		}
	}

	/**
	 * This replaces an equal effect in place with the given instance and keeps its position. It
	 * throws if there are no effects or if no equal one exists.
	 */
	public void bindEffect(EffectInPlay effect)
	{
		if (_listEffects == null)
		{
			throw new IllegalArgumentException("can't bind effect because _listEffects is null");
		}

		boolean isBound = false;
		int numEffects = _listEffects.size();
		for (int i = 0; i < numEffects; i++)
		{
			EffectInPlay anEffect = _listEffects.get(i);
			if (effect.equals(anEffect))
			{
				_listEffects.set(i, effect);
				isBound = true;
				break;
			}
		}

		if (!isBound)
		{
			throw new IllegalArgumentException("failed to mind equivalent effect to: " + effect.toString());
		}
	}

	//	 - - - - - - - - </Effects> - - - - - - - 

	@Override
	public Rectangle getFootprint()
	{
		// A missing location is treated as the origin. Rotation swaps the sides, so a 2x3 face
		// becomes 3x2.
		Dimension face = _template.getScaledFace();
		Point location = getLocation();
		if(location == null)
			location = new Point(0,0);
		return new Rectangle(location, isRotated() ? new Dimension(face.height, face.width) : face);
	}

	////////////////////////////////////////////////////////////////////////
	//
	// INITIATIVE
	//
	////////////////////////////////////////////////////////////////////////

	/**
	 * Compute initiative by rolling the game system dice (1d20 if unavailable) plus either the
	 * template's init override or the Dex mod and any init feats.
	 */
	public void rollInit()
	{
		Dice dice = null;
		try
		{
			// Any failure here leaves dice null, and 1d20 is rolled instead.
			dice = new Dice((String) Rules.getInstance().getAbstractApp().accessPreferences().accessObject("gameSystemDice"));
		}
		catch (Exception e) {e.printStackTrace();}

		int init;
		if(dice!=null) {
			if(Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("enableVerboseDispatchLogging")) System.out.println("[Initiative] "+_template.getName()+" rolling "+dice.getNum()+"d"+dice.getSides()+" "+dice.getMod());
			init = dice.simpleRoll();
		}
		else {
			if(Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("enableVerboseDispatchLogging")) System.out.println("[Initiative] "+_template.getName()+" rolling 1d20");
			init = Dice.roll(1, 20);
		}
		
		if(Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("enableVerboseDispatchLogging")) System.out.println("[Initiative] "+_template.getName()+" rolled "+init);

		// If an init modifier override is set on the creature template (meaning DM pre-set creature's init mod; roll it with that fixed mod)
		if (_template.getInitOverride() != -127)
		{
			// Add the override to the roll result
			init += _template.getInitOverride();
		} else
		{
			// Otherwise, roll with default modifier
			
			// add Dex mod
			byte id = 1;
            // Ability id 1 is used directly here. If fetching the modifier fails, 0 is added.
            int dexMod = 0;
            try {
				dexMod = _template.accessAbilityScoreMod(id);
				if(Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("enableVerboseDispatchLogging")) System.out.println("[Initiative] "+_template.getName()+" dex mod "+dexMod);
			} catch (Exception e) {
				if(Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("enableVerboseDispatchLogging")) System.out.println("[Initiative] "+_template.getName()+" failed to fetch dex mod");
			}
            init += dexMod;
			
			// add any init modifier feats
			Feat_InitModifier[] feats = _template.getFeats().getRelatedFeats_Init();
			if (feats != null)
			{
				for (int i = 0; i < feats.length; i++)
				{
					if(Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("enableVerboseDispatchLogging")) System.out.println("[Initiative] "+_template.getName()+" bonus "+feats[i].accessModifier());
					init += feats[i].accessModifier();
				}
			}
		}

		_init = init;
	}

	/**
	 * This compares ability scores, not initiative. Equal scores give a coin flip, so repeated
	 * calls for the same pair can disagree.
	 */
	public boolean isBefore(CreatureInPlay otherCreature) {
		byte DEX =1;
        try {
			 DEX = (Byte) Rules.getInstance().getFieldValue("Rules.Ability.DEX");
		} catch (Exception e) {
			e.printStackTrace();
		}
        int myDex = _template.getAbilityScore(DEX);
		int otherDex = otherCreature._template.getAbilityScore(DEX);
		
		if (myDex > otherDex) {
			return true;
		} else if (otherDex > myDex) {
			return false;
		} else {
			// 50/50 chance (1-50 false, 51-100 true)
			return Dice.roll(1, 100) > 50;
		}
	}

	/**
	 * Determine if the creature is currently visible.
	 * <li><b>mask: ALL</b> The creature is not visible.</li>
	 * <li><b>mask: NONE</b> The creature is visible.</li>
	 * <li><b>mask: otherwise</b> Depends on the overload; fog-of-war coverage is not computed.</li>
	 */
	//  - - - - - - - - <isVisible()> - - - - - - - 

	@Override
	public boolean isVisible() {
		return _visible;
	}

	public boolean determineIfCreatureIsVisible(DM dm) {
		return determineIfCreatureIsVisible(dm, dm.buildDefaultMapAccess());
	}

	public boolean determineIfCreatureIsVisible(DM dm, MapAccess mapAccess) {
		boolean isVisible = false;
		//Hidden by the ALL mask
		if(_visibilityMask==DM.MASK_ALL)
		{
			isVisible = false;			
		}
		//Shown by the NONE mask
		else if(_visibilityMask==DM.MASK_NONE)
		{
			isVisible = true;
		}
		else
		{
			//If not covered by shadow return visible
			boolean coveredByFoW = false;
			if (coveredByFoW){
				isVisible = false;
			}
			else {
				isVisible = true;
			}
		}
		// This acts only on a change. setVisible already sends the creature, and then a second
		// send carries the flag.
		if(isVisible != isVisible()) {
			setVisible(isVisible);
			((DM)Rules.getInstance().getAbstractApp()).accessChannels().sendCreature(this,isVisible);
		}
		return isVisible;
	}
	/**
	 * Only the NONE mask shows the creature. _visible is written directly, so only one send
	 * happens.
	 */
	public boolean determineIfCreatureIsVisible() {
		boolean isVisible = false;
		//Only the NONE mask shows the creature
		if(_visibilityMask!=DM.MASK_ALL && _visibilityMask==DM.MASK_NONE)
		{
			isVisible = true;
		}
		if(isVisible != _visible) {
			_visible = isVisible;
			((DM)Rules.getInstance().getAbstractApp()).accessChannels().sendCreature(this, isVisible);
		}
		return isVisible;
	}

	////////////////////////////////////////////////////////////////////////
	//
	// CONVERT TO PUBLIC CREATURE
	//
	////////////////////////////////////////////////////////////////////////

	/**
	 * Make this creature public
	 * @param isOwned TRUE if the owner is the recipient of the creature pmob
	 * @param isVisible TRUE if this creature is visible
	 * @param revealDamageExtent TRUE if recipient knows the damage extent of this creature
	 */
	public PublicCreatureInPlay makePublic(boolean isOwned, boolean isVisible, boolean revealDamageExtent)
	{
		// If the recipient is not the owner and the creature has effects, null is sent. If there
		// are no effects, an empty list is sent.
		ArrayList<PublicEffectInPlay> effects;
		if (hasEffects()) {
			if (!isOwned) {
				effects = null;
			} else {
				effects = new ArrayList<>();
				
				for (EffectInPlay effect : getEffects()) {
					effects.add(effect.makePublic());
				}
			}
		} else {
			effects = new ArrayList<>();
		}
		
		CreatureTemplate template;
		if (isOwned) {
			// The owner receives a deep copy, so hiding damage or clearing Judge labels never
			// touches the master template.
			template = (CreatureTemplate) ObjectLibrary.deepCloneUsingSerialization(getTemplate());
			if (!revealDamageExtent){
				template.hideDamageExtent();
			}
			if(template.getTopLabel().getMode()==CreatureLabel.Mode.Judge)
				template.setTopLabel(new CreatureLabel());
			if(template.getBottomLabel().getMode()==CreatureLabel.Mode.Judge)
				template.setBottomLabel(new CreatureLabel());
		} else {
			template = getTemplate().makePublic(revealDamageExtent);
		}
		
		// Both kinds of template get the master's save map and ids.
		template.setSavesMap(getTemplate().getSavesMap());
		template.setSavesIds(getTemplate().getSavesIds());
				
		PublicCreatureInPlay pmob =
				new PublicCreatureInPlay(getUIN(), template, effects, getAppliedFeatureBehaviorList(), isVisible);
		
		pmob.setOwner(getOwner());

		pmob.setInit(getInit());
		pmob.setMapName("?");
		pmob.setMapUIN(getMapUIN());
		pmob.setLocation(getLocation());
		pmob.setRotated(isRotated());
		MapObjectMovementModel movement = getMovement();
		if(movement != null)
			movement = movement.copyTo(pmob);
		pmob.setMovement(movement);
		pmob.setImmobilized(isImmobilized());
		pmob.setElevation(getElevation());
		pmob.setVisibilityMask(_visibilityMask);

		// Any positive mask forces the public copy to visible, whatever isVisible says.
		if(_visibilityMask > 0)
			pmob.setVisible(true);
		else
			pmob.setVisible(isVisible);
		return pmob;
	}

	/**
	 * Wire this instance for continued participation in the game.
	 *
	 * @param app to inject
	 */
	public void sanityCheck(AbstractApp app)
	{
		if(_template!=null)
		{
			_template.restoreTransientReferences(app);
		}
		else
		{
			LoggingManager.severe(CreatureInPlay.class, "Failed to sanityCheck");
		}
	}

	@Override
	public boolean isActionable(String thatOwner)
	{
		// A DM app may act on every creature, and "Publicly Owned" creatures are open to all. A
		// null owner matches only a null caller.
		if (Rules.getInstance().getAbstractApp() instanceof DM) {
			return true; // DMs can control everything
		}
		
		String thisOwner = getOwner();
		if ("Publicly Owned".equals(thisOwner)) {
			return true;
		}

		if (thisOwner == null) {
			return thatOwner == null;
		} else {
			return thisOwner.equals(thatOwner);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	//
	// EFFECTS (READY, CHARGE, DELAY, etc)
	//
	//////////////////////////////////////////////////////////////////////////


	/**
	 * @return TRUE if the creature has neither a Ready nor a Delay effect
	 */
	public boolean initNeitherDelayNorReady() {
		if(_listEffects != null)
		{
			for(EffectInPlay effect: _listEffects)
			{
				if(effect instanceof CreatureEffect_Ready)
				{
					return false;
				} else if(effect instanceof CreatureEffect_Delay)
				{
					return false;
				}
			}
		}
		return true;
	}
	
	public void cancelExistingEffect(GameModel game, Class<?> classToCancel)
	{
		if (_listEffects == null) {
			return; // Nothing effecting this creature, therefore nothing to cancel
		}

		EffectInPlay effectToCancel = null;
		for (EffectInPlay effect : _listEffects)
		{
			// Subclasses match too. Only the first match is cancelled. The loop exits before the
			// game changes the list.
			if (classToCancel.isAssignableFrom(effect.getClass())) {
				effectToCancel = effect;
				break;
			}
		}

		if (effectToCancel != null) {
			game.cancelEffect(effectToCancel);
		}
	}

	private void initCancelExistingReady(GameModel game) {
		cancelExistingEffect(game, CreatureEffect_Ready.class);
	}

	private void initCancelExistingDelay(GameModel game) {
		cancelExistingEffect(game, CreatureEffect_Delay.class);
	}

	private void initCancelExistingCharge(GameModel game) {
		cancelExistingEffect(game, CreatureEffect_Charge.class);
	}

	private void initAssignEffect(GameModel game, EffectInPlay effect)
	{
		effect.assignToTargets(Collections.singletonList(this));
		game.addEffect(effect);
	}

	public void initReady(GameModel game)
	{
		// The old Ready is cancelled first, so the new one does not duplicate it.
		initCancelExistingReady(game);
		initAssignEffect(game,new CreatureEffect_Ready(this));
	}

	public void initDelay(GameModel game)
	{
		initCancelExistingDelay(game);
		initAssignEffect(game,new CreatureEffect_Delay(this));
	}

	public void initCharge(GameModel game)
	{
		initCancelExistingCharge(game);
		initAssignEffect(game, new CreatureEffect_Charge(this));
	}

	public void initReleaseDelayAndReady(GameModel game)
	{
		initCancelExistingReady(game);
		initCancelExistingDelay(game);
	}

	public void enlarge() {
		byte sizeID = _template.getSize();
		String [] NAMES =new String[0];
		try {
			NAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Size.NAMES");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The size grows only below the last index in the size table. If the lookup fails, the
		// table is empty and nothing changes.
		if(sizeID<(NAMES.length)-1) {
			_template.setSize(++sizeID);
			int space = 1;
			try {
				// If this fails, the face falls back to 1x1.
				space = (Integer) Rules.getInstance().invokeMethod("Rules.Size.resolveSpace",sizeID);
			} catch (Exception e) {
				e.printStackTrace();
			}
			_template.setFace(new Dimension(space,space));
		}
	}

	public void reduce() {
		byte sizeID = _template.getSize();
		// The size never drops below index 0.
		if(sizeID>0) {
			_template.setSize(--sizeID);
			int space = 1;
			try {
				space = (Integer) Rules.getInstance().invokeMethod("Rules.Size.resolveSpace",sizeID);
			} catch (Exception e) {
				e.printStackTrace();
			}
			_template.setFace(new Dimension(space,space));
		}
	}
	public int applyFastHealing(int rounds, AbstractApp<?> app) {
		//Applies fast healing if the rules allow it and returns the amount healed
		CreatureTemplate creature = getTemplate();
		//get any fast heals from effects
		int healAmount = 0;
		int fastHealFromEffects = getLargestFastHealFromEffects(rounds);
		//Creature dead but capable of regeneration
		DeathConditionRule.DeathCondition condition = app.getAdditionalRules().getDeathCondition().resolve(app, creature.getHP(), creature);
		// Healing is skipped only for a creature that is dead and does not regenerate.
		if((creature.getFastHeal() != 0 || fastHealFromEffects != 0) && !(condition==DeathConditionRule.DeathCondition.Dead && !creature.isRegenerates())) {
			if (fastHealFromEffects > creature.getFastHeal()*rounds) {
				healAmount = fastHealFromEffects;
			} else {
				healAmount = creature.getFastHeal()*rounds;
			}
			// The healed amount is capped at the missing HP. For example, HP 18, max 20 and heal 5
			// sets 20 and reports 2. HP already above max is set to max and reports 0.
			if (creature.getHP() + healAmount > creature.getHPMax()) {
				healAmount = creature.getHPMax() - creature.getHP();
				creature.setHP(creature.getHPMax());
				if (healAmount < 0) {
					healAmount = 0;
				}
			} else {
				creature.setHP((short) (creature.getHP() + healAmount));
			}
		}
		return healAmount;
	}
	public int applyDamageOverTime(int rounds) {
		CreatureTemplate creature = getTemplate();
		int DOTFromEffects = getLargestDOTFromEffects(rounds);
		// HP changes only for a negative total.
		if (DOTFromEffects<0) {
			creature.setHP((short) (creature.getHP() + DOTFromEffects));
		}
		return DOTFromEffects;
	}
	/**
	 * This picks the largest per-round fast heal, where ties keep the earlier effect. It is
	 * multiplied by the smaller of that effect's remaining rounds and rounds. For example, 3 per
	 * round with 2 remaining over 5 rounds gives 6.
	 */
	private int getLargestFastHealFromEffects(int rounds) {
		int fastheal = 0;
		int effectRounds = 0;
		if(hasEffects()) {
			
			Iterator i = _listEffects.iterator();
			while(i.hasNext()) {
				EffectInPlay effect = (EffectInPlay) i.next();
				if(effect.getEffectModifiers().getHPModifiers().getFastHeal().getModifier() > fastheal) {
					fastheal = effect.getEffectModifiers().getHPModifiers().getFastHeal().getModifier();
					effectRounds = effect.getRoundsRemaining();
				}
				
			}
		}
		
		if(effectRounds<rounds) {
			fastheal*=effectRounds; 
		}
		else {
			fastheal*=rounds; 
		}
		
		return fastheal;
	}
	
	/**
	 * A negative fast-heal modifier counts as damage. The most negative one wins, capped by rounds
	 * the same way, so the result is never positive.
	 */
	private int getLargestDOTFromEffects(int rounds) {
		int DOT = 0;
		int effectRounds = 0;
		if(hasEffects()) {
			Iterator i = _listEffects.iterator();
			while(i.hasNext()) {
				EffectInPlay effect = (EffectInPlay) i.next();
				if(effect.getEffectModifiers().getHPModifiers().getFastHeal().getModifier() <DOT) {
					DOT = effect.getEffectModifiers().getHPModifiers().getFastHeal().getModifier();
					effectRounds = effect.getRoundsRemaining();
				}
				
			}
		}
		
		if(effectRounds<rounds) {
			DOT*=effectRounds; 
		}
		else {
			DOT*=rounds; 
		}
		return DOT;
	}
	
	//----------S E R I A L I Z A T I O N   M E T H O D S -----------------------------

	@Deprecated
	public CreatureInPlay() {
		// Serialization leaves the initiative UNDEFINED and the effect list null.
		_init = UNDEFINED;
		_visibilityMask = 1;
		_statMask = 0;
	}
	
	@Deprecated
	public void setTemplate(CreatureTemplate template)
	{
		_template = template;
	}

	@Deprecated
	public void setEffects(ArrayList effects) {
		// The list is stored as given, so a non-null empty list stays non-null.
		_listEffects = effects;
	}

}
