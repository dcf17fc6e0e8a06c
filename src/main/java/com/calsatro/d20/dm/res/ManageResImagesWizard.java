/*
 * Runs a wizard whose first page reorganizes the images of one RES category. On finish, the
 * listing given to inject is sent to the RES service in one updateListing call for the category.
 */
package com.calsatro.d20.dm.res;

import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.calsatro.res.server.RESEntity;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.Collection;

/**
 * Wizard for reorganizing (moving and renaming) the images of one RES category.
 */
@SuppressWarnings("serial")
public final class ManageResImagesWizard extends AbstractImagesWizard {
	/**
	 * Stays null until inject is called; commit passes whatever is held.
	 */
	private Collection<RESEntity> _listing;

	public ManageResImagesWizard(DM dm, String category) {
		super(dm, category);
		establishContent();
	}

	@Override
	protected WizardPage buildFirstPage() {
		return new ReorganizeImageItemsPage(this);
	}

	/**
	 * The category's entities at their new places, committed when the wizard finishes.
	 */
	void inject(Collection<RESEntity> listing) {
		_listing = listing;
	}

	@Override
	protected String commitMsg() {
		return "Reorganizing images...";
	}

	@Override
	protected void commitWizard() throws UserVisibleException, UserCancelledException {
		try {
			_dm.accessRES().updateListing(_category, _listing);
		} catch (Exception e) {
			throw new UserVisibleException("Failed to reorganize the " + ImageProvider.Categories.describe(_category) + " images.", e);
		}
	}

	@Override
	public String getTitle() {
		return "Manage " + ImageProvider.Categories.describe(_category) + " Images";
	}
}
