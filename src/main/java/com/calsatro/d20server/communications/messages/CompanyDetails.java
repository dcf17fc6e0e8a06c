/*
 * Holds one company as an immutable, serializable pair of server ID and name, as returned by the
 * DLC admin calls.
 */
package com.calsatro.d20server.communications.messages;

import java.io.Serializable;

/**
 * A content publisher known to the server.
 */
public class CompanyDetails implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int _id;
	private final String _companyName;

	public CompanyDetails(int id, String companyName) {
		_id = id;
		_companyName = companyName;
	}

	public int getId() {
		return _id;
	}

	public String getCompanyName() {
		return _companyName;
	}
}
