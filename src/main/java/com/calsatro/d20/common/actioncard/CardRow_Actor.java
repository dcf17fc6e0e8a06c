/*
 * Shows one actor as a row, with a square picture button on the left and the actor's name filling
 * the rest. The row keeps the current ActorReference in _actor, and the inner Control reads that
 * field on every call, so the button's colour, image, tooltip and click all follow whatever
 * assignActor last set. buildReference turns a list of creatures into the actor to assign: a
 * placeholder for none, a creature reference for one, or a group for several.
 */
package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.ActorReference;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.d20.common.util.ImageProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A card row naming one actor, with its picture as a button. Clicking the picture of a creature
 * brings that creature to attention.
 */
public class CardRow_Actor extends JComponent {
	/**
	 * Width and height in pixels of the square actor button.
	 */
	private static final int SIZE = 40;

	private final AbstractApp _app;
	private final JLabel _labelName;
	private final ActorButton _button;
	/**
	 * Null until assignActor is called, and null again after assignActor(null); every Control
	 * method treats null as nothing to show.
	 */
	private ActorReference _actor;

	public CardRow_Actor(final AbstractApp app) {
		this._app = app;
		this._labelName = D20LF.L.labelCommon("", SwingConstants.LEFT, 24);
		this._button = new ActorButton(app, new Control());
		this._button.setPreferredSize(new Dimension(SIZE, SIZE));

		setLayout(new BorderLayout(4, 0));
		add(this._button, BorderLayout.WEST);
		add(this._labelName, BorderLayout.CENTER);
	}

	/**
	 * A null actor leaves the row empty.
	 */
	public void assignActor(final ActorReference actor) {
		this._actor = actor;
		this._labelName.setText(null != actor ? actor.defineName() : "");
		// The button is hidden rather than cleared, so an empty row shows no button at all.
		this._button.setVisible(null != actor);
		repaint();
	}

	private class Control implements ActorButton.RenderControl {
		@Override
		public Color defineColor() {
			// Control holds no actor of its own and reads the outer _actor at each call, so
			// reassigning the actor needs no new Control.
			return null != _actor ? _actor.defineColor() : null;
		}

		@Override
		public Image defineImage() {
			return null != _actor ? _actor.defineImage(_app.accessImageProvider()) : null;
		}

		@Override
		public void recognizeClick() {
			// Only a creature reference reacts. A Group or an Amorphous actor is not a
			// CreatureReference, so clicking it does nothing, and a reference whose creature is
			// null is ignored too.
			if (_actor instanceof CreatureReference) {
				AbstractCreatureInPlay ctr = ((CreatureReference) _actor).ctr();
				if (null != ctr)
					_app.recognizeDemand(ctr);
			}
		}

		@Override
		public String defineTooltip(final AbstractApp app) {
			return null != _actor ? _actor.defineTooltip(app) : null;
		}
	}

	/**
	 * One creature becomes a reference to it; several become one actor named after all of them and
	 * shown with the first one's picture and colour.
	 */
	public static ActorReference buildReference(final AbstractApp app, final List<AbstractCreatureInPlay> creatures) {
		if (null == creatures || creatures.isEmpty())
			return new Amorphous("nobody");
		// For example, [goblin] yields a CreatureReference, while [goblin, orc] yields a Group
		// named "2 creatures".
		if (creatures.size() == 1)
			return new CreatureReference(creatures.get(0), app);
		return new Group(app, creatures);
	}

	private static final class Group implements ActorReference {
		private final CreatureReference _first;
		private final List<String> _names;

		private Group(final AbstractApp app, final List<AbstractCreatureInPlay> creatures) {
			this._first = new CreatureReference(creatures.get(0), app);
			// Names are taken once, at construction, so the tooltip lists them as they were then,
			// in list order and with duplicates kept.
			this._names = new ArrayList<String>(creatures.size());
			for (AbstractCreatureInPlay ctr : creatures)
				this._names.add(ctr.getName());
		}

		@Override
		public String defineName() {
			// Only the count appears in the row; the individual names go to the tooltip.
			return this._names.size() + " creatures";
		}

		@Override
		public Image defineImage(final ImageProvider imgProvider) {
			return this._first.defineImage(imgProvider);
		}

		@Override
		public Color defineColor() {
			return this._first.defineColor();
		}

		@Override
		public String defineTooltip(final AbstractApp app) {
			return String.join(", ", this._names);
		}
	}

	/**
	 * An actor that is only a name, like "the ground".
	 */
	public static class Amorphous implements ActorReference {
		private final String _name;

		public Amorphous(final String name) {
			this._name = name;
		}

		@Override
		public String defineName() {
			return this._name;
		}

		@Override
		public Image defineImage(final ImageProvider imgProvider) {
			// Image, colour and tooltip are all null, so Control passes nulls on for this actor.
			return null;
		}

		@Override
		public Color defineColor() {
			return null;
		}

		@Override
		public String defineTooltip(final AbstractApp app) {
			return null;
		}
	}
}
