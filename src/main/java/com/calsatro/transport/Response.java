/*
 * Wraps a server's reply with the short request number it answers, so the receiver can match it to
 * its request. The base class is a reply with no payload. ObjectResponse carries a Serializable
 * value, optionally zipped into ChecksummedData when it is built and unpacked again on each
 * getResponseObject call. ExceptionResponse carries the Exception a request produced.
 */
package com.calsatro.transport;

import com.calsatro.transport.exceptions.TransportException;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.util.ChecksummedData;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

public class Response implements Serializable {
	private short _reqNum;

	public Response(short reqNum) {
		_reqNum = reqNum;
	}

	public short getRequestNumber() {
		return _reqNum;
	}

	public String toString() {
		return "Void Response (req: " + _reqNum + ")";
	}

	public static class ObjectResponse extends Response {
		private Serializable _responseObj;

		/**
		 * Chosen once in the constructor; it tells getResponseObject and toString whether
		 * _responseObj holds the zipped form.
		 */
		private boolean _zipped;

		public ObjectResponse(short reqNum, Serializable responseObj, boolean zip)
				throws Exception {
			super(reqNum);
			_zipped = zip;

			if (zip) {
				// The zipped form is what gets stored and serialized; getResponseObject casts it
				// back to ChecksummedData, so these two ObjectLibrary calls must stay paired.
				_responseObj = ObjectLibrary.generateZippedObject(responseObj);
			} else {
				_responseObj = responseObj;
			}
		}

		public ObjectResponse(short reqNum, Serializable responseObj) {
			super(reqNum);
			_zipped = false;
			_responseObj = responseObj;
		}

		public Serializable getResponseObject() throws Exception {
			if (_zipped) {
				return ObjectLibrary
						.decodeZippedObject((ChecksummedData) _responseObj);
			} else {
				return _responseObj;
			}
		}

		public String toString() {
			String responseObjStr = null;
			// A zipped payload is only described here, so logging a response never pays for
			// unzipping it.
			if (_zipped)
				responseObjStr = "Response Object zipped";
			else
				responseObjStr = _responseObj.toString();

			return "Object Response (req: " + getRequestNumber() + "): "
					+ responseObjStr;
		}
	}

	public static class ExceptionResponse extends Response {
		private Exception _exceptionObj;

		public ExceptionResponse(short reqNum, Exception exceptionObj) {
			super(reqNum);
			_exceptionObj = exceptionObj;
		}

		public Exception getExceptionObject() {
			return _exceptionObj;
		}

		public String toString() {
			Throwable actual;

			// Unwraps a reflective call's wrapper so the text names the exception the invoked
			// method threw, e.g. "java.lang.IllegalStateException: msg" rather than
			// InvocationTargetException.
			if (_exceptionObj instanceof InvocationTargetException)
				actual = ((InvocationTargetException) _exceptionObj).getCause();
			else
				actual = _exceptionObj;
			String message = actual.getClass().getName() + ": " + actual.getMessage();

			return "Exception Response (req: " + getRequestNumber() + "): "
					+ message;
		}
	}
}
