package com.midadex.forge.util.parsers;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Parser for records composed of delimited fields. Uses <code>String</code>
 * objects as delimiters (rather than patterns).  The parser is initialized
 * either with defaults tab and newline are used for field and line delimiters
 * respectively, or with user-specified field/line delimeters. The parser stores
 * the entire contents of the input stream buffered (in characters) in memory,
 * from the last advance operation to the end of the input stream.  Commonly, the
 * buffered input stream is exhausted by the end of the parsing operation,
 * however, in such instances as when parsing header information, the buffered
 * input stream contains the <b>unparsed</b> content of the input stream.
 *
 * <p>
 * This class is not thread-safe.
 *
 */
public class DelimitedParser extends CharParser implements FieldParser
{
    /**
     * Default field delimiter is a tab.
     */
    String fieldDelimiter = "\t"; // tab
    
    /**
     * Default line delimiter is a newline.
     */
    String lineDelimiter = "\n"; // newline

    /**
     * Creates a <code>DelimitedParser</code> using default tab and newline field
     * and line delimiters.
     *
     * @param reader The reader to be parsed.
     */
    public DelimitedParser(Reader reader)
    {
        super(reader);
    }

    /**
     * Creates a <code>DelimitedParser</code> using the specified field and
     * line delimiters.
     *
     * @param reader The reader to be parsed.
     * @param fieldDelimiter The delimiter for fields in a record.
     * @param lineDelimiter The delimiter for lines in a record.
     */
    public DelimitedParser(Reader reader, 
        String fieldDelimiter, String lineDelimiter)
    {
        super(reader);
        this.fieldDelimiter = fieldDelimiter;
        this.lineDelimiter = lineDelimiter;
    }

    /**
     * Reads a line from the contained reader and returns the fields in the line
     * as an array of <code>String</code> objects.
     *
     * @return Array of fields in the next line, or null if end of input stream
     * reached.
     *
     * @throws IOException When reading the line.
     */
    public String[] getFields() throws IOException {
        return getFields(getLine());
    }

    /**
     * Parses a line and returns the fields within as an array of
     * <code>String</code>s using the fieldDelimiter.
     *
     * @param line The line to parse
     * @return Array of fields in the line, or null if the line is null.
     */
    public String[] getFields(String line)
    {
        if (line == null)
            return null;

        ArrayList fields = new ArrayList();

        int pos = 0;
        int len;

        // Adjacent delimiters give empty fields: "a\t\tb" yields ["a", "", "b"].
        while ((len = line.indexOf(fieldDelimiter, pos)) != -1)
        {
            fields.add(line.substring(pos, len));
            pos = len + fieldDelimiter.length();
        }

        // An empty line gives zero fields, not one empty field, while "a\t" still gives ["a", ""].
        if (line.length() > 0)
        {
            fields.add(line.substring(pos));
        }

        String[] array = new String[fields.size()];
        return (String[])fields.toArray(array);
    }

    private String getLine() throws IOException
    {
        CharSequence chars;
        int startPos = 0;
        int pos;

        // Each pass searches the unread characters; after a read, the search resumes a delimiter's
        // length before the old end, so a delimiter split across two reads is still found. The
        // offset stays valid because readToBuffer moves the unread data to index 0.
        while ((pos = indexOf(chars = getCharSequence(), startPos, lineDelimiter)) == -1)
        {
            startPos = chars.length() > lineDelimiter.length() ?
                chars.length() - lineDelimiter.length() : 0;

            // At end of input, leftover text without a trailing delimiter becomes the last line;
            // null is returned only when nothing is left.
            if (readToBuffer() == -1)
            {
                if (chars.length() == 0)
                    return null;
                else
                    break;
            }
        }

        // pos is -1 only on the end-of-input break, where the whole remainder is the line.
        int length = pos == -1 ? chars.length() : pos;
        String line = getString(length);
        advance(length);

        if (pos != -1)
        {
            // The delimiter is consumed but not included in the returned line.
            advance(lineDelimiter.length());
        }

        return line;
    }

    private int indexOf(CharSequence chars, int start, String str)
    {
        int i = start;
        int j = 0;
        while (i < chars.length())
        {
            if (chars.charAt(i++) == lineDelimiter.charAt(j))
                j++;
            else
            {
                // restart the match one character after the previous attempt
                i -= j;
                j = 0;
            }
            // i is one past the match here, so this is the index of the delimiter's first
            // character.
            if (j == lineDelimiter.length())
                return i - lineDelimiter.length();
        }

        return -1;
    }
}
