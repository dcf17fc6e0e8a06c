package com.calsatro.transport.test.clienttoserver;

import com.calsatro.transport.exceptions.TransportException;

/**
 * Methods the test client calls on the test server.
 */
public interface TestInterface
{
	void voidMethod(String msg) throws TransportException;

	String responseMethod(String msg) throws TransportException;

	void exceptionMethod(String msg) throws TransportException, Exception;
}
