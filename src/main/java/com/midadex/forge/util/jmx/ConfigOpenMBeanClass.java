/*
 * Resolves a class to its Config interface and reflects over that interface, so only what the
 * interface declares is exposed.
 */
package com.midadex.forge.util.jmx;

public class ConfigOpenMBeanClass {

  Class configClass;
  StructReflection structReflection;

  /** Finds the interface named after the class (or a superclass) plus "Config". */
  static Class findConfigInterface(Class configClass) {
    // Walks from the class up through its superclasses, checking only interfaces declared directly
    // on each class. For example, com.a.Foo implementing com.a.FooConfig matches, and a subclass
    // of Foo finds FooConfig through Foo. Returns null when nothing matches.
    for (Class c = configClass; c != null; c = c.getSuperclass()) {
      String nameToSeek = c.getName() + "Config";
      Class [] interfaces = c.getInterfaces();
      for (int i = 0; i < interfaces.length; ++i) {
        if (interfaces[i].getName().equals(nameToSeek))
          return interfaces[i];
      }
    }
    return null;
  }

  ConfigOpenMBeanClass(Class c) {
    if ((configClass = findConfigInterface(c)) == null)
      throw new IllegalArgumentException("class " + c.getName() + " has no Config interface");
    structReflection = new StructReflection(configClass);
  }
}
