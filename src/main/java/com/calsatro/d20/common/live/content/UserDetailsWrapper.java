package com.calsatro.d20.common.live.content;

import com.calsatro.d20server.communications.messages.UserDetails;
import com.calsatro.userdb.communications.interfaces.UserRoles;
import com.calsatro.userdb.communications.messages.CalsatroUserAuthorizations;

/**
 * A list entry for a user: name and email, marked when the user is a Creator.
 */
final class UserDetailsWrapper implements Comparable<UserDetailsWrapper> {
	final UserDetails _user;
	private final CalsatroUserAuthorizations _roles;

	UserDetailsWrapper(UserDetails user) {
		this(user, null);
	}

	/**
	 * @param roles null when the user's roles are not known
	 */
	UserDetailsWrapper(UserDetails user, CalsatroUserAuthorizations roles) {
		_user = user;
		_roles = roles;
	}

	@Override
	public int compareTo(UserDetailsWrapper o) {
		return String.CASE_INSENSITIVE_ORDER.compare(_user.getUsername(), o._user.getUsername());
	}

	@Override
	public String toString() {
		String text = AbstractUserActionArea.formatUser(_user);
		if (null != _roles && _roles.isAuthorizedForRole(UserRoles.ROLE_DLC_CREATOR))
			text += " [Creator]";
		return text;
	}
}
