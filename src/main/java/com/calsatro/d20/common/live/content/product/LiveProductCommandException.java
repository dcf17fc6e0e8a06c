package com.calsatro.d20.common.live.content.product;

import com.calsatro.d20.common.live.content.license.UserRecord;
import com.lorbenix.common.control.exception.UserVisibleException;

/**
 * A product could not be given to, or a command not be built for, a user.
 */
public class LiveProductCommandException extends UserVisibleException {
	private static final long serialVersionUID = 1L;

	public LiveProductCommandException(UserRecord record, String msg) {
		super(msg + " (" + record.getUsername() + ')');
	}
}
