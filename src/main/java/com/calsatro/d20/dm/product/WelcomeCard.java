/*
 * Shows an empty card whose construction starts a blocking login step. That step fetches the
 * Publishers linked to the current creator and swaps in the next card. With no Publishers it shows
 * a message card. If the model already names a company, it checks that company is still in the
 * list. With exactly one Publisher it selects and saves it, and with several it offers a choice.
 * If the transaction reports failure, the window is disposed.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.dlc.GMLive;
import com.calsatro.d20.laf.card.AbstractCard;
import com.calsatro.d20.laf.card.MessageCard;
import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.transport2.common.exceptions.AuthorizationException;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

final class WelcomeCard extends ProductCard {
	private static final Logger lg = Logger.getLogger(LoginLogic.class);

	private class LoginLogic extends AbstractCard<ProductPublisherWRP>.AbstractBlockerControl {
		private LoginLogic() {
			super();
		}

		@Override
		protected void doLogic() {
			final ProductPublisherWRP wrp = WelcomeCard.this.peekWRP();

			// transact returns false on failure, which is checked below to close the window.
			final boolean success = wrp.transact(live -> {
				wrp.peekBlocker().updateMessage("Establishing access...");

				List<CompanyHandle> companies = ascertainCompanies(live);

				// Authorization and lookup failures also arrive here as an empty list, so they end
				// on the no-Publishers message.
				if (companies.isEmpty())
					wrp.pokeCard(new NoCompaniesCard());
				else {
					ProductPublisherModel model = wrp.peekModel();
					if (model.hasCompany()) {
						CompanyHandle company = model.getCompany();
						// The membership test relies on CompanyHandle equality, as List.contains
						// does.
						if (!companies.contains(company))
							WelcomeCard.this.pokeCard(new InvalidCompanyCard(company));
						else
							WelcomeCard.this.pokeCard(new AllProductsCard());
					} else if (companies.size() == 1) {
						CompanyHandle company = companies.get(0);
						// Saving the sole company means later runs take the hasCompany branch
						// instead of reaching this one.
						model.setCompany(company);
						wrp.saveModel();

						WelcomeCard.this.pokeCard(new AllProductsCard());
					} else {
						// The blocker text is cleared before the choice card replaces it.
						WelcomeCard.this.peekBlocker().updateMessage("");
						WelcomeCard.this.pokeCard(new ChooseCompanyCard(companies));
					}
				}
			});

			if (!success)
				WelcomeCard.this.disposeWindow();
		}

	}

	/**
	 * Maps each CompanyDetails to a CompanyHandle. An AuthorizationException is logged only at
	 * debug level, while other exceptions show an error dialog. Both return an empty list.
	 */
	private List<CompanyHandle> ascertainCompanies(GMLive live) {
		try {
			List<CompanyDetails> associatedCompanies = live.peekCreator().getAssociatedCompanies();

			ArrayList<CompanyHandle> companies = new ArrayList<CompanyHandle>(associatedCompanies.size());
			for (CompanyDetails company : associatedCompanies)
				companies.add(new CompanyHandle(company));

			return companies;
		} catch (AuthorizationException ae) {
			lg.debug("Expected authorization failure", ae);

			return Collections.emptyList();
		} catch (Exception e) {
			D20LF.Dlg.showError(peekWRP(), "Failed to ascertain Publishers", e);

			return Collections.emptyList();
		}
	}

	@Override
	protected JComponent buildContent() {
		// Constructing the control starts the login work behind the blocker
		new LoginLogic();

		return LAF.Area.clear();
	}

	private class NoCompaniesCard extends MessageCard<ProductPublisherWRP> {
		NoCompaniesCard() {
			super("The current d20Pro User is not associated with any Publishers. Please contact d20Pro if you wish to publish content to the d20Pro Marketplace.");
		}

		@Override
		protected JComponent buildCenterContent() {
			JComponent area = LAF.Area.clear(0, 2);
			area.setBorder(D20LF.Brdr.padded(8));
			area.add(super.buildCenterContent(), BorderLayout.NORTH);
			// The contact button sits below the message, and the area is centred vertically.
			area.add(LAF.Area.Floating.horizontal(LAF.Button.contact(peekWRP())), BorderLayout.SOUTH);
			return LAF.Area.Floating.vertical(area);
		}
	}

	private class InvalidCompanyCard extends MessageCard<ProductPublisherWRP> {
		InvalidCompanyCard(CompanyHandle company) {
			// The company name is embedded in HTML-style markup that uses <b> and <br>.
			super("This Campaign is already configured for publishing for <b>" + company.getName() + "</b> and you are not currently associated with that Publisher.<br><br>Please contact Support if you have questions.");
		}
	}
}
