/*
 * Holds one creature class definition twice over: as typed fields and as a string-keyed property
 * map that mirrors them for the line-based "key=value" text form. decode turns a Properties set
 * into a template in three steps: it parses the attack rate, hit die and variants into constructor
 * arguments, copies each recognised key into the map through assignProperty, and finally builds
 * the spellcasting capability. Setters update their field and then call assignProperty, which
 * accepts only keys listed in KEYS and copies each accepted value as text into the raw Properties.
 * encode returns the cached raw source when it is non-empty; otherwise it merges raw properties,
 * per-level feature lines and spell properties, writes them sorted with the class name first, and
 * caches the result. Because of that cache, changes made after an encode only appear in its output
 * once the raw source is cleared through setRawSource.
 */
package com.calsatro.d20.common.game.creatureclass;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;
import com.ralvavia.temp_extraction.plugin.feature.model.sync.SynchronizableLibraryObject;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.CreatureTemplate_Traits;
import com.calsatro.d20.common.creature.capability.CreatureCapabilityTemplate_SpellCaster;
import com.calsatro.d20.common.game.spell.GenericSpell;
import com.calsatro.d20.common.game.spell.SpellBinder;
import com.calsatro.d20.common.game.spell.SpellUniverse;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.util.SortedProperties;
import com.calsatro.util.CryptUtil;
import com.lorbenix.common.exception.XMLException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * Core Template spec for a Creature's/Character's Class.
 */
public class CreatureClassTemplate extends SynchronizableLibraryObject implements Comparable, Serializable, CryptUtil.Encryptable {
    private static final long serialVersionUID = 8630058935616663528L;

    /**
     * Property names used both as keys of the text form and of the property map; assignProperty
     * accepts only the string constants that are also listed in KEYS.
     */
    public static class Keys {
        public static final String CLASS_NAME = "CreatureClass";
        public static final String CLASS_TYPE = "CreatureClassType";
        public static final String ATTACK_RATE = "AttackRate";
        public static final String CHALLENGE_RATING = "ChallengeRating";
        public static final String HIT_DIE = "HitDie";
        public static final String HIT_DICE = "HitDice";
        public static final String VARIANTS = "Variants";
        public static final String VARIANT_OF_CLASS = "VariantOfClass";
        public static final String GOOD_SAVES = "GoodSaves";
        public static final String SAVING_THROWS = "SavingThrows";
        public static final String SKILLS = "Skills";
        public static final String WEAPONS = "Weapons";
        public static final String ARMOR = "Armor";
        public static final String TOOLS = "Tools";
        public static final String PATHS = "Paths";
        public static final String PRIMARY_ABILITY = "PrimaryAbility";
        public static final String SECONDARY_ABILITY = "SecondaryAbility";

        public static final String SPELL_CASTER = "SpellCaster";
        public static final String SPELL_OF_LEVEL = "Spells";
        /**
         * Byte codes grouped with the spell keys; they are not text keys and never pass through
         * KEYS.
         */
        public static final byte PREPARED = 0;
        public static final byte KNOWN = 1;
        public static final byte OTHER = 2;
        public static final byte SLOTS = 3;
        public static final byte POOL = 4;
        public static final String SPELL_TABS = "SpellTabs";
        public static final String SPELL_UI = "SpellStyles";
        public static final String FIVE_E_CASTER = "FiveECaster";
        public static final String MAX_DOMAIN_SPELLS = "MaxDomainSpells";
        public static final String DOMAIN_SPELL_RATE = "DomainSpellRate";
        public static final String DOMAIN_SPELLS_PER_LEVEL = "DomainSpellsPerLevel";
        public static final String DOMAIN_MIN_LEVEL = "DomainMinimumLevel";
        public static final String DOMAIN_MAX_LEVEL = "DomainMaximumLevel";

        public static final String FEATURES = "Features";

        public static final String SPELLS_KNOWN = "Known";
        public static final String SPECIAL = "Special";

        public static final String IMAGE_ID = "imageid";
        public static final String INFO = "info";

        public static final String TAGS = "tags";

        /**
         * The source this object is from.
         */
        public static final String SOURCE = "source";

        /**
         * The product source name.
         */
        public static final String PRODUCT = "product";
    }

    /**
     * Keys accepted as properties of this class.
     */
    public static final String[] KEYS = new String[] {
            Keys.IMAGE_ID,
            Keys.CLASS_NAME,
            Keys.CLASS_TYPE,
            Keys.INFO,
            Keys.TAGS,
            Keys.ATTACK_RATE,
            Keys.SOURCE,
            Keys.PRODUCT,
            Keys.HIT_DIE,
            Keys.HIT_DICE,
            Keys.VARIANTS,
            Keys.VARIANT_OF_CLASS,
            Keys.GOOD_SAVES,
            Keys.SAVING_THROWS,
            Keys.SKILLS,
            Keys.WEAPONS,
            Keys.ARMOR,
            Keys.TOOLS,
            Keys.PATHS,
            Keys.PRIMARY_ABILITY,
            Keys.SECONDARY_ABILITY,
            Keys.SPELL_CASTER,
            Keys.SPELL_OF_LEVEL,
            Keys.FEATURES,
            Keys.SPELLS_KNOWN,
            Keys.SPECIAL,
            Keys.CHALLENGE_RATING,
            Keys.SPELL_TABS,
            Keys.SPELL_UI,
            Keys.FIVE_E_CASTER,
            Keys.MAX_DOMAIN_SPELLS,
            Keys.DOMAIN_SPELL_RATE,
            Keys.DOMAIN_SPELLS_PER_LEVEL,
            Keys.DOMAIN_MIN_LEVEL,
            Keys.DOMAIN_MAX_LEVEL
    };

    /**
     * Differs from the value getType returns, which comes from the _type field.
     */
    public static final String TYPE = "CreatureClassTemplate";
    /**
     * Kept only in this field, never in the property map, so encode does not write it.
     */
    private String id;

    @Override
    public String getType() {
        return _type;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public int getLevel() {
        // Every class template reports level 0.
        return 0;
    }

    @Override
    public void setName(String name) {
        // Also writes the map entry so that encode emits the new name under the CreatureClass key.
        _name = name;
        assignProperty(Keys.CLASS_NAME, name);
    }

    /**
     * Separates list items inside one property value; the decoders split on it with surrounding
     * whitespace trimmed, so "Fort | Will" becomes {"Fort", "Will"}.
     */
    private static final String DELIMITER = "|";

    private String _name;
    /**
     * Filled by decode from the CreatureClassType list; both accessCreatureClassType and
     * accessClassType return it.
     */
    private String[] _classType;
    private boolean _isDirty;
    /**
     * Per-level multiplier used by resolveBAB and resolveProficiencyBonus.
     */
    private float _attackRate;
    /**
     * Full list of rates when the AttackRate value holds more than one number; null when built by
     * the single-rate constructor.
     */
    private float[] _attackProgression;
    private byte[] _goodSaves;
    private String _hitDie;
    private String _CR;
    private String[] _savingThrows;
    private String[] _armor;
    private String[] _weapons;
    private String[] _skills;
    private String[] _tools;
    /**
     * Null until decode finds a Features key or clearTraits runs; encode groups these by level
     * into FeaturesN lines.
     */
    private Map<String, GenericTrait> _traits;
    private List<ItemTemplate> _items;
    private String _variantOfClass;
    private String[] _variants;
    private List<String> _special;
    /**
     * Set by setSpellCasting; may stay null when spellcasting creation fails.
     */
    private CreatureCapabilityTemplate_SpellCaster _spellCasting;
    private String[] _primaryAbility;
    private String[] _secondaryAbility;

    private String _rules = "";
    private String _type = "CREATURE_CLASS";

    /**
     * The source book this came from.
     */
    private String _source;

    /**
     * The Product name.
     */
    private String _product;

    /**
     * Properties which have been set to this class.
     */
    private Map _properties; // initialized in the constructor
    /**
     * Static, so the latest setSpellCasting or decode call replaces it for every instance.
     */
    private static Properties _spellProps;
    /**
     * Cached encoded text; encode returns it unchanged whenever it is non-empty.
     */
    private String _rawSource; // the creature class source

    /**
     * String-valued mirror of accepted properties; when adopted from decode or setRawProperties it
     * can also hold keys outside KEYS, which encode then writes out.
     */
    private Properties _rawProperties; // the class properties

    public boolean isDirty() {
        return _isDirty;
    }

    public void isDirty(boolean isDirty) {
        this._isDirty = isDirty;
    }

    public void setRawSource(String rawSource) {
        this._rawSource = rawSource;
    }

    public String getRawSource() {
        return _rawSource;
    }

    /**
     * Copies the map as text, then either overlays those values onto the existing raw Properties,
     * keeping extra raw-only keys, or adopts the copy as the raw Properties when there is none.
     * The live object is returned, so the caller's edits, such as those made by encode, change
     * this template's raw state.
     */
    public Properties getRawProperties() {
        Properties retv = new Properties();
        if (!_properties.isEmpty()) {
            _properties.forEach((k, v) -> retv.setProperty((String) k, String.valueOf(v)));
        }

        if (_rawProperties != null && !_rawProperties.isEmpty()) {
            Set<String> keys = retv.stringPropertyNames();

            // Map values win over raw values stored under the same key.
            keys.forEach(key -> _rawProperties.setProperty(key, retv.getProperty(key)));

        } else
            _rawProperties = retv;

        return _rawProperties;
    }

    /**
     * Keeps the caller's object itself, so later assignProperty calls write back into it.
     */
    public void setRawProperties(Properties rawProperties) {
        this._rawProperties = rawProperties;
    }

    /**
     * Builds a fresh copy in which every value is text; a Short image ID becomes "12", and a float
     * attack rate becomes "0.5".
     */
    public Properties getProperties() {
        Properties props = new Properties();
        for (Object entry : _properties.entrySet())
            props.setProperty((String) ((Map.Entry) entry).getKey(), String.valueOf(((Map.Entry) entry).getValue()));
        return props;
    }

    /**
     * Adopts the argument as raw properties, then routes each key through assignProperty; unknown
     * keys are logged and stay only in the raw set.
     */
    public void setProperties(Properties properties) {
        setRawProperties(properties);

        Set<String> keys = properties.stringPropertyNames();
        for (String key : keys) {
            assignProperty(key, properties.getProperty(key));
        }
    }

    public String getProperty(String key) {
        // An absent key yields null, not the text "null".
        return Objects.toString(_properties.get(key), null);
    }

    public void setProperty(String key, String value) {
        assignProperty(key, value);
    }

    /**
     * Inserts keys into a SortedProperties in ascending string order, whereas plain Properties
     * iteration follows hash order.
     */
    public Properties getSortedProperties(Properties props) {
        SortedProperties sp = new SortedProperties();

        List<String> keys = new ArrayList<String>(props.stringPropertyNames());

        Collections.sort(keys);
        for (String key : keys) {
            sp.put(key, props.getProperty(key));
        }

        return sp;
    }

    public void setSource(String source) {
        _source = source;
        assignProperty(Keys.SOURCE, source);
    }

    public String getSource() {
        return _source;
    }

    public void setProduct(String product) {
        _product = product;
        assignProperty(Keys.PRODUCT, _product);
    }

    /**
     * A missing product reads as an empty string, while getSource can return null.
     */
    public String getProduct() {
        if (_product == null)
            return "";
        else
            return _product;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setHitDie(String hitDie) {
        _hitDie = hitDie;
        assignProperty(Keys.HIT_DIE, _hitDie);

    }


    public String getHitDie() {
        return _hitDie;
    }

    /**
     * Joins with "|" and no spaces, so {"STR", "CON"} becomes "STR|CON" and an empty array becomes
     * ""; saves must be non-null because its length is read.
     */
    public void setSaves(String[] saves) {
        _savingThrows = saves;

        String retv = "";
        for (int i = 0; i < saves.length; i++) {
            retv += saves[i];
            if (i != (saves.length - 1)) {
                retv += "|";
            }
        }
        assignProperty(Keys.SAVING_THROWS, retv);
    }

    public String[] getSaves() {
        return _savingThrows;
    }

    /**
     * String.join throws NullPointerException for a null array, so skills must be non-null.
     */
    public void setSkills(String[] skills) {
        _skills = skills;
        assignProperty(Keys.SKILLS, String.join(DELIMITER, _skills));
    }

    public String[] getSkills() {
        return _skills;
    }

    /**
     * Stores a single rate, boxed as a Float in the map, and leaves the _attackProgression array
     * untouched.
     */
    public void setAttackProgression(float attackRate) {
        _attackRate = attackRate;
        assignProperty(Keys.ATTACK_RATE, _attackRate);
    }

    /**
     * Same value as getAttackProgression, widened to double.
     */
    public double getAttackRate() {
        return _attackRate;
    }

    public float getAttackProgression() {
        return _attackRate;
    }

    /**
     * Defaults the caster class and the "INT" ability, builds a universe from the "Spell" feature
     * behaviours when none is given, and fills a new SpellBinder with each flattened spell's name
     * and level. The caster class is then created by name through reflection and bound to the
     * binder and the ability's byte ID. When creation fails, the exception is printed and null is
     * passed on, which clears the current capability.
     */
    public void setSpellcasting(String casterType, SpellUniverse universe, String ability) {
        if (casterType == null) {
            casterType = "com.calsatro.d20.plugin.dnd.creature.SpellCasterTemplate_Prepared";
        }
        if (ability == null) {
            ability = "INT";
        }

        List<FeatureBehavior> spells = Rules.getInstance().getAbstractApp().accessFeatureBehaviorLibrary().getFeatureBehaviorList("Spell");
        if (universe == null) {
            universe = new SpellUniverse(spells);
        }
        SpellBinder spellBinder = new SpellBinder();
        for (GenericSpell spell : Arrays.asList(universe.accessFlattenedSpells())) {
            spellBinder.addSpell(spell.accessName(), spell.accessLevel());
        }

        CreatureCapabilityTemplate_SpellCaster spellCasting = null;
        try {
            spellCasting = (CreatureCapabilityTemplate_SpellCaster) Class.forName(casterType).newInstance();
            // The ability text, such as "INT", is turned into its byte ID by the rules method
            // "Rules.Ability.getID".
            spellCasting.setBinderAndAbility(spellBinder, (byte) Rules.getInstance().invokeMethod("Rules.Ability.getID", ability));
        } catch (Exception e) {
            e.printStackTrace();
        }
        setSpellCasting(spellCasting);
    }

    /**
     * Pushes each of the capability's spell properties through assignProperty, so only keys listed
     * in KEYS reach the map. A null capability leaves the spell entries that were mirrored earlier
     * in place.
     */
    public void setSpellCasting(CreatureCapabilityTemplate_SpellCaster spellCasting) {
        _spellCasting = spellCasting;
        if (_spellCasting != null && _spellCasting.getSpellProps() != null) {
            _spellProps = _spellCasting.getSpellProps();
            // Reset the prop for spells in the Map
            Set<String> keys = _spellCasting.getSpellProps().stringPropertyNames();
            for (String key : keys) {
                assignProperty(key, _spellCasting.getSpellProps().getProperty(key));
            }
        }
    }

    public CreatureCapabilityTemplate_SpellCaster getSpellCasting() {
        return _spellCasting;
    }

    /**
     * Accepts only keys listed in KEYS.
     */
    private boolean ratifyProperty(String key, Object property) {
        // Exact, case-sensitive scan; only the key decides, and the value is not inspected.
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the stored object: a String when the value came from text, a Float or Short when it
     * came from a typed setter.
     */
    public Object accessProperty(String key) {
        return _properties.get(key);
    }

    /**
     * Removes the key from the map only; the raw Properties keep the old text, and
     * getRawProperties therefore still returns it.
     */
    private void resetProperty(String key) {
        _properties.remove(key);
    }

    /**
     * The map keeps the original object while the raw Properties get String.valueOf of it, so an
     * accepted null is stored as null in the map but as the text "null" in the raw set.
     */
    private void assignProperty(String key, Object property) {
        if (ratifyProperty(key, property)) {
            _properties.put(key, property);

            // Created lazily, so this works even before a constructor-built raw set exists.
            if (_rawProperties == null)
                _rawProperties = new Properties();

            _rawProperties.setProperty(key, String.valueOf(property));
        } else {
            LoggingManager.info(CreatureClassTemplate.class, "Property refused: " + key + " | " + property.toString());
        }
    }

    /**
     * Only replaces the shared static; it writes nothing to the map.
     */
    private void assignSpellProperties(Properties spellProps) {
        _spellProps = spellProps;
    }

    public String accessInfo() {
        String info = (String) accessProperty(Keys.INFO);
        if (info != null) {
            return info;
        }

        // An absent info entry reads as an empty string, never null.
        return "";
    }

    public void assignInfo(String info) {
        assignProperty(Keys.INFO, info);
    }

    public short accessImageID() {
        // The image ID is stored as a Short, or as its text when set from properties; an absent
        // value reads as 0.
        Object id = accessProperty(Keys.IMAGE_ID);
        if (id == null) {
            LoggingManager.debug(CreatureClassTemplate.class,
                    "Image " + toString() + " is not assigned an image ID");
            return 0;
        }

        return Short.parseShort(id.toString());
    }

    /**
     * Zero means "no image": the key is removed so that accessImageID reads 0 again.
     */
    public void assignImageID(short id) {
        if (id == 0) {
            resetProperty(Keys.IMAGE_ID);
        } else {
            assignProperty(Keys.IMAGE_ID, new Short(id));
        }
    }

    @Override
    public boolean same(LibraryObject o) {
        if (!(o instanceof CreatureClassTemplate)) {
            return false;
        }

        CreatureClassTemplate t = (CreatureClassTemplate) o;
        if (this == t) {
            return false;
        }

        if (t.getName().equalsIgnoreCase(this._name)) {
            return true;
        }

        return false;
    }

    /**
     * Leaves _attackProgression null; the typed arguments are not copied into the property map
     * here, which decode does afterwards. LinkedHashMap keeps insertion order.
     */
    public CreatureClassTemplate(String name, float attackRate, byte[] goodSaves, String hitDie,
                                 String variantOfClass, String[] variants) {
        _name = name;
        _attackRate = attackRate;
        _attackProgression = null;
        _goodSaves = goodSaves;
        _hitDie = hitDie;
        _variantOfClass = variantOfClass;
        _variants = variants;
        _special = new ArrayList<String>();

        _properties = new LinkedHashMap();
        _rawProperties = new Properties();
    }

    /**
     * Same as the other constructor but keeps the full per-level rate array.
     */
    public CreatureClassTemplate(String name, float attackRate, float[] attackProgression, byte[] goodSaves,
                                 String hitDie, String variantOfClass, String[] variants) {
        _name = name;
        _attackRate = attackRate;
        _attackProgression = attackProgression;
        _goodSaves = goodSaves;
        _hitDie = hitDie;
        _variantOfClass = variantOfClass;
        _variants = variants;
        _special = new ArrayList<String>();
        _properties = new LinkedHashMap();
        _rawProperties = new Properties();
    }

    public String accessName() {
        return _name;
    }

    public byte[] accessGoodSaves() {
        return _goodSaves;
    }

    public float accessAttackRate() {
        return _attackRate;
    }

    public float[] accessAttackProgression() {
        return _attackProgression;
    }

    public String accessHitDie() {
        return _hitDie;
    }

    public void setVariants(String[] variants) {
        _variants = variants;
        // String.join needs a non-null array; {"A", "B"} is stored as "A|B".
        assignProperty(Keys.VARIANTS, String.join(DELIMITER, _variants));
    }

    public String[] accessVariants() {
        return _variants;
    }

    public void setVariantOfClass(String variantOf) {
        _variantOfClass = variantOf;
        assignProperty(Keys.VARIANT_OF_CLASS, _variantOfClass);
    }

    public String accessVariantOfClass() {
        // A missing parent class reads as an empty string.
        if (null == _variantOfClass) {
            return "";
        }
        return _variantOfClass;
    }

    /**
     * Null until clearItems installs an empty list.
     */
    public List<ItemTemplate> accessItems() {
        if (_items != null) {
            return _items;
        }

        return null;
    }

    public void clearItems() {
        _items = new ArrayList<ItemTemplate>();
    }

    /**
     * Null unless decode found a Features key or clearTraits installed an empty map.
     */
    public Map<String, GenericTrait> accessTraits() {
        if (_traits != null) {
            return _traits;
        }

        return null;
    }

    public void clearTraits() {
        _traits = new HashMap<String, GenericTrait>();
    }

    public String[] accessSavingThrows() {
        // Replaces a missing value with the one-element array {""} and keeps it, so getSaves
        // returns that array from then on.
        if (null == _savingThrows) {
            _savingThrows = new String[]{""};
        }
        return _savingThrows;
    }

    public String[] accessCreatureClassType() {
        return _classType;
    }

    public String[] accessWeapons() {
        return _weapons;
    }

    public String[] accessArmor() {
        return _armor;
    }

    public String[] accessTools() {
        return _tools;
    }

    public String[] accessPrimaryAbility() {
        return _primaryAbility;
    }

    public String[] accessSecondaryAbility() {
        return _secondaryAbility;
    }

    public String[] accessClassType() {
        return _classType;
    }


    /**
     * True only when a capability exists, its universe has at least one flattened spell, and its
     * binder holds at least one spell; any missing piece gives false.
     */
    public boolean isSpellcaster() {
        if (_spellCasting == null) {
            return false;
        }
        if (accessSpellcasting().accessUniverse() != null) {
            if (accessSpellcasting().accessUniverse().accessFlattenedSpells().length > 0) {
                if (accessSpellcasting().accessSpellBinder() != null) {
                    if (!accessSpellcasting().accessSpellBinder().accessSpells().isEmpty()) {
                        return true;
                    }
                } else {
                    return false;
                }

            }
        }

        return false;
    }

    /**
     * Dereferences the capability directly, so call it only when getSpellCasting is non-null.
     */
    public Byte getSpellcasterAbility() {
        return _spellCasting.accessAbility();
    }

    /**
     * The cast truncates toward zero, so level 5 at rate 0.75 gives 3.75, which becomes 3.
     */
    public int resolveBAB(int classLevel) {
        int retv = (int) (classLevel * _attackRate);
        return retv;
    }

    public void setCR(String CR) {
        this._CR = CR;
        assignProperty(Keys.CHALLENGE_RATING, _CR);
    }

    public String getCR() {
        return _CR;
    }

    public String accessCR() {
        return _CR;
    }

    /**
     * An override on the creature wins. Otherwise the creature's CR is parsed as an integer, with
     * blank read as 0 and unparsable text such as "1/2" read as 1, then multiplied by the given
     * rate and rounded up: CR 5 at rate 0.75 gives 3.75, which becomes 4. The result also
     * overwrites this template's _CR field, but not its map entry.
     */
    public int resolveBABbyCR(CreatureTemplate creature, double attackRate) {

        if (creature.hasOverrideBAB()) {
            return creature.getOverrideBAB();
        }

        int CR;

        try {
            CR = (StringUtils.isNotBlank(creature.accessCR())) ? Integer.parseInt(creature.accessCR()) : 0;
        } catch (Exception e) {
            CR = 1;
        }
        double base = Math.ceil(CR * attackRate);
        int BAB = (int) base;
        _CR = String.valueOf(BAB);

        return BAB;
    }

    /**
     * Same truncating formula as resolveBAB: level 8 at rate 0.5 gives 4.
     */
    public int resolveProficiencyBonus(int classLevel) {
        return (int) (classLevel * _attackRate);
    }

    public CreatureCapabilityTemplate_SpellCaster accessSpellcasting() {
        return _spellCasting;
    }

    /**
     * Builds the template from constructor-level values first, then mirrors each present key into
     * its map, decodes list fields, traits and saves, and finishes with spellcasting, which runs
     * whether or not a SpellCaster key exists.
     */
    public static CreatureClassTemplate decode(SpellBinder binderSpells, String name, Properties props) {

        // A missing value decodes as "0", which gives {0, 1}; an array longer than one selects the
        // constructor that keeps the whole progression.
        float[] attackRate = decodeAttackRate(props.getProperty(Keys.ATTACK_RATE, "0"));

        byte[] goodSaves = decodeGoodSaves(props.getProperty(Keys.GOOD_SAVES));

        // Hit die defaults to d8, and HitDie takes precedence over HitDice.
        String hitDie = "d8";
        if (props.containsKey(Keys.HIT_DIE)) {
            hitDie = decodeHitDie(props.getProperty(Keys.HIT_DIE));
        } else if (props.containsKey(Keys.HIT_DICE)) {
            hitDie = decodeHitDie(props.getProperty(Keys.HIT_DICE));
        }


        String[] variants = new String[0];
        if (props.containsKey(Keys.VARIANTS)) {
            variants = decodeString(Keys.VARIANTS, props);
        }
        String variantOfClass = "";
        if (props.containsKey(Keys.VARIANT_OF_CLASS)) {
            // Only the first listed item becomes the parent class name.
            variantOfClass = decodeString(Keys.VARIANT_OF_CLASS, props)[0];
        }


        CreatureClassTemplate template;
        if (attackRate.length > 1) {
            template = new CreatureClassTemplate(name, attackRate[0], attackRate, goodSaves, hitDie, variantOfClass, variants);
        } else {
            template = new CreatureClassTemplate(name, attackRate[0], goodSaves, hitDie, variantOfClass, variants);
        }
        // props becomes the raw set itself, so every assignProperty call below also writes into
        // the caller's Properties.
        template.setRawProperties(props);

        if (props.containsKey(Keys.SOURCE)) {
            template.setSource(props.getProperty(Keys.SOURCE));
        }
        if (props.containsKey(Keys.PRODUCT)) {
            template.setProduct(props.getProperty(Keys.PRODUCT));
        }
        // Re-assigns text values into the map, because the constructors store these only as typed
        // fields.
        if (props.containsKey(Keys.ATTACK_RATE)) {
            template.assignProperty(Keys.ATTACK_RATE, props.getProperty(Keys.ATTACK_RATE));
        }

        if (props.containsKey(Keys.GOOD_SAVES)) {
            template.assignProperty(Keys.GOOD_SAVES, props.getProperty(Keys.GOOD_SAVES));
        }
        if (props.containsKey(Keys.HIT_DIE)) {
            template.assignProperty(Keys.HIT_DIE, props.getProperty(Keys.HIT_DIE));
        } else if (props.containsKey(Keys.HIT_DICE)) {
            template.assignProperty(Keys.HIT_DICE, props.getProperty(Keys.HIT_DICE));
        }
        if (props.containsKey(Keys.VARIANTS)) {
            template.assignProperty(Keys.VARIANTS, props.getProperty(Keys.VARIANTS));
        }
        if (props.containsKey(Keys.VARIANT_OF_CLASS)) {
            template.assignProperty(Keys.VARIANT_OF_CLASS, props.getProperty(Keys.VARIANT_OF_CLASS));
        }

        // decodeString returns an empty array for an absent key, so these list fields are non-null
        // after decode.
        template._classType = decodeString(Keys.CLASS_TYPE, props);
        if (props.containsKey(Keys.CLASS_TYPE)) {
            template.assignProperty(Keys.CLASS_TYPE, props.getProperty(Keys.CLASS_TYPE));
        }
        template._primaryAbility = decodeString(Keys.PRIMARY_ABILITY, props);
        if (props.containsKey(Keys.PRIMARY_ABILITY)) {
            template.assignProperty(Keys.PRIMARY_ABILITY, props.getProperty(Keys.PRIMARY_ABILITY));
        }
        template._secondaryAbility = decodeString(Keys.SECONDARY_ABILITY, props);
        if (props.containsKey(Keys.SECONDARY_ABILITY)) {
            template.assignProperty(Keys.SECONDARY_ABILITY, props.getProperty(Keys.SECONDARY_ABILITY));
        }

        template._skills = decodeString(Keys.SKILLS, props);
        if (props.containsKey(Keys.SKILLS)) {
            template.assignProperty(Keys.SKILLS, props.getProperty(Keys.SKILLS));
        }
        template._weapons = decodeString(Keys.WEAPONS, props);
        if (props.containsKey(Keys.WEAPONS)) {
            template.assignProperty(Keys.WEAPONS, props.getProperty(Keys.WEAPONS));
        }
        template._armor = decodeString(Keys.ARMOR, props);
        if (props.containsKey(Keys.ARMOR)) {
            template.assignProperty(Keys.ARMOR, props.getProperty(Keys.ARMOR));
        }
        template._tools = decodeString(Keys.TOOLS, props);
        if (props.containsKey(Keys.TOOLS)) {
            template.assignProperty(Keys.TOOLS, props.getProperty(Keys.TOOLS));
        }

        if (props.containsKey(Keys.FEATURES)) {
            // Traits are decoded from the same props, and only when a Features key exists.
            template._traits = CreatureTemplate_Traits.decodeTraits(template, props);
            template.assignProperty(Keys.FEATURES, props.getProperty(Keys.FEATURES));
        }

        template._savingThrows = decodeString(Keys.SAVING_THROWS, props);
        if (props.containsKey(Keys.SAVING_THROWS)) {
            template.assignProperty(Keys.SAVING_THROWS, props.getProperty(Keys.SAVING_THROWS));
        }

        // When no SavingThrows are listed, the GoodSaves text is split into save names instead.
        if (template._savingThrows.length == 0 && props.containsKey(Keys.GOOD_SAVES)) {
            template._savingThrows = decodeString(Keys.GOOD_SAVES, props);
            template.assignProperty(Keys.GOOD_SAVES, props.getProperty(Keys.GOOD_SAVES));
        }


        if (props.containsKey(Keys.SPELL_CASTER)) {
            // Errors are caught in decodeSpellCasting, which then returns empty Properties, so
            // decode continues.
            Properties spellProps = decodeSpellCasting(binderSpells, template, props);
            template.assignProperty(Keys.SPELL_CASTER, props.getProperty(Keys.SPELL_CASTER));
            // Reset the prop for spells in the Map
            Set<String> keys = spellProps.stringPropertyNames();
            // Spell properties go to the shared static before being copied; keys outside KEYS are
            // refused and logged.
            template.assignSpellProperties(spellProps);
            for (String key : keys) {
                template.assignProperty(key, spellProps.getProperty(key));
            }

        } else {
            Properties spellProps = decodeSpellCasting(binderSpells, template, props);
            // Without a SpellCaster key, a default prepared caster using INT is recorded.
            template.assignProperty(Keys.SPELL_CASTER, "com.calsatro.d20.plugin.dnd.creature.SpellCasterTemplate_Prepared|INT");
            // Reset the prop for spells in the Map
            Set<String> keys = spellProps.stringPropertyNames();
            template.assignSpellProperties(spellProps);
            for (String key : keys) {
                template.assignProperty(key, spellProps.getProperty(key));
            }

        }

        return template;
    }

    /**
     * An absent key gives an empty array; an empty value gives {""}, because splitting "" returns
     * one empty item.
     */
    public static String[] decodeString(String key, Properties props) {


        if (props.containsKey(key)) {
            String[] thing = decodeLine(props.getProperty(key));
            if (thing != null)
                return thing;
        }
        return new String[0];
    }

    /**
     * "0.75" gives {0.75, 1}; "1|0.5|0.5" gives {1, 0.5, 0.5}; non-numeric items throw
     * NumberFormatException.
     */
    private static float[] decodeAttackRate(String str) {
        List<String> gs = Arrays.asList(str.split("\\s*\\" + DELIMITER + "\\s*"));
        float[] vals;

        // A value made only of delimiters, such as "|", splits to nothing and yields {0, 0}.
        if (gs.size() <= 0) return new float[]{0f, 0f};

        if (gs.get(0) == null) {
            gs.set(0, "0");
        }
        if (gs.size() < 2)
            return new float[]{Float.valueOf(gs.get(0)), 1f};

        vals = new float[gs.size()];
        for (int i = 0; i < gs.size(); i++) {
            vals[i] = Float.valueOf(gs.get(i));
        }

        return vals;

    }

    /**
     * String.split drops trailing empty items, so "a | b|" becomes {"a", "b"}.
     */
    private static String[] decodeLine(String str) {
        List<String> gs = Arrays.asList(str.split("\\s*\\" + DELIMITER + "\\s*"));
        String[] saves = new String[gs.size()];
        for (byte i = 0; i < saves.length; i++) {
            if (gs.get(i) == null) {
                gs.set(i, "0");
            }
            saves[i] = gs.get(i);
        }
        return saves;
    }

    private static byte[] decodeGoodSaves(String str) {
        return null;
    }


    private static String decodeHitDie(String str) {
        return str;
    }

    /**
     * The capability is created from props and set on the template, which mirrors its properties,
     * and is then asked to decode its spell properties. Any exception is logged as a warning and
     * empty Properties are returned, even if the capability was already set.
     */
    private static Properties decodeSpellCasting(SpellBinder binderSpells, CreatureClassTemplate template,
                                                 Properties props) {
        Properties spellProps = new Properties();
        try {
            template.setSpellCasting(CreatureCapabilityTemplate_SpellCaster.instantiate(binderSpells, props));
            spellProps = template.getSpellCasting().decode(template, props);
        } catch (Exception e) {
            LoggingManager.warn(CreatureClassTemplate.class,
                    "Failed to decodeSpellCasting for " + template.accessName(), e);
        }
        return spellProps;
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof CreatureClassTemplate)
            return _name.compareTo(((CreatureClassTemplate) o)._name);

        return 0;
    }

    @Override
    public String toString() {
        return _name;
    }

    @Override
    public void setEnabled(boolean require) {
        super.setEnabled(require);
    }

    /**
     * Syncs the class binder with t's enabled flag, not this template's: a registered, disabled
     * class is removed, an unregistered, enabled class is added, and any other case changes
     * nothing.
     */
    public void updateInStorage(CreatureClassTemplate t) throws IOException, XMLException {
        CreatureClassBinder ccb = Rules.getInstance().getAbstractApp().accessBinder_CreatureClass();
        if (ccb.hasClass(t.getName())) {
            if (!t.isEnabled()) {
                ccb.removeCreatureClassTemplate(t);
            }
        } else if (t.isEnabled()) {
            ccb.addCreatureClassTemplate(t);
        }
    }

    public String encode() {
        if (getRawSource() != null && !getRawSource().isEmpty()) return getRawSource();

        // Without any name there is nothing to key the text on, so an empty string is returned.
        if (_properties.get(Keys.CLASS_NAME) == null) {
            if (getName() == null) {
                return "";
            } else {
                assignProperty(Keys.CLASS_NAME, getName());
            }
        }
        // The returned object is the live raw set, so the FeaturesN and spell entries written
        // below persist in this template's raw properties.
        Properties sorted = getRawProperties();
        if (_traits != null) {
            // Groups trait names by level in a TreeMap and drops duplicate names within a level;
            // two level-3 traits A and B produce "Features3=A|B|", with a trailing delimiter.
            Map<Integer, ArrayList<String>> sortedTraits = new TreeMap<Integer, ArrayList<String>>();
            int highest = 0;
            for (Map.Entry<String, GenericTrait> t : _traits.entrySet()) {
                ArrayList<String> levelList = new ArrayList<String>();
                if (sortedTraits.get(t.getValue().getLevel()) != null) {
                    levelList = sortedTraits.get(t.getValue().getLevel());
                }
                if (!levelList.contains(t.getValue().getName())) {
                    levelList.add(t.getValue().getName());
                }
                sortedTraits.put(t.getValue().getLevel(), levelList);

                if (t.getValue().getLevel() > highest)
                    highest = t.getValue().getLevel();
            }

            // Levels are visited from 0 up to the highest level, so traits at negative levels are
            // never written.
            for (int i = 0; i <= highest; i++) {
                if (sortedTraits.containsKey(i)) {
                    ArrayList<String> list = sortedTraits.get(i);
                    String traitsString = "";
                    for (String item : list) {
                        traitsString += item + "|";
                    }
                    sorted.setProperty(Keys.FEATURES + i, traitsString);
                }
            }
        }

        try {
            // Spell properties are copied straight into the raw set, bypassing the KEYS check;
            // failures are printed and encoding continues.
            if (accessSpellcasting() != null) {
                if (accessSpellcasting().getSpellProps() != null) {
                    Set<String> skeys = accessSpellcasting().getSpellProps().stringPropertyNames();
                    for (String sp : skeys) {
                        sorted.setProperty(sp, accessSpellcasting().getSpellProps().getProperty(sp));
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("encode: " + e);
        }

        sorted = getSortedProperties(sorted);

        Set<String> allKeys = sorted.stringPropertyNames();
        List<String> keys = new ArrayList<String>(allKeys);

        Collections.sort(keys);

        StringBuffer buffer = new StringBuffer();
        // The class name is written first so that it heads the text; the loop below skips it.
        if (sorted.getProperty(Keys.CLASS_NAME) != null) {
            buffer.append(Keys.CLASS_NAME + "=" + sorted.getProperty(Keys.CLASS_NAME));
            buffer.append(System.getProperty("line.separator"));
            _rawProperties.setProperty(Keys.CLASS_NAME, sorted.getProperty((Keys.CLASS_NAME)));
        }
        for (String key : keys) {
            if (key.equalsIgnoreCase(Keys.CLASS_NAME)) continue;
            // Variant keys are left out of the encoded text.
            if (key.equalsIgnoreCase(Keys.VARIANTS)) continue;
            if (key.equalsIgnoreCase(Keys.VARIANT_OF_CLASS)) continue;
            buffer.append(key + "=" + sorted.getProperty(key));
            buffer.append(System.getProperty("line.separator"));
        }

        // Caches the text, so later calls return it until the raw source is cleared.
        setRawSource(buffer.toString());
        return buffer.toString();
    }

    public boolean sameNameAndSourceType(CreatureClassTemplate cct) {
        if (this == null) return false;
        // Names are compared ignoring case; StringUtils treats two null sources as equal.
        if (getName().equalsIgnoreCase(cct.getName()) && StringUtils.equalsIgnoreCase(getSource(), cct.getSource()))
            return true;
        return false;
    }


}
