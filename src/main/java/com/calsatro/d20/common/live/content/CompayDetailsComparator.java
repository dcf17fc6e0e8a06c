/*
 * Comparator that sorts companies by name regardless of case and, for equal names, by ascending
 * id, so "Acme" and "ACME" still get a fixed order.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.d20server.communications.messages.CompanyDetails;

import java.util.Comparator;

/**
 * Orders companies by name ignoring case, then by id.
 */
final class CompayDetailsComparator implements Comparator<CompanyDetails> {
	@Override
	public int compare(CompanyDetails o1, CompanyDetails o2) {
		int byName = String.CASE_INSENSITIVE_ORDER.compare(o1.getCompanyName(), o2.getCompanyName());
		return 0 != byName ? byName : Integer.compare(o1.getId(), o2.getId());
	}
}
