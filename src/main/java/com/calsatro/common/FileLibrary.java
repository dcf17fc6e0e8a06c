package com.calsatro.common;

import com.calsatro.common.util.Zipper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileLibrary
{
	private static final Log logger = LogFactory.getLog(FileLibrary.class);
	
	/*
	 * Files contents on UNIX can support the following set: [ | / : * ? " < > \ ]
	 */
	public static final char[] INVALID_FILE_CHARS = new char[]{'\\','/',':','*','?','"','<','>','|'};

	public static String localizeFilePath(String path)
	{
		return path.replace('/', File.separatorChar);
	}
	
	public static String standardizeFilePath(String path)
	{
		return path.replace(File.separatorChar, '/');
	}
	
	/*
	 * Files contents on UNIX can support the following set: [ | / : * ? " < > \ ]
	 */
	public static final char hasIllegalFileCharacter(String text)
	{
		// Returns the first match in INVALID_FILE_CHARS order, not text order: "a|b:c" yields ':'.
		// (char)0 means none found.
		for(int i=0; i<INVALID_FILE_CHARS.length; i++)
		{
			if(text.indexOf(INVALID_FILE_CHARS[i]) >= 0)
				return INVALID_FILE_CHARS[i];
		}
		
		return (char)0;		
	}
	
	public static final void validateFileName(String filename)
	throws Exception
	{
		char possibleIllegalChar = hasIllegalFileCharacter(filename);
		// Relies on the 0 sentinel, so a NUL character in the name is not reported.
		if(possibleIllegalChar > 0)
			throw new Exception("Filename [ " + filename + "] must not contain the " + possibleIllegalChar + "character");
	}
	
	public final static String getExtension(File f)
	{
        String ext = null;
        String s = f.getName();
        int i = s.lastIndexOf('.');

        // Returns null when there is no dot, when the only dot leads (".profile"), or when the
        // name ends with a dot. "Photo.JPG" gives "jpg".
        if (i > 0 && i < s.length() - 1) {
            ext = s.substring(i+1).toLowerCase();
        }
        return ext;
    }
	
	public static final File ensureExtension(File f, String extension)
	{
		String name = f.getName().toLowerCase();
		
		// Case-insensitive check. The extension is appended as given, so pass the dot: "a" with
		// ".txt" gives "a.txt", while "A.TXT" is returned unchanged.
		if(!name.endsWith(extension.toLowerCase()))
			return new File(f.getParentFile(), f.getName() + extension);
		else
			return f;
	}
	
	/**
	 * Return the same string, but with fetched extension removed
	 */
	public static String snipExtension(String filename)
	{
		int index = filename.lastIndexOf('.');
		// index > 0 keeps names that start with a dot: ".profile" stays whole, and "a.b.c" gives
		// "a.b".
		if(index>0)
			return filename.substring(0, index);
		
		return filename;		
	}
	
	public static final String md5File(File file)
	throws IOException
	{
		try
		{
			// Every Java platform must provide MD5 and SHA-256, so a missing algorithm is treated
			// as an unchecked error.
			MessageDigest md5 = MessageDigest.getInstance("MD5");
	    	return digestFile(file,md5);
		}
		catch(NoSuchAlgorithmException nsae)
		{
			throw new RuntimeException("Unable to compute MD5!",nsae);
		}
	}
	
	public static final String sha256File(File file)
	throws IOException
	{
		try
		{
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
	    	return digestFile(file,sha256);
		}
		catch(NoSuchAlgorithmException nsae)
		{
			throw new RuntimeException("Unable to compute SHA-256",nsae);
		}
	}
	
	private static final String digestFile(File file, MessageDigest digest)
	throws IOException
	{
		FileInputStream fis = new FileInputStream(file);
		String md5 = null;
		try
		{
			md5 = ObjectLibrary.digestStream(fis, digest, null);
		}
		finally
		{
			if(null != fis)
				fis.close();
		}
		
		return md5;
	}
	
	public static final void renameOrThrow(File src, File dest)
	throws IOException
	{
		if(src.isFile()==false)
			throw new IOException("Source file does not exist. Cannot rename " + src.getAbsolutePath() + " to " + dest.getAbsolutePath());
		
		if(dest.isDirectory())
			throw new IOException("Destination file is a directory. Cannot rename " + src.getAbsolutePath() + " to " + dest.getAbsolutePath());
		
		if(dest.isFile())
		{
			try
			{
				// A failed delete is ignored here. The else branch below then overwrites the
				// still-present destination by copying.
				deleteOrThrow(dest);
			}catch(IOException ex){}
		}
		
		ensurePathExists(dest);
		
		if( dest.isFile()==false )
		{
			// The destination was deleted first, so renaming onto it is tried only when it is
			// gone. If rename fails, the contents are copied instead.
			boolean success = src.renameTo(dest);
			if(success==false)
			{
				//rename failed, try a file copy
				copyFile(src,dest);
			}
		}
		else
			//destination could not be deleted, try to overwrite it with a file copy
			copyFile(src, dest);
		
		if(dest.isFile()==false)
			throw new IOException("Unable to rename " + src.getAbsolutePath() + " to " + dest.getAbsolutePath());
		
		// After a successful rename the source no longer exists. After a copy fallback it does,
		// and it is removed so the net effect is always a move.
		if(src.isFile())
			deleteOrThrow(src);
	}
	
	public static final void deleteOrThrow(File fileToDelete)
	throws IOException
	{		
		if(fileToDelete.exists()==false)
			return;

		if(fileToDelete.isDirectory())
			throw new IOException("Deleting directories is not supported by this method! dir: " + fileToDelete.getAbsolutePath());
		
		int delCount = 0;
		boolean isFile = fileToDelete.isFile();
		// Up to six delete attempts with a 25 ms pause between them, then it throws. If the file
		// disappears between attempts, it returns without error. A path that exists but is neither
		// file nor directory skips the loop and returns silently.
		while(isFile==true)
		{
			if(fileToDelete.delete())
			{
				return;
			}
			else
			{
				isFile = fileToDelete.isFile();
				if(isFile==true)
				{
					if(++delCount > 5)
						throw new IOException("Unable to delete file: " + fileToDelete.getAbsolutePath());
					else
					{ 
						try
						{
							Thread.currentThread().sleep(25); 
						}
						catch(Exception ex)
						{
							//do nothing
						}
					}
				}
			}
		}
	}
	
	public static final void deleteTreeContentsOrThrow(final File dir)
	throws IOException
	{
		if(dir.exists()==false)
			return;

		if(!dir.isDirectory())
			throw new IOException("Directory to delete contents of is not a directory! dir: " + dir.getAbsolutePath());
		
		int failCount = 0;
		// Five attempts, each failure followed by a 25 ms pause. A partial pass removes what it
		// can, so a later pass only retries what is left.
		while(failCount < 5){
			if(deleteTreeContents(dir)){
				return;
			}else{
				failCount++;
				try{ Thread.currentThread().sleep(25); }catch(Exception ex){}
			}
		}
	
		throw new IOException("Unable to delete directory contents: " + dir.getAbsolutePath());
	}

	/** Tries to delete the entire directory up to five times, then throws an exception */
	public static final void deleteEntireTreeOrThrow(final File dir)
	throws IOException
	{
		if(dir.exists()==false)
			return;

		if(!dir.isDirectory())
			throw new IOException("Directory to delete is not a directory! dir: " + dir.getAbsolutePath());
		
		int failCount = 0;
		while(failCount < 5){
			if(deleteEntireTree(dir)){
				return;
			}else{
				failCount++;
				try{ Thread.currentThread().sleep(25); }catch(Exception ex){}
			}
		}
	
		throw new IOException("Unable to delete directory: " + dir.getAbsolutePath());
	}

	/**
	 *  Recursively deletes the contents of a Directory and returns the results.
	 *  <strong>Will NOT delete the given directory!</strong> To delete the given directory and all its
	 *  contents, see {@link #deleteEntireTree(File)}
	 */
	public static final boolean deleteTreeContents(final File dir)
	{
		return deleteTree(dir, dir);
	}

	/**
	 *  Recursively deletes the an entire Directory (directory and all contents) and returns the results.
	 *  <strong>Will delete the given directory!</strong> To only delete the contents of the given directory
	 *  see {@link #deleteTreeContents(File)}
	 */
	public static final boolean deleteEntireTree(final File dir)
	{
		return deleteTree(dir, null);
	}

	/**
	 * Quietly tries to delete a given file or directory and any contents thereof
	 * @param theFile The file or directory to delete
	 * @param root If not null, the root of this operation (will not be deleted, if given)
	 */
	private static final boolean deleteTree(final File theFile, final File root)
	{
		boolean fSuccess = true;
		
		if( theFile.isDirectory() == true )
		{
			String[] szFiles = theFile.list();
			for( int ii=0; ii < szFiles.length; ii++ )
			{
				// The recursive call comes before "&& fSuccess" so every child is still tried
				// after an earlier failure; the result is false if any deletion failed.
				fSuccess = ( deleteTree( new File(theFile, szFiles[ii]), root) && fSuccess );
			}
		}
		
		// Only the top-level call can equal root. Children are built as new File(parent, name), so
		// with deleteTreeContents everything below root is removed and root itself stays.
		if(root == null || (root!=null && !theFile.equals(root)) )
		{
			fSuccess = ( theFile.delete() && fSuccess );	
		}
		
		return fSuccess;
	}

	/**
	 * Returns a List containing File objects representing any child directories found directly below the given directory.
	 */
	public static final List getDirectorySubdirectories(File dir)
	{
		return getDirectorySubdirectories(dir, false);
	}

	 /**
	 * Returns a List containing File objects representing any child directories found below the given directory.
	 * Accepts a boolean to control recursion.
	 */
	public static final List getDirectorySubdirectories(File dir, boolean recurse)
	{
		if( dir.isDirectory() == false )
		{
			// A non-directory yields an empty list, but an unreadable directory throws.
			return new ArrayList();
		}
		
		ArrayList results = new ArrayList();
		File[] content = dir.listFiles();
		if(null == content)
		{
			throw new UnsupportedOperationException("Unable to listFiles for directory " + dir.getAbsolutePath() + ".  Please verify permissions are set correctly and try again.");
		}
		for(int i=0; i<content.length; i++)
		{
			File aFile = content[i];
			if( aFile.isDirectory() == true)
			{
				// Depth-first: each directory is followed by all of its descendants.
				results.add(aFile);
				if(recurse)
				{
					List subresults = getDirectorySubdirectories(aFile, true);
					results.addAll(subresults);
				}
			}
		}
		
		return results;
	}

	/**
	 * Will safely return the contents of a directory filtered by the given FileNameFilter.
	 * If recursive is true, any subdirectory contents will also be returned.
	 * Directories may also be returned by the filter (according to it's filtering scheme)
	 * @param recursive 
	 * @param filter 
	 * @return never null
	 */
	public static final List getDirectoryContent( File dir, boolean recursive, FilenameFilter filter)
	{
		ArrayList list = new ArrayList();

		if(dir.isDirectory())
		{
			// Only non-directories reach the result list. Directories are used solely to decide
			// whether to descend.
			ArrayList subList = new ArrayList();
			File content[];
			if(filter == null )
			{
				File[] content1 = dir.listFiles();
				if(content1!=null && content1.length>0)
					subList.addAll(Arrays.asList(content1));
			}
			else
			{
				content = dir.listFiles(filter);
				if(content!=null && content.length>0)
					subList.addAll(Arrays.asList(content));
				
				//if they asked for recursive, then we need to do the full list thing too,
				//since the user's filter may ignore dirs
				if(recursive==true)
				{
					// With a filter and recursion, every subdirectory is descended even if the
					// filter rejects it, so the filter only decides which files are returned. The
					// contains check keeps a directory the filter accepted from being visited
					// twice.
					content = dir.listFiles();
					for(int i=0; i<content.length; i++)
					{
						if(content[i].isDirectory() && subList.contains(content[i])==false)
							subList.add(content[i]);
					}
				}
			}
			
			content = null;
			
			Iterator iter = subList.iterator();
			while (iter.hasNext())
			{
				File file = (File) iter.next();
				if(file.isDirectory())
				{
					if(recursive)
					{
						list.addAll(getDirectoryContent(file, recursive, filter));
					}
					// else do nothing.
				}
				else
				{
					list.add(file);
				}				
			}
		}
		
		return list;
	}

    public static final void copyFile(File source, File dest)
	throws IOException
    {
    	if( source.isFile() == false)
    		throw new IllegalArgumentException("Aborted because source file is not a file");
    	
    	if( dest.isDirectory() == true)
    		throw new IllegalArgumentException("Aborted because dest file is a directory");
    	
    	ensurePathExists(dest);
    	
		long sourceSize = source.length();

		// Files over 63 * 1024 * 1024 = 66,060,288 bytes are streamed with a 4096-byte buffer.
		// Smaller ones use a single channel transfer.
		if(sourceSize > 63 * (1024 * 1024))
		{
			FileInputStream fis = new FileInputStream(source);
			FileOutputStream fos;
			try
			{
				fos = new FileOutputStream(dest);
			}
			catch(IOException ex)
			{
				fis.close();
				throw ex;
			}
			ObjectLibrary.pipeStreams(fis, fos, 4096, true);
		}
		else
		{
			FileInputStream fis = null;
			FileOutputStream fos = null;
			FileChannel fcin = null;
		    FileChannel fcout = null;
		    
		    try
	        {	 
	            fis = new FileInputStream(source);
	            fos = new FileOutputStream(dest);
	            fcin = fis.getChannel();
	            fcout = fos.getChannel ();

	            // do the file copy            
				fcin.transferTo( 0, fcin.size (), fcout);  
	        }
		    finally
    		{	
         	   // Each close sits in its own try so that one failure does not skip the rest. Close
         	   // errors are discarded.
         	   if (null != fcin)
         	   {
             	   try
             	   {
             		   fcin.close();
             	   }
             	   catch (Exception ex){}
         	   }
	            
            	if (null != fcout)
            	{
	                try
	                {
	                	fcout.close();
	                }
	                catch (Exception ex){}
            	}
              
           		if (null != fis)
           		{
	               try
	               {
	            	   fis.close();
	               }
	               catch (Exception ex){}
           		}
	            
           		if (null != fos)
           		{
	                try
	                {
	                	fos.close();
	                }
	                catch (Exception ex){}
           		}    
    		}
		}
	}
    
    /** 
     * Copies the contents of one directory to another directory (possibly recursively).<br>
     * @param source The source.
     * @param dest The destination
     * @param recursive will recurse through the source directory.
     * @throws IOException
     */
    public static final void copyDirectory( File source, File dest, boolean recursive)
	throws IOException
    {
    	// A source that does not exist passes these checks and copies nothing.
    	if( source.isFile() == true )
    		throw new IllegalArgumentException("Aborted because source file is not a directory");
    	
    	if( dest.isFile() == true)
    		throw new IllegalArgumentException("Aborted because dest file is not a directory");
    	
    	List files = getDirectoryContent(source, recursive, null);
    	
    	// source root.
    	int sourceIndex = source.getAbsolutePath().length();
    	
    	String destPath = dest.getAbsolutePath();
    	
    	Iterator i = files.iterator();
    	while(i.hasNext())
    	{
    		File fileFrom = (File) i.next();
    		String path = fileFrom.getAbsolutePath();
    		        		
    		path = destPath + path.substring(sourceIndex);
    		File fileTo = new File(path);
    		
    		ensurePathExists(fileTo);
    		
    		copyFile(fileFrom, fileTo);
    	}
    }
    
	public static final byte[] getBytesFromSmallFile(File source)
	throws IOException
	{
		// The buffer is sized to the current length. If the file shrinks before it is read,
		// readFully throws EOFException; if it grows, only the first len bytes are read.
		int len = (int)source.length();
		
		byte[] data = new byte[len];
		
		return readBytesFromFile(source,data);
	}
	
	/**
	 * Reads exact bytes of a known file. Will throw EOFException if it can't fill
	 * the buffer.
	 */
	public static final byte[] readBytesFromFile(File source, byte[] buffer)
	throws IOException
	{
		DataInputStream dis = null;
		try
		{
			dis = new DataInputStream(new FileInputStream(source));
			dis.readFully(buffer);
		}
		finally
		{
			if(dis != null)
				dis.close();
		}
		
		return buffer;
	}
	
	public static final void validateDirectory(File directory)
	throws IOException
	{
		if(directory.isDirectory())
			return;
		
		if(directory.exists())
			throw new IOException("File Path exists but is NOT a directory: " + directory.getAbsolutePath());
		
		// Creates all missing parents. A path that exists as a regular file is rejected above
		// instead.
		boolean result = directory.mkdirs();
		if(!result)
			throw new IOException("Unable to create Directory Path: " + directory.getAbsolutePath());
	}
	
	public static final File ensurePathExists(File file)
	throws IOException
	{
		// Making the path absolute gives a bare name like "x.txt" the working directory as its
		// parent instead of null.
		File parent = new File(file.getAbsolutePath()).getParentFile();
		validateDirectory(parent);
		
		return parent;
	}
	
	public static final long writeObjectToFile(Serializable obj, File file)
	throws IOException
	{
		return writeObjectToFile(obj,file,false);
	}

	public static final long writeObjectToFile(Serializable obj, File file, boolean gzip)
	throws IOException
	{
		ensurePathExists(file);
		
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try
		{
			fos = new FileOutputStream(file);
			if(gzip)
				oos = new ObjectOutputStream(new GZIPOutputStream(fos));
			else
				oos = new ObjectOutputStream(fos);
			
			oos.writeObject(obj);
			oos.flush();
		}
		finally
		{
			// Closing the object stream first also finishes the GZIP trailer. The returned length
			// is the on-disk size, compressed when gzip is true.
			if(null != oos)
				oos.close();
			if(null != fos)
				fos.close();
		}		
		
		return file.length();
	}
	
	public static final void writeDataToFile(byte[] data, File file)
	throws IOException
	{
		ensurePathExists(file);
		
		int size = data.length;
		
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(file);
			fos.write(data, 0, size);
		}
		finally
		{
			if(null != fos)
				fos.close();
		}		
	}
	
	public static final void dumpMatrixToCSV(double[][] data, File file)
	throws IOException
	{
		PrintWriter writer = null;
		try
		{
			writer = new PrintWriter(new FileOutputStream(file));
			
			for(int i=0; i<data.length; i++)
			{
				StringBuilder buf = new StringBuilder();
				double[] row = data[i];
				for(int j=0; j<row.length; j++)
				{
					// Values use Double's string form, such as 1.0, NaN or 1.0E10. Rows may differ
					// in length, and an empty row writes a blank line.
					buf.append(data[i][j]);
					if( (j+1) < row.length)
						buf.append(',');
				}

				writer.println(buf.toString());
			}
		}
		finally
		{
			if(writer!=null)
			{
				try{ writer.close(); }catch(Exception ex){}
			}
		}
	}
	
	public static final Serializable readObjectFromFile(File file)
	throws IOException, ClassNotFoundException
	{
		return readObjectFromFile(file,false);
	}
	
	public static final Serializable readObjectFromFile(File file, boolean objectWasGZipped)
	throws IOException, ClassNotFoundException
	{
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		
		Serializable result = null;
		try
		{		
			fis = new FileInputStream(file);
			// The flag must match how the file was written, otherwise the stream header check
			// throws an IOException.
			if(objectWasGZipped)
				ois = new ObjectInputStream(new GZIPInputStream(fis));
			else
				ois = new ObjectInputStream(fis);
			
			result = (Serializable)ois.readObject();
		}
		finally
		{
			if(null != ois)
				ois.close();
			
			if(null != fis)
				fis.close();
		}
		
		return result;
	}
	
	/**
	 * Synchronized on FileLibrary.class, so stores and loads made through these methods in one JVM
	 * do not interleave.
	 */
	public final static synchronized void storeProperties(Properties props, File file, String header)
	throws IOException
	{
		ensurePathExists(file);
		
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(file);
			props.store(fos, header);
		}
		finally
		{
			if(null != fos)
				fos.close();
		}
	}
	
	public final static synchronized void loadProperties(Properties props, File file)
	throws RuntimeException
	{
		// A missing file leaves props unchanged. Read errors become RuntimeException, and close
		// errors are only logged.
		if(!file.isFile())
			return;
		
		try
		{
			FileInputStream fis = new FileInputStream(file);
			try
			{
				props.load(fis);
			}
			finally
			{
				// Avert finally() exception.
				try
				{
					if(fis != null)
					{
						fis.close();
					}
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
					
					logger.warn("Failed to close fis", ioe);
				}
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException("Error loading property file: " + file.getAbsolutePath(), e);
		}
	}
	
	public final static String getPropertyFromPropertyFile(File propFile, String key, String def)
	{
		Properties props = new Properties();
		try
		{
			loadProperties(props, propFile);
		}
		catch (Exception e)
		{
			// Will be returning default.
		}
		
		// Any load failure falls back to def.
		return props.getProperty(key, def);
	}
		
	public static final void gzipFile(File sourceFile, File gzipFile)
	throws IOException
	{
		ensurePathExists(gzipFile);
		
		// The source is opened before the destination, so a missing source throws before gzipFile
		// is created or truncated.
		FileInputStream fis = new FileInputStream(sourceFile);
		FileOutputStream fos = null;
		GZIPOutputStream gzos = null;
		try
		{
			fos = new FileOutputStream(gzipFile);
			gzos = new GZIPOutputStream(fos,4096);
		}
		catch(IOException ex)
		{
			fis.close();
			if(null != fos)
				fos.close();
			throw ex;
		}
		
		ObjectLibrary.pipeStreams(fis, gzos, 4096, true);
	}
	
	public static final void gunzipFile(File sourceGZipFile, File outFile)
	throws IOException
	{
		ensurePathExists(outFile);
		
		FileInputStream fis = new FileInputStream(sourceGZipFile);
		GZIPInputStream gzis = null;
		FileOutputStream fos = null;
		try
		{
			// The GZIP header is read here, so a source that is not gzip throws before outFile is
			// opened.
			gzis = new GZIPInputStream(fis,4096);
			fos = new FileOutputStream(outFile);
		}
		catch(IOException ex)
		{
			fis.close();
			throw ex;
		}
		
		ObjectLibrary.pipeStreams(gzis, fos, 4096, true);
	}
	
	public static class ZipUtil
	{
		/**
		 * Only static methods; never instantiated.
		 */
		private ZipUtil()
		{
			
		}
		
		private static File resolveEntryFile(File root, String archiveFilePath)
		throws IOException
		{
			File dest = new File(root, archiveFilePath);
			String basePath = (null == root ? new File("") : root).getCanonicalPath();
			if(!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			// The base path ends with a separator so that a sibling such as "/data/out2" does not
			// pass as inside "/data/out". Canonical paths resolve ".." and links first, so with
			// root "/data/out" the entry "../x" becomes "/data/x" and is rejected. A null root
			// checks against the current working directory.
			if(!dest.getCanonicalPath().startsWith(basePath))
				throw new ZipException("Archive entry is outside of the target directory: " + archiveFilePath);
			return dest;
		}
		
		public static final void zipDirectory(File archiveFile, File dirToZip, boolean recursive)
		throws IOException
		{
			zipDirectory(archiveFile, dirToZip, recursive, null);
		}
		
		public static final void zipDirectory(File archiveFile, File dirToZip, boolean recursive, FilenameFilter filter)
		throws IOException
		{
			if(!dirToZip.isDirectory())
				throw new ZipException("Specified directory is not a directory: " + dirToZip.getAbsolutePath());
			
			List list = getDirectoryContent(dirToZip, recursive, filter);
			
			// An empty listing throws before the Zipper is created, so no empty archive is
			// produced.
			if(list.isEmpty())
				throw new ZipException("No files found in Directory: " + dirToZip.getAbsolutePath());
				
			Zipper zip = null;
			try
			{								
				zip = new Zipper(archiveFile);

				String rootPath = dirToZip.getAbsolutePath();
				int rootPathLen = rootPath.length();
				
				Iterator iter = list.iterator();
				while (iter.hasNext())
				{
					File file = (File) iter.next();
					
					OutputStream out = null;
					FileInputStream fis = null;
					
					String path = file.getAbsolutePath();
					path = path.substring(rootPathLen + 1);
					
					// Zip files are always delimited with '/'.
					path = path.replace(File.separatorChar, '/');
															
					out = zip.outputStreamFor(path);
					if(null == out)
						throw new ZipException("Unable to get output stream for: " + path);
					
					fis = new FileInputStream(file);
					ObjectLibrary.pipeStreams(fis, out, 4096, true);
					
					out = null;
					fis = null;					
				}
				
				// Closing inside the try and then clearing zip means the finally close runs only
				// on the error path. Exceptions from it are swallowed so the original exception
				// propagates.
				zip.close();
				zip = null;
			}
			finally
			{	
				try
				{
					if(null != zip)
						zip.close();
				}
				catch(Exception ex){}
			}
		}
		
		public static final void addDirectoryToArchive(File archiveFile, File dirToZip, boolean recursive)
		throws IOException
		{
			addDirectoryToArchive(archiveFile, dirToZip, recursive, null);
		}
		
		public static final void addDirectoryToArchive(File archiveFile, File dirToZip, boolean recursive, FilenameFilter filter)
		throws IOException
		{
			if(!dirToZip.isDirectory())
				throw new ZipException("Specified directory is not a directory: " + dirToZip.getAbsolutePath());
			
			List list = getDirectoryContent(dirToZip, recursive, filter);
			addFilesToArchive(archiveFile,(File[])list.toArray(new File[0]));
		}
		
		public static final void addFilesToArchive(File archiveFile, File[] filesToZip)
		throws IOException
		{
			int num = filesToZip.length;
			Zipper zip = null;
			try
			{	
				// We have to pass the relative file path to the zipper
				// Otherwise the entire path to the file will be added to the zip file.
				String rootPath = archiveFile.getAbsoluteFile().getParentFile().getAbsolutePath();
				
				boolean allCheck = true;
				
				// Ensure all files exist
				//  and determine if we can lop off the standard base path
				for(int i=0; i<num; i++)
				{
					File file = filesToZip[i];
					if(null==file || !file.isFile())
						throw new ZipException("File does not exist: " + file.getAbsolutePath());
					if(!file.getAbsolutePath().startsWith(rootPath + File.separator))
					{						
						// can't use the base path, try to fix it for each file
						allCheck = false;
						break;
					}
				}
				
				String[] filePaths = new String[num];
				
				for(int i=0; i<num; i++)
				{
					File file = filesToZip[i];
					String path = file.getAbsolutePath();
					if(allCheck)
						path = path.substring(rootPath.length() + 1);
					else
					{
						// We will try to lop the root folder off
						int split = path.indexOf(File.separator);
						if(split != -1)
						{
							path = path.substring(split + 1);
						}
					}

					path = path.replace(File.separatorChar, '/');
					filePaths[i] = path;
				}
								
				zip = new Zipper(archiveFile);

				OutputStream out = null;
				FileInputStream fis = null;
				
				for(int i=0; i<num; i++)
				{
					String archiveFilePath = filePaths[i];										
					
					out = zip.outputStreamFor(archiveFilePath);
					if(null == out)
						throw new ZipException("Unable to get output stream for: " + archiveFilePath);
					
					fis = new FileInputStream(filesToZip[i]);
					ObjectLibrary.pipeStreams(fis, out, 4096, true);
					
					out = null;
					fis = null;					
				}
				
				zip.close();
				zip = null;
			}
			finally
			{	
				try
				{
					if(null != zip)
						zip.close();
				}
				catch(Exception ex){}
			}			
		}
		
		public static final void addFileToArchive(File archiveFile, String archiveFilePath, File fileToZip)
		throws IOException
		{			
			Zipper zip = null;
			OutputStream out = null;
			FileInputStream fis = null;
			try
			{	
				zip = new Zipper(archiveFile);
			
				out = zip.outputStreamFor(archiveFilePath);
				if(null == out)
					throw new ZipException("Unable to get output stream for: " + archiveFilePath);
				
				fis = new FileInputStream(fileToZip);
				ObjectLibrary.pipeStreams(fis, out, 4096, true);
				
				zip.close();
				zip = null;
			}
			finally
			{	
				try
				{
					if(null != zip)
						zip.close();
				}
				catch(Exception ex){}
			}
		}		
		
		public static final boolean removeFileInArchive(File archiveFile, String archiveFilePath)
		throws IOException, InterruptedException
		{
			return removeFilesInArchive(archiveFile, new String[]{ archiveFilePath });
		}
		
		public static final boolean removeFilesInArchive(File archiveFile, String[] archiveFilePaths)
		throws IOException, InterruptedException
		{
			Zipper zip = null;
			boolean allSuccessful = true;
			if(!archiveFile.isFile())
			{
				throw new ZipException("Archive file does not exist: " + archiveFile.getAbsolutePath());
			}
			
			try
			{
				zip = new Zipper(archiveFile);
				// Every path is attempted even after one fails. The result is false if any was not
				// removed.
				for (int i = 0; i < archiveFilePaths.length; i++)
				{
					if(!zip.removeFile(archiveFilePaths[i]))
					{
						allSuccessful = false;
					}
				}

				zip.close();
				zip = null;

				return allSuccessful;
			}
			catch(IOException ioe)
			{
				try
				{
					// On an I/O failure the pending removals are reverted before the exception is
					// rethrown.
					if(null != zip)
						zip.revert();
				}
				catch(Exception ex){}
				
				throw ioe;
			}
		}
				
		public static final byte[] extractFileBytesFromArchive(File archiveFile, String archiveFilePath)
		throws ZipException, IOException
		{
			InputStream in = null;
			Zipper zip = null;
			
			if(!archiveFile.isFile())
			{
				throw new ZipException("Archive file does not exist: " + archiveFile.getAbsolutePath());
			}
			
			try
			{
				zip = new Zipper(archiveFile);
				
				in = zip.inputStreamFor(archiveFilePath);
				if(null == in)
					throw new ZipException("Unable to get input stream for: " + archiveFilePath);
				
				// The whole entry is held in memory.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
				ObjectLibrary.pipeStreams(in, baos, 4096, true);
				
				zip.close();
				zip = null;
				
				return baos.toByteArray();
			}
			finally
			{
				try
				{
					if(null != zip)
						zip.close();
				}
				catch(Exception ex){}
			}
		}
			
	    /**
	     * Extracts the given archiveFilePath from the specified Archive File into PathSpec archiveFilePath into the 
	     * Archive's root directory
	     * @param archiveFile
	     * @param archiveFilePath
	     * @throws ZipException
	     * @throws IOException
	     */
		public static final void extractFileFromArchive(File archiveFile, String archiveFilePath)
		throws ZipException, IOException
		{
			extractFileFromArchiveToFile(archiveFile, archiveFilePath, null);
		}
		
		/**
		 * Extracts the given archiveFilePath from the specified Archive File into the given Destination File
		 * @param archiveFile
		 * @param archiveFilePath
		 * @param destinationFile if null, will use path information taken from the archiveFilePath spec
		 * @throws ZipException
		 * @throws IOException
		 */
		public static final void extractFileFromArchiveToFile(File archiveFile, String archiveFilePath, File destinationFile)
		throws ZipException, IOException
		{
			InputStream in = null;
			FileOutputStream fos = null;
			Zipper zip = null;
			
			if(!archiveFile.isFile())
			{
				throw new ZipException("Archive file does not exist: " + archiveFile.getAbsolutePath());
			}
			
			try
			{
				zip = new Zipper(archiveFile);
				
				in = zip.inputStreamFor(archiveFilePath);
				if(null == in)
					throw new ZipException("Unable to get input stream for: " + archiveFilePath);
				
				if(null==destinationFile)
				{
					//if no destination path given, get from archiveFilePath.
				    //archive file paths will contain no root path, despite 
				    //what they might look like.  Therefore we can use the archive
				    //file's root path as a substitute if we are not given a
				    //destination path.
					File root = archiveFile.getParentFile();
					// Only a derived destination is checked for containment. An explicit
					// destinationFile is written as given.
					destinationFile = resolveEntryFile(root, archiveFilePath);
				}
				ensurePathExists(destinationFile);
				fos = new FileOutputStream(destinationFile);
				ObjectLibrary.pipeStreams(in, fos, 4096, true);
				
				zip.close();
				zip = null;
			}
			finally
			{
				try
				{
					if(null != zip)
						zip.close();
				}
				catch(Exception ex){}
			}
		}
		
	    /**
	     * Extracts all files contained by the Archive into the Archive's root directory
	     * @param archiveFile
	     * @throws ZipException
	     * @throws IOException
	     */
		public static final void extractAllFilesFromArchive(File archiveFile)
		throws ZipException, IOException
		{
			extractFilesFromArchive(archiveFile, null, null);
		}
		
		/**
		 * Extracts all files contained by the Archive into the specified File root directory
		 * If the root directory is not specified, the same root directory as the archive will be used
		 * @param archiveFile
		 * @param rootDir optional. If not specified (or null), then the archive's root will be used
		 * @throws ZipException
		 * @throws IOException
		 */
		public static final void extractAllFilesFromArchive(File archiveFile, File rootDir)
		throws ZipException, IOException
		{
			extractFilesFromArchive(archiveFile, null, rootDir);
		}
		
	    /**
	     * @param archiveFile The Archive from which to extract files
	     * @param archiveFilePaths only these files. To extract all files, see {@link #extractAllFilesFromArchive(File)}
	     * @throws ZipException
	     * @throws IOException
	     */
		public static final void extractFilesFromArchive(File archiveFile, String[] archiveFilePaths)
		throws ZipException, IOException
		{
			extractFilesFromArchive(archiveFile, archiveFilePaths, null);
		}

		/**
		 * @param archiveFile The Archive from which to extract files
		 * @param archiveFilePaths only these files. To extract all files, see {@link #extractAllFilesFromArchive(File, File)}
		 * @param rootDir the root directory for the new files
		 * @throws ZipException
		 * @throws IOException
		 */
		public static final void extractFilesFromArchive(File archiveFile, String[] archiveFilePaths, File rootDir)
		throws ZipException, IOException
		{
			Zipper zip = null;
			
			if(!archiveFile.isFile())
			{
				throw new ZipException("Archive file does not exist: " + archiveFile.getAbsolutePath());
			}
			
			try
			{
				zip = new Zipper(archiveFile);
				
				List filesRequested = null;
				
				if(null != archiveFilePaths)	// user wants select files
				{
					// Ensure all files requested are in the archive
					List fileInArchive = Arrays.asList(zip.getCurrentEntries());
					filesRequested = Arrays.asList(archiveFilePaths);
					
					// Names must match archive entries exactly. Nothing is written unless every
					// requested name is present.
					if( ! ( fileInArchive.containsAll(filesRequested) ) )
					{
						throw new ZipException("The archive " + archiveFile.getAbsolutePath() + " does not contain all the requested files.");
					}
				}
				else	// this is an archive extract of ALL files.
				{
					filesRequested = Arrays.asList(zip.getCurrentEntries());
				}	

				
				InputStream in = null;
				FileOutputStream fos = null;
				File dest = null;
				File root = null;

				if(null==rootDir)
				{
					//if no destination path given, get from archiveFilePath.
				    //archive file paths will contain no root path, despite 
				    //what they might look like.  Therefore we can use the archive
				    //file's root path as a substitute if we are not given a
				    //destination path.
					root = archiveFile.getParentFile();
				}
				else
				{
					root = rootDir;
				}				

				
				Iterator iter = filesRequested.iterator();
				while (iter.hasNext())
				{
					String archiveFilePath = (String) iter.next();
					
					in = zip.inputStreamFor(archiveFilePath);
					if(null == in)
						throw new ZipException("Unable to get input stream for: " + archiveFilePath);
					
					// Every entry passes the containment check. An entry resolving outside root
					// aborts the loop, and files already extracted stay on disk.
					dest = resolveEntryFile(root, archiveFilePath);
					ensurePathExists(dest);
					fos = new FileOutputStream(dest);
					
					ObjectLibrary.pipeStreams(in, fos, 4096, true);
					
					in = null;
					fos = null;
				}
					
				zip.close();
				zip = null;
			}
			finally
			{
				try
				{
					if(null != zip)
						zip.close();
				}
				catch(Exception ex){}
			}
		}
	}
	
	private static final char ILLEGAL_ENCODE_CHAR = '%';
	/**
	 * Zero-pads the decimal char code to three digits: ':' (58) gives "%058" and '|' (124) gives
	 * "%124". Every char in INVALID_FILE_CHARS, and '%' (37), is below 1000, so each code is
	 * exactly four characters long, which decodeIllegalCharacters relies on.
	 */
	public static String encodeChar(char b)
	{
		String pad = Integer.toString((int)b);
		
		if(b < 10)
		{			
			return ILLEGAL_ENCODE_CHAR + "00" + pad;
		}
		
		if(b < 100)
		{
			return ILLEGAL_ENCODE_CHAR + "0" + pad;
		}
		
		
		return ILLEGAL_ENCODE_CHAR + pad;
	}

	public static String replaceIllegalCharacters(String original, char replacement)
	{
		int length = original.length();
		// The output is always the same length as the input, one char for each char.
		StringBuilder replaced = new StringBuilder(length);
		
		for(int i=0; i < length; i++)
		{
			char subject = original.charAt(i);
			
			for(int j = 0; j < INVALID_FILE_CHARS.length; j++)
			{
				if(subject == INVALID_FILE_CHARS[j])
				{
					subject = replacement;
					break;
				}
			} 
			
			replaced.append(subject);
		}
		
		return replaced.toString();
	}
	
	public static String encodeIllegalCharacters(String original)
	{
		StringBuilder encoded = new StringBuilder();
		int originalLength = original.length();
		for(int i = 0; i < originalLength; i++)
		{
			boolean replaced = false;
			
			char subject = original.charAt(i);
			
			// Careful, we're using ILLEGAL_ENCODE_CHAR as the flag
			//  so we must encode it specially if it is present.
			if(subject != ILLEGAL_ENCODE_CHAR)
			{			
				for(int j = 0; j < INVALID_FILE_CHARS.length; j++)
				{
					if(subject == INVALID_FILE_CHARS[j])
					{
						encoded.append(encodeChar(INVALID_FILE_CHARS[j]));
						replaced = true;
						break;
					}
				}
			
				if(!replaced)
				{
					encoded.append(subject);
				}
			}
			else
			{
				// '%' becomes "%037", so "a:b%" encodes to "a%058b%037" and decodes back
				// unchanged.
				encoded.append(encodeChar(subject));
				replaced = true;
			}				
		}
		
		return encoded.toString();						
	}
	
	public static String decodeIllegalCharacters(String encoded)
	{
		StringBuilder decoded = new StringBuilder();		
		int encodedLength = encoded.length();
		
		for(int i = 0; i < encodedLength; i++)
		{
			char subject = encoded.charAt(i);
			if(subject == ILLEGAL_ENCODE_CHAR)
			{
				// Expects '%' followed by exactly three decimal digits, as encodeChar writes them:
				// "%058" decodes to ':'. Adding 3 here plus the loop's increment skips all four
				// characters. A shorter or non-numeric sequence throws.
				decoded.append((char)(Integer.parseInt(encoded.substring(i + 1, (i + 4)))));
				i = i + 3; 
			}
			else
			{
				decoded.append(subject);
			}
		}			
		
		return decoded.toString();		
	}
	
	public static boolean isFileZipped(File file)
	throws IOException
	{
		FileInputStream is = new FileInputStream(file);
		byte[] testcase = new byte[4];
		try
		{
			is.read(testcase);
		}
		finally
		{
			is.close();
		}		
		
		// Compares the first four bytes with the ZIP local-file-header signature. A file shorter
		// than four bytes leaves zeros in the buffer and yields false.
		return new String(testcase).equals("PK\003\004");		
	}

	/**
	 * @param file
	 * @return List of object instances, empty if file does not exist.
	 * @throws IOException 
	 */
	public static List instantiateObjects(File file, Class[] includes)
	throws IOException
	{
		if(file==null)
			throw new IllegalArgumentException("File must not be null");
		
		if(file.exists()==false)
		{
			//the file is allowed to not exist
			logger.warn("File " + file.getAbsolutePath() + " not found");
			return new ArrayList();
		}
		
		List listDesigs = new ArrayList();
		
		String line;
		Class classToInstantiate;
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try
		{
		while((line = reader.readLine())!=null)
		{
			line = line.trim();
			// One fully qualified class name per line; blank lines and lines starting with '#' are
			// skipped.
			if(line.equals("") || line.startsWith("#")) // comments
				continue;
			
			try
			{
				// Get class
				classToInstantiate = Class.forName(line);
	
				boolean allowClass = false;
				if(includes != null)
				{
					// Check filter.
					for(int i=0; i<includes.length; i++)
					{
						// With includes given, the class must be assignable to at least one listed
						// type. A null includes admits every class.
						if(includes[i].isAssignableFrom(classToInstantiate))
						{
							allowClass = true;
							break;
						}
					}
				}
				else
				{
					allowClass = true;
				}
			
				if(allowClass)
				{
					// Instantiate Class
					logger.info("Instantiated: " + classToInstantiate.getName());
					
					// Needs an accessible no-argument constructor. Any failure on a line is
					// logged, and that line is skipped.
					listDesigs.add(classToInstantiate.newInstance());				
				}
				else
				{
					logger.info("Did not instantiate Class not included: " + classToInstantiate.getName());
				}
			}			
			catch(Exception e)
			{
				logger.error("Invalid classname: " + line, e);
			}
		}
		}
		finally
		{
			reader.close();
		}
		
		return listDesigs;		
	}
	
	public static String[] readLinesFromFile(File file, char remark)
	throws IOException
	{
		ArrayList lines = new ArrayList();
		
		if(file.exists())
		{
			BufferedReader reader = null;
			try
			{
				reader = new BufferedReader(new FileReader(file));
				String line;				
				while((line = reader.readLine())!=null)
				{
					line = line.trim();
					// The remark char is tested after trimming, so indented remark lines are
					// dropped too. A missing file yields an empty array.
					if(line.length()>0 && line.charAt(0)!=remark)
					{
						lines.add(line);
					}
				}	
				
			}
			finally
			{
				if(reader!=null)
				{
					try{ reader.close(); }catch(Exception ex){ex.printStackTrace();logger.warn("Failed to close reader",ex); }
				}
			}
		}
		else
		{
			//the file is allowed to not exist
			logger.info("File not found: " + file.getAbsolutePath());
		}
		

        return (String [])lines.toArray(new String[lines.size()]);
	}

	
	public static void writeLinesToFile(String[] lines, File file)
	throws IOException
	{	
		writeLinesToFile(lines,file,false);
	}

	
	public static void writeLinesToFile(String[] lines, File file, boolean append)
	throws IOException
	{		
		BufferedWriter writer = null;
		try
		{
			// With append false the file is truncated. newLine writes the platform line separator.
			writer = new BufferedWriter(new FileWriter(file,append));
			for(int i=0; i<lines.length; i++)
			{
				writer.write(lines[i]);
				writer.newLine();				
			}
			
		}
		finally
		{
			if(writer!=null)
			{
				try{ writer.close(); }catch(Exception ex){ex.printStackTrace();logger.warn("Failed to close writer",ex); }
			}
		}
	}
	
	public static void concatFiles(File dest, File[] srcFiles, boolean deleteSrcAsWeGo)
	throws IOException
	{
		// dest is truncated. Sources are appended in array order, each up to its length at the
		// time it is copied.
		FileChannel out = new FileOutputStream(dest).getChannel();
		try
		{
			int num = srcFiles.length;
			for(int i=0; i<num; i++)
			{
				File file = srcFiles[i];
				FileChannel in = new FileInputStream(file).getChannel();
				try
				{
					long pos = 0;
					long size = file.length();
					long count;
					while(pos < size && (count = in.transferTo(pos, size - pos, out)) > 0)
						pos += count;
				}
				finally
				{
					in.close();
				}
				
				//are we deleting as we go?
				if(deleteSrcAsWeGo)
					deleteOrThrow(file);
			}
		}
		finally
		{
			out.close();
		}
	}

}
