/*
 * Lets the user pick one of their Publishers from a single-selection list, then stores the pick on
 * the publisher model and moves on to the product list card through saveModelAndProceed. If
 * nothing is selected, OK shows an error and the card stays open.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

/**
 * Asks which of the user's Publishers this campaign publishes for; the choice is saved with the
 * campaign.
 */
final class ChooseCompanyCard extends ProductOKCard {
	private final List<CompanyHandle> _companies;
	private JList<CompanyHandle> _list;

	ChooseCompanyCard(List<CompanyHandle> companies) {
		_companies = companies;
	}

	@Override
	protected JComponent buildCenterContent() {
		_list = D20LF.Spcl.list(_companies.toArray(new CompanyHandle[0]));
		_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Preselects the first Publisher. With an empty list no row gets selected, so OK reports
		// an error instead of saving.
		_list.setSelectedIndex(0);

		JComponent area = LAF.Area.clear(0, 4);
		area.setBorder(D20LF.Brdr.padded(4));
		area.add(LAF.Label.common("Choose the Publisher this Campaign publishes for:"), BorderLayout.NORTH);
		area.add(LAF.Area.sPane(_list), BorderLayout.CENTER);
		return area;
	}

	@Override
	protected void recognizeOK() {
		CompanyHandle company = _list.getSelectedValue();
		if (null == company) {
			D20LF.Dlg.showError(peekWRP(), "Please select a Publisher.");
			return;
		}
		ProductPublisherWRP wrp = peekWRP();
		wrp.peekModel().setCompany(company);
		wrp.saveModelAndProceed(new AllProductsCard());
	}
}
