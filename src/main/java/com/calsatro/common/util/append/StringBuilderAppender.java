/*
 * Collects appended values as text in an unsynchronized StringBuilder, each append passing
 * straight to the matching StringBuilder.append and returning this for chaining; buildResult
 * copies the contents without clearing them, so repeated calls return the growing text.
 */
package com.calsatro.common.util.append;

public class StringBuilderAppender implements Appender {

  
  private StringBuilder _buffer;

  public StringBuilderAppender() {
	// Starts with room for 32 characters; the builder grows as needed.
	this(32);
  }
  
  public StringBuilderAppender(int initialLength) {
	_buffer = new StringBuilder(initialLength);
  }
  
  /**
   * This is the live builder, so edits made through it show up in buildResult.
   */
  public StringBuilder accessStringBuilder() {
    return _buffer;
  }

  public Object accessConcreteCollector() {
    return accessStringBuilder();
  }
  
  public String buildResult() {
    return _buffer.toString();
  }

  public Appender append(boolean b) {
    _buffer.append(b);
	return this;
  }

  public Appender append(char c) {
    _buffer.append(c);
	return this;
  }

  public Appender append(char[] str) {
    _buffer.append(str);
	return this;
  }

  public Appender append(char[] str, int offset, int len) {
    _buffer.append(str, offset, len);
	return this;
  }

  public Appender append(double d) {
    _buffer.append(d);
	return this;
  }

  public Appender append(float f) {
    _buffer.append(f);
	return this;
  }

  public Appender append(int i) {
    _buffer.append(i); 
	return this;
  }

  public Appender append(long l) {
    _buffer.append(l);
	return this;
  }

  public Appender append(Object obj) {
    // A null obj is appended as the text "null".
    _buffer.append(obj);
	return this;
  }

  public Appender append(String str) {
    _buffer.append(str);
	return this;
  }

  public Appender append(StringBuffer sb) {
    _buffer.append(sb);
	return this;
  }

  public Appender append(StringBuilder sb) {
    _buffer.append(sb);
	return this;
  }
}
