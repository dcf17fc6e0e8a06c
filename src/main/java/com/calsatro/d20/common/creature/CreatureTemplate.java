/*
 * Holds the full stat block of one creature (name, hit points, ability scores, saves, armor-class
 * blocks, money, traits, classes, items, notes) and derives most computed values by calling the
 * Rules singleton with method or field names given as strings. Those rules calls usually swallow
 * their exceptions and fall back to a default, so a failed lookup yields zero, an empty string or
 * an unchanged array rather than an error. Modifiers coming from equipped effects live in a
 * separate CreatureTemplateModifiers object and are added on top of the locally stored modifiers
 * when abilities, saves and AC are read. The static name arrays are loaded from the rules by each
 * full constructor and shared by every instance, and they size the per-instance arrays. The type
 * also offers copying (mimic, makePublic) and a reflective entry point (call, invokeMethod) that
 * runs a method chosen by its name.
 */
package com.calsatro.d20.common.creature;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorContainer;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.CreaturePoolContainer;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.feature.service.pool.CreatureFeatureTriggersManager;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.evrenix.magehand.data.DataMap;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.D20;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.creature.capability.CreatureCapability_FreeformCaster;
import com.calsatro.d20.common.creature.capability.CreatureCapability_ItemCaster;
import com.calsatro.d20.common.creature.capability.CreatureCapability_SpellCaster;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;
import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.game.creatureclass.CreatureClassNotInstalledException;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.d20.common.game.feat.Feat_Evasion;
import com.calsatro.d20.common.game.feat.Feat_InitModifier;
import com.calsatro.d20.common.game.feat.GenericFeat;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.rest.mapping.annotations.D20Field;
import com.calsatro.d20.common.rules.ArmorClassType;
import com.calsatro.util.CryptUtil;

import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigInteger;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class CreatureTemplate extends DataMap implements Cloneable, Serializable, CryptUtil.Encryptable {
    /**
     * Sentinel kept in _initOverride by the full constructor to mean no initiative override has
     * been set.
     */
    public static final short NO_INIT_OVERRIDE = -127;

    private static final Logger lg = Logger.getLogger(CreatureTemplate.class);

    private static final long serialVersionUID = 1497445981766083487L;

    public static final String DEFAULT_MODULE_NAME = "My Creatures";

    public static final byte EMPTY = Byte.MIN_VALUE;

    /**
     * Ability-id sentinel; the ability methods return 0 or do nothing for this id and for
     * Byte.MAX_VALUE instead of indexing the arrays.
     */
    public static final byte NO_ABILITY = -127;

    public static final String NO_ABILITY_TXT = "-";

    /**
     * Static and shared: each full constructor overwrites it with the rules' medium size, and 4 is
     * used only if that lookup has never succeeded.
     */
    private static byte DEFAULTSIZE = 4;

    /**
     * Static and shared by all instances; empty until a constructor or getAbilitiesNames loads it
     * from the rules, and its length sizes the three per-instance ability arrays.
     */
    private static String[] ABILITYNAMES = new String[]{};

    /**
     * Rule save names; resizeSaves reloads this array and uses its length as the size of all five
     * save arrays.
     */
    private static String[] SAVENAMES = new String[]{};

    /**
     * Rule AC names; their count sets the length of the default AC block built by the constructor.
     */
    private static String[] ACNAMES = new String[]{};

    /**
     * Rule money names; the constructor adds one zero coin entry per name.
     */
    private static String[] MONEYNAMES = new String[]{};

    /**
     * Cleared by refreshAbilityScore, refreshAbilityScores and calculateSaves after their rules
     * call, whether or not that call succeeded.
     */
    public boolean _calculating = false;
    public boolean _calculatingSaves = false;

    public boolean dirtyTraits = true;

    /**
     * Bonuses from equipped effects; getAbilityScoreMods, getSaveMod, accessACWithMod,
     * getMaxDexFeatureBonus and accessStatusList add these on top of the locally stored values.
     */
    private CreatureTemplateModifiers creatureTemplateModifiers;

    @D20Field() public boolean _historical = true;
    @D20Field() public String _customSheetURL = "";

    /**
     * Index is a save, value is the ability id used for that save (getSaveAbility and
     * setSaveAbility read and write it this way).
     */
    @D20Field() private byte[] _savesMap = new byte[]{};
    @D20Field() private byte[] _savesIds = new byte[]{};

    @D20Field() private byte _proficiencyBonus;
    @D20Field() private boolean _inspiration;
    @D20Field() private byte _deathSavesSuccess;
    @D20Field() private byte _deathSavesFailure;

    @D20Field() private String _name;
    @D20Field() private String _moduleName;
    @D20Field() private String _encounterId;
    @D20Field() private byte _size;
    @D20Field() private String _type;
    @D20Field() private String _subType;
    @D20Field() private String _hitDice;
    @D20Field() private String _CR;
    @D20Field() private short _HP;
    @D20Field() private short _HPMax;
    /**
     * Value of _HPMax just before the latest setHPMax call.
     */
    private transient short _hpMaxPrior;
    /**
     * Snapshot of the HP taken by setHP, but only while the creature has no temporary hit points.
     */
    @D20Field() private short _HPRaw;
    private transient short _hpPrior;
    @D20Field() private short _HPTemp;
    @D20Field() private String _alignment;
    @D20Field() private String _experiencePoints;
    /**
     * Legacy speed in feet; accessSpeeds converts it into squares when _speeds is null.
     */
    @Deprecated
    @D20Field() private byte _speed;
    @D20Field() private CreatureSpeeds _speeds;
    @D20Field() private String _speedType;
    @D20Field() private byte _width;
    @D20Field() private byte _height;
    @D20Field() private byte _reach;
    @D20Field() private byte[] _saves;
    @D20Field() private byte[] _savesMod;
    @D20Field() private byte[] _savesBase;
    @D20Field() private byte[] _saveStats;
    @D20Field() private byte[] _abilities;
    @D20Field() private byte[] _abilitiesMods;
    @D20Field() private byte[] _abilitiesBase;
    @D20Field() private byte[] _AC;
    /**
     * One AC block per armor-class type; the full constructor registers _AC here under the type
     * "AC" with index 0, so both start as the same array.
     */
    @D20Field() private Map<ArmorClassType, byte[]> _ACs;
    @D20Field() private ArmorClassType _selectedAC;
    /**
     * Selection by index, used by accessSelectedArmorClassByIndex; it is independent of
     * _selectedAC, which selects by type.
     */
    @D20Field() private int _armorClassIndex;
    @D20Field() private short _maxDexBase;
    @D20Field() private short _maxDexBonus;
    @D20Field() private short _maxDexFeatureBonus;
    @D20Field() private short _initOverride;
    @D20Field() private ArrayList<CreatureAttack> _attacks;
    @D20Field() private int _fastHeal;
    @D20Field() private boolean _regenerates;
    /**
     * Amount held per money type, indexed by money id; getMoney and setMoney grow it with zeros on
     * demand.
     */
    @D20Field() private ArrayList<Integer> _coins;
    private boolean _isStablized;
    @D20Field() private CreatureTemplate_Skills _skills;
    @D20Field() private CreatureTemplate_Feats _feats;
    /**
     * Keyed by GenericTrait.makeKey, so two traits with the same key replace one another.
     */
    @D20Field() private Map<String, GenericTrait> _traits;
    @D20Field() private Map<String, GenericTrait> _customTraits;
    @D20Field() private CreatureTemplate_Items _items;
    @D20Field() private CreatureTemplate_Classes _classes;
    @D20Field() private CreatureTemplate_Abilities _specialAbilities;
    @D20Field() private int _rotation;
    @JsonIgnore
    private CreatureFeatureTriggersManager featureTriggersManager;
    private FeatureBehaviorContainer localBehaviorsContainer;
    private CreaturePoolContainer creaturePoolContainer;

    /**
     * @deprecated Should no longer be used in any form at runtime.
     */
    @JsonIgnore
    @Deprecated
    private List<AppliedFeatureBehavior> stashForEquippedEffects;

    private ArrayList<String> _status;

    @D20Field() private CreatureDamageReduction _damageReduction;
    @D20Field() private CreatureElementalResistance _elementalResistance;
    @D20Field() private CreatureCapability_FreeformCaster _freeformCasting;
    @D20Field() private CreatureCapability_ItemCaster _itemCasting;

    @D20Field() private short _spellResistance;
    /**
     * Three fixed slots followed by one slot per entry of the rules' custom AC list.
     */
    @D20Field() private short[] _customDefense;
    @D20Field() private short imageID;
    @D20Field() private byte _team;
    @D20Field() private String _description;
    @D20Field() private String _notes;

    @D20Field() private String _quickNotes;
    @D20Field() private String _rulesNotes;
    @D20Field() private String _gmNotes;
    @D20Field() private String _gmQuickNotes;

    private String _errorLog;
    private String _abilitiesNotes;
    private String _background;
    private String _gameSystem;

    private String _version;
    /**
     * Null means no override; hasOverrideBAB tests exactly this.
     */
    @D20Field() private Integer _overrideBAB;

    /**
     * Degrees, kept in 0 to 359 by setFacing for the inputs it normalizes.
     */
    @D20Field() private int _facing;
    private boolean _encrypted;

    private CreatureLabel _bottomLabel;

    private CreatureLabel _topLabel;

    @D20Field() private SkillPenalty _skillPenalty;

    @D20Field() private Properties _properties;

    /**
     * Class name to caster-level modifier; created lazily by the methods that read or write it.
     */
    private Map<String, Integer> _spellCasterLevelModifierMap;

    /**
     * Overwrites any earlier value for the class and caps it at 126 (Byte.MAX_VALUE - 1); there is
     * no lower bound. Example: a value of 200 is stored as 126, a value of -5 as -5.
     */
    public void setSpellCasterLevelModifierMapForClass(String className, int value) {
        if(this._spellCasterLevelModifierMap == null)
            this._spellCasterLevelModifierMap = new HashMap<>();

        if(this._spellCasterLevelModifierMap.containsKey(className))
            this._spellCasterLevelModifierMap.remove(className);

        this._spellCasterLevelModifierMap.put(className, Math.min(value, Byte.MAX_VALUE - 1));
    }

    /**
     * Adds to the existing modifier, taken as 0 when the class has no entry, and caps the sum at
     * 126. Example: an existing 3 plus 2 stores 5; an existing 120 plus 10 stores 126.
     */
    public void addToSpellCasterLevelModifierMap(String className, int value) {
        final int mod;
        if(this._spellCasterLevelModifierMap == null)
            this._spellCasterLevelModifierMap = new HashMap<>();
        if(this._spellCasterLevelModifierMap.containsKey(className)) {
            mod = this._spellCasterLevelModifierMap.get(className);
            this._spellCasterLevelModifierMap.remove(className);
        }else {
            mod = 0;
        }

        this._spellCasterLevelModifierMap.put(className, Math.min(mod + value, Byte.MAX_VALUE - 1));
    }

    /**
     * Same as getSpellCasterLevelModifierForClass.
     */
    public int getSpellCasterLevelModiferForClass(String className) {
        return getSpellCasterLevelModifierForClass(className);
    }

    /**
     * Returns 0 without looking anything up when the map has not been created (creating it on the
     * way), when the class name is empty, or when the class has no entry or a null entry;
     * otherwise returns the stored modifier.
     */
    public int getSpellCasterLevelModifierForClass(String className) {

        if(this._spellCasterLevelModifierMap == null){
            this._spellCasterLevelModifierMap = new HashMap<>();
            return 0; // There has been no equipment with effects by default...
        }else if (className.isEmpty()){
            return 0;   // This means we are trying to process a class with a legacy import....
        }else if(!this._spellCasterLevelModifierMap.containsKey(className) || this._spellCasterLevelModifierMap.get(className) == null){
            return 0;   // This means that there hasn't been any equipment infused with modifiers or it's not a spellcasting class
        }
        return this._spellCasterLevelModifierMap.get(className);
    }

    public List<AppliedFeatureBehavior> getStashForEquippedEffects() {
        return this.stashForEquippedEffects;
    }

    /**
     * A null argument is ignored and the current list is kept.
     */
    public void setStashForEquippedEffects(List<AppliedFeatureBehavior> stashForEquippedEffects) {
        if(null != stashForEquippedEffects)
            this.stashForEquippedEffects = stashForEquippedEffects;
    }

    public CreaturePoolContainer getCreaturePoolContainer() {
        return creaturePoolContainer;
    }

    public void setCreaturePoolContainer(CreaturePoolContainer creaturePoolContainer) {
        this.creaturePoolContainer = creaturePoolContainer;
    }

    /**
     * represents the modifiers assigned via the context menu not those from the equipment.
     */
    public CreatureFeatureTriggersManager getFeatureTriggersManager() {
        return featureTriggersManager;
    }

    /**
     * Takes ownership of the manager only when it has none yet, so a manager already owned by
     * another creature keeps that owner. The argument must be non-null, because getOwner is called
     * on it.
     */
    public void setFeatureTriggersManager(CreatureFeatureTriggersManager featureTriggersManager) {
        this.featureTriggersManager = featureTriggersManager;
        if(featureTriggersManager.getOwner() == null){
            featureTriggersManager.setOwner(this);
        }
    }

    /**
     * represents the equipment level objects, their effects and feature triggers basically
     * only the active equipment and it's effects/triggers live here
     */
    public FeatureBehaviorContainer getLocalBehaviorsContainer() {
        return localBehaviorsContainer;
    }

    public void setLocalBehaviorsContainer(FeatureBehaviorContainer localBehaviorsContainer) {
        this.localBehaviorsContainer = localBehaviorsContainer;
    }

    /**
     * The feature behaviors the creature carries; the same container as
     * getLocalBehaviorsContainer.
     */
    public FeatureBehaviorContainer getFeatureBehaviors() {
        // Creates the container lazily, so callers always receive a non-null container, and it is
        // the same object getLocalBehaviorsContainer returns afterwards.
        if (null == localBehaviorsContainer)
            localBehaviorsContainer = new FeatureBehaviorContainer();
        return localBehaviorsContainer;
    }

    /**
     * Every feature of the creature: attacks, feats, skills, special abilities, traits and items,
     * in that order (those kinds that are features; a special ability is the feature of its name,
     * as its menu looks it up).
     */
    public List<Feature> getAllFeatures() {
        // Candidates of every kind are gathered first, and only those that are Feature instances
        // survive the filter below; each special ability is wrapped in a new Feature built from
        // its name.
        List<Object> candidates = new ArrayList<>();
        if (null != _attacks) candidates.addAll(_attacks);
        if (null != _feats && null != _feats.getFeats()) candidates.addAll(Arrays.asList(_feats.getFeats()));
        if (null != _skills && null != _skills.getSkills()) candidates.addAll(Arrays.asList(_skills.getSkills()));
        if (null != _specialAbilities)
            for (SpecialAbility ability : _specialAbilities.getAbilities())
                candidates.add(new Feature(ability.getName()));
        if (null != _traits) candidates.addAll(_traits.values());
        if (null != _items) candidates.addAll(_items.getItems());
        List<Feature> features = new ArrayList<>();
        // Duplicates are dropped by Feature.equals through a linear contains check, so the first
        // occurrence keeps its place in the order.
        for (Object candidate : candidates) {
            if (candidate instanceof Feature && !features.contains(candidate))
                features.add((Feature) candidate);
        }
        return features;
    }

    @Deprecated()
    public ArrayList<String> getStatus() {
        return _status;
    }

    @Deprecated()
    public void setStatus(ArrayList<String> list) {
        _status = list;
    }

    /**
     * A status already present is not added again; the attempt is only logged, so the list never
     * holds the same name twice through this method.
     */
    public void addStatus(String name) {
        if (hasStatus(name)) {
            lg.warn("Ignored attempt to add existing status: " + name);
        } else
            _status.add(name);
    }

    /**
     * Warning: This has unique functionality on the creature template
     *
     * @param name The name of the status
     */
    public void removeCreatureStatus(String name) {
        if (hasStatus(name)) {
            _status.remove(name);
        } else {
            lg.warn("Ignored attempt to delete nonexistent status: " + name);
        }
    }

    /**
     * Returns null when the text is not a valid dice expression, after logging the error, so
     * callers must check for null.
     */
    public Dice.RollResult rollDice(String roll)
    {
        try
        {
            com.calsatro.d20.common.dice.Dice dice = new com.calsatro.d20.common.dice.Dice(roll);
            Dice.RollResult result = dice.roll();
            return result;
        }
        catch(DiceFormatException e)
        {
            CreatureTemplate.lg.error("in correct die statement " + roll, e);
         }
        return null;
    }


    /**
     * Warning: This has unique functionality on the creature template
     */
    public void clearCreatureStatus() {
        _status.clear();
    }

    public boolean hasStatus(String name) {
        return _status.contains(name);
    }

    public Map<String, Integer> getSpellCasterLevelModifierMap() {
        return _spellCasterLevelModifierMap;
    }

    /**
     * A null argument is ignored and the current map kept; otherwise the entries are copied into
     * this template's own map, so later changes to the argument map do not reach it.
     */
    public void setSpellCasterLevelModifierMap(Map<String, Integer> spellCasterLevelModifierMap) {
        if(spellCasterLevelModifierMap == null)
            return;

        if(this._spellCasterLevelModifierMap != null)
            this._spellCasterLevelModifierMap.clear();
        else
            this._spellCasterLevelModifierMap = new HashMap<>();

        this._spellCasterLevelModifierMap.putAll(spellCasterLevelModifierMap);
    }

    /**
     * this returns a list that is built from the creature status list as well as any status
     * that are from equipable traits
     *
     * @return List<String>
     */
    public List<String> accessStatusList(){
        // Own statuses come first, then the unique statuses of the modifiers; a name present in
        // both appears twice. The result is an unmodifiable view of a new list, so it cannot be
        // used to change _status.
        ArrayList<String> sumaryStatuses = new ArrayList<>();
        sumaryStatuses.addAll(_status);
        sumaryStatuses.addAll(creatureTemplateModifiers.getUniqueStatuses());
        return Collections.unmodifiableList(sumaryStatuses);
    }


    public byte getProficiencyBonus(){ return _proficiencyBonus; }
    public void setProficiencyBonus(byte bonus){ _proficiencyBonus = bonus; }
    public boolean getHistorical() { return _historical; }
    public String getCustomSheetURL() { return _customSheetURL; }
    public void setCustomSheetURL(String url){ _customSheetURL = url; }
    public boolean getInspiration(){ return _inspiration; }
    public void setInspiration(boolean inspiration){ _inspiration = inspiration; }
    public byte getDeathSavesSuccess(){ return _deathSavesSuccess; }
    /**
     * Works on the list returned by getStatus in place, then stores it back. A count of 3 or more
     * is clamped to 3, raises a non-positive HP to 0 and marks the creature stabilized. Example:
     * success 2 adds "Modifier +2" but leaves an earlier "Modifier +1" in place; only a reset to 0
     * removes both.
     */
    public void setDeathSavesSuccess(byte success){
        ArrayList<String> status = this.getStatus();

        // A reset to zero removes the bonus modifiers
        if(success == 0) {
            if (status.contains("Modifier +1"))
                status.remove("Modifier +1");

            if (status.contains("Modifier +2"))
                status.remove("Modifier +2");
        }

        // setHP already marks a creature at 0 HP as stabilized; the explicit flag also covers a
        // creature whose HP is above zero, where setHP is not called.
        if(success >= 3) {
            success = 3;
            if(this.getHP() <= 0)
                this.setHP((short) 0);
            _isStablized = true;
        }

        // Modifiers
        if(success == 1 && !status.contains("Modifier +1"))
            status.add("Modifier +1");
        if(success == 2 && !status.contains("Modifier +2"))
            status.add("Modifier +2");

        this.setStatus(status);

        _deathSavesSuccess = success;
    }

    public byte getDeathSavesFailure() {
        return _deathSavesFailure;
    }

    /**
     * Counts of 1 or 2 mark a creature at or below 0 HP as not stabilized and add the matching
     * penalty status; a count of 3 or more is clamped to 3 and adds "Dead". A negative count takes
     * the first branch, clearing stability at non-positive HP, but adds no status.
     */
    public void setDeathSavesFailure(byte failure){
        ArrayList<String> status = this.getStatus();

        if(failure == 0) {
            // A reset to zero removes the penalty modifiers
            if (status.contains("Modifier -1"))
                status.remove("Modifier -1");

            if (status.contains("Modifier -2"))
                status.remove("Modifier -2");
        }

        if (failure < 3 && failure != 0) {
            if(this.getHP() <= 0)
                _isStablized = false;

            if (failure == 1) {
                if (!status.contains("Modifier -1"))
                    status.add("Modifier -1");
            }

            if (failure == 2) {
                if (!status.contains("Modifier -2"))
                    status.add("Modifier -2");
            }
        }

        // Only a strictly negative HP takes the extra 10 damage through hurt, which also passes
        // the damage through the rules; a creature at exactly 0 HP is not hurt.
        if (failure >= 3) {
            failure = 3;
            if(_HP < 0)
                hurt(10);

            if (!status.contains("Dead"))
                status.add("Dead");
        }

        this.setStatus(status);
        _deathSavesFailure = failure;
    }

    /**
     * @return String[] of defense names from the rules, or just "AC" if they are unavailable
     */
    public String[] getDefenses() {
        // Any failure in the rules call, including a result that is not a String array, falls back
        // to the single defense "AC".
        try
        {
            return ( (String[])Rules.getInstance().invokeMethod("Rules.Attack.getDefenses") );
        }
        catch (Exception e){
            return( new String[]{"AC"} );
        }
    }

    /**
     * @return String[] of the custom defense names known to the app
     */
    public String[] getCustomDefenses() {
        return(Rules.getInstance().getAbstractApp().accessCustomDefense());
    }

    /**
     * Gives short[] of custom AC values
     * @return short[]
     */
    public short[] getCustomDefense() {
        // Resizes the array to the current rules before returning it, so its length always matches
        // three plus the number of custom ACs.
        this.refreshCustomDefense();
        return _customDefense;
    }

    /**
     * shoves in the short[] of custom defense to the creature template
     * @deprecated
     * @param defense short[]
     */
    @Deprecated
    public void setCustomDefense(short[] defense) {
        if(null==defense) defense = buildDefaultCustomDefense();
        this._customDefense = defense;
    }

    /**
     * Gives short[] of defaults for special Defenses described in Rules.AC.CUSTOM_AC
     * @return short[]
     */
    private static short[] buildDefaultCustomDefense() {
        try {
            final ArrayList<String> cac = ((ArrayList<String>) Rules.getInstance().getFieldValue("Rules.AC.CUSTOM_AC"));
            final short[] acs = new short[3 + cac.size()]; // three fixed slots plus one per custom AC
            for (int i = 0; i < acs.length; ++i) {
                acs[i] = 0;
            }
            return acs;

        } catch (Exception e) {
            return new short[]{0,0,0};
        }
    }

    /**
     * resize the custom defense prop to match the current AC Map in Rules
     */
    public void refreshCustomDefense(){
        // When the rules lookup fails the list stays empty, so the target length becomes the three
        // fixed slots.
        ArrayList<String> cac = new ArrayList<String>();
        try{ cac = (ArrayList<String>)Rules.getInstance().getFieldValue("Rules.AC.CUSTOM_AC");}catch(Exception e){}

        // Rebuilds the array only when its length differs, keeping the leading values and
        // zero-filling or truncating the rest. Example: five stored values and one custom AC in
        // the rules give a four-slot array holding the first four values.
        if(cac.size() + 3 != _customDefense.length) {
            short[] newcd = new short[cac.size() + 3];
            for (int c = 0; c < newcd.length; ++c) {
                newcd[c] = 0;
            }
            for (int i = 0; i < _customDefense.length; i++) {
                if (newcd.length > i && _customDefense.length > i) newcd[i] = _customDefense[i];
            }
            _customDefense = newcd;
        }
    }

    /**
     * Goes through both setters, so the ±1 and ±2 modifier statuses are removed as well; a "Dead"
     * status added earlier is not removed.
     */
    public void resetDeathSaves(){
        this.setDeathSavesSuccess((byte)0);
        this.setDeathSavesFailure((byte)0);
    }

    public String getAlignment() { return _alignment; }

    public void setAlignment(String Alignment) { this._alignment = Alignment; }

    public String getExperiencePoints() { return _experiencePoints; }

    public void setExperiencePoints(String ExperiencePoints) { this._experiencePoints = ExperiencePoints; }

    public short getSpellResistance() { return _spellResistance; }

    public void setSpellResistance(short SpellResistance) { this._spellResistance = SpellResistance; }

    public String getGameSystem() { return _gameSystem; }

    public void setGameSystem(String gameSystem) {
        this._gameSystem = gameSystem;
    }

    /**
     * returns the amount of money the creature has for the specified ID
     * @param idAbility identifier of the money type
     * @return amount of type
     */
    public int getMoney(byte idAbility){
        if(idAbility >= _coins.size()) {
            for (int i = _coins.size() - 1; i <= idAbility; i++) {
                _coins.add(0);
            }
        }
        return (_coins.get(idAbility));
    }

    /**
     * sets the amount of the given Money type
     *
     * @param idAbility identifier of the money type
     * @param value Money value to be set
     */
    public void setMoney(byte idAbility, int value){
        if(idAbility >= _coins.size()) {
            for (int i = _coins.size() - 1; i <= idAbility; i++) {
                _coins.add(0);
            }
        }
        _coins.set(idAbility, value);
    }

    public short getMaxDexBase() { return _maxDexBase; }

    public void setMaxDexBase(short maxDexBase) { this._maxDexBase = maxDexBase; }

    /**
     * will return the value of the feature bonus on the max dex
     */
    public short getMaxDexFeatureBonus() { return getCreatureTemplateModifiers().getMaxDex(); }

    /**
     * Sets the locally stored feature bonus on the max dex
     */
    public void setMaxDexFeatureBonus(short maxDexFeatureBonus) { this._maxDexFeatureBonus = maxDexFeatureBonus; }

    public short getMaxDexBonus() { return _maxDexBonus; }

    public void setMaxDexBonus(short maxDexBonus) { this._maxDexBonus = maxDexBonus; }

    public short getInitOverride() { return _initOverride; }

    public void setInitOverride(short initOverride) { this._initOverride = initOverride; }

    //fast heal
    public int getFastHeal() { return _fastHeal; }

    public void setFastHeal(int fastHeal) { this._fastHeal = fastHeal; }

    /**
     * Same field as getDamageReduction and setDamageReduction; the short names are aliases.
     */
    public CreatureDamageReduction getDR(){ return(_damageReduction);}
    public void setDR(CreatureDamageReduction dr){ _damageReduction = dr;}

    public CreatureElementalResistance getER(){ return(_elementalResistance);}
    public void setER(CreatureElementalResistance er){ _elementalResistance = er;}

    public CreatureDamageReduction getDamageReduction() { return _damageReduction; }

    public void setDamageReduction(CreatureDamageReduction damageReduction) {
        _damageReduction = damageReduction;
    }

    public CreatureElementalResistance getElementalResistance() {
        return _elementalResistance;
    }

    public void setElementalResistance(CreatureElementalResistance _elementalResistance) {
        this._elementalResistance = _elementalResistance;
    }

    public String getName() {
        return (_name);
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getModuleName() {
        return (_moduleName);
    }

    public void setModuleName(String name) {
        this._moduleName = name;
    }

    public String getEncounterId() {
        return (_encounterId);
    }

    public void setEncounterId(String encounterId) {
        this._encounterId = encounterId;
    }

    public String getType() {
        return (_type);
    }

    public void setType(String type) {
        this._type = type;
    }

    public String getSubType() {
        return (_subType);
    }

    public void setSubType(String subType) {
        this._subType = subType;
    }

    public String getHitDice() {
        return (_hitDice);
    }

    public void setHitDice(String hitDice) {
        this._hitDice = hitDice;
    }

    /**
     * Stores the number as its decimal text, so getCR returns for example "3" after setCR(3).
     */
    public void setCR(int cr) {
        this._CR = String.valueOf(cr);
    }

    public String getCR() {
        return (_CR);
    }

    public void setCR(String cr) {
        this._CR = cr;
    }

    /**
     * The template itself, so code written for a creature in play (which holds a template) also
     * works on a bare template.
     */
    public CreatureTemplate getTemplate() {
        return this;
    }

    public byte getSize() {
        return (_size);
    }

    public void setSize(byte size) {
        this._size = size;
    }

    public int getRotation() {
        return (_rotation);
    }

    public void setRotation(int rotation) {
        this._rotation = rotation;
    }

    public short getHP() {
        return (_HP);
    }

    /**
     * Records the current HP as the prior value and, only while temporary HP is below 1, as the
     * raw HP before replacing it; stability then follows the sign of the new value. Example: HP 10
     * with no temporary HP and setHP(4) gives prior 10, raw 10, HP 4, stabilized.
     */
    public void setHP(short hp) {
        this._hpPrior = this._HP;
        if (this._HPTemp < 1) {
            this._HPRaw = this._HP;
        }
        lg.trace("setHP: " + _HP + " -> " + hp);
        this._HP = hp;
        this._isStablized = this._HP >= 0;
    }

    public short getHPPrior() {
        return (_hpPrior);
    }

    public short getHPMax() {
        return (_HPMax);
    }

    /**
     * The prior maximum is recorded before the check, so a rejected value below 1 still overwrites
     * _hpMaxPrior before the IllegalArgumentException is thrown.
     */
    public void setHPMax(short hpMax) {
        this._hpMaxPrior = this._HPMax;
        if (hpMax < 1) {
            throw new IllegalArgumentException("HP Max must be >= 1.");
        }
        this._HPMax = hpMax;
    }

    public short getHPTemp() {
        return (_HPTemp);
    }

    public void setHPTemp(short hpTemp) {
        lg.trace("setHPTemp: " + _HPTemp + " -> " + hpTemp);
        this._HPTemp = hpTemp;
    }

    public short getHPRaw() {
        return (_HPRaw);
    }

    public void setHPRaw(short hpRaw) {
        this._HPRaw = hpRaw;
    }

    /**
     * Temporary hit points do not stack: the larger of the current and the new amount is kept.
     * Example: with 5 temporary HP, applying 3 leaves 5 and applying 8 gives 8.
     */
    public void applyNewHPTemp(short hpTemp) {
        if (hpTemp > _HPTemp) {
            lg.trace("applyNewHPTemp: " + _HPTemp + " -> " + hpTemp);
            this._HPTemp = hpTemp;
        }
    }

    /**
     * Loads the shared name arrays and the save layout from the rules; if any lookup fails the
     * rest of the block is skipped and the remaining statics keep their earlier values (empty
     * arrays on a first failure), which sizes the instance arrays to zero.
     */
    public CreatureTemplate() {
        try {
            DEFAULTSIZE = (Byte)Rules.getInstance().getFieldValue("Rules.Size.MEDIUM");
            ABILITYNAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
            ACNAMES = (String[]) Rules.getInstance().getFieldValue("Rules.AC.NAMES");
            SAVENAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Save.NAMES");
            // Copies, because the template changes its own save map and the rules' arrays are
            // shared by every template.
            _savesMap = ((byte[]) Rules.getInstance().getFieldValue("Rules.Save.MAP")).clone();
            _savesIds = ((byte[]) Rules.getInstance().getFieldValue("Rules.Save.IDS")).clone();
            MONEYNAMES = (String[])Rules.getInstance().getFieldValue("Rules.Money.NAMES");
        } catch (Exception e) {
        }

        setName("?");

        setModuleName(CreatureTemplate.DEFAULT_MODULE_NAME);

        setType("");
        setSize(CreatureTemplate.DEFAULTSIZE);
        setCR("-");
        // HP is set before its maximum while temporary HP is still 0, so the raw HP snapshot taken
        // by setHP starts at 0.
        setHP((short) 1);
        setHitDice("");
        setHPMax((short) 1);
        setHPTemp((short) 0);

        _abilities = new byte[ABILITYNAMES.length];
        _abilitiesMods = new byte[ABILITYNAMES.length];
        _abilitiesBase = new byte[ABILITYNAMES.length];
        Arrays.fill(_abilities, (byte) 0);
        // New creatures start with a base of 10 in every ability and with computed scores and
        // modifiers of 0 until the rules recompute them.
        Arrays.fill(_abilitiesBase, (byte) 10);
        Arrays.fill(_abilitiesMods, (byte) 0);

        // Save arrays are sized from the save ids just loaded, or from the empty field initializer
        // if the rules lookup failed.
        _saves = new byte[_savesIds.length];
        _savesBase = new byte[_savesIds.length];
        _savesMod = new byte[_savesIds.length];
        Arrays.fill(_saves, (byte) 0);
        Arrays.fill(_savesBase, (byte) 0);
        Arrays.fill(_savesMod, (byte) 0);


        _AC = new byte[ACNAMES.length];
        Arrays.fill(_AC, (byte) 0);

        //Legacy Compatibility
        this._ACs = new HashMap<>();
        this._armorClassIndex = 0;
        this._selectedAC = new ArmorClassType("AC", this._armorClassIndex);
        this._ACs.put(this._selectedAC, this._AC);
        setFace(new Dimension(1, 1));
        setReach((byte) 1);

        // Legacy speed in feet; it becomes the squares-based speed only if _speeds is later null
        // when accessSpeeds runs.
        _speed = 6;

        setImageID((short) 0);
        _description = "";
        _notes = "";
        _errorLog = "";
        _abilitiesNotes = "";
        _background = "";
        _quickNotes = "";
        _rulesNotes = "";
        _gmNotes = "";
        _properties = new Properties();

        _attacks = new ArrayList<CreatureAttack>();
        this._isStablized = true;
        this._skills = new CreatureTemplate_Skills();
        this._feats = new CreatureTemplate_Feats();
        this._items = new CreatureTemplate_Items();
        this._classes = new CreatureTemplate_Classes();
        this._traits = new HashMap<String, GenericTrait>();
        this._customTraits = new HashMap<String, GenericTrait>();
        this._specialAbilities = new CreatureTemplate_Abilities();
        _status = new ArrayList<String>();
        creatureTemplateModifiers =new CreatureTemplateModifiers();

        _damageReduction = null;
        _elementalResistance = new CreatureElementalResistance();

        _fastHeal = 0;
        _regenerates = false;
        _maxDexBase = -1;
        _maxDexBonus = -1;
        _maxDexFeatureBonus = 0;
        _initOverride = NO_INIT_OVERRIDE;
        _coins = new ArrayList<Integer>();
        // One zero entry per money type known to the rules.
        for(int i = 0; i< MONEYNAMES.length; i++){
            _coins.add(0);
        }
        _spellResistance = 0;
        this._freeformCasting = new CreatureCapability_FreeformCaster();
        this._itemCasting = new CreatureCapability_ItemCaster();
        this._customDefense = buildDefaultCustomDefense();

        this._gameSystem = "";
        _version = D20.VERSION;
        //compatibility
        _overrideBAB = null;
        _facing = 0;
        _alignment = "";
        _experiencePoints = "0";
        _encrypted = false;
        _bottomLabel = new CreatureLabel();
        _topLabel = new CreatureLabel();
        _skillPenalty = new SkillPenalty();
        // The speeds object receives this template as its owner, and the initial speed type is
        // taken from it.
        _speeds = new CreatureSpeeds(this);
        _speedType = this._speeds.getDefaultType();
        this.creaturePoolContainer = new CreaturePoolContainer(this);
        this.featureTriggersManager = new CreatureFeatureTriggersManager(this);
        this.localBehaviorsContainer = new FeatureBehaviorContainer();
        this.stashForEquippedEffects = new ArrayList<>();
        this._rotation = 0;
        new HashMap<>();
    }

    /**
     * Sets only the name, image and team; every other field keeps its field initializer, so lists
     * and arrays such as _status, _coins, _traits and _saves are null and must be assigned before
     * the methods that read them are used.
     */
    public CreatureTemplate(String name, short imageID, byte team) {
        _name = name;
        this.imageID = imageID;
        _team = team;
    }

    /**
     * Recomputes the saves through the rules before reading; an id beyond the array returns -127.
     */
    public byte getSave(byte idSave){
        calculateSaves();
        return(idSave < _saves.length ? _saves[idSave] : Byte.MIN_VALUE+1);
    }

    /**
     * Resizing to the rules' save count only helps when the rules define more saves than the array
     * currently holds; otherwise an index past the end still fails.
     */
    public void setSave(byte idSave, byte value){
        if(idSave > _saves.length-1 ){
            this.resizeSaves();
        }
        _saves[idSave] = value;
    }

    @Deprecated
    public void setMoney(byte[] money){

    }

    @Deprecated
    public byte[] getMoney(){
        return(null);
    }

    /**
     * Gives all the money values in a single int[] starting from integer 0
     * @deprecated
     * @return int[] of the amount for each money type
     *
     */
    @Deprecated
    public int[] getCoins() {

        // Returns a copy, so changes to the returned array do not reach the stored amounts.
        int[] retv = new int[_coins.size()];

        for(int i = 0; i< retv.length; i++){
            retv[i] = _coins.get(i);
        }

        return (retv);

    }

    /**
     * mimic all of the currency
     * @deprecated
     * @param money currency to shove in
     */
    @Deprecated
    public void setCoins(int[] money) {
        // Copies only over slots that already exist: extra entries in the argument are dropped and
        // missing ones leave the stored amounts unchanged. A null argument changes nothing.
        if(money == null) return;
        if(_coins == null) _coins = new ArrayList<Integer>();
        for(int i = 0; i < money.length; i++){
            if(i < _coins.size())
                _coins.set(i, money[i]);
        }
    }

    public String[] getAbilitiesNames() {
        // Retries the rules lookup while the shared array is still empty, for example after a
        // constructor whose lookup failed.
        if (ABILITYNAMES.length == 0) {
            try {
                ABILITYNAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
            } catch (Exception e) {
            }
        }
        return (ABILITYNAMES);
    }

    public void setAbilitiesNames(String[] names) {
        // Writes into the static array shared by every template and never changes its length. A
        // longer argument has only its first entries copied, an argument of equal length is copied
        // whole, and a shorter argument changes nothing.
        if(names.length > ABILITYNAMES.length) {
            //update abilities
            if (ABILITYNAMES.length <= names.length) //Don't overrun the array
                System.arraycopy(names, 0, ABILITYNAMES, 0, ABILITYNAMES.length);
        }else{
            if (ABILITYNAMES.length <= names.length) //Don't overrun the array
                System.arraycopy(names, 0, ABILITYNAMES, 0, names.length);
        }
    }

    public byte[] getAbilities() {
        return (_abilities);
    }

    @Deprecated
    public void setAbilities(byte[] abilities) {
        _abilities = abilities;
    }

    public byte[] getAbilitiesBase() {
        return (_abilitiesBase);
    }

    @Deprecated
    public void setAbilitiesBase(byte[] abilitiesBase) {
        this._abilitiesBase = abilitiesBase;
    }

    @Deprecated
    public byte[] getAbilitiesMods() {
        return (_abilitiesMods);
    }

    @Deprecated
    public void setAbilitiesMods(byte[] abilitiesMods) {
        this._abilitiesMods = abilitiesMods;
    }

    public byte[] getSavesBase() {
        this.resizeSaves();
        return (_savesBase);
    }

    /**
     * The argument is padded with zeros or truncated to the current save count, and each value is
     * stored without recalculating the saves. Example: two values with three saves set the third
     * base to 0.
     */
    public void setSavesBase(byte[] base) {
        this.resizeSaves();
        byte[] b = Arrays.copyOf(base, _savesBase.length);
        for (byte i = 0; i < b.length; i++) {
            this.setSaveBase(i,b[i],false);
        }
    }

    public byte[] getSavesMod() {
        this.resizeSaves();
        return (_savesMod);
    }

    /**
     * The resize applies to the old arrays; the array passed in then replaces the stored one
     * as-is, whatever its length. The same holds for setSavesMap, setSavesIds and setSaves.
     */
    public void setSavesMod(byte[] mods) {
        this.resizeSaves();
        this._savesMod = mods;
    }

    public byte[] getSaves(boolean calculate) {
        try {
            // The "useSavesAsAC" preference forces a recalculation even when the caller asked for
            // none; a missing app or preference is ignored.
            if (Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("useSavesAsAC")) {
                calculate = true;
            }
        }
        catch(Exception e){
        }
        if(calculate){ this.calculateSaves(); }
        return(this.getSaves());
    }

    public byte[] getSaves() {
        try {
            if (Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("useSavesAsAC")) {
                this.calculateSaves();
            }
        }
        catch(Exception e){
        }
        return (_saves);
    }

    public void setSavesMap(byte[] savesMap) {
        this.resizeSaves();
        this._savesMap = savesMap;
    }

    public void setSavesIds(byte[] savesIds) {
        this.resizeSaves();
        this._savesIds = savesIds;
    }

    public byte[] getSavesMap() {
        return (_savesMap);
    }

    public byte[] getSavesIds() { return (_savesIds); }

    public void setSaves(byte[] saves) {
        this.resizeSaves();
        this._saves = saves;
    }

    /**
     * Passes slots 0 to 5 of the default AC block to the rules in a fixed order with zeros in the
     * other positions; a shorter block or any rules failure is caught and yields an empty string.
     */
    public String getTotalAC() {
        String totalAC = "";
        try {
            totalAC = ((String)Rules.getInstance().invokeMethod("Rules.AC.totalArmorClass", _AC[0], _AC[1], _AC[2], _AC[3], _AC[4], 0, _AC[5], 0, 0, 0));
        } catch (Exception e) {}
        return (totalAC);
    }

    public byte[] getAC() {
        return (_AC);
    }

    /**
     * Stores a copy of the argument; the "AC" entry in _ACs still references the earlier array.
     */
    public void setAC(byte[] acblock) {
        this._AC = Arrays.copyOf(acblock, acblock.length);
    }

    public String getDescription() {
        return (_description);
    }

    public void setDescription(String description) {
        this._description = description;
    }

    /**
     * Each appended entry starts with a newline, so the first one added to an empty description
     * begins with a blank line.
     */
    public void addToDescription(String newLine) {
        this._description += ("\n" + newLine);
    }

    public String getNotes() {
        return (_notes);
    }

    public void setNotes(String notes) {
        this._notes = notes;
    }

    public Properties getProperties() {
        if(this._properties == null){this._properties = new Properties();}
        return(this._properties);
    }

    public void setProperties(Properties properties){
        this._properties = properties;
    }

    public void setProperty(String key, String value){
        this.addProperty(key,value);
    }

    public void addProperty(String key, String value){
        if(this._properties == null){this._properties = new Properties();}
        this._properties.setProperty(key,value);
    }

    /**
     * A missing key, or a template whose properties were never created, yields an empty string
     * instead of null.
     */
    public String getProperty(String key){
        if(this._properties == null){this._properties = new Properties(); return("");}
        return(this._properties.getProperty(key,""));
    }

    public String getGMNotes() {
        return (_gmNotes);
    }

    public void setGMNotes(String gmNotes) {
        this._gmNotes = gmNotes;
    }

    public void addToNotes(String newLine) {
        this._notes += ("\n" + newLine);
    }

    public void addToErrorLog(String newLine) {
        this._errorLog += ("\n" + newLine);
    }

    public void addToErrorLog(Exception e) {
        addToErrorLog(ObjectLibrary.buildCollapsedExceptionMessage(e));
    }

    public void addToErrorLog(String message, Exception e) {
        addToErrorLog(new Exception(message, e));
    }

    public void addToBackground(String newLine) {
        this._background += ("\n" + newLine);
    }

    public void addToAbilitiesNotesLog(String newLine) {
        this._abilitiesNotes += ("\n" + newLine);
    }

    /**
     * Meant to be called once, after all importer entries are added: it appends each non-empty log
     * to the notes under its heading and then sets the three logs to null, so later appends or a
     * second call would work on null.
     */
    public void buildFullNotes() { //Take all logs and combine with notes for final creature description
        if (this._background.length() > 0) {
            this._notes += ("\n\nBackground:" + this._background);
        }

        if (this._abilitiesNotes.length() > 0) {
            this._notes += ("\n\nSpecial Abilities:" + this._abilitiesNotes);
        }

        if (this._errorLog.length() > 0) {
            this._notes += ("\n\nImporter Error Log:" + this._errorLog);
        }

        _background = null;
        _abilitiesNotes = null;
        _errorLog = null;
    }

    public String getAbilityName(byte idAbility) {
        return (getAbilitiesNames()[idAbility]);
    }

    public byte getAbilityScoreBase(byte idAbility) {
        return (_abilitiesBase[idAbility]);
    }

    public void setAbilityScoreBase(byte idAbility, byte value, boolean refresh) {
        _abilitiesBase[idAbility] = value;
        if (refresh) {
            this.refreshAbilityScore(idAbility);
        }
    }

    public byte getAbilityScore(byte idAbility) {
        return getAbilityScore(idAbility, true);
    }

    /**
     * With refresh the rules recompute the score first and may write into _abilities; an id beyond
     * the array returns 10 instead of failing.
     */
    public byte getAbilityScore(byte idAbility, boolean refresh) {
        if (refresh) {
            this.refreshAbilityScore(idAbility);
        }
        if (idAbility < _abilities.length) {
            return (_abilities[idAbility]);
        }
        return (10);
    }

    public void setAbilityScore(byte idAbility, byte value) {
        _abilities[idAbility] = value;
    }

    /**
     * Refreshes the score first, then returns the local modifier plus the one from equipped
     * effects, narrowed to byte. Example: a local 2 and an effect bonus of 1 give 3. Both sentinel
     * ids return 0.
     */
    public byte getAbilityScoreMods(byte idAbility) {
        refreshAbilityScore(idAbility);
        if (idAbility == NO_ABILITY || idAbility == Byte.MAX_VALUE) {
            return (0);
        }
        int sum = (this._abilitiesMods[idAbility] + this.creatureTemplateModifiers.getAbilityScoreMods()[idAbility]);

        return ((byte) sum);
    }

    public void setAbilityScoreMods(byte idAbility, byte value) {
        if (idAbility == NO_ABILITY || idAbility == Byte.MAX_VALUE) {
            return;
        }
        this._abilitiesMods[idAbility] = value;
    }

    /**
     * Both branches end with the local modifier increased by the value, so repeated calls
     * accumulate. Example: a stored 2 and a value of 3 give 5.
     */
    public void applyAbilityScoreMods(byte idAbility, byte value) {
        if(idAbility == NO_ABILITY || idAbility == Byte.MAX_VALUE) return;
        if(this._abilitiesMods[idAbility] == 0)
            this._abilitiesMods[idAbility] = value;
        else
            this._abilitiesMods[idAbility]+=value;
    }

    /**
     * The argument is a score, not an ability id; the rules turn it into a modifier, and a
     * sentinel value or any rules failure returns 0.
     */
    public int getMod(byte score) {
        if (score == NO_ABILITY || score == Byte.MAX_VALUE) {
            return (0);
        }
        try {
            int mod = ((Integer) Rules.getInstance().invokeMethod("Rules.Ability.getMod", score));
            return (mod);
        } catch (Exception e) {}
        return (0);
    }

    /**
     * Returns 0 for sentinel ids and for ids past the ability array; otherwise refreshes the score
     * and converts it through getMod.
     */
    public int accessAbilityScoreMod(byte idAbility) {
        if (idAbility == NO_ABILITY || idAbility == Byte.MAX_VALUE) {
            return (0);
        }
        if(idAbility>=this._abilities.length) return(0);
        byte score = this.getAbilityScore(idAbility, true);
        return (getMod(score));
    }

    public void refreshAbilityScore(byte id) {
        // Ids outside the rules' ability names are ignored, so no rules call is made for them.
        if (id == NO_ABILITY || id == Byte.MAX_VALUE || id >= getAbilitiesNames().length) {
            return;
        }
        try {
            Rules.getInstance().invokeMethod("Rules.CreatureClass.calculateAbilityScore", this, id);
        } catch (Exception e) {
            lg.warn("Something went wrong in refreshAbility for ID " + id);
            e.printStackTrace();
        }
        _calculating = false;
    }

    /**
     * Trims or zero-pads all three ability arrays to the rules' ability count when the base array
     * length differs, then has the rules recompute every score. Example: seven stored abilities
     * and six rule ids keep the first six values. Failures are logged and _calculating is cleared
     * either way.
     */
    public void refreshAbilityScores() {
        try {
            byte[] ids = (byte[]) Rules.getInstance().getFieldValue("Rules.Ability.IDS");
            if(this.getAbilitiesBase().length != ids.length){
                byte[] abilities = Arrays.copyOfRange(this.getAbilities(),0,ids.length);
                byte[] baseAbilities = Arrays.copyOfRange(this.getAbilitiesBase(),0,ids.length);
                byte[] modsAbilities = Arrays.copyOfRange(this.getAbilitiesMods(),0,ids.length);

                this.setAbilitiesBase(baseAbilities);
                this.setAbilitiesMods(modsAbilities);
                this.setAbilities(abilities);
            }
            Rules.getInstance().invokeMethod("Rules.CreatureClass.calculateAbilityScores", this);
        } catch (Exception e) {
            lg.warn("Something went wrong in refreshAbilityScores");
            e.printStackTrace();
        }
        _calculating = false;
    }

    /**
     * Reloads the save names, keeping the previous ones if that fails, and truncates or zero-pads
     * all five save arrays to their count, keeping the leading values. Example: growing from three
     * saves to four gives the new save base 0, modifier 0 and ability id 0.
     */
    public void resizeSaves(){
        try {
            SAVENAMES = (String[]) Rules.getInstance().getFieldValue("Rules.Save.NAMES");
        } catch (Exception e) {
        }
        int origLength = _savesMap.length;

        byte[] newSavesMap = Arrays.copyOf(this._savesMap, SAVENAMES.length);
        byte[] newSavesIds = Arrays.copyOf(this._savesIds, SAVENAMES.length);
        byte[] newSaves = Arrays.copyOf(this._saves, SAVENAMES.length);
        byte[] newSavesBase = Arrays.copyOf(this._savesBase, SAVENAMES.length);
        byte[] newSavesMod = Arrays.copyOf(this._savesMod, SAVENAMES.length);
        _savesMap = new byte[SAVENAMES.length];
        _savesIds = new byte[SAVENAMES.length];
        _saves = new byte[SAVENAMES.length];
        _savesBase = new byte[SAVENAMES.length];
        _savesMod = new byte[SAVENAMES.length];

        this._savesMap = Arrays.copyOf(newSavesMap, SAVENAMES.length);
        this._savesIds = Arrays.copyOf(newSavesIds, SAVENAMES.length);
        this._saves = Arrays.copyOf(newSaves, SAVENAMES.length);
        this._savesBase = Arrays.copyOf(newSavesBase, SAVENAMES.length);
        this._savesMod = Arrays.copyOf(newSavesMod, SAVENAMES.length);
    }

    /**
     * Resizes the save arrays only when the rules' save id count differs from the base array
     * length, then has the rules compute the saves; any failure is logged at debug level and
     * _calculating is cleared in every case.
     */
    public void calculateSaves() {
        try {
            byte[] ids = (byte[]) Rules.getInstance().getFieldValue("Rules.Save.IDS");
            if(ids.length != this._savesBase.length) this.resizeSaves();
            Rules.getInstance().invokeMethod("Rules.CreatureClass.calculateSaves", this);
        } catch (Exception e) {
            lg.debug("Something went wrong while calculating saves");
        }
        this.isCalculating(false);
    }

    public boolean isCalculating() {
        return getCalculating();
    }

    public void isCalculating(boolean v) {
        setCalculating(v);
    }

    public boolean getCalculating() {
        return (_calculating);
    }

    public void setCalculating(boolean calculating) {
        this._calculating = calculating;
    }

    public boolean isHistorical() { return getHistorical(); }
    public void setHistorical(boolean historical) { this._historical = historical; }
    public void isHistorical(boolean h) {this.setHistorical(h);}

    public byte[] getSavesAbilities(){ return(this._savesMap); }
    /**
     * Resizes when the map or id array differs in length from the argument, then copies the
     * argument over the start of the map; an argument longer than the rules' save count does not
     * fit and makes the copy throw.
     */
    public void setSavesAbilities(byte[] saveids, boolean calculate){
        if(_savesMap.length != saveids.length || _savesIds.length != saveids.length) {
            this.resizeSaves();
        }
        System.arraycopy(saveids, 0, _savesMap, 0, saveids.length);
        if(calculate) this.calculateSaves();
    }
    public byte getSaveAbility(byte idSave){
        if(_savesMap.length <= idSave || _savesIds.length <= idSave){ this.resizeSaves(); }
        return(_savesMap[idSave]);
    }

    /**
     * Returns early when the ability is unchanged, so no recalculation runs; there is no resize,
     * so the id must already be within the map.
     */
    public void setSaveAbility(byte idSave, byte idStat, boolean calculate){
        if(_savesMap[idSave] == idStat) return;
        _savesMap[idSave] = idStat;
        if (calculate) { this.calculateSaves(); }
    }
    public byte getSaveBase(byte idSave){
        if(idSave > _savesBase.length-1){
            this.resizeSaves();
        }
        return(_savesBase[idSave]);
    }
    public void setSaveBase(byte idSave, byte value, boolean calculate){
        if(idSave > _savesBase.length-1){
            this.resizeSaves();
        }
        _savesBase[idSave] = value;
	    if (calculate) { this.calculateSaves(); }
    }
    /**
     * Adds the effect modifier for the same save, narrowed to byte; the modifiers object must hold
     * at least as many save entries as the id requires.
     */
    public byte getSaveMod(byte idSave){
        if(idSave > _savesMod.length-1){
            this.resizeSaves();
        }
        int sum = (this._savesMod[idSave] + this.creatureTemplateModifiers.getSaveMods()[idSave]);
        return ((byte) sum);
    }
    public void setSaveMod(byte idSave, byte value, boolean calculate){
        if(idSave > _savesMod.length-1){
            this.resizeSaves();
        }
        _savesMod[idSave] = value;
	    if (calculate) { this.calculateSaves(); }
    }


    // SPEED
    /**
     * returns the speeds for the template
     * @deprecated
     * @return CreatureSpeeds containing the creatures speed
     */
    @Deprecated
    public CreatureSpeeds getSpeeds() { return( this._speeds ); }

    /**
     * Sets the speeds for the creature
     * @deprecated
     * @param speeds CreatureSpeeds containing the creatures speed
     */
    @Deprecated
    public void setSpeeds(CreatureSpeeds speeds) {this._speeds = speeds; }

    /**
     * A null speeds object is rebuilt from the legacy feet value converted to squares; an existing
     * one without an owner is given this template as owner. Either way the result is non-null.
     */
    public CreatureSpeeds accessSpeeds(){
        if(null == this._speeds) {
            this._speeds = new CreatureSpeeds(this); // Ensure Not Null
            // Convert Legacy Speed
            CreatureTemplate.lg.info("Converting legacy speed from feet to squares: " + this._speed);
            this._speeds.assignLegacySpeed(CreatureSpeeds.feetToSquares(this._speed));
        }else if (this._speeds.getOwner() == null){
            this._speeds.setOwner(this);
        }
        return( this._speeds );
    }

    /**
     * The first call takes the default type, later calls the current type of the speeds object; it
     * reads _speeds directly, so that field must be non-null here.
     */
    public String getSpeedType() {
        if(null == this._speedType) {
            this._speedType = this._speeds.getDefaultType();
        } else {
            this._speedType = this._speeds.getCurrentSpeedType();
        }
        return( this._speedType);
    }

    /**
     * setter for the current speedType. Accessors can handle null returns.
     */
    public void setSpeedType(String type) { this._speeds.assignCurrentSpeedType(type); }

    /**
     * A null or empty CR reads as "1"; any other text, including the constructor's "-", is
     * returned unchanged.
     */
    public String accessCR(){ return( (( ! (null == this._CR || this._CR.isEmpty()) ) ? this._CR : "1") ); }


    /**
     *
     * @deprecated
     * @return legacy speed in feet
     */
    @Deprecated
    public byte getSpeed(){ return( this._speed ); }

    @Deprecated
    public void setSpeed(byte speed){ this._speed = speed; }

    // SPEED END

    // AC

    public byte accessACWithMod(byte idAC){ return((byte) ((this._AC[idAC] + this.creatureTemplateModifiers.getACMods()[idAC])) ); }

    public byte accessAC(int idAC) { return((this._AC[idAC]) ); }

    public void assignAC(byte idAC, byte value) { this._AC[idAC] = value; }

    public int accessSelectedArmorClassIndex(){
        return( this._armorClassIndex );
    }

    public void setSelectedArmorClassIndex(int idx){ this._armorClassIndex = idx; }

    public ArmorClassType accessSelectedArmorClassType(){
        return( this._selectedAC );
    }

    /**
     * sets the current AC to the ArmorClassType if it is known
     */
    public void setSelectedArmorClass(ArmorClassType type ){
        // Types not present in the map are ignored and the current selection kept.
        if(this._ACs.containsKey(type)){
            this._selectedAC = type;
        }
    }

    /**
     * Returns the first block whose type index matches, in HashMap iteration order; with no match
     * it returns a new zero block sized like _AC that is not stored in the map.
     */
    public byte[] accessSelectedArmorClassByIndex() {
        for(Map.Entry<ArmorClassType, byte[]> entry : this._ACs.entrySet()){
            if(entry.getKey().getIndex() == this._armorClassIndex){
                return(entry.getValue());
            }
        }
        return(new byte[this._AC.length]);
    }

    public byte[] accessSelectedArmorClass() {

	    // Returns null when the selected type has no block in the map.
	    return( this._ACs.get(this._selectedAC) );
    }

    /**
     * should set the AC Prop through legacy compatibility
     */
    public void assignACS(HashMap<ArmorClassType, byte[]> acs) { this._ACs = acs; }

    /**
     * Store and retrieve using accessors please; access the entire map for
     * fault tolerance and backward compatibility.
     *
     * @return Map<ArmorClassType,byte[]>
     */
    public Map<ArmorClassType, byte[]> accessACS() { return( this._ACs ); }

    /**
     * returns the AC byte array block for the given type.
     *
     * @param type  unique name of the AC Array brick
     * @param fresh Construct a fresh one if none exists
     * @return byte[]
     */
    public byte[] accessACByType(ArmorClassType type, boolean fresh) {
        // A raw HashMap is created when the map is missing, for example on a template built by the
        // short constructor.
        if( null == this._ACs) { this._ACs = new HashMap(); }
        for(Map.Entry<ArmorClassType, byte[]> entry : this._ACs.entrySet()){
            // The first key that compares equal to type is returned before the exact lookup
            // runs. When several keys qualify, HashMap iteration order decides which one wins.
            if(entry.getKey().compareTo(type) == 0){
                CreatureTemplate.lg.debug("Found Match! "+entry.getKey().getName());
                return(entry.getValue());
            }
        }
        if( this._ACs.containsKey(type) ) {
            return this._ACs.get(type);
        } else if ( fresh ) {
            // The fresh block is not stored; the caller must pass it to setACByType to keep it.
            return new byte[this._AC.length];
        }
        return  null;
    }

    /**
     * Sets the array back to the Type key
     */
    public void setACByType(ArmorClassType type, byte[] acblock) {
        // The block is stored as given, not copied, so later changes to the caller's array show
        // through.
        if( null == this._ACs) { this._ACs =  new HashMap(); }
        if(this._ACs.containsKey(type)) {
            this._ACs.replace(type, acblock);
        }else
            this._ACs.put(type, acblock);
    }

    // END AC
    public boolean hasCreatureTemplateModifiers() {
        // Only the ability-score modifiers are checked; save and AC modifiers from effects do not
        // make this return true.
        byte[] m = creatureTemplateModifiers.getAbilityScoreMods();
        boolean retv = false;
        for(int i = 0; i<m.length; i++){
            if(m[i] != 0) retv = true;
        }
        return(retv);
    }

    /**
     * Replaces the modifiers with an empty set, zeroes the stored max-dex feature bonus and
     * unequips every trait and item.
     */
    public void clearCreatureTemplateModifiers(){
        creatureTemplateModifiers = new CreatureTemplateModifiers();
        _maxDexFeatureBonus = 0;

        for(GenericTrait trait : this._traits.values()){
            trait.setEquipped(false);
        }

        for(ItemTemplate item : this._items.accessItems()){
            item.setEquipped(false);
        }
    }

    public CreatureTemplateModifiers getCreatureTemplateModifiers() {
        return creatureTemplateModifiers;
    }

    public void setCreatureTemplateModifiers(CreatureTemplateModifiers creatureTemplateModifiers) {
        this.creatureTemplateModifiers = creatureTemplateModifiers;
    }

    public Dimension getFace() {
        return new Dimension(_width, _height);
    }

    /**
     * SPECIAL
     * @return scaled face from map grid
     */
    public Dimension getScaledFace(){
        // Multiplies the footprint by the map view's grid scale, so it needs an app with a map
        // view. Example: a 2 by 1 face on a scale of 50 gives 100 by 50.
        int m = Rules.getInstance().getAbstractApp().accessMapView().getGridScale();
        return new Dimension(_width*m, _height*m);
    }

    /**
     * Width and height are narrowed to byte.
     */
    public void setFace(Dimension face) {
        _width = (byte) face.width;
        _height = (byte) face.height;
    }

    public void setFace(byte w, byte h) {
        setFace(new Dimension(w, h));
    }

    public byte getWidth() {
        return (_width);
    }

    public byte getHeight() {
        return (_height);
    }

    public byte getReach() {
        return (_reach);
    }

    public void setReach(byte reach) {
        this._reach = reach;
    }

    public CreatureTemplate_Skills getSkills() {
        return (_skills);
    }

    public ArrayList<GenericSkill> getSkillsList() {
        // Returns a new list, so adding or removing entries does not change the stored skills.
        return (new ArrayList(Arrays.asList(_skills.getSkills())));
    }

    public void setSkills(CreatureTemplate_Skills skills) {
        this._skills = skills;
    }

    /**
     * Rebuilds the feat list from the current traits on every call and stores it, replacing any
     * feats set before; order follows HashMap iteration. Names are compared case-insensitively:
     * the two evasion traits become evasion feats, "Improved Initiative" becomes a +4 initiative
     * feat only when its pools are non-null and empty and is left out otherwise, and every other
     * trait becomes a generic feat.
     */
    public CreatureTemplate_Feats getFeats() {
        ArrayList<GenericFeat> feats = new ArrayList<>();

        for(GenericTrait gc: this._traits.values()){
            String trait = gc.getName();
            if(trait.equalsIgnoreCase("Evasion") || trait.equalsIgnoreCase("Improved Evasion")){
                feats.add(new Feat_Evasion(trait));
            }
            else if(trait.equalsIgnoreCase("Improved Initiative")){
                if(gc != null){
                    if(gc.getPools() != null)
                        if(gc.getPools().isEmpty())
                            feats.add(new Feat_InitModifier(trait,(short)4));
                }

            }else{
                feats.add(new GenericFeat(trait));
            }
        }
        GenericFeat[] f = new GenericFeat[feats.size()];
        f = feats.toArray(f);
        this._feats.setFeats(f);
        return (_feats);
    }

    public ArrayList<GenericFeat> getFeatsList() {
        // Reads the stored feats without rebuilding them from the traits, unlike getFeats.
        return (new ArrayList(Arrays.asList(_feats.getFeats())));
    }

    public void setFeats(CreatureTemplate_Feats feats) {
        this._feats = feats;
    }

    public CreatureTemplate_Items getItems() {
        return (_items);
    }

    public ArrayList<ItemTemplate> getItemsList() {
        return (_items.accessItems());
    }

    public void setItems(CreatureTemplate_Items items) {
        this._items = items;
    }

    public CreatureTemplate_Classes getClasses() {
        return (_classes);
    }

    public void setClasses(CreatureTemplate_Classes classes) {
        this._classes = classes;
    }

    public void clearTraits() {
        this._traits.clear();
    }

    /**
     * Sum of all class levels. Example: a fighter at level 3 and a wizard at level 2 give 5.
     */
    public int getLevel() {
        CreatureTemplate_Classes classes = this.getClasses();
        int level = 0;
        for (GenericCreatureClass c : classes.accessClasses()) {
            level += c.getLevel();
        }

        return(level);
    }

    /**
     * The sum of all levels for all classes, adding each class's spellcaster level mod
     * @return level along with all spellcaster level modifiers added
     */
    public int getLevelWithMods() {
        CreatureTemplate_Classes classes = this.getClasses();
        int level = 0;
        for (GenericCreatureClass c : classes.accessClasses()) {
            level += c.getSpellCastingCasterLevelMod();
            level += c.getLevel();
        }

        return(level);
    }

    /**
     * Adds each custom trait from the rules whose name is not yet present (case-insensitive),
     * storing the rules' own objects rather than copies, then empties the separate custom trait
     * map.
     */
    public void initCustomTraits() {
        ArrayList<GenericTrait> traits = new ArrayList<GenericTrait>();
        try {
            traits.addAll((ArrayList<GenericTrait>) Rules.getInstance().getFieldValue("Rules.CustomTraits.CUSTOM_TRAITS"));
        } catch (Exception e) {}
        for (GenericTrait trait : traits) {
            GenericTrait t = this.getTraitByName(trait.getName());
            if (t == null) {
                this._traits.put(GenericTrait.makeKey(trait), trait);
            }
        }
        if (this._customTraits.size() > 0) {
            this._customTraits.clear();
        }
    }

    /**
     * Without an app, as on a server, the traits are left unchanged; otherwise they are replaced
     * by the result of getAllAvailTraits.
     */
    public void refreshTraits() {
        AbstractApp app = Rules.getInstance().getAbstractApp();
        if ( null != app) { //Contextual null check when server side
            resetKnownTraits(app);
        }
    }

    /**
     * Removes all traits granted by the given class template.
     *
     * @param template class template whose traits are removed
     */
    public void removeTraitsForClass(CreatureClassTemplate template) {
        // Removes by key, so a trait with the same key is removed even if it was added from
        // somewhere else.
        this._traits.keySet().removeAll(template.accessTraits().keySet());
    }

    public Map<String, GenericTrait> getTraits() {
        return (_traits);
    }

    public ArrayList<GenericTrait> getTraitsList() {
        return (new ArrayList(_traits.values()));
    }
    public ArrayList<String> getTraitNamesArray(){
        ArrayList<String> names = new ArrayList<String>();
        for(Map.Entry<String, GenericTrait> entry :this._traits.entrySet()) {
            if(entry.getValue() != null)
                names.add(entry.getValue().getName());
        }
        return(names);
    }

    public ArrayList<Integer> getTraitLevelsArray(){
        ArrayList<Integer> levels = new ArrayList<Integer>();
        for(Map.Entry<String, GenericTrait> entry :this._traits.entrySet()) {
            if(entry.getValue() != null)
                levels.add(entry.getValue().getLevel());
        }
        return(levels);
    }

    public Map<String, GenericTrait> getCustomTraits() {
        return (_customTraits);
    }

    public ArrayList<GenericTrait> getCustomTraitsList() {
        return (new ArrayList(this._customTraits.values()));
    }

    /**
     * Merges into the existing map instead of replacing it; keys already present are overwritten.
     */
    public void setTraits(Map<String, GenericTrait> traits) {
        this._traits.putAll(traits);
    }

    /**
     * Returns the first case-insensitive name match in HashMap iteration order, or null.
     */
    public GenericTrait getTraitByName(String name) {
        for (GenericTrait t : this._traits.values()) {
            if (t.getName().equalsIgnoreCase(name)) {
                return (t);
            }
        }
        return (null);
    }

    public ItemTemplate getItemByName(String name){
        for(ItemTemplate i : this._items.accessItems()){
            if(i.getName().equalsIgnoreCase(name))
                return(i);
        }
        return(null);
    }

    /**
     * Searches only the enabled triggers of the "Trait" kind and casts the match to GenericTrait.
     */
    public GenericTrait getTraitFromLibrary(String name) {
        final List<FeatureTrigger> all = Rules.getInstance().getAbstractApp().accessFeatureTriggerLibrary().getEnabledFeatureTriggers("Trait");
        for (final FeatureTrigger t : all) {
            if (t.getName().equalsIgnoreCase(name)) {
                return (GenericTrait) t;
            }
        }
        return (null);
    }

    /**
     * A library trait is stored by reference, so it is the library's object; an unknown name
     * becomes a new trait on the "Custom" tab whose source is the name. Either way an existing
     * entry with the same key is replaced and the result is true.
     */
    public boolean addTraitByName(String name) {
        GenericTrait trait = this.getTraitFromLibrary(name);
        if (trait != null) {
            this._traits.put(GenericTrait.makeKey(trait), trait);
            return (true);
        } else {
            trait = new GenericTrait();
            trait.setName(name);
            trait.setSource(name);
            trait.setTab("Custom");
            this._traits.put(GenericTrait.makeKey(trait), trait);
            return (true);
        }
    }

    /**
     * The key is rebuilt from the trait found by name, so removal works whatever key it was
     * originally stored under.
     */
    public boolean removeTraitByName(String name) {
        GenericTrait trait = this.getTraitByName(name);
        if (trait != null) {
            this._traits.remove(GenericTrait.makeKey(trait));
            return (true);
        } else {
            return (false);
        }
    }

    public GenericTrait getCustomTraitByName(String name) {
        for (GenericTrait t : this._customTraits.values()) {
            if (t.getName().equalsIgnoreCase(name)) {
                return (t);
            }
        }
        return (null);
    }

    /**
     * A trait is included when its level is at most the level of any one class, not of the class
     * that grants it. Example: a level-5 trait with classes at levels 3 and 6 is included. With no
     * classes the result is empty.
     */
    public Map<String, GenericTrait> getTraitsByLevel() {
        Map<String, GenericTrait> retv = new HashMap();
        CreatureTemplate_Classes classes = this.getClasses();
        for (GenericCreatureClass c : classes.accessClasses()) {
            for (GenericTrait t : this._traits.values()) {
                String mapkey = GenericTrait.makeKey(t);
                if (t.getLevel() <= c.getLevel()) {
                    retv.put(mapkey, t);
                }
            }
        }
        return (retv);
    }

    public Map<String, GenericTrait> resetKnownTraits(AbstractApp app) {
        Map<String, GenericTrait> traitMap = getAllAvailTraits(app);

        this._traits = traitMap;

        return traitMap;
    }

    /**
     * Builds and returns a new map without assigning it to the template. Each class trait is
     * replaced by a deep clone of the library's most prioritized matching trigger, stored under
     * the clone's key, or kept as is when the library has none; both overwrite current entries
     * with the same key.
     */
    public Map<String, GenericTrait> resetClassTraits(AbstractApp app) {
        Map<String, GenericTrait> traitMap = new HashMap<>(this._traits);

        Map<String, GenericTrait> traitsFromClassMap = fetchTraitsFromClasses(app, true);
        for (Map.Entry<String, GenericTrait> entry : traitsFromClassMap.entrySet()) {
            FeatureTrigger candidate = app.accessFeatureTriggerLibrary().findMostPrioritizedCandidate(entry.getValue());
            if (candidate != null) {
                GenericTrait clone = (GenericTrait) ObjectLibrary.deepCloneUsingSerialization(candidate);
                GenericTrait.makeKey(clone);
                traitMap.put(clone.getKey(), clone);
            } else {
                traitMap.put(entry.getKey(), entry.getValue());
            }
        }

        return traitMap;
    }

    /**
     * Starts from a copy of the current map, so entries are not added to _traits itself, but the
     * trait objects are shared and syncing changes them in place. Class traits only fill missing
     * keys, and traits not marked modified take their properties from the library's most
     * prioritized candidate.
     */
    public Map<String, GenericTrait> getAllAvailTraits(AbstractApp app) {
        Map<String, GenericTrait> traitMap = new HashMap<>(this._traits);

        Map<String, GenericTrait> traitsFromClassMap = fetchTraitsFromClasses(app, true);
        for (Map.Entry<String, GenericTrait> entry : traitsFromClassMap.entrySet()) {
            traitMap.putIfAbsent(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<String, GenericTrait> entry : traitMap.entrySet()) {
            if (!entry.getValue().isModified()) {
                FeatureTrigger candidate = app.accessFeatureTriggerLibrary().findMostPrioritizedCandidate(entry.getValue());
                if (candidate != null) {
                    entry.getValue().syncPropertiesFrom(candidate);
                }
            }
        }

        // Custom rules traits are added only when no trait of the same name exists, then the
        // rules' custom-trait hook runs with this template; any failure in this step is swallowed
        // and the map is returned as built so far.
        try {
            ArrayList<GenericTrait> custom = (ArrayList<GenericTrait>) Rules.getInstance().getFieldValue("Rules.CustomTraits.CUSTOM_TRAITS");
            for (GenericTrait trait : custom) {
                boolean traitFound = false;
                for (GenericTrait tm : traitMap.values()) {
                    if (trait.getName().equalsIgnoreCase(tm.getName())) {
                        traitFound = true;
                    }
                }
                if (!traitFound) {
                    traitMap.putIfAbsent(GenericTrait.makeKey(trait), trait);
                }
            }
            Rules.getInstance().invokeMethod("Rules.CustomTraits.setCustomTraits", this);
        } catch (Exception e) {
        }

        return traitMap;
    }

    /**
     * Restores the class templates first, because the traits are read from them. Traits without a
     * name are skipped, and a later class overwrites an earlier one with the same key.
     */
    public Map<String, GenericTrait> fetchTraitsFromClasses(AbstractApp abstractApp, boolean byLevel) {
        restoreTransientReferences(abstractApp);

        Map<String, GenericTrait> retv = new HashMap();

        for (GenericCreatureClass c : this.getClasses().accessClasses()) {
            if(null == c.accessClassTemplate().accessTraits()) continue;
            String variantOf = c.accessClassTemplate().accessVariantOfClass();
            Map<String, GenericTrait> ct = c.accessClassTemplate().accessTraits();
            // The variant name must be non-null; when the variant class is not installed its
            // traits are skipped silently.
            if (!variantOf.isEmpty()) {
                CreatureClassTemplate variant = null;
                try {
                    variant = abstractApp.accessBinder_CreatureClass().accessClass(variantOf);
                    ct.putAll(variant.accessTraits());
                } catch (CreatureClassNotInstalledException e) {
                }
            }
            for (GenericTrait t : ct.values()) {
                if (t.getName() != null) {
                    String mapkey = GenericTrait.makeKey(t);
                    // By level, only traits whose level is at most the class level are included,
                    // as copies; otherwise the template's own trait objects are returned.
                    if(byLevel) {
                        if (t.getLevel() <= c.getLevel()) {
                            GenericTrait clone = t.makeCopy();
                            retv.put(mapkey, clone);
                        }
                    }else{
                        retv.put(mapkey, t);
                    }
                }
            }
        }
        return (retv);
    }

    public short getImageID() {
        return (imageID);
    }

    public void setImageID(short idImg) {
        this.imageID = idImg;
    }

    public byte getTeam() {
        return (_team);
    }

    public void setTeam(byte idTeam) {
        this._team = idTeam;
    }

    public ArrayList<CreatureAttack> getAttacks() {
        return (_attacks);
    }

    public void setAttacks(ArrayList<CreatureAttack> attacks) {
        _attacks = attacks;
    }

    public void setStablized(boolean stablized)
    {
        this._isStablized = stablized;
    }

    public boolean isStabilized()
    {
        return(this._isStablized);
    }

    @Override
    public String toString() {
        // Example: a creature named "Orc" with abilities 15 and 10 prints as "Orc; [ 15, 10 ]";
        // without an ability array only the name is printed.
        StringBuffer buf = new StringBuffer(_name);
        if (_abilities != null) {
            buf.append("; [ ");
            for (int i = 0; i < _abilities.length; i++) {
                if (i != 0) {
                    buf.append(", ");
                }
                buf.append(_abilities[i]);
            }
            buf.append(" ]");
        }
        return (buf.toString());
    }

    @Override
    public Object clone() {
        // Returns null instead of throwing when cloning is not supported.
        try {
            return ((CreatureTemplate) super.clone());
        } catch (CloneNotSupportedException cnse) {
            return (null);
        }
    }

    /*TEMPLATE NUANCES*/

    public int hurt(int damage) {
        // Rejects negative damage, records the prior HP and lets the rules adjust the damage,
        // keeping the original amount if that call fails. Temporary HP absorbs damage first.
        // Example: 5 temporary HP, 10 HP and 8 damage leave 0 temporary HP and 7 HP. Neither the
        // stability flag nor the raw HP is updated, and the new HP is returned.
        lg.trace("Hurt: " + damage);
        if (damage < 0) {
            throw new IllegalArgumentException("Aborted attempt to apply negative damage, use heal() instead");
        }

        updatePriorHP();

        // pass thru relevant rules methods
        try{
            damage = ((Integer) Rules.getInstance().invokeMethod("Rules.HP.hurt", damage, this)).intValue();
        }catch(Exception e){
        }

        //first chip away at _HPTemp
        if (_HPTemp > 0) {
            if (_HPTemp >= damage) {
                _HPTemp -= damage;
                damage = 0;
            } else {
                damage -= _HPTemp;
                _HPTemp = 0;
            }
        }
        _HP -= damage;
        return _HP;
    }

    public void updatePriorHP(){
        _hpPrior = _HP;
    }

    /**
     * Rejects negative healing, records the prior HP and lets the rules adjust the amount. Without
     * surplus the result is capped at the maximum. Example: HP -2, maximum 10 and 5 healing give
     * 3, and because HP is now positive the death saves are reset.
     */
    public int heal(int healing, boolean allowSurplus) {
        lg.trace("Heal: " + healing);
        if (healing < 0) {
            throw new IllegalArgumentException("Aborted attempt to apply negative healing, use hurt() instead");
        }

        updatePriorHP();

        // pass thru relevant rules methods
        try{
            healing = ((Integer) Rules.getInstance().invokeMethod("Rules.HP.heal", healing, allowSurplus, this)).intValue();
        }catch(Exception e){
        }

        _HP += healing;
        if (!allowSurplus) {
            if (_HP > _HPMax) {
                _HP = _HPMax;
            }
        }

        if(_HP > 0)
            resetDeathSaves();

        return (_HP);
    }

    public int resolveBAB() {
        return (_classes.resolveBAB(this));
    }

    public int resolveGrappleModifier(AbstractApp app) {
        // The app argument is not needed; the result comes from the version without parameters.
        return resolveGrappleModifier();
    }

    /**
     * @return Grapple Modifier
     */
    public int resolveGrappleModifier() {
        byte STR = 0;
        byte SIZE = 0;
        int grappleModFromEffects = 0;

        try {
            STR = ((Byte) Rules.getInstance().getFieldValue("Rules.Ability.STR")).byteValue();
            SIZE = ((Byte) Rules.getInstance().invokeMethod("Rules.Size.accessGrappleMod", _size)).byteValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (_classes.resolveBAB(this) + accessAbilityScoreMod(STR) + SIZE + grappleModFromEffects);
    }

    /**
     * Copies the settings of another creature template over the settings of this one.
     *
     * @param template Foundation for this one
     */
    public void mimic(CreatureTemplate template, CreatureClassBinder binder) {
        // Deep-cloning the source first means this template does not share its mutable objects
        // with the argument; the _ACs map, the selected AC type and index, the raw HP and the
        // local behaviors container are not copied and keep this template's values.
        CreatureTemplate other = (CreatureTemplate) ObjectLibrary.deepCloneUsingSerialization(template);

        this._abilities = other._abilities;
        this._abilitiesBase = other._abilitiesBase;
        this._abilitiesMods = other._abilitiesMods;
        this._abilitiesNotes = other._abilitiesNotes;

        this._AC = other._AC;

        this._alignment = other._alignment;
        this._attacks = other._attacks;

        this._background = other._background;
        this._classes = other._classes;
        this._traits = other._traits;
        this._customTraits = other._customTraits;
        this._coins = other._coins;

        this._customDefense = other._customDefense;

        this._damageReduction = other._damageReduction;
        this._description = other._description;
        this._elementalResistance = other._elementalResistance;
        this._encrypted = other._encrypted;
        this._experiencePoints = other._experiencePoints;

        this._errorLog = other._errorLog;
        this._facing = other._facing;

        this._fastHeal = other._fastHeal;
        this._feats = other._feats;
        this._freeformCasting = other._freeformCasting;
        this._itemCasting = other._itemCasting;

        this._gameSystem = other._gameSystem;

        this._height = other._height;

        this._hitDice = other._hitDice;
        this._CR = other._CR;
        this._HP = other._HP;
        this._HPMax = other._HPMax;
        this._hpPrior = other._hpPrior;
        this._HPTemp = other._HPTemp;

        this.imageID = other.imageID;
        this._team = other._team;
        this._initOverride = other._initOverride;
        this._isStablized = other._isStablized;
        this._items = other._items;

        this._maxDexBase = other._maxDexBase;
        this._maxDexBonus = other._maxDexBonus;
        this._maxDexFeatureBonus = other._maxDexFeatureBonus;

        this._moduleName = other._moduleName;
        this._encounterId = other._encounterId;
        this._name = other._name;

        this._notes = other._notes;

        this._overrideBAB = other._overrideBAB;

        this._quickNotes = other._quickNotes;
        this._rulesNotes = other._rulesNotes;
        this._gmNotes = other._gmNotes;

        this._reach = other._reach;
        this._regenerates = other._regenerates;

        // Copied again although the source is already a clone.
        this._savesMap = Arrays.copyOf(other._savesMap, other._savesMap.length);
        this._savesIds = Arrays.copyOf(other._savesIds, other._savesIds.length);
        this._saves = other._saves;
        this._savesBase = other._savesBase;
        this._savesMod = other._savesMod;

        this._size = other._size;
        this._rotation = other._rotation;
        this._skills = other._skills;
        this._specialAbilities = other._specialAbilities;

        this._speed = other._speed;
        this._speeds = other._speeds;
        this._speedType = other._speedType;
        this._spellResistance = other._spellResistance;
        this._status = other._status;
        this._type = other._type;
        this._subType = other._subType;
        this._version = other._version;
        this._width = other._width;
        this._topLabel = other._topLabel;
        this._bottomLabel = other._bottomLabel;
        this._skillPenalty = other._skillPenalty;
        this._inspiration = other._inspiration;
        this._deathSavesSuccess = other._deathSavesSuccess;
        this._deathSavesFailure = other._deathSavesFailure;
        this._proficiencyBonus = other._proficiencyBonus;
        this._historical = other._historical;
        this._customSheetURL = other._customSheetURL;
        this.featureTriggersManager = other.featureTriggersManager;
        this.creatureTemplateModifiers = other.creatureTemplateModifiers;
        this.creaturePoolContainer = other.creaturePoolContainer;
        this._properties = other._properties;

        // Clears this template's own map before copying the source entries in, so no modifier from
        // before the copy survives.
        if(null != this._spellCasterLevelModifierMap)
            this._spellCasterLevelModifierMap.clear();

        if(null != other._spellCasterLevelModifierMap){

            if(null == this._spellCasterLevelModifierMap)
                this._spellCasterLevelModifierMap = new HashMap<>();

            this._spellCasterLevelModifierMap.putAll(other._spellCasterLevelModifierMap);

        }

        // Restores class templates on the clone, whose class objects are now the ones this
        // template holds.
        other.restoreTransientReferences(Rules.getInstance().getAbstractApp());
    }

    /**
     * Similar to makePublic() without opting into the mirror.
     *
     * <p>Primary difference is that original template is itself altered.</p>
     */
    public void hideDamageExtent() {
        // Collapses HP to 1 or -1 while keeping whether it is negative, and sets the maximum and
        // prior to 1. Example: HP 0 becomes 1, HP -4 becomes -1.
        if (this._HP >= 0) {
            this._HP = 1;
        } else {
            this._HP = -1;
        }
        this._hpPrior = 1;
        this._HPMax = 1;
    }

    /**
     * Strip private details, preserving disclosable information.
     *
     * @param revealDamageExtent whether the real HP values are copied to the mirror
     * @return Direct access to the mirror.
     */
    public CreatureTemplate makePublic(boolean revealDamageExtent) {
        // Builds a new default template, which needs the rules, and copies only what may be shown.
        // The status list, save map and ids, properties and any public labels are shared by
        // reference, so the mirror reflects later changes to them.
        CreatureTemplate mirror = new CreatureTemplate();

        // An unknown team shows a placeholder name, description and 1 HP with reach 0; a known
        // team shows the real name, image, description and reach, and the real HP only when asked.
        if (!D20LF.Team.isUnknown(_team)) {
            mirror._name = this._name;
            mirror.imageID = this.imageID;
            mirror._description = this._description;

            if (revealDamageExtent) {
                mirror._HP = this._HP;
                mirror._hpPrior = mirror._HP;
                mirror._HPMax = this._HPMax;
            } else {
                mirror.hideDamageExtent();
            }
            mirror._reach = this._reach;
            mirror._status = this._status; //always show status effects
        } else {
            mirror._name = "Unknown";
            mirror.imageID = this.imageID;
            mirror._description = "No information is known about this creature.";
            mirror._HP = 1;
            mirror._hpPrior = mirror._HP;
            mirror._HPMax = 1;
            mirror._reach = 0;
        }

        mirror._team = this._team;
        mirror._width = this._width;
        mirror._height = this._height;
        mirror._size = this._size;
        mirror._rotation = this._rotation;
        mirror._facing = this._facing;

        mirror._savesMap = this._savesMap;
        mirror._savesIds = this._savesIds;

        mirror._properties = this._properties;
        // A label whose mode is not public stays at the mirror's default.
        if(this._topLabel.getMode().makePublic) {
            mirror._topLabel = this._topLabel;
        }
        if(this._bottomLabel.getMode().makePublic) {
            mirror._bottomLabel = this._bottomLabel;
        }

        return (mirror);
    }

    public void restoreTransientReferences(AbstractApp app) {
        // A null app falls back to the app held by the rules.
        if (app == null) {
            app = Rules.getInstance().getAbstractApp();
        }
        this._classes.restoreTransientReferences(app);
    }

    /**
     * Restores the class templates of the creature's classes from the binder (a class's variant,
     * when it has one, is looked up instead of its name). Classes the binder lacks keep no
     * template. The app's own binder restores the app's way, with its fallbacks.
     */
    public void restoreTransientReferences(CreatureClassBinder binder) {
        AbstractApp app = Rules.getInstance().getAbstractApp();
        // A null binder, or the app's own binder, takes the app path; for any other binder a class
        // that is not installed is logged and the loop continues with the next class.
        if (null == binder || (null != app && app.accessBinder_CreatureClass() == binder)) {
            restoreTransientReferences(app);
            return;
        }
        for (GenericCreatureClass creatureClass : this._classes.accessClasses()) {
            String name = (null == creatureClass.getVariant() || creatureClass.getVariant().isEmpty())
                    ? creatureClass.getName() : creatureClass.getVariant();
            try {
                creatureClass.restoreTransientReferences(binder.accessClass(name));
            } catch (CreatureClassNotInstalledException e) {
                lg.warn("Class not installed: " + name);
            }
        }
    }

    /**
     * Returns the spellcasting of the first spellcaster class whose name matches
     * case-insensitively, or null.
     */
    public CreatureCapability_SpellCaster extractSpellCasting(String nameOfClass) {
        for (GenericCreatureClass creatureClass : this.getClasses().accessClasses()) {
            if (creatureClass.isSpellcaster() && creatureClass.getName().equalsIgnoreCase(nameOfClass)) {
                return (creatureClass.getSpellcasting());
            }
        }
        return (null);
    }

    public ArrayList<GenericCreatureClass> extractSpellCastingClasses() {
        ArrayList<GenericCreatureClass> spellcastingClasses = new ArrayList<>();
        for (GenericCreatureClass creatureClass : this.getClasses().accessClasses()) {
            if (creatureClass.isSpellcaster()) {
                spellcastingClasses.add(creatureClass);
            }
        }
        return (spellcastingClasses);
    }

    public boolean isRegenerates() {
        return (_regenerates);
    }

    public boolean getRegenerates() {
        return (_regenerates);
    }

    public void setRegenerates(boolean regenerates) {
        this._regenerates = regenerates;
    }

    public CreatureCapability_FreeformCaster getFreeformCasting() {
        return (_freeformCasting);
    }

    public void setFreeformCasting(CreatureCapability_FreeformCaster freeformCasting) {
        this._freeformCasting = freeformCasting;
    }

    public CreatureCapability_ItemCaster getItemCasting() {
        return (_itemCasting);
    }

    public void setItemCasting(CreatureCapability_ItemCaster itemCasting) {
        this._itemCasting = itemCasting;
    }

    public CreatureTemplate_Abilities getSpecialAbilities() {
        return (_specialAbilities);
    }

    public void setSpecialAbilities(CreatureTemplate_Abilities specialAbilities) {
        this._specialAbilities = specialAbilities;
    }

    public String getQuickNotes() {
        return (_quickNotes);
    }

    public void setQuickNotes(String quickNotes) {
        this._quickNotes = quickNotes;
    }

    public String getRulesNotes() {
        return (_rulesNotes);
    }

    public void setRulesNotes(String rulesNotes) {
        this._rulesNotes = rulesNotes;
    }

    public String getGMQuickNotes() {
        return (_gmQuickNotes);
    }

    public void setGMQuickNotes(String gmQuickNotes) {
        this._gmQuickNotes = gmQuickNotes;
    }

    /**
     * Rests every spellcasting class and then the freeform and item casting, which must both be
     * non-null.
     */
    public void restSpells() {
        for (GenericCreatureClass creatureClass : this.getClasses().accessClasses()) {
            if (creatureClass.isSpellcaster()) {
                creatureClass.getSpellcasting().rest();
            }
        }
        this.getFreeformCasting().rest();
        this.getItemCasting().rest();
    }

    /**
     * Passes the same value and level to every spellcasting class; freeform and item casting are
     * not touched.
     */
    public void restSpellLevel(int value, int level) {
        for (GenericCreatureClass creatureClass : this.getClasses().accessClasses()) {
            if (creatureClass.isSpellcaster()) {
                creatureClass.getSpellcasting().alterSpellSlot(value, level);
            }
        }
    }

    public String getVersion() {
        return (_version);
    }

    public void setVersion(String version) {
        this._version = version;
    }

    public boolean hasOverrideBAB() {
        return (null != _overrideBAB);
    }

    public Integer getOverrideBAB() {
        return (_overrideBAB);
    }

    public void setOverrideBAB(Integer overrideBAB) {
        this._overrideBAB = overrideBAB;
    }

    public int getFacing() {
        return (_facing);
    }

    public void setFacing(int facing) {
        // Adds 360 only once, so inputs from -360 upward end in 0 to 359. Example: 370 becomes 10
        // and -30 becomes 330.
        if (facing > 359) {
            facing %= 360;
        } else if (facing < 0) {
            facing = 360 + facing;
        }
        this._facing = facing;
    }

    public void rotate(int degrees) {
        setFacing(_facing + degrees);
    }

    public boolean shouldBeEncrypted() {
        return (_encrypted);
    }

    @Override
    public boolean isEncrypted() {
        return (_encrypted);
    }

    @Override
    public void setEncrypted(boolean encrypted) {
        this._encrypted = encrypted;
    }

    public CreatureLabel getBottomLabel() {
        return _bottomLabel;
    }

    public void setBottomLabel(CreatureLabel bottomLabel) {
        _bottomLabel = bottomLabel;
    }

    public CreatureLabel getTopLabel() {
        return _topLabel;
    }

    public void setTopLabel(CreatureLabel topLabel) {
        _topLabel = topLabel;
    }

    public SkillPenalty getSkillPenalty() {
        return _skillPenalty;
    }

    public void setSkillPenalty(SkillPenalty skillPenalty) {
        _skillPenalty = skillPenalty;
    }

    /**
     * Splits the comma-separated text, turns "true" and "false" (any case) into Booleans and trims
     * the rest, then runs the named method. Example: call("setSaveBase", "1, 5, true") passes "1",
     * "5" and true, which invokeMethod converts to two bytes. A failing call prints the error and
     * returns null; results become text, arrays through ArrayUtils, and a null result becomes
     * "null".
     */
    public String call(String method, String parameters) throws Exception {
        String[] stringParams = parameters.split(",");
        Object[] params = new Object[stringParams.length];
        for (int i = 0; i < params.length; i++) {
            if (stringParams[i].trim().equalsIgnoreCase("true"))
            {
                params[i] = true;
            }
            else if (stringParams[i].trim().equalsIgnoreCase("false"))
            {
                params[i] = false;
            }
            else
            {
                params[i] = stringParams[i].trim();
            }
        }
        if(params==null || params.length == 0){ if(!parameters.isEmpty()) params = new Object[]{parameters.trim()}; }
        Object response;
        try{
            response = invokeMethod(method, params);
        }catch(Exception e){
            System.out.println("call: "+e);
            return(null);
        }
        if (response instanceof String) {
            return ((String) response);
        }
        if (response instanceof Byte) {
            return (""+((Byte)response).byteValue());
        }
        if (response instanceof Short || response instanceof Integer || response instanceof BigInteger) {
            return (""+response);
        }
        if (response != null && response.getClass().isArray()) {
            return (ArrayUtils.toString(response));
        }
        if (response instanceof String) {
            return ((String) response);
        }
        return ("" + response);
    }

    /**
     * Synchronized on the template. No arguments, or a single empty string, runs the public method
     * with exactly that name. Otherwise the first method declared on the runtime class with a
     * case-insensitive name match and the same number of parameters is run; same-name methods of
     * another arity are skipped, and null is returned if none fits.
     */
    synchronized public Object invokeMethod(String method, Object... params) throws Exception {
        Object response = null;

        if (params.length == 0 || (params.length == 1 && "".equals(params[0]))) {
            Method m = this.getClass().getMethod(method);
            System.out.println("running " + method);
            response = m.invoke(this);
            return (response);
        }

        Method[] ms = this.getClass().getDeclaredMethods();
        Method md = null;
        for (Method m : ms) {
            String name = m.getName();
            if (name.equalsIgnoreCase(method)) {
                md = m;
                if (md.getParameterTypes().length == params.length) {
                    System.out.println("running (with params) " + method);
                    Class<?>[] parameters = md.getParameterTypes();
                    // Only byte, short and float parameters are converted from their text; the
                    // conversion overwrites the caller's array entries in place.
                    for (int i = 0; i < params.length; i++) {
                        if (parameters[i].getName().equalsIgnoreCase("byte")) {
                            params[i] = Byte.valueOf((String) params[i]);
                        }
                        if (parameters[i].getName().equalsIgnoreCase("short")) {
                            params[i] = Short.valueOf((String) params[i]);
                        }
                        if (parameters[i].getName().equalsIgnoreCase("float")) {
                            params[i] = Float.valueOf((String) params[i]);
                        }
                    }
                    response = md.invoke(this, params);
                    return (response);
                }
            }
        }
        return (null);
    }

    /**
     * Each test method prints its argument and returns it unchanged, giving call and invokeMethod
     * a target for one argument type.
     */
    public String testString(String b) {
        System.out.println("string: " + b);
        return b;
    }

    public boolean testBool(boolean b) {
        System.out.println("boolean: " + b);
        return b;
    }

    public double testDouble(double b) {
        System.out.println("double: " + b);
        return b;
    }

    public byte testByte(byte b)
    {
        System.out.println("byte: "+b);
        return(b);
    }

    public int testInt(int b)
    {
        System.out.println("int: "+b);
        return(b);
    }
    public char[] testChar(char[] b)
    {
        // Prints the array's identity string from Object.toString, not its characters.
        System.out.println("char[]: "+b.toString());
        return(b);
    }
    public float testFloat(float b)
    {
        System.out.println("float: "+b);
        return(b);
    }
    public Point testPoint(Point b)
    {
        System.out.println("point: "+b.getX()+", "+b.getY());
        return(b);
    }
}
