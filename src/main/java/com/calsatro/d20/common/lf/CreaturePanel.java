/*
 * Paints a creature in play as a Swing component, resolving it through a reference on each
 * repaint. The image is drawn first, stretched over the component, followed by the damage overlay,
 * an effect marker and the status icons. Each layer paints over the ones before it. The static
 * helpers take any Graphics and bounds, so other painters can draw the same effect marker and
 * status icons.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureStatusBinder;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.CreatureReference;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class CreaturePanel extends JComponent{

	private final CreatureReference _ctr;
	
	private final AbstractApp _app;

	public CreaturePanel(CreatureReference ctr, AbstractApp app){
		_app = app;
		_ctr = ctr;
	}
	
	/**
	 * Marker edge is half the width, capped at 128: width 100 gives 50, while width 400 gives 200,
	 * capped to 128.
	 */
	private static int sizer(int full) {
		return Math.min((int)(full * 0.50), 128);
	}
	
	@Override
	protected void paintComponent(Graphics g){
		super.paintComponent(g);
		// Resolved at paint time so each repaint reflects the creature's current state.
		AbstractCreatureInPlay ctr = _ctr.ctr();
		Dimension size = getSize();
		//Paint graphic
		
		Image img = _app.accessImageProvider().getCreatureImage(ctr.getImageID());
		// Scales the whole source image to the full component size, without keeping its aspect
		// ratio.
		g.drawImage(img,
					0, 0,
					size.width, size.height,
					0, 0, 
					img.getWidth(this), img.getHeight(this),
					this);

		DamagePanel.paintDamage(g, size.width, size.height, ctr, _app);
		
		paintUnderEffect(g, ctr, size, this);
		
		Rectangle bounds = getBounds();
		paintStatus(g, _ctr.ctr(), _app.accessBinder_Status(), bounds, bounds.height, 8, this);
	}

	public static void paintStatus(final Graphics g, final AbstractCreatureInPlay ctr, final CreatureStatusBinder binder,
	                               final Rectangle bounds, final int pageW, final int numPerPage, final ImageObserver observer)
	{
		// Casts to Graphics2D, so callers must pass a Graphics that is one, as the Graphics Swing
		// hands to paint methods is.
		ctr.paintStatus((Graphics2D) g, binder, bounds, pageW, numPerPage, observer);
	}

	public static void paintUnderEffect(Graphics g, AbstractCreatureInPlay ctr, Rectangle bounds, ImageObserver observer) {
		// Draws nothing when there are no effects; otherwise draws the icon scaled into a square
		// at the top-left corner of the bounds.
		if(ctr.hasEffects()){
			ImageIcon icon = LAF.Icons.UNDER_EFFECT;
			int size = sizer(bounds.width);
			g.drawImage(icon.getImage(), 
						bounds.x, bounds.y, bounds.x + size, bounds.y + size,
						0, 0, icon.getIconWidth(), icon.getIconHeight(),  
						observer);
		}
	}
	
	public static void paintUnderEffect(Graphics g, AbstractCreatureInPlay ctr, Dimension size, ImageObserver observer) {
		// Treats the size as bounds starting at the origin, which matches the component's own
		// coordinates.
		paintUnderEffect(g, ctr, new Rectangle(0, 0, size.width, size.height), observer);
	}
}
