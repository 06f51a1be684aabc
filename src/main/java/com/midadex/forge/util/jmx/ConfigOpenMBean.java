/*
 * Exposes one config object as a JMX open MBean whose attributes and operations come from the
 * StructReflection of its Config interface. Values cross the boundary through ReflectedOpenType
 * converters from the server's OpenTypeContext: openFromJava on the way out and javaFromOpen on
 * the way in. The constructor builds the MBeanInfo once and, while doing so, fills two maps keyed
 * by OpenSignature. invoke later uses them to find the Java method and, for creation operations,
 * the registry category to instantiate from. A one-argument add method whose parameter type has a
 * Config interface is published as createX, which takes a registry type name and returns the new
 * object's ObjectName.
 */
package com.midadex.forge.util.jmx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenMBeanAttributeInfo;
import javax.management.openmbean.OpenMBeanAttributeInfoSupport;
import javax.management.openmbean.OpenMBeanInfoSupport;
import javax.management.openmbean.OpenMBeanOperationInfo;
import javax.management.openmbean.OpenMBeanOperationInfoSupport;
import javax.management.openmbean.OpenMBeanParameterInfo;
import javax.management.openmbean.OpenMBeanParameterInfoSupport;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

class ConfigOpenMBean implements DynamicMBean {

  ConfigOpenMBeanServer configOpenMBeanServer;
  ConfigOpenMBeanClass configOpenMBeanClass;
  Object configObject;
  ObjectName objectName;
  String description;

  /**
   * Every type conversion goes through the owning server's context, so configOpenMBeanServer must
   * be set before any of these helpers run.
   */
  OpenTypeContext getOpenTypeContext() {
    return configOpenMBeanServer.getOpenTypeContext();
  }

  ReflectedOpenType reflectedOpenType(Class c) throws OpenDataException {
    return getOpenTypeContext().getReflectedOpenType(c);
  }

  OpenType openType(Class c) throws OpenDataException {
    return reflectedOpenType(c).getOpenType();
  }

  public Object getConfigObject() {
    return configObject;
  }

  void setObjectName(ObjectName objectName) {
    this.objectName = objectName;
  }

  public ObjectName getObjectName() {
    return objectName;
  }

  /**
   * Builds one descriptor per reflected member, in the member map's iteration order, named after
   * the member and typed by the open type of its Java type; isIs is always false.
   */
  OpenMBeanAttributeInfo[] getAttributeInfo() throws OpenDataException {
    Collection members = configOpenMBeanClass.structReflection.getMembers().values();
    OpenMBeanAttributeInfo[] attributeInfo = new OpenMBeanAttributeInfo[members.size()];
    int ai = 0;
    for (Iterator it = members.iterator(); it.hasNext();) {
      StructReflection.Member member = (StructReflection.Member)it.next();
      attributeInfo[ai++]
          = new OpenMBeanAttributeInfoSupport(
          member.getName(),
          member.getName() + " attribute",
          openType(member.getType()),
          member.isReadable(),
          member.isWritable(),
          false);
    }
    return attributeInfo;
  }

  /**
   * Key that matches an invoke call to a method: the operation name followed by parameter
   * open-type class names, compared as a list so that equal contents hash alike.
   */
  class OpenSignature {
    ArrayList list = new ArrayList();
    public int hashCode() {
      return list.hashCode();
    }
    public boolean equals(Object other) {
      return other instanceof OpenSignature && ((OpenSignature)other).list.equals(list);
    }
    public OpenSignature(String name, String [] openArgumentTypes) {
      list.add(name);
      list.addAll(Arrays.asList(openArgumentTypes));
    }
    /**
     * Built from the reflected method in the same layout that a client's invoke call is turned
     * into, so the two keys compare equal.
     */
    public OpenSignature(Method method) throws OpenDataException {
      list.add(method.getName());
      Class [] parameterTypes = method.getParameterTypes();
      for (int p = 0; p < parameterTypes.length; ++p)
        list.add(openType(parameterTypes[p]).getClassName());
    }
  }

  /**
   * Filled only by getOperationInfo, which runs during construction; the second map has entries
   * only for creation operations.
   */
  Map operationsByOpenSignature = new HashMap();
  Map creationCategoriesByOpenSignature = new HashMap();

  OpenMBeanOperationInfo[] getOperationInfo() throws OpenDataException {
    Collection operations = configOpenMBeanClass.structReflection.getOperations();
    OpenMBeanOperationInfo[] operationInfo = new OpenMBeanOperationInfo[operations.size()];
    int oi = 0;
    for (Iterator it = operations.iterator(); it.hasNext();) {
      Method operation = (Method)it.next();
      Class [] parameterTypes = operation.getParameterTypes();
      Class paramConfig;

      // add(XConfig) operations are exposed as createX(type) operations backed by the class registry
      if (operation.getName().equals("add")
          && parameterTypes.length == 1
          && (paramConfig = ConfigOpenMBeanClass.findConfigInterface(parameterTypes[0])) != null) {
        // Example: parameter type com.a.Filter gives category "Filter" and operation
        // "createFilter"; the registry lowercases the name and looks up "filter".
        String categoryName = parameterTypes[0].getName().replaceAll(".*\\.", "");
        Map category = configOpenMBeanServer.getClassRegistry().getCategory(categoryName);
        String name = "create" + categoryName;
        operationInfo[oi]
            = new OpenMBeanOperationInfoSupport(
            name,
            "create a new " + categoryName + " and add it to this " + configObject.getClass().getName().replaceAll(".*\\.", ""),
            new OpenMBeanParameterInfo[] {
              new OpenMBeanParameterInfoSupport(
                  "type",
                  "type of " + categoryName + " to create",
                  SimpleType.STRING,
                  null,
                  (String[])category.keySet().toArray(new String[0])),
            },
            SimpleType.OBJECTNAME,
            MBeanOperationInfo.ACTION);
        // Recorded with a single java.lang.String signature, so an invoke with that signature
        // finds both the add method and the category.
        OpenSignature openSignature = new OpenSignature(name, new String [] { String.class.getName() });
        operationsByOpenSignature.put(openSignature, operation);
        creationCategoriesByOpenSignature.put(openSignature, category);
      }
      else {
        OpenMBeanParameterInfo[] signature = new OpenMBeanParameterInfo[parameterTypes.length];
        for (int p = 0; p < parameterTypes.length; ++p) {
          // Each parameter is named by the simple name of its type; for example, java.lang.String
          // gives "String".
          String originalName = parameterTypes[p].getName().replaceAll(".*\\.", "");
          signature[p]
              = new OpenMBeanParameterInfoSupport(
              originalName,
              originalName + " parameter",
              openType(parameterTypes[p]));
        }
        operationInfo[oi]
            = new OpenMBeanOperationInfoSupport(
            operation.getName(),
            operation.getName() + " operation",
            signature,
            openType(operation.getReturnType()),
            MBeanOperationInfo.ACTION_INFO);
        // Stored under the name plus the parameter open-type class names, which clients must send
        // as the invoke signature.
        operationsByOpenSignature.put(new OpenSignature(operation), operation);
      }
      ++oi;
    }
    return operationInfo;
  }

  MBeanInfo mbeanInfo;

  /**
   * The server is set before getAttributeInfo, which needs it for openType, and configObject is
   * set before getOperationInfo, which reads its class for the create descriptions. The signature
   * maps are field-initialized, so they exist before getOperationInfo fills them.
   * ConfigOpenMBeanClass throws IllegalArgumentException when the object's class has no Config
   * interface.
   */
  ConfigOpenMBean(ConfigOpenMBeanServer configOpenMBeanServer, Object configObject) throws OpenDataException {
    this.configOpenMBeanServer = configOpenMBeanServer;
    configOpenMBeanClass = new ConfigOpenMBeanClass(configObject.getClass());
    this.configObject = configObject;
    this.description = configObject.getClass().getName() + " instance";
    this.mbeanInfo = new OpenMBeanInfoSupport(
        configObject.getClass().getName(),
        description,
        getAttributeInfo(),
        null,
        getOperationInfo(),
        null);
  }

  public MBeanInfo getMBeanInfo() {
    return mbeanInfo;
  }

  public Object getAttribute(String attribute)
      throws AttributeNotFoundException, MBeanException, ReflectionException {

    StructReflection.Member member;
    if ((member = configOpenMBeanClass.structReflection.getMember(attribute)) == null)
      throw new AttributeNotFoundException(attribute);
    try {
      // The getter's Java value is converted to open form using the member's declared type.
      return reflectedOpenType(member.getType()).openFromJava(member.get(configObject));
    } catch (InvocationTargetException ite) {
      // An exception thrown by the getter arrives wrapped: an Exception is reported as
      // MBeanException, an Error is rethrown and any other Throwable is wrapped unchecked. Any
      // other failure in the try, such as in conversion, becomes a ReflectionException.
      Throwable t = ite.getTargetException();
      if (t instanceof Exception)
        throw new MBeanException((Exception)t);
      if (t instanceof Error)
        throw (Error)t;
      throw new RuntimeException(t);
    } catch (Exception e) {
      throw new ReflectionException(e);
    }
  }

  public AttributeList getAttributes(String [] attributes) {
    AttributeList result = new AttributeList();
    for (int i = 0; i < attributes.length; ++i) {
      Attribute attribute = null;
      try {
        // A failed read leaves attribute null, so the result holds one entry per requested name,
        // in order, with null where the read failed.
        attribute = new Attribute(attributes[i], getAttribute(attributes[i]));
      } catch (JMException jme) {
      }
      result.add(attribute);
    }
    return result;
  }

  public void setAttribute(Attribute attribute)
      throws AttributeNotFoundException, MBeanException, ReflectionException, InvalidAttributeValueException {

    StructReflection.Member member;
    StructReflection structReflection = configOpenMBeanClass.structReflection;
    if ((member = structReflection.getMember(attribute.getName())) == null)
      throw new AttributeNotFoundException(attribute.getName());
    try {
      // The open value is converted before the setter runs.
      Object javaValue = reflectedOpenType(member.getType()).javaFromOpen(attribute.getValue());
      member.set(configObject, javaValue);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getTargetException();
      // An IllegalArgumentException thrown by the setter is reported as an invalid value; other
      // exceptions are handled as in getAttribute.
      if (t instanceof IllegalArgumentException)
        throw new InvalidAttributeValueException(t.toString());
      if (t instanceof Exception)
        throw new MBeanException((Exception)t);
      if (t instanceof Error)
        throw (Error)t;
      throw new RuntimeException(t);
    } catch (Exception e) {
      throw new ReflectionException(e);
    }
  }

  public AttributeList setAttributes(AttributeList attributes) {
    AttributeList result = new AttributeList();
    for (Iterator i = attributes.iterator(); i.hasNext();) {
      Attribute attribute = (Attribute)i.next();
      try {
        // Attributes that fail to set are skipped, so the result lists only those that were
        // applied.
        setAttribute(attribute);
      } catch (JMException jme) {
        continue;
      }
      result.add(attribute);
    }
    return result;
  }

  public Object invoke(String actionName, Object [] openParams, String [] signature)
      throws MBeanException, ReflectionException {

    try {
      // The client's signature is used as given, so it must equal the open-type class names
      // recorded in getOperationInfo.
      OpenSignature openSignature = new OpenSignature(actionName, signature);
      Method method = (Method)operationsByOpenSignature.get(openSignature);
      if (method == null)
        throw new ReflectionException(new NoSuchMethodException(actionName));
      Map category = (Map)creationCategoriesByOpenSignature.get(openSignature);
      if (category != null) {
        // Creation path: openParams[0] is the chosen type name; an unknown name throws
        // IllegalArgumentException, which none of the handlers below catch.
        ClassRegistry.ClassEntry classEntry = (ClassRegistry.ClassEntry)category.get(openParams[0]);
        if (classEntry == null)
          throw new IllegalArgumentException("\"" + openParams[0] + "\" is not a legal value for " + actionName);
        // The new instance is built with its no-argument constructor and registered first, so it
        // has an ObjectName. It is then passed to add, and its name is returned so the client can
        // address the new MBean.
        Object created = classEntry.load().newInstance();
        ObjectName resultName = configOpenMBeanServer.registerConfig(created);
        method.invoke(configObject, new Object [] { created });
        return resultName;
      }
      else {
        // Regular path: each open argument is converted by the method's declared parameter type,
        // and the result is converted by the return type.
        Object [] javaParams = new Object [openParams.length];
        Class [] parameterTypes = method.getParameterTypes();
        for (int p = 0; p < openParams.length; ++p) {
          javaParams[p] = reflectedOpenType(parameterTypes[p]).javaFromOpen(openParams[p]);
        }
        return reflectedOpenType(method.getReturnType()).openFromJava(method.invoke(configObject, javaParams));
      }
    } catch (InstantiationException ie) {
      throw new ReflectionException(ie);
    } catch (InvocationTargetException ite) {
      throw new ReflectionException(ite);
    } catch (IllegalAccessException iae) {
      throw new ReflectionException(iae);
    } catch (ClassNotFoundException cnfe) {
      throw new MBeanException(cnfe);
    } catch (JMException jme) {
      throw new MBeanException(jme);
    }
  }
}
