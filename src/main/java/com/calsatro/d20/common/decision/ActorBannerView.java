/*
 * Shows an actor as a banner: a square icon button on the left and the actor's name beside it.
 * When the actor wraps a creature in play, the button gets a hand cursor and an action that
 * demands that creature. It also gets a tooltip if the app shows tooltips. The creature's UIN is
 * kept so it can be painted over the icon while creature IDs are showing. Other actors get a plain
 * icon, and their UIN stays 0.
 */
package com.calsatro.d20.common.decision;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actor.D20Actor;
import com.calsatro.d20.common.actor.D20Actor_AbstractCreatureInPlay;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.util.ImageProvider;
import com.lorbenix.jadvanced.graphics.IconFactory;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class ActorBannerView extends JComponent {

	private final AbstractApp _app;

	private long _ctrUIN;

	/**
	 * Width and height of the square icon.
	 */
	public static final int W = 50;

	private static final Dimension SIZE_ICON = new Dimension(W, W);

	public ActorBannerView(AbstractApp app, long ctrUIN) {
		// Wraps whatever creature the app returns for this UIN.
		this(app, new D20Actor_AbstractCreatureInPlay(app.accessCreature(ctrUIN)));
	}

	public ActorBannerView(AbstractApp app, D20Actor actor) {
		this._app = app;
		// Stays 0 unless the actor wraps a non-null creature.
		this._ctrUIN = 0;

		ImageProvider imgProvider = app.accessImageProvider();

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		AbstractCreatureInPlay creature = null;
		if (actor instanceof D20Actor_AbstractCreatureInPlay) {
			creature = ((D20Actor_AbstractCreatureInPlay) actor).accessCreature();
			if (null != creature)
				this._ctrUIN = creature.getUIN();
		}
		// The creature is null for other actors, which leaves the button with no action, cursor or
		// tooltip.
		JButton buttonAttacker = buildCreatureButton(actor.declareImage(imgProvider), creature);

		setLayout(new BorderLayout(8, 0));
		add(buttonAttacker, BorderLayout.WEST);
		add(D20LF.L.labelCommon(actor.declareName(), SwingConstants.LEFT, 24));
	}

	/**
	 * The short overload below supplies SIZE_ICON and this banner as the image observer.
	 */
	private JButton buildCreatureButton(AbstractApp app, Image image, final AbstractCreatureInPlay creature,
			Dimension size, final ImageObserver imgObs) {
		JButton button = new CreatureButton(IconFactory.newImageIcon(image, size, imgObs));
		if (creature != null) {
			button.setCursor(new Cursor(Cursor.HAND_CURSOR));
			if (null != creature) {
				button.addActionListener(new DemandCreatureAction(app, creature));
				// The tooltip is added only when the app's tooltip setting is on at build time.
				if (_app.showTooltips())
					button.setToolTipText(creature.declareTooltip(app));
			}
		}
		return button;
	}

	private class CreatureButton extends JButton {

		private CreatureButton(Icon icon) {
			super(icon);
			setMargin(new Insets(0, 0, 0, 0));
			// With no margin and no border, the icon fills the button.
			setBorder(null);
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			Dimension size = getSize();

			Graphics2D g2 = (Graphics2D) g;
			// The setting is checked on each paint, so a change shows at the next repaint. The
			// last argument is half the button height, 25 for a 50-high button.
			if (_app.isCreatureIDShowing())
				D20LF.FX.paintMessageOverAlpha(g2, Long.toString(ActorBannerView.this._ctrUIN), new Rectangle(0, 0,
						size.width, size.height), size.height / 2);
		}
	}

	/**
	 * Fixes the icon at W by W and uses this banner as the observer.
	 */
	private JButton buildCreatureButton(Image image, AbstractCreatureInPlay creature) {
		return buildCreatureButton(_app, image, creature, SIZE_ICON, this);
	}
}
