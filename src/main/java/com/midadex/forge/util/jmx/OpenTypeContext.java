package com.midadex.forge.util.jmx;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.SimpleType;

/**
 * Responsible for generating and maintaining a mapping between
 * Java classes and their matching Open types. A mapping will
 * be generated for any JavaBean class; see ReflectedCompositeType.
 * 
 */
class OpenTypeContext {

  /**
   * Keys are Class objects, including primitive classes such as int.class. Entries are never
   * removed, so each class is mapped once per context.
   */
  Map typeMap = new HashMap(); // mapping between Java class and matching ReflectedOpenType

  private void addSimpleType(Class c, SimpleType simpleType) {
    typeMap.put(c, new ReflectedSimpleType(c, simpleType));
  }
  
  /**
   * Each wrapper and its primitive map to the same SimpleType, so a getter returning int and one
   * returning Integer both resolve. Element, Text and XPath are registered up front so that
   * generateOpenType never treats them as JavaBeans.
   */
  public OpenTypeContext() {
    // register supported built-in types
    addSimpleType(Double.class, SimpleType.DOUBLE); addSimpleType(double.class, SimpleType.DOUBLE);
    addSimpleType(Float.class, SimpleType.FLOAT); addSimpleType(float.class, SimpleType.FLOAT);
    addSimpleType(Long.class, SimpleType.LONG); addSimpleType(long.class, SimpleType.LONG);
    addSimpleType(Integer.class, SimpleType.INTEGER); addSimpleType(int.class, SimpleType.INTEGER);
    addSimpleType(Short.class, SimpleType.SHORT); addSimpleType(short.class, SimpleType.SHORT);
    addSimpleType(Byte.class, SimpleType.BYTE); addSimpleType(byte.class, SimpleType.BYTE);
    addSimpleType(Boolean.class, SimpleType.BOOLEAN); addSimpleType(boolean.class, SimpleType.BOOLEAN);
    addSimpleType(Void.class, SimpleType.VOID); addSimpleType(void.class, SimpleType.VOID);
    addSimpleType(Character.class, SimpleType.CHARACTER); addSimpleType(char.class, SimpleType.CHARACTER);
    addSimpleType(String.class, SimpleType.STRING);
    addSimpleType(Date.class, SimpleType.DATE);
    addSimpleType(BigDecimal.class, SimpleType.BIGDECIMAL);
    addSimpleType(BigInteger.class, SimpleType.BIGINTEGER);
    addSimpleType(ObjectName.class, SimpleType.OBJECTNAME);

    ReflectedOpenType reflectedElementType = new ReflectedElementType();
    typeMap.put(reflectedElementType.getJavaClass(), reflectedElementType);

    ReflectedOpenType reflectedTextType = new ReflectedTextType();
    typeMap.put(reflectedTextType.getJavaClass(), reflectedTextType);

    ReflectedOpenType reflectedXPathType = new ReflectedXPathType();
    typeMap.put(reflectedXPathType.getJavaClass(), reflectedXPathType);
  }

  /**
   * If the requested type is not present in the typeMap then we need to generate
   * a type via reflection.
   */
  protected ReflectedOpenType generateOpenType(Class c) throws OpenDataException {
    // Arrays of any depth are handled here. Every other unregistered class is treated as a bean.
    if (c.isArray()) {
      return new ReflectedArrayType(this, c);
    } else {
      return new ReflectedCompositeType(this, c);
    }
  }

  /**
   * This is the only public function &ndash; given a Java class, returns
   * the ReflectedOpenType that knows how to map to and from that class.
   * Only one ReflectedOpenType of a given type will be created at any given
   * time even if multiple clients are generating or retrieving openTypes in 
   * different threads.
   */
  public synchronized ReflectedOpenType getReflectedOpenType(Class c) throws OpenDataException {
    // The lookup and the put happen under one lock, so two threads asking for the same new class
    // cannot build two instances. Generation calls back into this method for member and element
    // types. Java monitors are reentrant, so the nested call does not deadlock.
    ReflectedOpenType result = (ReflectedOpenType) typeMap.get(c);
    if (result == null) { 
      result = generateOpenType(c); 
      typeMap.put(c, result); 
    }
    return result; 
  }
 
}
