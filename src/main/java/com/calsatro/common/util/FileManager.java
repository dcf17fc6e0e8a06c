/*
 * Hands out directory and file name pairs under a root directory, capping how many live files each
 * directory holds and reusing names returned by discardFile. getNextFile fills the first directory
 * with room, or else reuses a freed directory or numbers a new one from 1000. It then takes a
 * freed filename or a new number from 100000 plus ".dat", and creates the directory on disk.
 * discardFile lowers the directory's count, frees the directory at zero and queues the filename.
 * Public methods are synchronized, so counts and queues stay consistent across threads.
 */
package com.calsatro.common.util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileManager implements Serializable {
	
	private static final String EXT = ".dat";
	private static final int DEFAULT_MAX_FILES_PER_DIR = 100;
	private static final long STARTING_DIR_NUMBER = 1000;
	private static final long STARTING_FILE_NUMBER = 100000;

	private int _maxFilesPerDir;
	private long _nextLargestDirectory;
	private long _nextLargestFilename;
	private List _discardedFilenames;
	private List _discardedDirectories;
	/**
	 * Maps each directory name to an Integer count of files handed out and not yet discarded;
	 * insertion order makes getNextFile prefer the oldest directory with room.
	 */
	private Map _directorySizeMap;
	
	public FileManager() {
		this(DEFAULT_MAX_FILES_PER_DIR);
	}
			
	public FileManager(int maxFilesPerDir) {
		_maxFilesPerDir = maxFilesPerDir;
		_nextLargestDirectory = STARTING_DIR_NUMBER;
		_nextLargestFilename = STARTING_FILE_NUMBER;
		_discardedDirectories = new ArrayList();
		_discardedFilenames = new ArrayList();
		_directorySizeMap = new LinkedHashMap(128);
	}
	
	
	public static class FileDescription implements Serializable {
		private String _directory;
		private String _filename;
		
		private FileDescription(String dir, String filename) {
			_directory = dir;
			_filename = filename;
		}
		
		public String getDirectoryName() {return _directory;}
		public String getFilename() {return _filename;}
		
		public File getFileRelativeTo(File rootDir) {
			File file = new File(rootDir, _directory);
			file = new File(file, _filename);
			return file;
		}
		
		public String toString() {
			return _directory + File.separator + _filename;
		}
	}
	
	public synchronized FileDescription getNextFile(File rootDir) {
		String dir = null;
		String filename = null;
		
		Iterator iter = _directorySizeMap.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			int size = ((Integer) entry.getValue()).intValue();
			if (size < _maxFilesPerDir) {
				dir = (String) entry.getKey();
				break;
			}
		}

		// No directory has room, so a freed name is reused first; with max 2, once "1000" holds
		// two files the next call opens "1001" with count 1.
		if (dir == null) {
			if (_discardedDirectories.size() > 0)
				dir = (String) _discardedDirectories.remove(0);
			else
				dir = String.valueOf(_nextLargestDirectory++);
			
			_directorySizeMap.put(dir, new Integer(1));
		} else {
			Integer count = (Integer) _directorySizeMap.get(dir);
			_directorySizeMap.put(dir, new Integer(count.intValue() + 1));
		}
		
		// Freed filenames are shared across all directories, so a name discarded from "1000" may
		// be issued in "1001".
		if (_discardedFilenames.size() > 0)
			filename = (String) _discardedFilenames.remove(0);
		else
			filename = String.valueOf(_nextLargestFilename++) + EXT;

		File dirFile = new File(rootDir, dir);
		if (!dirFile.isDirectory())
			dirFile.mkdirs();
		
		return new FileDescription(dir, filename);
	}
	
	public synchronized void discardFile(FileDescription fileDesc) {
		String dirName = fileDesc.getDirectoryName();
		Integer dirSize = (Integer) _directorySizeMap.get(dirName);
		// Only descriptions issued by getNextFile on this instance, and not since freed with their
		// directory, are known; others throw.
		if (dirSize == null)
			throw new IllegalStateException("Error in " + FileManager.class.getSimpleName() + "! Dir: " + dirName + ", is not known!");
			
		int newSize = dirSize.intValue() - 1;
		if (newSize <= 0) {
			_directorySizeMap.remove(dirName);
			_discardedDirectories.add(dirName);
		} else {
			_directorySizeMap.put(dirName, new Integer(newSize));
		}
		
		_discardedFilenames.add(fileDesc.getFilename());
	}
	

	public synchronized void discardAndDeleteFile(FileDescription fileDesc, File rootDir) {
		discardFile(fileDesc);
		File file = fileDesc.getFileRelativeTo(rootDir);
		if (!file.delete()) {
			//Try again.
			file.delete();
		}
	}
}
