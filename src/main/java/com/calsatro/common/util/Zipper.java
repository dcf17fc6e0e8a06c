/*
 * Keeps one zip archive open for reading and batches its edits until the end. Writes land in temp
 * files recorded in _written and removals in _removed. Reads and listings consult both first, so
 * callers see the pending state. close copies the untouched original entries and then the written
 * ones into a sibling temp file, and renames it over the archive. revert discards the batch
 * instead. After either call, checkOpen rejects further stream and remove calls.
 */
package com.calsatro.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Reads and edits one zip archive. Entries written or removed are kept aside until close, which
 * rewrites the archive once; revert drops them. The archive need not exist until something is
 * written to it.
 */
public final class Zipper
{
	private final File _archive;
	private ZipFile _zipFile;
	/**
	 * Insertion order decides the order of the new entries in the rewritten archive, and writing a
	 * path again keeps its first position.
	 */
	private final Map<String, File> _written = new LinkedHashMap<String, File>();
	/**
	 * Holds only names that exist in the original archive, since removeFile adds a name only after
	 * finding it there.
	 */
	private final Set<String> _removed = new HashSet<String>();
	private boolean _closed;

	public Zipper(File archive) throws IOException
	{
		_archive = archive;
		// A missing or zero-length file leaves _zipFile null, so it reads as an empty archive
		// instead of being opened.
		if (archive.isFile() && archive.length() > 0)
			_zipFile = new ZipFile(archive);
	}

	private void checkOpen() throws IOException
	{
		if (_closed)
			throw new IOException("Zipper is closed: " + _archive.getAbsolutePath());
	}

	/** Names of the file entries as they stand now, pending changes included. */
	public String[] getCurrentEntries()
	{
		ArrayList<String> names = new ArrayList<String>();
		if (_zipFile != null)
		{
			for (Enumeration<? extends ZipEntry> e = _zipFile.entries(); e.hasMoreElements();)
			{
				ZipEntry entry = e.nextElement();
				String name = entry.getName();
				// Overwritten names are skipped here and appended from _written below, so each
				// name appears once; with original entries a and b, writing b and c and removing a
				// gives [b, c].
				if (!entry.isDirectory() && !_removed.contains(name) && !_written.containsKey(name))
					names.add(name);
			}
		}
		names.addAll(_written.keySet());
		return names.toArray(new String[names.size()]);
	}

	/** The entry's content, or null if there is no such entry. */
	public InputStream inputStreamFor(String path) throws IOException
	{
		checkOpen();
		File pending = _written.get(path);
		if (pending != null)
			return new BufferedInputStream(new FileInputStream(pending));
		// A removed path reads as absent even though the original archive still holds it.
		if (_zipFile == null || _removed.contains(path))
			return null;
		ZipEntry entry = _zipFile.getEntry(path);
		if (entry == null || entry.isDirectory())
			return null;
		return _zipFile.getInputStream(entry);
	}

	/**
	 * The entry is replaced by what is written to the stream; it counts once the stream is
	 * closed.
	 */
	public OutputStream outputStreamFor(final String path) throws IOException
	{
		checkOpen();
		final File temp = File.createTempFile("zipper", ".entry");
		temp.deleteOnExit();
		return new FilterOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))
		{
			private boolean _done;

			// FilterOutputStream would otherwise write a block one byte at a time; this hands the
			// whole block to the buffered stream.
			@Override
			public void write(byte[] b, int off, int len) throws IOException
			{
				out.write(b, off, len);
			}

			@Override
			public void close() throws IOException
			{
				// Makes close idempotent, so a second close cannot register the entry again.
				if (_done)
					return;
				_done = true;
				// The temp file is flushed and closed before being registered, so the entry
				// appears only with its full content.
				super.close();
				// A second write of the same path replaces the earlier temp file, which is
				// deleted.
				File old = _written.put(path, temp);
				if (old != null)
					old.delete();
				// Writing a path that was removed cancels the removal.
				_removed.remove(path);
			}
		};
	}

	/** False if there was no such entry. */
	public boolean removeFile(String path) throws IOException
	{
		checkOpen();
		boolean existed = false;
		File pending = _written.remove(path);
		if (pending != null)
		{
			pending.delete();
			existed = true;
		}
		// A second removal of the same original entry returns false, because the name is already
		// in the set.
		if (_zipFile != null && _zipFile.getEntry(path) != null && _removed.add(path))
			existed = true;
		return existed;
	}

	/** Writes the pending changes into the archive and releases it. */
	public void close() throws IOException
	{
		if (_closed)
			return;
		try
		{
			// With nothing pending, the archive file is left untouched.
			if (!_written.isEmpty() || !_removed.isEmpty())
				rewrite();
		}
		finally
		{
			// Runs even when the rewrite fails, so the ZipFile and the temp files are freed and
			// the pending changes are lost.
			release();
		}
	}

	/** Drops the pending changes and releases the archive. */
	public void revert() throws IOException
	{
		if (_closed)
			return;
		release();
	}

	private void rewrite() throws IOException
	{
		File parent = _archive.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new IOException("Unable to create directory: " + parent.getAbsolutePath());

		// The temp file sits next to the archive so the final rename stays in one directory, and
		// the nanoTime suffix keeps names distinct.
		File temp = new File(parent, _archive.getName() + ".tmp" + System.nanoTime());
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
		byte[] buf = new byte[8192];
		try
		{
			if (_zipFile != null)
			{
				for (Enumeration<? extends ZipEntry> e = _zipFile.entries(); e.hasMoreElements();)
				{
					ZipEntry entry = e.nextElement();
					String name = entry.getName();
					if (_removed.contains(name) || _written.containsKey(name))
						continue;
					// A fresh entry carries only the name, so the data is recompressed by the
					// stream's default method and no other metadata is copied.
					zos.putNextEntry(new ZipEntry(name));
					if (!entry.isDirectory())
						copy(_zipFile.getInputStream(entry), zos, buf);
					zos.closeEntry();
				}
			}
			for (Iterator<Map.Entry<String, File>> i = _written.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry<String, File> w = i.next();
				zos.putNextEntry(new ZipEntry(w.getKey()));
				copy(new FileInputStream(w.getValue()), zos, buf);
				zos.closeEntry();
			}
			zos.close();
			// Nulling it tells the finally block that the stream is already closed.
			zos = null;

			if (_zipFile != null)
			{
				// The original is closed before the delete below, so the file is no longer held
				// open while it is replaced.
				_zipFile.close();
				_zipFile = null;
			}
			if (_archive.exists() && !_archive.delete())
				throw new IOException("Unable to replace archive: " + _archive.getAbsolutePath());
			if (!temp.renameTo(_archive))
			{
				String kept = temp.getAbsolutePath();
				// Once the original is deleted, the temp file holds the only complete copy, so it
				// is kept from the finally block's delete and named in the message.
				temp = null;
				throw new IOException("Unable to move " + kept + " to " + _archive.getAbsolutePath());
			}
		}
		finally
		{
			if (zos != null)
			{
				try
				{
					zos.close();
				}
				catch (IOException ignore)
				{
				}
			}
			// Any earlier failure deletes the partial temp file.
			if (temp != null)
				temp.delete();
		}
	}

	/**
	 * Closes only the input; the zip stream stays open for the next entry.
	 */
	private static void copy(InputStream in, OutputStream out, byte[] buf) throws IOException
	{
		try
		{
			int read;
			while ((read = in.read(buf)) != -1)
				out.write(buf, 0, read);
		}
		finally
		{
			in.close();
		}
	}

	private void release() throws IOException
	{
		// Marked closed first, so the Zipper counts as closed even if closing the ZipFile throws.
		_closed = true;
		for (File f : _written.values())
			f.delete();
		_written.clear();
		_removed.clear();
		if (_zipFile != null)
		{
			ZipFile zf = _zipFile;
			_zipFile = null;
			zf.close();
		}
	}
}
