package com.calsatro.d20.common.rest.util;

import com.calsatro.d20.common.rest.exceptions.IncorrectJSONException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes bean properties by name. A property is named after its field without the
 * leading underscores ("_HPMax" is "HPMax"); getters and setters are matched ignoring case
 * ("gmNotes" finds getGMNotes).
 */
public final class ReflectionUtil {

	private ReflectionUtil() {
	}

	/**
	 * Calls the getter of every field carrying the annotation, keyed by property name. Fields
	 * without a public getter are left out. A getter that fails throws IllegalArgumentException.
	 */
	public static Map<String, Object> findAndCallGettersForAnnotatedProperty(Object target, Class<? extends Annotation> annotation) {
		Map<String, Method> getters = new HashMap<String, Method>();
		for (Method method : target.getClass().getMethods()) {
			if (method.getParameterCount() == 0 && method.getReturnType() != void.class)
				getters.put(method.getName().toLowerCase(), method);
		}

		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (!field.isAnnotationPresent(annotation))
					continue;
				String property = toPropertyName(field.getName());
				if (result.containsKey(property))
					continue;
				Method getter = getters.get("get" + property.toLowerCase());
				if (getter == null)
					getter = getters.get("is" + property.toLowerCase());
				if (getter == null)
					continue;
				try {
					result.put(property, getter.invoke(target));
				} catch (IllegalAccessException | InvocationTargetException e) {
					throw new IllegalArgumentException("Cannot read property " + property, e);
				}
			}
		}
		return result;
	}

	/**
	 * Calls the one-argument setter of the property with the text converted to its parameter type.
	 * With several setters of that name, a String one is tried first.
	 */
	public static void findAndCallSetters(Object target, String property, String value) throws IncorrectJSONException {
		String name = "set" + property;
		List<Method> setters = new ArrayList<Method>();
		for (Method method : target.getClass().getMethods()) {
			if (method.getParameterCount() == 1 && method.getName().equalsIgnoreCase(name)) {
				if (method.getParameterTypes()[0] == String.class)
					setters.add(0, method);
				else
					setters.add(method);
			}
		}
		if (setters.isEmpty())
			throw new IncorrectJSONException("Unknown property : " + property);

		for (Method setter : setters) {
			Object converted;
			try {
				converted = convert(value, setter.getParameterTypes()[0]);
			} catch (IllegalArgumentException e) {
				continue;
			}
			try {
				setter.invoke(target, converted);
				return;
			} catch (IllegalAccessException e) {
				throw new IncorrectJSONException("Cannot set property : " + property);
			} catch (InvocationTargetException e) {
				throw new IncorrectJSONException("Incorrect value for " + property + " : " + e.getCause());
			}
		}
		throw new IncorrectJSONException("Incorrect value for " + property + " : " + value);
	}

	private static String toPropertyName(String fieldName) {
		int i = 0;
		while (i < fieldName.length() - 1 && fieldName.charAt(i) == '_')
			i++;
		return fieldName.substring(i);
	}

	/**
	 * Throws IllegalArgumentException (NumberFormatException among them) when the text does not
	 * fit the type.
	 */
	private static Object convert(String value, Class<?> type) {
		if (type == String.class)
			return value;
		if (type == byte.class || type == Byte.class)
			return Byte.valueOf(value.trim());
		if (type == short.class || type == Short.class)
			return Short.valueOf(value.trim());
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(value.trim());
		if (type == long.class || type == Long.class)
			return Long.valueOf(value.trim());
		if (type == float.class || type == Float.class)
			return Float.valueOf(value.trim());
		if (type == double.class || type == Double.class)
			return Double.valueOf(value.trim());
		if (type == boolean.class || type == Boolean.class) {
			if ("true".equalsIgnoreCase(value.trim()) || "false".equalsIgnoreCase(value.trim()))
				return Boolean.valueOf(value.trim());
		}
		throw new IllegalArgumentException("Cannot convert to " + type.getName());
	}
}
