package com.calsatro.d20.common.dice;

/**
 * A {@link Dice} factory, suitable for producing Dice of
 * many different levels based on various constants or ratios.
 *
 */
public final class DiceFactory
{
	/**
	 * A null count, sides or mod means that field varies with the spawn level via its ratio; a
	 * non-null value is fixed.
	 */
	private Integer _count;
	private Integer _sides;
	private Integer _mod;

	// Ratio and Max fields will be "neutral"
	// by default.
	private float _countRatio;
	private float _sidesRatio;
	private float _modRatio;

	/**
	 * A null max means uncapped; a cap only limits from above.
	 */
	private Integer _countMax;
	private Integer _sidesMax;
	private Integer _modMax;

	
	public DiceFactory()
	{
		_count = new Integer(1);
		_sides = new Integer(6);
		_mod = new Integer(0);

		_countRatio = 1.0f;
		_sidesRatio = 1.0f;
		_modRatio = 1.0f;

		_countMax = null;
		_sidesMax = null;
		_modMax = null;
	}

	/**
	 * @return True iff the 'count' field will vary according to the level of
	 * the spawned Dice. False means its a fixed {@link #getCount()}.
	 */
	public boolean isCountVariable()
	{
		return (null == _count);
	}

	/**
	 * @return True iff the 'sides' field will vary according to the level of
	 * the spawned Dice. False means its a fixed {@link #getSides()}.
	 */
	public boolean isSidesVariable()
	{
		return (null == _sides);
	}

	/**
	 * @return True iff the 'mod' field will vary according to the level of
	 * the spawned Dice. False means its a fixed {@link #getMod()}.
	 */
	public boolean isModVariable()
	{
		return (null == _mod);
	}

	/**
	 * @return True iff the 'count' field will be "capped" according to the level
	 * of the spawned Dice. False means it will remain uncapped and can grow large
	 * as the level demands.
	 */
	public boolean isCountCapped()
	{
		return (null != _countMax);
	}

	/**
	 * @return True iff the 'sides' field will be "capped" according to the level
	 * of the spawned Dice. False means it will remain uncapped and can grow large
	 * as the level demands.
	 */
	public boolean isSidesCapped()
	{
		return (null != _sidesMax);
	}

	/**
	 * @return True iff the 'mod' field will be "capped" according to the level
	 * of the spawned Dice. False means it will remain uncapped and can grow large
	 * as the level demands.
	 */
	public boolean isModCapped()
	{
		return (null != _modMax);
	}

	/**
	 * The 'count' field will be a fixed value for all levels.
	 */
	public void fixCount(int value)
	{
		// Count must be at least 1
		value = Math.max(1, value);
		_count = new Integer(value);
	}

	/**
	 * The 'count' field will be multiplied by a ratio for
	 * every level.
	 */
	public void varyCount(float ratio)
	{
		// Clearing the fixed value is what makes isCountVariable true; the ratio has no effect
		// while a value is set.
		_count = null;
		_countRatio = ratio;
	}

	/**
	 * The 'sides' field will be a fixed value for all levels.
	 */
	public void fixSides(int value)
	{
		// Sides must be at least 1
		value = Math.max(1, value);
		_sides = new Integer(value);
	}

	/**
	 * The 'sides' field will be multiplied by a ratio for
	 * every level.
	 */
	public void varySides(float ratio)
	{
		_sides = null;
		_sidesRatio = ratio;
	}

	/**
	 * The 'mod' field will be a fixed value for all levels.
	 */
	public void fixMod(int value)
	{
		// Unlike count and sides, mod is not clamped and may be negative.
		_mod = new Integer(value);
	}

	/**
	 * The 'mod' field will be multiplied by a ratio for
	 * every level.
	 */
	public void varyMod(float ratio)
	{
		_mod = null;
		_modRatio = ratio;
	}

	/**
	 * The 'count' field will cap out at a certain level (above this the new
	 * count will be a constant).
	 */
	public void capCount(int value)
	{
		_countMax = new Integer(value);
	}

	/**
	 * The 'count' field will NOT cap out at another level (above this the
	 * new count can increase with the level).
	 */
	public void uncapCount()
	{
		_countMax = null;
	}

	/**
	 * The 'sides' field will cap out at a certain level (above this the new
	 * count will be a constant).
	 */
	public void capSides(int value)
	{
		_sidesMax = new Integer(value);
	}

	/**
	 * The 'sides' field will NOT cap out at another level (above this the
	 * new sides can increase with the level).
	 */
	public void uncapSides()
	{
		_sidesMax = null;
	}

	/**
	 * The 'mod' field will cap out at a certain level (above this the new
	 * count will be a constant).
	 */
	public void capMod(int value)
	{
		_modMax = new Integer(value);
	}

	/**
	 * The 'mod' field will NOT cap out at another level (above this the
	 * new mod can increase with the level).
	 */
	public void uncapMods()
	{
		_modMax = null;
	}

	static private int applyRatio(int level, float ratio)
	{
		// Math.round rounds halves up: level 5 with ratio 0.5 gives 2.5, which becomes 3; level 1
		// gives 1.
		return Math.round( ((float) level) * ratio);
	}

	public Dice spawn(int level)
	{
		// Get the count
		int count;
		if(isCountVariable())
			count = applyRatio(level, _countRatio);
		else
			count = _count.intValue();

		// Example: level 0 with ratio 1.0 gives count 0, which the floor below raises to 1, even
		// if the cap is below 1.
		if(isCountCapped())
			count = Math.min(count, _countMax.intValue());

		// Must be at least 1 after the cap is applied
		count = Math.max(1, count);

		// Get the sides
		int sides;
		if(isSidesVariable())
			sides = applyRatio(level, _sidesRatio);
		else
			sides = _sides.intValue();

		if(isSidesCapped())
			sides = Math.min(sides, _sidesMax.intValue());

		// Must be at least 1 after the cap is applied
		sides = Math.max(1, sides);

		// Get the mod
		int mod;
		if(isModVariable())
			mod = applyRatio(level, _modRatio);
		else
			mod = _mod.intValue();

		// Mod has no lower bound, so a negative level or ratio yields a negative mod.
		if(isModCapped())
			mod = Math.min(mod, _modMax.intValue());

		// Count and sides are at least 1 here, so the Dice constructor's checks cannot fail.
		return new Dice(count, sides, mod);
	}

	public Integer getCount()
	{
		return _count;
	}

	/**
	 * DO NOT CALL THIS METHOD... YOU SHOULD have used {@link #fixCount(int)}
	 */
	@Deprecated
	public void setCount(Integer count)
	{
		// Null makes the count level-dependent with the current ratio; values below 1 bypass
		// fixCount's clamp, though spawn still raises them to 1.
		_count = count;
	}

	public Integer getSides()
	{
		return _sides;
	}

	/**
	 * DO NOT CALL THIS METHOD... YOU SHOULD have used {@link #fixSides(int)}
	 */
	@Deprecated
	public void setSides(Integer sides)
	{
		_sides = sides;
	}

	public Integer getMod()
	{
		return _mod;
	}

	/**
	 * DO NOT CALL THIS METHOD... YOU SHOULD have used {@link #fixMod(int)}
	 */
	@Deprecated
	public void setMod(Integer mod)
	{
		_mod = mod;
	}

	public float getCountRatio()
	{
		return _countRatio;
	}

	/**
	 * DO NOT CALL THIS METHOD... YOU SHOULD have used {@link #varyCount(float)}
	 */
	@Deprecated
	public void setCountRatio(float countRatio)
	{
		_countRatio = countRatio;
	}

	public float getSidesRatio()
	{
		return _sidesRatio;
	}

	/**
	 * DO NOT CALL THIS METHOD... YOU SHOULD have used {@link #varySides(float)}
	 */
	@Deprecated
	public void setSidesRatio(float sidesRatio)
	{
		_sidesRatio = sidesRatio;
	}

	public float getModRatio()
	{
		return _modRatio;
	}

	/**
	 * DO NOT CALL THIS METHOD... YOU SHOULD have used {@link #varyMod(float)}
	 */
	@Deprecated
	public void setModRatio(float modRatio)
	{
		_modRatio = modRatio;
	}

	public Integer getCountMax()
	{
		return _countMax;
	}

	/**
	 * DO NOT CALL THIS METHOD... YOU SHOULD have used {@link #capCount(int)}
	 */
	@Deprecated
	public void setCountMax(Integer countMax)
	{
		_countMax = countMax;
	}

	public Integer getSidesMax()
	{
		return _sidesMax;
	}

	/**
	 * DO NOT CALL THIS METHOD... YOU SHOULD have used {@link #capSides(int)}
	 */
	@Deprecated
	public void setSidesMax(Integer sidesMax)
	{
		_sidesMax = sidesMax;
	}

	public Integer getModMax()
	{
		return _modMax;
	}

	/**
	 * DO NOT CALL THIS METHOD... YOU SHOULD have used {@link #capMod(int)}
	 */
	@Deprecated
	public void setModMax(Integer modMax)
	{
		_modMax = modMax;
	}

	static public void main(String[] args)
	{
		DiceFactory f;

		// Will increment in number, but not get
		// past 10 dice
		f = new DiceFactory();
		f.varyCount(1.0f);
		f.capCount(10);
		f.fixSides(6);
		f.fixMod(0);

		// Levels 0 and 1 print d6, level n prints nd6, and from level 10 on it stays 10d6.
		for(int n = 0; n < 20; n++)
			System.out.println("Level " + n + " -> " + f.spawn(n));

		// Will increment count and mod quite slowly, but
		// 1) The count will never be above 5
		// 2) The sides will always be 4
		// 3) The mod will never be above 5
		f = new DiceFactory();
		f.varyCount(0.5f);
		f.capCount(5);
		f.fixSides(4);
		f.varyMod(0.5f);
		f.capMod(5);

		// Ratio 0.5 with half-up rounding: level 1 prints d4+1, level 7 prints 4d4+4, and level 9
		// onward prints 5d4+5.
		for(int n = 0; n < 20; n++)
			System.out.println("Level " + n + " -> " + f.spawn(n));
	}
}
