/*
 * Stacks a grey italic hint label over a content component in one layered pane. The label sits on
 * the higher palette layer so it paints on top, and the pane takes its sizes from the content
 * unless a size was set explicitly. The constructor is private, so EmptyTextMonitor.build is the
 * only way the pane gets created. It wraps a text component, listens to its document, shows the
 * label only while the text is empty and, after each edit, runs an optional callback.
 */
package com.calsatro.d20.laf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Shows a component with a grey hint label laid over it, inside the component's insets; the
 * label can be shown or hidden.
 */
public class LabelOverlayArea extends JLayeredPane {

	private final JComponent _content;

	private final JLabel _label;

	private LabelOverlayArea(JComponent content, String hint) {
		_content = content;
		_label = new JLabel(hint);
		_label.setForeground(Color.GRAY);
		Font font = content.getFont();
		// If the content has no font, the label keeps its default font.
		if (null != font)
			_label.setFont(font.deriveFont(Font.ITALIC));
		add(_content, DEFAULT_LAYER);
		add(_label, PALETTE_LAYER);
	}

	private void setLabelVisible(boolean visible) {
		_label.setVisible(visible);
	}

	@Override
	public void doLayout() {
		_content.setBounds(0, 0, getWidth(), getHeight());
		Insets in = _content.getInsets();
		// The label starts 2 pixels right of the content's left inset. For example, width 200 with
		// left and right insets of 5 gives x 7 and width 188; on narrow panes the width is clamped
		// at zero.
		_label.setBounds(in.left + 2, in.top, Math.max(0, getWidth() - in.left - in.right - 2), Math.max(0, getHeight() - in.top - in.bottom));
	}

	@Override
	public Dimension getPreferredSize() {
		return isPreferredSizeSet() ? super.getPreferredSize() : _content.getPreferredSize();
	}

	@Override
	public Dimension getMinimumSize() {
		return isMinimumSizeSet() ? super.getMinimumSize() : _content.getMinimumSize();
	}

	@Override
	public Dimension getMaximumSize() {
		return isMaximumSizeSet() ? super.getMaximumSize() : _content.getMaximumSize();
	}

	/**
	 * Shows the hint over a text component while it is empty, and runs the callback after every
	 * edit of its text.
	 */
	public static class EmptyTextMonitor implements DocumentListener {

		private final JTextComponent _text;

		private final LabelOverlayArea _area;

		private final Runnable _callback;

		private EmptyTextMonitor(JTextComponent text, LabelOverlayArea area, Runnable callback) {
			_text = text;
			_area = area;
			_callback = callback;
		}

		public static JComponent build(JTextComponent text, String hint, Runnable callback) {
			LabelOverlayArea area = new LabelOverlayArea(text, hint);
			EmptyTextMonitor monitor = new EmptyTextMonitor(text, area, callback);
			text.getDocument().addDocumentListener(monitor);
			// Sets the first visibility without running the callback, since no edit has happened
			// yet.
			monitor.update(false);
			return area;
		}

		private void update(boolean notify) {
			_area.setLabelVisible(_text.getText().isEmpty());
			// A null callback is skipped.
			if (notify && null != _callback)
				_callback.run();
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			update(true);
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			update(true);
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			update(true);
		}
	}
}
