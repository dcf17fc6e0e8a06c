/*
 * Paints a creature's image scaled to fill the panel, with damage drawn over it by the DamagePanel
 * base and, when the app says so, the creature's UIN. assignCreature and assignImageID both reload
 * the image from the app's image provider and repaint. An optional effects grid sits along the
 * top. Change listeners are kept in a lazily created list that is dropped again when it empties.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.DamagePanel;
import com.calsatro.d20.common.util.ImageProvider;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CreatureStatusView extends DamagePanel {

	private final AbstractApp _app;

	private final ImageProvider _imageProvider;

	private GenericCreatureModel _creature;

	private Image _img;

	/**
	 * Created on the first add and set back to null when the last listener is removed, so
	 * notifyChangeListeners does nothing without listeners.
	 */
	private transient ArrayList _listeners;

	private final JComponent _areaEffects;

	private final boolean _showEffects;

	private boolean _showID;

	public CreatureStatusView(AbstractApp app, GenericCreatureModel template, boolean showEffects) {
		super(app, false);
		_app = app;
		_imageProvider = app.accessImageProvider();

		this._areaEffects = PanelFactory.newClearPanel(new GridLayout(0, 2, 2, 2));
		_areaEffects.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		_showEffects = showEffects;

		this.setLayout(new BorderLayout());

		add(_areaEffects, BorderLayout.NORTH);
		Dimension d = new Dimension(64, 64);
		setPreferredSize(d);
		// Called last, because it needs the image provider and the effects area to exist already.
		assignCreature(template);
	}

	public GenericCreatureModel accessCreature() {
		return _creature;
	}

	protected void updateImage() {
		_img = _imageProvider.getCreatureImage(_creature.getImageID());
		repaint();
	}

	public short getImageID() {
		return _creature.getImageID();
	}

	public void assignCreature(GenericCreatureModel creature) {
		_creature = creature;
		updateImage();

		if (_showEffects)
			buildEffects();
	}

	protected void buildEffects() {
		// Only clears the grid; nothing is added back here.
		_areaEffects.removeAll();
		validate();
		repaint();
	}

	public void assignImageID(short imageID) {
		// The ID is written into the creature's template, so anything sharing that template sees
		// the new image ID.
		_creature.getTemplate().setImageID(imageID);
		updateImage();
	}

	@Override
	public void paintComponent(Graphics g) {
		Dimension size = getSize();
		int imgW = _img.getWidth(this);
		int imgH = _img.getHeight(this);
		// Stretches the whole source image over the component, so a 32x32 image fills the 64x64
		// preferred size at double scale.
		g.drawImage(_img, 0, 0, size.width, size.height, 0, 0, imgW, imgH, this);

		paintDamage(g, size.width, size.height, (AbstractCreatureInPlay) _creature, _app);

		Graphics2D g2 = (Graphics2D) g;

		if (_app.isCreatureIDShowing()) {
			// Passes half the panel height, 32 at the 64x64 preferred size, along with the full
			// panel bounds.
			D20LF.FX.paintMessageOverAlpha(g2, Long.toString(_creature.getUIN()), new Rectangle(0, 0, size.width, size.height), size.height / 2);
		}
	}

	public void addChangeListener(ChangeListener listener) {
		if (_listeners == null) {
			_listeners = new ArrayList();
		}

		_listeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		if (_listeners != null) {
			_listeners.remove(listener);
			if (_listeners.isEmpty()) {
				_listeners = null;
			}
		}
	}

	public void notifyChangeListeners() {
		if (_listeners != null) {
			ChangeEvent ce = new ChangeEvent(this);

			for (Iterator iterator = _listeners.iterator(); iterator.hasNext();) {
				ChangeListener element = (ChangeListener) iterator.next();
				element.stateChanged(ce);
			}
		}
	}
}
