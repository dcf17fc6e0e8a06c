package com.calsatro.d20.pc.transport;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.pc.PC;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.IOException;

/**
 * Sends a file from the player to the GM in one call, with its MD5 so the GM can check what
 * arrived.
 */
public class FileUploader {
	private final PC _pc;

	public FileUploader(PC pc) {
		_pc = pc;
	}

	/**
	 * Hands the file to the GM's handler for the subsystem (e.g. "d20_ctr" for a creature).
	 */
	public void uploadFile(File file, String subsystem, boolean encrypted) throws TransportException, IOException {
		byte[] data = FileLibrary.getBytesFromSmallFile(file);
		String md5 = FileLibrary.md5File(file);
		LoggingManager.info(FileUploader.class, "Uploading " + file.getName() + " (" + data.length + " bytes) to the GM for " + subsystem);
		_pc.accessStub().uploadFileToGM(subsystem, file.getName(), data, md5, encrypted);
	}

	/**
	 * Adds the image to the GM's RES category and returns the ID it got there (0 when the GM
	 * refused it).
	 */
	public short uploadRESFile(File file, String category, boolean encrypted) throws TransportException, IOException {
		byte[] data = FileLibrary.getBytesFromSmallFile(file);
		String md5 = FileLibrary.md5File(file);
		LoggingManager.info(FileUploader.class, "Uploading " + file.getName() + " (" + data.length + " bytes) to the GM's " + category + " images");
		return _pc.accessStub().uploadResImageReturnId(category, file.getName(), data, md5, encrypted);
	}
}
