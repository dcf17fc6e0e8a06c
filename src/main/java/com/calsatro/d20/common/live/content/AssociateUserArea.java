/*
 * Admin control that finds a user by username and adds that user to one company.
 * associateCompanies is given the user's full set of company ids, so the current ids are fetched
 * first and the new one is added to them. After a successful call, the parent is told to refresh
 * that company.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.d20server.communications.interfaces.DLCAdminServices;
import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.d20server.communications.messages.UserDetails;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;

/**
 * A username field with an Associate button that adds the user to the company.
 */
final class AssociateUserArea extends AbstractUserActionArea {
	private final ManageCompaniesArea _parent;
	private final CompanyDetails _company;

	AssociateUserArea(ManageCompaniesArea parent, CompanyDetails company) {
		super(parent.wrp(), parent.blocker());
		_parent = parent;
		_company = company;
	}

	/**
	 * The ids of all companies the user belongs to, as a set the caller may change.
	 */
	static Set<Integer> resolveCompanyIDs(int userID, DLCAdminServices svcAdmin) {
		// The HashSet drops duplicate ids; a user with no companies yields an empty set, which is
		// still valid to add to.
		Set<Integer> ids = new HashSet<>();
		for (CompanyDetails company : svcAdmin.getCompaniesForUser(userID))
			ids.add(company.getId());
		return ids;
	}

	@Override
	protected Action buildAction() {
		return new AssociateAction();
	}

	private class AssociateAction extends UsernameAction {
		private AssociateAction() {
			putValue(NAME, "Associate");
			putValue(SHORT_DESCRIPTION, "Adds the user to this Company");
		}

		@Override
		protected String msg() {
			return "Associating...";
		}

		@Override
		protected String one(UserDetails match) {
			DLCAdminServices svcAdmin = _wrp.svcAdmin();
			Set<Integer> companyIDs = resolveCompanyIDs(match.getID(), svcAdmin);
			// Set.add returns false when the id is already present, e.g. ids {3, 7} and company 7,
			// so no server call is made and a message is returned instead.
			if (!companyIDs.add(_company.getId()))
				return match.getUsername() + " already belongs to " + _company.getCompanyName() + ".";

			svcAdmin.associateCompanies(match.getID(), companyIDs);
			_parent.refreshSelectedCompany(_company);
			return "Associated " + match.getUsername() + ".";
		}

		@Override
		protected String many(List<UserDetails> matches) {
			// Several matches are not narrowed down; the shared too-many-matches text is returned
			// and nothing is associated.
			return tooManyMatchesMsg(matches);
		}
	}
}
