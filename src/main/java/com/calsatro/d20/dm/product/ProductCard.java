package com.calsatro.d20.dm.product;

import com.calsatro.d20.laf.card.AbstractCard;

/**
 * A card of the product publisher's window.
 */
abstract class ProductCard extends AbstractCard<ProductPublisherWRP> {
}
