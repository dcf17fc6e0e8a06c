package com.evrenix.common;

import com.calsatro.common.util.Zipper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.file.Files;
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

import org.apache.log4j.Logger;

public final class FileCommon {
	
	private static final Logger lg = Logger.getLogger(FileCommon.class);
	
	public static final char[] INVALID_FILE_CHARS = {'\\','/', ':', '*', '?', '"', '<', '>', '|'};
	private static final char ILLEGAL_ENCODE_CHAR = '%';
	private static final String UTF_8 = "UTF-8";
	
	public static String localizeFilePath(String path) {
		return path.replace('/', File.separatorChar);
	}
	
	public static String standardizeFilePath(String path) {
		return path.replace(File.separatorChar, '/');
	}
	
	public static final char hasIllegalFileCharacter(String text) {
		for (int i=0;i<FileCommon.INVALID_FILE_CHARS.length;i++) {
			if (text.indexOf(FileCommon.INVALID_FILE_CHARS[i])>=0) {
				return FileCommon.INVALID_FILE_CHARS[i];
			}
		}
		return ((char)0);
	}
	
	public static final void validateFileName(String filename) throws Exception {
		char possibleIllegalChar = FileCommon.hasIllegalFileCharacter(filename);
		if (possibleIllegalChar>((char)0)) {
			throw new Exception("Filename [ "+filename+"] must not contain the "+possibleIllegalChar+"character");
		}
	}
	
	
    public final static String getExtension(File f) {
        return getExtension(f.getName());
    }
    public final static String getExtension(String s) {
        String ext = null;
        int i = s.lastIndexOf('.');

        if (i>0 &&  i < s.length() - 1) {
            ext = s.substring(i+1).toLowerCase();
        }
        return ext;
    }
    public final static File ensureExtension(File f, String extension) {
    	String name = f.getName().toLowerCase();
    	if (!name.endsWith(extension.toLowerCase())) {
    		return new File(f.getParentFile(), f.getName()+extension);
    	} else {
    		return f;
    	}
    }
    
    public static String snipExtension(String filename){
        int index = filename.lastIndexOf('.');
        if(index>0){
        	return  filename.substring(0,index);
        }

        return filename;

    }
    
    
    public final static String md5File(File file) throws IOException {
    	try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return FileCommon.digestFile(file, md5);
		} catch (NoSuchAlgorithmException nsae) {
			throw new RuntimeException("Unable to compute MD5!",nsae);
		}
    }
    
    public final static String sha256File(File file) throws IOException {
    	try {
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			return FileCommon.digestFile(file, sha256);
		} catch (NoSuchAlgorithmException nsae) {
			throw new RuntimeException("Unable to compute SHA-256",nsae);
		}
    }
    
    private final static String digestFile(File file, MessageDigest digest) throws IOException {
    	

		final FileInputStream fis = new FileInputStream(file);
		String md5 = null;
		try {
			md5 = ObjectCommon.digestStream(fis,digest,null); 
		} finally {
			if (fis!=null) {
				fis.close();
			}
		}
		return md5;
    }
    
    public final static void renameOrThrow(File src, File dest) throws IOException {
    	if (!src.isFile()) {
    		throw new IOException("Source file does not exist. Cannot rename "+src.getAbsolutePath()+" to "+dest.getAbsolutePath());
    	}
    	if (dest.isDirectory()) {
    		throw new IOException("Destination file is a directory. Cannot rename "+src.getAbsolutePath()+" to "+dest.getAbsolutePath());
    	}
    	if (dest.isFile()) {
    		try {
    			FileCommon.deleteOrThrow(dest);
	    	} catch (IOException ioe) {
	    		/* FALL THROUGH - The copy will overwrite anyway */
	    	}
    	}
    	ensurePathExists(dest);
    	if (!dest.isFile()) { // dest is gone, so a plain rename can be tried
    		if (!src.renameTo(dest)) { // fall back to copy if the OS rename fails
    			FileCommon.copyFile(src, dest);
    		}
    	} else {
    		FileCommon.copyFile(src, dest);
    	}
    	if (!dest.isFile()) {
    		throw new IOException("Unable to rename "+src.getAbsolutePath()+" to "+dest.getAbsolutePath());
    	}
    	if (src.isFile()) {
    		FileCommon.deleteOrThrow(src);
    	}
    }
    
    public final static void deleteOrThrow(File fileToDelete)  throws IOException {
    	if (!fileToDelete.exists()) {
    		return;
    	}
    	if (fileToDelete.isDirectory()) {
    		throw new IOException("Deleting directories is not supported by this method! dir: "+fileToDelete.getAbsolutePath());
    	}
    	int delCount = 0;
    	boolean isFile = fileToDelete.isFile();
    	while (isFile) {
    		if (fileToDelete.delete()) {
    			return;
    		}
    		isFile = fileToDelete.isFile();
    		if (isFile) {
    			if (++delCount > 5) {
    				throw new IOException("Unable to delete file: "+fileToDelete.getAbsolutePath());
    			} else {
    				try { Thread.sleep(25); } catch (Exception e) {/*IGNORE*/}
    			}
    		}
    	}
    }
    
    public final static void deleteTreeContentsOrThrow(File dir)  throws IOException {
    	if (!dir.exists()) {
    		return;
    	}
    	if (!dir.isDirectory()) {
    		throw new IOException("Directory to delete contents of is not a directory! dir: "+dir.getAbsolutePath());
    	}
    	int failCount = 0;
    	while (failCount<5) {
    		if (deleteTreeContents(dir)) {
    			return;
    		}
    		failCount++;
    		try { Thread.sleep(25); } catch (Exception e) {/*IGNORE*/}
    	}
    	throw new IOException("Unable to delete directory contents: "+dir.getAbsolutePath());
    }
    
    public final static void deleteEntireTreeOrThrow(File dir)  throws IOException {
    	if (!dir.exists()) {
    		return;
    	}
    	if (!dir.isDirectory()) {
    		throw new IOException("Directory to delete is not a directory! dir: "+dir.getAbsolutePath());
    	}
    	int failCount = 0;
    	while (failCount<5) {
    		if (deleteEntireTree(dir)) {
    			return;
    		}
    		failCount++;
    		try { Thread.sleep(25); } catch (Exception e) {/*IGNORE*/}
    	}
    	throw new IOException("Unable to delete directory: "+dir.getAbsolutePath());
    }
    
    
    
    public final static boolean deleteTreeContents(File dir) {
    	return deleteTree(dir, dir);
    }
    
    public final static boolean deleteEntireTree(File dir) {
    	return deleteTree(dir, null);
    }
    
    private final static boolean deleteTree(File theFile, File root) {
    	boolean fSuccess=true;
    	
    	if (theFile.isDirectory()) {
    		String[] szFiles = theFile.list();
    		// loop through all entries in the directory
    		for (int ii=0; ii<szFiles.length; ii++) {
    			fSuccess = deleteTree(new File(theFile, szFiles[ii]),root) && fSuccess;
    		}
    	}
    	// attempt to delete the file, unless it is the root to keep
    	if ((root==null) || ((root!=null) && (!theFile.equals(root)))) {
    		fSuccess = theFile.delete() && fSuccess;
    	}
    	
    	return fSuccess;
    	}
    
    public final static List<File> getDirectorySubdirectories(File dir) {
    	return getDirectorySubdirectories(dir,false);
    }
    
    public final static List<File> getDirectorySubdirectories(File dir, boolean recurse) {
    	if (!dir.isDirectory()) {
    		return new ArrayList<File>(); 
    	}
    	ArrayList<File> results = new ArrayList<File>();
    	
    	File[] content = dir.listFiles();
    	if (null == content) {
    		throw new UnsupportedOperationException("Unable to listFiles for directory "+dir.getAbsolutePath()+".  Please verify permissions are set correctly and try again.");
    	}
    	for (int i=0;i<content.length;i++) {
    		File aFile = content[i];
    		if (aFile.isDirectory()) {
    			results.add(aFile);
    			if (recurse) {
    				results.addAll(getDirectorySubdirectories(aFile, true));
    			}
    		}
    	}
    	return results;
    }
    
    public final static List<File> getDirectoryContent(File dir, boolean recursive, FilenameFilter filter) {
    	
    	ArrayList<File> list = new ArrayList<File>(); 
    	
    	if (dir.isDirectory()) {
    		ArrayList<File> subList = new ArrayList<File>();
    		
    		File[] content;
    	    if (filter==null) {
    	    	File[] allFiles = dir.listFiles();
    	    	if (allFiles!=null && allFiles.length>0) {
    	    		subList.addAll(Arrays.asList(allFiles));
    	    	}
    	    } else {
    	    	// load up all the files that match
    	    	content = dir.listFiles(filter);
    	    	if (content!=null && content.length>0) {
    	    		subList.addAll(Arrays.asList(content));
    	    	}
    	    	
    	    	if (recursive) {
    	    		// we still need to load all the sub-directories for recursing into sub-directories
    	    		content = dir.listFiles();
    	    		for (int i=0;i<content.length;i++) {
    	    			if (content[i].isDirectory() && !subList.contains(content[i])) {
    	    				subList.add(content[i]);
    	    			}
    	    		}
    	    	}
    	    }
    		content=null;
    		
    		for (File file: subList) {
	    		if (file.isDirectory()) {
	    			if (recursive) {
		    			list.addAll(getDirectoryContent(file,recursive, filter));
	    			}
	    		} else {
	    			list.add(file);
	    		}
    		}
    	}

    	return list;
    }

	public final static void copyFile(File source, File dest) throws IOException {
		// check input
		if (!source.isFile()) {
			throw new IllegalArgumentException("Aborted because source file is not a file");
		}
		if (dest.isDirectory()) {
			throw new IllegalArgumentException("Aborted because dest file is a directory");
		}
		FileCommon.ensurePathExists(dest);
		long sourceSize = source.length();
		if (sourceSize > 66060288L)
			{
            FileInputStream fis = new FileInputStream(source);
            FileOutputStream fos;
            try {
            	fos = new FileOutputStream(dest);
            } catch (IOException ioe) {
            	try { fis.close(); } catch (Exception e) {/*IGNORE*/}
            	throw ioe;
            }
            ObjectCommon.pipeStreams(fis, fos, 4096, true);
			}
		else {
			FileInputStream fis = null;
			FileOutputStream fos = null;
			FileChannel fcin = null;
			FileChannel fcout = null;
			try {
				fis = new FileInputStream(source);
				fos = new FileOutputStream(dest);
				fcin = fis.getChannel();
				fcout = fos.getChannel();
				fcin.transferTo(0, fcin.size(), fcout);
			} finally {
				if (fcin!=null) {
					try { fcin.close(); } catch (Exception e) {/*IGNORE*/}
				}
				if (fcout!=null) {
					try { fcout.close(); } catch (Exception e) {/*IGNORE*/}
				}
				if (fis!=null) {
					try { fis.close(); } catch (Exception e) {/*IGNORE*/}
				}
				if (fos!=null) {
					try { fos.close(); } catch (Exception e) {/*IGNORE*/}
				}
			}
        }
	}
	
	public final static void copyDirectory(File source, File dest, boolean recursive) throws IOException {
		// check input
		if (source.isFile()) {
			throw new IllegalArgumentException("Aborted because source file is not a directory");
		}
		if (dest.isFile()) {
			throw new IllegalArgumentException("Aborted because dest file is not a directory");
		}
		
		// obtain list of files to copy
		List<File> files = getDirectoryContent(source,recursive, null);
		int sourceIndex = source.getAbsolutePath().length();
		String path;
		String destPath = dest.getAbsolutePath();
		File fileFrom;
		File fileTo;

		for (Iterator<File> iter=files.iterator();iter.hasNext();) {
			fileFrom = iter.next();
			path = fileFrom.getAbsolutePath();
			path = destPath + path.substring(sourceIndex);
			fileTo = new File(path);

        	ensurePathExists(fileTo);

			FileCommon.copyFile(fileFrom, fileTo);
		}
	}
	
	public final static byte[] getBytesFromSmallFile(File source) throws IOException {
		// get the file and determine the size
		int len = (int) source.length();
		byte[] data = new byte[len];
		return FileCommon.readBytesFromFile(source, data);
	}

	public final static byte[] readBytesFromFile(File source, byte[] buffer) throws IOException {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new FileInputStream(source));
			dis.readFully(buffer);
		} finally {
			if (dis!=null) {
				dis.close();
			}
		}
		return buffer;
	}
	
	public final static void validateDirectory(File directory) throws IOException {
		if (directory.isDirectory()) {
			return;
		}
		if (directory.exists()) {
        	throw new IOException("File Path exists but is NOT a directory: "+directory.getAbsolutePath());
    	} else {
    		if (!directory.mkdirs()) {
				throw new IOException("Unable to create Directory Path: "+directory.getAbsolutePath());
			}
    	}
	}
	
	public final static File ensurePathExists(File file) throws IOException {
		File parent = new File(file.getAbsolutePath()).getParentFile();
		validateDirectory(parent);
		return parent;
    }
	
	public final static File ensureFolderExists(File folder) throws IOException {
		return ensurePathExists(new File(folder,"touch"));
    }
	
	public final static long writeObjectToFile(Serializable obj, File file)  throws IOException {
		return writeObjectToFile(obj, file, false);
	}
	
	public final static long writeObjectToFile(Serializable obj, File file, boolean gzip)  throws IOException {
		
		ensurePathExists(file);
		
		FileOutputStream fos = null;
	    ObjectOutputStream oos = null;
	    try {
	    	fos = new FileOutputStream(file);
	    	if (gzip) {
	    		oos = new ObjectOutputStream(new GZIPOutputStream(fos));
	    	} else {
	    		oos = new ObjectOutputStream(fos);
	    	}
		    oos.writeObject(obj);
		    oos.flush();
	    } finally {
	    	if (oos!=null) {
				oos.close();
			}
			if (fos!=null) {
				fos.close();
			}
	    }
	    return file.length();
	}
	
	public final static void writeDataToFile(byte[] data, File file)  throws IOException {
		ensurePathExists(file);
		
		int size = data.length;
		
		FileOutputStream fos = null;
	    try {
	    	fos = new FileOutputStream(file);
	    	fos.write(data,0, size);
	    } finally {
	    	if (fos!=null) {
				fos.close();
			}
	    }
	}
	
	public final static void dumpMatrixToCSV(double[][] data, File file)  throws IOException {
		
		PrintWriter	writer = null;
		try {
			writer = new PrintWriter(new FileOutputStream(file));
			double[] row;
			StringBuilder buf;
			for (int i=0; i<data.length; i++) {
				buf = new StringBuilder();
				row = data[i];
				for (int j=0; j<row.length; j++) {
					buf.append(data[i][j]);
					if ((j+1) < row.length) {
						buf.append(',');
					}
				}
				writer.println(buf.toString());
			}
		} finally {
	    	if (null!=writer) {
	    		try { writer.close(); } catch (Exception e) {/*IGNORE*/}
	    	}
	    }
	}
	
	public final static Serializable readObjectFromFile(File file)  throws IOException, ClassNotFoundException {
		return readObjectFromFile(file, false);
	}
	

	public final static Serializable readObjectFromFile(File file, boolean objectWasGZipped)  throws IOException, ClassNotFoundException {
		FileInputStream fis = null;
	    ObjectInputStream ois = null;
	    
	    Serializable result = null;
	    try {
	    	fis = new FileInputStream(file);
	    	if (objectWasGZipped) {
	    		ois = new ObjectInputStream(new GZIPInputStream(fis));
	    	} else {
	    		ois = new ObjectInputStream(fis);
	    	}
	    	
	    	result = (Serializable) ois.readObject();
	    } finally {
	    	if (ois!=null) {
				ois.close();
			}
			if (fis!=null) {
				fis.close();
			}
	    }
	    return result;
	}
	
	public final static synchronized void storeProperties(Properties props, File file, String header) throws IOException {
		ensurePathExists(file);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			props.store(fos, header);
		} finally {
			if (fos!=null) {
				fos.close();
			}
		}
	}
	
	

	public final static synchronized void loadProperties(Properties props, File file) throws RuntimeException {
		if (!file.isFile()) {
			// there is no file to load
			return;
		}
		FileInputStream fis;
		try {
			fis = new FileInputStream(file);
		} catch (IOException ioe) {
			throw new RuntimeException("Error loading property file: "+file.getAbsolutePath(),ioe);
		}
		try {
			props.load(fis);
		} catch (IOException ioe) {
			throw new RuntimeException("Error loading property file: "+file.getAbsolutePath(),ioe);
		} finally {
			try {
				if (fis!=null) {
					fis.close();
				}
			} catch (IOException ioe) {
			ioe.printStackTrace();
			lg.warn("Failed to close fis", ioe);
			}
		}
	}

	public final static String getPropertyFromPropertyFile(File propFile, String key, String def) {
		// ensure that the properties file is found and loaded
		Properties props = new Properties();
		try {
		FileCommon.loadProperties(props, propFile);
		} catch (Exception e) {/*IGNORE*/}
		return props.getProperty(key, def);
	}
	  
	public final static void gzipFile(File sourceFile, File gzipFile) throws IOException
	{
		ensurePathExists(gzipFile);
		
		FileInputStream fis = new FileInputStream(sourceFile);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(gzipFile);
		} catch (IOException ioe) {
			try { fis.close(); } catch (Exception e) {/*IGNORE*/}
			throw ioe;
		}
		GZIPOutputStream gzos = new GZIPOutputStream(fos, 4096);
		
		ObjectCommon.pipeStreams(fis, gzos, 4096, true);
	}
	public final static void gunzipFile(File sourceGZipFile, File outFile) throws IOException
	{
		ensurePathExists(outFile);
		
		FileInputStream fis = new FileInputStream(sourceGZipFile);
		GZIPInputStream gzis;
		try {
			gzis = new GZIPInputStream(fis, 4096);
		} catch (IOException ioe) {
			try { fis.close(); } catch (Exception e) {/*IGNORE*/}
			throw ioe;
		}
		
		FileOutputStream fos = new FileOutputStream(outFile);
		
		ObjectCommon.pipeStreams(gzis, fos, 4096, true);
	}
	
	public interface BufferedReaderProvider {
		BufferedReader provide(File file) throws FileNotFoundException;
	}
	
	public static class ZipUtil {
		private ZipUtil() {}
		
		public final static void zipDirectory(File archiveFile, File dirToZip, boolean recursive) throws IOException {
			zipDirectory(archiveFile, dirToZip, recursive, null);
		}
		public final static void zipDirectory(File archiveFile, File dirToZip, boolean recursive, FilenameFilter filter) throws IOException {
			
			if (!dirToZip.isDirectory()) {
				throw new ZipException("Specified directory is not a directory: "+dirToZip.getAbsolutePath());
			}
			List<File> list = getDirectoryContent(dirToZip, recursive, filter);
			if (list.isEmpty()) {
				throw new ZipException("No files found in Directory: "+dirToZip.getAbsolutePath());
			}
			
			Zipper zip = null;
			try {
				zip = new Zipper(archiveFile);
				String path;
				String rootPath = dirToZip.getAbsolutePath();
				int rootPathLen = rootPath.length();
				OutputStream out;
				FileInputStream fis;
				for (File file: list) {
					out = null;
					fis = null;
					path = file.getAbsolutePath().substring(rootPathLen+1); // get the actual full path and dissect the path relative to the rootpath
					path = path.replace(File.separatorChar, '/'); // ensure path are forward slashes
					
					out = zip.outputStreamFor(path);
					if (out==null) {
						throw new ZipException("Unable to get output stream for: "+path);
					}
					
					fis = new FileInputStream(file);
					ObjectCommon.pipeStreams(fis, out, 4096, true);
					
					out = null;
					fis = null;
				}
				zip.close();
				zip = null;
			} finally {
				try {
					if (zip!=null) {
						zip.close();
					}
				} catch (Exception e) {
					/* NO OP*/
				}
			}
		}
		
		
		public final static void addDirectoryToArchive(File archiveFile, File dirToZip, boolean recursive) throws IOException {
			addDirectoryToArchive(archiveFile, dirToZip, recursive, null);
		}
		
		public final static void addDirectoryToArchive(File archiveFile, File dirToZip, boolean recursive, FilenameFilter filter) throws IOException {
			
			if (!dirToZip.isDirectory()) {
				throw new ZipException("Specified directory is not a directory: "+dirToZip.getAbsolutePath());
			}
			List<File> list = getDirectoryContent(dirToZip, recursive, filter);
			
			addFilesToArchive(archiveFile, list.toArray(new File[list.size()]));
		}
		
		public final static void addFilesToArchive(File archiveFile, File[] filesToZip) throws IOException {
			int num = filesToZip.length;
			Zipper zip = null;
			try {
				// Validate that all the files exist and check whether they share the archive's directory
				String rootPath = archiveFile.getParentFile().getAbsolutePath();
				File file;
				boolean allCheck = true;
				// first check to see if all the files are in the same root path as the archive file
				for (int i=0;i<num;i++) {
					file = filesToZip[i];
					if (file==null || !file.isFile()) {
						throw new ZipException("File does not exist: "+ (file==null ? null : file.getAbsolutePath()));
					} else if (!file.getAbsolutePath().startsWith(rootPath + File.separator)) {
						allCheck = false;
						break;
					}
				}
				String path;
				String[] filePaths = new String[num];
				int split;
				for (int i=0;i<num;i++) {
					file = filesToZip[i];
					path = file.getAbsolutePath();
					if (allCheck) {
						// cut archive root path from file path
						path = path.substring(rootPath.length()+1); // get the actual full path and dissect the path relative to the rootpath
					} else {
						// we have some other combination of different roots and different name
						split = path.indexOf(File.separator);
						if (split!=-1) {
							path = path.substring(split+1);
						}
					}
					path = path.replace(File.separatorChar, '/'); // ensure path are forward slashes
					filePaths[i] = path;
				}
				zip = new Zipper(archiveFile);
				OutputStream out = null;
				FileInputStream fis = null;
				String archiveFilePath;
				for (int i=0;i<num;i++) {
					archiveFilePath = filePaths[i];
					out = zip.outputStreamFor(archiveFilePath);
					if (out==null) {
						throw new ZipException("Unable to get output stream for: "+archiveFilePath);
					}
					fis = new FileInputStream(filesToZip[i]);
					ObjectCommon.pipeStreams(fis, out, 4096, true);
					
					out = null;
					fis = null;
				}
				zip.close();
				zip = null;
			} finally {
				try {
					if (zip!=null) {
						zip.close();
					}
				} catch (Exception e) {
					/* NO OP*/
				}
			}
		}
		
		public final static void addFileToArchive(File archiveFile, String archiveFilePath, File fileToZip) throws IOException {
			
			Zipper zip = null;
			OutputStream out = null;
			FileInputStream fis = null;
			try {
				zip = new Zipper(archiveFile);
				out = zip.outputStreamFor(archiveFilePath);
				if (out==null) {
					throw new ZipException("Unable to get output stream for: "+archiveFilePath);
				}
				fis = new FileInputStream(fileToZip);
				ObjectCommon.pipeStreams(fis, out, 4096, true);
				
				zip.close();
				zip = null;
			} finally {
				try {
					if (zip!=null) {
						zip.close();
					}
				} catch (Exception e) {
					/* NO OP*/
				}
			}
		}
		
		public final static boolean removeFileInArchive(File archiveFile, String archiveFilePath) throws IOException, InterruptedException {
			return removeFilesInArchive(archiveFile, new String[]{archiveFilePath});
		}
		
		public final static boolean removeFilesInArchive(File archiveFile, String[] archiveFilePaths) throws IOException, InterruptedException {
			Zipper zip = null;
			boolean allSuccessful = true;
			if (!archiveFile.isFile()) {
				throw new ZipException("Archive file does not exist: "+archiveFile.getAbsolutePath());
			}
			try {
				zip = new Zipper(archiveFile);
				for (int i=0;i<archiveFilePaths.length;i++) {
					if (!zip.removeFile(archiveFilePaths[i])) {
						allSuccessful = false;
					}
				}
				zip.close();
				zip = null;
			} catch (IOException ioe) {
				try {
					if (zip!=null) {
						zip.revert(); // we had an error, so we must revert the changes we made!
					}
				} catch (Exception e) {/*NO OP*/}
				throw ioe;
			}
			return allSuccessful;
		}
		
		public final static byte[] extractFileBytesFromArchive(File archiveFile, String archiveFilePath) throws ZipException, IOException {
			InputStream in = null;
			Zipper zip = null;
			if (!archiveFile.isFile()) {
				throw new ZipException("Archive file does not exist: "+archiveFile.getAbsolutePath());
			}
			try {
				zip = new Zipper(archiveFile);
				in = zip.inputStreamFor(archiveFilePath);
				if (in==null) {
					throw new ZipException("Unable to get input stream for: "+archiveFilePath);
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
				ObjectCommon.pipeStreams(in, baos, 4096, true);
				zip.close();
				zip = null;
				return baos.toByteArray();
			} finally {
				try {
					if (zip!=null) {
						zip.close();
					}
				} catch (Exception e) {
					/* NO OP*/
				}
			}
		}
		
		public final static void extractFileFromArchive(File archiveFile, String archiveFilePath) throws ZipException, IOException {
			extractFileFromArchiveToFile(archiveFile, archiveFilePath, null);
		}
		
		public final static void extractFileFromArchiveToFile(File archiveFile, String archiveFilePath, File destinationFile) throws ZipException, IOException {
			InputStream in = null;
			FileOutputStream fos = null;
			Zipper zip = null;
			if (!archiveFile.isFile()) {
				throw new ZipException("Archive file does not exist: "+archiveFile.getAbsolutePath());
			}
			try {
				zip = new Zipper(archiveFile);
				in = zip.inputStreamFor(archiveFilePath);
				if (in==null) {
					throw new ZipException("Unable to get input stream for: "+archiveFilePath);
				}
				
				if (destinationFile==null) {
					File root = archiveFile.getParentFile();
					destinationFile = resolveEntryInside(root,archiveFilePath);
				}
				FileCommon.ensurePathExists(destinationFile);
				fos = new FileOutputStream(destinationFile);
				ObjectCommon.pipeStreams(in, fos, 4096, true);
				
				zip.close();
				zip = null;
			} finally {
				try {
					if (zip!=null) {
						zip.close();
					}
				} catch (Exception e) {
					/* NO OP*/
				}
			}
		}
		
		public final static void extractAllFilesFromArchive(File archiveFile) throws ZipException, IOException {
			extractFilesFromArchive(archiveFile, null, null);
		}
		
		private static File resolveEntryInside(File root, String archiveFilePath) throws IOException {
			File dest = new File(root, archiveFilePath);
			String basePath = (root==null ? new File("") : root).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			if (!dest.getCanonicalPath().startsWith(basePath)) {
				throw new ZipException("Archive entry is outside of the target directory: "+archiveFilePath);
			}
			return dest;
		}
		public final static void extractAllFilesFromArchive(File archiveFile, File rootDir) throws ZipException, IOException {
			extractFilesFromArchive(archiveFile, null, rootDir);
		}
		public final static void extractFilesFromArchive(File archiveFile, String[] archiveFilePaths) throws ZipException, IOException {
			extractFilesFromArchive(archiveFile, archiveFilePaths, null);
		}
		
		public final static void extractFilesFromArchive(File archiveFile, String[] archiveFilePaths, File rootDir) throws ZipException, IOException {
			Zipper zip = null;
			if (!archiveFile.isFile()) {
				throw new ZipException("Archive file does not exist: "+archiveFile.getAbsolutePath());
			}
			try {
				zip = new Zipper(archiveFile);
				List<String> filesRequested = null;
				
				if (archiveFilePaths!=null) {
					List<String> fileInArchive = Arrays.asList(zip.getCurrentEntries());
					filesRequested = Arrays.asList(archiveFilePaths);
					if (!fileInArchive.containsAll(filesRequested)) {
						throw new ZipException("The archive "+archiveFile.getAbsolutePath()+" does not contain all the requested files.");
					}
				} else {
					filesRequested = Arrays.asList(zip.getCurrentEntries());
				}
				
				InputStream in = null;
				FileOutputStream fos = null;
				File dest = null;
				File root = null;
				if (rootDir==null){
					root = archiveFile.getParentFile();
				} else {
					root = rootDir;
				}
				for (String archiveFilePath: filesRequested) {
					in = zip.inputStreamFor(archiveFilePath);
					if (in==null) {
						throw new ZipException("Unable to get input stream for: "+archiveFilePath);
					}
					dest = resolveEntryInside(root,archiveFilePath);
					FileCommon.ensurePathExists(dest);
					fos = new FileOutputStream(dest);
					ObjectCommon.pipeStreams(in, fos, 4096, true);
					
					in = null;
					fos = null;
				}
				
				zip.close();
				zip = null;
			} finally {
				try {
					if (zip!=null) {
						zip.close();
					}
				} catch (Exception e) {
					/* NO OP*/
				}
			}
		}
	}

	public static String encodeChar(char ch){
		String pad = Integer.toString(ch);
		if (ch < 10 )
			{
			return (ILLEGAL_ENCODE_CHAR +"00"+pad);
			}
		if (ch < 100) 
			{
			return(ILLEGAL_ENCODE_CHAR +"0" +pad);
			}
		return(ILLEGAL_ENCODE_CHAR +pad);
	}

	public static String replaceIllegalCharacters(String original, char replacement){
		int length 		= original.length();
		StringBuilder replaced  = new StringBuilder(length);

		char subject;
		for (int i=0;i<length;i++) {
			subject = original.charAt(i);
			for (int j=0;j<FileCommon.INVALID_FILE_CHARS.length;j++) {
				if (subject == FileCommon.INVALID_FILE_CHARS[j] ){
					subject = replacement;
					break;
				}
			}
			replaced.append(subject);
		}

		return replaced.toString();
	}
    

    public static String encodeIllegalCharacters(String original){
        
        StringBuilder encoded = new StringBuilder();
        
        
        int originalLength = original.length();
        
       

        for (int i = 0; i < originalLength; i++) {
        	boolean replaced = false;
        	char subject     = original.charAt(i);
        	
        	if (subject != ILLEGAL_ENCODE_CHAR){
                for (int j = 0; j < FileCommon.INVALID_FILE_CHARS.length; j++) {
                    if (subject == FileCommon.INVALID_FILE_CHARS [j] ){
                    	
                        encoded.append(encodeChar(FileCommon.INVALID_FILE_CHARS [j]));
                        replaced = true;
                        break;
                    }

                }

                if (!replaced ){
                    encoded.append(subject);

                }
        	} else {
        		encoded.append(encodeChar(subject));
        		replaced= true;
        	}

        }

        return(encoded.toString());
    }
    
    public static String decodeIllegalCharacters(String encoded){
    	StringBuilder decoded = new StringBuilder();
    	int encodedLength     = encoded.length();
    	
    	char subject;
    	for (int i = 0; i < encodedLength; i++) {
    		subject = encoded.charAt(i);
    		if (subject == ILLEGAL_ENCODE_CHAR)
    			{
    			decoded.append((char)Integer.parseInt(encoded.substring(i + 1, i+4)));
    			i = i + 3;
    			}
    		else
    			{
    			decoded.append(subject);
    			}
    	}
    	
    	return (decoded.toString());
    }
    
    public static boolean isFileZipped(File file) throws IOException {
    	// TODO - This implemenation is not robust enough!
    	FileInputStream is = new FileInputStream(file);
    	byte[] testcase = new byte[4];
		try {
			is.read(testcase);
		} finally {
			is.close();
		}
		return (new String(testcase)).equals("PK\u0003\u0004");
    }

    public static List<Object> instantiateObjects(File file, Class<?>[] includes)  throws IOException {
    	if (file == null) {
    		throw new IllegalArgumentException("File must not be null");
    	}

    	if (!file.exists()) {
    		lg.warn("File "+file.getAbsolutePath()+" not found");
    		return new ArrayList<Object>();
    	}

    	ArrayList<Object> listDesigs = new ArrayList<Object>();

    	BufferedReader reader = null;
    	try {
    		reader = new BufferedReader(new FileReader(file));

    		String line;


    		while ((line = reader.readLine()) != null){
    			line = line.trim();
                if (!line.equals("") && !line.startsWith("#")){

                	try {
                		Class<?> classToInstantiate = Class.forName(line);
                		boolean allowClass = false;

                		if (includes!=null) {
                			for (int i=0;i<includes.length;i++) {
                				if (includes[i].isAssignableFrom(classToInstantiate)) {
                					allowClass = true;
                					break;
                				}
                			}
                		} else {
                			allowClass = true;
                		}

                		if (allowClass) {
                			lg.info("Instantiated: "+classToInstantiate.getName());
                			listDesigs.add(classToInstantiate.newInstance());
                		} else {
                			lg.info("Did not instantiate Class not included: "+classToInstantiate.getName());
                		}
                	} catch (Exception e) {
                		lg.error("Invalid classname: " + line, e);
                	}
                }
    		}
    	} finally {
    		if (null != reader) {
    			try {
    				reader.close();
    				
    			} catch (Exception e) {
    				lg.warn("Failed to close reader",e);
    			}
    		}
    	}
    	return listDesigs;
    }
    
    
    
    
    public final static CharsetDecoder UTF_8_DECODER() {
    	return Charset.forName(UTF_8).newDecoder();
    }
    
    public final static CharsetEncoder UTF_8_ENCODER() {
    	return Charset.forName(UTF_8).newEncoder();
    }
    
    public static InputStreamReader UTF_8_InputStreamReader(File file) throws FileNotFoundException {
    	return new InputStreamReader(new FileInputStream(file), UTF_8_DECODER());
    }
    public final static BufferedReader UTF_8_BufferedReader(File file) throws FileNotFoundException {
    	return new BufferedReader(UTF_8_InputStreamReader(file));
    }
    
    
    public static BufferedReaderProvider BuffereReaderProvider_UTF_8() {
    	return new BufferedReaderProvider(){
			@Override
			public BufferedReader provide(File file) throws FileNotFoundException {
				return UTF_8_BufferedReader(file);
			}};
    }
    
    public static BufferedReaderProvider BuffereReaderProvider_Standard() {
    	return new BufferedReaderProvider(){
			@Override
			public BufferedReader provide(File file) throws FileNotFoundException {
				return new BufferedReader(new FileReader(file));
			}};
    }
    
    
    /** 
     * Reads trimmed lines from a UTF-8 file, skipping empty lines and lines starting with remark.
     */    
    public static String[] readLinesFromFile(File file, char remark)  throws IOException {
    	ArrayList<String> lines = new ArrayList<String>();
    	if (file.exists()) {
    		// read the lines
    		BufferedReader reader = null;
    		try {
    			reader = UTF_8_BufferedReader(file);
	    		String line;
	    		while ((line = reader.readLine()) != null){
	    			line = line.trim();

	    			if (line.length() > 0 && line.charAt(0) != remark) {
	    				lines.add(line);
	    			}
	    		}
    		} finally {
    			if (reader!=null) {
    				try { 
    					reader.close(); 
    				} catch (Exception e) {
    					e.printStackTrace();
    					lg.warn("Failed to close reader",e);
    				}
    			}
    		}
    	} else {
    		lg.info("File not found: "+file.getAbsolutePath());
    	}
		return lines.toArray(new String[lines.size()]);
		
    }
    
    public static void writeLinesToFile(String[] lines, File file)  throws IOException {
    	writeLinesToFile(lines,file,false);
    }
    
    public static void writeLinesToFile(String[] lines, File file, boolean append)  throws IOException {
    	BufferedWriter writer = null;
    	try {
    		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file,append),UTF_8_ENCODER()));
    		for (int i=0;i<lines.length;i++) {
    			writer.write(lines[i]);
    			writer.newLine();
    		}
    	} finally {
    		if (writer!=null) {
    			try { 
    				writer.close(); 
    			} catch (Exception e) {
	    			e.printStackTrace();
	    			lg.warn("Failed to close writer",e);
    			}
    		}
    	}
    }
    
    public static void concatFiles(File dest, File[] srcFiles, boolean deleteSrcAsWeGo)  throws IOException {
    	FileChannel out = new FileOutputStream(dest).getChannel();
    	try {
    	
	    	int num = srcFiles.length;
	    	FileChannel in;
	    	File file;
	    	
	    	for (int i=0;i<num;i++) {
	    		file = srcFiles[i];
	    		in = new FileInputStream(file).getChannel();
	    		try {
		    		in.transferTo(0, file.length(), out);
	    		} finally {
	    			in.close();
	    		}
	    		if (deleteSrcAsWeGo) {
	    			deleteOrThrow(file);
	    		}
	    	}
    	} finally {
    		out.close();
    	}
    }
    
    public static void makeBackup(File file) {
		if (file.isFile()) {
			FileCommon.lg.debug("Making backup of: "+file);
			try {
				File dest = new File(file.getParent(),file.getName()+".bak");
				if (dest.exists()) {
					dest.delete();
				}
				FileCommon.copyFile(file,dest);
				FileCommon.lg.info("Made backup: "+dest);
			} catch (Exception e) {
				FileCommon.lg.error("Failed to make backup of: "+file,e);
			}
		}
	}

    public static File createTempDir(String name) throws IOException {
	    return Files.createTempDirectory(name).toFile();
	}
    
    public static void download(File file, String url) throws IOException {
    	URL website = new URL(url);
    	ReadableByteChannel rbc = Channels.newChannel(website.openStream());
    	FileOutputStream fos = null;
    	try {
	    	fos = new FileOutputStream(file);
	    	fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
    	} finally {
    		if (null!=fos) {
    			try { fos.close(); } catch (Exception e) {lg.error("Failed to close after download from: "+url);}
    		}
    		try { rbc.close(); } catch (Exception e) {lg.error("Failed to close after download from: "+url);}
    	}
    }

}
