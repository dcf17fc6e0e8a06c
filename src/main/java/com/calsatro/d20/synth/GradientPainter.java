/*
 * Fills panel and table-header backgrounds with a vertical two-colour gradient whose colours come
 * from the Synth style, with fixed hex defaults. Both overrides delegate to one paint routine,
 * which reuses a single cached GradientPaint across calls.
 */
package com.calsatro.d20.synth;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

public class GradientPainter extends SynthPainter {
	private static final String KEY_GRADIENT_COLOR_1="Gradient_Color1";
	private static final String KEY_GRADIENT_COLOR_2="Gradient_Color2";
	private static final String DEFAULT_GRADIENT_COLOR_1="FF0000";
	private static final String DEFAULT_GRADIENT_COLOR_2="0000FF";
	
	/**
	 * Shared by every component this painter draws, so components with different bounds or colours
	 * force a rebuild on each alternating call.
	 */
	private GradientPaint _paint;
	
	protected final void paint(SynthContext context, Graphics g, int x, int y, int w, int h) {
		// The gradient is cached and rebuilt whenever the colours or bounds of a call differ from
		// those it was built for.
		Color color1=SynthUtil.resolveColor(context, KEY_GRADIENT_COLOR_1, DEFAULT_GRADIENT_COLOR_1);
		Color color2=SynthUtil.resolveColor(context, KEY_GRADIENT_COLOR_2, DEFAULT_GRADIENT_COLOR_2);
		// Width is not compared because both gradient points share the same x, so the gradient
		// does not vary horizontally.
		if(null==this._paint || !color1.equals(this._paint.getColor1()) || !color2.equals(this._paint.getColor2())
				|| this._paint.getPoint1().getX()!=x || this._paint.getPoint1().getY()!=y
				|| this._paint.getPoint2().getY()!=y+h) {
			// For example, y=10 and h=50 runs color1 at row 10 to color2 at row 60.
			this._paint=new GradientPaint(x, y, color1, x, y+h, color2);
		}
		
		// Assumes the Graphics passed in is a Graphics2D; otherwise the cast throws
		// ClassCastException.
		Graphics2D g2=(Graphics2D) g;
		g2.setPaint(this._paint);
		g2.fillRect(x,y,w,h);
		g2.setPaint(null);
	}

	@Override
	public void paintPanelBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {
		this.paint(context, g, x, y, w, h);
	}
	
	@Override
	public void paintTableHeaderBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {
		paint(context, g, x, y, w, h);
	}
}
