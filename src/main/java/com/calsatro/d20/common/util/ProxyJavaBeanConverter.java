package com.calsatro.d20.common.util;

import com.thoughtworks.xstream.alias.ClassMapper;
import com.thoughtworks.xstream.converters.javabean.JavaBeanConverter;

import java.util.Collection;
import java.util.Map;

/**
 * Stores the application's own classes as JavaBeans, through their getter and setter pairs (many
 * keep deprecated accessors only for this). It takes only classes outside the JDK that have a
 * public no-argument constructor and are neither collections nor maps; everything else is left to
 * the other converters, so classes without that constructor fall back to field reflection.
 */
public class ProxyJavaBeanConverter extends JavaBeanConverter {

	public ProxyJavaBeanConverter(ClassMapper mapper, String classAttributeIdentifier) {
		super(mapper, classAttributeIdentifier);
	}

	@Override
	public boolean canConvert(Class type) {
		if (null == type || type.isArray() || type.isPrimitive() || type.isInterface())
			return false;
		// Collections and maps keep their contents only through their own converters.
		if (Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type))
			return false;
		String name = type.getName();
		if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("sun.") || name.startsWith("com.sun."))
			return false;
		return super.canConvert(type);
	}
}
