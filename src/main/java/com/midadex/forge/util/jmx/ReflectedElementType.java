/*
 * Carries a dom4j Element across JMX as a one-item CompositeType whose "value" item holds the
 * element serialized with asXML, and parses that string back into an Element.
 */
package com.midadex.forge.util.jmx;

import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;

import javax.management.JMException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Open type that can convert to and from an XML Element.
 * The Element is represented internally as a String.
 */
class ReflectedElementType extends ReflectedOpenType {

  CompositeType xmlType;
  public OpenType getOpenType() { return xmlType; }
  
  public Object javaFromOpen(Object open) throws InstantiationException, IllegalAccessException, InvocationTargetException { 
    // The "value" item holds the XML text that openFromJava wrote.
    String value = (String) ((CompositeData)open).get("value");
    try {
      SAXReader reader = new SAXReader(PreferredDocumentFactory.getDocumentFactory());
      // never resolve external entities or DTDs from the supplied string
      reader.setEntityResolver(new EntityResolver() {
        // Every external entity or DTD reference resolves to an empty input, so parsing reads only
        // the supplied string.
        public InputSource resolveEntity(String publicId, String systemId) {
          return new InputSource(new StringReader(""));
        }
      });
      // detach removes the root from its freshly parsed Document, so callers can add it to another
      // tree.
      return reader.read(new StringReader(value)).getRootElement().detach();
    } catch (DocumentException e) {
      // Malformed XML surfaces as an unchecked exception that carries the offending string.
      throw new RuntimeException("Unable to create an Element from the string '"+value+"'",e);
    }
  }
  
  public Object openFromJava(Object java) throws IllegalAccessException, InvocationTargetException, OpenDataException { 
    String[] values = new String[1];
    values[0] = ((Element)java).asXML();
    return new CompositeDataSupport(xmlType,names,values);
  }
  
  /**
   * Java runs field initializers before the rest of the constructor body, so names is already set
   * when xmlType is built below.
   */
  String[] names = {"value"}; 
  
  public ReflectedElementType() {
    super(Element.class, String.class);
    String[] descriptions = {"xml element as a string"};
    OpenType[] openTypes = {SimpleType.STRING};
    try {
      // CompositeType's constructor throws a checked OpenDataException, a JMException, which is
      // rethrown unchecked so the constructor needs no throws clause.
      xmlType = new CompositeType("Element","xml element data",names,descriptions,openTypes);
    } catch (JMException jme) { throw new RuntimeException(jme); }
  }
}
