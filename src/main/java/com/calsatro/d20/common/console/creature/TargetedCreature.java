package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;
import com.lorbenix.jadvanced.graphics.IconFactory;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

/**
 * A 32x32 portrait of a targeted creature that acts as a button. When creature IDs are showing,
 * the UIN is painted over the portrait.
 */
public class TargetedCreature extends JLabel {

	/**
	 * Supplies the app and what pressing the portrait does.
	 */
	public interface Provider {
		AbstractApp peekApp();

		ActionListener buildPressAction();
	}

	private static final Dimension SIZE = new Dimension(32, 32);

	private final AbstractApp _app;
	private final long _UIN;

	public TargetedCreature(AbstractCreatureInPlay ctr, Provider provider) {
		super(IconFactory.newImageIcon(provider.peekApp().accessImageProvider().getCreatureImage(ctr.getImageID()), SIZE, D20LF.OBS));
		this._app = provider.peekApp();
		this._UIN = ctr.getUIN();

		new ButtonMimicAdapter(this, provider.buildPressAction());
		if (this._app.showTooltips())
			setToolTipText(ctr.declareTooltip(this._app));
		setCursor(new Cursor(Cursor.HAND_CURSOR));
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		if (this._app.isCreatureIDShowing()) {
			Dimension size = getSize();
			D20LF.FX.paintMessageOverAlpha((Graphics2D) g, Long.toString(this._UIN), new Rectangle(0, 0, size.width, size.height), size.height / 2);
		}
	}
}
