// Stand-in for WOX (Web Objects in XML), which no registry serves. Reads back what SimpleWriter
// wrote: builds each object without calling its constructors and sets its fields.
package wox.serial;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

import sun.reflect.ReflectionFactory;

/**
 * Reads only the format of this package's SimpleWriter, not files written by WOX itself. Each read
 * call clears the id table first, so an idref can point only to an object already read in the same
 * call. A serial attribute is decoded as base64 Java serialization. A field is found by the class
 * name before '#' and the field name after it. Objects are built without running any constructor,
 * and a null read into a primitive field leaves that field at its default.
 */
public class SimpleReader implements ObjectReader
{
	private Map<String, Object> _objects = new HashMap<String, Object>();

	public SimpleReader()
	{
	}

	@Override
	public Object read(Element xob)
	{
		_objects.clear();
		return readObject(xob);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object readObject(Element el)
	{
		String ref = el.getAttributeValue(SimpleWriter.IDREF);
		if (ref != null)
			return _objects.get(ref);
		String typeName = el.getAttributeValue(SimpleWriter.TYPE);
		if (typeName == null)
			return null;
		try
		{
			Class<?> type = classFor(typeName);
			String value = el.getAttributeValue(SimpleWriter.VALUE);
			if (SimpleWriter.isSimple(type))
				return simpleValue(type, value);
			if (type.isEnum())
				return Enum.valueOf((Class) type, value);
			String id = el.getAttributeValue(SimpleWriter.ID);
			List<Element> children = el.getChildren();
			if (type.isArray())
			{
				Object array = Array.newInstance(type.getComponentType(), children.size());
				_objects.put(id, array);
				for (int i = 0; i < children.size(); i++)
					Array.set(array, i, readObject(children.get(i)));
				return array;
			}
			String serial = el.getAttributeValue(SimpleWriter.SERIAL);
			if (serial != null)
			{
				Object o = deserialize(serial);
				_objects.put(id, o);
				return o;
			}
			Object o = newInstance(type);
			_objects.put(id, o);
			for (Element fe : children)
			{
				String name = fe.getAttributeValue(SimpleWriter.NAME);
				int hash = name.indexOf('#');
				Field f = classFor(name.substring(0, hash)).getDeclaredField(name.substring(hash + 1));
				f.setAccessible(true);
				Object v = readObject(fe);
				if (f.getType().isPrimitive() && v == null)
					continue;
				f.set(o, v);
			}
			return o;
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Unable to read object of type " + typeName, e);
		}
	}

	private static Object simpleValue(Class<?> type, String value) throws ClassNotFoundException
	{
		if (type == String.class)
			return value;
		if (type == Integer.class)
			return Integer.valueOf(value);
		if (type == Long.class)
			return Long.valueOf(value);
		if (type == Short.class)
			return Short.valueOf(value);
		if (type == Byte.class)
			return Byte.valueOf(value);
		if (type == Boolean.class)
			return Boolean.valueOf(value);
		if (type == Character.class)
			return Character.valueOf(value.charAt(0));
		if (type == Double.class)
			return Double.valueOf(value);
		if (type == Float.class)
			return Float.valueOf(value);
		return classFor(value);
	}

	private static Class<?> classFor(String name) throws ClassNotFoundException
	{
		switch (name)
		{
			case "int": return int.class;
			case "long": return long.class;
			case "short": return short.class;
			case "byte": return byte.class;
			case "boolean": return boolean.class;
			case "char": return char.class;
			case "double": return double.class;
			case "float": return float.class;
			case "void": return void.class;
			default: return Class.forName(name, false, SimpleReader.class.getClassLoader());
		}
	}

	private static Object newInstance(Class<?> type) throws Exception
	{
		Constructor<?> objectCons = Object.class.getDeclaredConstructor();
		Constructor<?> cons = ReflectionFactory.getReflectionFactory().newConstructorForSerialization(type, objectCons);
		return cons.newInstance();
	}

	private static Object deserialize(String serial) throws Exception
	{
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(serial)))
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws java.io.IOException, ClassNotFoundException
			{
				return classFor(desc.getName());
			}
		};
		try
		{
			return in.readObject();
		}
		finally
		{
			in.close();
		}
	}
}
