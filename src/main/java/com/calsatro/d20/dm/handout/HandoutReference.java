package com.calsatro.d20.dm.handout;

import com.calsatro.storedobject.StoredObjectRef;

import java.io.Serializable;

/**
 * The handout reference of older campaigns: it pointed at a file on disk (or a URL) instead of
 * holding the handout's data. Only read back so UpgradeLegacyHandoutsLogic can convert it.
 */
@Deprecated
public class HandoutReference extends StoredObjectRef<Serializable> {
	private static final long serialVersionUID = 1L;

	private String _name;
	private String _module;
	private String _fileType;
	private String _location;

	public HandoutReference() {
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

	/**
	 * "url" for a web address; any other value names a file type.
	 */
	public String getFileType() {
		return _fileType;
	}

	public void setFileType(String fileType) {
		_fileType = fileType;
	}

	/**
	 * The URL or the path of the handout's file.
	 */
	public String getLocation() {
		return _location;
	}

	public void setLocation(String location) {
		_location = location;
	}
}
