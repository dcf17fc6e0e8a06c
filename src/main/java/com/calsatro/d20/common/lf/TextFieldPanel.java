package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.D20LF;

import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A row of number fields, one per label, read back by label. With allowDash a field may also hold
 * "-" for no value.
 */
public class TextFieldPanel extends JPanel {
	/** What getNum gives for a "-" field. */
	public static final int NO_VALUE = -127;

	private final Map<String, JTextField> _fields = new LinkedHashMap<String, JTextField>();
	private final boolean _allowDash;

	public TextFieldPanel(String[] labels, String[] values, boolean editable, boolean allowDash) {
		super(new GridLayout(1, 0, 2, 0));
		setOpaque(false);
		_allowDash = allowDash;
		for (int i = 0; i < labels.length; i++) {
			JTextField field = D20LF.T.field(i < values.length ? values[i] : "", 14, 3);
			field.setHorizontalAlignment(SwingConstants.CENTER);
			field.setEditable(editable);
			field.setToolTipText(labels[i]);
			_fields.put(labels[i], field);
			add(field);
		}
	}

	/**
	 * The number in the field of that label; "-" (if allowed) gives NO_VALUE, anything else not
	 * a number gives 0.
	 */
	public int getNum(String label) {
		JTextField field = _fields.get(label);
		if (null == field)
			throw new IllegalArgumentException("No field: " + label);
		String text = field.getText().trim();
		if (_allowDash && "-".equals(text))
			return NO_VALUE;
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}
}
