/*
 * Pages through a fixed grid of rows. showPage fills every grid slot from the current page of
 * _rows, padding with empty labels, and updates the console's page label and buttons. assignRows
 * replaces the rows and returns to the first page, and the two PageAction buttons step the page
 * back or forward by one.
 */
package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Shows rows a page at a time, a fixed number of rows per page. The paging console appears only
 * when the rows do not fit on one page.
 */
public class PagedRowsArea extends JComponent {
	private final int _rowsPerPage;
	private final JComponent _areaRows;
	private final JComponent _console;
	private final JLabel _labelPage;
	private final JButton _buttonPrev, _buttonNext;

	private JComponent[] _rows = new JComponent[0];
	private int _page = 0;

	public PagedRowsArea(final int rowsPerPage) {
		// There is at least one row per page, which also keeps countPages from dividing by zero.
		this._rowsPerPage = Math.max(1, rowsPerPage);
		this._areaRows = PanelFactory.newClearPanel(new GridLayout(this._rowsPerPage, 1, 0, 2));

		this._buttonPrev = LAF.Button.common(new PageAction("<", -1));
		this._buttonNext = LAF.Button.common(new PageAction(">", 1));
		this._labelPage = D20LF.L.labelCommon("", SwingConstants.CENTER, 14);
		this._console = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
		this._console.add(this._buttonPrev);
		this._console.add(this._labelPage);
		this._console.add(this._buttonNext);

		setLayout(new BorderLayout(0, 2));
		add(this._areaRows, BorderLayout.CENTER);
		add(this._console, BorderLayout.SOUTH);

		showPage(0);
	}

	public void assignRows(final JComponent[] rows) {
		this._rows = null != rows ? rows : new JComponent[0];
		showPage(0);
	}

	/**
	 * A null list shows no rows.
	 */
	public void assignRows(final List<? extends JComponent> rows) {
		assignRows(null != rows ? rows.toArray(new JComponent[rows.size()]) : null);
	}

	private int countPages() {
		// Ceiling division with a floor of one page. With 6 rows per page, 13 rows give (13 + 5) /
		// 6 = 3 pages, and 0 rows still give 1.
		return Math.max(1, (this._rows.length + this._rowsPerPage - 1) / this._rowsPerPage);
	}

	private void showPage(final int page) {
		// Clamping keeps the page in range, so a step past either end, or a page left over from a
		// longer set of rows, lands on the nearest valid page.
		this._page = Math.max(0, Math.min(page, countPages() - 1));

		this._areaRows.removeAll();
		final int start = this._page * this._rowsPerPage;
		for (int i = 0; i < this._rowsPerPage; i++) {
			final int index = start + i;
			// Blank labels fill the unused slots of a short last page, so the GridLayout keeps the
			// same number of equal-height slots.
			this._areaRows.add(index < this._rows.length ? this._rows[index] : new JLabel());
		}

		final int pages = countPages();
		this._console.setVisible(pages > 1);
		this._labelPage.setText((this._page + 1) + " / " + pages);
		this._buttonPrev.setEnabled(this._page > 0);
		this._buttonNext.setEnabled(this._page < pages - 1);

		// validate is needed because the grid's children were just replaced.
		validate();
		repaint();
	}

	private class PageAction extends AbstractAction {
		private final int _step;

		private PageAction(final String name, final int step) {
			super(name);
			this._step = step;
		}

		@Override
		public void actionPerformed(final ActionEvent ae) {
			showPage(PagedRowsArea.this._page + this._step);
		}
	}
}
