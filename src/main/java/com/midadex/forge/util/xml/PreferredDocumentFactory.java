/*
 * Holds one ThreadSafeXPathDocumentFactory, created when the class loads, and returns that same
 * instance to every caller.
 */
package com.midadex.forge.util.xml;

import org.dom4j.DocumentFactory;

public class PreferredDocumentFactory
{
    final static DocumentFactory documentFactoryInstance = new ThreadSafeXPathDocumentFactory();
    public static DocumentFactory getDocumentFactory() {
        return documentFactoryInstance;
    }  
}
