package com.evrenix.util;

import com.evrenix.common.FileCommon;
import com.evrenix.common.thread.ProgressHandler;
import com.evrenix.common.thread.StopSignalException;
import com.evrenix.common.thread.Stoppable;
import com.calsatro.misc.Cleaner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import javolution.util.FastComparator;
import javolution.util.FastMap;

import org.apache.log4j.Logger;

/**
 * Packs and unpacks directories into single packed files.<br>
 * Usage:<br><br>
 * Create an instance of MageBall with a source directory, call packToFile, then call close.
 * Garbage collection on the underlying packed file depends on the garbage collector and is
 * not guaranteed.<br><br>
 * Create an instance of MageBall with a source packed file, call unpackToFile for each file
 * in the pack (names can be got by calling getFileKeys(), then call close. Garbage collection
 * on the underlying packed file depends on the garbage collector and is not guaranteed.
 */
public class MageBall
{
	private final static Logger logger = Logger.getLogger(MageBall.class);

	public static final int MODE_PACK = 0;
	public static final int MODE_UNPACK = 1;
	
	private static final byte[] HEADER = "~oGBo~".getBytes(Charset.forName("ISO-8859-1"));
	
	private final int _mode;
	private File _src;
	private byte[] _srcData, _header;
	private RandomAccessFile _raf;
	private FileChannel _ch;
	private ByteBuffer _buffer;
	private FastMap<String, PackedFile> _headerFiles;

	// Uncompressed file format is:
	// Header: tag (6 bytes), header size (4 bytes, size of entire header), number of files (4 bytes) 
	//      then for each file: uncompressed file size (4 bytes), relative path to file (modified UTF-8 string)
	// Then:
	//    Bytes of file 1, then bytes of file 2, then bytes of file 3, etc.

	public MageBall(final File file, final int mode) throws IOException
	{
		_src = file;
		_mode = mode;
		if (_mode == MODE_UNPACK)
		{
			unpackHeaderFromFile();
		}
		else if (_mode == MODE_PACK)
		{
			FileCommon.validateDirectory(_src);
		}
		else
		{
			// Only MODE_PACK and MODE_UNPACK are accepted.
			throw new IllegalArgumentException("Invalid mode: " + mode);
		}
	}
	
	public MageBall(final byte[] data) throws IOException
	{
		// The array is used directly as the backing store of _buffer.
		_srcData = data;
		_mode = MODE_UNPACK;
		unpackHeaderFromMemory();
	}

	/**
	 * Convenience method for packing a directory to a file.
	 */
	public static void packDirToFile(final File srcDir, final File packedOutputFile, final Stoppable stopper, final ProgressHandler listener) throws IOException
	{
		MageBall ball = new MageBall(srcDir, MODE_PACK);
		ball.packToFile(packedOutputFile, stopper, listener);
		ball.close();
	}
	
	/**
	 * Convenience method for packing a directory to memory.
	 */
	public static byte[] packDirToMemory(final File srcDir, final Stoppable stopper, final ProgressHandler listener) throws IOException
	{
		MageBall ball = new MageBall(srcDir, MODE_PACK);
		byte[] data = ball.packToMemory(stopper, listener);
		ball.close();
		return data;
	}
	
	private void unpackHeaderFromFile() throws IOException
	{
		// Opened "r" and mapped READ_ONLY, so a readable pack file is enough. A whole-file
		// mapping cannot exceed Integer.MAX_VALUE bytes.
		boolean ok = false;
		try
		{
			_raf = new RandomAccessFile(_src, "r");
			_ch = _raf.getChannel();
			_buffer = _ch.map(FileChannel.MapMode.READ_ONLY, 0, _raf.length());
			
			// The first 10 bytes are the 6-byte tag plus the 4-byte header size.
			final byte[] peek = new byte[10];
			_buffer.get(peek);
			verifyHeader(peek);
			
			final int headerLen = readHeaderSize(peek);
			final byte[] header = new byte[headerLen];
			// recoverHeader expects the header starting at byte 0, tag included, so the buffer is
			// rewound rather than continued.
			_buffer.rewind();
			_buffer.get(header);
			
			recoverHeader(header, headerLen);
			ok = true;
		}
		finally
		{
			if (!ok)
				close();
		}
	}
	
	/**
	 * This releases the buffer's native memory or mapping now instead of waiting for GC. Any
	 * reflection failure is only logged, never thrown.
	 */
	private static void forceGCBufferClose(final ByteBuffer buffer)
	{
		AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				try
				{
					final Method getCleanerMethod = buffer.getClass().getMethod("cleaner", new Class[0]);
					getCleanerMethod.setAccessible(true);
					
					final Cleaner cleaner = (Cleaner)getCleanerMethod.invoke(buffer, new Object[0]);
					cleaner.clean();
				}
				catch(final Exception e)
				{
					logger.warn("Error forcing GC cleaner to run.", e);
				}
				return null;
			}
		});
	}

	/**
	 * Closes file references.<br>
	 * Calling close makes this object no longer useable.<br>
	 * GC thread should eventually close references, but call this sooner if desired.
	 * Closing them manually is NOT guaranteed.
	 */
	public void close()
	{
		if (_raf != null)
		{
			if (_ch != null)
			{
				try
				{
					_ch.close();
				}
				catch(final Exception ex)
				{
					logger.warn("Error Closing file channel.", ex);
				}
			}
			if (_raf != null)
			{
				try
				{
					_raf.close();
				}
				catch(final Exception ex)
				{
					logger.warn("Error Closing RandomeAccessFile.", ex);
				}
			}
		}
		_src = null;
		_srcData = null;
		_header = null;
		_raf = null;
		_ch = null;
		_headerFiles = null;
		// The buffer is released last, after its channel and file are closed; a mapping stays
		// valid after its channel closes.
		if (_buffer != null)
		{
			forceGCBufferClose(_buffer);
			_buffer = null;
		}
	}

	/**
	 * Fails with exception if invalid.
	 */
	private void verifyHeader(final byte[] data) throws IOException
	{
		// Data shorter than the tag throws ArrayIndexOutOfBoundsException rather than IOException.
		int len = HEADER.length;
		for (int i = 0; i < len; i++)
		{
			if (HEADER[i] != data[i])
			{
				throw new IOException("Not a valid CalsaTro file format. Invalid packed directory.");
			}
		}
	}

	private int readHeaderSize(final byte[] data) throws IOException
	{
		final ByteArrayInputStream bais = new ByteArrayInputStream(data, HEADER.length, 4);
		final DataInputStream dis = new DataInputStream(bais);
		return dis.readInt();
	}
	
	private void unpackHeaderFromMemory() throws IOException
	{
		verifyHeader(_srcData);
		int headerLen = readHeaderSize(_srcData);
		recoverHeader(_srcData, headerLen);
		_buffer = ByteBuffer.wrap(_srcData);
	}
	
	/**
	 * Returns a list of file paths contained in this MageBall.<br>
	 * File paths are returned using forward slashes.
	 */
	public List<String> getFileKeys()
	{
		ArrayList<String> list = new ArrayList<String>(_headerFiles.size());
		list.addAll(_headerFiles.keySet());
		return list;
	}

	/**
	 * The offset is absolute from the start of the pack, header included.
	 */
	public static class PackedFile
	{
		private final String _fileKey;
		private final int _offset, _fileSize;

		private PackedFile(final String key, final int offset, final int size)
		{
			_fileKey = key;
			_offset = offset;
			_fileSize = size;
		}
	}
	
	private void recoverHeader(final byte[] data, final int headerLen) throws IOException
	{
		final ByteArrayInputStream bais = new ByteArrayInputStream(data,0,headerLen);
		final DataInputStream dis = new DataInputStream(bais);
		dis.skip(HEADER.length);
		final int readSize = dis.readInt();
		if (readSize != headerLen)
			throw new IOException("Error verifying header size");
		
		int numFiles, index;
		// Data offsets start right after the header and advance in header order, so entry order
		// must match the order the file bytes were written. For example, a 40-byte header with
		// sizes 10 and 5 gives offsets 40 and 50. A duplicate key replaces the earlier entry, but
		// the offset still advances past its bytes.
		index = headerLen;
		numFiles = dis.readInt();
		final FastMap<String,PackedFile> files = new FastMap<String,PackedFile>(numFiles).setKeyComparator(FastComparator.STRING);
		int len;
		String key;
		for(int i = 0; i < numFiles; i++)
		{
			len = dis.readInt();
			key = dis.readUTF();
			files.put(key, new PackedFile(key, index, len));
			index += len;
		}
		
		dis.close();
		
		_headerFiles = files;
	}

	/**
	 * Returns total file size.
	 */
	private long generateHeader(final List<File> fileList) throws IOException
	{
		final int numFiles = fileList.size();
		final ByteArrayOutputStream head = new ByteArrayOutputStream(80 * numFiles);
		final DataOutputStream dos = new DataOutputStream(head);
		
		int headerSize = 0;
		dos.write(HEADER);
		// This is a placeholder that keeps later fields at fixed offsets; it is overwritten once
		// the full header length is known.
		dos.writeInt(headerSize); // total metadata size, filled in below

		dos.writeInt(numFiles);
		
		int len;
		final int rootLen = _src.getAbsolutePath().length();
		String key;
		long totalFileSize = 0;
		for(final File file : fileList)
		{
			// make path relative
			key = file.getAbsolutePath().substring(rootLen + 1);
			
			// for platform independence, replace "\" with "/" 
			key = key.replace('\\', '/');
			
			len = (int)file.length();
			totalFileSize += len;
			dos.writeInt(len);
			// writeUTF throws UTFDataFormatException if the encoded key exceeds 65535 bytes.
			dos.writeUTF(key);
		}
		byte[] header = head.toByteArray();
		headerSize = header.length;
		// write the metadata size into the header.
		int off = HEADER.length;
		// This patches the placeholder written above with the real header length, big-endian, at
		// bytes 6 to 9. For example, a 300-byte header becomes 0, 0, 1, 44. readHeaderSize and
		// recoverHeader read it back from this position.
		header[off]  = (byte)((headerSize >>> 24) & 0xFF); // big-endian
		header[off + 1] = (byte)((headerSize >>> 16) & 0xFF);
		header[off + 2] = (byte)((headerSize >>>  8) & 0xFF);
		header[off + 3] = (byte)((headerSize >>>  0) & 0xFF);
		_header = header;
		return totalFileSize;
	}
	
	/**
	 * Packs the source directory to memory.  This is usable if the source directory is so small that there is no need to pack it to a file.<br>
	 * This is only valid for MageBall's constructed with the directory as the source argument, and only on <i>new</i> MageBall instances.<br>
	 * @param listener Must be thread safe.
	 */
	public byte[] packToMemory(final Stoppable stopper, final ProgressHandler listener) throws IOException
	{
		if (_mode != MODE_PACK)
			throw new RuntimeException("Cannot pack when not in pack mode");
		
		List<File> fileList = FileCommon.getDirectoryContent(_src, true, null);

		long totalFileSize = generateHeader(fileList);
		int headerLen = _header.length;
		
		int totalPackedSize = (int)(totalFileSize + headerLen);
		ByteBuffer packed = null;
		try
		{
			packed = ByteBuffer.allocate(totalPackedSize);
			
			packed.put(_header);
			int numFiles = fileList.size();
			int numRead;
			int count = 0;
			ReadableByteChannel channel;
			float percent;
			for(final File file : fileList)
			{
				// skip over zero size files
				if (file.length() > 0)
				{
					channel = null;
					try
					{
						channel = new FileInputStream(file).getChannel();
						numRead =  channel.read(packed);
						if (numRead != file.length())
							throw new RuntimeException("File was not properly packed: "+file.getAbsolutePath());
					}
					finally
					{
						if (channel != null)
							channel.close();
					}
				}
				// Cancellation is checked after each file, so a stop leaves the output partly
				// written.
				if ((stopper != null) && (!stopper.isAlive()))
					throw new StopSignalException();
				if (listener != null)
				{
					count++;
					// The loop runs only when numFiles is at least 1, so this never divides by
					// zero.
					percent = (count * 1f) / numFiles;
					listener.updateProgress(percent, 1);
				}
			}
			// The buffer was sized as header plus the sum of the file lengths. Leftover space
			// means a file shrank or was read short after the header was generated.
			if (packed.remaining() > 0)
				throw new RuntimeException("File was not properly packed. "+packed.remaining()+" bytes were not written");
			
			return packed.array();
		}
		finally
		{
			if (packed != null)
			{
				forceGCBufferClose(packed);
			}
		}
	}
	
	/**
	 * Packs the source directory to file.<br>
	 * This is only valid for MageBall's constructed with the directory as the source argument, and only on <i>new</i> MageBall instances.<br>
	 * @param listener Must be thread safe.
	 */
	public void packToFile(final File outputFile, final Stoppable stopper, final ProgressHandler listener) throws IOException
	{
		if (_mode != MODE_PACK)
			throw new RuntimeException("Cannot pack when not in pack mode");
		
		// An existing output is deleted first so the mapping below starts from a new file; mapping
		// sets its length to totalPackedSize.
		if (outputFile.isFile())
			FileCommon.deleteOrThrow(outputFile);
		
		List<File> fileList = FileCommon.getDirectoryContent(_src, true, null);

		long totalFileSize = generateHeader(fileList);
		int headerLen = _header.length;
		
		int totalPackedSize = (int)(totalFileSize + headerLen);
		RandomAccessFile raf = new RandomAccessFile(outputFile, "rw");
		FileChannel ch  = raf.getChannel();
		ByteBuffer packed = null;
		try
		{
			packed = ch.map(FileChannel.MapMode.READ_WRITE, 0, totalPackedSize);
			
			packed.put(_header);
			int numFiles = fileList.size();
			int numRead;
			int count = 0;
			ReadableByteChannel channel;
			long fileLen;
			float percent;
			for(final File file : fileList)
			{
				fileLen = file.length();
				
				// skip over zero size files
				if (fileLen > 0)
				{
					channel = null;
					try
					{
						channel = new FileInputStream(file).getChannel();
						numRead =  channel.read(packed);
						if (numRead != fileLen)
							throw new RuntimeException("File was not properly packed: "+file.getAbsolutePath());
					}
					finally
					{
						if (channel != null)
							channel.close();
					}
				}
				if ((stopper != null) && (!stopper.isAlive()))
					throw new StopSignalException();
				if (listener != null)
				{
					count++;
					percent = (count * 1f) / numFiles;
					listener.updateProgress(percent, 1);
				}
			}
			// Leftover space means the file contents no longer match the sizes recorded in the
			// header.
			if (packed.remaining() > 0)
				throw new RuntimeException("File was not properly packed. "+packed.remaining()+" bytes were not written");
			
			// This flushes the mapped bytes to disk before the buffer is released in the finally
			// block.
			ch.force(true);  // flush to disk
		}
		finally
		{
			if (packed != null)
			{
				forceGCBufferClose(packed);
			}
			if (ch != null)
			{
				try
				{
					ch.close();
				}
				catch(final Exception ex)
				{
					logger.warn("Error Closing file channel.", ex);
				}
			}
			if (raf != null)
			{
				try
				{
					raf.close();
				}
				catch(final Exception ex)
				{
					logger.warn("Error Closing randome access file.", ex);
				}
			}
		}
	}
	
	/**
	 * Unpacks all the files in the current MageBall to the given directory.<br>
	 * This is only valid for MageBall's constructed with a packed file as the source argument.
	 * @param listener Must be thread safe.
	 */
	public void unpackAllToDir(final File outputDir, final Stoppable stopper, final ProgressHandler listener) throws IOException
	{
		if (_mode != MODE_UNPACK)
			throw new RuntimeException("Cannot unpack when not in unpack mode");
		if (_headerFiles == null)
			throw new RuntimeException("Cannot unpack - header not parsed successfully");
		final int numFiles = _headerFiles.size();
		int count = 0;
		File outFile;
		float percent;
		for(final PackedFile packedFile : _headerFiles.values())
		{
			outFile = new File(outputDir,packedFile._fileKey);
			// This rejects keys such as "../x" that resolve outside outputDir, and runs before
			// anything is written.
			verifyInsideDir(outputDir, outFile, packedFile._fileKey);
			unpackToFile(packedFile, outFile);
			if ((stopper != null) && (!stopper.isAlive()))
				throw new StopSignalException();
			if (listener != null)
			{
				count++;
				percent = (count * 1f) / numFiles;
				listener.updateProgress(percent, 1);
			}
		}
	}

	private static void verifyInsideDir(final File dir, final File target, final String fileKey) throws IOException
	{
		String basePath = dir.getCanonicalFile().getPath();
		// The trailing separator keeps a sibling such as "/out2" from passing as inside "/out".
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		if (!target.getCanonicalFile().getPath().startsWith(basePath))
			throw new IOException("Invalid fileKey: " + fileKey);
	}

	/**
	 * Unpacks a single file to memory.<br>
	 * This is only valid for MageBall's constructed with a packed file as the source argument.
	 * @param fileKey A unique key for a file inside the packed file.  The key contains no reference to the source packed file.
	 */
	public byte[] unpackToMemory(final String fileKey) throws IOException
	{
		if (_mode != MODE_UNPACK)
			throw new RuntimeException("Cannot unpack when not in unpack mode");
		if (_headerFiles == null)
			throw new RuntimeException("Cannot unpack - header not parsed successfully");
		PackedFile packedFile = _headerFiles.get(fileKey);
		if (packedFile == null)
			throw new IOException("Unknown fileKey: "+fileKey);
		// This moves the shared buffer position, so calls on one instance must not overlap. The
		// same applies to unpackToFile.
		_buffer.position(packedFile._offset);
		byte[] data = new byte[packedFile._fileSize];
		_buffer.get(data);
		return data;
	}

	/**
	 * Unpacks a single file to file.<br>
	 * This is only valid for MageBall's constructed with a packed file as the source argument.
	 * @param fileKey A unique key for a file inside the packed file.  The key contains no reference to the source packed file.
	 */
	public void unpackToFile(final String fileKey, final File outputFile) throws IOException
	{
		if (_mode != MODE_UNPACK)
			throw new RuntimeException("Cannot unpack when not in unpack mode");
		if (_headerFiles == null)
			throw new RuntimeException("Cannot unpack - header not parsed successfully");
		PackedFile packedFile = _headerFiles.get(fileKey);
		if (packedFile == null)
			throw new IOException("Unknown fileKey: "+fileKey);
		unpackToFile(packedFile, outputFile);
	}
	
	private void unpackToFile(final PackedFile packedFile, final File outputFile) throws IOException
	{
		File tempFile;
		// The entry is written to a temp file first, then copied over outputFile. The temp file is
		// removed once the copy is done or has failed.
		tempFile = File.createTempFile("magewashere", ".tmp");
		logger.debug("Created temp file: "+tempFile.getAbsolutePath());
		try
		{
			_buffer.position(packedFile._offset);
			RandomAccessFile raf = new RandomAccessFile(tempFile, "rw");
			FileChannel ch  = raf.getChannel();
			ByteBuffer packed = null;
			try
			{
				int size = packedFile._fileSize;
				packed = ch.map(FileChannel.MapMode.READ_WRITE, 0, size);
				for(int i = 0; i < size; i++)
				{
					packed.put(_buffer.get());
				}
				ch.force(true);
			}
			finally
			{
				if (ch != null)
				{
					try
					{
						ch.close();
					}
					catch(final Exception ex)
					{
						logger.warn("Error Closing file channel.", ex);
					}
				}
				if (raf != null)
				{
					try
					{
						raf.close();
					}
					catch(final Exception ex)
					{
						logger.warn("Error Closing random access file.", ex);
					}
				}
				if (packed != null)
				{
					forceGCBufferClose(packed);
				}
			}

			FileCommon.ensurePathExists(outputFile);
			if (outputFile.isFile())
				FileCommon.deleteOrThrow(outputFile);
			FileCommon.copyFile(tempFile, outputFile);
		}
		finally
		{
			if (!tempFile.delete())
				tempFile.deleteOnExit();
		}
	}
}
