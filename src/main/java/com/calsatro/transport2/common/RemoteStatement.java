package com.calsatro.transport2.common;

import java.io.Serializable;

/**
 * Execution Intention.
 * 
 * 
 */

public class RemoteStatement implements Serializable {
	private String _methodName;
	private Object[] _params;

	public RemoteStatement(final String methodName, final Object[] params) {
		_methodName = methodName;
		_params = params;
	}

	/**
	 * Returns just the classname of the given class and strips off the package
	 * extension.
	 * 
	 *         foo.bar.BadClass -> BadClass
	 * 
	 * @param theClass
	 *            The Class
	 * 
	 * @return The Stripped Classname
	 */
	private static String getJustClassname(Class theClass) {
		String fullName = theClass.getName();
		int index = fullName.lastIndexOf('.');
		if (index == -1) {
			return fullName;
		}
		return fullName.substring(index + 1);
	}

	/**
	 * Describes the statement as the method name followed by the simple class
	 * names of its parameters.
	 * 
	 * @return The methodcall string
	 */
	public String toString() {
		final StringBuilder buf = new StringBuilder(_methodName);
		buf.append('(');

		final int num = (_params == null) ? 0 : _params.length;

		for (int i = 0; i < num; i++) {
			buf.append((_params[i] == null) ? "null" : getJustClassname(_params[i].getClass()));
			if (i < (num - 1)) {
				buf.append(", ");
			}
		}

		buf.append(')');

		return buf.toString();
	}

	public String getMethodName() {
		return _methodName;
	}

	public Object[] getParams() {
		return _params;
	}
}
