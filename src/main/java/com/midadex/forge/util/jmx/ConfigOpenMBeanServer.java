/*
 * Registers config objects as ConfigOpenMBeans in its own MBeanServer and keeps two lookups,
 * config object to MBean and ObjectName to MBean, which registerConfig and unregisterConfig update
 * together. Its OpenTypeContext maps any type with a Config interface to an ObjectName, so a
 * config reached through an attribute or parameter travels as the name of its registered MBean.
 * Each MBean gets the ClassRegistry from here for its create operations.
 */
package com.midadex.forge.util.jmx;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class ConfigOpenMBeanServer {
  protected MBeanServer mbeanServer = MBeanServerFactory.createMBeanServer();

  public MBeanServer getMBeanServer() {
    return mbeanServer;
  }

  Map standardObjectProperties = new HashMap();

  ClassRegistry classRegistry;

  public ClassRegistry getClassRegistry() {
    return classRegistry;
  }

  public ConfigOpenMBeanServer(ClassRegistry classRegistry) {
    this.classRegistry = classRegistry;
    objectDomain = "com.midadex.forge";
  }

  // Config objects are exposed as the ObjectName of their registered MBean
  OpenTypeContext openTypeContext = new OpenTypeContext() {
    // Types without a Config interface use the default mapping; for config types, both conversions
    // look up the registered MBean through the maps below.
    protected ReflectedOpenType generateOpenType(Class c) throws OpenDataException {
      Class configInterface = ConfigOpenMBeanClass.findConfigInterface(c);
      if (configInterface == null)
        return super.generateOpenType(c);
      else{
        return new ReflectedOpenType(c, ObjectName.class) {
          public OpenType getOpenType() {
            return SimpleType.OBJECTNAME;
          }

          public Object javaFromOpen(Object open) {
            return open == null ? null : getConfigOpenMBean((ObjectName)open).getConfigObject();
          }

          public Object openFromJava(Object java) {
            return java == null ? null : getConfigOpenMBean(java).getObjectName();
          }
        };
      }
    }
  };

  OpenTypeContext getOpenTypeContext() {
    return openTypeContext;
  }

  /**
   * Keys are held weakly, so an entry lasts only while its key is still reachable elsewhere.
   */
  Map mbeansByConfig = new WeakHashMap();

  public synchronized ConfigOpenMBean getConfigOpenMBean(Object config) {
    return (ConfigOpenMBean)mbeansByConfig.get(config);
  }

  Map mbeansByObjectName = new WeakHashMap();

  public synchronized ConfigOpenMBean getConfigOpenMBean(ObjectName objectName) {
    return (ConfigOpenMBean)mbeansByObjectName.get(objectName);
  }

  int configGen;

  public synchronized void registerConfig(Object config, ObjectName objectName) throws JMException {
    ConfigOpenMBean configOpenMBean = getConfigOpenMBean(config);
    // A config that is already registered is left as it is; the given name is then ignored, and
    // its first name is kept.
    if (configOpenMBean == null) {
      configOpenMBean = new ConfigOpenMBean(this, config);
      configOpenMBean.setObjectName(objectName);
      mbeansByConfig.put(config, configOpenMBean);
      mbeansByObjectName.put(objectName, configOpenMBean);
      mbeanServer.registerMBean(configOpenMBean, objectName);
    }
  }

  String objectDomain;

  public synchronized ObjectName registerConfig(Object object) throws JMException {
    if (getConfigOpenMBean(object) != null)
      return getConfigOpenMBean(object).getObjectName();
    // The name is the domain plus a copy of standardObjectProperties plus an instance counter.
    // With no standard properties, the first name is com.midadex.forge:instance=0 and the next is
    // instance=1; numbers are not reused within this server.
    Hashtable keys = new Hashtable(standardObjectProperties);
    keys.put("instance", String.valueOf(configGen++));
    ObjectName objectName = new ObjectName(objectDomain, keys);
    registerConfig(object, objectName);
    return objectName;
  }

  public synchronized void unregisterConfig(ObjectName objectName) throws JMException {
    mbeanServer.unregisterMBean(objectName);
    // Drops both map entries, using the MBean found by name to reach its config key.
    mbeansByConfig.remove(((ConfigOpenMBean)mbeansByObjectName.remove(objectName)).getConfigObject());
  }

  public synchronized void registerMBean(Object object, ObjectName objectName) throws JMException {
    // Plain pass-through to the MBeanServer; these two methods leave the config maps alone.
    mbeanServer.registerMBean(object, objectName);
  }

  public synchronized void unregisterMBean(ObjectName objectName) throws JMException {
    mbeanServer.unregisterMBean(objectName);
  }
}
