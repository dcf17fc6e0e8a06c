/*
 * Holds one handout's content and metadata: a name, a module, a type, a filename extension, an
 * encrypted flag, and a single data string that stores either Base64-encoded raw bytes or a URL,
 * depending on the type.
 */
package com.calsatro.d20.dm.handout;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.util.CryptUtil;

import java.io.Serializable;

public class HandoutTemplate implements Serializable, CryptUtil.Encryptable {

	public enum DataType {

		UNKNOWN, URL, IMG, PDF, OTHER;

	}

	private String _name;

	private String _module;

	/**
	 * What this holds depends on _type: a URL for DataType.URL, and Base64 text of the raw bytes
	 * for every other type.
	 */
	private String _data = null;

	private DataType _type = DataType.UNKNOWN;

	private String _filenameExtension;

	private boolean _encrypted;

	public HandoutTemplate() {
		_module = "";
		_filenameExtension = null;
		
		_encrypted=false;
	}

	/**
	 * Does not set _type, so callers must set it to match, or accessRawData and accessURL will
	 * read _data the wrong way.
	 */
	public void assignRawData(byte[] data) {
		_data = ObjectLibrary.base64EncodeBytes(data);
	}

	public byte[] accessRawData() {
		if (_type == DataType.URL)
			throw new UnsupportedOperationException("invalid type, call accessURL");

		// When no data has been assigned, this returns null rather than an empty array.
		if (null == _data)
			return null;

		else
			return ObjectLibrary.base64DecodeString(_data);
	}

	public void assignURL(String URL) {
		_data = URL;
	}

	public byte[] accessURL() {
		if (_type != DataType.URL)
			throw new UnsupportedOperationException("invalid type, call accessRawData");

		// String.getBytes() encodes the URL with the platform default charset.
		return _data.getBytes();
	}

	public void setName(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public void setModule(String catagory) {
		_module = catagory;
	}

	public String getModule() {
		return _module;
	}

	@Deprecated
	public String getData() {
		return _data;
	}

	@Deprecated
	public void setData(String data) {
		_data = data;
	}

	public DataType getType() {
		return _type;
	}

	public void setType(DataType type) {
		_type = type;
	}

	public String getFilenameExtension() {
		return _filenameExtension;
	}

	public void setFilenameExtension(String filenameExtension) {
		_filenameExtension = filenameExtension;
	}

	@Override
	public boolean isEncrypted() {
		return _encrypted;
	}

	@Override
	public void setEncrypted(boolean encrypted) {
		_encrypted = encrypted;
	}

}
