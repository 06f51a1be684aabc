/*
 * Holds a comparable key and a value exactly as given; there are no setters, and null is not
 * rejected.
 */
package com.midadex.forge.util;

public class DefaultKeyValuePair implements KeyValuePair
{
	Comparable key;
	Object value;

	public DefaultKeyValuePair(Comparable key, Object value)
	{
		this.key = key;
		this.value = value;
	}

	public Comparable getKey()
	{
		return key;
	}

	public Object getValue()
	{
		return value;
	}
}
