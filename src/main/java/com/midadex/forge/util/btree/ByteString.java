/*
 * Wraps a byte array as a comparable key that orders byte by byte as signed values, with a shorter
 * string sorting before any longer one that starts with it; equality and hashing follow the same
 * contents.
 */
package com.midadex.forge.util.btree;

/**
 * Byte string key of the btree, compared byte by byte; a proper prefix sorts first.
 *
 */
public class ByteString implements Comparable {
    byte[] bytes;
    public ByteString() { bytes = new byte[0]; }
    public ByteString(byte[] bytes) { this.bytes = bytes; }

    public int compareTo(Object other) {
	ByteString o = (ByteString) other;

	int compare = 0;
	int len = StrictMath.min(length(), o.length());
	// Stops at the first differing byte; for {1,2} against {1,2,3} no byte differs, so the length
	// difference -1 decides.
	for (int i = 0; i < len && (compare = bytes[i] - o.bytes[i]) == 0; i++);

	return compare == 0 ? length() - o.length() : compare;
    }

    public boolean equals(final Object other) {
	return compareTo(other) == 0;
    }

    public int hashCode() {
	int result = 23;
	for (int i = 0; i < length(); i++) 
	    result = 31 * result + bytes[i];
	return result;
    }

    public String toString() {
	String ret = "";
	// Joins decimal byte values with "|", so {1,-2} gives "1|-2".
	for (int i = 0; i < length(); i++) 
	    ret += new Byte(bytes[i]).toString() + (i < length() - 1 ? "|" : "");
	return ret;
    }

    public int getPrefixLength(ByteString other) {
	int i;
	int len = StrictMath.min(length(), other.length());
	// Counts matching leading bytes: {1,2,5} and {1,2,7} give 2.
	for (i = 0; i < len && bytes[i] == other.bytes[i]; i++);
	return i;
    }

    public int length() { return bytes.length; }
    public byte[] bytes() { return bytes; }
}
