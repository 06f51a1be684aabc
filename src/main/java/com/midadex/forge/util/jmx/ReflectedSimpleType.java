/*
 * Identity converter for the built-in open types: values pass through unchanged in both
 * directions, and the Java class and open class are the same, including primitive classes such as
 * int.class.
 */
package com.midadex.forge.util.jmx;

import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Run-of-the-mill ReflectedOpenType where both the javaClass and openClass
 * are the same.
 * 
 */
class ReflectedSimpleType extends ReflectedOpenType {
  SimpleType simpleType;
  public SimpleType getSimpleType() { return simpleType; }
  public OpenType getOpenType() { return getSimpleType(); }
  public ReflectedSimpleType(Class c, SimpleType simpleType) { super(c,c); this.simpleType = simpleType; }
  public Object javaFromOpen(Object open) { return open; }
  public Object openFromJava(Object java) { return java; }
}
