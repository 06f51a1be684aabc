/*
 * Configures MBeans from a dom4j element tree and serializes them back. On input, configure()
 * wraps the target MBean in an MBeanBuilder. Builder.use then resolves each XML attribute and
 * child element to a DataHandler. basicDataHandler picks a parser by OpenType and passes the
 * parsed value to an ObjectHandler, which sets an attribute, invokes an operation, or collects an
 * array entry or composite field. On output, asDocument() uses MBeanConverter, and basicConverter
 * chooses a Converter per attribute type. Both directions share the mbeanServer set in preRegister
 * and the registries filled by the constructor.
 */
package com.midadex.forge.util.jmx.adaptors;

import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenMBeanAttributeInfo;
import javax.management.openmbean.OpenMBeanParameterInfo;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Turns an org.dom4j.Document into attribute settings and operation calls on
 * MBeans in an MBeanServer, and serializes MBeans back into a Document.
 * The MBeanServer is passed in at preRegister() time using the MBeanRegistration
 * interface.
 *
 * Each attribute or sub-element of an element names (case-insensitively, with
 * hyphens ignored) either an attribute of the MBean, the parameter of its "add"
 * operation, or one of the legal values of a "create" operation taking a single
 * String argument; the latter creates a new MBean which is then configured from
 * that sub-element in turn.
 */

public class DOMAdaptor implements DOMAdaptorMBean, MBeanRegistration {

  Logger log = Logger.getLogger(DOMAdaptor.class.getName());

  /**
   * Checked carrier for a JMException, IOException or InputException raised deep inside the
   * builders and converters, so the nested handler methods need only one throws clause;
   * configure(Document) and asDocument unwrap the cause again.
   */
  protected static class ConfigurationFailure extends Exception {
    public ConfigurationFailure(Exception cause) {
      super(cause);
    }
  }

  /**
   * Raised when the document names something no handler recognizes, or, wrapped in a
   * ConfigurationFailure, when a composite lacks fields.
   */
  public static class InputException extends Exception {
    public InputException(String message) {
      super(message);
    }
  }

  /**
   * The MBeanServer whose MBeans are configured and serialized
   */
  protected MBeanServerConnection mbeanServer;

  /**
   * Strategy for converting a String value to one of the simple types. @see DOMAdaptor
   */
  interface SimpleTypeParser {
    Object parse(String s);
  }

  /**
   * Parses by calling the target class's one-String constructor, so each simple type needs such a
   * public constructor.
   */
  class ConstructorParser implements SimpleTypeParser {

    Constructor constructor;

    public ConstructorParser(Class c) {
      try {
        // Looked up once per parser, so a class without a String constructor fails here at
        // registration and not on first use.
        constructor = c.getConstructor(new Class[] {
            String.class
        });
      } catch (NoSuchMethodException nsme) {
        throw new IllegalArgumentException("class " + c.getName() + " cannot be constructed from a String.");
      }
    }

    public Object parse(String s) {
      // Constructor failures come back as RuntimeException, not ConfigurationFailure, so
      // configure() lets them through unchanged: the Integer parser turns "12" into 12, but "abc"
      // throws. Boolean(String) yields true only for "true" in any case, so "yes" becomes false.
      try {
        return constructor.newInstance(new Object[] {
          s
        });
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

  }

  /**
   * Registry of parsers for the simple types, keyed by OpenType. @see DOMAdaptor
   */
  Map simpleTypeParsers = new HashMap();

  /**
   * Look up the parser for the given simple type.
   */
  public SimpleTypeParser getSimpleTypeParser(OpenType openType) {
    // Keyed by the SimpleType instances registered in the constructor; any other OpenType gets
    // null, which sends basicDataHandler on to the special, array and composite cases.
    return (SimpleTypeParser) simpleTypeParsers.get(openType);
  }

  void initConstructorParser(SimpleType simpleType, Class c) {
    simpleTypeParsers.put(simpleType, new ConstructorParser(c));
  }

  interface SpecialTypeParser {
    Object parse(OpenType openType, String s) throws ConfigurationFailure;
  }

  /**
   * Keyed by lower-cased type name, so registering "Element" or "element" fills the same slot and
   * a later registration replaces the earlier one.
   */
  Map specialTypeParsers = new HashMap();
  public SpecialTypeParser getSpecialTypeParser(OpenType openType) {
    // Matches on the OpenType's type name, not on the type object, so any CompositeType whose type
    // name is "Element" or "Text" in any case finds the generic parser.
    return (SpecialTypeParser)specialTypeParsers.get(openType.getTypeName().toLowerCase());
  }
  public void addSpecialTypeParser(String typename, SpecialTypeParser parser) {
    specialTypeParsers.put(typename.toLowerCase(), parser);
  }

  
  /**
   * Strategy for consuming an object parsed from the input. @see DOMAdaptor
   */
  interface ObjectHandler {
    /**
     * Do the right thing with the passed object. 
     */
    void handle(Object value) throws ConfigurationFailure;
  }

  /**
   * Wraps the raw string as the single item "value" of the target type. The type must be a
   * CompositeType whose items are exactly one String named value; otherwise CompositeDataSupport's
   * OpenDataException, a JMException, is wrapped here.
   */
  class GenericSpecialTypeParser implements SpecialTypeParser {
    public Object parse(OpenType openType, String s) throws ConfigurationFailure {
      String[] names = new String[] { "value" };
      String[] values = new String[] { s };
      try {
        return new CompositeDataSupport((CompositeType)openType, names, values);
      } catch (JMException jme) {
        throw new ConfigurationFailure(jme);
      }
    }
  }
  
  /**
   * Fills the registries used by basicDataHandler and basicConverter; the eight built-in simple
   * types parse through their String constructors.
   */
  public DOMAdaptor() {
    initConstructorParser(SimpleType.STRING, String.class);
    initConstructorParser(SimpleType.BOOLEAN, Boolean.class);
    initConstructorParser(SimpleType.BYTE, Byte.class);
    initConstructorParser(SimpleType.SHORT, Short.class);
    initConstructorParser(SimpleType.INTEGER, Integer.class);
    initConstructorParser(SimpleType.LONG, Long.class);
    initConstructorParser(SimpleType.FLOAT, Float.class);
    initConstructorParser(SimpleType.DOUBLE, Double.class);
    
    SpecialTypeParser genericSpecialTypeParser = new GenericSpecialTypeParser();
    SpecialTypeTranslator genericSpecialTypeTranslator = new GenericSpecialTypeTranslator();
    
    // Element and Text share one parser and one translator, both storing and reading the string in
    // the composite's "value" item.
    addSpecialTypeParser("Element", genericSpecialTypeParser);
    addSpecialTypeTranslator("Element", genericSpecialTypeTranslator);
    addSpecialTypeParser("Text", genericSpecialTypeParser);
    addSpecialTypeTranslator("Text", genericSpecialTypeTranslator);
  }

  /**
   * Receive the MBeanServer this adaptor is being registered with, and supply
   * a default ObjectName if none was given.
   */
  public ObjectName preRegister(MBeanServer mbeanServer, ObjectName objectName) throws MalformedObjectNameException {
    // Without a caller-supplied name the adaptor registers as adaptors:protocol=dom.
    if (objectName == null)
      objectName = ObjectName.getInstance("adaptors:protocol=dom");
    
    // configure and asDocument reach MBeans only through this field, so they need the adaptor to
    // have been registered first.
    this.mbeanServer = mbeanServer;
    return objectName;
  }

  public void postRegister(Boolean registrationDone) { }

  public void preDeregister() { }

  public void postDeregister() { }

  /**
   * Containing strategy pattern for turning XML input into either an MBean, a
   * set of Attributes or Operations on an MBean, or an object for use as one of
   * the former two. Translates character data into objects.
   */
  class DataHandler {

    /**
     * Base case accepts a string and does nothing; simple and special handlers override it, while
     * array, composite and create handlers override only the Element form.
     */
    void handle(String value) throws ConfigurationFailure {
    }

    /**
     * An element with children passes its first child's serialized XML as the string, otherwise
     * its text; so <Config><Rule a="1"/></Config> yields the string for the Rule element, which is
     * how Element-typed values carry markup.
     */
    void handle(Element element) throws ConfigurationFailure, InputException {
      if (!element.elements().isEmpty()) {
        handle(((Element)element.elements().get(0)).asXML());
      } else {
        handle(element.getText());
      }
    }

  }

  /**
   * Strategy pattern for turning XML input into either an MBean, a set of
   * Attributes or Operations on an MBean, or an object for use as one of the
   * former two. Translates XML elements into calls on handlers.
   */
  abstract class Builder {

    /**
     * Receives the name with hyphens removed; returning null marks the name as unrecognized.
     */
    abstract DataHandler getDataHandler(String name);

    DataHandler dataHandler(QName qName) {
      // Hyphens are stripped before lookup and subclasses lower-case the result, so "max-size" and
      // "MaxSize" both reach the handler for attribute MaxSize.
      return getDataHandler(qName.getName().replaceAll("-", ""));
    }

    /**
     * XML attributes are applied first, then child elements in document order. Each handler acts
     * at once, so values set before an unrecognized name stay applied when the InputException is
     * thrown.
     */
    void use(Element element) throws ConfigurationFailure, InputException {

      Iterator attributes = element.attributes().iterator();

      while (attributes.hasNext()) {
        org.dom4j.Attribute attribute = (org.dom4j.Attribute)attributes.next();
        DataHandler dh = dataHandler(attribute.getQName());
        if (dh == null) {
          throw new InputException("Error in element " + element.getName() + ": Unrecognized attribute: " + attribute.getName());
        } else {
          dh.handle(attribute.getValue());
        }
      }

      Iterator children = element.elements().iterator();

      while(children.hasNext()) {
        Element childElement = (Element) children.next();
        DataHandler dh = dataHandler(childElement.getQName());
        if (dh == null) {
          throw new InputException("Error in element " + element.getName() + ": Unrecognized sub-element: " + childElement.getName());
        } else {
          dh.handle(childElement);
        }
      }

    }

  }

  /**
   * Tries simple parsers, then special parsers, then array, then composite types; a type matching
   * none gets null, which Builder.use reports as unrecognized input.
   */
  DataHandler basicDataHandler(final OpenType openType, final ObjectHandler objectHandler) {

    final SimpleTypeParser simpleTypeParser = getSimpleTypeParser(openType);
    if (simpleTypeParser != null) {
      return new DataHandler() {
        void handle(String value) throws ConfigurationFailure {
          objectHandler.handle(simpleTypeParser.parse(value));
        }
      };
    }
    
    final SpecialTypeParser specialTypeParser = getSpecialTypeParser(openType);
    if (specialTypeParser != null) {
      return new DataHandler() {
        void handle(String value) throws ConfigurationFailure {
          objectHandler.handle(specialTypeParser.parse(openType, value));
        }
      };
    }
    
    // Array and composite handlers work only on element input: they build the value from the
    // element's children and then hand over the finished object once.
    if (openType instanceof ArrayType) {
      return new DataHandler() {
        void handle(Element element) throws ConfigurationFailure, InputException {
          ArrayDataBuilder builder = new ArrayDataBuilder((ArrayType)openType);
          builder.use(element);
          objectHandler.handle(builder.getValue());
        }
      };
    }

    if (openType instanceof CompositeType) {
      return new DataHandler() {
        void handle(Element element) throws ConfigurationFailure, InputException {
          CompositeDataBuilder c = new CompositeDataBuilder((CompositeType)openType);
          c.use(element);
          objectHandler.handle(c.toCompositeData());
        }
      };
    }

    return null;
  }

  /**
   * Strategy pattern for turning XML input into an Array to be used in
   * some MBeanServer action.
   */
  class ArrayDataBuilder extends Builder {

    /**
     * Collects child values in document order into values, then turns them into a typed array in
     * getValue.
     */
    ArrayType arrayType;
    OpenType containedType;
    DataHandler containedTypeHandler;
    List values = new ArrayList();

    public ArrayDataBuilder(ArrayType arrayType) throws ConfigurationFailure {

      this.arrayType = arrayType;

      // Each child holds one dimension less: for a 2-dimensional Integer array each child is
      // parsed as a 1-dimensional Integer array, itself built by a nested ArrayDataBuilder.
      if (arrayType.getDimension() > 1) {
        try {
          containedType = new ArrayType(arrayType.getDimension() - 1, arrayType.getElementOpenType());
        } catch (OpenDataException ode) {
          throw new ConfigurationFailure(ode);
        }
      } else {
        containedType = arrayType.getElementOpenType();
      }

      // Every parsed child value is appended to values, so duplicates are kept and order follows
      // the document.
      containedTypeHandler = basicDataHandler(containedType, new ObjectHandler() {
        public void handle(Object value) { values.add(value); }
      }); 

    }

    /**
     * Ignores the name, so child elements of an array may use any tag.
     */
    DataHandler getDataHandler(String name) {
      return containedTypeHandler;
    }

    public Object getValue() {
      
      Class containedClass;
      
      try {
        // For nested arrays the class name is an array descriptor such as "[Ljava.lang.Integer;",
        // which Class.forName also resolves.
        containedClass = Class.forName(containedType.getClassName());
      } catch (ClassNotFoundException e) {
        // Should not ever get here.
        throw new RuntimeException(e);
      }

      // An empty array of the contained class makes toArray return an array of that exact
      // component type, for example Integer[][] instead of Object[][].
      Object[] prototype = (Object[])Array.newInstance(containedClass, 0);
      return values.toArray(prototype);

    }

  }

  /**
   * Strategy pattern for turning XML input into a composite to be used in
   * some MBeanServer action.
   */
  class CompositeDataBuilder extends Builder {

    /**
     * Handlers are found by lower-cased member name, but values are stored under the exact member
     * name so CompositeDataSupport accepts them; a repeated field replaces the earlier value.
     */
    CompositeType compositeType;
    Map dataHandlers = new HashMap();
    Map values = new HashMap();

    public CompositeDataBuilder(CompositeType compositeType) {
      this.compositeType = compositeType;

      Iterator it = compositeType.keySet().iterator();

      while(it.hasNext()) {
        final String member = (String)it.next();
        OpenType type = compositeType.getType(member);
        ObjectHandler oh = new ObjectHandler() {
          public void handle(Object value) {CompositeDataBuilder.this.values.put(member, value); }
        };
        DataHandler dh = basicDataHandler(type, oh);
        dataHandlers.put(member.toLowerCase(), dh);
      }

    }

    DataHandler getDataHandler(String name) {
      return (DataHandler)dataHandlers.get(name.toLowerCase());
    }

    CompositeData toCompositeData() throws ConfigurationFailure {
      
      // Every member must have been given: with members host and port and only host set, the
      // message ends "is missing fields: port".
      if (!values.keySet().containsAll(compositeType.keySet())) {
        StringBuffer missing = new StringBuffer();
      
        Iterator it = compositeType.keySet().iterator();
        while(it.hasNext()) {
          String member = (String)it.next();
          if (!values.containsKey(member)) {
            missing.append(" ");
            missing.append(member);
          }
        }

        throw new ConfigurationFailure(new InputException("composite object " + compositeType.getTypeName() + " is missing fields:" + missing));
      }
      
      try {
        return new CompositeDataSupport(compositeType, values);
      } catch (JMException jme) {
        throw new ConfigurationFailure(jme);
      }

    }

  }

  /**
   * Maps names in the input to the attributes and selected operations of one MBean, taken from its
   * MBeanInfo once in the constructor.
   */
  class MBeanBuilder extends Builder {

    ObjectName objectName;
    MBeanInfo mbeanInfo;
    Map dataHandlers = new HashMap();

    public MBeanBuilder(ObjectName objectName) throws ConfigurationFailure {
      
      this.objectName = objectName;

      try {
        mbeanInfo = mbeanServer.getMBeanInfo(objectName);
      } catch (JMException jme) {
        throw new ConfigurationFailure(jme);
      } catch (IOException ioe) {
        throw new ConfigurationFailure(ioe);
      }
      
      // Operation handlers are added after attribute handlers, so an operation key equal to an
      // attribute name replaces the attribute handler.
      dataHandlers.putAll(attributeDataHandlers());
      dataHandlers.putAll(operationDataHandlers());

    }

    DataHandler getDataHandler(String name) {
      return (DataHandler)dataHandlers.get(name.toLowerCase());
    }
    
    Map attributeDataHandlers() {
      Map result = new HashMap();

      MBeanAttributeInfo[] attrs = mbeanInfo.getAttributes();

      for (int i = 0;  i < attrs.length;  i++) {
        // The cast requires the MBean to describe its attributes with open MBean info; a plain
        // MBeanAttributeInfo throws ClassCastException here.
        OpenMBeanAttributeInfo omai = (OpenMBeanAttributeInfo)attrs[i];
        final String attributeName = omai.getName();
        String dataHandlerName = attributeName.toLowerCase();
        // Each parsed value is written to the MBean with setAttribute as soon as it is read, not
        // batched.
        result.put(dataHandlerName, basicDataHandler(omai.getOpenType(), new ObjectHandler() {
          public void handle(Object value) throws ConfigurationFailure {
            try {
              mbeanServer.setAttribute(objectName, new Attribute(attributeName, value));
            } catch (JMException jme) {
              throw new ConfigurationFailure(jme);
            } catch (IOException ioe) {
              throw new ConfigurationFailure(ioe);
            }
          }
        }));
      }

      return result;

    }

    /**
     * Calls a one-argument operation, with argType as the signature's class name.
     */
    Object invoke(String operationName, String argType, final Object value) throws ConfigurationFailure {
      try {
        return mbeanServer.invoke(objectName, operationName, new Object[]{value}, new String[] {argType});
      } catch (JMException jme) {
        throw new ConfigurationFailure(jme);
      } catch (IOException ioe) {
        throw new ConfigurationFailure(ioe);
      }      
    }

    Map operationDataHandlers() {
      Map result = new HashMap();

      MBeanOperationInfo[] oprs = mbeanInfo.getOperations();

      for (int i = 0;  i < oprs.length;  i++) {
        final String operationName = oprs[i].getName();
        MBeanParameterInfo[] mpi = oprs[i].getSignature();
        // Only single-parameter operations are considered, and their parameter info must also be
        // open MBean info.
        if (mpi.length == 1) {
          OpenMBeanParameterInfo argInfo = (OpenMBeanParameterInfo)mpi[0];

          if (operationName.startsWith("create")) {

            // Each legal String value of a create operation becomes its own handler; operations
            // without legal values or with a non-String parameter add nothing.
            if (argInfo.hasLegalValues() && argInfo.getOpenType().equals(SimpleType.STRING)) {
              Iterator v = argInfo.getLegalValues().iterator();
              while (v.hasNext()) {
                final String argValue = (String)v.next();
                // The handler name is the text after the last dot, lower-cased: a legal value
                // "com.example.Widget" is reached by a <widget> or <Widget> element.
                String dataHandlerName = argValue.replaceAll(".*\\.", "").toLowerCase();
                result.put(dataHandlerName, new DataHandler() {
                  void handle(Element element) throws ConfigurationFailure, InputException {
                    // The create operation must return the new MBean's ObjectName; that MBean is
                    // then configured from the same element by a fresh builder.
                    ObjectName resultName = (ObjectName)invoke(operationName, String.class.getName(), argValue);
                    MBeanBuilder m = new MBeanBuilder(resultName);
                    m.use(element);
                  }
                });
              }
            }

          } else if (operationName.equals("add")) {
            
            // An "add" operation is reached through its parameter's name, and each value parsed
            // for it triggers one call.
            final OpenType argType = argInfo.getOpenType();
            String dataHandlerName = argInfo.getName().toLowerCase();
            result.put(dataHandlerName, basicDataHandler(argType, new ObjectHandler() {
              public void handle(Object value) throws ConfigurationFailure {
                invoke(operationName, argType.getClassName(), value);
              }
            }));

          }
        }
      }
      
      return result;
    }

  }

  /**
   * Public entry point: unwraps ConfigurationFailure into the declared checked exceptions and
   * wraps any other cause in RuntimeException.
   */
  public void configure(Document document, ObjectName objectName) throws InputException, JMException, IOException {
    try {
      // The root element's own name is never checked; only its attributes and children are applied
      // to the MBean.
      configure(document.getRootElement(), objectName);
    } catch (ConfigurationFailure cf) {
      // Extract exceptions from ConfigurationFailure exception.
      if (cf.getCause() instanceof JMException) 
        throw (JMException)cf.getCause();
      else if (cf.getCause() instanceof IOException) 
        throw (IOException)cf.getCause();
      else if (cf.getCause() instanceof InputException) 
        throw (InputException)cf.getCause();
      else 
        throw new RuntimeException(cf.getCause());
    }
  }

  /**
   * Lets nested callers keep the wrapped ConfigurationFailure instead of the unwrapped exceptions.
   */
  public void configure(Element element, ObjectName objectName) throws ConfigurationFailure, InputException {
    new MBeanBuilder(objectName).use(element);
  }

  interface SpecialTypeTranslator {
    Element translate(String name, Object object) throws ConfigurationFailure;
  }

  /**
   * Keyed by lower-cased type name, like specialTypeParsers.
   */
  Map specialTypeTranslators = new HashMap();
  public SpecialTypeTranslator getSpecialTypeTranslator(OpenType openType) {
    return (SpecialTypeTranslator)specialTypeTranslators.get(openType.getTypeName().toLowerCase());
  }
  public void addSpecialTypeTranslator(String typename, SpecialTypeTranslator c) {
    specialTypeTranslators.put(typename.toLowerCase(), c);
  }

  /**
   * Writes the composite's "value" string as the element's text; the value must be a CompositeData
   * with a String item "value".
   */
  class GenericSpecialTypeTranslator implements SpecialTypeTranslator {
    public Element translate(String name, Object value) {
      String v = (String)((CompositeData)value).get("value");
      return PreferredDocumentFactory.getDocumentFactory().createElement(name).addText(v);
    }
  }

  protected interface Converter {
    public Element getElement(Object object) throws ConfigurationFailure;
  }

  /**
   * Chooses output the way basicDataHandler chooses input, but SimpleType is tested as a class, so
   * every simple type is written with toString; a null result tells the caller the type is not
   * supported.
   */
  protected Converter basicConverter(final String name, OpenType openType) {
    if (openType instanceof SimpleType) {
        return new Converter() {
          public Element getElement(Object value) {
            // A null value becomes an empty element.
            return PreferredDocumentFactory.getDocumentFactory().createElement(name).addText(value == null ? "" : value.toString());
          }
        };
    }

    final SpecialTypeTranslator translator = getSpecialTypeTranslator(openType);
    if (translator != null) {
      return new Converter() {
        public Element getElement(Object value) throws ConfigurationFailure {
          return translator.translate(name, value);
        }
      };
    }

    if (openType instanceof ArrayType)
      return new ArrayConverter(name, (ArrayType)openType);

    if (openType instanceof CompositeType) 
      return new CompositeConverter(name, (CompositeType)openType);
    
    return null;

  }

  /**
   * Writes an array as one element per entry, nested for arrays of more than one dimension.
   */
  protected class ArrayConverter implements Converter {
    
    String name;
    ArrayType arrayType;

    public Element getElement(Object value) throws ConfigurationFailure {
      String subName;
      OpenType subType;

      // Inner dimensions are written as <array> children: a 2-dimensional Integer array becomes a
      // list of array elements, each holding Integer elements.
      if (arrayType.getDimension() > 1) {
        try {
          subName = "array";
          subType = new ArrayType(arrayType.getDimension() - 1, arrayType.getElementOpenType());
        } catch (JMException jme) {
          throw new ConfigurationFailure(jme);
        }
      } else {
        subType = arrayType.getElementOpenType();
        // The child name is the simple type name: "java.lang.Integer" becomes "Integer" and
        // "a.b$C" becomes "C".
        subName = subType.getTypeName().replaceAll("(.*\\.)|(.*\\$)", "");
      }

      Element result = PreferredDocumentFactory.getDocumentFactory().createElement(name); 
      // The value must be an object array; the reader ignores child names, so these elements can
      // be read back.
      Object [] values = (Object[])value;
      
      for (int i = 0;  i < values.length;  i++) {
        result.add(basicConverter(subName, subType).getElement(values[i]));
      }

      return result;

    }

    ArrayConverter(String name, ArrayType arrayType) {
      this.name = name;
      this.arrayType = arrayType;
    }

  }

  /**
   * Writes a composite as one child element per member of its type, named after the member.
   */
  protected class CompositeConverter implements Converter {
    
    String name;
    CompositeType compositeType;

    public Element getElement(Object value) throws ConfigurationFailure {
      Element result = PreferredDocumentFactory.getDocumentFactory().createElement(name); 
      CompositeData data = (CompositeData)value;
      
      Iterator i = compositeType.keySet().iterator();
      while (i.hasNext()) {
        String s = (String)i.next();
        result.add(basicConverter(s, compositeType.getType(s)).getElement(data.get(s)));
      }

      return result;

    }

    CompositeConverter(String name, CompositeType compositeType) {
      this.name = name;
      this.compositeType = compositeType;
    }

  }

  /**
   * Writes an MBean as an element holding one child per readable attribute whose type
   * basicConverter supports; other attributes are skipped.
   */
  protected class MBeanConverter implements Converter{
    
    String name;

    protected List subElements(ObjectName objectName) throws ConfigurationFailure {
        try {
          List result = new ArrayList();
          MBeanInfo mbeanInfo = mbeanServer.getMBeanInfo(objectName);
          MBeanAttributeInfo[] attrs = mbeanInfo.getAttributes();

          for (int i = 0;  i < attrs.length;  i++) {
            OpenMBeanAttributeInfo omai = (OpenMBeanAttributeInfo)attrs[i];
            // includeAttribute is the filter; subclasses may override it to narrow or widen what
            // is written.
            if (includeAttribute(omai)) {
              String n = omai.getName();
              OpenType openType = omai.getOpenType();
              Converter converter = basicConverter(n, openType);
              if (converter != null)
                result.add(converter.getElement(mbeanServer.getAttribute(objectName, n)));
            }
          }

          return result;
        } catch (JMException jme) {
          throw new ConfigurationFailure(jme);
        } catch (IOException ioe) {
          throw new ConfigurationFailure(ioe);
        }
      }

      protected boolean includeAttribute(OpenMBeanAttributeInfo omai) {
        return omai.isReadable();
      }

      protected String getClassName(ObjectName objectName) throws ConfigurationFailure {
        try {
          // The element name defaults to the MBean class's simple name: "com.example.Server" gives
          // "Server".
          return mbeanServer.getMBeanInfo(objectName).getClassName().replaceAll(".*\\.", "");
        } catch (JMException jme) {
          throw new ConfigurationFailure(jme);
        } catch (IOException ioe) {
          throw new ConfigurationFailure(ioe);
        }
      }

    public Element getElement(Object value) throws ConfigurationFailure {
      // A name given at construction wins; otherwise the name comes from the MBean's class, which
      // costs a second getMBeanInfo call.
      Element result = PreferredDocumentFactory.getDocumentFactory().createElement(name != null ? name : getClassName((ObjectName)value)); 
      
      Iterator i = subElements((ObjectName)value).iterator();
      while(i.hasNext()) {
        result.add((Element)i.next());
      }

      return result;

    }

    public MBeanConverter() { }
    public MBeanConverter(String name) {
      this.name = name;
    }

  }

  /**
   * Public entry point for serializing: builds the root element and unwraps ConfigurationFailure
   * into JMException or IOException.
   */
  public Document asDocument(ObjectName objectName) throws JMException, IOException {
    try {
      return PreferredDocumentFactory.getDocumentFactory().createDocument(asElement(objectName));
    } catch (ConfigurationFailure cf) {
      // Extract exceptions from ConfigurationFailure exception.
      if (cf.getCause() instanceof JMException) 
        throw (JMException)cf.getCause();
      else if (cf.getCause() instanceof IOException) 
        throw (IOException)cf.getCause();
      else 
        throw new RuntimeException(cf.getCause());
    }
  }

  /**
   * Uses an unnamed MBeanConverter, so the root element takes the MBean's class name.
   */
  public Element asElement(ObjectName objectName) throws ConfigurationFailure {
    MBeanConverter converter = new MBeanConverter();
    return converter.getElement(objectName);
  }

}
