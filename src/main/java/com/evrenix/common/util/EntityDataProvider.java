package com.evrenix.common.util;

/**
 * Supplies the raw bytes of an entity, e.g. an image, by its id.
 */
public interface EntityDataProvider<K>
{
	public byte[] fetchEntityData(K id) throws Exception;
}
