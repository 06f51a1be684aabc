/*
 * Tests how pipelines are built, validated, compiled and run. Each test makes a Pipeline whose
 * state lives in the test's temporary directory, adds named components and links, and then does
 * one of three things: validates it, compiles it with the macro and end-cap rewrites in compile,
 * or runs the compiled engine. Expector components check the records they receive during a run, so
 * a requirement that fails makes run throw. The components and linkTo helpers find parts of a
 * compiled pipeline by name, because the rewrites add components the test never created.
 */
package com.midadex.forge.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.forge.components.flow.Copier;
import com.midadex.forge.components.midadex.XmlRecordFileInput;
import com.midadex.forge.components.misc.Emitter;
import com.midadex.forge.components.misc.Logger;

import com.midadex.forge.ForgeRun;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests the validation and compilation of pipelines, and their runs. */
public class PipelineTest {
  /**
   * Passed to both rewrites in compile, which take a logger.
   */
  static java.util.logging.Logger log = java.util.logging.Logger.getLogger(PipelineTest.class.getName());

  /**
   * JUnit injects a new directory for each test, so state files never carry over from one test to
   * the next.
   */
  @TempDir File dir;

  /**
   * Every test pipeline keeps its state under dir, which is why
   * aBatchThatAnEngineFailsToStartReturns can plant a state file there before the run.
   */
  Pipeline pipeline() {
    Pipeline pipeline = new Pipeline();
    pipeline.setStateDirectory(dir.getPath());
    return pipeline;
  }

  /**
   * Returns the same component it was given, so a component can be built and named in one
   * expression; callers cast the result back to its own type.
   */
  static Component named(Component component, String name) {
    component.setName(name);
    return component;
  }

  /**
   * A record count of zero gives an emitter that sends nothing, as the Silent emitter in
   * recordsFlowThroughLinksToEachExpector does.
   */
  static Emitter emitter(String name, int recordCount) {
    Emitter emitter = (Emitter) named(new Emitter(), name);
    emitter.setRecordCount(recordCount);
    return emitter;
  }

  // Macro expansion and end caps, as Forge.compile does them.
  static Pipeline compile(Pipeline pipeline) {
    // The first validation also fills null ports with their defaults, and the rewrites then work
    // on those ports; the second validation checks the components and links that the rewrites
    // added.
    pipeline.validate();
    pipeline = new MacroRewrite(pipeline, log).materialize();
    pipeline = new EndCapRewrite(pipeline, log).materialize();
    pipeline.validate();
    return pipeline;
  }

  /**
   * Maps each component name to its component. Validation refuses duplicate names, so in a
   * compiled pipeline no entry is overwritten.
   */
  static Map components(Pipeline pipeline) {
    Map result = new HashMap();
    Component[] components = pipeline.getComponents();
    for (int i = 0; i < components.length; i++) {
      result.put(components[i].getName(), components[i]);
    }
    return result;
  }

  /**
   * Returns the first link whose target component has the given name, or null when none does.
   */
  static Link linkTo(Pipeline pipeline, String component) {
    Link[] links = pipeline.getLinks();
    for (int i = 0; i < links.length; i++) {
      if (links[i].getTo().getComponent().equals(component)) {
        return links[i];
      }
    }
    return null;
  }

  @Test
  public void recordsFlowThroughLinksToEachExpector() {
    Pipeline pipeline = pipeline();
    Emitter emitter = emitter("Emitter", 5);
    Copier copier = (Copier) named(new Copier(), "Copier");
    copier.setOutputs(new String[] { "A", "B" });
    Expector all = (Expector) named(new Expector(new CountExpector(5)), "All");
    Expector none = (Expector) named(new Expector(new EmptyExpector()), "None");
    pipeline.add(emitter);
    pipeline.add(copier);
    pipeline.add(all);
    pipeline.add(none);
    pipeline.add(named(emitter("Silent", 0), "Silent"));
    pipeline.add(new Link(emitter, null, copier, null));
    pipeline.add(new Link(copier, "A", all, "In"));
    // Index 4 is the fifth component added, which is Silent; the link is made from a component
    // taken by position instead of a held reference.
    pipeline.add(new Link(pipeline.getComponents()[4], "Out", none, "In"));
    // The run throws if either requirement fails in finish, so the test passes by returning
    // normally.
    compile(pipeline).getEngine().run();
  }

  @Test
  public void aFailedRequirementStopsTheRun() {
    Pipeline pipeline = pipeline();
    Emitter emitter = emitter("Emitter", 2);
    Expector expector = (Expector) named(new Expector(new CountExpector(3)), "Expector");
    pipeline.add(emitter);
    pipeline.add(expector);
    pipeline.add(new Link(emitter, "Out", expector, "In"));
    // The emitter sends two records where CountExpector(3) expects three, which gives "off by 1".
    // The failure is raised in finish when the port closes and escapes run as a RuntimeException.
    RuntimeException e = assertThrows(RuntimeException.class,
                                      () -> compile(pipeline).getEngine().run());
    assertTrue(e.getMessage().contains("Received the wrong number of records: off by 1"),
               e.getMessage());
  }

  @Test
  public void validationFillsDefaultPorts() {
    Pipeline pipeline = pipeline();
    Emitter emitter = emitter("Emitter", 1);
    Logger logger = (Logger) named(new Logger(), "Logger");
    pipeline.add(emitter);
    pipeline.add(logger);
    Link link = new Link(emitter, null, logger, null);
    pipeline.add(link);
    // Only validate is called, with no compile, so the assertions below show that validation alone
    // turns the null ports into Out and In.
    pipeline.validate();
    assertEquals("Out", link.getFrom().getPort());
    assertEquals("In", link.getTo().getPort());
  }

  /**
   * Adds all components, then all links, and returns the message of the exception that validate
   * throws; assertThrows fails the test if validation passes.
   */
  String validationMessage(Component[] components, Link[] links) {
    Pipeline pipeline = pipeline();
    for (int i = 0; i < components.length; i++) {
      pipeline.add(components[i]);
    }
    for (int i = 0; i < links.length; i++) {
      pipeline.add(links[i]);
    }
    return assertThrows(RuntimeException.class, pipeline::validate).getMessage();
  }

  @Test
  public void validationRefusesBadPipelines() {
    Component a = named(new Logger(), "A");
    Component b = named(new Logger(), "B");
    Component e = emitter("E", 1);

    assertEquals("Multiple components named A",
                 validationMessage(new Component[] { a, named(new Logger(), "A") }, new Link[0]));
    assertEquals("Link to unknown component Nobody",
                 validationMessage(new Component[] { a },
                                   new Link[] { link("A", "Out", "Nobody", "In") }));
    assertEquals("Link from unknown component Nobody",
                 validationMessage(new Component[] { a },
                                   new Link[] { link("Nobody", "Out", "A", "In") }));
    assertEquals("Link to unknown input Left of component B",
                 validationMessage(new Component[] { a, b },
                                   new Link[] { link("A", "Out", "B", "Left") }));
    // E is an Emitter, which has no inputs, so a link with a null target port has no default input
    // to fall back on.
    assertEquals("Link to default input of component E, which has no inputs",
                 validationMessage(new Component[] { a, e },
                                   new Link[] { link("A", "Out", "E", null) }));
    assertEquals("Multiple links to input In of component B",
                 validationMessage(new Component[] { a, b, e },
                                   new Link[] { link("A", "Out", "B", "In"),
                                                link("E", "Out", "B", "In") }));
    // A single link from A back to A is refused as a self-link before any cycle search.
    assertEquals("Link to and from component A",
                 validationMessage(new Component[] { a },
                                   new Link[] { link("A", "Out", "A", "In") }));
    // The message does not fix the order in which the cycle's members are listed, so only its
    // prefix and both names are checked.
    String cycle = validationMessage(new Component[] { a, b },
                                     new Link[] { link("A", "Out", "B", "In"),
                                                  link("B", "Out", "A", "In") });
    assertTrue(cycle.startsWith("The following components form a cycle in the pipeline: "), cycle);
    assertTrue(cycle.contains("A") && cycle.contains("B"), cycle);
  }

  /**
   * Builds a link from names alone, so it can point at components that are not in the pipeline,
   * such as Nobody.
   */
  static Link link(String from, String fromPort, String to, String toPort) {
    Link link = new Link();
    link.setFrom(new PortReference(from, fromPort));
    link.setTo(new PortReference(to, toPort));
    return link;
  }

  @Test
  public void macrosExpandNestedAndTheirLinksAreRedirected() {
    Pipeline pipeline = pipeline();
    XmlRecordFileInput input = (XmlRecordFileInput) named(new XmlRecordFileInput(), "Records");
    Logger logger = (Logger) named(new Logger(), "Logger");
    pipeline.add(input);
    pipeline.add(logger);
    pipeline.add(new Link(input, "Out", logger, "In"));

    Pipeline compiled = compile(pipeline);
    Map components = components(compiled);
    assertTrue(components.containsKey("Logger"));
    assertTrue(components.containsKey("Records/Constant"), components.keySet().toString());
    for (int i = 0; i < compiled.getComponents().length; i++) {
      assertTrue(!(compiled.getComponents()[i] instanceof Macro),
                 "still a macro: " + compiled.getComponents()[i].getName());
    }
    Link toLogger = linkTo(compiled, "Logger");
    assertTrue(toLogger.getFrom().getComponent().startsWith("Records/"),
               toLogger.getFrom().getComponent());
    assertEquals("In", toLogger.getTo().getPort());
  }

  @Test
  public void endCapsTakeEveryUnlinkedOutputAndOnlyThose() {
    Pipeline pipeline = pipeline();
    Emitter emitter = emitter("Emitter", 3);
    Copier copier = (Copier) named(new Copier(), "Copier");
    copier.setOutputs(new String[] { "A", "B" });
    Expector expector = (Expector) named(new Expector(new CountExpector(3)), "Expector");
    pipeline.add(emitter);
    pipeline.add(copier);
    pipeline.add(expector);
    pipeline.add(new Link(emitter, "Out", copier, "In"));
    pipeline.add(new Link(copier, "A", expector, "In"));

    Pipeline compiled = compile(pipeline);
    Map components = components(compiled);
    // The three added components plus one cap make four; a cap on any linked output would raise
    // the count.
    assertEquals(4, components.size(), components.keySet().toString());
    Link toCap = linkTo(compiled, "Copier/B/EndCap");
    // The comparison relies on PortReference equality by component and port name.
    assertEquals(new PortReference("Copier", "B"), toCap.getFrom());
    assertTrue(components.get("Copier/B/EndCap") instanceof OutputEndCap);
    compiled.getEngine().run();
  }

  @Test
  public void aBatchThatAnEngineFailsToStartReturns() throws Exception {
    Pipeline pipeline = pipeline();
    Emitter emitter = emitter("Emitter", 1);
    Logger logger = (Logger) named(new Logger(), "Logger");
    pipeline.add(emitter);
    pipeline.add(logger);
    pipeline.add(new Link(emitter, "Out", logger, "In"));
    ForgeRun.write(new File(dir, "components/Logger/InputPorts/In/state"), "trunc");

    Pipeline.Engine engine = compile(pipeline).getEngine();
    // Linking is done by hand because the test builds the Batch from the engine's parts instead of
    // calling run.
    engine.link();
    Batch batch = new Batch(engine.componentEngines.values(), engine.threadGroup, engine.catcher);
    // assertTimeoutPreemptively runs the batch in another thread and aborts it after 20 seconds,
    // so a hang fails the test instead of blocking the build.
    assertTimeoutPreemptively(Duration.ofSeconds(20), batch::run);
    // thrown holds the failure recorded during the batch; its cause is the EOFException from
    // reading the truncated state.
    assertEquals(java.io.EOFException.class, engine.thrown.getCause().getClass());
  }
}
