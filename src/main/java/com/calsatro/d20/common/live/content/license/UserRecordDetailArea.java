/*
 * Swing panel showing one user record: read-only username, user ID and email fields on top, and
 * below them a scrolling column of the user's licenses followed by the user's products. The
 * products header's Report button opens a dialog with a plain-text product list. The licenses
 * header's create button builds an admin command from a dialog, runs it on a blocker thread
 * through the parent area, and then asks the parent to look the user up again. The parent area
 * supplies the blocker, command execution and reload, and it is also passed on to each license
 * detail area.
 */
package com.calsatro.d20.common.live.content.license;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.common.live.content.product.LiveProductCommandException;
import com.calsatro.d20.laf.BlockerControl;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

final class UserRecordDetailArea extends JComponent {
	private static final Logger Log = Logger.getLogger(UserRecordDetailArea.class);

	private final ManageLicensesArea _parent;
	private final UserRecord _record;

	UserRecordDetailArea(ManageLicensesArea parent, UserRecord record) {
		JComponent areaUsernameAndId = LAF.Area.clear(4,0);
		areaUsernameAndId.add(buildTxter(record._username), BorderLayout.CENTER);
		areaUsernameAndId.add(D20LF.Pnl.labeled("User ID", buildTxter(Long.toString(record._userID))), BorderLayout.EAST);

		this._parent = parent;
		this._record = record;

		// texts and centers are paired by index: "Username" labels the username-and-ID row and
		// "Email" labels the email field.
		String[] texts = new String[]{
				"Username", "Email"
		};
		JComponent[] centers = new JComponent[]{
				areaUsernameAndId, buildTxter(record._email)
		};

		JComponent area = Box.createVerticalBox();
		area.setBorder(D20LF.Brdr.padded(4));

		// Licenses are added before products, with an 8-pixel strut between the two sections.
		addLicenseContent(area);
		area.add(Box.createVerticalStrut(8));
		addProductContent(area);

		setLayout(new BorderLayout(0, 2));

		add(D20LF.Pnl.labeled(texts, centers), BorderLayout.NORTH);
		// The column of licenses and products scrolls vertically only as needed and never scrolls
		// horizontally.
		add(LAF.Area.sPane(LAF.Area.Hugging.top(area), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
	}

	private void addLicenseContent(JComponent area) {
		area.add(buildHeader("Licenses", LAF.Button.common(new CreateLicenseAction())));

		List<LicenseRecord> licenses = _record.getLicenses();
		// An empty list gets an italic placeholder label instead of entries.
		if (!licenses.isEmpty()) {
			for (LicenseRecord license : licenses) {
				// Each license area receives the parent and the record, so its own controls can
				// act on this user.
				area.add(new LicenseRecordDetailArea(_parent, _record, license));
				area.add(Box.createVerticalStrut(4));
			}
		} else {
			area.add(LAF.Area.Hugging.left(D20LF.F.goItalic(LAF.Label.common("     No Licenses"))));
		}
	}

	private void addProductContent(JComponent area) {
		area.add(buildHeader("Products", LAF.Button.common(new ProductReportAction())));

		List<ProductRecord> products = _record.getProducts();
		if (!products.isEmpty()) {
			for (ProductRecord product : products) {
				area.add(new ProductRecordDetailArea(product));
				area.add(Box.createVerticalStrut(4));
			}
		} else {
			area.add(LAF.Area.Hugging.left(D20LF.F.goItalic(LAF.Label.common("     No Products"))));
		}
	}

	private class ProductReportAction extends AbstractAction {
		ProductReportAction() {
			super("Report");
			putValue(SHORT_DESCRIPTION, "Show a window with a report of the products for copy and paste to the customer");
		}

		public void actionPerformed(ActionEvent ae) {
			new ProductReportWRP().showDialog(_parent);
		}

		class ProductReportWRP extends D20OKReadyPanel {
			ProductReportWRP() {
				JTextArea text = LAF.Text.area();
				text.setEditable(false);
				text.setLineWrap(false);
				text.setText(formatProducts());
				// Setting the caret to 0 keeps the view at the start of the text after setText.
				text.setCaretPosition(0);

				setLayout(new BorderLayout());
				add(LAF.Area.sPane(text));
				setPreferredSize(new Dimension(700, 400));
			}

			private void emit(StringBuilder msg, String name, String purchasedAt) {
				msg.append(name);
				msg.append('\n');
			}

			/**
			 * Writes a header line, then one line per product in list order. For example, products
			 * "apple" and "Banana" give "Product Name\napple\nBanana\n".
			 */
			private String formatProducts() {
				StringBuilder msg = new StringBuilder();
				emit(msg, "Product Name", "Purchase Date");

				for (ProductRecord product : _record.getProducts()) {
					emit(msg, product._productName, product._purchasedAt);
				}

				return msg.toString();
			}

			public String getTitle() {return "Product Report";}
		}
	}

	private JComponent buildHeader(String name, JComponent right) {
		JComponent areaHeader = LAF.Area.clear();
		areaHeader.add(D20LF.F.increase(LAF.Label.left(name), 4), BorderLayout.WEST);
		// With a null right component, the header holds only the title.
		if (null != right) areaHeader.add(right, BorderLayout.EAST);
		areaHeader.setBorder(D20LF.Brdr.padded(0,0,4,0));
		return areaHeader;
	}

	private static JTextComponent buildTxter(String txt) {
		JTextField text = LAF.Text.field(5);
		text.setText(txt);
		text.setEditable(false);
		return text;
	}

	private class CreateLicenseAction extends AbstractAction {
		CreateLicenseAction() {
			super("Create License...");
		}

		public void actionPerformed(ActionEvent ae) {
			CreateLicenseWRP wrp = new CreateLicenseWRP();
			wrp.showDialog(UserRecordDetailArea.this);
			// The command is built and run only when the dialog was not cancelled.
			if (!wrp.isCancelled()) {
				// Declared final so the local CreateLicenseLogic class can capture it.
				final String cmdStr;
				try {
					// declareCommand may throw LiveProductCommandException, which is shown as an
					// error, and then no thread is started.
					cmdStr = wrp.declareCommand(_record);

					class CreateLicenseLogic extends BlockerControl {
						CreateLicenseLogic() {
							// The constructor starts the thread, so creating the instance below
							// runs the work under the parent's blocker.
							super(CreateLicenseLogic.class, "Creating License...", _parent.peekBlocker());
							startThread();
						}

						protected void work() {
							try {
								// The user is looked up again after the command so the new license
								// appears. A failure at either step is shown as an error over the
								// parent.
								_parent.invokeAdminCommandAutoCommit(cmdStr);
								_parent.forceUsernameLookup(_record);
							} catch (Exception e) {
								D20LF.Dlg.showError(_parent, "Failed to create License", e);
							}
						}
					}
					new CreateLicenseLogic();
				} catch (LiveProductCommandException lpce) {
					D20LF.Dlg.showError(UserRecordDetailArea.this, lpce);
				}
			}
		}
	}
}
