/*
 * Feature of type "Spell" whose name starts as the placeholder "?".
 */
package com.ralvavia.temp_extraction.plugin.feature.model;

public class Spell
        extends Feature {
    public Spell() {
        this.name = "?";
        this.featureType = "Spell";
    }
}
