/*
 * Carries a Text value across JMX as a one-item CompositeType whose "value" item is the string
 * from getString. The Text is rebuilt with its String constructor, so this mirrors the Element
 * converter without any parsing.
 */
package com.midadex.forge.util.jmx;

import java.lang.reflect.InvocationTargetException;

import javax.management.JMException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Open type that can convert to and from a Text datatype.
 */
class ReflectedTextType extends ReflectedOpenType {
  CompositeType textType;
  public OpenType getOpenType() { return textType; }
  public Object javaFromOpen(Object open) throws InstantiationException, IllegalAccessException, InvocationTargetException { 
    return new Text((String) ((CompositeData)open).get("value"));
  }
  public Object openFromJava(Object java) throws IllegalAccessException, InvocationTargetException, OpenDataException { 
    String[] values = new String[1];
    values[0] = ((Text)java).getString();
    return new CompositeDataSupport(textType,names,values);
  }
  /**
   * Set before the constructor body runs, which builds textType from it; openFromJava also keys
   * its single value by these names.
   */
  String[] names = {"value"}; 
  public ReflectedTextType() {
    super(Text.class, String.class);
    String[] descriptions = {"text datatype"};
    OpenType[] openTypes = {SimpleType.STRING};
    try {
      textType = new CompositeType("Text","text data",names,descriptions,openTypes);
    } catch (JMException jme) { throw new RuntimeException(jme); }
  }
}
