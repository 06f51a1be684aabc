/*
 * Exposes a dom4j XPath as a plain STRING open type that holds the expression text, with no
 * composite wrapper.
 */
package com.midadex.forge.util.jmx;

import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.lang.reflect.InvocationTargetException;

import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.dom4j.XPath;

/**
 * Represents an XPath object and how to convert it to a simple
 * Open Type. Basically envelops
 * <i>org.dom4j.DocumentFactory.createXPath()</i>.
 */
class ReflectedXPathType extends ReflectedOpenType {
  public OpenType getOpenType() { return SimpleType.STRING; }
  public Object javaFromOpen(Object open) throws InstantiationException, IllegalAccessException, InvocationTargetException { 
    // The open value must be a String; each call compiles a new XPath from it through the
    // preferred document factory.
    return PreferredDocumentFactory.getDocumentFactory().createXPath((String) open);
  }
  public Object openFromJava(Object java) throws IllegalAccessException, InvocationTargetException, OpenDataException { 
    // getText returns the expression string, so converting to open and back yields an XPath for
    // the same expression.
    return ((XPath)java).getText();
  }
  public ReflectedXPathType() {
    super(XPath.class, String.class);
  }
}
