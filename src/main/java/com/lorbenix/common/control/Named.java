/*
 * Types that give out a name as a String through getName.
 */
package com.lorbenix.common.control;

public interface Named
{
	public String getName();
}
