package com.calsatro.d20.common.target;

/**
 * Told which creatures an action is aimed at.
 */
public interface TargetsMultipleCreatures {
	void assignTarget(Target_MultipleCreatureInPlay target);
}
