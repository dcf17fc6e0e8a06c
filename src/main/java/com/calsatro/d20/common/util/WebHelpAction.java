/*
 * Opens online help in the browser: it fetches the help address from a locator URL and falls back
 * to a fixed default when the request fails, returns a non-success code or yields text that is not
 * a valid URL.
 */
package com.calsatro.d20.common.util;

import com.calsatro.common.util.net.CommunicationException;
import com.calsatro.common.util.net.HTTPRequest;
import com.calsatro.common.util.net.HTTPResponse;
import com.calsatro.d20.common.D20LF;
import com.calsatro.util.BrowserLauncher;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;

public class WebHelpAction extends AbstractAction {
    private static final String HELP_SITE_LOCATOR = "http://help.manual.example/";
    private static final String DEFAULT_HELP_SITE = "http://help.manual.example/";

    public WebHelpAction() {
        super("Help");
        putValue(SHORT_DESCRIPTION, "Launches your default Web browser to d20Pro Online Help");
    }

    private static String locateHelpURL() {
        String helpSiteURLStr;
        try {
            HTTPResponse res = HTTPRequest.newGetRequest(HELP_SITE_LOCATOR).invoke();
            if (!res.hasSuccessfulCode())
                throw new CommunicationException("Failed invoking URL: " + HELP_SITE_LOCATOR);

            helpSiteURLStr = res.convertDataResponseToString();
            // Validate URL
            new URL(helpSiteURLStr);
        } catch (Exception e) {
            // Reached for any exception, including the MalformedURLException thrown by the URL
            // check above.
            helpSiteURLStr = DEFAULT_HELP_SITE;
        }
        return helpSiteURLStr;
    }

    public static void launchWebHelp(Component anchor) {
        // The lookup and browser launch run on a separate thread named WebHelp, so the network
        // request does not block the caller, such as the Swing event thread.
        new Thread(() -> {
            try {
                String helpURLStr = locateHelpURL();

                BrowserLauncher.openURL(helpURLStr);
            } catch (UserVisibleException uve) {
                D20LF.Dlg.showError(anchor, uve);
            }
        }, "WebHelp").start();
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // Assumes the event source is a Component, which becomes the anchor of any error dialog.
        launchWebHelp((Component) ae.getSource());
    }
}
