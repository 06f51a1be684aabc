package com.midadex.forge.util.jmx;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;

/**
 * For representing an array of other objects and converting between
 * its Java form and the matching Open Type.
 * 
 */
class ReflectedArrayType extends ReflectedOpenType {

  int dimension = 0; // the number of dimensions this array has (i.e. [] = 1; [][] = 2; etc)
  ReflectedOpenType elementType; // the type of the innermost (non-array) elements
  ArrayType arrayType;

  public ArrayType getArrayType() { return arrayType; }

  public OpenType getOpenType() { return getArrayType(); }

  /**
   * For example, int[][].class gives 2 and String.class gives 0.
   */
  static int getArrayDimension(Class c) {
    int result = 0;
    while (c.isArray()) {
      c = c.getComponentType();
      result++;
    }
    return result;
  }
        
  /**
   * Construct a ReflectedArrayType by stripping the array dimensions until
   * a non-array type is reached, getting a reflected type for that element,
   * then building the open array class with the same number of dimensions.
   * 
   * @throws OpenDataException
   */
   public ReflectedArrayType(OpenTypeContext openTypeContext, Class c) throws OpenDataException {
    // The open class depends on the element type, which is not resolved until below, so null is
    // passed for now.
    super(c, null); // open class is set below
     
     while (c.isArray()) {
       c = c.getComponentType();
       dimension++;
     }
     
     // Resolved through the context, so bean elements share the one cached composite type.
     elementType = openTypeContext.getReflectedOpenType(c);
     
     // For example, Foo[][] with Foo a bean becomes a 2-dimensional ArrayType of Foo's
     // CompositeType.
     arrayType = new ArrayType(dimension, elementType.getOpenType());
     
     // Wraps the element's open class once per dimension. For a bean Foo, Foo[][] yields
     // CompositeData[][].
     Class arrayClass = elementType.getOpenClass();
     for (int i = 0; i < dimension; i++) { 
       arrayClass = Array.newInstance(arrayClass,0).getClass(); 
     }
     openClass = arrayClass;
  }

  /**
   * Peels one dimension per call; once resultType is no longer an array, the element type converts
   * the value. Null is kept only at array levels; a null innermost element is passed to the
   * element type as it is.
   */
  public Object javaFromOpen(Object open, Class resultType)
  throws InstantiationException, IllegalAccessException, InvocationTargetException {
    if (!resultType.isArray()) {
      return elementType.javaFromOpen(open);
    }
    if (open == null) { return null; }
    Class componentType = resultType.getComponentType();
    int length = Array.getLength(open);
    Object javaArray = Array.newInstance(componentType, length);
    for (int i = 0; i < length; i++) {
      Array.set(javaArray, i, javaFromOpen(Array.get(open, i), componentType));
    }
    return javaArray;
  }
  
  public Object javaFromOpen(Object open)
    throws InstantiationException, IllegalAccessException, InvocationTargetException {
    return javaFromOpen(open, getJavaClass());
  }
  
  /**
   * Mirrors javaFromOpen but walks the open class, so each level allocates, e.g., CompositeData[]
   * rather than the bean array.
   */
  private Object openFromJava(Object java, Class resultType) throws OpenDataException, IllegalAccessException, InvocationTargetException { 
    if (!resultType.isArray()) { return elementType.openFromJava(java); }
    if (java == null) { return null; }
    Class componentType = resultType.getComponentType();
    int length = Array.getLength(java);
    Object openArray = Array.newInstance(componentType, length);
    for (int i = 0; i < length; i++) {
      Array.set(openArray, i, openFromJava(Array.get(java, i), componentType));
    }
    return openArray;
  }
  
  public Object openFromJava(Object java) throws OpenDataException, IllegalAccessException, InvocationTargetException { 
    return openFromJava(java, getOpenClass());
  }

}
