/*
 * Serializable holder of a campaign identifier that is set at construction and never changed.
 */
package com.calsatro.d20.common;

import java.io.Serializable;

public final class CampaignDefinition implements Serializable {

    private final String _ID;

    public CampaignDefinition(final String ID) {
        _ID = ID;
    }

    public String getID() {
        return _ID;
    }
}
