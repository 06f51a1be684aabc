package com.midadex.forge.util.jmx;

import java.lang.reflect.InvocationTargetException;

import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;

/**
 * The abstract class responsible for converting between Java objects and
 * <i>javax.management.openmbean.OpenType</i> data. An {@link OpenTypeContext OpenTypeContext}
 * manages a mapping between Java classes and the appropriate ReflectedOpenType objects.
 */
abstract class ReflectedOpenType {
  /**
   * javaClass is the type seen in Java code. openClass is the Java class of the open data, e.g.
   * CompositeData for beans, and a subclass may assign it after construction.
   */
  Class javaClass;  Class openClass;
  
  public Class getJavaClass() { return javaClass; }
  public Class getOpenClass() { return openClass; } 
  public abstract OpenType getOpenType();
    
  /**
   * Converts Open data of this type into the corresponding Java object.
   */  
  public abstract Object javaFromOpen(Object open)
    throws InstantiationException, IllegalAccessException, InvocationTargetException;

  /**
   * Converts a Java object of this type into the corresponding Open data.
   */
  public abstract Object openFromJava(Object java)
    throws IllegalAccessException, InvocationTargetException, OpenDataException;
  
  /**
   * openClass may be null here when the subclass can only compute it later.
   */
  protected ReflectedOpenType(Class javaClass, Class openClass) {
    this.javaClass = javaClass; this.openClass = openClass;
  }
}
