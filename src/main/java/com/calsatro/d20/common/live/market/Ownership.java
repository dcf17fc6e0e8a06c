package com.calsatro.d20.common.live.market;

import com.calsatro.d20server.communications.messages.ProductMetaData;

/**
 * Whether the marketplace user already owns a product.
 */
interface Ownership {
	boolean isOwned(ProductMetaData product);
}
