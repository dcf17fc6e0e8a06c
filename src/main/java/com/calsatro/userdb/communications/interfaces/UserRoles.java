package com.calsatro.userdb.communications.interfaces;

public interface UserRoles
	{
	/**
	 * Used to check credentials of equivalent to any authenticated user.
	 */
	int ROLE_USER = 0;
	
	/**
	 * Used to check credentials of equivalent to an admin.
	 */
	int ROLE_ADMIN = 1;
	
	/**
	 * Used to check credentials of equivalent to an user with access to dlc.
	 */
	int ROLE_DLC_CREATOR = 2;
	
	int ROLE_DLC_ADMIN = 3;
	
	int[] ALL_ROLES = {ROLE_USER, ROLE_ADMIN, ROLE_DLC_CREATOR, ROLE_DLC_ADMIN};
	
	/**
	 * Indexed by role value, so entries must keep the same order as ALL_ROLES.
	 */
	String[] ROLE_DESC = {"User", "Admin", "DLC Creator", "DLC Admin"};
	}
