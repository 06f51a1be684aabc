package com.midadex.forge.util;

import java.lang.reflect.Array;
import java.util.Arrays;

/** Scalar and vector routines for when arrays appear within collections and maps. */
public class ArrayHelper {
	/** Determine if the two objects should be considered equal for the purposes of map key comparison.
	 * Distinguishes between array-valued objects and their contained objects to achieve proper map functionality
	 * when arrays appear as map keys. */
	public static boolean equals(Object a, Object b) {
		if(a == null)
			return b == null;
		if(b == null)
			return false;
		Class arrayClass = a.getClass();
		// Differing runtime classes are never equal, even when equals would agree: an ArrayList
		// and a LinkedList with the same elements compare false.
		if(!arrayClass.equals(b.getClass()))
			return false;
		if(!arrayClass.isArray())
			return a.equals(b);
		int n = Array.getLength(a);
		if(n != Array.getLength(b))
			return false;
		Class componentClass = arrayClass.getComponentType();

		// Nested arrays recurse, so two int[][] compare by element contents rather than by row
		// references.
		if(componentClass.isArray()) {
			for(int i = 0; i < n; ++i) {
				if(!equals(Array.get(a, i), Array.get(b, i)))
					return false;
			}
			return true;
		} else {
			// Each primitive component type needs its own Arrays.equals overload, because a
			// primitive array cannot be cast to Object[].
			if(componentClass.equals(boolean.class))
				return Arrays.equals((boolean [])a, (boolean [])b);
			if(componentClass.equals(byte.class))
				return Arrays.equals((byte [])a, (byte [])b);
			if(componentClass.equals(char.class))
				return Arrays.equals((char [])a, (char [])b);
			if(componentClass.equals(double.class))
				return Arrays.equals((double [])a, (double [])b);
			if(componentClass.equals(float.class))
				return Arrays.equals((float [])a, (float [])b);
			if(componentClass.equals(int.class))
				return Arrays.equals((int [])a, (int [])b);
			if(componentClass.equals(long.class))
				return Arrays.equals((long [])a, (long [])b);
			if(componentClass.equals(short.class))
				return Arrays.equals((short [])a, (short [])b);
			return Arrays.equals((Object [])a, (Object [])b);
		}
	}
}
