package com.calsatro.transport.test.servertoclient;

import com.calsatro.transport.exceptions.TransportException;

/**
 * Methods the test server calls on a test client.
 */
public interface TestInterface
{
	void voidMethod(String msg) throws TransportException;

	String responseMethod(String msg) throws TransportException;

	void exceptionMethod(String msg) throws TransportException, Exception;
}
