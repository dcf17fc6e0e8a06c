package com.calsatro.d20.common;

import java.awt.Component;
import java.io.File;

/**
 * Where the files kept beside a downloaded product live, and how a product too large to import
 * is reported.
 */
public final class MarketplaceContentLibrary {
	private static final String THUMBNAIL = "thumbnail.png";
	private static final String INFO = "info.xml";

	private MarketplaceContentLibrary() {
	}

	/**
	 * The product's thumbnail, in the folder of its encrypted file.
	 */
	public static File defineThumbnailFile(File encryptedFile) {
		return new File(encryptedFile.getParentFile(), THUMBNAIL);
	}

	/**
	 * The product's info (name, publisher, category), in the folder of its encrypted file.
	 */
	public static File defineInfoFile(File encryptedFile) {
		return new File(encryptedFile.getParentFile(), INFO);
	}

	public static void showOutOfMemoryOnImport(Component anchor, OutOfMemoryError oome) {
		D20LF.Dlg.showError(anchor, new D20LF.OOM("The content is too large to import with the memory available.", oome));
	}
}
