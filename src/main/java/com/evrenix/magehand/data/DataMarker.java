package com.evrenix.magehand.data;

import java.io.Serializable;

/**
 * Opaque instance used internally as the value held in the
 * {@link DataMap} for {@link MarkerKey} instances.
 */
public final class DataMarker implements Serializable
{// ........................................................................
	/**
	 * Constructed internally only.
	 */
	DataMarker(){}

}//DataMarker.......................................................................
