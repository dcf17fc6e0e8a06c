/*
 * readObjectIgnoreSerial opens the file, wraps it buffered in this stream and reads one object
 * from it. For each class descriptor read, readClassDescriptor loads the local class of that name
 * and substitutes its descriptor when the serialVersionUIDs differ.
 */
package com.evrenix.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads objects saved by an older build whose classes have since changed their serialVersionUID:
 * the stream's class descriptors are replaced by the ones of the local classes.
 */
public final class OldObjectDeserializer extends ObjectInputStream
{
	private OldObjectDeserializer(InputStream in) throws IOException
	{
		super(in);
	}

	@Override
	protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException
	{
		final ObjectStreamClass streamDesc = super.readClassDescriptor();
		final Class<?> localClass;
		try
		{
			// Loaded without initializing, through the context class loader; an unknown class
			// keeps the stream's descriptor.
			localClass = Class.forName(streamDesc.getName(), false, Thread.currentThread().getContextClassLoader());
		}
		catch (ClassNotFoundException cnfe)
		{
			return streamDesc;
		}
		final ObjectStreamClass localDesc = ObjectStreamClass.lookup(localClass);
		if (localDesc != null && localDesc.getSerialVersionUID() != streamDesc.getSerialVersionUID())
			return localDesc;
		return streamDesc;
	}

	public static Object readObjectIgnoreSerial(File file) throws IOException, ClassNotFoundException
	{
		final FileInputStream fileIn = new FileInputStream(file);
		final OldObjectDeserializer in;
		try
		{
			in = new OldObjectDeserializer(new BufferedInputStream(fileIn));
		}
		catch (IOException e)
		{
			// The constructor reads the stream header, so on failure nothing owns fileIn yet; once
			// built, closing in closes the whole chain.
			fileIn.close();
			throw e;
		}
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
