package com.calsatro.d20.dm.product;

import com.calsatro.d20server.communications.messages.CompanyDetails;

/**
 * The Publisher (company) a campaign publishes for, as kept in the publisher's memory. Handles
 * with the same id are equal; the name is refreshed from the server.
 */
public final class CompanyHandle {
	private int _id;
	private String _name;

	@Deprecated
	public CompanyHandle() {
		this(-1, "?");
	}

	CompanyHandle(CompanyDetails company) {
		this(company.getId(), company.getCompanyName());
	}

	private CompanyHandle(int id, String name) {
		_id = id;
		_name = name;
	}

	public int getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CompanyHandle && ((CompanyHandle) o)._id == _id;
	}

	@Override
	public int hashCode() {
		return _id;
	}

	@Override
	public String toString() {
		return _name + " (" + _id + ')';
	}
}
