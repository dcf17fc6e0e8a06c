package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.common.AbstractApp;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * A square button painting an actor's picture framed in its colour. Clicking hands the click to
 * the control; the tooltip is asked of the control each time it is shown.
 */
public class ActorButton extends JButton {

	/**
	 * What the button shows and does. Image and colour may be null.
	 */
	public interface RenderControl {
		Color defineColor();

		Image defineImage();

		void recognizeClick();

		String defineTooltip(AbstractApp app);
	}

	private final AbstractApp _app;
	private final RenderControl _control;

	public ActorButton(final AbstractApp app, final RenderControl control) {
		this._app = app;
		this._control = control;

		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusable(false);
		setCursor(new Cursor(Cursor.HAND_CURSOR));
		setPreferredSize(new Dimension(32, 32));

		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				ActorButton.this._control.recognizeClick();
			}
		});

		// An empty text registers the button with the tooltip manager; the text itself comes from
		// getToolTipText.
		if (app.showTooltips())
			setToolTipText("");
	}

	@Override
	public String getToolTipText() {
		return this._control.defineTooltip(this._app);
	}

	@Override
	protected void paintComponent(final Graphics g) {
		final Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		final Dimension size = getSize();
		final Image image = this._control.defineImage();
		if (null != image)
			g2.drawImage(image, 1, 1, size.width - 2, size.height - 2, this);

		final Color color = this._control.defineColor();
		if (null != color) {
			g2.setColor(color);
			g2.setStroke(new BasicStroke(2));
			g2.drawRect(1, 1, size.width - 3, size.height - 3);
		}
		g2.dispose();
	}
}
