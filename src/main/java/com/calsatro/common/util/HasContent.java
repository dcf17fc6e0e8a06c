/*
 * Gives an object one untyped content value to set and read.
 */
package com.calsatro.common.util;

public interface HasContent {
	public void setContent(Object content);
	public Object getContent();
}
