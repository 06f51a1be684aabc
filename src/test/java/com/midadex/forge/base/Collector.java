package com.midadex.forge.base;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/** A {@link Expector.Requirement} that keeps the XML of the records it receives. */
public class Collector implements Expector.Requirement {
  List records = new ArrayList();

  public void start() {
  }

  /**
   * Synchronized because the engine may call it from its own threads.
   */
  public synchronized void check(Record record) {
    records.add(record.getXML().getRootElement().asXML());
  }

  public void finish() {
  }

  /** Runs a pipeline of the components and links where the output port of
   *  source is linked to an Expector,
   *  compiled as Forge compiles it, with its state in dir; returns the XML
   *  of the records received there, sorted.
   */
  public static List collect(File dir, Component[] components, Link[] links,
                             Component source, String port) {
    Pipeline pipeline = new Pipeline();
    pipeline.setStateDirectory(dir.getPath());
    Collector collector = new Collector();
    Expector expector = new Expector(collector);
    expector.setName("Expector");
    for (int i = 0; i < components.length; i++) {
      pipeline.add(components[i]);
    }
    pipeline.add(expector);
    for (int i = 0; i < links.length; i++) {
      pipeline.add(links[i]);
    }
    // The Expector takes the source's output at port. EndCapRewrite caps any output left unlinked.
    pipeline.add(new Link(source, port, expector, "In"));
    Logger log = Logger.getLogger(Collector.class.getName());
    // Validation runs before the rewrites, which fills default ports and reports errors on the
    // pipeline as given. It runs again on the rewritten pipeline.
    pipeline.validate();
    pipeline = new MacroRewrite(pipeline, log).materialize();
    pipeline = new EndCapRewrite(pipeline, log).materialize();
    pipeline.validate();
    pipeline.getEngine().run();
    // Sorted so the result doesn't depend on the order the records arrived in.
    Collections.sort(collector.records);
    return collector.records;
  }

  public static List collect(File dir, Component source) {
    // Shortcut for a single component whose "Out" feeds the Expector.
    return collect(dir, new Component[] { source }, new Link[0], source, "Out");
  }
}
