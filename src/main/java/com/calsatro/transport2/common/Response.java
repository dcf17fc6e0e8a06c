/*
 * Wraps the reply to a numbered request in one of three shapes: a bare Response that carries only
 * the request number, an ObjectResponse with a payload, or an ExceptionResponse with a failure. A
 * payload or exception can be packed when it is constructed, either gzipped or gzipped and then
 * AES-encrypted with a master secret. The getters undo those steps in reverse order, so the reader
 * must pass the same master secret the sender used. While packed, the stored field holds a byte
 * array rather than the original object, which is why the getters and toString cast it back.
 */
package com.calsatro.transport2.common;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.transport2.common.exceptions.TransportException;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

/**
 * Carries the response to a numbered request.
 *
 */
public class Response implements Serializable
	{
	/**
	 * Request number this response answers; all three shapes share it through getRequestNumber.
	 */
	private short _reqNum;

	/**
	 * You may only submit Void Response using this constructor.
	 * Use the nested classes to submit Object or Exception responses.
	 */
	public Response(short reqNum)
		{
		_reqNum = reqNum;
		}

	public short getRequestNumber()
		{
		return _reqNum;
		}

	@Override
	public String toString()
		{
		return "Void Response (req: "+_reqNum+")";
		}

	public static class ObjectResponse extends Response
		{
		private Serializable _responseObj;
		private boolean _secure, _zipped;

		public ObjectResponse(short reqNum, Serializable responseObj)
			throws Exception
			{
			// Plain payload with no packing; the null secret is never read because secure is
			// false.
			this(reqNum, responseObj, false, null, false);
			}

		public ObjectResponse(short reqNum, Serializable responseObj, boolean secure, final int[] masterSecret, boolean zip)
			throws Exception
			{
			super(reqNum);
			_secure = secure;
			_zipped = zip;
			// Secure takes precedence over zip: a secured payload is gzipped before encryption
			// whatever zip says, which is why getResponseObject tests _secure first.
			if(secure)
				{
				// Checked before any packing, so no half-built response escapes.
				if(masterSecret == null)throw new TransportException("Cannot create secure response without a valid masterSecret");
				byte[] zipped = ObjectLibrary.gzipObject(responseObj);
				_responseObj = CryptKeeper.aesEncrypt(zipped, masterSecret);
				}
			else if(zip)
				_responseObj = ObjectLibrary.gzipObject(responseObj);
			else
				_responseObj = responseObj;
			}

		/**
		 * Reverses the constructor: decrypt then gunzip when secured, only gunzip when zipped,
		 * otherwise return the stored object as is; the secret is read only in the secured case.
		 */
		public Serializable getResponseObject(final int[] masterSecret)
			throws Exception
			{
			if(_secure)
				{
				if(masterSecret == null)throw new TransportException("Cannot access secure response without a valid masterSecret");
				byte[] decrypted = CryptKeeper.aesDecrypt((byte[])_responseObj, masterSecret);
				Serializable dec = ObjectLibrary.gunzipObject(decrypted);
				return dec;
				}
			if(_zipped)
				{
				return ObjectLibrary.gunzipObject((byte[])_responseObj);
				}
			return _responseObj;
			}

		@Override
		public String toString()
			{
			StringBuilder buf = new StringBuilder(64);
			buf.append("Object Response (req: ").append(getRequestNumber()).append("): ");
			if(_secure)
				buf.append("Response Object secured");
			else if(_zipped)
				buf.append("Response Object zipped");

			// Packed payloads report only their byte length, never their contents.
			boolean either = _secure || _zipped;
			if(either)
				buf.append(" (size: ").append(((byte[])_responseObj).length).append(')');

			if(_responseObj == null)
				{
				if(either)
					buf.append(" (null)");
				else
					buf.append("Response Object null");
				}
			else if(!either)
				buf.append(_responseObj.toString());
			return buf.toString();
			}
		}

	public static class ExceptionResponse extends Response
		{
		private Serializable _exceptionObj;
		private boolean _secure;

		/**
		 * Never secured; the exception is stored exactly as given.
		 */
		public ExceptionResponse(short reqNum, Exception exceptionObj)
			{
			super(reqNum);
			_secure = false;
			_exceptionObj = exceptionObj;
			}

		public ExceptionResponse(short reqNum, Exception exceptionObj, boolean secure, final int[] masterSecret)
			throws Exception
			{
			super(reqNum);
			_secure = secure;
			// Unlike ObjectResponse there is no zip-only mode; a secured exception is always
			// gzipped then encrypted.
			if(secure)
				{
				if(masterSecret == null)throw new TransportException("Cannot create secure exception without a valid masterSecret");
				byte[] zipped = ObjectLibrary.gzipObject(exceptionObj);
				_exceptionObj = CryptKeeper.aesEncrypt(zipped, masterSecret);
				}
			else
				_exceptionObj = exceptionObj;
			}

		public Exception getExceptionObject(final int[] masterSecret)
			throws Exception
			{
			if(_secure)
				{
				if(masterSecret == null)throw new TransportException("Cannot access secure exception without a valid masterSecret");
				byte[] decrypted = CryptKeeper.aesDecrypt((byte[])_exceptionObj, masterSecret);
				return (Exception)ObjectLibrary.gunzipObject(decrypted);
				}
			return (Exception)_exceptionObj;
			}

		@Override
		public String toString()
			{
			String exceptionObjStr;
			if(_secure)
				exceptionObjStr = "Exception Response secured.";
			else
				{
				Throwable actual;
				// Any other unsecured exception is cast to InvocationTargetException and its cause
				// is reported instead.
				if(_exceptionObj instanceof TransportException)
					{
					actual = (Exception)_exceptionObj;
					}
				else
					actual = ((InvocationTargetException)_exceptionObj).getCause();

				exceptionObjStr = actual.getClass().getName()+": "+ObjectLibrary.buildCollapsedExceptionMessage(actual, "", " -> ", -1);
				}
			return "Exception Response (req: "+getRequestNumber()+"): "+exceptionObjStr;
			}
		}
	}
