/*
 * Describes one stored resource entity: its category, its filename key within that category, its
 * short ID and its MD5 hash. An entity writes itself as an "id:md5" manifest line or as an
 * "id:filenameKey:md5" metadata line, and parseFromMetaData reads the metadata form back. A rename
 * goes through move, which keeps the prior key until completeMove clears it.
 * stepFilenameToAvoidCollision rewrites the key when the target file already exists.
 */
package com.calsatro.res.server;

import com.calsatro.res.RESCommon;
import com.calsatro.util.CryptUtil;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.StringTokenizer;

public final class RESEntity implements java.io.Serializable {
	private final String _category;
	private String _filenameKey;
	private short _id;
	private String _md5;

	/**
	 * Transient, so a deserialized entity always reports isMoved false. A second move before
	 * completeMove replaces this with the intermediate key.
	 */
	private transient String _priorLocation = null;

	protected RESEntity(String category, String filenameKey, short id,
			String md5) {
		_category = category;
		_filenameKey = filenameKey;
		_id = id;
		_md5 = md5;
	}

	public void move(String filenameKey) {
		_priorLocation = _filenameKey;
		_filenameKey = filenameKey;
	}

	public boolean isMoved() {
		return null != _priorLocation;
	}

	public String peekPriorLocation() {
		return _priorLocation;
	}

	public void completeMove() {
		_priorLocation = null;
	}

	@Override
	public String toString() {
		return _category + "] " + _id + " -> " + _filenameKey;
	}

	public String getCategory() {
		return _category;
	}

	public String getFilenameKey() {
		return _filenameKey;
	}

	public short getID() {
		return _id;
	}

	public void setID(short id) {
		_id = id;
	}

	public String getMD5() {
		return _md5;
	}

	protected void setMD5(String md5) {
		_md5 = md5;
	}

	protected void writeManifest(Writer manifestWriter) throws IOException {
		manifestWriter.write(String.valueOf(_id));
		manifestWriter.write(':');
		manifestWriter.write(_md5);
		manifestWriter.write(RESCommon.NL);
	}

	protected void writeMetaData(Writer metaDataWriter) throws IOException {
		metaDataWriter.write(String.valueOf(_id));
		metaDataWriter.write(':');
		metaDataWriter.write(_filenameKey);
		metaDataWriter.write(':');
		metaDataWriter.write(_md5);
		metaDataWriter.write(RESCommon.NL);
	}

	/* package */
	static RESEntity parseFromMetaData(String category, String metaData, boolean addCryptExtension)
			throws IOException {
		// Tokens are split on ':' and empty tokens are skipped, and anything after the third token
		// is ignored. A missing token or an ID that is not a number in short range falls into the
		// catch and becomes an IOException that carries the line but not the original cause.
		StringTokenizer tok = new StringTokenizer(metaData, String.valueOf(':'));
		try {
			String idStr = tok.nextToken();
			String filename = tok.nextToken();
			String md5 = tok.nextToken();

			short id = Short.parseShort(idStr);

			if( addCryptExtension && ! CryptUtil.isEncoded(filename)){
				filename += CryptUtil.addExtension();
			}
			return new RESEntity(category, filename, id, md5);
		} catch (Exception e) {
			throw new IOException(
					"Corrupted or invalid meta data. Category " + category
							+ ", Meta Data Line: " + metaData);
		}
	}

	/**
	 * Checks the existence of the files on disk. If the initial filekey is unavailable, this
	 * will step the value until a free slot is found.
	 * 
	 * @param cat The parent category
	 * @return The File on the disk
	 */
	protected File stepFilenameToAvoidCollision(ServerCategory cat) {
		File file = cat.entityFileForFilenameKey(_filenameKey);
		String noExt = null, ext = null;
		String tmp = null;
		int counter = 0;
		// Example: with "map.png" present, the loop tries "map(1).png", then "map(2).png", and so
		// on until no file exists. A key without a dot gets the counter appended at its end.
		for (; file.exists(); file = cat
				.entityFileForFilenameKey(tmp)) {
			if (noExt == null) {
				int extF = _filenameKey.lastIndexOf('.');
				noExt = _filenameKey.substring(0,
						extF == -1 ? _filenameKey.length() : extF);
				ext = extF == -1 ? ""
						: _filenameKey.substring(extF);
			}
			tmp = new StringBuilder(noExt.length() + ext.length() + 5)
					.append(noExt).append('(').append(++counter).append(')')
					.append(ext).toString();
		}
		// The key is rewritten only when at least one step was taken, so a free name keeps its
		// original key.
		if (counter > 0)
			_filenameKey = new String(tmp);

		return file;
	}
}
