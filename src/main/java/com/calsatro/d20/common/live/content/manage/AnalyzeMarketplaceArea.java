/*
 * Builds a plain-text report on the published products. The Analyze button creates a worker that
 * fetches every published product from the catalog service off the event thread. The static
 * analyze groups the products by publisher and by category and sums their prices. The finished
 * text then replaces the read-only report area on the event thread. analyze takes only a
 * collection and touches no UI state, so it can be called without this panel.
 */
package com.calsatro.d20.common.live.content.manage;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.content.AbstractManageArea;
import com.calsatro.d20.common.live.content.AdminManagerWRP;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.messages.ProductMetaData;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Admin tab summarising the published marketplace: products, Gold prices and their spread over
 * publishers and categories.
 */
public final class AnalyzeMarketplaceArea extends AbstractManageArea {
	private static final long serialVersionUID = 1L;

	private final AdminManagerWRP _wrp;
	private final BlockerView _blocker;
	private final JTextArea _report;

	public AnalyzeMarketplaceArea(AdminManagerWRP wrp) {
		_wrp = wrp;
		_report = LAF.Text.area();
		_report.setEditable(false);
		_report.setLineWrap(false);
		_report.setText("Press Analyze to summarise the published Products.");

		JComponent area = LAF.Area.clear(0, 2);
		area.setBorder(D20LF.Brdr.padded(2));
		area.add(LAF.Area.Hugging.left(LAF.Button.alternate(new AnalyzeAction())), BorderLayout.NORTH);
		area.add(LAF.Area.sPane(_report), BorderLayout.CENTER);

		// The blocker wraps the whole area and is the component this panel shows. It is handed to
		// the worker and to error dialogs.
		_blocker = D20LF.Spcl.blocker(area);
		setLayout(new BorderLayout());
		add(_blocker);
	}

	private class AnalyzeAction extends AbstractAction {
		AnalyzeAction() {
			super("Analyze");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			class AnalyzeLogic extends BlockerControl {
				AnalyzeLogic() {
					super(AnalyzeLogic.class, "Analyzing...", _blocker);
					setBlockDelay(0);
					// The constructor starts the thread itself, so the bare new AnalyzeLogic()
					// below is all it takes to run the analysis.
					startThread();
				}

				@Override
				protected void work() {
					try {
						// The fetch and the analysis run on the worker thread. Only the text
						// update is passed to invokeLater, because Swing components should be
						// changed on the event thread.
						final String report = analyze(_wrp.svcCatalog().getAllPublishedProducts().values());
						SwingUtilities.invokeLater(() -> {
							_report.setText(report);
							// Moving the caret to 0 scrolls the area back to the start of the new
							// report.
							_report.setCaretPosition(0);
						});
					} catch (Exception e) {
						// A failure in either the fetch or the analysis shows an error dialog, and
						// the previous report text stays in place.
						D20LF.Dlg.showError(_blocker, "Failed to analyze the Marketplace", e);
					}
				}
			}
			new AnalyzeLogic();
		}
	}

	static String analyze(Collection<ProductMetaData> products) {
		// Case-insensitive TreeMaps list the groups alphabetically and merge names that differ
		// only in case. For example, "Acme" and "ACME" fall into one group shown under whichever
		// spelling came first.
		Map<String, List<ProductMetaData>> byPublisher = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		Map<String, List<ProductMetaData>> byCategory = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		long totalGold = 0;
		for (ProductMetaData product : products) {
			// String.valueOf turns a missing publisher or category into the key "null" instead of
			// failing.
			byPublisher.computeIfAbsent(String.valueOf(product.getPublisher()), k -> new ArrayList<>()).add(product);
			byCategory.computeIfAbsent(String.valueOf(product.getCategory()), k -> new ArrayList<>()).add(product);
			totalGold += product.getPrice();
		}

		StringBuilder msg = new StringBuilder();
		msg.append("Published Products: ").append(products.size()).append('\n');
		if (!products.isEmpty())
			msg.append("Average price: ").append(totalGold / products.size()).append(" Gold\n");
		appendGroups(msg, "Publishers", byPublisher);
		appendGroups(msg, "Categories", byCategory);
		return msg.toString();
	}

	private static void appendGroups(StringBuilder msg, String title, Map<String, List<ProductMetaData>> groups) {
		// Each section header carries its group count, for example "Publishers (2):".
		msg.append('\n').append(title).append(" (").append(groups.size()).append("):\n");
		for (Map.Entry<String, List<ProductMetaData>> entry : groups.entrySet()) {
			long gold = 0;
			for (ProductMetaData product : entry.getValue())
				gold += product.getPrice();
			// Group totals are summed again per group, so the group sums add up to the overall
			// total used for the average.
			msg.append("  ").append(entry.getKey()).append(": ").append(entry.getValue().size()).append(" Products, ").append(gold).append(" Gold in total\n");
		}
	}
}
