/*
 * Models a trait feature trigger with a level, a source, a name, a special ability, use counts, a
 * use type and short and long descriptions. The name and level constructor and the name-only
 * constructor validate the name and then call init. init fills null fields with defaults, clamps
 * negative use counts and derives the key through makeKey. The full constructor validates and
 * fills defaults itself, but it does not call init, so its key stays unset until makeKey or setKey
 * runs. compareTo orders by level, source and name, while equality and hashing combine the
 * superclass with key, action, descriptions and maximum uses. makeCopy produces a deep copy with a
 * fresh random id.
 */
package com.calsatro.d20.common.game.trait;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.creature.SpecialAbility;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class GenericTrait extends FeatureTrigger implements Comparable, Serializable
{
    private static final long serialVersionUID = 2558783513652509811L;

    public static final char[] RESERVED = {'~', ';'};

    public static final String DELIMITER = "|";

    public static final String FEATURES = "Features";
    public static final String TRAITS = "Traits";

    public static final byte NIL = -1;
    public static final byte NONE = 0;
    public static final byte NA = 1;
    public static final String[] USE_TEXT = new String[]{"-", "N/A"};

    public static final String TYPE_TRAIT = "Trait";

    public static <K, V extends Comparable<? super V>> Map<K, V>
    sortByValue(Map<K, V> map)
    {
        // Sorts the entries ascending by value and copies them into a LinkedHashMap, which keeps
        // that order. Collections.sort is stable, so entries with equal values keep the input
        // map's iteration order. Example: {a=3, b=1} becomes {b=1, a=3}.
        List<Map.Entry<K, V>> list =
                new LinkedList<Map.Entry<K, V>>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<K, V>>()
        {
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2)
            {
                return (o1.getValue()).compareTo(o2.getValue());
            }
        });

        Map<K, V> result = new LinkedHashMap<K, V>();
        for (Map.Entry<K, V> entry : list)
        {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    public static String makeKey(GenericTrait t)
    {
        // The parts are joined without a separator: level 2, name "Rage" and source "Barbarian"
        // give "2ragebarbarian". A null source adds nothing. The key is also stored on the trait
        // as a side effect.
        String key = "";
        key = key + t.getLevel();
        key = key + t.getName().toLowerCase();
        key = key + (t.getSource() != null ? t.getSource().toLowerCase() : "");
        t.setKey(key);
        return key;
    }

    @Override
    public void syncPropertiesFrom(FeatureTrigger trigger)
    {
        // The level and both descriptions are copied only from another GenericTrait. The trigger
        // is marked synchronized whatever its type.
        super.syncPropertiesFrom(trigger);

        if (trigger instanceof GenericTrait)
        {
            GenericTrait trait = (GenericTrait) trigger;
            setLongDescription(trait.getLongDescription());
            setLevel(trait.getLevel());
            setShortDescription(trait.getShortDescription());

        }

        setSynchronized();
    }

    public static class ByNameComparator implements Comparator<GenericTrait>
    {
        @Override
        public int compare(GenericTrait o1, GenericTrait o2)
        {
            // Orders by name without regard to case, unlike compareTo, which compares level and
            // source first.
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }

    public String _key;

    public SpecialAbility _action;
    public String _longDesc;
    public String _shortDesc;

    /**
     * A value of -1 or below means no count. The getters report such values as 0, while getUses
     * prints the raw number.
     */
    public byte _availableUses;
    public byte _maxUses;
    public String _useType;

    public GenericTrait()
    {
    }

    public GenericTrait(SpecialAbility action, byte level, String source, String name, byte[] uses, String useType, String shortDesc, String longDesc) throws TraitMalformedException {

        for (int i = 0; i < RESERVED.length; i++)
        {
            if (name.indexOf(RESERVED[i]) != -1)
            {
                throw new TraitMalformedException(name, RESERVED[i]);
            }
        }
        this._action = action;

        this.level = level;

        this.level = level;
        this.source = source;
        this.tab = source;
        this.name = name;

        // When uses is non-null, it is read as {available, maximum} and must have at least two
        // elements.
        if (null != uses)
        {
            this._availableUses = uses[0];
            this._maxUses = uses[1];
        }

        // A null use type becomes "-" and null descriptions become "". The action is stored as
        // given and may be null, because this constructor does not call init.
        if (null == this._useType)
        {
            if (null == useType)
                this._useType = USE_TEXT[0];
            else
                this._useType = useType;
        }
        if (null == this._shortDesc)
        {
            if (null == shortDesc)
                this._shortDesc = "";
            else
                this._shortDesc = shortDesc;
        }
        if (null == this._longDesc)
        {
            if (null == longDesc)
                this._longDesc = "";
            else
                this._longDesc = longDesc;
        }
    }

    /**
     * Sets level and source, then lets init fill the action, descriptions, use type and key.
     */
    public GenericTrait(String name, byte level, String source) throws TraitMalformedException {
        for (int i = 0; i < RESERVED.length; i++)
        {
            if (name.indexOf(RESERVED[i]) != -1)
                throw new TraitMalformedException(name, RESERVED[i]);
        }
        this._action = null;
        this.name = name;
        this.level = level;
        this.level = level;
        this.source = source;

        init();
    }

    /**
     * Only the name is set, so the level stays 0 and init defaults the source to "Custom". The key
     * for name "Aura" becomes "0auracustom".
     */
    public GenericTrait(String name) throws TraitMalformedException {
        for (int i = 0; i < RESERVED.length; i++)
        {
            if (name.indexOf(RESERVED[i]) != -1)
                throw new TraitMalformedException(name, RESERVED[i]);
        }
        this._action = null;
        this.name = name;

        init();
    }

    public void init()
    {

        // Every default applies only to a null field, so calling init again keeps values already
        // set.
        if (null == this._action) {
            this._action = new SpecialAbility();
        }
        if (null == this.name) {
            this.name = "Name";
        }
        if (this.level == 0) {
            this.level = 0;
        }
        if (null == this.source) {
            this.source = "Custom";
        }
        if (null == this._shortDesc) {
            this._shortDesc = "";
        }
        if (null == this._longDesc) {
            this._longDesc = "";
        }
        if (null == this._useType) {
            this._useType = USE_TEXT[NONE];
        }
        // Negative counts collapse to -1, so -5 becomes -1, while 0 and positive counts are left
        // unchanged.
        if (this._availableUses <= -1) {
            this._availableUses = -1;
        }
        if (this._maxUses <= -1) {
            this._maxUses = -1;
        }

        // The key is recomputed from the current level, name and source, so it only follows later
        // changes to those fields if init or makeKey runs again.
        makeKey(this);
    }

    public String getShortDescription()
    {
        return this._shortDesc;
    }

    public void setShortDescription(String s)
    {
        this._shortDesc = s;
    }

    public String getLongDescription()
    {
        return this._longDesc;
    }

    public void setLongDescription(String s)
    {
        this._longDesc = s;
    }

    public SpecialAbility getAction()
    {
        return this._action;
    }

    public void setAction(SpecialAbility a)
    {
        this._action = a;
    }

    public void setLevel(byte level)
    {
        this.level = level;
    }

    public byte getMaxUses()
    {
        if (this._maxUses <= -1) {
            return 0;
        }
        return this._maxUses;
    }

    public void setMaxUses(byte _maxUses)
    {
        this._maxUses = _maxUses;
    }

    public byte getAvailableUses()
    {
        if (this._availableUses <= -1) {
            return 0;
        }
        return this._availableUses;
    }

    public void setAvailableUses(byte _availableUses)
    {
        this._availableUses = _availableUses;
    }

    public String getUses()
    {
        // A null use type, or "none" in any case, yields "-". "At will" in any case is returned
        // alone. Otherwise the raw counts are shown, so 2, 3 and "per day" give "2/3 per day".
        if ((this._useType != null) && (!this._useType.equalsIgnoreCase("none")))
        {
            String avail = "";
            String max = "";
            String type = "";

            avail = String.valueOf(this._availableUses);

            max = String.valueOf(this._maxUses);

            type = this._useType;
            if (type.toLowerCase().equals("at will".toLowerCase())) {
                return type;
            }
            return "" + avail + "/" + max + " " + type;
        }

        return USE_TEXT[NONE];
    }

    public void setUses(byte[] uses)
    {
        // Reads indices 0 and 1, so the array needs at least two elements.
        setUses(uses[0], uses[1]);
    }

    public void setUses(byte available, byte maximum)
    {
        this._availableUses = available;
        this._maxUses = maximum;
    }

    public String getUseType()
    {
        return this._useType;
    }

    public void setUseType(String useType)
    {
        this._useType = useType;
    }

    public String getKey()
    {
        return this._key;
    }

    public void setKey(String key)
    {
        this._key = key;
    }

    public int compareTo(Object o)
    {
        if ((o instanceof GenericTrait))
        {
            GenericTrait otherTrait = (GenericTrait) o;
            // Orders by level difference, so 1 against 4 gives -3. Next comes source, with a null
            // source sorting before a non-null one, and then the name compared case-sensitively.
            // Objects of any other type compare as 0.
            if (this.level != otherTrait.level)
                return this.level - otherTrait.level;
            if (!Objects.equals(this.source, otherTrait.getSource()))
                return this.source == null ? -1 : otherTrait.getSource() == null ? 1 : this.source.compareTo(otherTrait.getSource());
            return this.name.compareTo(otherTrait.name);
        }
        return 0;
    }

    public String getType()
    {
        return TYPE_TRAIT;
    }

    public boolean greaterThan(Object o)
    {
        if (this == o) return false;
        if (!(o instanceof GenericTrait)) return false;

        GenericTrait trait = (GenericTrait) o;

        // Returns true as soon as any one check passes, checking level and then the lengths of
        // source, name, short description and long description. A lower level does not stop the
        // later checks, so a level-1 "Darkvision" is greater than a level-3 "Rage" because its
        // name is longer. The other trait's getters must return non-null wherever this trait's
        // field is non-null.
        if (this.level > trait.level) return true;

        if ((null != this.source) && (this.source.length() > trait.getSource().length())) return true;

        if ((null != this.name) && (this.name.length() > trait.getName().length())) return true;

        if ((null != this._shortDesc) && (this._shortDesc.length() > trait.getShortDescription().length())) return true;

        if ((null != this._longDesc) && (this._longDesc.length() > trait.getLongDescription().length())) return true;

        return false;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Requires the exact same class and superclass equality. Available uses and use type are
        // not compared, so traits differing only in those are equal.
        if ((o == null) || (getClass() != o.getClass())) return false;
        if (!super.equals(o)) return false;

        GenericTrait that = (GenericTrait) o;

        if (this._maxUses != that._maxUses) return false;
        if (this._key != null ? !this._key.equals(that._key) : that._key != null) return false;
        if (this._action != null ? !this._action.equals(that._action) : that._action != null) return false;
        if (this._longDesc != null ? !this._longDesc.equals(that._longDesc) : that._longDesc != null) return false;
        return this._shortDesc != null ? this._shortDesc.equals(that._shortDesc) : that._shortDesc == null;
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, on top of the superclass hash, so equal traits hash
        // alike.
        int result = super.hashCode();
        result = 31 * result + (this._key != null ? this._key.hashCode() : 0);
        result = 31 * result + (this._action != null ? this._action.hashCode() : 0);
        result = 31 * result + (this._longDesc != null ? this._longDesc.hashCode() : 0);
        result = 31 * result + (this._shortDesc != null ? this._shortDesc.hashCode() : 0);
        result = 31 * result + this._maxUses;
        return result;
    }

    public GenericTrait makeCopy()
    {
        // The deep copy comes from serialization, so nested objects such as the action are not
        // shared. The copy then gets a new random UUID so its id differs from the original's.
        GenericTrait copy = (GenericTrait) ObjectLibrary.deepCloneUsingSerialization(this);
        copy.setId(UUID.randomUUID().toString());
        return copy;
    }
}
