/*
 * Runs as a transition task that downloads one license from the server and writes it into the
 * licenses directory. It then makes sure the user's DLC key file exists, disconnects and shows the
 * welcome panel. Any failure during these steps is logged and rethrown as a UserVisibleException,
 * and defineFallback names the user home panel. The static helpers also let other code write the
 * DLC key file outside this task.
 */
package com.calsatro.d20.common.live;

import com.evrenix.common.util.HandleOptional;
import com.calsatro.common.FileLibrary;
import com.calsatro.d20.D20;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.interfaces.CatalogServices;
import com.calsatro.d20server.communications.interfaces.UserHomeServices;
import com.calsatro.d20server.communications.messages.LicenseData;
import com.calsatro.d20server.communications.messages.LicenseDetails;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.apache.log4j.Logger;

public class LiveTask_DownloadLicense implements LivePanel_Transition.Task {
    private static final Logger lg = Logger.getLogger(LiveTask_DownloadLicense.class);
    private final LicenseDetails _details;

    public LiveTask_DownloadLicense(final LicenseDetails details) {
        this._details = details;
    }

    @Override
    public LivePanel_Abstract defineFallback(final LiveFrameWRP wrp) {
        return wrp.panelUserHome();
    }

    @Override
    public void performTask(LiveFrameWRP wrp) throws UserVisibleException, LiveConnectionException {
        // Shows progress on the blocking view while the download runs.
        wrp.accessBlockable().updateMessage("Downloading " + _details.getProduct() + "...");

        UserHomeServices userHomeServices = wrp.accessUserHomeServices();

        try {
            LicenseData licenseData = userHomeServices.fetchLicense(this._details.getID());
            String filename = licenseData.getFilename();
            String contents = licenseData.getContents();

            File dir = new File(D20LF.Pth.licenses());

            // The server-supplied filename is checked by resolveInDir before anything is written,
            // and the text is encoded with the platform default charset.
            FileLibrary.writeDataToFile(contents.getBytes(), resolveInDir(dir, filename));

            LiveConnectionProvider provider = wrp.accessLive();
            writeDLCKeyFile(provider.accessUser(),
                    (CatalogServices) provider.accessTransport().accessServerStub());

            // Disconnecting only happens once both files have been written without error.
            wrp.disconnect();
            wrp.assignPanel(wrp.panelWelcome());
        } catch (Exception e) {
            final String msg = "Unable to download license.";
            lg.warn(msg, e);
            throw new UserVisibleException(msg, e);
        }
    }

    /**
     * Compares canonical paths, so a name like "../x.lic" under /data/licenses resolves to
     * /data/x.lic, which lies outside the base and is rejected. A name such as "." that resolves
     * to the directory itself is rejected too.
     */
    private static File resolveInDir(File dir, String filename) throws IOException {
        File target = new File(dir, filename);
        Path base = dir.getCanonicalFile().toPath();
        Path resolved = target.getCanonicalFile().toPath();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IOException("Invalid license filename: " + filename);
        }
        return target;
    }

    /**
     * Asks the server for the key only when no key file exists yet; an existing file is kept as it
     * is.
     */
    public static void writeDLCKeyFile(String username, CatalogServices catalogServices) throws Exception {
        File dlcKeyFile = D20.getDLCKeyFile(username);
        if (!dlcKeyFile.isFile()) {
            String key = catalogServices.getUsersDLCKey();
            lg.info("Writing key for " + username);
            FileLibrary.writeDataToFile(key.getBytes(), dlcKeyFile);
        } else {
            lg.info("Key file already present for " + username);
        }
    }

    /**
     * The transact callback cannot throw checked exceptions, so any failure is stored in eH and
     * rethrown after transact returns.
     */
    public static void connectToWriteDLCKeyFile(DM dm, String pw, BlockerView blocker) throws Exception {
        HandleOptional<Exception> eH = new HandleOptional<>();
        dm.peekLive().transact(blocker, live -> {
            try {
                writeDLCKeyFile(live.accessUser(), live.peekCatalog());
            } catch (Exception e) {
                eH.pokeOpt(e);
            }
        });
        if (eH.isPresent()) throw eH.peekOpt();
    }

    public int defineMinTime() {
        // Returns 5000.
        return 1000 * 5;
    }
}
