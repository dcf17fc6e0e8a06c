package com.calsatro.d20.common.plugin;

import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.storedobject.StoredObjectRef;
import com.lorbenix.common.exception.XMLException;

import java.io.IOException;

/**
 * A plug-in jar kept in the stored object manager. The jar's bytes are the stored object; the
 * stored ID, as decimal text, keys the jar in the plug-in lifecycle.
 */
public final class StoredPluginReference extends StoredObjectRef<byte[]> {
	private static final long serialVersionUID = 1L;

	/**
	 * Leaves the reference without data; used when it is read back from storage.
	 */
	@Deprecated
	public StoredPluginReference() {
	}

	public StoredPluginReference(final byte[] jarBytes, final boolean encrypted) {
		assignObject(jarBytes);
		setEncrypted(encrypted);
	}

	/**
	 * Valid once the reference has been added to the manager.
	 */
	public String peekByteKey() {
		return Short.toString(accessID());
	}

	/**
	 * Loads the jar from storage when it is not held in memory.
	 */
	public byte[] peekRawBytes(final ProgressListener progress) throws IOException, XMLException {
		if (null != progress)
			progress.updateMessage("Loading plugin " + peekByteKey() + "...");
		return accessObject();
	}

	@Override
	public String toString() {
		// No link check here, so an unstored reference prints as well.
		return "Plugin " + verifyIDForAdd();
	}
}
