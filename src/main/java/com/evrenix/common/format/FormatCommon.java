package com.evrenix.common.format;

/**
 * Text helpers for building display names.
 */
public final class FormatCommon
{
	private FormatCommon()
	{
	}

	/** The text without the suffix, or the text unchanged if it does not end with it. */
	public static String stripSuffix(String text, String suffix)
	{
		if (text.endsWith(suffix))
			return text.substring(0, text.length() - suffix.length());
		return text;
	}

	/**
	 * Splits PascalCase into words: "TorchLight" gives "Torch Light". A run of capitals stays one
	 * word up to its last letter, so "HPBonus" gives "HP Bonus".
	 */
	public static String pascalToSpace(String text)
	{
		final StringBuilder buf = new StringBuilder(text.length() + 8);
		final int n = text.length();
		for (int i = 0; i < n; i++)
		{
			final char c = text.charAt(i);
			if (i > 0 && Character.isUpperCase(c))
			{
				final char prev = text.charAt(i - 1);
				final boolean nextIsLower = (i + 1 < n) && Character.isLowerCase(text.charAt(i + 1));
				if (Character.isLowerCase(prev) || Character.isDigit(prev) || (Character.isUpperCase(prev) && nextIsLower))
					buf.append(' ');
			}
			buf.append(c);
		}
		return buf.toString();
	}
}
