package com.midadex.forge.util.parsers;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

/**
 * Base class for character-buffered parsing. It is useful in cases where parsing
 * is facilitated by being able to freely look backward and forward within the
 * input source while parsing.  Freely accessing data forwards and backwards in
 * an input stream normally requires explicitly buffering the data being parsed.
 * This class makes such access easier by keeping the entire contents of the
 * input stream buffered (in characters) in memory, from the last advance
 * operation to the end of the input stream.
 *
 */
public abstract class CharParser
{
    int chunkSize = 1024;
    Reader reader;
    /**
     * The buffer is sized from the default 1024 before a constructor can change chunkSize, so its
     * first length is 1024 whatever chunk size is given; readToBuffer grows it on demand.
     */
    char[] buffer = new char[chunkSize];
    int count = 0;
    int pos = 0;

    /**
     * Creates a parser with the default chunk size.
     *
     * @param reader The Reader to wrap and buffer.
     */
    protected CharParser(Reader reader)
    {
        this.reader = reader;
    }

    /**
     * Constructor with chunk size.
     *
     * @param reader The Reader to wrap and buffer.
     * @param chunkSize The size of the buffer unit increments as the buffer is
     * resized.
     */
    protected CharParser(Reader reader, int chunkSize)
    {
        this.reader = reader;
        this.chunkSize = chunkSize;
    }

    /**
     * Reads the wrapped Reader to the internal buffer, by reading ahead until the
     * next chunk of <code>chunkSize</code> characters is read into the buffer.
     * The buffer is resized if necessary, making room up front for the
     * <code>unused + chunk</code> size.
     *
     * @return The total number of characters read from the Reader, or -1 if end
     * of file was encountered.
     */
    protected int readToBuffer() throws IOException
    {
        int len = count - pos;
        // If the unread characters plus a full chunk fit, they are shifted down to index 0 in
        // place and no new array is made.
        if (len + chunkSize <= buffer.length)
        {
            System.arraycopy(buffer, pos, buffer, 0, len);
        }
        else
        {
            int size = buffer.length;
            // The size doubles until unread plus one chunk fits. For example, with length 1024,
            // 300 unread and chunkSize 1024, 1324 does not fit, so the size becomes 2048.
            while (size < (count - pos + chunkSize))
                size = size << 1;
            char[] tmp = new char[size];
            System.arraycopy(buffer, pos, tmp, 0, len);
            buffer = tmp;
        }

        count = len;
        pos = 0;

        // There is always room for chunkSize characters after the unread ones. The return value
        // counts only this read, which may be fewer than chunkSize.
        int read = reader.read(buffer, len, chunkSize);
        
        if (read != -1)
            count += read;
        
        return read;
    }

    /**
     * Returns a <code>CharSequence</code> from the current position to the end of
     * the buffer.
     *
     * @return a sequence of all unparsed characters in the buffer.
     */
    protected CharSequence getCharSequence()
    {
        // CharBuffer.wrap shares the array, so the sequence goes stale once readToBuffer shifts or
        // replaces the buffer.
        return CharBuffer.wrap(buffer, pos, count - pos);
    }

    /**
     * Allocates a <code>String</code> using the specified length, starting at the
     * current position.
     *
     * @param length The length of the resulting String.
     * @return A string of the specified length, starting at the current position.
     */
    protected String getString(int length)
    {
        // length must not exceed count - pos, or the result takes stale characters beyond the data
        // read.
        return new String(buffer, pos, length);
    }

    /**
     * Advances the current position in the input stream.
     *
     * @param num The number of characters to advance.
     */
    protected void advance(int num)
    {
        // No bounds check is done; callers advance only over characters already in the buffer.
        pos += num;
    }

    /**
     * Returns the current position in the buffered input stream.
     *
     * @return The current index of the input stream.
     */
    protected int getPosition()
    {
        return pos;
    }
}
