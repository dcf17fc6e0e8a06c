/*
 * Lays out one horizontal row in a BorderLayout with 8-pixel gaps. The two shorter constructors
 * pass null for the verb and target, and the full constructor adds only the parts that are
 * non-null.
 */
package com.calsatro.d20.common.decision;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actor.D20Actor;
import com.calsatro.d20.common.target.Target_Abstract;
import com.lorbenix.jadvanced.graphics.IconFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Heads a decision with who acts, what they do and, when given, on what: the actor's banner,
 * then the verb, then the target's picture and name.
 */
public class ActorToTargetView extends JComponent {

	public ActorToTargetView(AbstractApp app, D20Actor actor) {
		this(app, actor, null, null);
	}

	public ActorToTargetView(AbstractApp app, D20Actor actor, String verb) {
		this(app, actor, verb, null);
	}

	public ActorToTargetView(AbstractApp app, D20Actor actor, String verb, Target_Abstract target) {
		setLayout(new BorderLayout(8, 0));
		add(new ActorBannerView(app, actor), BorderLayout.WEST);

		// With a null verb the centre stays empty, and the banner and target sit at the two edges.
		if (null != verb)
			add(D20LF.L.labelCommon(verb, SwingConstants.CENTER, 20), BorderLayout.CENTER);

		if (null != target) {
			// The target picture is scaled to a square with ActorBannerView.W on each side.
			Dimension size = new Dimension(ActorBannerView.W, ActorBannerView.W);
			Image image = target.declareImage(app.accessImageProvider());
			JLabel labelImage = new JLabel(IconFactory.newImageIcon(image, size, this));

			JComponent areaTarget = PanelFactory.newClearPanel(new BorderLayout(8, 0));
			areaTarget.add(labelImage, BorderLayout.WEST);
			areaTarget.add(D20LF.L.labelCommon(target.declareName(), SwingConstants.LEFT, 24), BorderLayout.CENTER);
			add(areaTarget, BorderLayout.EAST);
		}
	}
}
