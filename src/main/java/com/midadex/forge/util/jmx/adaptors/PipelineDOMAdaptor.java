/*
 * Converts a registered pipeline bean into an XML element. Its nested converter reads every
 * attribute and turns "Components" into one element per component bean and "Links" into Link
 * elements. Any other attribute that passes includeAttribute goes through basicConverter. Each
 * group is sorted, then they are joined as attributes, components, links. pipelineAsDocument wraps
 * that element in a document and rethrows a ConfigurationFailure's JMException or IOException
 * cause directly.
 */
package com.midadex.forge.util.jmx.adaptors;

import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.OpenMBeanAttributeInfo;
import javax.management.openmbean.OpenType;

import org.dom4j.Document;
import org.dom4j.Element;

public class PipelineDOMAdaptor extends DOMAdaptor {
  Logger log = Logger.getLogger(PipelineDOMAdaptor.class.getName());

  /**
   * Passes "Pipeline" to the base converter; subclasses change which plain attributes appear by
   * overriding includeAttribute.
   */
  class PipelineMBeanConverter extends MBeanConverter {

    @Override
    protected List subElements(ObjectName objectName) throws ConfigurationFailure {
      try {
        List attributes = new ArrayList();
        List components = new ArrayList();
        List links = new ArrayList();

        MBeanInfo mbeanInfo = mbeanServer.getMBeanInfo(objectName);
        MBeanAttributeInfo attrs[] = mbeanInfo.getAttributes();

        for (int i = 0; i < attrs.length; i++) {
          OpenMBeanAttributeInfo omai = (OpenMBeanAttributeInfo) attrs[i];
          String attributeName = omai.getName();
          OpenType openType = omai.getOpenType();
          // Values are read for every attribute, including ones includeAttribute later drops.
          Object value = mbeanServer.getAttribute(objectName, attributeName);

          // Exact case-sensitive match, unlike the case-insensitive skip in
          // DeclarationAdaptor.getDeclarationXML.
          if (attributeName.equals("Components")) {
            components.addAll(components((ObjectName[]) value));
          } else if (attributeName.equals("Links")) {
            links.addAll(links(omai.getOpenType(), value));
          } else {
            if (includeAttribute(omai)) {
              attributes.add(basicConverter(attributeName, openType).getElement(value));
            }
          }
        }

        // Sort each group of children.

        Comparator comparator = new Comparator() {
          // Orders elements by their local element name.
          public int compare(Object o1, Object o2) {
            return ((Element) o1).getQName().getName().compareTo(((Element) o2).getQName().getName());
          }
        };

        Collections.sort(attributes, comparator);
        Collections.sort(components, comparator);

        // Each component's children are detached, sorted by element name and re-appended, so their
        // order no longer depends on attribute order in the bean info.
        for (Iterator i = components.iterator(); i.hasNext();) {
          Element e = (Element) i.next();
          List l = new ArrayList();
          for (Iterator j = e.elements().iterator(); j.hasNext();) {
            Element attr = (Element) j.next();
            l.add(attr.detach());
          }
          Collections.sort(l, comparator);
          e.elements().addAll(l);
        }

        // Finally, whack all the resulting elements together
        // and return the list to the caller.

        Collections.sort(links, new Comparator() {
          // Orders link endpoints by component string, then by port string.
          int comparePort(Element e1, Element e2) {
            int r = e1.attribute("component").getValue().compareTo(e2.attribute("component").getValue());

            if (r == 0) {
              r = e1.attribute("port").getValue().compareTo(e2.attribute("port").getValue());
            }

            return r;
          }

          // Links sort by their from endpoint, then their to endpoint; from A:in sorts before from
          // A:out, and equal from endpoints fall back to to.
          public int compare(Object o1, Object o2) {
            Element e1 = (Element) o1;
            Element e2 = (Element) o2;

            int r = comparePort(e1.element("from"), e2.element("from"));

            if (r == 0) {
              r = comparePort(e1.element("to"), e2.element("to"));
            }
            return r;
          }
        });

        // Fixed output order: plain attributes, then components, then links.
        List result = new ArrayList(attributes);
        result.addAll(components);
        result.addAll(links);

        return result;

      } catch (JMException jme) {
        throw new ConfigurationFailure(jme);
      } catch (IOException ioe) {
        throw new ConfigurationFailure(ioe);
      }
    }

    @Override
    protected boolean includeAttribute(OpenMBeanAttributeInfo omai) {
      // By default only attributes that are both readable and writable appear.
      return omai.isReadable() && omai.isWritable();
    }

    /**
     * Each component name is converted with a plain MBeanConverter, so components get no
     * pipeline-specific handling.
     */
    List components(ObjectName componentNames[]) throws ConfigurationFailure {
      List result = new ArrayList();

      for (int i = 0; i < componentNames.length; i++) {
        ObjectName componentName = componentNames[i];
        result.add(new MBeanConverter().getElement(componentName));
      }
      return result;
    }

    /**
     * The Links open type must be an ArrayType and its value an Object array; every entry becomes
     * an element named "Link".
     */
    List links(OpenType openType, Object value) throws ConfigurationFailure {
      OpenType elementType = ((ArrayType) openType).getElementOpenType();
      Object links[] = (Object[]) value;

      List result = new ArrayList();
      for (int i = 0; i < links.length; i++) {
        result.add(basicConverter("Link", elementType).getElement(links[i]));
      }
      return result;
    }

    PipelineMBeanConverter() throws ConfigurationFailure {
      super("Pipeline");
    }
  }

  /**
   * A failure whose cause is neither JMException nor IOException is rethrown as a RuntimeException
   * wrapping that cause.
   */
  public Document pipelineAsDocument(ObjectName pipelineName) throws JMException, IOException {
    try {
      return PreferredDocumentFactory.getDocumentFactory().createDocument(pipelineAsElement(pipelineName));
    } catch (ConfigurationFailure cf) {
      if (cf.getCause() instanceof JMException) {
        throw (JMException) cf.getCause();
      } else if (cf.getCause() instanceof IOException) {
        throw (IOException) cf.getCause();
      } else {
        throw new RuntimeException(cf.getCause());
      }
    }
  }

  public Element pipelineAsElement(ObjectName pipelineName) throws ConfigurationFailure {
    return new PipelineMBeanConverter().getElement(pipelineName);
  }
}
