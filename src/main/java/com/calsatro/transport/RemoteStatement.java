/*
 * Bundles a method name with its parameter types and argument values into one serializable unit,
 * and formats it as a short signature for logging. The getters hand back the stored arrays
 * themselves, not copies.
 */
package com.calsatro.transport;

import java.io.Serializable;

public class RemoteStatement implements Serializable
{
	private String _methodName;
	private Class [] _paramTypes;
	private Object [] _params;
	
	public RemoteStatement(String methodName, Class [] paramTypes, Object [] params)
	{
		_methodName = methodName;
		_paramTypes = paramTypes;
		_params = params;
	}
 
	/**
	 * Keeps only the text after the last dot, so "java.lang.String" becomes "String". A nested
	 * class keeps its "$", as in "Outer$Inner". A name with no dot is returned whole.
	 */
	private static String getJustClassname(Class theClass)
	{
		String fullName = theClass.getName();

		int index = fullName.lastIndexOf('.');

		if (index == -1)
		{
			return fullName;
		}

		return fullName.substring(index + 1);
	}
	
	public String toString()
	{
		StringBuffer buf = new StringBuffer(_methodName);
		buf.append("(");
		
		// Only the types are printed, never the argument values. For example, "put" with String
		// and Integer gives "put(String, Integer)", and with no types it gives "put()".
		int num = _paramTypes.length;
		for(int i = 0; i < num; i++)
		{
			buf.append(getJustClassname(_paramTypes[i]));
			if(i < num - 1)
				buf.append(", ");
		}
		
		buf.append(")");
		return new String(buf);
	}
	
	public String getMethodName()
	{
		return _methodName;
	}
	
	public Class [] getParamTypes()
	{
		return _paramTypes;
	}
	
	public Object [] getParams()
	{
		return _params;
	}
}
