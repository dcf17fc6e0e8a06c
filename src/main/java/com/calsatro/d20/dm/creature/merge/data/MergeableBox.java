package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.win.MGWinUtil;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Shows data of kind D as one row per entry R, stacked in a box. A row builder may return null
 * to leave an entry out.
 */
abstract class MergeableBox<D, R> extends MergeableData<D> {

	private JComponent _area;
	private int _numRows;

	protected abstract List<R> buildRows(D data);

	protected abstract JComponent buildRow(R rowData);

	/**
	 * Content shown above the rows, rebuilt on each update. None by default.
	 */
	protected JComponent buildPreRowContent() {
		return null;
	}

	protected String formatValueTooltip(R rowData) {
		return null;
	}

	@Override
	final JComponent buildContent() {
		_area = LAF.Area.clear(TriColumnMergeVC.buildLayout());
		return _area;
	}

	@Override
	final void updateContent(D data) {
		_area.removeAll();
		_numRows = 0;

		JComponent pre = buildPreRowContent();
		if (null != pre)
			_area.add(pre);

		if (null != data)
			for (R row : buildRows(data)) {
				JComponent view = buildRow(row);
				if (null != view) {
					_area.add(view);
					_numRows++;
				}
			}

		MGWinUtil.forceValidate(_area);
		_area.repaint();
	}

	/**
	 * Relevant once an update has produced at least one row.
	 */
	@Override
	public boolean isRevelant() {
		return _numRows > 0;
	}

	protected final JLabel buildValueRow(String text, R rowData) {
		JLabel label = LAF.Label.left(text);
		label.setToolTipText(formatValueTooltip(rowData));
		return label;
	}

	protected final JComponent buildLabeledValueRow(String label, String value, R rowData) {
		JLabel labelValue = D20LF.F.goBold(LAF.Label.right(value));
		labelValue.setToolTipText(formatValueTooltip(rowData));

		JComponent area = LAF.Area.clear();
		area.add(buildLeftLabel(label), BorderLayout.CENTER);
		area.add(labelValue, BorderLayout.EAST);
		return area;
	}

	static JComponent buildLeftLabel(String text) {
		return LAF.Label.left(text);
	}
}
