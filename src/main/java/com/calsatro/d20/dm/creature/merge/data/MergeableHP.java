/*
 * Shows a creature's hitpoints as a read-only "current / max" pair, with a temp-HP note when there
 * is one. When hasTarget() is true, clicking either field opens the EditWRP dialog. Pressing OK
 * there parses both numbers and submits a ChangeOfHP to the app. That change carries the _temp
 * value remembered by the last updateContent, so editing never alters temp HP. peekData and
 * pokeData copy all three values between a CreatureTemplate and an HPBundle.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.change.ChangeOfHP;
import com.calsatro.d20.common.creature.change.HPBundle;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

final class MergeableHP
		extends MergeableData<HPBundle> {

	private JLabel _common;
	private JTextField _textHP;
	private JTextField _textHPMax;
	/**
	 * Temp HP from the most recent updateContent. It has no edit field, so buildContent and
	 * updateContent must run before the dialog's OK for the submitted bundle to carry the right
	 * value.
	 */
	private short _temp;

	@Override
	JComponent buildContent() {
		// Display fields are not editable; values change only through the dialog or updateContent.
		this._textHP = buildText(false);
		this._textHPMax = buildText(false);

		this._common = LAF.Label.common("");

		JComponent areaR = LAF.Area.clear(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		areaR.add(this._common);
		areaR.add(this._textHP);
		areaR.add(LAF.Label.common(" / "));
		areaR.add(this._textHPMax);

		// One listener serves both fields. The clicked field arrives as the event source, which
		// lets the dialog focus the matching editor.
		if (hasTarget()) {
			MouseListener l = new EliteMouseAdapter() {
				@Override
				protected void leftReleased(MouseEvent me) {
					new EditWRP(me.getSource()).showDialog(_textHP);
				}
			};
			this._textHP.addMouseListener(l);
			this._textHPMax.addMouseListener(l);
		}

		JComponent area = LAF.Area.clear();
		area.add(MergeableBox.buildLeftLabel("Hitpoints"), BorderLayout.CENTER);
		area.add(areaR, BorderLayout.EAST);
		return area;
	}

	private class EditWRP
			extends D20OKCancelReadyPanel {
		private final JTextField _textHPEdit;
		private final JTextField _textHPMaxEdit;

		/**
		 * The editors start from the text currently displayed, not from template data.
		 */
		EditWRP(Object source) {
			JTextField fieldHP = buildText(true);
			fieldHP.setText(_textHP.getText());
			this._textHPEdit = fieldHP;

			JTextField fieldHPMax = buildText(true);
			fieldHPMax.setText(_textHPMax.getText());
			this._textHPMaxEdit = fieldHPMax;

			JComponent areaR = Box.createHorizontalBox();
			areaR.add(this._textHPEdit);
			areaR.add(LAF.Label.common(" / "));
			areaR.add(this._textHPMaxEdit);

			// Each jog button adds its delta to the HP editor only; the max editor is never
			// jogged.
			short[] jogs = new short[]{-10, -5, -1, 1, 5, 10};
			JComponent areaJogs = LAF.Area.clear(new GridLayout(1, 0, 2, 0));
			for (short jog : jogs)
				areaJogs.add(LAF.Button.alternate(new JogAction(jog)));

			setLayout(new BorderLayout(0, 4));
			add(areaJogs, BorderLayout.NORTH);
			add(LAF.Area.Floating.horizontal(D20LF.Pnl.labeled("Hitpoints ", areaR)));

			setBorder(D20LF.Brdr.padded(8));
			// The source is compared by identity: a click on the max field focuses the max editor,
			// and any other source focuses the HP editor.
			setInitialFocusComponent(source == _textHPMax ? _textHPMaxEdit : _textHPEdit);
		}

		@Override
		public String getTitle() {
			return "Edit HP";
		}

		@Override
		protected void recognizePressedOK()
				throws Exception {
			// Each value is trimmed and parsed as a short. On failure the editor is reset to the
			// displayed text, focused, and a UserVisibleException is thrown, so no change is
			// submitted. For example, "12a" or "40000" (beyond the short range) both fail.
			String hpRaw = this._textHPEdit.getText().trim();
			short hp;
			try {
				hp = Short.parseShort(hpRaw);
			} catch (Exception e) {
				this._textHPEdit.requestFocus();
				this._textHPEdit.setText(_textHP.getText());
				throw new UserVisibleException("Please enter valid number of hit points.");
			}

			String maxRaw = this._textHPMaxEdit.getText().trim();
			short max;
			try {
				max = Short.parseShort(maxRaw);
			} catch (Exception e) {
				this._textHPMaxEdit.requestFocus();
				this._textHPMaxEdit.setText(_textHPMax.getText());
				throw new UserVisibleException("Please enter valid maximum number of hit points.");
			}

			peekApp().recognizeCreatureTemplateChange(new ChangeOfHP(peekUIN(), new HPBundle(hp, max, _temp)));
		}

		private class JogAction
				extends AbstractAction {
			private final int _delta;

			private JogAction(int delta) {
				// Non-negative deltas get an explicit plus sign: 5 becomes "+5", while -10 stays
				// "-10".
				String name = Integer.toString(delta);
				if (delta >= 0)
					name = "+" + name;

				putValue(NAME, name);
				this._delta = delta;
			}

			@Override
			public void actionPerformed(ActionEvent ae) {
				// If the HP editor does not parse, the exception is swallowed and the text is left
				// as is. The compound += narrows back to short, so 32767 + 1 yields -32768.
				try {
					short hp = Short.parseShort(_textHPEdit.getText().trim());
					hp += this._delta;
					_textHPEdit.setText(Short.toString(hp));
					_textHPEdit.requestFocus();
				} catch (Exception e) {
					// no action
				}
			}
		}
	}

	/**
	 * Three-column, centred, bold field; the flag decides between the display and dialog variants.
	 */
	private static JTextField buildText(boolean editable) {
		JTextField text = LAF.Text.field(3);
		text.setEditable(editable);
		text.setHorizontalAlignment(SwingConstants.CENTER);
		return D20LF.F.goBold(text);
	}

	@Override
	void updateContent(HPBundle data) {
		this._textHP.setText(Short.toString(data.peekHP()));
		this._textHPMax.setText(Short.toString(data.peekMax()));

		this._temp = data.peekTemp();

		// A zero temp HP clears the note; 5 gives "(5 temp HP) ".
		String txt = "";
		if (this._temp != 0)
			txt = "(" + this._temp + " temp HP) ";

		this._common.setText(txt);
	}

	@Override
	HPBundle peekData(CreatureTemplate template) {
		return new HPBundle(template.getHP(), template.getHPMax(), template.getHPTemp());
	}

	@Override
	void pokeData(CreatureTemplate template, HPBundle data) {
		template.setHP(data.peekHP());
		template.setHPMax(data.peekMax());
		template.setHPTemp(data.peekTemp());
	}
}
