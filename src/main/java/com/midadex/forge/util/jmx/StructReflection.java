/*
 * Reads a class's public methods once, in the constructor, and sorts them into named members and a
 * set of remaining operations. Each member pairs at most one no-argument getX getter with at most
 * one single-argument void setX setter. Members are keyed by lowercased name, so getFoo and setfoo
 * join the same member, and getter and setter must agree on type or construction fails with an
 * unchecked exception. ReflectedCompositeType reads these members to build and fill composite
 * data, and uses newInstance to create beans.
 */
package com.midadex.forge.util.jmx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Summarizes the Java reflection machinery for getters and setters and places them in a simple model.
 * Public getX/setX methods become named Members (looked up case-insensitively); all other public,
 * non-static methods not declared by Object are collected as operations.
 */
class StructReflection {
    
    Class structClass;
    
  /**
   * Non-static inner class, so its message can name the enclosing structClass, e.g. "Unsupported
   * structure in class a.B: method getX: must return a value"; as an IllegalArgumentException it
   * needs no throws clause.
   */
  class UnsupportedStructureException extends IllegalArgumentException {
    public UnsupportedStructureException(String message) {
      super("Unsupported structure in class "+structClass.getName()+": "+message);
    }
  }

    class BadMethodException extends UnsupportedStructureException {
      public BadMethodException(Method method,String message) {
        super("method "+method.getName()+": "+message);
      }
    }   
    
    public class Member {
      /**
       * name keeps the case of the method that first created the member; type is set by whichever
       * of getter or setter is recorded first.
       */
      String name; Class type; Method getter; Method setter;      
      public String getName() { return name; }
      public Class getType() { return type; }
      Member(String name) { this.name = name; this.getter = null; this.setter = null; }
      public boolean isReadable() { return getter != null; }
      public Object get(Object object) throws InvocationTargetException {
        try { return getter.invoke(object); } catch (IllegalAccessException iae) { throw new RuntimeException(iae); }
      } 
      public boolean isWritable() { return setter != null; }
      public void set(Object object, Object value) throws InvocationTargetException {
        try { setter.invoke(object,value); } catch (IllegalAccessException iae) { throw new RuntimeException(iae); }
      }
      void checkType(Method method, Class newType) throws BadMethodException {
        // An int getter paired with a long setter throws here, because the types must match
        // exactly, with no widening or boxing.
        if (type == null) { type = newType; } else { if (!type.equals(newType)) { throw new BadMethodException(method, "inconsistent get and set types for "+name); } }
      }
      void setGetter(Method getter) {
        if (!(getter.getParameterTypes().length == 0)) { throw new BadMethodException(getter,"must take no arguments"); }
        Class getterType = getter.getReturnType();
        // The constructor routes only zero-argument get methods here, so in practice this
        // void-return check is the one that can fire for getters.
        if (getterType == Void.TYPE) { throw new BadMethodException(getter,"must return a value"); }
        checkType(getter,getterType);
        this.getter = getter;
      }
      void setSetter(Method setter) {
        if (!(setter.getParameterTypes().length == 1)) { throw new BadMethodException(setter,"must take exactly one argument"); }
        // Setters that return their object rather than void are rejected, and the exception aborts
        // the whole reflection.
        if (!(setter.getReturnType() == Void.TYPE)) { throw new BadMethodException(setter,"must return void"); }
        checkType(setter,setter.getParameterTypes()[0]);
        this.setter = setter;
      }      
    }

    Map members = new HashMap();

    // We store the members in a lowercase fashion but from the outside the Members look normal.
    Member getOrMakeMember(String name) { 
      String lcName = name.toLowerCase(); 
      Member result = (Member) members.get(lcName);
      // The assignment inside put stores the new member and keeps it as the result in one step.
      if (result == null) { members.put(lcName, result = new Member(name)); }
      return result;
    }

    /**
     * Read-only view keyed by lowercased names; each value still reports its original-case name.
     */
    public Map getMembers() { return Collections.unmodifiableMap(members); }
    
    /**
     * The argument is lowercased, so "foo", "Foo" and "FOO" all find the member made from getFoo.
     */
    public Member getMember(String name) { return (Member) members.get(name.toLowerCase()); }
    
    // methods that are neither getters nor setters
    Set operations = new HashSet();
    public Set getOperations() { return operations; }    

    public StructReflection(Class structClass) {
    
      this.structClass = structClass;
      
        // getMethods also returns public methods inherited from superclasses and interfaces.
        Method[] methods = structClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
    
      // only public instance methods not inherited from Object
      int modifiers = method.getModifiers();
      // Excluding methods declared by Object keeps getClass from becoming a member named "Class".
      if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers)  || methods[i].getDeclaringClass().equals(Object.class)) { continue; }
    
      String methodName = method.getName();
      // Names shorter than three characters get an empty prefix and become operations; a method
      // named exactly get or set yields a member with an empty name.
      String prefix = methodName.length() >= 3 ? methodName.substring(0,3) : "";
      String suffix = methodName.length() >= 3 ? methodName.substring(3) : methodName;
      
      // A getX with parameters, or a setX with zero or two parameters, falls through to operations
      // instead of failing.
      if (prefix.equals("get") && method.getParameterTypes().length == 0) { 
        getOrMakeMember(suffix).setGetter(method); 
      } else if (prefix.equals("set") && method.getParameterTypes().length == 1) { 
        getOrMakeMember(suffix).setSetter(method); 
      } else { 
        operations.add(method); 
      }
    }
  }
  
  public Object newInstance() throws InstantiationException, IllegalAccessException { 
    // Class.newInstance runs the no-argument constructor; if none is accessible it throws
    // InstantiationException or IllegalAccessException to the caller.
    return structClass.newInstance(); 
  }
    
}
