package com.midadex.forge.util.parsers;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for records composed of delimited fields. Uses regular expression
 * patterns to match fields and lines.  The parser is initialized
 * either with defaults (non-tab and non-newline runs are used for fields and
 * lines respectively), or with user-specified field/line patterns. The parser stores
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
public class DelimitedRegexParser extends CharParser implements FieldParser
{
    /**
     * Default pattern for a field is one or more non-tabs.
     */
    Pattern fieldPattern = Pattern.compile("[^\t]+");
    
    /**
     * Default pattern for a line is one or more non-newlines.
     */
    Pattern linePattern = Pattern.compile("[^\n]+");

    /**
     * Creates a <code>DelimitedRegexParser</code> using the default field and
     * line-determining Regular Expressions.
     *
     * @param reader The reader to be parsed.
     */
    public DelimitedRegexParser(Reader reader)
    {
        super(reader);
    }

    /**
     * Creates a <code>DelimitedRegexParser</code> using the specified field and
     * line-determining Regular Expressions.
     *
     * @param reader The reader to be parsed.
     * @param fieldRegex The regular expression to use for field matching.
     * @param lineRegex The regular expression to use for line matching.
     */
    public DelimitedRegexParser(Reader reader, String fieldRegex, String lineRegex)
    {
        super(reader);
        fieldPattern = Pattern.compile(fieldRegex);
        linePattern = Pattern.compile(lineRegex);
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
    public String[] getFields() throws IOException
    {
        return getFields(getLine());
    }

    /**
     * Parses a line and returns the fields within as an array of
     * <code>String</code>s using the fieldPattern.
     *
     * @param line The line to parse
     * @return Array of fields in the line, or null if the line is null.
     */
    public String[] getFields(String line)
    {
        if (line == null)
            return null;

        ArrayList fields = new ArrayList();
        Matcher matcher = fieldPattern.matcher(line);

        // With the default pattern, empty fields are dropped: "a\t\tb" yields ["a", "b"].
        while (matcher.find())
        {
            fields.add(matcher.group());
        }

        String[] array = new String[fields.size()];
        return (String[])fields.toArray(array);
    }

    private String getLine() throws IOException
    {
        while (true)
        {
            CharSequence chars = getCharSequence();
            Matcher matcher = linePattern.matcher(chars);
            // find skips any characters before a match, so with the default pattern blank lines
            // are never returned. With no match, more input is read and the search repeats; null
            // comes only at end of input, and unmatched text stays buffered.
            if (matcher.find())
            {
                // A match that runs to the end of the buffer may be cut short by the read
                // boundary, so more input is read and the match is retried from the same position.
                if (matcher.end() == chars.length())
                {
                    // At end of input, the match touching the end is taken as the last line.
                    if (readToBuffer() != -1)
                    {
                        continue;
                    }
                }
                // Only up to the match end is consumed; the delimiter after it is passed over by
                // the next find.
                advance(matcher.end());
                return matcher.group();
            }

            // No more lines found
            if (readToBuffer() == -1)
                return null;
        }
    }
}
