/*
 * Maps a JavaBean-style class onto a CompositeType whose items are the class's get/set members,
 * and converts instances in both directions. The constructor reflects the class with
 * StructReflection and asks the shared OpenTypeContext for each member's ReflectedOpenType, which
 * may in turn build nested composite or array types. It keeps one converter per member, so
 * javaFromOpen and openFromJava can convert item by item, recursing into nested types.
 */
package com.midadex.forge.util.jmx;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;

/**
 * For exposing a simple javabean as an open type and converting between
 * them. Whenever a JMX method encounters a compound type or a type that
 * is not defined in the OpenTypeContext, a ReflectedCompositeType will be 
 * generated for it. Any member variables of the compound type are 
 * handled similarly and recursively.<br>
 * 
 */
class ReflectedCompositeType extends ReflectedOpenType { 

  StructReflection structReflection;
  /**
   * Maps each member name, as StructReflection reports it, to that member's converter; it is
   * filled once in the constructor and only read afterwards.
   */
  Map memberTypes = new HashMap();
  CompositeType compositeType;
    
  ReflectedOpenType getMemberType(String memberName) {
    return (ReflectedOpenType) memberTypes.get(memberName);
  }
    
  public CompositeType getCompositeType() { return compositeType; }
    
  public OpenType getOpenType() { return getCompositeType(); }

  public ReflectedCompositeType(OpenTypeContext openTypeContext, Class c) throws OpenDataException {
    // Java instances of c travel across JMX as CompositeData.
    super(c,CompositeData.class);
    structReflection = new StructReflection(c);        
    Collection members = structReflection.getMembers().values();
    String[] names = new String[members.size()];
    String[] descriptions = new String[members.size()];
    OpenType[] types = new OpenType[members.size()];
    int i = 0;
    for (Iterator it = members.iterator(); it.hasNext(); ) {
      StructReflection.Member member = (StructReflection.Member) it.next();
      names[i] = member.getName();
      descriptions[i] = member.getName()+" member";
      // getReflectedOpenType is synchronized, and Java monitors are reentrant, so the nested
      // lookups made from this constructor on the same thread do not block.
      ReflectedOpenType memberType = openTypeContext.getReflectedOpenType(member.getType());
      types[i] = memberType.getOpenType();
      memberTypes.put(member.getName(),memberType);
      i++;
    }
    // Item names keep the member's original case: a bean with getAge/setAge of type int yields an
    // item "Age" of SimpleType.INTEGER, inside a type named after the class.
    compositeType = new CompositeType(c.getName(),c.getName()+" object",names,descriptions,types);
  }
      
  public Object javaFromOpen(Object open)
    throws InstantiationException, IllegalAccessException, InvocationTargetException {
        CompositeData compositeData = (CompositeData)open;
        // Needs a public no-argument constructor on the class; each item is then converted by its
        // member type and written through that member's setter.
        Object result = structReflection.newInstance();
        for (Iterator i = structReflection.getMembers().values().iterator(); i.hasNext(); ) {
        StructReflection.Member member = (StructReflection.Member)i.next();
          member.set(result,getMemberType(member.getName()).javaFromOpen(compositeData.get(member.getName())));
      }
      return result;
    }
      
  public Object openFromJava(Object java)
    throws IllegalAccessException, InvocationTargetException, OpenDataException {
        Map values = new HashMap();
        for (Iterator i = structReflection.getMembers().values().iterator(); i.hasNext(); ) {
      StructReflection.Member member = (StructReflection.Member)i.next();
      // A value is supplied for every member, because CompositeDataSupport rejects a map that
      // lacks an item or holds a value of the wrong open type.
      values.put(member.getName(),getMemberType(member.getName()).openFromJava(member.get(java)));
    }
    return new CompositeDataSupport(getCompositeType(),values);
  }

}
