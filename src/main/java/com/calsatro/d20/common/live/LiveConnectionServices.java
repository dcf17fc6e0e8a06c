/*
 * Declares the contract for a live server connection on top of UpdateHandler: log on with
 * credentials while reporting progress, expose the user, campaign and TransportClient, add and
 * remove gold-purchase listeners, keep the session alive or disconnect it, and react to hints and
 * product downloads.
 */
package com.calsatro.d20.common.live;

import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.d20server.communications.interfaces.UpdateHandler;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.transport2.client.TransportClient;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Component;

public interface LiveConnectionServices extends UpdateHandler {

    void logon(String user, String pass, ProgressListener plistener) throws UserVisibleException, LiveConnectionException;

    String accessUser();

    String accessCampaign();

    void addGoldPurchaseListener(GoldPurchasedListener listener);

    void removeGoldPurchaseListener(GoldPurchasedListener listener);

    TransportClient accessTransport() throws LiveConnectionException;

    boolean isTransportValid();

    void keepAlive();

    void disconnect();

    void triggerHint(String contextID, Component pointer);

    void recognizeProductDownloaded(ProductMetaData info);

    void postInit();
}
