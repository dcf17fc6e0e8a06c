package com.calsatro.lf;

/**
 * An HTMLBuilder for tooltips: the text is opened as HTML, and conclude() closes it, so Swing
 * renders the markup.
 */
public class HTMLTooltip extends HTMLBuilder {

	public HTMLTooltip() {
		htmlOn();
	}

	@Override
	public String conclude() {
		htmlOff();
		return super.conclude();
	}

	/**
	 * Makes a plain tip render as HTML; null stays null and text that is already HTML is kept as
	 * it is.
	 */
	public static String wrap(String tip) {
		if (null == tip)
			return null;
		if (tip.regionMatches(true, 0, "<html>", 0, 6))
			return tip;
		return "<HTML>" + tip + "</HTML>";
	}
}
