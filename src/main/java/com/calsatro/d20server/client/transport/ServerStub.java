/*
 * Client-side proxy that turns each call on the server interfaces it implements into a named
 * remote invocation. Each remote method packs its arguments into a RemoteStatement whose first
 * argument is the server method name, hands it to the _invoker it does not declare itself, and
 * casts the reply to its declared return type. The only shared state is that _invoker and the
 * static logger, and no method keeps anything between calls, so call order is whatever the server
 * accepts. An InvocationTargetException from the invoker is logged and rethrown as
 * UnexpectedTransportException, while any other exception passes through untouched.
 */
package com.calsatro.d20server.client.transport;

import com.calsatro.d20server.communications.exceptions.CouponAlreadyExchangedException;
import com.calsatro.d20server.communications.exceptions.CouponAlreadyHeldException;
import com.calsatro.d20server.communications.exceptions.DigestMismatchException;
import com.calsatro.d20server.communications.exceptions.FileSpecifierException;
import com.calsatro.d20server.communications.exceptions.IneligibleLicenseException;
import com.calsatro.d20server.communications.exceptions.InsufficientGoldException;
import com.calsatro.d20server.communications.exceptions.InvalidCouponCodeException;
import com.calsatro.d20server.communications.exceptions.InvalidLicenseException;
import com.calsatro.d20server.communications.exceptions.InvalidUpgradeOptionException;
import com.calsatro.d20server.communications.exceptions.LicenseGenerationException;
import com.calsatro.d20server.communications.exceptions.NameCollisionException;
import com.calsatro.d20server.communications.exceptions.NoValidCouponsFoundException;
import com.calsatro.d20server.communications.exceptions.PermissionException;
import com.calsatro.d20server.communications.exceptions.ProductExistsException;
import com.calsatro.d20server.communications.exceptions.PurchaseException;
import com.calsatro.d20server.communications.exceptions.TrialAlreadyActiveException;
import com.calsatro.d20server.communications.exceptions.TrialExpiredException;
import com.calsatro.d20server.communications.exceptions.UnknownCompanyException;
import com.calsatro.d20server.communications.exceptions.UnknownProductException;
import com.calsatro.d20server.communications.messages.CmdContinuation;
import com.calsatro.d20server.communications.messages.CmdResponse;
import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.d20server.communications.messages.CouponDetails;
import com.calsatro.d20server.communications.messages.DLCContentUploadKey;
import com.calsatro.d20server.communications.messages.DLCDownloadData;
import com.calsatro.d20server.communications.messages.GoldRedemption;
import com.calsatro.d20server.communications.messages.LicenseData;
import com.calsatro.d20server.communications.messages.LicenseDetails;
import com.calsatro.d20server.communications.messages.PaizoProduct;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.d20server.communications.messages.PurchaseDirector;
import com.calsatro.d20server.communications.messages.PurchaseGold;
import com.calsatro.d20server.communications.messages.PurchaseOption;
import com.calsatro.d20server.communications.messages.UserDetails;
import com.calsatro.d20server.communications.transport.AdminTransport;
import com.calsatro.d20server.communications.transport.AnonymousTransport;
import com.calsatro.d20server.communications.transport.DLCAdminTransport;
import com.calsatro.d20server.communications.transport.DLCCreatorTransport;
import com.calsatro.d20server.communications.transport.Transport;
import com.calsatro.transport2.client.BaseServerStub;
import com.calsatro.transport2.common.RemoteStatement;
import com.calsatro.transport2.common.exceptions.AuthorizationException;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.transport2.common.exceptions.UnexpectedTransportException;
import com.calsatro.userdb.communications.messages.CalsatroUserAuthorizations;
import com.calsatro.userdb.communications.messages.CalsatroUserHomeUpdate;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The parent class has the same simple name, so it must be written fully qualified here; the
 * implemented interfaces fix the signatures below, including the checked exceptions each method
 * declares but never throws itself.
 */
public class ServerStub extends com.calsatro.userdb.client.transport.ServerStub implements BaseServerStub, AnonymousTransport, Transport, DLCCreatorTransport, DLCAdminTransport, AdminTransport {
   
	/**
	 * One logger shared by all instances; each catch block writes the InvocationTargetException to
	 * it at error level before rethrowing, so the cause is recorded even if a caller swallows the
	 * rethrown exception.
	 */
	private static final Log logger = LogFactory.getLog(ServerStub.class);
	
    /**
     * Only delegates to the parent constructor; _invoker, used by every remote method, is not
     * declared in this class.
     */
    public ServerStub() {
       super();
    }
    
    public String getAdminCommandDescriptions() throws TransportException {
    	try {
    		// Uses the invoker overload with a trailing boolean, here true; a null argument array
    		// stands for a call with no parameters, as in every parameterless call in this class.
    		return (String)_invoker.invokeServerMethod(new RemoteStatement("getAdminCommandDescriptions", null), true);
    	} catch(InvocationTargetException ite) {
    		// The message names the remote method so a log entry can be matched to the call; the
    		// caller then sees an UnexpectedTransportException carrying that message and the
    		// original exception as its cause.
    		final String err = "getAdminCommandDescriptions threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
    	}
    }
    
    public CmdResponse invokeAdminCommand(String command) throws TransportException {
    	// Goes through the five-argument invoker overload, passing 600000L followed by true,
    	// false, false, the same values invokeAdminCommandCont uses.
    	try {
    		// Admin commands are given a ten-minute timeout.
    		Object obj = _invoker.invokeServerMethod(new RemoteStatement("invokeAdminCommand", new Object[]{ 
        			command
        		}), 600000L , true, false, false);
    		
    		// The server may answer with a plain String instead of a CmdResponse.
    		if(obj instanceof String) {
    			return new CmdResponse((String) obj);
    		}
    		
    		// Any other reply is cast directly: null comes back as null, and a reply of some third
    		// type throws ClassCastException here, outside the InvocationTargetException handler.
    		return (CmdResponse) obj;
    	} catch(InvocationTargetException ite) {
    		final String err = "invokeAdminCommand threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
    	}
    }
    
    /**
     * Sends the command string together with a CmdContinuation, with the same ten-minute allowance
     * and flags as invokeAdminCommand.
     */
    public CmdResponse invokeAdminCommandCont(String command, CmdContinuation continu) throws TransportException {
    	try {
    		// Unlike invokeAdminCommand there is no String check, so the server must reply with a
    		// CmdResponse or null; a plain String reply would raise ClassCastException.
    		return (CmdResponse)_invoker.invokeServerMethod(new RemoteStatement("invokeAdminCommandCont", new Object[]{ 
        			command,
        			continu
        		}), 600000L , true, false, false);
    	} catch(InvocationTargetException ite) {
    		final String err = "invokeAdminCommandCont threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
    	}
    }
    
	public final void publishProductInfo(String fileSpecifier, boolean published)
				throws UnknownProductException, FileSpecifierException, TransportException {
    	try {
    		// The primitive flag is boxed with Boolean.valueOf because RemoteStatement arguments
    		// travel as an Object array; nothing is returned, so success shows only as the absence
    		// of an exception.
    		_invoker.invokeServerMethod(new RemoteStatement("publishProductInfo", new Object[]{fileSpecifier, Boolean.valueOf(published)}));
    	} catch(InvocationTargetException ite) {
    		final String err = "publishProductInfo threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
    	}
	}
	
	public final void deleteProductInfo(String fileSpecifier, boolean deleted)
			throws UnknownProductException, FileSpecifierException, TransportException {
		try {
			// Same shape as publishProductInfo; the flag is sent as given, so false is sent as
			// false rather than the call being skipped.
			_invoker.invokeServerMethod(new RemoteStatement("deleteProductInfo", new Object[]{fileSpecifier, Boolean.valueOf(deleted)}));
		} catch(InvocationTargetException ite) {
			final String err = "deleteProductInfo threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}
	
	public final List<UserDetails> matchUser(String matchStringUNorEmail) throws TransportException {
		try {
			// The cast to List<UserDetails> is unchecked: only the List type is verified at
			// runtime, and a wrong element type would surface as ClassCastException later, where
			// an element is read.
			return (List<UserDetails>) _invoker.invokeServerMethod(new RemoteStatement("matchUser", new Object[]{matchStringUNorEmail}));
		} catch(InvocationTargetException ite) {
			final String err = "matchUser threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}
	
	public final CompanyDetails createOrUpdateCompany(int id, String companyName)
			throws NameCollisionException, UnknownCompanyException, TransportException {
		try {
			// The id is boxed and sent with the name unchanged; how a given id selects creating or
			// updating is decided by the server, not by this code.
			return (CompanyDetails) _invoker.invokeServerMethod(new RemoteStatement("createOrUpdateCompany", new Object[]{Integer.valueOf(id), companyName}));
		} catch(InvocationTargetException ite) {
			final String err = "createOrUpdateCompany threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}
	
	public final List<CompanyDetails> getAllCompanies() throws TransportException {
		try {
			// No argument is sent, while getCompaniesForUser and getUsersAssociatedWithCompany
			// each send one boxed id.
			return (List<CompanyDetails>) _invoker.invokeServerMethod(new RemoteStatement("getAllCompanies", null));
		} catch(InvocationTargetException ite) {
			final String err = "getAllCompanies threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}
	
	public final List<CompanyDetails> getCompaniesForUser(int userID)
			throws PermissionException, TransportException {
		try {
			// Takes an explicit userID, unlike getAssociatedCompanies, which sends no id at all.
			return (List<CompanyDetails>) _invoker.invokeServerMethod(new RemoteStatement("getCompaniesForUser", new Object[]{Integer.valueOf(userID)}));
		} catch(InvocationTargetException ite) {
			final String err = "getCompaniesForUser threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}
	
	public final void associateCompanies(int userID, Set<Integer> companyIDs)
			throws PermissionException, TransportException {
		try {
			// The Set of company ids is passed as is, as the second element of the argument array,
			// behind the boxed userID.
			_invoker.invokeServerMethod(new RemoteStatement("associateCompanies", new Object[]{Integer.valueOf(userID), companyIDs}));
		} catch(InvocationTargetException ite) {
			final String err = "associateCompanies threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}
	
	@Override
	public final void setDLCCreatorRole(int userID, boolean enableDLCCreatorRole) throws TransportException {
		try {
			// Both the user id and the flag are boxed; true and false both reach the same remote
			// method.
			_invoker.invokeServerMethod(new RemoteStatement("setDLCCreatorRole", new Object[]{Integer.valueOf(userID), Boolean.valueOf(enableDLCCreatorRole)}));
		} catch(InvocationTargetException ite) {
			final String err = "setDLCCreatorRole threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}
	
	
	@Override
	public final Map<Integer, CalsatroUserAuthorizations> fetchRolesForUsers(Set<Integer> userIDs) throws TransportException {
		try {
			// One round trip for the whole set of ids; the Map cast is unchecked for both keys and
			// values.
			return (Map<Integer, CalsatroUserAuthorizations>) _invoker.invokeServerMethod(new RemoteStatement("fetchRolesForUsers", new Object[]{userIDs}));
		} catch(InvocationTargetException ite) {
			final String err = "fetchRolesForUsers threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}
	
	@Override
	public final void giftProductToUser(int userID, String fileSpecifier) throws TransportException {
		try {
			// Boxes with new Integer rather than Integer.valueOf as most other methods do; the
			// server receives an equal Integer either way.
			_invoker.invokeServerMethod(new RemoteStatement("giftProductToUser", new Object[]{new Integer(userID), fileSpecifier}));
		} catch(InvocationTargetException ite) {
			final String err = "giftProductToUser threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}
	
	public final List<UserDetails> getUsersAssociatedWithCompany(int companyID)
			throws UnknownCompanyException, PermissionException, TransportException {
		try {
			// Sends the company id and returns the user list exactly as the server built it.
			return (List<UserDetails>) _invoker.invokeServerMethod(new RemoteStatement("getUsersAssociatedWithCompany", new Object[]{Integer.valueOf(companyID)}));
		} catch(InvocationTargetException ite) {
			final String err = "getUsersAssociatedWithCompany threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}
	
	public final List<String> giftToExactUsernames(String fileSpecifier, List<String> usernames) throws TransportException {
		try {
			// The whole username list goes in a single call; the returned List<String> is handed
			// back as is, and this method does not compare it with the input.
			return (List<String>) _invoker.invokeServerMethod(new RemoteStatement("giftToExactUsernames", new Object[]{fileSpecifier, usernames}));
		} catch(InvocationTargetException ite) {
			final String err = "giftToExactUsernames threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}
	
	public final List<CompanyDetails> getAssociatedCompanies() throws TransportException {
		try {
			// No id is sent, in contrast with getCompaniesForUser, which names the user
			// explicitly.
			return (List<CompanyDetails>) _invoker.invokeServerMethod(new RemoteStatement("getAssociatedCompanies", null));
		} catch(InvocationTargetException ite) {
			final String err = "getAssociatedCompanies threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}
	
	public final DLCContentUploadKey requestDLCFileUpload(ProductMetaData productInfo, boolean overwriteIfExists)
			throws ProductExistsException, FileSpecifierException, TransportException {
    	try {
    		// Sends the metadata and the overwrite flag in that order and returns the
    		// DLCContentUploadKey; validateDLCFileUpload below takes a file specifier and a digest
    		// string instead of the metadata object.
    		return (DLCContentUploadKey)_invoker.invokeServerMethod(new RemoteStatement("requestDLCFileUpload", new Object[]{productInfo, Boolean.valueOf(overwriteIfExists)}));
    	} catch(InvocationTargetException ite) {
    		final String err = "requestDLCFileUpload threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
    	}
	}
	
	public final boolean validateDLCFileUpload(String fileSpecifier, String sha256)
			throws UnknownProductException, DigestMismatchException, FileSpecifierException, TransportException {
		try {
			// Unboxes the reply with booleanValue, so the server must send a non-null Boolean; a
			// null reply would throw NullPointerException, which the catch block does not handle.
			return ((Boolean)_invoker.invokeServerMethod(new RemoteStatement("validateDLCFileUpload", new Object[]{fileSpecifier, sha256}))).booleanValue();
		} catch(InvocationTargetException ite) {
			final String err = "validateDLCFileUpload threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}
	
	public final List<ProductMetaData> getAllProductInfo() throws TransportException {
		try {
			// Returns the whole product list, while getProductInfo fetches one entry by its file
			// specifier.
			return (List<ProductMetaData>) _invoker.invokeServerMethod(new RemoteStatement("getAllProductInfo", null));
		} catch(InvocationTargetException ite) {
			final String err = "getAllProductInfo threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}
	
	public final ProductMetaData getProductInfo(String fileSpecifier) throws UnknownProductException, FileSpecifierException, TransportException {
		try {
			// Single-product lookup; the specifier is sent unchanged as the only argument.
			return (ProductMetaData) _invoker.invokeServerMethod(new RemoteStatement("getProductInfo", new Object[]{fileSpecifier}));
		} catch(InvocationTargetException ite) {
			final String err = "getProductInfo threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}
	
	public final void updateProductInfo(ProductMetaData productInfo) throws UnknownProductException, FileSpecifierException, TransportException {
    	try {
    		// Sends the full ProductMetaData object as the only argument; no value comes back.
    		_invoker.invokeServerMethod(new RemoteStatement("updateProductInfo", new Object[]{productInfo}));
    	} catch(InvocationTargetException ite) {
    		final String err = "updateProductInfo threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
    	}
    }
	
	@Override
	public final DLCDownloadData getProductMasterFile(String fileSpecifier) throws FileSpecifierException, UnknownProductException, TransportException {
		try {
			// Returns the same DLCDownloadData reply type as prepareProductForDownload, but keyed
			// by file specifier rather than a numeric id.
			return (DLCDownloadData) _invoker.invokeServerMethod(new RemoteStatement("getProductMasterFile", new Object[]{fileSpecifier}));
		} catch(InvocationTargetException ite) {
			final String err = "getProductMasterFile threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}
	
	@Override
	public final List<ProductMetaData> getProductsOwnedByUser(int userID, int companyID) throws TransportException {
		try {
			// The ids are sent in the order userID, companyID; position in the array is the only
			// thing telling them apart, so swapping the arguments would compile and still send the
			// wrong query.
			return (List<ProductMetaData>) _invoker.invokeServerMethod(new RemoteStatement("getProductsOwnedByUser", new Object[]{Integer.valueOf(userID),Integer.valueOf(companyID)}));
		} catch(InvocationTargetException ite) {
			final String err = "getProductsOwnedByUser threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}
    
	@Override
	public CalsatroUserHomeUpdate refresh() throws TransportException {
		try {
			return (CalsatroUserHomeUpdate) _invoker.invokeServerMethod(new RemoteStatement("refresh", null));
		} catch(InvocationTargetException ite) {
			final String err = "refresh threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public List<LicenseDetails> getLicenses() throws TransportException {
		try {
			// Parameterless list query; the reply is cast unchecked to List<LicenseDetails>.
			return (List<LicenseDetails>) _invoker.invokeServerMethod(new RemoteStatement("getLicenses", null));
		} catch(InvocationTargetException ite) {
			final String err = "getLicenses threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public List<LicenseDetails> startTrialPeriod() throws TransportException, TrialExpiredException, TrialAlreadyActiveException {
		try {
			// Returns a list of licenses rather than a single one; TrialExpiredException and
			// TrialAlreadyActiveException are only declared here, never raised by this code.
			return (List<LicenseDetails>) _invoker.invokeServerMethod(new RemoteStatement("startTrialPeriod", null));
		} catch(InvocationTargetException ite) {
			final String err = "startTrialPeriod threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public LicenseData fetchLicense(int licenseID) throws TransportException, LicenseGenerationException {
		try {
			// The license id is boxed and the reply cast to LicenseData without further checks.
			return (LicenseData) _invoker.invokeServerMethod(new RemoteStatement("fetchLicense", new Object[]{Integer.valueOf(licenseID)}));
		} catch(InvocationTargetException ite) {
			final String err = "fetchLicense threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public LicenseData upgradeOldFormatLicense(String oldLicenseContents) throws TransportException, InvalidLicenseException, IneligibleLicenseException {
		try {
			// The old license text is sent unchanged as one String argument and the reply is cast
			// to LicenseData.
			return (LicenseData) _invoker.invokeServerMethod(new RemoteStatement("upgradeOldFormatLicense", new Object[]{oldLicenseContents}));
		} catch(InvocationTargetException ite) {
			final String err = "upgradeOldFormatLicense threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public List<CouponDetails> getCoupons() throws TransportException {
		try {
			// Parameterless coupon query; the list cast is unchecked.
			return (List<CouponDetails>) _invoker.invokeServerMethod(new RemoteStatement("getCoupons", null));
		} catch(InvocationTargetException ite) {
			final String err = "getCoupons threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public List<CouponDetails> enterCouponCode(String couponCode) throws TransportException, InvalidCouponCodeException, CouponAlreadyHeldException, NoValidCouponsFoundException {
		try {
			// The reply is a list rather than a single coupon, so one entered code can come back
			// as several CouponDetails entries.
			return (List<CouponDetails>) _invoker.invokeServerMethod(new RemoteStatement("enterCouponCode", new Object[]{couponCode}));
		} catch(InvocationTargetException ite) {
			final String err = "enterCouponCode threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public HashMap<String, ArrayList<PurchaseOption>> fetchPurchaseOptions() throws TransportException {
		try {
			// The outer cast needs an actual HashMap, so a reply in another Map implementation
			// throws ClassCastException here; the ArrayList value type is erased and not checked
			// until a value is read.
			return (HashMap<String, ArrayList<PurchaseOption>>) _invoker.invokeServerMethod(new RemoteStatement("fetchPurchaseOptions", null));
		} catch(InvocationTargetException ite) {
			final String err = "fetchPurchaseOptions threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public PurchaseDirector purchaseNewLicense(String licenseType, int extraSlots, int couponID) throws TransportException, CouponAlreadyExchangedException {
		try {
			// Sends licenseType, extraSlots and couponID in that order; the two purchase methods
			// below use the same three-slot layout with an int license id first.
			return (PurchaseDirector) _invoker.invokeServerMethod(new RemoteStatement("purchaseNewLicense", new Object[]{licenseType, Integer.valueOf(extraSlots), Integer.valueOf(couponID)}));
		} catch(InvocationTargetException ite) {
			final String err = "purchaseNewLicense threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public PurchaseDirector purchaseLicenseUpgrade(int currentLicenseID, int extraSlots, int couponID) throws TransportException, AuthorizationException, InvalidUpgradeOptionException, CouponAlreadyExchangedException {
		try {
			// The current license id, slot count and coupon id are each boxed and sent in that
			// order; the PurchaseDirector reply is returned without inspection.
			return (PurchaseDirector) _invoker.invokeServerMethod(new RemoteStatement("purchaseLicenseUpgrade", new Object[]{Integer.valueOf(currentLicenseID), Integer.valueOf(extraSlots), Integer.valueOf(couponID)}));
		} catch(InvocationTargetException ite) {
			final String err = "purchaseLicenseUpgrade threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public PurchaseDirector purchaseExtraSlots(int licenseID, int slotsToAdd, int couponID) throws TransportException, AuthorizationException, InvalidUpgradeOptionException, CouponAlreadyExchangedException {
		try {
			// For example licenseID 12, slotsToAdd 2 and couponID 0 go out as Integer 12, 2 and 0;
			// each number is passed as given, and what a particular value means is left to the
			// server.
			return (PurchaseDirector) _invoker.invokeServerMethod(new RemoteStatement("purchaseExtraSlots", new Object[]{Integer.valueOf(licenseID), Integer.valueOf(slotsToAdd), Integer.valueOf(couponID)}));
		} catch(InvocationTargetException ite) {
			final String err = "purchaseExtraSlots threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public List<PurchaseGold> getGoldPurchases() throws TransportException {
		try {
			// Parameterless query; the reply is cast unchecked to List<PurchaseGold>.
			return (List<PurchaseGold>) _invoker.invokeServerMethod(new RemoteStatement("getGoldPurchases", null));
		} catch(InvocationTargetException ite) {
			final String err = "getGoldPurchases threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public int getGoldBalance() throws TransportException {
		try {
			// Unboxing the Integer reply to int means a null reply throws NullPointerException
			// here, outside the InvocationTargetException handler.
			return (Integer) _invoker.invokeServerMethod(new RemoteStatement("getGoldBalance", null));
		} catch(InvocationTargetException ite) {
			final String err = "getGoldBalance threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public GoldRedemption redeemGoldVoucherCode(String voucherCode) throws InvalidCouponCodeException, CouponAlreadyHeldException, TransportException {
		try {
			// The voucher code is sent unchanged and the GoldRedemption reply is returned as is.
			return (GoldRedemption) _invoker.invokeServerMethod(new RemoteStatement("redeemGoldVoucherCode", new Object[]{voucherCode}));
		} catch(InvocationTargetException ite) {
			final String err = "redeemGoldVoucherCode threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public String getUsersDLCKey() throws TransportException {
		try {
			// Parameterless call whose reply must be a String or null, or the cast fails.
			return (String) _invoker.invokeServerMethod(new RemoteStatement("getUsersDLCKey", null));
		} catch(InvocationTargetException ite) {
			final String err = "getUsersDLCKey threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public Map<Integer, ProductMetaData> getAllPublishedProducts() throws TransportException {
		try {
			// Keyed by Integer; the Map cast is unchecked for keys and values alike.
			return (Map<Integer, ProductMetaData>) _invoker.invokeServerMethod(new RemoteStatement("getAllPublishedProducts", null));
		} catch(InvocationTargetException ite) {
			final String err = "getAllPublishedProducts threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public List<Integer> getOwnedProductIDs() throws TransportException {
		try {
			// Returns only ids; getAllPublishedProducts gives the metadata map the ids can be
			// looked up in.
			return (List<Integer>) _invoker.invokeServerMethod(new RemoteStatement("getOwnedProductIDs", null));
		} catch(InvocationTargetException ite) {
			final String err = "getOwnedProductIDs threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public void purchaseProduct(int id) throws InsufficientGoldException, PurchaseException, UnknownProductException, TransportException {
		try {
			// Uses the invoker overload taking a long, here 45000L; read in milliseconds like the
			// ten-minute admin value of 600000L, that is 45 seconds.
			_invoker.invokeServerMethod(new RemoteStatement("purchaseProduct", new Object[]{new Integer(id)}), 45000L);
		} catch(InvocationTargetException ite) {
			final String err = "purchaseProduct threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public DLCDownloadData prepareProductForDownload(int id) throws PurchaseException, FileSpecifierException, TransportException {
		try {
			// Passes 480000L, eight minutes when read in milliseconds as the admin value of
			// 600000L is.
			return (DLCDownloadData) _invoker.invokeServerMethod(new RemoteStatement("prepareProductForDownload", new Object[]{new Integer(id)}), 480000L);
		} catch(InvocationTargetException ite) {
			final String err = "prepareProductForDownload threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public boolean validatePartialSegment(int productID, int segmentID, long partialLength, String partialSegmentMD5) throws PurchaseException, FileSpecifierException, TransportException {
		try {
			// The length is boxed as a Long, so partial lengths above Integer.MAX_VALUE are
			// carried intact; 300000L is five minutes read in milliseconds, and a null Boolean
			// reply would fail on unboxing.
			return ((Boolean)_invoker.invokeServerMethod(new RemoteStatement("validatePartialSegment", new Object[]{new Integer(productID),new Integer(segmentID),new Long(partialLength),partialSegmentMD5}), 300000L)).booleanValue();
		} catch(InvocationTargetException ite) {
			final String err = "validatePartialSegment threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public void notifyOnDownloadComplete(int productID, int resultEnumOrdinal, String msg) throws PurchaseException, FileSpecifierException, TransportException {
		try {
			// The result travels as a raw int ordinal, so both ends must agree on the enum's
			// constant order; reordering those constants would change what each number means.
			// 30000L is thirty seconds read in milliseconds.
			_invoker.invokeServerMethod(new RemoteStatement("notifyOnDownloadComplete", new Object[]{new Integer(productID),new Integer(resultEnumOrdinal), msg}), 30000L);
		} catch(InvocationTargetException ite) {
			final String err = "notifyOnDownloadComplete threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public final List<PaizoProduct> getAllPaizoProducts() throws TransportException {
		try {
			// Final again, like the admin calls near the top; the list cast is unchecked.
			return (List<PaizoProduct>) _invoker.invokeServerMethod(new RemoteStatement("getAllPaizoProducts", null));
		} catch(InvocationTargetException ite) {
			final String err = "getAllPaizoProducts threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public final PaizoProduct createPaizoProduct(PaizoProduct paizoProduct) throws TransportException {
		try {
			// Sends the product object as the only argument and returns the object the server
			// sends back, cast to the same type.
			return (PaizoProduct) _invoker.invokeServerMethod(new RemoteStatement("createPaizoProduct", new Object[]{paizoProduct}));
		} catch(InvocationTargetException ite) {
			final String err = "createPaizoProduct threw an unexpected exception.";
			ServerStub.logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}
}
