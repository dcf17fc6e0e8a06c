/*
 * A spell identified only by its name, taken from the first "|"-separated token of an encoded
 * string; any remaining tokens are ignored. equals, hashCode and compareTo all use that name
 * alone, so two templates with the same name match in sets and maps and sort next to each other.
 */
package com.calsatro.d20.common.game.spell;

import java.util.StringTokenizer;

public class SpellTemplate implements Comparable {

    private String _name;

    private static final String DELIM = "|";

    /**
     * For example, "Sleep|1|V,S" yields the name "Sleep". Input with no token makes nextToken
     * throw, which is rethrown as a SpellMalformedException carrying "Unnamed Spell".
     */
    public SpellTemplate(String encoded) throws SpellMalformedException {
        StringTokenizer sToke = new StringTokenizer(encoded, DELIM);

        try {
            // Only the name is decoded.
            this._name = sToke.nextToken();
            if (0 == this._name.length()) {
                throw new SpellMalformedException("Spell has empty name");
            }
        } catch (SpellMalformedException sme) {
            throw sme;
        } catch (Exception e) {
            throw new SpellMalformedException(null != _name ? _name : "Unnamed Spell");
        }
    }

    public String accessName() {
        return this._name;
    }

    public boolean equals(Object o) {
        return this._name.equals(((SpellTemplate) o)._name);
    }

    public int hashCode() {
        return this._name.hashCode();
    }

    /**
     * Orders by name; any argument that is not a SpellTemplate compares as 0.
     */
    public int compareTo(Object o) {
        if (o instanceof SpellTemplate) {
            return this._name.compareTo(((SpellTemplate) o)._name);
        } else return 0;
    }

}
