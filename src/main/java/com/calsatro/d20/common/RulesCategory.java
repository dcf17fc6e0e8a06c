package com.calsatro.d20.common;

/**
 * The kinds of rules entries a reference (SRD) source lists.
 */
public enum RulesCategory {
    Skills,
    Spells,
    Feats,
    Classes
}
