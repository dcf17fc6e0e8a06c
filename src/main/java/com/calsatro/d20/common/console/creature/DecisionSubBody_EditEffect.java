/*
 * Edits the spell effect template held by an EditEffectProvider. The panel has an effect-modifiers
 * editor, an optional row for loading a saved effect, a duration row and a saving-throw row.
 * demand copies the provider's modifiers and the effect's duration and save into the widgets, and
 * commit writes them back and refreshes the collapsed summary. Duration and DC are mirrored in int
 * fields, which are updated both by typing and by tumbler steps. As a SavedEffectConsumer, it also
 * builds named effects from the widgets and loads saved ones into them. buildSubBody must run
 * before demand, commit or conformTo, because those methods use widgets it creates.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.decision.DecisionVCSubBody;
import com.calsatro.d20.common.decision.game.EffectModifiersEditVC;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.EffectModifiersFormatter;
import com.calsatro.d20.common.game.effect.SavedEffectModel;
import com.calsatro.d20.common.game.effect.view.EffectLoaderVC;
import com.calsatro.d20.common.game.effect.view.SavedEffectConsumer;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;
import com.calsatro.d20.common.lf.CanReplaceBody;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DecisionSubBody_EditEffect extends DecisionVCSubBody implements SavedEffectConsumer {

	private EffectLoaderVC _vcEffectLoader;

	private EffectModifiersEditVC _view;

	private D20TextFieldWithTumbler _textWithTumbler_Duration;

	private JComboBox _comboDuration;

	private int _duration;
	
	private JCheckBox _checkSave;
	
	private D20TextFieldWithTumbler _textWithTumbler_DC;
	
	private int _dc;
	
	private JComboBox _comboSaveType;

	private JComboBox _comboIfSaved;

	private final EditEffectProvider _provider;
	
	private final boolean _isWide;

	/**
	 * Shows the saved-effect loader row by default.
	 */
	public DecisionSubBody_EditEffect(EditEffectProvider provider, CanReplaceBody replacer, boolean wide) {
		this(provider, replacer, wide, true);
	}

	/**
	 * showEffectLoader false leaves out the row that loads a saved effect into the editor.
	 */
	public DecisionSubBody_EditEffect(EditEffectProvider provider, CanReplaceBody replacer, boolean wide, boolean showEffectLoader) {
		super(provider.provideDecision(), replacer);
		_isWide = wide;
		_provider = provider;
		_showEffectLoader = showEffectLoader;
	}

	/**
	 * This final field is assigned in the constructors above, even though it is declared after
	 * them.
	 */
	private final boolean _showEffectLoader;
	
	@Override
	protected JComponent buildSubBody() {
		AbstractApp<?> app = _provider.accessApp();

		// The editor starts with empty modifiers; the real values arrive later through demand or
		// conformTo.
		_view = new EffectModifiersEditVC(app, new EffectModifiers(), _isWide);
		// Passes this panel as the SavedEffectConsumer, so the loader row can pull an effect to
		// save or push one in through conformTo.
		_vcEffectLoader = new EffectLoaderVC(app, this);

		JComponent areaNorth = PanelFactory.newClearPanel(new BorderLayout(0,1));
		if (_showEffectLoader)
			areaNorth.add(_vcEffectLoader.buildView(), BorderLayout.NORTH);
		areaNorth.add(_view.buildView(), BorderLayout.CENTER);
		
		JComponent areaSouth = PanelFactory.newClearPanel(new BorderLayout(4,0));
		// In the narrow layout the duration row sits above the save row; in the wide layout they
		// sit side by side.
		if( !_isWide )
		{
			areaSouth.add(buildContent_Duration(), BorderLayout.NORTH);
			areaSouth.add(buildContent_Save(), BorderLayout.SOUTH);
		}
		else
		{
			areaSouth.add(buildContent_Duration(), BorderLayout.WEST);
			areaSouth.add(buildContent_Save(), BorderLayout.CENTER);
		}

		JComponent area = PanelFactory.newClearPanel();
		area.add(areaNorth, BorderLayout.CENTER);
		area.add(areaSouth, BorderLayout.SOUTH);

		area.setBorder(D20LF.Brdr.padded(2));

		return area;
	}
	
	protected JComponent buildContent_Duration() {
		// 10 is only the value shown before demand or conformTo replaces it.
		_duration = 10;

		JTextField textDuration = D20LF.T.field(Integer.toString(_duration), 16, 3);
		textDuration.setHorizontalAlignment(JTextField.RIGHT);
		// DurationCapture keeps _duration in step with whatever is typed into the field.
		textDuration.getDocument().addDocumentListener(new DurationCapture());

		_textWithTumbler_Duration = new D20TextFieldWithTumbler(textDuration, 1, new DurationTumbler());

		try {
            // The duration modes come from the Rules field "Rules.Duration.ALL", which is read as
            // a String array.
            _comboDuration = D20LF.Spcl.combo((String[]) Rules.getInstance().getFieldValue("Rules.Duration.ALL"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        _comboDuration.setFont(D20LF.F.common(16.0f));
		_comboDuration.addActionListener(new DurationChangeAction());

		Box area = Box.createHorizontalBox();
		area.add(D20LF.L.labelCommonRight("Duration "));
		area.add(_textWithTumbler_Duration);
		area.add(Box.createHorizontalStrut(8));
		area.add(_comboDuration);

		return PanelFactory.newHuggingPanelW(area);
	}

	/**
	 * Disables the number field when the chosen mode equals the Rules INSTANT or INFINITE value,
	 * and enables it for any other mode.
	 */
	private class DurationChangeAction implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
            String selected = (String) _comboDuration.getSelectedItem();
            try {
                _textWithTumbler_Duration.setEnabled(!Rules.getInstance().getFieldValue("Rules.Duration.INSTANT").equals(
                        selected) && !Rules.getInstance().getFieldValue("Rules.Duration.INFINITE").equals(selected));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}
	
	/**
	 * A step applies only if the result stays above zero. For example, with _duration at 1 a delta
	 * of -1 would give 0, so it beeps and keeps 1. Setting the text also fires DurationCapture,
	 * which re-parses the same value.
	 */
	private class DurationTumbler implements D20TumblerListener
	{
		@Override
		public void recognizeTumblerDelta(int delta) {
			if (_duration + delta > 0) {
				_duration = _duration + delta;
				_textWithTumbler_Duration.setText(Integer.toString(_duration));
				_textWithTumbler_Duration.recognizeTumblerActivity();
			} else {
				Toolkit.getDefaultToolkit().beep();
			}
		}
	}

	/**
	 * Text that does not parse leaves _duration at its last good value. For example, going from
	 * "12" to "12x" keeps 12. Typed values are not bounded, so 0 or a negative number is accepted
	 * here even though the tumbler refuses it.
	 */
	private class DurationCapture extends ContentChangedAdapter {
		protected void recognizeChange() {
			try {
				_duration = Integer.parseInt(_textWithTumbler_Duration.getText());
			} catch (NumberFormatException nfe) {
			}
		}
	}

	private JComponent buildContent_Save() {
		_checkSave = D20LF.Bttn.check(" DC");
		_checkSave.setFont(D20LF.F.common(D20LF.L.ffCOMMON));
		_checkSave.addActionListener(new SaveToggleAction());

		// 10 is the DC shown until an effect with a save is loaded.
		_dc = 10;

		JTextField textDC = D20LF.T.field(Integer.toString(_dc), 16, 3);
		textDC.setHorizontalAlignment(JTextField.RIGHT);
		textDC.getDocument().addDocumentListener(new DCCapture());

		_textWithTumbler_DC = new D20TextFieldWithTumbler(textDC, 1, new DCTumbler());

		try {
            // The save type is stored as this combo's selected index, so the order of
            // "Rules.Save.NAMES" must match the rules' save-type numbering.
            _comboSaveType = D20LF.Spcl.combo((String[]) Rules.getInstance().getFieldValue("Rules.Save.NAMES"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        _comboSaveType.setFont(D20LF.F.common(16.0f));
		_comboSaveType.addActionListener(new SaveTypeChangeAction());

		PanelFactory.fixWidth(_comboSaveType, 55);

		try {
            // The options for what happens on a successful save come from "Rules.Save.IF_SAVED".
            _comboIfSaved = D20LF.Spcl.combo((String[]) Rules.getInstance().getFieldValue("Rules.Save.IF_SAVED"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        _comboIfSaved.setFont(D20LF.F.common(16.0f));

		PanelFactory.fixWidth(_comboIfSaved, 80);

		Box area = Box.createHorizontalBox();
		area.add(D20LF.L.labelCommonRight("Save "));
		area.add(_checkSave);
		area.add(_textWithTumbler_DC);
		area.add(Box.createHorizontalStrut(8));
		area.add(_comboSaveType);
		area.add(Box.createHorizontalStrut(8));
		area.add(_comboIfSaved);

		return area;
	}

	private class SaveToggleAction implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			updateSaveEnabled();
		}
	}

	/**
	 * When the chosen name equals the entry at index "Rules.Save.REF", the if-saved combo is
	 * preset to "Rules.Save.HALF". Any other save type leaves the if-saved choice unchanged.
	 */
	private class SaveTypeChangeAction implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            try {
                String[] names = (String[]) Rules.getInstance().getFieldValue("Rules.Save.NAMES");

                if (_comboSaveType.getSelectedItem().equals(names[((Byte) Rules.getInstance().getFieldValue("Rules.Save.REF"))
                        .byteValue()])) {
                    _comboIfSaved.setSelectedItem(Rules.getInstance().getFieldValue("Rules.Save.HALF"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}
	
	/**
	 * Works the same way as DurationTumbler but for the DC: a step that would make the DC 0 or
	 * lower beeps and changes nothing.
	 */
	private class DCTumbler implements D20TumblerListener
	{
		@Override
		public void recognizeTumblerDelta(int delta) {
			if (_dc + delta > 0) {
				_dc = _dc + delta;
				_textWithTumbler_DC.setText(Integer.toString(_dc));
				_textWithTumbler_DC.recognizeTumblerActivity();
			} else {
				Toolkit.getDefaultToolkit().beep();
			}
		}
	}

	/**
	 * Text that does not parse leaves _dc unchanged, and typed values are not bounded.
	 */
	private class DCCapture extends ContentChangedAdapter {
		protected void recognizeChange() {
			try {
				_dc = Integer.parseInt(_textWithTumbler_DC.getText());
			} catch (NumberFormatException nfe) {
			}
		}
	}

	/**
	 * The editor gets a copy from the provider, so modifier edits reach the effect only when
	 * commit assigns them. The shown provider makes that copy as a serialization deep clone.
	 */
	public void demand() {
		_view.conformTo(_provider.copyEffectModifiers());

		SpellEffectTemplate effect = _provider.accessEffect();
		conformToSaveAndDuration(effect);
	}
	
	/**
	 * The DC field and both save combos follow the check box. The check box itself stays enabled,
	 * so a save can always be switched back on.
	 */
	private void updateSaveEnabled() {
		boolean enabled = _checkSave.isSelected();

		JComponent[] comps = new JComponent[] { _textWithTumbler_DC, _comboSaveType, _comboIfSaved };
		for (int i = 0; i < comps.length; i++) {
			comps[i].setEnabled(enabled);
		}
	}

	/**
	 * _view.commit runs first, so if it throws, nothing has been written to the provider yet. The
	 * summary is rebuilt before listeners are notified.
	 */
	public void commit() throws UserVisibleException, UserCancelledException {
		_view.commit();

		_provider.assignEffectModifiers(_view.peekModifiers());

		commitSaveAndDuration(_provider.accessEffect());

		updateCollapsedView();
		notifyChangeListeners();
	}

	/**
	 * The duration becomes -1 only when the mode equals "Rules.Duration.INSTANT". An infinite mode
	 * still stores the current _duration. If the Rules lookup throws, hasDuration stays false, so
	 * -1 is stored.
	 */
	private void commitSaveAndDuration(SpellEffectTemplate effect) {
		String durationMode = (String) _comboDuration.getSelectedItem();
		boolean hasDuration = false;
        try {
            hasDuration = !Rules.getInstance().getFieldValue("Rules.Duration.INSTANT").equals(durationMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        effect.setDuration(hasDuration ? _duration : -1);
		effect.setDurationMode(durationMode);

		boolean hasSave = _checkSave.isSelected();
		// -1 marks "no save" when the box is unchecked. Otherwise the DC last parsed or stepped is
		// stored, for example 15.
		int dc = -1;
		if (hasSave) {
			dc = _dc;
		}
		effect.setSaveDC(dc);
		// The combo index is narrowed to a byte to match the rules' numbering.
		effect.setSaveType((byte) _comboSaveType.getSelectedIndex());
		effect.setSaveResult((String) _comboIfSaved.getSelectedItem());
	}

	/**
	 * Setting the field text fires the capture listeners, so _duration and _dc follow the shown
	 * numbers. Setting the duration combo fires DurationChangeAction, which enables or disables
	 * the number field.
	 */
	private void conformToSaveAndDuration(SpellEffectTemplate effect) {
		int duration = effect.getDuration();
		boolean hasDuration = !effect.isInstant() && !effect.isInfinite();
		// An instant or infinite effect has no usable count, so the field shows 10 as a starting
		// value in case the mode is changed.
		if (!hasDuration) {
			duration = 10;
		}
		_textWithTumbler_Duration.accessTextField().setText(Integer.toString(duration));
		_comboDuration.setSelectedItem(effect.getDurationMode());

		boolean hasSave = effect.hasSavingThrow();
		_checkSave.setSelected(hasSave);
		int saveDC = (hasSave) ? effect.getSaveDC() : 10;
		_textWithTumbler_DC.accessTextField().setText(Integer.toString(saveDC));
		// Selecting the save type fires SaveTypeChangeAction, which may preset the if-saved combo
		// to HALF. The next line then restores the stored result, so this order must be kept.
		_comboSaveType.setSelectedIndex(effect.getSaveType());
		_comboIfSaved.setSelectedItem(effect.getSaveResult());

		// setSelected on a check box fires no ActionEvent, so the enabled state has to be
		// refreshed here by hand.
		updateSaveEnabled();
	}

	/**
	 * Widget edits are simply dropped from view; the next demand overwrites them from the
	 * provider.
	 */
	public void discard() {
		updateCollapsedView();
	}

	/**
	 * Builds the summary from the provider's committed state rather than from the widgets. It is
	 * the formatted modifiers, followed by "; " and the duration unless the effect is instant,
	 * then "; " and the save if there is one. The same text is used as the tooltip.
	 */
	protected JComponent accessCollapsedView() {
		EffectModifiers effect = _provider.accessEffectModifiers();
		String mods = new EffectModifiersFormatter(effect).formatEffectModifiers(_provider.accessApp());
		SpellEffectTemplate template = _provider.accessEffect();
		if (!template.isInstant()) {
			mods += "; " + template.formatDuration();
		}
		if (template.hasSavingThrow()) {
			mods += "; " + template.formatSave();
		}

		JComponent areaDelete = LAF.Button.miniXInWrapper(new DeleteEffectAction());

		JComponent label = D20LF.L.labelCommon(mods, JLabel.LEFT, 16);
		label.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));

		JComponent area = PanelFactory.newClearPanel();
		area.add(label, BorderLayout.CENTER);
		area.add(areaDelete, BorderLayout.EAST);
		area.setToolTipText(mods);
		return area;
	}

	/**
	 * Replaces the provider's effect with a default template, then redraws the summary.
	 */
	private class DeleteEffectAction extends AbstractAction {
		public void actionPerformed(ActionEvent ae) {
			_provider.resetEffect();
			updateCollapsedView();
		}
	}

	protected String defineTitle() {
		return "Edit Effect";
	}

	/**
	 * Asks for a name in a modal dialog and turns a cancel into a UserVisibleException. It builds
	 * a fresh default template from the current widgets and leaves the provider's effect
	 * unchanged. _view.commit can still throw after a name has been given.
	 */
	public SavedEffectModel provideEffectToSave() throws UserVisibleException {
		NameWRP wrp = new NameWRP();
		wrp.showDialog(_view.getView());
		if (wrp.isCancelled()) {
			throw new UserVisibleException("Save canceled");
		}

		_view.commit();

		SpellEffectTemplate effect = SpellEffectTemplate.buildDefault();
		effect.setEffectModifiers(_view.peekModifiers());
		commitSaveAndDuration(effect);

		return new SavedEffectModel(wrp.resolveName(), effect);
	}

	private class NameWRP extends D20OKCancelReadyPanel {
		private JTextField _textName;

		private NameWRP() {
			setModal(true);
			buildContent();
		}

		private void buildContent() {
			_textName = D20LF.T.field("", 18, 30);
			setInitialFocusComponent(_textName);

			setLayout(new BorderLayout());
			setBorder(D20LF.Brdr.padded(2));
			add(D20LF.L.labelCommon("Name "), BorderLayout.WEST);
			add(_textName, BorderLayout.CENTER);
		}

		private String resolveName() {
			return _textName.getText().trim();
		}

		/**
		 * Throws UserVisibleException for a blank or whitespace-only name, after moving focus back
		 * to the field.
		 */
		protected void recognizePressedOK() throws Exception {
			if (resolveName().length() == 0) {
				_textName.requestFocus();
				throw new UserVisibleException("Please specify a name");
			}
		}

		public String getTitle() {
			return "Save Effect";
		}
	}

	/**
	 * Only the widgets change here; the provider's effect is updated when commit runs.
	 */
	public void conformTo(SavedEffectModel model) {
        SpellEffectTemplate effect = model.getEffect();
		_view.conformTo(effect.getEffectModifiers());
		conformToSaveAndDuration(effect);
	}
}
