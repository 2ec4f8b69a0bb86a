/*
 * Wraps a string-keyed HashMap of values. It can be filled through the set overloads or parsed
 * from JSON text, and read back as a string map or as JSON text.
 */
package com.mileren.newton;

import com.mileren.newton.exceptions.SimpleObjectException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleObject
{
	private Map<String,Object> data;

	public SimpleObject()
	{
		this.data = new HashMap<String,Object>();
	}

	/**
	 * Copies each top-level key, with nested objects and arrays stored as parsed; throws
	 * SimpleObjectException when the text does not parse.
	 */
	public static SimpleObject fromJSONObject(String jsonObject) throws SimpleObjectException
	{
		SimpleObject sObj = new SimpleObject();
		try
		{
			JSONObject jObj = new JSONObject(jsonObject);

			Iterator<?> keys = jObj.keys();
			while( keys.hasNext() )
			{
				String key = (String)keys.next();
				sObj.set(key, jObj.get(key));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			sObj = null;
			throw new SimpleObjectException("Invalid json: "+jsonObject);
		}
		return sObj;
	}

	/**
	 * Booleans become true or false and every other value goes through string concatenation, so 3
	 * becomes "3" and a null value becomes "null".
	 */
	public Map<String, String> toMap()
	{
		Map<String,String> m = new HashMap<String,String>();
		for(Map.Entry<String, Object> e : this.data.entrySet())
		{
			Object o = e.getValue();
			if(o instanceof Boolean)
			{
				boolean v = (Boolean) e.getValue();
				m.put(e.getKey(), v ? "true" : "false" );
			}
			else m.put(e.getKey(), e.getValue()+"");
		}
		return m;
	}

	@Override
	public String toString()
	{
		String result = null;
		if(null != data)
		{
			try
			{
				// Any failure while serializing, not only a JSON error, yields the text null
				// instead of throwing.
				JSONObject jObj = new JSONObject(data);
				result = jObj.toString();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = "null";
			}
		}
		else result = "null";
		return result;
	}

	/**
	 * All overloads store into the same map, so a repeated key replaces its value whatever the
	 * type; primitives are stored boxed as Float, Integer or Boolean.
	 */
	public void set(String key, String value)
	{
		data.put(key,value);
	}

	public void set(String key, float value)
	{
		data.put(key,value);
	}

	public void set(String key, int value)
	{
		data.put(key,value);
	}

	public void set(String key, boolean value)
	{
		data.put(key,value);
	}

	public void set(String key, Object value)
	{
		data.put(key,value);
	}
}
