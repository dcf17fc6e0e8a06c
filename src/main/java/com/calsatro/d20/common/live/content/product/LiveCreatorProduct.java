package com.calsatro.d20.common.live.content.product;

import com.calsatro.d20.common.live.content.license.UserRecord;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;

/**
 * A product given through the Creator services, e.g. Marketplace content.
 */
public abstract class LiveCreatorProduct extends LiveProduct {

	public abstract void fulfill(DLCCreatorServices services, UserRecord record) throws LiveProductCommandException;
}
