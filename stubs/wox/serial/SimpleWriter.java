// Stand-in for WOX (Web Objects in XML), which no registry serves. Writes an object graph as a
// jdom Element: values of plain types as text, arrays item by item, other objects field by field
// (with ids so shared and cyclic references come back as one object). JDK classes whose fields
// cannot be reached are kept as base64 Java serialization.
package wox.serial;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Base64;
import java.util.IdentityHashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Writes its own format, not the one WOX itself writes. Non-array objects whose class name starts
 * with "java." or "javax." are stored whole as base64 Java serialization, and a class that is not
 * Serializable makes write throw IllegalStateException. Field names carry the declaring class
 * before '#', so a superclass field hidden by a subclass field of the same name is still kept
 * apart.
 */
public class SimpleWriter implements ObjectWriter
{
	static final String OBJECT = "object", FIELD = "field", TYPE = "type", ID = "id", IDREF = "idref",
			NAME = "name", VALUE = "value", LENGTH = "length", SERIAL = "serial";

	private Map<Object, Integer> _ids = new IdentityHashMap<Object, Integer>();

	public SimpleWriter()
	{
	}

	@Override
	public Element write(Object o)
	{
		_ids.clear();
		return writeObject(o);
	}

	private Element writeObject(Object o)
	{
		Element el = new Element(OBJECT);
		if (o == null)
			return el;
		Class<?> type = o.getClass();
		if (isSimple(type))
		{
			el.setAttribute(TYPE, type.getName());
			el.setAttribute(VALUE, o instanceof Class ? ((Class<?>) o).getName() : String.valueOf(o));
			return el;
		}
		if (type.isEnum() || (type.getSuperclass() != null && type.getSuperclass().isEnum()))
		{
			el.setAttribute(TYPE, ((Enum<?>) o).getDeclaringClass().getName());
			el.setAttribute(VALUE, ((Enum<?>) o).name());
			return el;
		}
		Integer ref = _ids.get(o);
		if (ref != null)
		{
			el.setAttribute(IDREF, ref.toString());
			return el;
		}
		int id = _ids.size();
		_ids.put(o, Integer.valueOf(id));
		el.setAttribute(ID, Integer.toString(id));
		el.setAttribute(TYPE, type.getName());
		if (type.isArray())
		{
			int len = Array.getLength(o);
			el.setAttribute(LENGTH, Integer.toString(len));
			for (int i = 0; i < len; i++)
				el.addContent(writeObject(Array.get(o, i)));
			return el;
		}
		if (type.getName().startsWith("java.") || type.getName().startsWith("javax."))
		{
			el.setAttribute(SERIAL, serialize(o));
			return el;
		}
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
		{
			for (Field f : c.getDeclaredFields())
			{
				int mod = f.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic() && !f.getName().startsWith("this$"))
					continue;
				try
				{
					f.setAccessible(true);
					Element fe = writeObject(f.get(o));
					fe.setName(FIELD);
					fe.setAttribute(NAME, c.getName() + "#" + f.getName());
					el.addContent(fe);
				}
				catch (Exception e)
				{
					throw new IllegalStateException("Unable to write field " + f + " of " + type.getName(), e);
				}
			}
		}
		return el;
	}

	static boolean isSimple(Class<?> type)
	{
		return type == String.class || type == Integer.class || type == Long.class || type == Short.class
				|| type == Byte.class || type == Boolean.class || type == Character.class || type == Double.class
				|| type == Float.class || type == Class.class;
	}

	private static String serialize(Object o)
	{
		if (!(o instanceof Serializable))
			throw new IllegalStateException("Unable to write " + o.getClass().getName() + ": not Serializable");
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(o);
			out.close();
			return Base64.getEncoder().encodeToString(bytes.toByteArray());
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Unable to write " + o.getClass().getName(), e);
		}
	}
}
