/*
 * Edits a single score modifier. buildView creates a tumbler text field seeded with the modifier's
 * value and, unless types are hidden, a combo over EffectConstants.TYPES preselected from the
 * modifier's type. commit copies the widget values back, and conformTo points the editor at
 * another modifier and reloads the widgets. commit and conformTo skip widgets that are still null,
 * so they touch no widget until buildView has run.
 */
package com.calsatro.d20.common.game.effect.view;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.effect.EffectConstants;
import com.calsatro.d20.common.game.effect.EffectScoreModifier;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Edits one EffectScoreModifier: its value with a tumbler and, when types are shown, its bonus
 * type. Edits stay in the widgets until commit writes them into the modifier.
 */
public class EffectScoreModifierVC {
    private EffectScoreModifier _modifier;
    private final boolean _showType;

    private D20TextFieldWithTumbler _textValue;
    private JComboBox _comboType;

    public EffectScoreModifierVC(EffectScoreModifier modifier) {
        // The one-argument form always shows the type combo.
        this(modifier, true);
    }

    public EffectScoreModifierVC(EffectScoreModifier modifier, boolean showType) {
        _modifier = modifier;
        _showType = showType;
    }

    public JComponent buildView() {
        // Each call builds new widgets and replaces the fields, so commit and conformTo act only
        // on the most recent view.
        _textValue = new D20TextFieldWithTumbler(Integer.toString(_modifier.getModifier()), null);

        JComponent area = PanelFactory.newClearPanel(new BorderLayout(2, 0));
        area.add(_textValue, BorderLayout.WEST);
        if (_showType) {
            _comboType = D20LF.Spcl.combo(EffectConstants.TYPES);
            selectType();
            area.add(_comboType, BorderLayout.CENTER);
        }
        return area;
    }

    /**
     * A type outside 0..TYPES.length-1, such as -1, leaves the combo's current selection
     * unchanged.
     */
    private void selectType() {
        int type = _modifier.getType();
        if (type >= 0 && type < EffectConstants.TYPES.length)
            _comboType.setSelectedIndex(type);
    }

    public EffectScoreModifier getModifier() {
        return _modifier;
    }

    /**
     * Text that is not a number keeps the modifier's current value.
     */
    public void commit() {
        if (null == _textValue)
            return;
        _modifier.setModifier(_textValue.resolveValue(_modifier.getModifier()));
        // An index of -1 means nothing is selected, and the stored type is then kept.
        if (null != _comboType && _comboType.getSelectedIndex() >= 0)
            _modifier.setType(_comboType.getSelectedIndex());
    }

    /**
     * Uncommitted widget edits are overwritten here, not saved into either modifier.
     */
    public void conformTo(EffectScoreModifier modifier) {
        _modifier = modifier;
        if (null != _textValue)
            _textValue.setText(Integer.toString(modifier.getModifier()));
        if (null != _comboType)
            selectType();
    }
}
