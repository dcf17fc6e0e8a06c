package com.calsatro.d20.common.util;

import com.thoughtworks.xstream.alias.ClassMapper;
import com.thoughtworks.xstream.converters.javabean.JavaBeanConverter;

/**
 * Stores the application's own classes as JavaBeans, through their getter and setter pairs (many
 * keep deprecated accessors only for this). It takes only classes with a public no-argument
 * constructor outside the JDK; everything else is left to the other converters, so JDK types keep
 * their own converters and classes without that constructor fall back to field reflection.
 */
public class ProxyJavaBeanConverter extends JavaBeanConverter {

	public ProxyJavaBeanConverter(ClassMapper mapper, String classAttributeIdentifier) {
		super(mapper, classAttributeIdentifier);
	}

	@Override
	public boolean canConvert(Class type) {
		if (null == type || type.isArray() || type.isPrimitive() || type.isInterface())
			return false;
		String name = type.getName();
		if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("sun.") || name.startsWith("com.sun."))
			return false;
		return super.canConvert(type);
	}
}
