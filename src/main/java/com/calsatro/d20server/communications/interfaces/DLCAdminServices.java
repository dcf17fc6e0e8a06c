/*
 * Declares the admin calls over the marketplace: flagging products published or deleted, finding
 * users, creating and listing companies, tying users to companies and switching the DLC creator
 * role. Every method declares TransportException, so any call can fail in transit and callers must
 * handle it.
 */
package com.calsatro.d20server.communications.interfaces;

import com.calsatro.d20server.communications.exceptions.FileSpecifierException;
import com.calsatro.d20server.communications.exceptions.UnknownCompanyException;
import com.calsatro.d20server.communications.exceptions.UnknownProductException;
import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.d20server.communications.messages.UserDetails;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.userdb.communications.messages.CalsatroUserAuthorizations;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Administration of the marketplace: publishing, companies and the DLC creator role.
 */
public interface DLCAdminServices {
	/**
	 * Both this call and deleteProductInfo name the product by its file specifier, not by its
	 * numeric ID.
	 */
	void publishProductInfo(String fileSpecifier, boolean published) throws UnknownProductException, FileSpecifierException, TransportException;

	void deleteProductInfo(String fileSpecifier, boolean deleted) throws UnknownProductException, FileSpecifierException, TransportException;

	List<UserDetails> matchUser(String matchStringUNorEmail) throws TransportException;

	CompanyDetails createOrUpdateCompany(int id, String companyName) throws UnknownCompanyException, TransportException;

	List<CompanyDetails> getAllCompanies() throws TransportException;

	List<CompanyDetails> getCompaniesForUser(int userID) throws TransportException;

	/**
	 * Takes a set, so a company ID can appear at most once per call.
	 */
	void associateCompanies(int userID, Set<Integer> companyIDs) throws UnknownCompanyException, TransportException;

	void setDLCCreatorRole(int userID, boolean enableDLCCreatorRole) throws TransportException;

	/**
	 * Answers with a map keyed by user ID, covering a whole set of users in one call.
	 */
	Map<Integer, CalsatroUserAuthorizations> fetchRolesForUsers(Set<Integer> userIDs) throws TransportException;

}
