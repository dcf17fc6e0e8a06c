/*
 * Creator tab that, as soon as it is constructed, loads the user's associated companies on a
 * worker thread behind an animated blocker and sorts them by name, then id. On the event thread it
 * then swaps in one tab per company, each holding a products tab and a company tab. With no
 * companies a single label is shown instead, and a load failure shows an error over the blocker.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.market.MarketLAF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.lf.SwingSafe;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * The Creator's view: one tab per Company the user publishes for, each with the Company's Products
 * and its users.
 */
final class MarketplaceCreatorArea extends AbstractManageArea {
	private static final long serialVersionUID = 1L;

	private final AdminManagerWRP _wrp;
	private final BlockerView _blocker;

	MarketplaceCreatorArea(AdminManagerWRP wrp) {
		_wrp = wrp;
		_blocker = MarketLAF.Area.blocker(LAF.Area.clear());
		_blocker.setAnimated(true);

		setLayout(new BorderLayout());
		add(_blocker, BorderLayout.CENTER);

		// The load starts from the constructor, so the server call begins when the area is
		// created, not when it is activated.
		new LoadCompaniesLogic();
	}

	private class LoadCompaniesLogic extends BlockerControl {
		LoadCompaniesLogic() {
			super(LoadCompaniesLogic.class, "Loading Companies...", _blocker);
			setBlockDelay(0);
			startThread();
		}

		@Override
		protected void work() {
			try {
				// The result is copied into a new list, so sorting changes only the copy and not
				// the list the service returned.
				final List<CompanyDetails> companies = new ArrayList<>(_wrp.svcCreator().getAssociatedCompanies());
				Collections.sort(companies, new CompayDetailsComparator());
				// work runs on the worker thread, so the content is built and set on the event
				// thread.
				SwingSafe.runLater(new SafeRunnable("MarketplaceCreatorArea") {
					@Override
					protected void safeRun() {
						_blocker.setContent(buildContent(companies));
					}
				});
			} catch (Exception e) {
				String msg = "Failed to load your Companies.";
				D20LF.Dlg.showError(_blocker, msg, e);
			}
		}
	}

	private JComponent buildContent(List<CompanyDetails> companies) {
		if (companies.isEmpty())
			return LAF.Label.common("You are not associated with any Company.");

		JTabbedPane tabs = D20LF.Spcl.tabs();
		for (CompanyDetails company : companies) {
			JTabbedPane companyTabs = D20LF.Spcl.tabs();
			companyTabs.addTab(MyProductsArea.TAB_NAME, new MyProductsArea(_wrp, company));
			companyTabs.addTab(MyCompanyArea.TAB_NAME, new MyCompanyArea(_wrp, company));
			tabs.addTab(company.getCompanyName(), companyTabs);
		}
		return tabs;
	}
}
