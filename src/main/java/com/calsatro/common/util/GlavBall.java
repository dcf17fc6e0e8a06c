package com.calsatro.common.util;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.exception.InvalidStateException;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Packs the files of a directory into a single file or byte array, and unpacks them again.
 */
public class GlavBall
{
	private static final Log logger = LogFactory.getLog(GlavBall.class);

	public static final int MODE_PACK = 0, // Packing a directory
			MODE_UNPACK = 1; // Unpack Mode

	private static final byte[] HEADER = "~oGBo~".getBytes(Charset.forName("ISO-8859-1"));

	private final int _mode;
	private File _src;

	private byte[] _srcData;
	private byte[] _header;

	private RandomAccessFile _raf;
	private FileChannel _ch;
	private ByteBuffer _buffer;
	private FastMap<String, PackedFile> _headerFiles;

	/*
	 * Construction
	 */

	/**
	 * Constructor
	 * 
	 * @param file
	 *            either an existing glavball file or an existing directory
	 * @param mode
	 *            MODE_PACK or MODE_UNPACK
	 * 
	 */
	public GlavBall(File file, int mode) throws IOException
	{
		_src = file;
		_mode = mode;

		if (_mode == MODE_UNPACK)
			unpackHeaderFromFile();
		else if (_mode == MODE_PACK)
			FileLibrary.validateDirectory(_src);
		else
			throw new IllegalArgumentException("Invalid mode: " + mode);
	}

	/**
	 * Constructor for an array of bytes that is a packed file
	 * 
	 * @param data
	 *            an array of bytes
	 * @throws IOException
	 */
	public GlavBall(byte[] data) throws IOException
	{
		_srcData = data;
		_mode = MODE_UNPACK;

		unpackHeaderFromMemory();
	}

	/*
	 * Public Static ' Packers '
	 */

	/**
	 * Packs a given directory into a single packed file
	 * 
	 * @param srcDir
	 *            directory to pack
	 * @param packedOutputFile
	 *            single destination file
	 * @param stopper
	 *            can be null - allows caller to halt worker thread
	 * @param listener
	 *            can be null - driven by allowed percent complete
	 * @throws IOException
	 */
	public static void packDirToFile(File srcDir, File packedOutputFile, Stoppable stopper, ProgressListener listener)
			throws IOException
	{
		GlavBall gb = new GlavBall(srcDir, MODE_PACK);
		gb.packToFile(packedOutputFile, stopper, listener);
		gb.close();
	}

	/**
	 * Packs a given directory into an array of bytes
	 * 
	 * @param srcDir
	 *            source directory
	 * @param stopper
	 *            can be null - allows caller to halt worker thread
	 * @param listener
	 *            can be null - driven by allowed percent complete
	 * @return bytes of packed file contents
	 * @throws IOException
	 */
	public static byte[] packDirToMemory(File srcDir, Stoppable stopper, ProgressListener listener) throws IOException
	{
		GlavBall gb = new GlavBall(srcDir, MODE_PACK);
		byte[] data = gb.packToMemory(stopper, listener);
		gb.close();

		return data;
	}

	/*
	 * Private Constructor Helpers
	 */

	private void unpackHeaderFromFile() throws IOException
	{
		_raf = new RandomAccessFile(_src, "r");
		try
		{
			_ch = _raf.getChannel();
			_buffer = _ch.map(FileChannel.MapMode.READ_ONLY, 0, _raf.length());

			byte[] peek = new byte[10];
			_buffer.get(peek);
			verifyHeader(peek);

			// we have a proper file - read the header
			int headerLen = readHeaderSize(peek);
			byte[] header = new byte[headerLen];
			_buffer.rewind();
			_buffer.get(header);
			recoverHeader(header, headerLen);
		}
		catch (IOException | RuntimeException ex)
		{
			close();
			throw ex;
		}
	}

	/*
	 * Public API
	 */
	/**
	 * Attempts to run the buffer's cleaner so that it is released immediately instead of waiting for the GC.
	 * 
	 * @param buffer
	 *            Buffer to force GC Close on
	 */
	private static void forceGCBufferClose(ByteBuffer buffer)
	{
		AccessController.doPrivileged(new PrivilegedAction<Object>()
		{
			public Object run()
			{
				try
				{
					Method getCleanerMethod = buffer.getClass().getMethod("cleaner");
					getCleanerMethod.setAccessible(true);
					Cleaner cleaner = (Cleaner) getCleanerMethod.invoke(buffer);
					cleaner.clean();
				}
				catch (Exception e)
				{
					logger.info("Could not forcing GC cleaner to run.", e);
				}
				return null;
			}
		});
	}

	/**
	 * Closes internal resources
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
				catch (Exception ex)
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
				catch (Exception ex)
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

		if (_buffer != null)
		{
			forceGCBufferClose(_buffer);
			_buffer = null;
		}
	}

	private void verifyHeader(byte[] data) throws IOException
	{
		int len = HEADER.length;
		for (int i = 0; i < len; i++)
		{
			if (HEADER[i] != data[i])
				throw new IOException("Not a valid CalsaTro file format. Invalid packed directory.");
		}
	}

	private int readHeaderSize(byte[] data) throws IOException
	{
		// read past our HEADER
		ByteArrayInputStream bais = new ByteArrayInputStream(data, HEADER.length, 4);
		DataInputStream dis = new DataInputStream(bais);
		return dis.readInt();
	}

	private void unpackHeaderFromMemory() throws IOException
	{
		verifyHeader(_srcData);

		int headerLen = readHeaderSize(_srcData);

		recoverHeader(_srcData, headerLen);
		_buffer = ByteBuffer.wrap(_srcData);
	}

	public List<String> getFileKeys()
	{
		ArrayList<String> list = new ArrayList<String>(_headerFiles.size());
		list.addAll(_headerFiles.keySet());
		return list;
	}

	public static class PackedFile
	{
		private final String _fileKey;
		private final int _offset, _fileSize;

		private PackedFile(String key, int offset, int size)
		{
			_fileKey = key;
			_offset = offset;
			_fileSize = size;
		}
	}

	private void recoverHeader(byte[] data, int headerLen) throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, headerLen);
		DataInputStream dis = new DataInputStream(bais);

		// read past our HEADER
		dis.skip(HEADER.length);

		// read the header length and verify
		// if the header is corrupt, we don't want to read all that data
		int readSize = dis.readInt();
		if (readSize != headerLen)
			throw new IOException("Error verifying header size");

		// the rest of file after the header is the raw, packed data
		int index = headerLen;

		// read the number of files encoded in the header
		int numFiles = dis.readInt();

		FastMap<String, PackedFile> files = new FastMap<String, PackedFile>(numFiles)
				.setKeyComparator(FastComparator.STRING);

		// for each file, read the size and offset inside the raw, packed data
		for (int i = 0; i < numFiles; i++)
		{
			int len = dis.readInt();
			String key = dis.readUTF();
			files.put(key, new PackedFile(key, index, len));
			index += len;
		}

		dis.close();

		_headerFiles = files;
	}

	/*
	 * Operations - Pack to memory
	 */

	private long generateHeader(List<File> fileList) throws IOException
	{
		// early calculations of file count
		int numFiles = fileList.size();

		ByteArrayOutputStream head = new ByteArrayOutputStream(5 * 16 * numFiles);
		DataOutputStream dos = new DataOutputStream(head);

		// write the header markers and verify size early
		int headerSize = 0;
		dos.write(HEADER);
		dos.writeInt(headerSize);

		dos.writeInt(numFiles);

		int rootLen = _src.getAbsolutePath().length();

		long totalFileSize = 0;

		for (File file : fileList)
		{
			String key = file.getAbsolutePath().substring(rootLen + 1);
			key = key.replace('\\', '/');

			int len = (int) file.length();
			totalFileSize += len;
			dos.writeInt(len);

			dos.writeUTF(key);
		}

		byte[] header = head.toByteArray();

		// now use these computed values inside inside the reserved 4 bytes for
		// header size
		headerSize = header.length;
		int off = HEADER.length;

		header[off] = (byte) ((headerSize >>> 24) & 0xFF);
		header[off + 1] = (byte) ((headerSize >>> 16) & 0xFF);
		header[off + 2] = (byte) ((headerSize >>> 8) & 0xFF);
		header[off + 3] = (byte) ((headerSize >>> 0) & 0xFF);

		_header = header;

		return totalFileSize;
	}

	/**
	 * Performs the equivalent of 'pack dir', where the contents of _src are packed into a single packed file - but
	 * this time into a byte array as returned by the method.
	 * 
	 * @param stopper
	 *            can be null - allows caller to halt worker thread
	 * @param listener
	 *            can be null - driven by allowed percent complete
	 * @throws IOException
	 */
	public byte[] packToMemory(Stoppable stopper, ProgressListener listener) throws IOException
	{
		if (_mode != MODE_PACK)
			throw new InvalidStateException("Cannot pack when not in pack mode");

		// get all files in the directory, recursively
		List<File> fileList = FileLibrary.getDirectoryContent(_src, true, null);

		// early calculate the header
		long totalFileSize = generateHeader(fileList);

		int headerLen = _header.length;
		int totalPackedSize = (int) (totalFileSize + headerLen);

		ByteBuffer packed = null;
		try
		{
			packed = ByteBuffer.allocate(totalPackedSize);
			packed.put(_header);

			int numFiles = fileList.size();

			int count = 0;
			for (File file : fileList)
			{
				if (file.length() > 0)
				{
					ReadableByteChannel channel = null;
					try
					{
						channel = new FileInputStream(file).getChannel();
						int numRead = channel.read(packed);
						if (numRead != file.length())
							throw new InvalidStateException("File was not properly packed: " + file.getAbsolutePath());
					}
					finally
					{
						if (channel != null)
							channel.close();
					}
				}

				if (stopper != null && !stopper.stillAlive())
					throw new Stoppable.DeathSignaledException();

				// allow subscribers to update their status. sub is responsible
				// for updating in event queueing thread, if desired
				if (listener != null)
				{
					count++;
					float percent = ((float) count) / numFiles;
					listener.updateProgress(percent);
				}
			}

			if (packed.remaining() > 0)
				throw new InvalidStateException("File was not properly packed. " + packed.remaining()
						+ " bytes were not written");

			return packed.array();
		}
		finally
		{
			if (packed != null)
				forceGCBufferClose(packed);
		}
	}

	/*
	 * Operations - Pack to file
	 */

	/**
	 * Performs the equivalent of 'pack dir', where the contents of _src are packed into a single packed file - but
	 * this time to a single destination file
	 * 
	 * @param outputFile
	 *            single destination file
	 * @param stopper
	 *            can be null - allows caller to halt worker thread
	 * @param listener
	 *            can be null - driven by allowed percent complete
	 * @throws IOException
	 */
	public void packToFile(File outputFile, Stoppable stopper, final ProgressListener listener) throws IOException
	{
		if (_mode != MODE_PACK)
			throw new InvalidStateException("Cannot pack when not in pack mode");

		// delete the output file
		if (outputFile.isFile())
		{
			FileLibrary.deleteOrThrow(outputFile);
		}

		// get all files in the directory, recursively
		List<File> fileList = FileLibrary.getDirectoryContent(_src, true, null);

		// early calculate the header
		long totalFileSize = generateHeader(fileList);

		int headerLen = _header.length;
		int totalPackedSize = (int) (totalFileSize + headerLen);

		RandomAccessFile raf = new RandomAccessFile(outputFile, "rw");
		FileChannel ch = raf.getChannel();

		// byte buffer - open a blank
		ByteBuffer packed = null;
		try
		{
			packed = ch.map(FileChannel.MapMode.READ_WRITE, 0, totalPackedSize);

			packed.put(_header);

			int numFiles = fileList.size();

			int count = 0;
			for (File file : fileList)
			{
				long fileLen = file.length();
				if (fileLen > 0)
				{
					ReadableByteChannel channel = null;
					try
					{
						channel = new FileInputStream(file).getChannel();
						int numRead = channel.read(packed);
						if (numRead != fileLen)
							throw new InvalidStateException("File was not properly packed: " + file.getAbsolutePath());
					}
					finally
					{
						if (channel != null)
							channel.close();
					}
				}

				if (stopper != null && !stopper.stillAlive())
					throw new Stoppable.DeathSignaledException();

				// allow subscribers to update their status. sub is responsible
				// for updating in event queueing thread, if desired
				if (listener != null)
				{
					count++;
					float percent = ((float) count) / numFiles;
					listener.updateProgress(percent);
				}
			}

			if (packed.remaining() > 0)
				throw new InvalidStateException("File was not properly packed. " + packed.remaining()
						+ " bytes were not written");

			//flush the buffer forcefully to disk
			ch.force(true);
		}
		finally
		{
			// forcefully trigger closing the ByteBuffer
			if (packed != null)
				forceGCBufferClose(packed);

			// close down all resources
			if (ch != null)
			{

				try
				{
					ch.close();
				}
				catch (Exception ex)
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
				catch (Exception ex)
				{
					logger.warn("Error Closing randome access file.", ex);
				}

			}
		}
	}

	/*
	 * Operations - Unpack File
	 */

	/**
	 * Performs the equivalent of 'extract files', where the contents of _src are expanded into the provided output
	 * directory
	 * 
	 * @param outputDir
	 *            directory to write the files in
	 * @param stopper
	 *            can be null - allows caller to halt worker thread
	 * @param listener
	 *            can be null - driven by allowed percent complete
	 * @throws IOException
	 */
	public void unpackAllToDir(File outputDir, Stoppable stopper, ProgressListener listener) throws IOException
	{
		if (_mode != MODE_UNPACK)
			throw new InvalidStateException("Cannot unpack when not in unpack mode");
		if (_headerFiles == null)
			throw new InvalidStateException("Cannot unpack - header not parsed successfully");

		int numFiles = _headerFiles.size();
		int count = 0;
		for (PackedFile packedFile : _headerFiles.values())
		{
			File outFile = resolveInsideDir(outputDir, packedFile._fileKey);
			unpackToFile(packedFile, outFile);

			if (stopper != null && !stopper.stillAlive())
				throw new Stoppable.DeathSignaledException();

			// allow subscribers to update their status. sub is responsible
			// for updating in event queueing thread, if desired
			if (listener != null)
			{
				count++;
				float percent = ((float) count) / numFiles;
				listener.updateProgress(percent);
			}
		}
	}

	private static File resolveInsideDir(File baseDir, String fileKey) throws IOException
	{
		File outFile = new File(baseDir, fileKey);
		File base = (baseDir == null ? new File("") : baseDir).getCanonicalFile();
		File target = outFile.getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath()))
			throw new IOException("Packed file key resolves outside of output directory: " + fileKey);
		return outFile;
	}

	/**
	 * Recovers an array of bytes for a given packed file
	 * 
	 * @param fileKey
	 *            file key to decode
	 * @return array of bytes for the given file
	 * @throws IOException
	 *             if the glavball does not contain the fileKey
	 */
	public byte[] unpackToMemory(String fileKey) throws IOException
	{
		if (_mode != MODE_UNPACK)
			throw new InvalidStateException("Cannot unpack when not in unpack mode");
		if (_headerFiles == null)
			throw new InvalidStateException("Cannot unpack - header not parsed successfully");

		PackedFile packedFile = _headerFiles.get(fileKey);
		if (packedFile == null)
			throw new IOException("Unknown fileKey: " + fileKey);

		// jump to beginning of the data
		_buffer.position(packedFile._offset);

		byte[] data = new byte[packedFile._fileSize];

		// copy to array
		_buffer.get(data);

		return data;
	}

	/**
	 * Writes the contents of a given packed file to an output file
	 * 
	 * @param fileKey
	 *            file key to decode
	 * @param outputFile
	 *            file to write contents
	 * @throws IOException
	 *             if the glavball does not contain the fileKey
	 */
	public void unpackToFile(String fileKey, File outputFile) throws IOException
	{
		if (_mode != MODE_UNPACK)
			throw new InvalidStateException("Cannot unpack when not in unpack mode");
		if (_headerFiles == null)
			throw new InvalidStateException("Cannot unpack - header not parsed successfully");

		PackedFile packedFile = _headerFiles.get(fileKey);
		if (packedFile == null)
			throw new IOException("Unknown fileKey: " + fileKey);

		unpackToFile(packedFile, outputFile);
	}

	private void unpackToFile(PackedFile packedFile, File outputFile) throws IOException
	{
		// create a temp file - deleted once copied
		File tempFile = File.createTempFile("glavwashere", ".tmp");
		logger.debug("Created temp file: " + tempFile.getAbsolutePath());

		try
		{
			// jump to beginning of the data
			_buffer.position(packedFile._offset);

			RandomAccessFile raf = new RandomAccessFile(tempFile, "rw");
			FileChannel ch = raf.getChannel();

			ByteBuffer packed = null;
			try
			{
				int size = packedFile._fileSize;
				// byte buffer - open with file size
				packed = ch.map(FileChannel.MapMode.READ_WRITE, 0, size);

				for (int i = 0; i < size; i++)
					// read a byte, write a byte
					packed.put(_buffer.get());

				//flush the buffer forcefully to disk
				ch.force(true);
			}
			finally
			{
				if (packed != null)
					forceGCBufferClose(packed);

				if (ch != null)
				{
					try
					{
						ch.close();
					}
					catch (Exception ex)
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
					catch (Exception ex)
					{
						logger.warn("Error Closing random access file.", ex);
					}

				}
			}

			// ensure the path exists to the destination folder
			FileLibrary.ensurePathExists(outputFile);

			// check whether destination file exists already
			if (outputFile.isFile())
			{
				FileLibrary.deleteOrThrow(outputFile);
			}

			FileLibrary.copyFile(tempFile, outputFile);
		}
		finally
		{
			if (!tempFile.delete())
				tempFile.deleteOnExit();
		}
	}
}
