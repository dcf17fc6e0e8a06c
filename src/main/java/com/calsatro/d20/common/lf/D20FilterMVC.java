/*
 * A filter bar built from a text field, an optional category combo and a clear button. Every edit
 * to the text reaches listeners through notifyChangeListeners, whether it was typed, picked from
 * the combo or cleared. The combo only copies a chosen category into the text, and it stays hidden
 * until categories are assigned.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A filter text field, with the known categories to pick from; listeners hear of every change.
 */
public class D20FilterMVC extends D20AbstractMVC {
	/**
	 * A placeholder first entry meaning no category; choosing it leaves the text untouched.
	 */
	private static final String ANY = "- any -";

	private final JTextField _text;
	private final JComboBox<String> _comboCategories;
	/**
	 * Set while the combo is refilled, so that item events fired by removing and adding entries do
	 * not overwrite the text.
	 */
	private boolean _filling;

	public D20FilterMVC() {
		this("");
	}

	public D20FilterMVC(String initial) {
		_text = D20LF.T.field(null == initial ? "" : initial, 12);
		// Each insert, removal or attribute change notifies, so one setText from clearFilter or
		// the combo may notify listeners more than once.
		_text.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				notifyChangeListeners();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				notifyChangeListeners();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				notifyChangeListeners();
			}
		});
		_comboCategories = D20LF.Spcl.combo();
		_comboCategories.setVisible(false);
		_comboCategories.addActionListener(ae -> {
			Object cat = _comboCategories.getSelectedItem();
			if (!_filling && null != cat && !ANY.equals(cat))
				_text.setText(cat.toString());
		});
	}

	public boolean hasFilter() {
		// Text made only of whitespace counts as no filter, since getFilter trims it.
		return !getFilter().isEmpty();
	}

	public String getFilter() {
		return _text.getText().trim();
	}

	public void clearFilter() {
		_text.setText("");
	}

	public JComponent declareInitialFocus() {
		return _text;
	}

	/**
	 * Offers the categories, sorted, for picking into the filter.
	 */
	public void assignCategories(Collection<String> categories) {
		// The list is copied before the case-insensitive sort, so the caller's collection is left
		// unchanged; a null collection throws here.
		List<String> sorted = new ArrayList<String>(categories);
		Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
		_filling = true;
		try {
			_comboCategories.removeAllItems();
			_comboCategories.addItem(ANY);
			for (String cat : sorted)
				_comboCategories.addItem(cat);
		} finally {
			_filling = false;
		}
		// With an empty collection only ANY remains, so the combo is hidden.
		_comboCategories.setVisible(!sorted.isEmpty());
	}

	@Override
	protected JComponent buildContent_Initial() {
		JPanel area = LAF.Area.clear(new BorderLayout(2, 0));
		area.add(D20LF.L.labelCommon("Filter "), BorderLayout.WEST);
		area.add(_text, BorderLayout.CENTER);
		JPanel east = LAF.Area.clear(new BorderLayout(2, 0));
		east.add(_comboCategories, BorderLayout.CENTER);
		east.add(LAF.Button.miniX(new AbstractAction("Clear") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				clearFilter();
			}
		}), BorderLayout.EAST);
		area.add(east, BorderLayout.EAST);
		return area;
	}
}
