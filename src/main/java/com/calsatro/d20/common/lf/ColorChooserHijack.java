/*
 * Opens a modal Swing color chooser with an added opacity slider and hands the result to a
 * callback. The chooser panes work on the color without alpha, while the slider carries the
 * opacity as a percentage. Pressing OK records the chooser's color with the slider's alpha
 * applied. After the dialog closes, the callback gets that color, or an empty Optional if OK was
 * not pressed. The callback runs on the calling thread once the dialog has returned.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.HorizontalLineArea;
import com.lorbenix.jadvanced.panel.ClearPanel;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public class ColorChooserHijack {

	private static final Logger lg = Logger.getLogger(ColorChooserHijack.class);

	private ColorChooserHijack() {
	}

	public static void perform(String name, Color color, Consumer<Optional<Color>> callback, JComponent anchor) {
		// Alpha is stripped here because the original opacity is kept by the slider instead.
		JColorChooser pane = new JColorChooser(D20LF.C.withoutAlpha(color));

		OpacityArea custom = new OpacityArea(color);

		// Holds the OK result; _committed stays false when the dialog is cancelled or closed, and
		// that is how the two outcomes are told apart after it returns.
		class ColorTracker implements ActionListener {
			private Color _color = color;

			private boolean _committed = false;

			@Override
			public void actionPerformed(ActionEvent ae) {
				_color = custom.transformColor(pane.getColor());
				_committed = true;
			}
		}
		ColorTracker okListener = new ColorTracker();

		// Wraps the default preview so the opacity controls appear beside it in the dialog.
		pane.setPreviewPanel(new CustomPreviewArea(pane.getPreviewPanel(), custom));
		String title = "Choose " + name + " Color";

		Window parentWindow = SwingUtilities.windowForComponent(anchor);

		// The dialog is modal, so setVisible blocks until it closes and the tracker's state is
		// final when checked below; no cancel listener is needed, because an uncommitted tracker
		// already means cancel.
		JDialog dialog = JColorChooser.createDialog(parentWindow, title, true, pane, okListener,
				null);
		dialog.setVisible(true);

		if (okListener._committed) {
			lg.debug("Color: " + okListener._color + " with Alpha: " + okListener._color.getAlpha());
			callback.accept(Optional.ofNullable(okListener._color));
		}
		else
			callback.accept(Optional.empty());

	}

	/**
	 * Places the chooser's own preview on the left, the optional extra panel on the right and a
	 * one-pixel line below.
	 */
	private static class CustomPreviewArea extends JComponent {

		private final JComponent _originalPreview;

		CustomPreviewArea(JComponent originalPreview, JComponent custom) {
			super();

			setLayout(new BorderLayout());

			_originalPreview = originalPreview;
			add(originalPreview, BorderLayout.WEST);

			if (null != custom)
				add(custom, BorderLayout.EAST);

			add(HorizontalLineArea.build(1), BorderLayout.SOUTH);
		}

		/**
		 * The chooser UI reports the selected color by setting the preview panel's foreground, so
		 * this forwards it to the wrapped preview, which would otherwise stop updating.
		 */
		@Override
		public void setForeground(Color color) {
			_originalPreview.setForeground(color);
		}
	}

	private static class OpacityArea extends ClearPanel {

		private final JSlider _slider;

		private final JLabel _labelOpacity;

		OpacityArea(Color color) {
			super();

			_labelOpacity = LAF.Label.left("");

			_slider = D20LF.Spcl.slider();
			_slider.setMinimum(0);
			_slider.setMaximum(100);
			_slider.setMajorTickSpacing(25);
			_slider.setPaintTicks(true);
			// Maps alpha 0..255 to a percent with truncation: alpha 128 gives 128/255 = 0.502, so
			// the slider shows 50.
			double r = (double) color.getAlpha() / 255.0;
			int alpha = (int) (r * 100.0);
			_slider.setValue(alpha);

			updateLabel();

			_slider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					updateLabel();
				}
			});

			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			add(_labelOpacity);
			add(_slider);

			PanelFactory.fixWidth(this, 120);
		}

		Color transformColor(Color color) {
			// Maps the percent back with truncation: 50 gives 127.5, so 127, which means a round
			// trip can lose one step of alpha; 100 gives 255.
			int alpha = (int) ((double) _slider.getValue() / 100.0 * 255.0);
			return D20LF.C.withAlpha(color, alpha);
		}

		private void updateLabel() {
			_labelOpacity.setText(_slider.getValue() + "% Opaque");
		}
	}

}
