/*
 * Declares account operations with no user argument, so the implementation decides which user they
 * act on; every method may throw TransportException.
 */
package com.calsatro.userdb.communications.interfaces;

import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.userdb.communications.exceptions.ChangePasswordException;
import com.calsatro.userdb.communications.exceptions.UserDetailsException;
import com.calsatro.userdb.communications.messages.CalsatroUserAuthorizations;
import com.calsatro.userdb.communications.messages.CalsatroUserDetails;
import com.calsatro.userdb.communications.messages.CalsatroUserPaizoDetails;

public interface CalsatroUserHomeServices {
    public CalsatroUserDetails getUserDetails() throws TransportException;

    public void updateUserDetails(CalsatroUserDetails details) throws TransportException, UserDetailsException;

    /**
     * Both arguments are plain Strings, so the current password must come first and the new one
     * second; a rejected change surfaces as ChangePasswordException.
     */
    public void changePassword(String old, String newPass) throws TransportException, ChangePasswordException;

    public CalsatroUserAuthorizations getUserAuthorizations() throws TransportException;

    public CalsatroUserPaizoDetails getPaizoDetails() throws TransportException;

    /**
     * Saving takes the Paizo details as a raw String, while getPaizoDetails returns a
     * CalsatroUserPaizoDetails object.
     */
    public void savePaizoDetails(String paizoDetails) throws TransportException;

    public String validatePaizoAuthToken() throws TransportException;
}
