package com.calsatro.d20.common.init;

import java.io.Serializable;

/**
 * Marks what may stand in the roster's initiative order besides creatures and effects, such as
 * the top-of-the-order marker or a placeholder for a creature that is not known here.
 */
public interface RosterMember extends Serializable {
}
