package com.calsatro.lf.ui;

/**
 * A value that supplies its own tooltip text.
 */
public interface TooltipProvider {

	String provideTooltip();
}
