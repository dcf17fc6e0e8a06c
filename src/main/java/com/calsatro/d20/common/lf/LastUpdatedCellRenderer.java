package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.D20LF;

/**
 * When something was last uploaded: a time in milliseconds, or a negative one for never.
 */
public class LastUpdatedCellRenderer {
	public static boolean isUploaded(long lastUploaded) {
		return lastUploaded >= 0;
	}

	public static String format(long lastUploaded) {
		return isUploaded(lastUploaded) ? D20LF.formatDate(lastUploaded) : "Never";
	}
}
