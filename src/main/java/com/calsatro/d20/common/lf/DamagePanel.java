/*
 * Paints a creature's damage as a coloured fill rising from the bottom and overlays a status icon
 * chosen from the death condition the app's rules resolve. The static methods take explicit bounds
 * and can draw for any creature; the component's own paint uses its full size and the creature
 * given to assignCreature, and only while _paintAlpha is true.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.rules.DeathConditionRule.DeathCondition;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class DamagePanel extends JComponent {
	private AbstractCreatureInPlay _creature;
	private volatile boolean _paintAlpha;
	private final AbstractApp<?> _app;
	
	public DamagePanel(AbstractApp<?> app) {
		_app=app;
		setLayout(new BorderLayout());
		_paintAlpha = true;
	}
	
	/**
	 * Needs a creature set through assignCreature first.
	 */
	public int accessHP(){
		return _creature.getTemplate().getHP();
	}
	
	public int accessHPMax(){
		return _creature.getTemplate().getHPMax();
	}
	
	protected DamagePanel(AbstractApp<?> app, boolean paintAlpha) {
		this(app);
		_paintAlpha = paintAlpha;
	}
	
	public void setPaintAlpha(boolean paintAlpha) {
		_paintAlpha = paintAlpha;
	}

	public void assignCreature(AbstractCreatureInPlay creature) {
		_creature = creature;
		repaint();
	}
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		// With a creature assigned and _paintAlpha true, paint draws the damage fill first and
		// then the status icon over it.
		if(_paintAlpha) {
			Dimension size = getSize();
			paintDamage(g, size.width, size.height, _creature, _app);
			paintStatus((Graphics2D)g, _creature, new Rectangle(0, 0, size.width, size.height), _app);
		}
	}

	public static void paintDamage(Graphics g, int w, int h, AbstractCreatureInPlay creature, AbstractApp<?> app) {
		paintDamage(g, 0, 0, w, h, creature, app);
	}
	
	/**
	 * Only a living creature at or above max HP returns without painting. For 0 < hp < hpMax, the
	 * fill height is h*(hpMax-hp)/hpMax: h=40, hpMax=20 and hp=15 give ratio 0.25, offset 30, and
	 * a 10-pixel bar at the bottom. A creature not Dead with hp <= 0 keeps ratio 1 and is filled
	 * fully in the damaged colour; a Dead one is filled fully in the dying colour.
	 */
	public static void paintDamage(Graphics g, int x, int y, int w, int h, AbstractCreatureInPlay creature, AbstractApp<?> app) {
		CreatureTemplate template = creature.getTemplate();
		int hp = template.getHP();
		int hpMax = template.getHPMax();
		
		float damageRatio = 1;
		DeathCondition rule = app.getAdditionalRules().getDeathCondition().resolve(app, hp, template);
		
		if(rule != DeathCondition.Dead) {
			g.setColor(D20LF.C.Creature.damaged());
			if(hp > 0) {
				if(hp >= hpMax) {
					return;
				}
				
				//Calculate bleed
				damageRatio = ((float)(hpMax - hp)) / hpMax;
			}
		} else {
			g.setColor(D20LF.C.Creature.dying());
		}
		
		int damageOffset = h - ((int)(h * damageRatio));
		g.fillRect(x, y + damageOffset, w, h - damageOffset);
	}

	public static void paintStatus(Graphics2D g2, AbstractCreatureInPlay creature, Rectangle mobBounds, AbstractApp<?> app) {
		CreatureTemplate template = creature.getTemplate();
		DeathCondition condition = app.getAdditionalRules().getDeathCondition().resolve(app, template.getHP(), template);
		
		Image imgStatus = null;
		// Priority is Dead, then Dying, then immobilized, then Disabled, so an immobilized
		// creature shows that icon even when it is also Disabled.
		if (condition == DeathCondition.Dead) {
			imgStatus = LAF.Icons.Status.DEAD;
		} else if (condition == DeathCondition.Dying) {
			imgStatus = LAF.Icons.Status.DYING;
		} else if (creature.isImmobilized()) {
			imgStatus = LAF.Icons.Status.IMMOBILIZED;
		} else if (condition == DeathCondition.Disabled) {
			imgStatus = LAF.Icons.Status.DISABLED;
		}
		
		if(imgStatus != null) {
			// The image is scaled to fill the given bounds; a fresh JLabel serves as the image
			// observer.
			g2.drawImage(imgStatus, mobBounds.x, mobBounds.y, mobBounds.width, mobBounds.height, new JLabel());
		}
	}
}
