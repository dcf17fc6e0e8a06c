package com.calsatro.animation;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * An animation run by MGAnimationSchedule: told each tick how many milliseconds passed, then
 * painted over the view.
 */
public interface MGAnimation
{
	public void recognizeDecay(int millisToDecay);

	public void paintImmediate(Graphics g, Dimension size);
}
