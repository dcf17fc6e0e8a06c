/*
 * Loads and serves the normal, hover and pressed icons for each die type from PNG files under
 * res/img/dicebag/dice/<set>/. loadDice builds a map from face count to an IconPack of three
 * icons. The "dad" pack is keyed by _adHash (21) because DAD has the same value as D20. The
 * getters look up a pack by face count, or the "dad" pack when asked, and use the D6 pack when no
 * entry exists. IconPack reads _diePath as it is built, so loadDice sets the path before building
 * any pack.
 */
package com.calsatro.d20.common.options.dice;

import com.lorbenix.common.logging.LoggingManager;

import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class DiceResources {

	/**
	 * Useful pseudo constants to signal different dice types
	 * REFACTOR: should be an enum
	 */
	public static final int D2 = 2;
	public static final int D3 = 3;
	public static final int D4 = 4;
	public static final int D6 = 6;
	public static final int D8 = 8;
	public static final int D10 = 10;
	public static final int D12 = 12;
	public static final int D20 = 20;
	public static final int D30 = 30;
	public static final int D100 = 100;
	/**
	 * Same value as D20, so it cannot serve as its own map key; loadDice tells it apart by its
	 * position in ALL_DICE instead.
	 */
	public static final int DAD = 20;

	/**
	 * Something of a kludge
	 * REFACTOR: should move to an enum less than a static array.
	 */
	public static final int[] ALL_DICE = new int[] {
			D2, D3, D4, D6, D8, D10, D12, D20, D30, D100, DAD};

	/**
	 * With 11 entries this is 9, the index of D100, so _adIndex is 10, the last slot, which holds
	 * DAD.
	 */
	public static final int _fixedDice = ALL_DICE.length - 2;

	public static final int _adIndex = _fixedDice + 1;

	public static final int _adHash = DAD + 1;

	private Map<Integer, IconPack> _dice;

	private String _diePath;

	/**
	 * Not static, so each pack reads the enclosing instance's current _diePath when it is
	 * constructed.
	 */
	private class IconPack {
		private final ImageIcon _normal;
		private final ImageIcon _hover;
		private final ImageIcon _click;

		private IconPack(String name) {
			_normal = DiceResources.loadIconNormal(_diePath, name);
			_hover = DiceResources.loadIconHover(_diePath, name);
			_click = DiceResources.loadIconPress(_diePath, name);
		}
	}

	public static final ImageIcon loadIconNormal(String folder, String name) {
		return loadIcon(folder, name);
	}

	public static final ImageIcon loadIconHover(String folder, String name) {
		return loadIcon(folder, name + "-hover");
	}

	public static final ImageIcon loadIconPress(String folder, String name) {
		return loadIcon(folder, name + "-click");
	}

	private static final ImageIcon loadIcon(String folder, String name) {
		return new ImageIcon("res/img/dicebag/dice/" + folder + '/' + name + ".png");
	}

	/**
	 * @param dir the directory to check for images
	 */
	public DiceResources(String dir) {
		loadDice(dir);
	}

	/**
	 * @return a descriptor for the current loaded die, if any 
	 */
	public String getCurrentDiePath(){
		return _diePath;
	}	

	public void loadDice(final String dir) {
		// A fresh map on every call, so loading a new set replaces every pack rather than merging
		// with the old ones.
		_dice = new HashMap<Integer, IconPack>();
		try {
			String activeDie = dir;
			// Only null or a blank name, such as a lone line break, falls back to the default set.
			if ((activeDie == null) || activeDie.trim().isEmpty()) {
				activeDie = "dice-blue";
			}

			_diePath = activeDie;

			// Walks from index 10 down to 0; for example, index 10 (DAD) is stored under key 21
			// with file "dad", while index 7 (D20) is stored under key 20 with file "d20".
			for (int i = ALL_DICE.length; i-- > 0;) {
				int face = ALL_DICE[i];
				if (i == _adIndex) {
					_dice.put(new Integer(_adHash), new IconPack("dad"));
				} else {
					_dice.put(new Integer(face), new IconPack("d" + face));
				}
			}

			LoggingManager.info(DiceResources.class, "Loaded dice icons.");
		} catch (Exception e) {
			LoggingManager
					.severe(
							DiceResources.class,
							"Failed to load all dice icons. "
									+ e.getMessage());
		}
	}

	private IconPack accessIcons(int sides) {
		IconPack icons = _dice.get(new Integer(sides));

		if (null == icons) {
			icons = _dice.get(new Integer(D6));
		}

		return icons;
	}

	/**
	 * When ad is true the face count is ignored and the "dad" pack is returned.
	 */
	private IconPack accessIcons(int sides, boolean ad) {
		if (ad) {
			IconPack icons = _dice.get(new Integer(_adHash));

			if (null == icons) {
				icons = _dice.get(new Integer(D6));
			}
			return icons;
		}
		IconPack icons = _dice.get(new Integer(sides));

		if (null == icons) {
			icons = _dice.get(new Integer(D6));
		}
		return icons;
	}

	public ImageIcon getDiceIcon(final int sides, final boolean ad) {
		return accessIcons(sides, ad)._normal;
	}

	public ImageIcon getDiceHoverIcon(final int sides, final boolean ad) {
		return accessIcons(sides, ad)._hover;
	}

	public ImageIcon getDiceClickIcon(final int sides, final boolean ad) {
		return accessIcons(sides, ad)._click;
	}
}
