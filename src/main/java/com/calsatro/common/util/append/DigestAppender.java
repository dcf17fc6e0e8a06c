/*
 * Feeds the String.valueOf text of each appended value, encoded with the platform default charset,
 * into a SHA-256 or MD5 MessageDigest. buildResult finishes the hash and returns it through
 * ObjectLibrary.base64EncodeBytes. Because finishing a MessageDigest also resets it, values
 * appended after buildResult start a fresh hash.
 */
package com.calsatro.common.util.append;

import com.calsatro.common.ObjectLibrary;

import java.security.MessageDigest;

public class DigestAppender implements Appender {
  public static final int DIGEST_SHA_256 = 0;
  public static final int DIGEST_MD5 = 1;
 

  private MessageDigest _digest;

  /**
   * digestType must be DIGEST_SHA_256 or DIGEST_MD5; any other value throws
   * IllegalArgumentException.
   */
  public DigestAppender(int digestType) {
    try {
      switch (digestType) {
        case DIGEST_SHA_256:
          _digest = MessageDigest.getInstance("SHA-256");
          break;
        case DIGEST_MD5:
          _digest = MessageDigest.getInstance("MD5");
          break;
        default:
          throw new IllegalArgumentException("Unsupported digest type: " + digestType);
      }
    }
    catch (IllegalArgumentException iae) {
      throw iae;
    }
    catch (Exception ex) {
      // A lookup failure, such as NoSuchAlgorithmException, surfaces as an unchecked exception.
      throw new RuntimeException("Error constructing digest for digest type: " + digestType, ex);
    }
  }

  public MessageDigest accessDigest() {
    return _digest;
  }

  public Object accessConcreteCollector() {
    return accessDigest();
  }
  
  public String buildResult() {
    // digest() completes the hash and resets the digest, so a second call without new appends
    // hashes empty input.
    byte[] bytes = _digest.digest();
    return ObjectLibrary.base64EncodeBytes(bytes);
  }

  public Appender append(boolean b) {
    _digest.update( String.valueOf(b).getBytes());
	return this;
  }

  public Appender append(char c) {
    _digest.update( String.valueOf(c).getBytes());
	return this;
  }

  public Appender append(char[] str) {
    _digest.update( String.valueOf(str).getBytes());
	return this;
  }

  public Appender append(char[] str, int offset, int len) {
    // offset and len pick a slice of str; out-of-range values throw from String.valueOf before the
    // digest changes.
    _digest.update( String.valueOf(str, offset, len).getBytes());
	return this;
  }

  public Appender append(double d) {
    _digest.update( String.valueOf(d).getBytes());
	return this;
  }

  public Appender append(float f) {
    _digest.update( String.valueOf(f).getBytes());
	return this;
  }

  public Appender append(int i) {
    _digest.update( String.valueOf(i).getBytes());
	return this;
  }

  public Appender append(long l) {
    _digest.update( String.valueOf(l).getBytes());
	return this;
  }

  public Appender append(Object obj) {
    _digest.update( String.valueOf(obj).getBytes());
	return this;
  }

  public Appender append(String str) {
	  // A null string hashes as the bytes of "null", matching what String.valueOf gives the other
	  // overloads.
	  if(null == str)
		  _digest.update( "null".getBytes());
	  else
		  _digest.update( str.getBytes());
	return this;
  }

  public Appender append(StringBuffer sb) {
    _digest.update( sb.toString().getBytes());
	return this;
  }
  
  public Appender append(StringBuilder sb) {
    _digest.update( sb.toString().getBytes());
	return this;
  }
  
}
