/*
 * Models dice notation as a count, a side count, a modifier and an optional fixed result, built
 * either from numbers or by parsing strings such as "3d8-2". Calling roll() creates a RollResult,
 * whose constructor draws every die at once from a single static Random that the static
 * initializer creates when the class loads. The torg, keep, open and AD flags are copied into the
 * RollResult at that moment. A RollResult totals its rolls plus the modifier and, when a
 * preference allows, pushes its dice and results to an EnhancedGameLogGump. ParseDice splits a
 * longer expression into terms and stores one Dice per term for getRolls.
 */
package com.calsatro.d20.common.dice;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.gamelog.EnhancedGameLogGump;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.uncommons.maths.random.AESCounterRNG;
import org.uncommons.maths.random.DefaultSeedGenerator;
import org.uncommons.maths.random.DiscreteUniformGenerator;
import org.uncommons.maths.random.MersenneTwisterRNG;

/**
 * This class represents a standard dice notation. For example 2d6+2 represents 2 dice with six sides each plus
 * a modifier of 2.
 */
public final class Dice
		implements Serializable {
	private static final long serialVersionUID = -1472603490295323285L;

	private static final Logger logger = Logger.getLogger(Dice.class);

	/**
	 * Compares count, sides, modifier and fixed result; the torg, keep, open and AD flags are not
	 * compared.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Dice))
			return false;

		final Dice other = (Dice) obj;

		return this._num == other._num &&
				this._sides == other._sides &&
				this._mod == other._mod &&
				this._result == other._result;
	}

	public int hashCode() {
		// toString covers count, sides and modifier only, so Dice that are equal always hash
		// alike; Dice that differ only in fixed result share a hash, which is allowed.
		return this.toString().hashCode();
	}

	/**
	 * Holds the Dice by reference rather than as a copy, so total() reads the modifier as it
	 * stands when total() is called, not when the dice were rolled.
	 */
	public static class RollResult
			implements Serializable {
		private final Dice _dice;
		private List<Integer> _rolls;
		private final boolean _ad;
		private final boolean _torg;
		private final boolean _open;
		private final boolean _keep;

		private RollResult(Dice dice) {
			this._dice = dice;

			this._ad = dice.isAD();
			this._keep = dice.isKeep();
			// Torg rerolls apply when the Dice asks for them or when the app-wide "useTorgDice"
			// preference is on.
			this._torg = dice.isTorg() || Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("useTorgDice");
			this._open = dice.isOpen();

			int roll = 0;

			this._rolls = new ArrayList<Integer>(_dice._num);
			// On a torg d20, a 10 or 20 is still recorded, but i-- adds one more pass. For
			// example, 1d20 that rolls 10 and then 7 gives rolls [10, 7], so the list can grow
			// longer than _num.
			for (int i = 0; i < this._dice._num; i++) {
				// A positive fixed result replaces each of the num dice; extra torg dice roll
				// normally. Zero means roll normally.
				if (this._dice._result > 0 && this._rolls.size() < this._dice._num) {
					roll = this._dice._result;
					// With a fixed result of 10 on a torg d20, the first die records 10, and the
					// extra pass finds the list already holding _num entries, so it falls through
					// to a random roll.
					if (_torg && _dice._sides == 20 && (roll == 10 || roll == 20)) {
						logger.warn(">> Rolled " + roll + " TORG!!");
						i--;
					}
				} else if (this._dice._sides > 0) {
					// All RollResults share _random, so drawing under its lock keeps threads from
					// using the generator at the same moment; each value is uniform in 1..sides.
					synchronized (_random) {
						int sides = this._dice._sides;
						DiscreteUniformGenerator gen = new DiscreteUniformGenerator(1, sides, _random);

						roll = gen.nextValue();
						if (_torg && _dice._sides == 20 && (roll == 10 || roll == 20)) {
							logger.warn(">> Rolled " + roll + " TORG!!");
							i--;
						}
					}
				} else {
					// A zero-sided die records 0 for each die, and total() then returns just the
					// modifier.
					roll = 0;
				}
				this._rolls.add(roll);
			}
		}

		//region Push to DiceBox CLIENT
		public void SendToDiceBox(String color, int[] rolls) {
			// Copies the int array into a list and delegates to the list form.
			ArrayList<Integer> rolled = new ArrayList<Integer>();
			for (int roll : rolls) {
				rolled.add(roll);
			}
			SendToDiceBox(color, rolled);
		}

		public void SendToDiceBox(String color) {
			// An empty list tells the full form to send this result's own rolls.
			SendToDiceBox(color, new ArrayList<Integer>());
		}

		public void SendToDiceBox(String color, ArrayList<Integer> rolls) {
			SendToDiceBox(color, null, rolls);
		}

		/**
		 * When rolling is non-null it replaces the dice notation shown and no results are set;
		 * otherwise the notation and results are derived from the Dice.
		 */
		public void SendToDiceBox(String color, String rolling, ArrayList<Integer> rolls) {
			if (!Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("enablePushTo3DDice"))
				return;

			// Only the local reference is replaced, so the caller's list is left unchanged.
			if (rolls.isEmpty())
				rolls = new ArrayList<Integer>(_rolls);

			// The notation shown is capped at ten dice; a 14d6 request, for example, is shown as
			// 10d6.
			int num = Math.min(_dice._num, 10);

			try {
				EnhancedGameLogGump diceBox = (EnhancedGameLogGump) Rules.getInstance().getAbstractApp().accessMenu().retrieveGump(new EnhancedGameLogGump.Fido());
				if (rolling == null) {
					if (_dice.isAD()) {
						diceBox.setDice("2d20");
						diceBox.setResults(rolls);
					} else if (_dice._sides == 100) {
						if (num > 1)
							diceBox.setDice(num + "d100+" + num + "d10");
						else
							diceBox.setDice("1d100+1d10");

						String results = "";
						ArrayList<Integer> tens = new ArrayList<Integer>();
						ArrayList<Integer> ones = new ArrayList<Integer>();
						for (int i = 0; i < rolls.size(); i++) {
							// 00, 90, 80, 70, 60, 50, 40,30, 20, 10
							if (i > 0)
								results += " ";

							// A roll of 100 is shown as 0+0; a value below ten, such as 5, gets a
							// tens digit of 0.
							if (rolls.get(i) == 100) {
								tens.add(0);
								ones.add(0);
								results += "0+0";
							} else if (rolls.get(i) < 10) {
								tens.add(0);
								ones.add(rolls.get(i));
								results += "0+" + rolls.get(i);
							} else {
								// The first digit of a two-digit roll becomes the tens and the
								// second the ones, so 47 becomes 4 and 7.
								String rolled = String.valueOf(rolls.get(i));
								int ten = Integer.valueOf(rolled.substring(0, 1));
								int one = Integer.valueOf(rolled.substring(1));
								results += ten + "+" + one;
								tens.add(ten);
								ones.add(one);
							}
						}
						// Tens come first and ones after, so rolls [47, 5] are sent as [4, 0, 7,
						// 5].
						tens.addAll(ones);

						diceBox.setResults(tens);
					} else if (_dice._sides == 2) {
						if (num > 1)
							diceBox.setDice(num + "d6");
						else
							diceBox.setDice("1d6");
						diceBox.setResults(rolls);
					} else if (_dice._sides == 3) {
						if (num > 1)
							diceBox.setDice(num + "d6");
						else
							diceBox.setDice("1d6");
						diceBox.setResults(rolls);
					} else {
						if (num == 10) {
							// The copy keeps sides and modifier with the count set to ten, so
							// 14d6+2 is shown as 10d6+2.
							Dice dice = new Dice(_dice);
							dice.setNum(10);
							diceBox.setDice(dice.toString());
						} else
							diceBox.setDice(_dice.toString());

						diceBox.setResults(rolls);
					}
				} else {
					diceBox.setDice(rolling);
				}
				// The roll flag is set and the browser reloaded in the given color after either
				// branch has set the dice.
				diceBox.setRoll(true);
				diceBox.reloadBrowser(color);
			} catch (NullPointerException e) {

			}
		}
		//endregion

		public boolean isAD() {
			return _ad;
		}

		public Integer[] RollAD() {
			// Each call rolls a fresh copy that carries only count, sides and modifier, so the two
			// totals ignore _rolls, any fixed result and every flag.
			int r1 = _dice.roll(_dice);
			int r2 = _dice.roll(_dice);
			Integer[] rolls = new Integer[]{r1, r2};
			return rolls;
		}

		public Dice getDice() {
			// The copy keeps count, sides and modifier but drops the fixed result and the flags.
			Dice result = new Dice(_dice);
			return result;
		}

		/**
		 * Return the total of all rolls plus the modifier.  This value represents what should be displayed to the
		 * user.
		 */
		public int total() {
			// No dice or zero-sided dice give the modifier alone. Otherwise every recorded roll is
			// summed, extra torg dice included: 2d6+3 with rolls [4, 6] gives 13.
			if (_dice._num == 0) {
				return _dice._mod;
			}

			if (_dice._sides == 0) {
				return _dice._mod;
			}

			int result = 0;
			for (Integer roll : _rolls) {
				result += roll;
			}
			result += _dice._mod;

			return result;
		}

		/**
		 * Returns if there is more than one individual roll.
		 * @see #getIndividualRolls()
		 */
		public boolean hasIndividualRolls() {
			// Extra torg dice count toward the size of the list.
			return this._rolls.size() > 1;
		}

		/**
		 * Returns an unmodifiabe List of rolls.  These values are not modified by the modifier of the Dice.
		 */
		public List<Integer> getIndividualRolls() {
			// setIndividualRolls replaces the list, so a view taken before that call keeps showing
			// the old rolls.
			return Collections.unmodifiableList(this._rolls);
		}

		/**
		 * Sets the rolls to the rolls parameter.  This method should be used with care, however, it is used to reset the
		 * values based on conditions other than "auto generation".
		 */
		public void setIndividualRolls(ArrayList<Integer> rolls) {
			// Copies the argument, so later changes to the caller's list do not affect total().
			_rolls = new ArrayList<Integer>(rolls);
		}

		public List<Integer> accessIndividualRolls() {
			// Returns the live list, so changing it directly changes what total() returns.
			return this._rolls;
		}
	}

	//region Packaged Dice
	private ArrayList<Dice> _diceToRoll = new ArrayList<Dice>();
	private dev.diceroll.parser.Dice ParserDice;

	public Dice(Dice dice) {
		// Copies count, sides and modifier only; the fixed result stays 0 and the flags keep their
		// false defaults.
		init(dice._num, dice._sides, dice._mod);
	}

	public ArrayList<Dice> ParseDice(String dice) throws DiceFormatException {
		// Each match takes an optional parenthesis, an optional operator, optional digits and an
		// optional "d" with digits. Since every part is optional, find() also returns empty
		// matches, which add empty tokens.
		Pattern p = Pattern.compile("([()])?([-+/*])?([0-9]*)?([d][0-9]*)?");

		dice = dice.replaceAll("\\s+", "");
		Matcher m = p.matcher(dice);

		ArrayList<String> results = new ArrayList<String>();

		while(m.find()){
			String item = "";
			if(m.group(1) != null && !m.group(1).isEmpty()){
				item += m.group(1);
			}
			if(m.group(2) != null && !m.group(2).isEmpty()){
				item += m.group(2);
			}
			if(m.group(3) != null && !m.group(3).isEmpty()){
				// Round-tripping through Integer drops leading zeros, so "007" becomes "7".
				item += String.valueOf(Integer.valueOf(m.group(3)));
			}
			if(m.group(4) != null && !m.group(4).isEmpty()){
				item += m.group(4);
			}
			results.add(item);
		}

		ArrayList<Dice> retv = new ArrayList<Dice>();
		String item = "";
		String sign = "";
		for(int i = 0; i < results.size(); i++){
			// A token holding "(" starts an item that the next token is appended to, instead of
			// being turned into a Dice at once.
			if(results.get(i).contains("(")){
				item = results.get(i);
			} else {
				if(!results.get(i).contains(")")) {
					item += results.get(i);
				}
				if(results.get(i).contains(")")){
					if(results.get(i).matches("([+-/*]$)")){
					  Pattern sn = Pattern.compile("([+-/*]$)");
						Matcher match = sn.matcher(item);
						String thisSign = "";

						while(match.find()){
							if(match.group(0) != null && !match.group(0).isEmpty()){
								thisSign = match.group(0);
							}
						}
					}
					item += results.get(i).replaceAll("([+-/*]$)","").replace(")", "");
				}
				if(results.get(i).matches("([+-/*]^)")){
					sign = item.substring(0,1);
					item = results.get(i).substring(1);

				}
				if(results.get(i).matches("([+-/*]$)")){
					sign = item.substring(item.length()-1,item.length());
					item = item.substring(0,item.length()-1);
				}
				if(!item.isEmpty() || !item.equals("")){
					// Parentheses are stripped first; Dice(String) throws DiceFormatException for
					// any term without a "d".
					Dice die = new Dice(item.replaceAll("([()]+)",""));
					retv.add(die);
				}
				item = "";
			}
		}
		// Replaces the stored list, so getRolls returns this same list until the next parse.
		this._diceToRoll = retv;
		return this._diceToRoll;
	}

	public ArrayList<Dice> getRolls(){
		return _diceToRoll;
	}
	//endregion

	private boolean _torg = false;
	private boolean _keep = false;
	private boolean _open = false;
	private boolean _ad = false;

	/**
	 * Never negative: init, setNum and changeNum all reject values below zero.
	 */
	private int _num;
	/**
	 * Zero is allowed and yields zero-valued rolls; changeSides keeps the value above zero.
	 */
	private int _sides;
	private int _mod;
	/**
	 * Zero means roll normally; a positive value fixes each of the first _num dice.
	 */
	private int _result;

	public Dice(int num, int sides) {
		init(num, sides, 0);
	}

	public Dice(int num, int sides, int mod) {
		init(num, sides, mod);
	}

	public Dice(int num, int sides, int mod, int result) {
		init(num, sides, mod, result);
	}

	public Dice(int num, int sides, int mod, boolean ad){
		// The flag is set before init, and init leaves the flags untouched.
		setAD(ad);
		init(num, sides, mod);
	}


	public Dice(String dice) throws DiceFormatException {
		// With "3d8-2", the count is 3; after the "d" the text is "8-2", the sign is found at
		// index 1, sides becomes 8 and the modifier -2. With "d20", the "d" sits at index 0, so
		// the count stays 1.
		String mutable = dice.toLowerCase().trim();
		int num = 1;
		int sides = 1;
		int mod = 0;

		// Removes the prefix so that "dice2d6" parses as "2d6".
		if (mutable.startsWith("dice")) {
			mutable = mutable.replace("dice", "");
		}

		try {
			int index = mutable.indexOf("d");
			if (index < 0) {
				throw new DiceFormatException(dice, "d does not appear");
			} else if (index > 0) {
				num = Integer.parseInt(mutable.substring(0, index).trim());
			}

			mutable = mutable.substring(index + 1).trim();
			if ((mutable.indexOf("+") < 0) && (mutable.indexOf("-") < 0)) {
				sides = Integer.parseInt(mutable.substring(0, mutable.length()));
			} else {
				index = mutable.indexOf("+");
				if (index < 0) {
					index = mutable.indexOf("-");
					mod = -1;
				} else {
					mod = 1;
				}
				sides = Integer.parseInt(mutable.substring(0, index).trim());
				mutable = mutable.substring(index + 1).trim();
				mod *= Integer.parseInt(mutable);
			}

			init(num, sides, mod);

			if (mutable.indexOf("t") > 0) {
				System.out.println("Found t at " + mutable.indexOf("t"));
				_torg = true;
			}

			if (mutable.indexOf("k") > 0) {
				System.out.println("Found k at " + mutable.indexOf("k"));
				_keep = true;
			}

		} catch (Exception e) {
			// Any failure, including the inner DiceFormatException and number parse errors, is
			// rethrown carrying the text left after the last trim.
			throw new DiceFormatException(mutable);
		}
	}

	// Parses dice carrying a fixed result, e.g. "2d6+1r9"; only accepted from an authorized source
	public Dice(String dice, boolean auth) throws DiceFormatException {
		String mutable = dice.toLowerCase().trim();
		int num = 1;
		int sides = 1;
		int mod = 0;
		int result = 0;

		try {
			if (!auth)
				throw new DiceFormatException(dice, "Request not from an authorized source.");
			// An "r" must appear before any parsing is done. With "1d20r15" there is no sign, so
			// sides is read up to the "r" as 20 and the result as 15.
			int index = mutable.indexOf("r");
			if (index < 0) {
				throw new DiceFormatException(dice, "r does not appear");
			}
			index = mutable.indexOf("d");
			if (index < 0) {
				throw new DiceFormatException(dice, "d does not appear");
			} else if (index > 0) {
				num = Integer.parseInt(mutable.substring(0, index).trim());
			}

			mutable = mutable.substring(index + 1).trim();
			if ((mutable.indexOf("+") < 0) && (mutable.indexOf("-") < 0)) {
				sides = Integer.parseInt(mutable.substring(0, mutable.indexOf("r")).trim());
			} else {
				index = mutable.indexOf("+");
				if (index < 0) {
					index = mutable.indexOf("-");
					mod = -1;
				} else {
					mod = 1;
				}
				sides = Integer.parseInt(mutable.substring(0, index).trim());
				mutable = mutable.substring(index + 1).trim();
				mod *= Integer.parseInt(mutable.substring(0, mutable.indexOf("r")).trim());
			}
			index = mutable.indexOf("r");
			mutable = mutable.substring(index + 1).trim();
			result = Integer.parseInt(mutable);

			init(num, sides, mod, result);

		} catch (Exception e) {
			// Every failure, including the authorization check, is rethrown with the full input
			// string.
			throw new DiceFormatException(dice);
		}
	}

	private void init(int num, int sides, int mod) {
		// Zero dice and zero sides are accepted; only negative values are rejected.
		if (num < 0) {
			throw new IllegalArgumentException("Number of dice must be >= 0");
		} else if (sides < 0) {
			throw new IllegalArgumentException("Dice must have at least >= 0");
		}

		this._num = num;
		this._sides = sides;
		this._mod = mod;
	}

	private void init(int num, int sides, int mod, int result) {
		if (num < 0) {
			throw new IllegalArgumentException("Number of dice must be >= 0");
		} else if (sides < 0) {
			throw new IllegalArgumentException("Dice must have at least >= 0");
		} else if (result < 0)
			throw new IllegalArgumentException("Result must have at least >= 0");

		this._num = num;
		this._sides = sides;
		this._mod = mod;
		this._result = result;
	}

	/**
	 * Shared by every RollResult and guarded by synchronizing on the generator itself.
	 */
	private static final Random _random;

	static {
		long time = System.nanoTime();
		int numBytes = 8;
		byte[] timeSeed = new byte[numBytes];
		for (int i = 0; i < numBytes; i++)
			timeSeed[numBytes - i - 1] = (byte) (time >>> (i * numBytes));
		DefaultSeedGenerator seeder = DefaultSeedGenerator.getInstance();
		// The default is a Mersenne Twister seeded with 16 bytes from DefaultSeedGenerator, and it
		// stays in place if reading the preferences throws.
		Random rng = new MersenneTwisterRNG(seeder.generateSeed(numBytes * 2));
		try {
			// Runs when the class loads, so the "useFasterDice" preference is read only once. If
			// the AES counter generator cannot be built, a freshly seeded Mersenne Twister is used
			// instead.
			if (Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("useFasterDice")) {
				try {
					rng = new AESCounterRNG(seeder.generateSeed(numBytes * 2));
					logger.info("[Random Number Generator] using AESCounterRNG with 128-bit seed");
				} catch (Exception e) {
					rng = new MersenneTwisterRNG(seeder.generateSeed(numBytes * 2));
					logger.info("[Random Number Generator] using MersenneTwisterRNG with 128-bit seed");
				}
			} else {
				logger.info("[Random Number Generator] using MersenneTwisterRNG with 128-bit seed");
			}
		} catch (Exception e) {
			logger.warn("Error access app and prefs for dice configuration");
		}
		_random = rng;
	}

	public final int getResult(){
		return this._result;
	}

	public final int getNum() {
		return this._num;
	}

	public final void setNum(int num) {
		if (num < 0) {
			throw new IllegalArgumentException("num must be at least 0");
		}
		this._num = num;
	}

	public final int getSides() {
		return this._sides;
	}

	/**
	 * Unlike changeSides, this accepts zero.
	 */
	public final void setSides(int sides) {
		if (sides < 0) {
			throw new IllegalArgumentException("sides must be at least 1");
		}
		this._sides = sides;
	}

	public final int getMod() {
		return this._mod;
	}

	public final void setMod(int mod) {
		this._mod = mod;
	}

	/**
	 * Each call draws new dice, so two calls usually give different rolls.
	 */
	public RollResult roll() {
		return new RollResult(this);
	}

	public final int simpleRoll() {
		return roll().total();
	}

	public RollResult rollToResult(int[] targets) {
		// The constructor still draws random dice, and those draws are then replaced by the
		// targets. For 2d6+1 with targets {3, 5}, total() is 9.
		RollResult result = new RollResult(this);
		ArrayList<Integer> rolls = new ArrayList<Integer>();
		for (int target : targets) {
			rolls.add(target);
		}
		result.setIndividualRolls(rolls);
		return result;
	}

	public int calculateUnmodified(int roll) {
		// Undoes the modifier: a roll of 15 with a modifier of +3 gives 12.
		return roll - this._mod;
	}

	public static int roll(int num, int sides) {
		// The static helpers build plain Dice, so no fixed result or flags apply to them.
		return new Dice(num, sides, 0).simpleRoll();
	}

	public static int roll(int num, int sides, int mod) {
		return new Dice(num, sides, mod).simpleRoll();
	}

	public static int roll(Dice dice) {
		return new Dice(dice).simpleRoll();
	}

	public String toString() {
		// The count is omitted when it is 1, as is a zero modifier: 1d6-2 prints as "d6-2", which
		// Dice(String) reads back with a count of 1.
		StringBuffer txt = new StringBuffer();

		if (this._num != 1) {
			txt.append(this._num);
		}

		txt.append("d");

		txt.append(this._sides);

		if (this._mod > 0) {
			txt.append("+");
			txt.append(this._mod);
		} else if (this._mod < 0) {
			txt.append(this._mod);
		}

		return txt.toString();
	}

	public Dice multiplyForCrit(int multiplier) {
		// Count and modifier are scaled but sides are not, so 2d6+3 times 2 is 4d6+6; the fixed
		// result and flags are not carried over.
		return new Dice(this._num * multiplier, this._sides, this._mod * multiplier);
	}

	public boolean changeNum(int delta) {
		// Returns false and leaves the count unchanged if it would go negative; a count of 1 with
		// delta -2, for example, fails.
		if (this._num + delta >= 0) {
			this._num = (this._num + delta);
			return true;
		}
		return false;
	}

	public boolean changeSides(int delta) {
		// Requires at least one side afterward, which is stricter than setSides.
		if (this._sides + delta > 0) {
			this._sides += delta;
			return true;
		}
		return false;
	}

	public boolean changeMod(int delta) {
		// The modifier has no bounds, so this always succeeds.
		this._mod += delta;
		return true;
	}

	public static int d2() {
		// Each helper rolls a single plain die, uniform from 1 to N.
		return roll(1, 2, 0);
	}

	public static int d3() {
		return roll(1, 3, 0);
	}

	public static int d4() {
		return roll(1, 4, 0);
	}

	public static int d6() {
		return roll(1, 6, 0);
	}

	public static int d8() {
		return roll(1, 8, 0);
	}

	public static int d10() {
		return roll(1, 10, 0);
	}

	public static int d12() {
		return roll(1, 12, 0);
	}

	public static int d20() {
		return roll(1, 20, 0);
	}

	public static int d30() {
		return roll(1, 30, 0);
	}

	public static int d100() {
		return roll(1, 100, 0);
	}

	/**
	 * @deprecated This should not be instantiated
	 */
	@Deprecated
	public Dice() {
		// Skips init, so no range checks run; the result is a plain 1d6.
		this._num = 1;
		this._sides = 6;
		this._mod = 0;
	}

	public boolean isTorg() {
		return _torg;
	}

	public boolean isKeep() {
		return _keep;
	}

	public boolean isAD() {
		return _ad;
	}

	public boolean isOpen() {
		return _open;
	}

	public void setOpen(boolean open) {
		// RollResult copies the flags when it is created, so they must be set before roll() is
		// called.
		this._open = open;
	}

	public void setKeep(boolean keep) {
		this._keep = keep;
	}

	public void setTorg(boolean torg) {
		this._torg = torg;
	}

	public void setAD(boolean _ad) {
		this._ad = _ad;
	}
}
