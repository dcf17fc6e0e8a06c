/*
 * Represents a spell feature identified by a lowercased name plus a level. The validating
 * constructor lowercases the name and rejects reserved characters, and clone goes back through
 * that constructor. Ordering compares level first, then name. Equality compares level and the name
 * without regard to case, and the hash folds case the same way so equal spells hash alike. The
 * no-argument constructor sets only the feature type and leaves name and level unset.
 */
package com.calsatro.d20.common.game.spell;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;

import java.io.Serializable;
import java.util.Objects;

public class GenericSpell extends Feature implements Comparable, Serializable
{
    private static final long serialVersionUID = -3476498842845820771L;

    public static final String TYPE = "Spell";

    public static final char[] RESERVED = new char[]{'~', ';'};

    public GenericSpell()
    {
        featureType = TYPE;
    }

    public GenericSpell(String name, byte level)
            throws SpellMalformedException
    {
        // Lowercasing comes first, so both the reserved-character check and the stored field use
        // the lowercased form. The parameter shadows the field until the assignment below.
        name = name.toLowerCase();
        this.featureType = TYPE;
        for (int i = 0; i < RESERVED.length; i++)
        {
            if (name.indexOf(RESERVED[i]) != -1)
                throw new SpellMalformedException(name, RESERVED[i]);
        }
        this.name = name;
        this.level = level;
    }

    public String accessKey()
    {
        // The level is appended after an underscore: name "Fireball" at level 3 gives
        // "fireball_3".
        return name.toLowerCase() + "_" + level;
    }

    public String accessName()
    {
        return name.toLowerCase();
    }

    public byte accessLevel()
    {
        return level;
    }

    @Override
    public int compareTo(Object o)
    {
        // Orders by level difference, so level 1 against level 3 gives -2. Names are compared
        // case-sensitively only on a level tie. Anything that is not a spell compares as 0.
        if (o instanceof GenericSpell) {
            GenericSpell otherSpell = (GenericSpell) o;
            if (level != otherSpell.level)
                return level - otherSpell.level;
            return name.compareTo(otherSpell.name);
        }
        return 0;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof GenericSpell)) return false;

        GenericSpell spell = (GenericSpell) o;

        if (level != spell.level) return false;

        if (!name.equalsIgnoreCase(spell.name)) return false;

        return true;
    }

    @Override
    public GenericSpell clone()
    {
        try
        {
            // Rebuilding through the validating constructor yields a copy with the lowercased
            // name. If that constructor throws, the trace is printed and null is returned.
            GenericSpell spell = new GenericSpell(name, level);
            return spell;
        }
        catch (SpellMalformedException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int hashCode()
    {
        // A null name contributes 0. Objects.hash then combines the name hash with the level.
        return Objects.hash(name == null ? 0 : foldedHash(name), level);
    }

    // Hashes the name by case-folded code points, matching equalsIgnoreCase.
    private static int foldedHash(String s)
    {
        int h = 0;
        for (int i = 0; i < s.length(); )
        {
            int c = s.codePointAt(i);
            // For example, "Fire" and "FIRE" feed the same values for f, i, r and e, so their
            // hashes match.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(c));
            // Advancing by charCount steps over a surrogate pair as one code point.
            i += Character.charCount(c);
        }
        return h;
    }

    @Override
    public String toString()
    {
        return this.name.toLowerCase();
    }
}
