package com.midadex.forge.util.compiler;

import java.io.IOException;

/**
 * Thrown when javac cannot be run or reports errors; the message is javac's.
 */
public class JavacException extends Exception
{
    public JavacException(String message)
    {
        super(message);
    }

    public JavacException(IOException cause)
    {
        super(cause);
    }
}
