package com.calsatro.d20server.communications.interfaces;

import com.calsatro.d20server.communications.exceptions.DigestMismatchException;
import com.calsatro.d20server.communications.exceptions.FileSpecifierException;
import com.calsatro.d20server.communications.exceptions.PermissionException;
import com.calsatro.d20server.communications.exceptions.ProductExistsException;
import com.calsatro.d20server.communications.exceptions.UnknownCompanyException;
import com.calsatro.d20server.communications.exceptions.UnknownProductException;
import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.d20server.communications.messages.DLCContentUploadKey;
import com.calsatro.d20server.communications.messages.DLCDownloadData;
import com.calsatro.d20server.communications.messages.PaizoProduct;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.d20server.communications.messages.UserDetails;
import com.calsatro.transport2.common.exceptions.TransportException;

import java.util.List;

/**
 * Services for companies that publish DLC. To add content, call requestDLCFileUpload first to get
 * an upload key, send the file, then call validateDLCFileUpload with the product's uniqueID and
 * the hex digest of the uploaded file. A mismatch can show up either as a false result or as
 * DigestMismatchException. getProductMasterFile is the only method here that does not declare
 * TransportException. Any class that implements this interface must therefore report its failures
 * through the product and file-specifier exceptions or unchecked exceptions.
 */
public interface DLCCreatorServices {
	/**
	 * Lists the users tied to the given company. An unknown companyID gives
	 * UnknownCompanyException, and a caller without rights gives PermissionException.
	 */
	List<UserDetails> getUsersAssociatedWithCompany(int companyID) throws UnknownCompanyException, PermissionException, TransportException;
	
	/**
	 * Gift a product to the user specified
	 * @param userToID The receiver of the gift
	 * @param giftID The product to be given as a gift
	 * 
	 * @throws TransportException
	 */
	void giftProductToUser(int userToID, String giftID) throws TransportException;
	
	/**
	 * Gift only to user names that match the list of names specified
	 * @param giftID ID to be gifted
	 * @param userNames Names of the users for whom to match
	 * @return The list of names NOT found
	 * @throws TransportException
	 */
	List<String> giftToExactUsernames(String giftID, List<String> userNames) throws TransportException;
	
	/**
	 * Retrieve all companies associated to this user
	 * @return All companies associated to this user
	 * @throws TransportException
	 */
	List<CompanyDetails> getAssociatedCompanies() throws TransportException;

	/**
	 * Request a new DLC to be added
	 * @param productMetaData The information regarding the product to be updated
	 * @return New upload key
	 * @throws TransportException
	 */
	DLCContentUploadKey requestDLCFileUpload(ProductMetaData productMetaData, boolean makePublic) throws ProductExistsException, FileSpecifierException, TransportException;
	
	/**
	 * Validate that the upload process completed successfully by checking hash
	 * @param digest The single-stream HEX digest (see DigestLibrary) of the DLC file uploaded
	 * @return True if the digest matches, false otherwise
	 * @throws TransportException
	 */
	boolean validateDLCFileUpload(String uniqueID, String digest) throws UnknownProductException, DigestMismatchException, FileSpecifierException, TransportException;
	
	/**
	 * Retrieve all available meta-data for DLC that you own
	 * @return The metadata for all products you own
	 * @throws TransportException
	 */
	List<ProductMetaData> getAllProductInfo() throws  TransportException;
	
	/**
	 * Retrieve the DLC data for your product
	 * @throws UnknownProductException 
	 * @throws TransportException
	 */
	ProductMetaData getProductInfo(String uniqueID) throws UnknownProductException, FileSpecifierException, TransportException;
	
	/**
	 * Update your product info
	 * @param productInfo The product information to update
	 * @throws UnknownProductException The product information passed in does not match
	 * @throws TransportException
	 */
	void updateProductInfo(ProductMetaData productInfo) throws UnknownProductException, FileSpecifierException, TransportException;
	
	/**
	 * Retrieve the full product including meta data
	 */
	DLCDownloadData getProductMasterFile(String uniqueID) throws UnknownProductException, FileSpecifierException;
	
	/**
	 * Retrieve all products that are associated to the userID through licensing and purchasing
	 * @throws TransportException
	 */
	List<ProductMetaData> getProductsOwnedByUser(int companyID, int userID) throws TransportException;

	/**
	 * The partner-store listings of the creator's products.
	 */
	List<PaizoProduct> getAllPaizoProducts() throws TransportException;

	/**
	 * Stores a new partner-store listing; the answer carries the ID and code version the server gave it.
	 */
	PaizoProduct createPaizoProduct(PaizoProduct paizoProduct) throws TransportException;
}
