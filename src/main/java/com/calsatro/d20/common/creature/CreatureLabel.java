/*
 * Stores how a creature's label is chosen, as a Mode plus custom text. It offers Swing and JavaFX
 * editors for it, a dialog panel that wraps the Swing editor, and painting of labels above and
 * below a creature on the map. Editors load a label with refresh and write it back with commit,
 * while the dialog fills a fresh label on OK. paintLabels picks the name or the custom text for
 * each mode and draws each label in a font sized from the cell size.
 */
package com.calsatro.d20.common.creature;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.lf.HTMLTooltip;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class CreatureLabel implements Serializable {

	private Mode _mode;
	private String _custom;

	/* PUBLIC */

	public static enum Mode {
		/**
		 * Off and Name use the no-argument constructor, so they are public and have no text.
		 */
		Off, Name,
		/**
		 * Declaration order matters: restrict keeps a prefix of values(), so Off, Name and Custom
		 * must stay first.
		 */
		Custom(true, true),
		Owner(false, true),
		Judge(false, true);

		/**
		 * hasText decides whether the custom text field is enabled and whether the dialog focuses
		 * it first.
		 */
		public final boolean makePublic, hasText;

		private Mode() {
			this(true, false);
		}

		private Mode(boolean makePublic, boolean hasText) {
			this.makePublic = makePublic;
			this.hasText = hasText;
		}
	}

	public CreatureLabel() {
		this(Mode.Off, "");
	}

	public CreatureLabel(Mode mode, String custom) {
		_mode = mode;
		_custom = custom;
	}

	public CreatureLabel(CreatureLabel original) {
		this(original._mode, original._custom);
	}

	public Mode getMode() {
		return _mode;
	}

	public void setMode(Mode mode) {
		_mode = mode;
	}

	public String getCustom() {
		return _custom;
	}

	public void setCustom(String custom) {
		_custom = custom;
	}

	/* STATIC */

	private static Mode[] restrict(int cutoff) {
		Mode[] restricted = new Mode[cutoff];
		System.arraycopy(Mode.values(), 0, restricted, 0, cutoff);
		return restricted;
	}

	public static class CreatureLabelView extends JComponent {

		private final JComboBox _comboMode;
		private final JTextField _textCustom;

		/* PUBLIC */

		public CreatureLabelView() {
			this(false);
		}

		public CreatureLabelView(boolean restricted) {

			// Restricted views offer only the modes shown to everyone, and the tooltip below
			// leaves out Owner and Judge to match.
			Mode[] values = restricted ? restrict(3) : Mode.values();
			_comboMode = D20LF.Spcl.combo(values);
			HTMLTooltip ttip = new HTMLTooltip();
			ttip.bold(Mode.Off.toString())
					.append(" - No label will be shown").br();
			ttip.bold(Mode.Name.toString())
					.append(" - The name of this Creature will be shown to everyone")
					.br();
			ttip.bold(Mode.Custom.toString())
					.append(" - The custom text will be shown to everyone")
					.br();

			if (!restricted) {
				ttip.bold(Mode.Owner.toString())
						.append(" - The custom text will only be shown the Creature's owner")
						.br();
				ttip.bold(Mode.Judge.toString())
						.append(" - The custom will only be shown to the Judge");
			}

			_comboMode.setToolTipText(ttip.conclude());

			_textCustom = LAF.Text.field(10);

			setLayout(new BorderLayout(2, 0));
			add(_comboMode, BorderLayout.WEST);
			add(_textCustom, BorderLayout.CENTER);

			// Sets the text field's enabled state for the initial selection before any listener is
			// attached.
			updateEnabled();
			_comboMode.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Focuses the text field only when the newly chosen mode uses text.
					if (updateEnabled())
						_textCustom.requestFocus();
				}
			});
		}

		private boolean updateEnabled() {
			// Unlike the JavaFX view, this assumes a mode is selected.
			Mode mode = (Mode) _comboMode.getSelectedItem();
			_textCustom.setEnabled(mode.hasText);
			return mode.hasText;
		}

		public void refresh(CreatureLabel label) {
			_comboMode.setSelectedItem(label.getMode());
			_textCustom.setText(label.getCustom());
		}

		public CreatureLabel commit(CreatureLabel label) {
			label.setMode((Mode) _comboMode.getSelectedItem());
			label.setCustom(_textCustom.getText());
			return label;
		}
	}

	/**
	 * The JavaFX form of CreatureLabelView: a mode chooser and the custom text, which is enabled
	 * only for modes that use text.
	 */
	public static class CreatureLabelViewFX extends HBox {

		private final ComboBox<Mode> _comboMode;
		private final TextField _textCustom;

		public CreatureLabelViewFX(boolean restricted) {
			super(2);
			Mode[] values = restricted ? restrict(3) : Mode.values();
			_comboMode = new ComboBox<Mode>(FXCollections.observableArrayList(values));
			// Starts on Off so that updateEnabled sees a mode and disables the text field.
			_comboMode.getSelectionModel().select(Mode.Off);
			_textCustom = new TextField();
			HBox.setHgrow(_textCustom, Priority.ALWAYS);

			getChildren().addAll(_comboMode, _textCustom);

			updateEnabled();
			_comboMode.setOnAction(event -> {
				if (updateEnabled())
					_textCustom.requestFocus();
			});
		}

		private boolean updateEnabled() {
			Mode mode = _comboMode.getSelectionModel().getSelectedItem();
			// A missing selection counts as no text.
			boolean hasText = null != mode && mode.hasText;
			_textCustom.setDisable(!hasText);
			return hasText;
		}

		public void refresh(CreatureLabel label) {
			_comboMode.getSelectionModel().select(label.getMode());
			_textCustom.setText(label.getCustom());
			// Called directly so the text field's state follows the loaded mode.
			updateEnabled();
		}

		public CreatureLabel commit(CreatureLabel label) {
			label.setMode(_comboMode.getSelectionModel().getSelectedItem());
			label.setCustom(_textCustom.getText());
			return label;
		}
	}

	public static class CreatureLabelWRP extends
			D20OKCancelReadyPanel {

		private final String _type;
		private CreatureLabel _result;
		private final CreatureLabelView _view;

		/* PUBLIC */

		public CreatureLabelWRP(String type, CreatureLabel label) {
			_type = type;
			_result = null;

			_view = new CreatureLabelView();
			_view.refresh(label);

			setLayout(new BorderLayout());
			setBorder(D20LF.Brdr.padded(4));

			add(_view, BorderLayout.CENTER);

			// Focus goes to the text field when the current mode uses text, otherwise to the mode
			// chooser.
			setInitialFocusComponent(label.getMode().hasText ? _view._textCustom
					: _view._comboMode);
		}

		@Override
		protected void recognizePressedOK() throws Exception {
			// A new label is filled, so the label passed to the constructor is left untouched.
			_result = new CreatureLabel();
			_view.commit(_result);
		}

		public CreatureLabel getResult() {
			// _result stays null until OK is pressed; a cancelled panel throws rather than return
			// it.
			if (isCancelled())
				throw new UnsupportedOperationException(
						"Call isCanceled instead");

			return _result;
		}

		@Override
		public String getTitle() {
			return "Edit " + _type + " Label";
		}
	}

	/** Only the last font is cached */
	private static Map<Integer, Font> _fonts = new HashMap<Integer, Font>();

	/**
	 * The font size is a sixth of the cell size, capped at 22: 60 px gives 10 and 200 px gives 22.
	 * A cache miss clears the map, so only one size is held at a time.
	 */
	private static Font peekFont(int pixelsPerCell) {
		int fSize = Math.min(pixelsPerCell / 6, 22);
		Integer key = new Integer(fSize);
		Font f = _fonts.get(key);
		if (null == f) {
			_fonts.clear();
			f = D20LF.F.common(fSize);
			_fonts.put(key, f);
		}
		return f;
	}

	public static void paintLabels(Graphics2D g2, Rectangle mobBounds,
			int pixelsPerCell, Color borderColor, CreatureLabel topLabel,
			CreatureLabel bottomLabel, String name) {

		/* Bottom */
		Font f = null;
		Mode mode = bottomLabel.getMode();
		if (mode != Mode.Off) {
			// Name mode draws the given name; every other mode draws the custom text.
			String label = mode == Mode.Name ? name : bottomLabel.getCustom();
			// A null text returns at once, so the top label is skipped as well.
			if (null == label)
				return;

			int bx = mobBounds.x + mobBounds.width / 2;
			// The bottom label is centered horizontally 2 px below the creature's bounds, and the
			// top label 2 px above them.
			int by = mobBounds.y + mobBounds.height + 2;
			f = peekFont(pixelsPerCell);
			paintLabel(g2, label, bx, by, f, borderColor, false);
		}

		/* Top */
		mode = topLabel.getMode();
		if (mode != Mode.Off) {
			String label = mode == Mode.Name ? name : topLabel.getCustom();
			if (null == label)
				return;

			int bx = mobBounds.x + mobBounds.width / 2;
			int by = mobBounds.y - 2;
			// Reuses the bottom label's font when one was computed.
			if (null == f)
				f = peekFont(pixelsPerCell);
			paintLabel(g2, label, bx, by, f, borderColor, true);
		}
	}

	private static void paintLabel(Graphics2D g2, String label, int bx, int by,
			Font f, Color borderColor, boolean top) {
		Rectangle rect = JAdvImageFactory.getLabelRect(bx, by, label, f);

		// Adjust box positioning to clear the creature
		int dY = top ? -rect.height / 3 : rect.height / 3;
		rect.y += dY;
		by += dY;

		// Contrasting background
		Color bg = D20LF.C.getContrastingColor(borderColor);
		// A semi-opaque contrasting fill (alpha 150 of 255) behind the text.
		g2.setColor(D20LF.C.withAlpha(bg, 150));
		g2.fill(rect);

		// Custom label
		JAdvImageFactory.paintLabel(g2, bx, by, label, f, borderColor);
	}
}
