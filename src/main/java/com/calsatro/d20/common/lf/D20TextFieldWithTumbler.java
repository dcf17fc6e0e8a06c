/*
 * Pairs an integer text field with a D20Tumbler on its right and turns tumbler steps and single
 * mouse-wheel notches into deltas for a listener. When no listener is supplied, SelfServiceTumbler
 * applies the delta to the field's own parsed value. Font and enabled state set on the component
 * are passed down to the field, and enabled state also to the tumbler.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.D20LF;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class D20TextFieldWithTumbler extends JComponent {
    private final JTextField _textField;
    private final D20Tumbler _tumbler;

    public D20TextFieldWithTumbler(JTextField textField, int magnitude) {
        this(textField, magnitude, null);
    }

    public D20TextFieldWithTumbler(String initialValue, D20TumblerListener listener) {
        this(buildTextField(), 1, listener);
        // The text is set after the chained constructor because the field is created inside that
        // call.
        _textField.setText(initialValue);
    }

    public static JTextField buildTextField() {
        JTextField text = D20LF.T.fieldAnyInt("", 18);
        text.setHorizontalAlignment(SwingConstants.RIGHT);
        return text;
    }

    public D20TextFieldWithTumbler(JTextField textField, int magnitude, D20TumblerListener listener) {
        _textField = textField;
        _textField.setHorizontalAlignment(SwingConstants.RIGHT);

        if (null == listener) {
            listener = new SelfServiceTumbler();
        }
        _tumbler = new D20Tumbler(magnitude, listener);

        setLayout(new BorderLayout());
        add(PanelFactory.newFloatingPanelV(textField), BorderLayout.CENTER);
        add(PanelFactory.newFloatingPanelV(_tumbler), BorderLayout.EAST);

        addMouseWheelListener(new WheelTumbler());
    }

    private class SelfServiceTumbler implements D20TumblerListener {
        /**
         * Text that does not parse is left unchanged: "7" with delta -1 becomes "6", while "abc"
         * stays "abc".
         */
        public void recognizeTumblerDelta(int delta) {
            try {
                int current = Integer.parseInt(_textField.getText());
                current += delta;
                _textField.setText(Integer.toString(current));
            } catch (NumberFormatException e) {
            }
        }
    }

    @Override
    public void setFont(Font f) {
        super.setFont(f);
        // The null check covers calls made before the constructor has assigned _textField.
        if (_textField != null) {
            _textField.setFont(f);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (_textField != null) {
            _textField.setEnabled(enabled);
            // Editability follows enabled state, so a disabled field also refuses typing.
            _textField.setEditable(enabled);
            _tumbler.setEnabled(enabled);
        }
    }

    public String getText() {
        return _textField.getText();
    }

    public void setText(String text) {
        _textField.setText(text);
    }

    public JTextField accessTextField() {
        return _textField;
    }

    public void requestFocus() {
        _textField.requestFocus();
    }

    /**
     * Selecting all after a step lets the next keystroke replace the stepped value.
     */
    public void recognizeTumblerActivity() {
        _textField.requestFocus();
        _textField.selectAll();
    }

    /**
     * Returns the parsed text, or fallback when it is empty or not an integer, e.g. "" with
     * fallback 3 gives 3.
     */
    public int resolveValue(int fallback) {
        try {
            return Integer.parseInt(getText());
        } catch (NumberFormatException nfe) {
            return fallback;
        }
    }

    private class WheelTumbler implements MouseWheelListener {
        public void mouseWheelMoved(MouseWheelEvent mwe) {
            int distance = mwe.getWheelRotation();
            // Only a single notch counts; rotations of two or more notches per event are ignored.
            // A negative rotation (wheel up) steps up.
            if (Math.abs(distance) > 1)
                return;

            if (distance < 0) {
                _tumbler.doClickUp();
            } else if (distance > 0) {
                _tumbler.doClickDown();
            }
        }
    }
}
