package com.midadex.forge.util.parsers;

import java.io.IOException;

/**
 * Interface for field parsers. Defines operations for accessing fields in a
 * record, where the fields are presumably represented as human-readable strings
 * delimited in some manner.
 *
 */
public interface FieldParser
{
    /**
     * Returns a <code>String</code> array containing the fields in the next
     * record, or null if the end of the input stream is reached.
     */
    public String[] getFields() throws IOException;

    /**
     * Returns a <code>String</code> array containing the fields in the
     * specified line, or null if the line is null.
     *
     * @param line the line to parse into fields
     * @return a <code>String</code> array containing the fields in the line, or
     * null if the line is null.
     */
    public String[] getFields(String line);
}
