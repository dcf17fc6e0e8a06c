/*
 * Connects a DM to D20PRO Live through the LiveConnectionProvider base, logging on under the DM's
 * license holder with a password. trivialConnect wraps connect in a prompt-and-retry loop for
 * interactive use. After logon, the peek accessors cast the one server stub from the transport to
 * each service interface. DefaultConnector, the listener supplied to the base class, only logs
 * session events.
 */
package com.calsatro.d20.dm.dlc;

import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.LiveConnectionException;
import com.calsatro.d20.common.live.LiveConnectionProvider;
import com.calsatro.d20.common.live.LiveCreds;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20server.communications.interfaces.CatalogServices;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.d20server.communications.interfaces.GoldServices;
import com.calsatro.d20server.communications.messages.LicenseDetails;
import com.calsatro.lf.SwingSafe;
import com.calsatro.transport2.client.ConnectionListener;
import com.calsatro.transport2.common.exceptions.InvalidCredentialsException;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.userdb.communications.interfaces.CalsatroUserHomeServices;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Component;

import org.apache.log4j.Logger;

public class GMLive extends LiveConnectionProvider {
    /**
     * Used by the default handleNewLicensePurchased below to record ignored purchases.
     */
    private final static Logger lg = Logger.getLogger(GMLive.TrivialGMLive.class);

    /**
     * Differs from GMLive only in rejecting license purchase notifications with
     * UnsupportedOperationException instead of logging and ignoring them.
     */
    private static final class TrivialGMLive extends GMLive {
        public TrivialGMLive(DM server) {
            super(server);
        }

        @Override
        public void handleNewLicensePurchased(LicenseDetails purchaseDetails) throws TransportException {
            throw new UnsupportedOperationException();
        }
    }

    public static GMLive trivial(DM dm) {
        return new TrivialGMLive(dm);
    }

    public static GMLive trivialConnect(DM dm, Component c, ProgressListener progLogger) throws UserCancelledException {
        // Must run off the Swing event thread, because each attempt blocks in connect and shows
        // error dialogs.
        SwingSafe.throwIfEventThread();

        // Keeps retrying until connect returns, so the only ways out are a connected instance or
        // an exception, such as UserCancelledException, propagating out of the loop.
        while (true) {
            String pw = LiveCreds.obtainPassword(c);

            // Each attempt builds a fresh instance, so nothing from a failed logon carries into
            // the next try.
            GMLive live = GMLive.trivial(dm);
            try {
                live.connect(progLogger, pw);
                return live;
            } catch (UserVisibleException e) {
                D20LF.Dlg.showError(c, e);
            } catch (LiveConnectionException e) {
                D20LF.Dlg.showError(c, new UserVisibleException("Unable to connect.", e));
            }

            // Failed to connect, so clear the password
            LiveCreds.clearPassword();
        }
    }


    private final DM _dm;

    public GMLive(DM dm) {
        _dm = dm;
    }

    public final DM peekDM() {
        return _dm;
    }

    public final void connect(ProgressListener blocker, String pw) throws UserVisibleException, LiveConnectionException {
        // The user is assigned before logon, so the logon call and the base class both act for the
        // DM's license holder.
        String serverOwner = _dm.peekLicenseHolder();
        assignUser(serverOwner);

        try {
            logon(serverOwner, pw, blocker);
        } catch (UserVisibleException e) {
            LoggingManager.warn(GMLive.class, "Unable to log on to D20PRO Live");
            throw e;
        } catch (InvalidCredentialsException e) {
            LoggingManager.warn(GMLive.class, "Unable to log on to D20PRO Live: Invalid credentials");
            throw new UserVisibleException("Unable to log on: Invalid credentials", e);
        }
    }

    @Override
    public final void triggerHint(String hintName, Component anchor) {
        // Hint display is handed to the DM, which owns the UI anchor logic.
        _dm.triggerHint(hintName, anchor);
    }

    /**
     * @return a default implementation
     */
    @Override
    protected ConnectionListener buildConnectionListener() {
        return new DefaultConnector();
    }


    public static class DefaultConnector implements ConnectionListener {
        /**
         * Logged when the session is invalidated. Neither callback tries to reconnect.
         */
        protected static final String MSG_DISCONNECT = "Disconnected due to inactivity.";

        @Override
        public void sessionInvalidated() {
            LoggingManager.info(DefaultConnector.class, MSG_DISCONNECT);
        }

        @Override
        public void updateConnectionStatus(boolean isConnected) {
            LoggingManager.info(DefaultConnector.class, "^%^%^% isConnected: " + isConnected + "  %^%^%^");
        }
    }

	/*-------
     * Peek
	 *-------*/

    public final DLCCreatorServices peekCreator() throws LiveConnectionException {
        // All four peek methods cast the same stub object. Each call succeeds only if that stub
        // implements the requested interface, otherwise it throws ClassCastException.
        return (DLCCreatorServices) accessTransport().accessServerStub();
    }

    public final CatalogServices peekCatalog() throws LiveConnectionException {
        return (CatalogServices) accessTransport().accessServerStub();
    }

    public final GoldServices peekGold() throws LiveConnectionException {
        return (GoldServices) accessTransport().accessServerStub();
    }

    public final CalsatroUserHomeServices peekUserHomeDetails() throws LiveConnectionException {
        return (CalsatroUserHomeServices) accessTransport().accessServerStub();
    }

    /*-------
     * Custom
     *-------*/

    @Override
    public void handleNewLicensePurchased(LicenseDetails purchaseDetails) throws TransportException {
        // By default a purchase notification is only logged, with no other effect.
        lg.info("Ignoring license purchase");
    }
}
