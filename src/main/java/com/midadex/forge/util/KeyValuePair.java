/*
 * Read-only pair whose key is Comparable and whose value is any object.
 */
package com.midadex.forge.util;

public interface KeyValuePair
{
	Comparable getKey();
	
	Object getValue();
}
