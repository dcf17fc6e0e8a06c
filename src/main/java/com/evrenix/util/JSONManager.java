package com.evrenix.util;

import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads a JSON document's top level properties and writes objects as JSON. JSON objects are read
 * as LinkedHashMap and arrays as ArrayList. Objects are written field by field, as the game's models
 * hold them, and an object met again is written as its "@id".
 */
public class JSONManager
{
	private final ObjectMapper _mapper = new ObjectMapper().setVisibility(PropertyAccessor.ALL, Visibility.NONE).setVisibility(PropertyAccessor.FIELD, Visibility.ANY).addMixIn(Object.class, Identified.class);

	@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
	private interface Identified
	{
	}

	private Map<String, Object> _properties = new LinkedHashMap<String, Object>();

	public JSONManager()
	{
	}

	/**
	 * Throws UserVisibleException if the file cannot be read as a JSON object.
	 */
	@SuppressWarnings("unchecked")
	public void initFile(File file) throws UserVisibleException
	{
		try
		{
			_properties = _mapper.readValue(file, LinkedHashMap.class);
		}
		catch (IOException ioe)
		{
			throw new UserVisibleException("Unable to read the JSON file: " + file.getAbsolutePath(), ioe);
		}
	}

	/** The value of the top level property, or null if absent. */
	public Object getPropertyByStringKey(String key)
	{
		return _properties.get(key);
	}

	public String convertObjectToJSON(Class<?> type, Object obj) throws IOException
	{
		return _mapper.writerFor(type).writeValueAsString(obj);
	}
}
