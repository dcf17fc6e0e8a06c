/*
 * Parses a line-oriented lookup response into user records, each holding an id, username and email
 * plus the licenses and products listed under that user. extractRecords reads the first line to
 * choose the format: "---" starts one detailed user block, "Multiple" starts one summary line per
 * user, and anything else raises NoUsersMatchException. Only the parser fills the license and
 * product lists, and the getters return those same lists rather than copies. hasTrial and
 * peekTrial scan the licenses for a trial one.
 */
package com.calsatro.d20.common.live.content.license;

import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public final class UserRecord {
	private static final Logger lg = Logger.getLogger(UserRecord.class);

	protected final long _userID;
	protected final String _username, _email;

	private final List<LicenseRecord> _licenses;
	/**
	 * After parsing, products are sorted by name, case-insensitively.
	 */
	private final List<ProductRecord> _products;

	UserRecord(long userID, String username, String email) {
		_userID = userID;
		_username = username;
		_email = email;

		_licenses = new LinkedList<LicenseRecord>();
		_products = new ArrayList<ProductRecord>();
	}

	@Override
	public String toString() {
		return _username + "(" + _userID + ") email: " + _email;
	}

	public long getUserID() {
		return _userID;
	}

	public String getUsername() {
		return _username;
	}

	public String getEmail() {
		return _email;
	}

	public List<LicenseRecord> getLicenses() {
		return _licenses;
	}

	public List<ProductRecord> getProducts() {
		return _products;
	}

	public static class NoUsersMatchException extends UserVisibleException {
		NoUsersMatchException(String input) {
			super("No Users match input: " + input);
		}
	}

	public static List<UserRecord> extractRecords(String input) throws UserVisibleException {
		lg.trace("Extracting records from: " + input);
		List<UserRecord> records = new LinkedList<UserRecord>();
		// StringTokenizer merges consecutive newlines, so blank lines never become tokens; empty
		// input makes nextToken throw NoSuchElementException.
		StringTokenizer sToke = new StringTokenizer(input, "\n");
		String line = sToke.nextToken();
		if (line.startsWith("---")) {
			lg.debug("Single user");
			try {
				records.add(parseSingleUser(sToke));
			} catch (Exception e) {
				// Any failure inside the block, including running out of lines, is wrapped, so a
				// partly read user is never returned.
				throw new UserVisibleException("Failed to parse single User", e);
			}
		} else if (line.startsWith("Multiple")) {
			lg.debug("Multiple users");
			records.addAll(parseMultipleUsers(sToke));
		} else {
			throw new NoUsersMatchException(input);
		}
		return records;
	}

	private static String extractAfterColon(String line) {
		int i = line.indexOf(": ");
		String extracted = line.substring(i + 2).trim();
		return extracted;
	}


	/**
	 * Token order: id line, username line, one skipped line, email line, two more lines, the
	 * second of which is checked for the license header. Each section ends at the first line not
	 * starting with "ID", so a line must follow the last entry or nextToken throws.
	 */
	private static UserRecord parseSingleUser(StringTokenizer sToke) {
		String line = sToke.nextToken();
		String userIDStr = extractAfterColon(line);
		long userID = Long.parseLong(userIDStr);
		String username = extractAfterColon(sToke.nextToken());
		line = sToke.nextToken();
		String email = extractAfterColon(sToke.nextToken());
		UserRecord userRecord = new UserRecord(userID, username, email);

		line = sToke.nextToken();
		line = sToke.nextToken();


		if (line.trim().endsWith("Licenses]")) {// may have no licenses; may have products
			line = sToke.nextToken().trim();

			while (!line.isEmpty() && line.startsWith("ID")) {
				try {
					// A bad license line is logged and skipped, so one malformed entry does not
					// drop the whole user.
					userRecord._licenses.add(LicenseRecord.extractRecord(line));
				} catch (Exception e) {
					lg.error("Failed to parse license: " + line, e);
				}
				line = sToke.nextToken().trim();
			}
		}

		// If the line that ended the license section is not the products header, the next line is
		// tried as the header instead.
		if (line.indexOf("Products") == -1) {
			line = sToke.nextToken();
		}

		if (line.trim().endsWith("Products]")) {// may have no products
			line = sToke.nextToken().trim();

			while (!line.isEmpty() && line.startsWith("ID")) {
				try {
					userRecord._products.add(ProductRecord.extractRecord(line));
				} catch (Exception e) {
					lg.error("Failed to parse product: " + line, e);
				}
				line = sToke.nextToken().trim();
			}
		}

		// Sorts by name ignoring case, so "apple" comes before "Banana".
		class NameComp implements Comparator<ProductRecord> {
			public int compare(ProductRecord o1, ProductRecord o2) {
				return o1._productName.compareToIgnoreCase(o2._productName);
			}
		}
		Collections.sort(userRecord._products, new NameComp());

		return userRecord;
	}

	private static List<UserRecord> parseMultipleUsers(StringTokenizer sToke) {
		List<UserRecord> records = new LinkedList<UserRecord>();

		final String User = "User: ", emailKey = " email: ";
		while (sToke.hasMoreTokens()) {
			String line = sToke.nextToken();
			try {
				int i = line.indexOf(emailKey);
				// The name and id span from one character past the length of "User: " to " email:
				// ". The id is read between the last '(' and the last ')', so "Ann Lee (42)" gives
				// username "Ann Lee" and id 42.
				String usernameWithId = line.substring(User.length() + 1, i).trim();
				int j = usernameWithId.lastIndexOf('(');
				String username = usernameWithId.substring(0, j).trim();
				int k = usernameWithId.lastIndexOf(')');
				long userID = Long.parseLong(usernameWithId.substring(j + 1, k));

				String email = line.substring(i + emailKey.length()).trim();
				records.add(new UserRecord(userID, username, email));
			} catch (Exception e) {
				// Unparseable lines, including non-user lines, are logged and skipped, so the
				// remaining users are still returned.
				lg.error("Failed to parse line: " + line, e);
			}
		}

		return records;
	}

	boolean hasTrial() {
		for (LicenseRecord license : _licenses) {
			if (license.isTrial())
				return true;
		}
		return false;
	}

	/**
	 * Returns the first trial license in list order. It throws if there is none, so check hasTrial
	 * first.
	 */
	LicenseRecord peekTrial() {
		for (LicenseRecord license : _licenses) {
			if (license.isTrial())
				return license;
		}
		throw new RuntimeException("No trial found for: " + this);
	}
}
