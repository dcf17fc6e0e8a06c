package com.calsatro.d20.dm.handout;

import com.calsatro.storedobject.StoredObjectRef;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

/**
 * Reference to a stored handout. Name and module are copied from the template so the library can
 * list handouts without loading their data; the setters change only these copies.
 */
public final class StoredHandoutReference extends StoredObjectRef<HandoutTemplate> {
	private static final long serialVersionUID = 1L;

	private String _name;
	private String _module;

	/**
	 * Leaves the copies empty; used when the reference is read back from storage.
	 */
	@Deprecated
	public StoredHandoutReference() {
	}

	public StoredHandoutReference(HandoutTemplate template) {
		assignTemplate(template);
	}

	public void assignTemplate(HandoutTemplate template) {
		assignObject(template);
		_name = template.getName();
		_module = template.getModule();
		setEncrypted(template.isEncrypted());
	}

	/**
	 * Loads the template from storage when it is not held in memory.
	 */
	public HandoutTemplate accessTemplate() throws UserVisibleException {
		try {
			return accessObject();
		} catch (Exception e) {
			LoggingManager.warn(StoredHandoutReference.class, "Failed to load handout: " + _name, e);
			throw new UserVisibleException("Failed to load handout: " + _name, e);
		}
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getModule() {
		return _module;
	}

	public void setModule(String module) {
		_module = module;
	}

	@Override
	public String toString() {
		return _name + " (" + verifyIDForAdd() + ')';
	}
}
