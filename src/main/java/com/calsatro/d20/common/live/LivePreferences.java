package com.calsatro.d20.common.live;

/**
 * Class that will contain all of the users preferences for interacting with the Live event system.
 */
public final class LivePreferences {

    /**
     * An empty name and a null name both count as having no username.
     */
    private String _username = "";

    /**
     * Update notifications and the PSA are shown unless the user turns them off.
     */
    private boolean _showUpdateNotification = true;

    private boolean _showPSA = true;

    public LivePreferences()
    {
    }

    //
    // Username
    //

    public boolean hasUsername() {
        return _username != null && !_username.isEmpty();
    }

    public String getUsername() {
        return _username;
    }

    public void setUsername(String username) {
        _username = username;
    }

    //
    // Show Update Notification
    //
    public boolean isShowUpdateNotification() {
        return _showUpdateNotification;
    }

    public void setShowUpdateNotification(boolean showUpdateNotification) {
        _showUpdateNotification = showUpdateNotification;
    }

    //
    // Show the PSA(Public Service Announcement)
    //
    public boolean isShowPSA() {
        return _showPSA;
    }

    public void setShowPSA(boolean showPSA) {
        _showPSA = showPSA;
    }
}
