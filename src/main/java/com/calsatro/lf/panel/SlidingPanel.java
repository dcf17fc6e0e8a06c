/*
 * Puts the content in a viewport between two slide buttons and keeps the buttons' visibility and
 * enabled state in step with how far the content overflows. Resizes of the panel and changes of
 * the viewport both rerun updateButtons, and each button's SlideAction moves the view by a signed
 * deltaX through slideTo, which clamps the position to the content's width. A Buttonz factory
 * decides how the buttons look.
 */
package com.calsatro.lf.panel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Shows a wide content in a strip; when the content does not fit, arrow buttons at both ends
 * slide it left and right by deltaX pixels.
 */
public class SlidingPanel extends JPanel {

	private final JComponent _content;

	private final JViewport _viewport;

	private final AbstractButton _buttonLeft;

	private final AbstractButton _buttonRight;

	/**
	 * Pixels per button press; not checked, so a negative value reverses both buttons.
	 */
	private int _deltaX = 20;

	public SlidingPanel(JComponent content) {
		this(content, new Buttonz());
	}

	public SlidingPanel(JComponent content, Buttonz buttonz) {
		super(new BorderLayout());
		setOpaque(false);
		_content = content;

		_viewport = new JViewport();
		_viewport.setOpaque(false);
		_viewport.setView(content);
		// Any move or resize of the view rechecks the buttons.
		_viewport.addChangeListener(e -> updateButtons());

		// Direction -1 slides toward the content's left edge, 1 toward its right.
		_buttonLeft = buttonz.build(SwingConstants.WEST, new SlideAction(-1));
		_buttonRight = buttonz.build(SwingConstants.EAST, new SlideAction(1));

		add(_buttonLeft, BorderLayout.WEST);
		add(_viewport, BorderLayout.CENTER);
		add(_buttonRight, BorderLayout.EAST);

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent ce) {
				updateButtons();
			}
		});
		// Sets the initial state; at construction the panel's width is 0, so any content with a
		// positive preferred width shows both buttons until the first resize.
		updateButtons();
	}

	public void setDeltaX(int deltaX) {
		_deltaX = deltaX;
	}

	/**
	 * Slides the content so that the given component inside it is in view.
	 */
	public void makeVisible(final Component c) {
		// Runs as a later event; a component that has lost its parent or no longer sits inside the
		// content by then is skipped.
		SwingUtilities.invokeLater(() -> {
			if (null == c.getParent() || !SwingUtilities.isDescendingFrom(c, _content))
				return;
			Rectangle r = SwingUtilities.convertRectangle(c.getParent(), c.getBounds(), _content);
			Rectangle view = _viewport.getViewRect();
			Point at = _viewport.getViewPosition();
			// Slides only as far as needed: a component cut off on the left lines up with the
			// view's left edge, one cut off on the right with its right edge; a component at 300
			// and 50 wide in a 200-wide view at 0 gives position 150.
			if (r.x < view.x)
				at.x = r.x;
			else if (r.x + r.width > view.x + view.width)
				at.x = r.x + r.width - view.width;
			slideTo(at.x);
		});
	}

	@Override
	public Dimension getPreferredSize() {
		// Prefers the full content width so that, when space allows, no buttons are needed; the
		// button heights only count toward the height.
		if (isPreferredSizeSet())
			return super.getPreferredSize();
		Dimension c = _content.getPreferredSize();
		Insets in = getInsets();
		int h = Math.max(c.height, Math.max(_buttonLeft.getPreferredSize().height, _buttonRight.getPreferredSize().height));
		return new Dimension(c.width + in.left + in.right, h + in.top + in.bottom);
	}

	@Override
	public Dimension getMinimumSize() {
		if (isMinimumSizeSet())
			return super.getMinimumSize();
		Dimension pref = getPreferredSize();
		// At the minimum only the two buttons fit, with no room left for content.
		int w = _buttonLeft.getPreferredSize().width + _buttonRight.getPreferredSize().width;
		return new Dimension(w, pref.height);
	}

	private void slideTo(int x) {
		// Largest position that still fills the view; for content 500 wide in a 200-wide view that
		// is 300, so a slide to 320 stops at 300 and one to -20 at 0.
		int max = Math.max(0, _content.getWidth() - _viewport.getExtentSize().width);
		int clamped = Math.max(0, Math.min(max, x));
		_viewport.setViewPosition(new Point(clamped, _viewport.getViewPosition().y));
		updateButtons();
	}

	private void updateButtons() {
		int viewW = getWidth() - getInsets().left - getInsets().right;
		// The test uses the panel's inner width, buttons included, so showing or hiding the
		// buttons does not by itself change the outcome.
		boolean needed = _content.getPreferredSize().width > viewW;
		// When everything fits, the view snaps back to the start so no part stays scrolled out.
		if (!needed && _viewport.getViewPosition().x != 0)
			_viewport.setViewPosition(new Point(0, _viewport.getViewPosition().y));
		if (_buttonLeft.isVisible() != needed || _buttonRight.isVisible() != needed) {
			_buttonLeft.setVisible(needed);
			_buttonRight.setVisible(needed);
			// Relayout only on a real change; the relayout can resize the viewport and call back
			// here, where this guard ends the round.
			revalidate();
		}
		if (needed) {
			int x = _viewport.getViewPosition().x;
			_buttonLeft.setEnabled(x > 0);
			// Right stays enabled while the view's right edge falls short of the content's end.
			_buttonRight.setEnabled(x + _viewport.getExtentSize().width < _content.getWidth());
		}
	}

	private class SlideAction extends AbstractAction {
		private final int _direction;

		private SlideAction(int direction) {
			_direction = direction;
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			slideTo(_viewport.getViewPosition().x + _direction * _deltaX);
		}
	}

	/**
	 * Builds the two slide buttons: plain arrow buttons.
	 */
	public static class Buttonz {
		protected AbstractButton build(int direction, Action action) {
			BasicArrowButton button = new BasicArrowButton(direction);
			button.addActionListener(action);
			button.setFocusable(false);
			return button;
		}
	}

	/**
	 * Slide buttons for a strip of tabs: small flat arrows without a button border.
	 */
	public static class TabButtonz extends Buttonz {
		@Override
		protected AbstractButton build(int direction, Action action) {
			JButton button = new JButton(action);
			// Draws the arrow as a small triangle character, pointing left for WEST and right
			// otherwise.
			button.setText(direction == SwingConstants.WEST ? "\u25C2" : "\u25B8");
			button.setMargin(new Insets(0, 2, 0, 2));
			button.setBorderPainted(false);
			button.setContentAreaFilled(false);
			button.setFocusable(false);
			return button;
		}
	}
}
