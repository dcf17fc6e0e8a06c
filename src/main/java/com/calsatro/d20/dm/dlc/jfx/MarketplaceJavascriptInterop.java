/*
 * Bridges Java and a marketplace page loaded in a JavaFX WebEngine: page scripts call these public
 * methods, and the class answers by executing named JavaScript functions in that page. It keeps
 * its own gold balance, and each purchase or redemption changes it through setGoldAvailable, which
 * also pushes the new total to the page. Ownership questions are passed on to the parent node.
 */
package com.calsatro.d20.dm.dlc.jfx;

import javafx.scene.web.WebEngine;

import org.apache.log4j.Logger;

public final class MarketplaceJavascriptInterop {
    private static final Logger lg = Logger.getLogger(MarketplaceJavascriptInterop.class);
    private final WebEngine _webEngine;

    /**
     * Starts at zero; only setGoldAvailable assigns it, so the page always receives the value
     * stored here.
     */
    private int _goldAvailable;
    private final MarketplaceNode _parent;

    public MarketplaceJavascriptInterop(MarketplaceNode parent, WebEngine webEngine) {
        _parent = parent;
        _webEngine = webEngine;
    }

    public void setGoldAvailable(int goldAmount) {
        _goldAvailable = goldAmount;
        // The int is concatenated as a bare numeric literal, e.g. SetGoldAvailable(350).
        _webEngine.executeScript("SetGoldAvailable(" + goldAmount + ")");
    }

    public void updateWhetherUserOwnsTheProduct() {
        _webEngine.executeScript("UpdateWhetherUserOwnsTheProduct()");
    }

    public boolean userOwnsProduct(String productId) {
        boolean owned = _parent.userOwnsProduct(productId);
        lg.debug("userOwnsProduct(" + productId + ") -> " + (owned?"true":"false") + "");
        return owned;
    }

    public void redeemCode(String code) {
        System.out.println("redeemCode(" + code + ")");
        boolean success = true;
        _webEngine.executeScript("CompleteBuyGoldModal(" + (success?"true":"false") + ")");

        if(success) {
            int redeemAmount = 200;
            // Credits a fixed 200, so a balance of 50 becomes 250.
            setGoldAvailable(_goldAvailable + redeemAmount);
        }

        String message = "A message.";
        String messageJsEncoded = message.replaceAll("\"", "\\\"");
        // The boolean becomes an unquoted JS literal and the message is wrapped in double quotes
        // as the second argument.
        _webEngine.executeScript("CompleteRedeemCodeModal(" + (success?"true":"false") + ",\"" + messageJsEncoded + "\")");
    }

    public void buyGold(int amount) {
        System.out.println("buyGold(" + amount + ")");

        boolean success = true;
        if(success) {
            setGoldAvailable(_goldAvailable + amount);
        }

        String message = "A message.";
        String messageJsEncoded = message.replaceAll("\"", "\\\"");
        _webEngine.executeScript("CompleteBuyGoldModal(" + (success?"true":"false") + ",\"" + messageJsEncoded + "\")");
    }

    public void buyProduct(String productId) {
        System.out.println("buyProduct(" + productId + ")");
        int price = 100;

        boolean success = true;
        if(success) {
            // Deducts a fixed price of 100 (250 becomes 150), then asks the page to refresh its
            // ownership state.
            setGoldAvailable(_goldAvailable - price);
            updateWhetherUserOwnsTheProduct();
        }

        String message = "A message.";
        String messageJsEncoded = message.replaceAll("\"", "\\\"");
        _webEngine.executeScript("CompleteBuyProductModal(" + (success?"true":"false") + ",\"" + messageJsEncoded + "\")");
    }

    /**
     * Only prints the product id to standard output; nothing is sent back to the page.
     */
    public void downloadProduct(String productId) {
        System.out.println("downloadProduct(" + productId + ")");
    }

}
