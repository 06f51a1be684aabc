/*
 * Registers a Pipeline config with JMXCore under an ObjectName, unregisters it and registers it
 * again, then checks that the MBean server has the name and that its config MBean returns the same
 * Pipeline object.
 */
package com.midadex.forge.util.jmx;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.forge.base.Pipeline;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/** Tests that configs are exposed as MBeans for as long as they are registered. */
public class ConfigOpenMBeanServerTest {
  @Test
  public void anUnregisteredConfigCanBeRegisteredAgain() throws Exception {
    JMXCore core = new JMXCore(new ClassRegistry());
    Pipeline pipeline = new Pipeline();
    ObjectName name = new ObjectName(Pipeline.class.getName() + ":name=pipeline");
    core.registerConfig(pipeline, name);
    // After unregistering, the same name must be free for the second registration.
    core.unregisterConfig(name);
    core.registerConfig(pipeline, name);
    assertTrue(core.getMBeanServer().isRegistered(name));
    assertSame(pipeline, core.getConfigOpenMBean(name).getConfigObject());
  }
}
