/*
 * Declares the account calls for a logged-on user on top of CalsatroUserHomeServices: refreshing
 * the home, listing licences, starting a trial, fetching or converting licence files, managing
 * coupons and buying licences, upgrades or extra slots. The three purchase calls each take a
 * coupon as an int ID and answer with a PurchaseDirector, whose directToPaypal tells the client
 * whether the user must finish the purchase on PayPal.
 */
package com.calsatro.d20server.communications.interfaces;

import com.calsatro.d20server.communications.exceptions.CouponAlreadyExchangedException;
import com.calsatro.d20server.communications.exceptions.CouponAlreadyHeldException;
import com.calsatro.d20server.communications.exceptions.IneligibleLicenseException;
import com.calsatro.d20server.communications.exceptions.InvalidCouponCodeException;
import com.calsatro.d20server.communications.exceptions.InvalidLicenseException;
import com.calsatro.d20server.communications.exceptions.InvalidUpgradeOptionException;
import com.calsatro.d20server.communications.exceptions.LicenseGenerationException;
import com.calsatro.d20server.communications.exceptions.NoValidCouponsFoundException;
import com.calsatro.d20server.communications.exceptions.TrialAlreadyActiveException;
import com.calsatro.d20server.communications.exceptions.TrialExpiredException;
import com.calsatro.d20server.communications.messages.CouponDetails;
import com.calsatro.d20server.communications.messages.LicenseData;
import com.calsatro.d20server.communications.messages.LicenseDetails;
import com.calsatro.d20server.communications.messages.PurchaseDirector;
import com.calsatro.d20server.communications.messages.PurchaseOption;
import com.calsatro.transport2.common.exceptions.AuthorizationException;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.userdb.communications.interfaces.CalsatroUserHomeServices;
import com.calsatro.userdb.communications.messages.CalsatroUserHomeUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A logged-on user's account: licences, trial, coupons and licence purchases.
 */
public interface UserHomeServices extends CalsatroUserHomeServices {
	CalsatroUserHomeUpdate refresh() throws TransportException;

	List<LicenseDetails> getLicenses() throws TransportException;

	/**
	 * Returns a licence list, like getLicenses, rather than a single licence, and declares
	 * separate exceptions for an expired and for an already active trial.
	 */
	List<LicenseDetails> startTrialPeriod() throws TransportException, TrialExpiredException, TrialAlreadyActiveException;

	/**
	 * Answers with LicenseData: the filename to save under and the file's text.
	 */
	LicenseData fetchLicense(int licenseID) throws TransportException, LicenseGenerationException;

	/**
	 * Takes the old licence's whole text as a string, not a file path, and answers with a new
	 * LicenseData.
	 */
	LicenseData upgradeOldFormatLicense(String oldLicenseContents) throws TransportException, InvalidLicenseException, IneligibleLicenseException;

	List<CouponDetails> getCoupons() throws TransportException;

	/**
	 * Returns a coupon list like getCoupons; NoValidCouponsFoundException is one of three coupon
	 * exceptions the caller must handle.
	 */
	List<CouponDetails> enterCouponCode(String couponCode) throws TransportException, InvalidCouponCodeException, CouponAlreadyHeldException, NoValidCouponsFoundException;

	/**
	 * Purchase options keyed by purchase kind.
	 */
	HashMap<String, ArrayList<PurchaseOption>> fetchPurchaseOptions() throws TransportException;

	/**
	 * Unlike the two calls below, names no existing licence and declares no AuthorizationException
	 * or InvalidUpgradeOptionException.
	 */
	PurchaseDirector purchaseNewLicense(String licenseType, int extraSlots, int couponID) throws TransportException, CouponAlreadyExchangedException;

	/**
	 * This call and purchaseExtraSlots name an existing licence by ID; check directToPaypal on the
	 * returned PurchaseDirector before treating the purchase as done.
	 */
	PurchaseDirector purchaseLicenseUpgrade(int currentLicenseID, int extraSlots, int couponID) throws TransportException, AuthorizationException, InvalidUpgradeOptionException, CouponAlreadyExchangedException;

	PurchaseDirector purchaseExtraSlots(int licenseID, int slotsToAdd, int couponID) throws TransportException, AuthorizationException, InvalidUpgradeOptionException, CouponAlreadyExchangedException;
}
