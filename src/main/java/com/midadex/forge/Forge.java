/*
 * Builds a pipeline from an XML document, registers it with JMX and runs it. The constructor scans
 * plugin jars into the class registry and registers the Pipeline under a fixed ObjectName. load
 * configures that pipeline through a temporary DOMAdaptor. compile validates it, applies the macro
 * rewrite and then the end-cap rewrite, and validates again. Calls must go load, compile, run, as
 * main does; unload unregisters the pipeline's components and then the pipeline itself.
 */
package com.midadex.forge;

import com.midadex.forge.base.EndCapRewrite;
import com.midadex.forge.base.MacroRewrite;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.PipelineRewrite;
import com.midadex.forge.util.jmx.ClassRegistry;
import com.midadex.forge.util.jmx.JMXCore;
import com.midadex.forge.util.jmx.adaptors.DOMAdaptor;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.JMException;
import javax.management.ObjectName;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * This class controls the entire Forge process.
 * <p>
 * To use Forge, simply construct a new instance with a no-argument constructor.
 * Load the configuration into it using the load method. Then call compile to
 * prepare it for running. Then run it.
 *
 */
public class Forge
{
  static Logger log = Logger.getLogger(Forge.class.getName());
  ObjectName pipelineName;
  ClassRegistry classRegistry = new ClassRegistry();
  JMXCore jmxCore = new JMXCore(classRegistry);
  Pipeline pipeline = new Pipeline();

  public Pipeline getPipeline() { return pipeline; }

  public Forge() throws IOException, JMException {
    String property;
    // Each of the two properties adds its lib/java subdirectory when set and present, root before
    // conf; an unset property or missing directory is skipped without error.
    if ((property = System.getProperty("com.midadex.root")) != null) {
      File pluginDir = new File(property+"/lib/java");
      if (pluginDir.isDirectory()) {
        classRegistry.scanJars(pluginDir);
      }
    }
    if ((property = System.getProperty("com.midadex.conf")) != null) {
      File pluginDir = new File(property+"/lib/java");
      if (pluginDir.isDirectory()) {
        classRegistry.scanJars(pluginDir);
      }
    }
    // DOMAdaptor configures the pipeline through this name, and unload reads its components
    // attribute through it.
    pipelineName = new ObjectName(Pipeline.class.getName()+":name=pipeline");
    jmxCore.registerConfig(pipeline,pipelineName);
  }

  public void load(Document document)
  throws DOMAdaptor.InputException, JMException, IOException {
    ObjectName objectName
      = new ObjectName(DOMAdaptor.class.getName()+":name=domAdaptor");
    DOMAdaptor domAdaptor = new DOMAdaptor();
    jmxCore.registerMBean(domAdaptor,objectName);
    // The adaptor is registered only while configure runs; finally unregisters it even when
    // configure throws, so the same name is free for a later load.
    try {
      domAdaptor.configure(document,pipelineName);
    } finally {
      jmxCore.unregisterMBean(objectName);
    }
  }

  public void unload()
  throws JMException {
    // The component names come from the pipeline's "components" attribute on the MBean server.
    ObjectName[] components
      = (ObjectName[])
        jmxCore.getMBeanServer().getAttribute(pipelineName,"components");
    for (int i = 0;  i < components.length;  i++) {
      jmxCore.unregisterConfig(components[i]);
    }
    jmxCore.unregisterConfig(pipelineName);
  }

  /**
   * Gets one entry per rewrite, in the order the rewrites are applied.
   */
  List compilationStages = new ArrayList();

  public void compile() {
    pipeline.validate();
    PipelineRewrite macroRewrite = new MacroRewrite(pipeline,log);
    compilationStages.add(macroRewrite);
    // materialize returns a new pipeline that replaces the field, so the end-cap rewrite works on
    // the macro-expanded result.
    pipeline = macroRewrite.materialize();
    PipelineRewrite endCapRewrite = new EndCapRewrite(pipeline,log);
    compilationStages.add(endCapRewrite);
    pipeline = endCapRewrite.materialize();
    // Checks the rewritten pipeline, not just the loaded one.
    pipeline.validate();
  }

  public void run() {
    // Uses whichever pipeline compile left in the field, so compile must come first.
    pipeline.getEngine().run();
  }

  public static void usage() {
    System.err.println("Usage:");
    System.err.println("\tjava "+Forge.class.getName()+" pipeline.xml");
  }

  public static void main(String[] args) {
    try {
      // Reads the version from the jar manifest; it is null when the manifest has none.
      String version = Package.getPackage("com.midadex.forge")
                     .getImplementationVersion();
      if (null == version) {
        version = "unversioned internal build";
      }
      log.info("forge "+version);
      log.info("Copyright (C) 2004 Sample Works Corp.");
      // Exactly one argument, the pipeline file path, is accepted; otherwise usage is printed and
      // the exit status is -1.
      if (args.length != 1) {
        usage();
        System.exit(-1);
      }
      Forge forge = new Forge();
      SAXReader r = new SAXReader(PreferredDocumentFactory.getDocumentFactory());
      forge.load(r.read(new File(args[0])));
      forge.compile();
      forge.run();
    } catch (Exception e) {
      log.log(Level.SEVERE,"Unable to proceed\n"+e.getMessage(),e);
      System.exit(1);
    }
  }
}
