/*
 * Builds and registers a pipeline managed bean, loading extra classes from jar directories named
 * by two system properties, then configures that pipeline from a generated document. The generated
 * document has one empty child per legal value of each single-string "create" operation. Once
 * built, the adaptor can describe the pipeline as a declaration document: its own attributes, then
 * each component's class, description and typed attributes, all sorted. It can also produce a
 * document of the pipeline's current readable values. main writes these two documents to the two
 * files named on the command line.
 */
package com.midadex.forge.util.jmx.adaptors;

import com.midadex.forge.base.Pipeline;
import com.midadex.forge.util.jmx.ClassRegistry;
import com.midadex.forge.util.jmx.JMXCore;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenMBeanAttributeInfo;
import javax.management.openmbean.OpenMBeanParameterInfo;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class DeclarationAdaptor extends PipelineDOMAdaptor {
  /**
   * Shared by all instances; main logs any failure here instead of rethrowing it.
   */
  static Logger log = Logger.getLogger(DeclarationAdaptor.class.getName());
  /**
   * Assigned in the constructor before any query; every later lookup of pipeline metadata and
   * values goes through this name.
   */
  ObjectName pipelineName;

  /**
   * The same registry is handed to jmxCore, so jars scanned into it below are visible when jmxCore
   * registers beans.
   */
  ClassRegistry classRegistry = new ClassRegistry();
  JMXCore jmxCore = new JMXCore(classRegistry);
  /**
   * This instance is registered under pipelineName and is what every later query describes.
   */
  Pipeline pipeline = new Pipeline();

  public DeclarationAdaptor() throws ConfigurationFailure {
    String property = null;
    // Both properties are checked independently, so when both are set and both directories exist,
    // jars from both <property>/lib/java directories are scanned.
    if ((property = System.getProperty("com.midadex.root")) != null) {
      File pluginDir = new File(property + "/lib/java");

      if (pluginDir.exists()) {
        classRegistry.scanJars(pluginDir);
      }
    }
    if ((property = System.getProperty("com.midadex.conf")) != null) {
      File pluginDir = new File(property + "/lib/java");

      if (pluginDir.exists()) {
        classRegistry.scanJars(pluginDir);
      }
    }

    try {
      // Yields a name such as "com.midadex.forge.base.Pipeline:name=pipeline".
      pipelineName = new ObjectName(Pipeline.class.getName() + ":name=pipeline");
      jmxCore.registerConfig(pipeline, pipelineName);
      jmxCore.registerMBean(this,
          new ObjectName(DeclarationAdaptor.class.getName() + ":name=declarationAdaptor"));
    } catch (JMException jme) {
      throw new ConfigurationFailure(jme);
    }

    // Runs last because it reads pipeline metadata by pipelineName, which is only assigned and
    // registered above.
    pipelineFromWholeCloth();
  }

  static DocumentFactory documentFactory() {
    return PreferredDocumentFactory.getDocumentFactory();
  }

  /**
   * Folds the three checked failures from configuring into the single ConfigurationFailure the
   * constructor declares.
   */
  void pipelineFromWholeCloth() throws ConfigurationFailure {
    try {
      configure(pipelineDocumentFromWholeCloth(), pipelineName);
    } catch (InputException ie) {
      throw new ConfigurationFailure(ie);
    } catch (JMException jme) {
      throw new ConfigurationFailure(jme);
    } catch (IOException ioe) {
      throw new ConfigurationFailure(ioe);
    }
  }

  /**
   * Only operations with exactly one parameter qualify, and that parameter info must be an
   * OpenMBeanParameterInfo. For example, an operation "createComponent" whose String parameter
   * allows {"Reader","Writer"} yields <Pipeline><Reader/><Writer/></Pipeline>. Two qualifying
   * operations sharing a value add that child twice.
   */
  Document pipelineDocumentFromWholeCloth() throws ConfigurationFailure {
    try {
      Element rootElement = documentFactory().createElement("Pipeline");
      MBeanInfo mbeanInfo = mbeanServer.getMBeanInfo(pipelineName);

      MBeanOperationInfo[] oprs = mbeanInfo.getOperations();

      for (int i = 0; i < oprs.length; i++) {
        String operationName = oprs[i].getName();
        MBeanParameterInfo mpi[] = oprs[i].getSignature();

        if (mpi.length == 1) {
          OpenMBeanParameterInfo argInfo = (OpenMBeanParameterInfo) mpi[0];

          if (operationName.startsWith("create") && argInfo.hasLegalValues()
              && argInfo.getOpenType().equals(SimpleType.STRING)) {
            Iterator v = argInfo.getLegalValues().iterator();
            while (v.hasNext()) {
              rootElement.addElement((String) v.next());
            }
          }
        }
      }
      return documentFactory().createDocument(rootElement);
    } catch (JMException jme) {
      throw new ConfigurationFailure(jme);
    } catch (IOException ioe) {
      throw new ConfigurationFailure(ioe);
    }
  }

  /**
   * Name checks for "Element" and "Text" come before the array and composite checks, so any
   * non-simple type with either name, in any case, is reported as xml or text.
   */
  Element toElement(OpenType openType) {
    if (openType instanceof SimpleType) {
      // The greedy pattern strips everything through the last dot, so "java.lang.Integer" becomes
      // "integer".
      return documentFactory().createElement("simple_type")
          .addAttribute("type", openType.getTypeName().replaceAll(".*\\.", "").toLowerCase());
    } else if (openType.getTypeName().compareToIgnoreCase("Element") == 0) {
      return documentFactory().createElement("simple_type").addAttribute("type", "xml");
    } else if (openType.getTypeName().compareToIgnoreCase("Text") == 0) {
      return documentFactory().createElement("simple_type").addAttribute("type", "text");
    } else if (openType instanceof ArrayType) {
      ArrayType arrayType = (ArrayType) openType;
      Element result = documentFactory().createElement("array_type");
      Element e = result;
      // An n-dimensional array becomes n nested array_type elements with the element type
      // innermost, e.g. a 2-dimensional String array gives array_type/array_type/simple_type
      // type="string".
      for (int i = 1; i < arrayType.getDimension(); i++) {
        e = e.addElement("array_type");
      }
      e.add(toElement(((ArrayType) openType).getElementOpenType()));
      return result;
    } else if (openType instanceof CompositeType) {
      Element result = documentFactory().createElement("composite_type");
      // Keeps only the part after the last '$', so "Outer$Inner" becomes "Inner".
      result.addAttribute("type_name", openType.getTypeName().replaceAll(".*\\$", ""));
      CompositeType c = (CompositeType) openType;
      Iterator i = c.keySet().iterator();
      while (i.hasNext()) {
        String key = (String) i.next();
        result.addElement("composite_type_item").addAttribute("name", key)
            .add(toElement(c.getType(key)));
      }
      return result;
    } else {
      throw new IllegalArgumentException("Unsupported openType: " + openType.getTypeName());
    }
  }

  /**
   * Every attribute info must be an OpenMBeanAttributeInfo; elements come back unsorted, in
   * MBeanInfo order.
   */
  List getAttributes(MBeanInfo mbeanInfo) throws ConfigurationFailure {
    List result = new ArrayList();
    MBeanAttributeInfo attrs[] = mbeanInfo.getAttributes();

    for (int i = 0; i < attrs.length; i++) {
      OpenMBeanAttributeInfo omai = (OpenMBeanAttributeInfo) attrs[i];
      Element element = documentFactory().createElement("attribute");
      element.addAttribute("name", omai.getName());
      element.addAttribute("description", omai.getDescription());
      element.addAttribute("isReadable", String.valueOf(omai.isReadable()));
      element.addAttribute("isWritable", String.valueOf(omai.isWritable()));
      element.add(toElement(omai.getOpenType()));

      result.add(element);
    }
    return result;
  }

  /**
   * Orders attribute elements by plain case-sensitive comparison of their name values.
   */
  class DeclarationAttributeComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      return ((Element) o1).attribute("name").getValue()
          .compareTo(((Element) o2).attribute("name").getValue());
    }
  }

  /**
   * Root children are the pipeline's own attributes sorted by name, followed by one Component per
   * component bean sorted by type.
   */
  public Document getDeclarationXML() throws ConfigurationFailure {

    try {
      Element rootElement = documentFactory().createElement("Pipeline");
      List components = new ArrayList();
      List attributes = new ArrayList();

      MBeanInfo pipelineInfo = mbeanServer.getMBeanInfo(pipelineName);

      for (Iterator i = getAttributes(pipelineInfo).iterator(); i.hasNext();) {
        Element element = (Element) i.next();
        String name = element.attribute("name").getText();

        // Matched case-insensitively; components are described individually below and links are
        // left out of the declaration.
        if (name.equalsIgnoreCase("components") || name.equalsIgnoreCase("links")) {
          continue;
        }
        attributes.add(element);
      }

      ObjectName[] componentArray =
          (ObjectName[]) mbeanServer.getAttribute(pipelineName, "Components");

      for (int i = 0; i < componentArray.length; i++) {

        Element element = documentFactory().createElement("Component");
        components.add(element);

        MBeanInfo componentInfo = mbeanServer.getMBeanInfo(componentArray[i]);
        // For "com.x.Reader" type is "Reader" and package is "com.x"; a name with no dot matches
        // neither pattern's dot, so package repeats the whole name.
        element.addAttribute("type", componentInfo.getClassName().replaceAll(".*\\.", ""));
        element.addAttribute("package", componentInfo.getClassName().replaceAll("\\.[^\\.]*$", ""));
        element.addAttribute("description", componentInfo.getDescription());

        List attrs = new ArrayList();
        for (Iterator j = getAttributes(componentInfo).iterator(); j.hasNext();) {
          attrs.add(j.next());
        }
        Collections.sort(attrs, new DeclarationAttributeComparator());

        // The list from elements() is backed by the element, so adding to it appends the sorted
        // attributes as children.
        element.elements().addAll(attrs);
      }

      // Sort attributes by their names and sort the component (children)
      // by their type attributes.
      Collections.sort(attributes, new DeclarationAttributeComparator());

      // Collections.sort is stable, so components of the same type keep their order from the
      // Components attribute.
      Collections.sort(components, new Comparator() {
        public int compare(Object o1, Object o2) {
          return ((Element) o1).attribute("type").getValue()
              .compareTo(((Element) o2).attribute("type").getValue());
        }
      });

      // And add attributes first (if any), then the components.
      rootElement.elements().addAll(attributes);
      rootElement.elements().addAll(components);

      return documentFactory().createDocument(rootElement);

    } catch (JMException jme) {
      throw new ConfigurationFailure(jme);
    } catch (IOException ioe) {
      throw new ConfigurationFailure(ioe);
    }
  }

  public static void usage() {
    System.err.println("Usage:");
    System.err.println(
        "\tjava " + DeclarationAdaptor.class.getName() + " declaration.xml initial-values.xml");
  }

  /**
   * Writes the declaration to args[0] and the pipeline values to args[1]; fewer than two arguments
   * exits with status -1.
   */
  public static void main(String[] args) {

    try {
      if (args.length < 2) {
        usage();
        System.exit(-1);
      }

      DeclarationAdaptor declaration = new DeclarationAdaptor();

      OutputFormat format = OutputFormat.createPrettyPrint();
      // Keeps text content whitespace as read instead of trimming it during pretty printing.
      format.setTrimText(false);

      XMLWriter writer = new XMLWriter(new BufferedOutputStream(new FileOutputStream(new File(args[0]))), format);
      writer.write(declaration.getDeclarationXML());
      writer.close();

      writer = new XMLWriter(new BufferedOutputStream(new FileOutputStream(new File(args[1]))), format);
      writer.write(declaration.pipelineAsDocument(declaration.pipelineName));
      writer.close();

    } catch (Exception e) {
      log.log(Level.SEVERE, "Unable to proceed", e);
    }
  }

  /**
   * Widens the plain-attribute filter to every readable attribute, so the written values also
   * include read-only ones; Components and Links are handled separately and are unaffected.
   */
  @Override
  public Element pipelineAsElement(ObjectName pipelineName) throws DOMAdaptor.ConfigurationFailure {
    return new PipelineDOMAdaptor.PipelineMBeanConverter() {
      @Override
      protected boolean includeAttribute(OpenMBeanAttributeInfo omai) {
        return omai.isReadable();
      }
    }.getElement(pipelineName);
  }
}
