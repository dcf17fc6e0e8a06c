/*
 * Assembles one HTML page from a zip archive holding row1.html, row2.html and so on, read in
 * sequence until the first entry that can't be read. The rows are wrapped in html and body tags
 * and joined, and the result is cached until the next load, where accessHTML returns it.
 */
package com.calsatro.lf;

import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

public class HTMLBundleWithTextInjector {
	
	private final ArrayList<String> _rows = new ArrayList<String>();
	
	private String _html;
	
	public void load(File zip) {
		// Results of an earlier load are dropped first, so a missing archive or an empty one
		// leaves accessHTML returning null.
		_html = null;
		_rows.clear();
		
		if (!zip.isFile()) { return; }
		
		_rows.add("<html><body>");
		
		// Read row1.html, row2.html, ... until an entry is missing
		int rowIndex = 1;
		while (true) {
			try {
				// Bytes are decoded with the platform default charset.
				String row = new String( FileLibrary.ZipUtil.extractFileBytesFromArchive(zip, "row"+rowIndex+".html" ) );
				_rows.add(row);
			} catch (ZipException ze) {
				LoggingManager.debug(HTMLBundleWithTextInjector.class, "Row: "+rowIndex, ze);
				break;
			} catch (Exception e) {
				LoggingManager.warn(HTMLBundleWithTextInjector.class, "Bad row: " + rowIndex, e);
				break;
			}
			rowIndex++;
		}
		
		// An index still at 1 means row1.html couldn't be read, so _html stays null and no closing
		// tag is added.
		if (rowIndex == 1) {
			return;
		}
		
		_rows.add("</body></html>");
		
		_html = compile(_rows);
	}
	
	private static String compile(List<String> rows) {
		StringBuilder html = new StringBuilder();
		
		for(String row : rows) {
			html.append(row);
		}
		
		return new String(html);
	}
	
	public String accessHTML() {
		return _html;
	}
}
