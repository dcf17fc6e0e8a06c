package com.calsatro.common.process;

import java.io.BufferedReader;

/**
 * Builds the listeners that consume a child process's standard output and error.
 */
public interface ProcessOutputProvider
{
	public BufferedReaderListener buildListener_StdOut(BufferedReader br, String name, Process underlyingProcess);

	public BufferedReaderListener buildListener_StdErr(BufferedReader br, String name, Process underlyingProcess);
}
