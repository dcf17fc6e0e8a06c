package com.lorbenix.common.control;

import com.lorbenix.common.control.exception.VerificationException;

/**
 * Something whose input can be checked before it is used.
 */
public interface Verifiable
{
	public void verify() throws VerificationException;
}
