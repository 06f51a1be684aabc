/*
 * Resolves XPath functions by asking the wrapped context first. If that context throws
 * UnresolvableException, it falls back to the functions this SimpleFunctionContext holds itself.
 */
package com.midadex.forge.util.xml;

import org.jaxen.Function;
import org.jaxen.FunctionContext;
import org.jaxen.SimpleFunctionContext;
import org.jaxen.UnresolvableException;

public class FunctionContextWrapper extends SimpleFunctionContext
{
    FunctionContext contained;
    public FunctionContextWrapper(FunctionContext contained)
    {
        this.contained = contained;
    }

    public Function getFunction(String namespaceURI, String prefix, String localName) throws UnresolvableException
    {
        Function ret;
        try {
            ret = contained.getFunction(namespaceURI, prefix, localName);
        }
        catch (UnresolvableException e) {
            // If the inherited lookup cannot resolve the name either, its own
            // UnresolvableException goes to the caller.
            ret = super.getFunction(namespaceURI, prefix, localName);
        }
        return ret;
    }
}
