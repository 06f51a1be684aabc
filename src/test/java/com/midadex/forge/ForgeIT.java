/*
 * Runs Forge and DeclarationAdaptor end to end against the packaged root named by the
 * com.midadex.root property. Most tests launch a main class in its own JVM through ForgeRun.start
 * and check its exit code and merged output. The bad-pipeline test instead uses ForgeRun.run,
 * which loads, compiles and runs in this JVM so the thrown exception reaches assertThrows. The
 * declaration test counts the jars' registered components with ClassRegistry and checks the
 * generated XML against that count.
 */
package com.midadex.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.forge.util.jmx.ClassRegistry;
import com.midadex.forge.util.jmx.adaptors.DOMAdaptor;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.JarOutputStream;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs Forge and DeclarationAdaptor on the packaged root. */
public class ForgeIT {
  /**
   * A fresh directory per test; start uses it as the working directory, so relative arguments such
   * as pipeline.xml are written and read there.
   */
  @TempDir File dir;

  @Test
  public void emitterLinkedToReceiverPrintsThreeRecords() throws Exception {
    ForgeRun.write(new File(dir, "pipeline.xml"),
        "<pipeline>\n" +
        "  <Emitter name='Emitter' recordCount='3'/>\n" +
        "  <Receiver name='Receiver'/>\n" +
        "  <link><from component='Emitter' port='Out'/><to component='Receiver' port='In'/></link>\n" +
        "</pipeline>\n");
    ForgeRun run = ForgeRun.start(dir, Forge.class.getName(), new String[] { "pipeline.xml" });
    // Passing the output as the message shows the child's merged stdout and stderr when the
    // assertion fails.
    assertEquals(0, run.exitCode, run.output);
    // receivedCount counts occurrences of "received record on input", so each record the Receiver
    // printed counts once.
    assertEquals(3, run.receivedCount(), run.output);
    for (int i = 0; i < 3; i++) {
      // The three records carry seq values 0, 1 and 2.
      assertTrue(run.output.contains("<property name=\"seq\">" + i + "</property>"), run.output);
    }
  }

  @Test
  public void withoutAPipelineForgePrintsItsUsage() throws Exception {
    ForgeRun run = ForgeRun.start(dir, Forge.class.getName(), new String[0]);
    // Without a pipeline argument Forge prints its usage and its JVM exits with status 255.
    assertEquals(255, run.exitCode);
    assertTrue(run.output.contains("Usage:"), run.output);
  }

  @Test
  public void badPipelinesStopWithTheirMessage() throws Exception {
    // A links to B and B back to A, so validation reports a cycle.
    Exception cycle = assertThrows(RuntimeException.class, () -> ForgeRun.run(dir,
        "<pipeline><Logger name='A'/><Logger name='B'/>" +
        "<link><from component='A' port='Out'/><to component='B' port='In'/></link>" +
        "<link><from component='B' port='Out'/><to component='A' port='In'/></link></pipeline>"));
    assertTrue(cycle.getMessage().startsWith("The following components form a cycle"), cycle.getMessage());

    Exception unknown = assertThrows(RuntimeException.class, () -> ForgeRun.run(dir,
        "<pipeline><Emitter name='E'/>" +
        "<link><from component='E' port='Out'/><to component='Nobody' port='In'/></link></pipeline>"));
    // The link names a component, Nobody, that the pipeline never declares.
    assertEquals("Link to unknown component Nobody", unknown.getMessage());

    // recordCnt is not an attribute of Emitter, so reading the element fails.
    Exception attribute = assertThrows(DOMAdaptor.InputException.class, () -> ForgeRun.run(dir,
        "<pipeline><Emitter name='E' recordCnt='3'/></pipeline>"));
    assertEquals("Error in element Emitter: Unrecognized attribute: recordCnt", attribute.getMessage());
  }

  @Test
  public void declarationListsEveryRegisteredComponent() throws Exception {
    ForgeRun run = ForgeRun.start(dir, "com.midadex.forge.util.jmx.adaptors.DeclarationAdaptor",
                                  new String[] { "declaration.xml", "initial-values.xml" });
    assertEquals(0, run.exitCode, run.output);

    ClassRegistry registry = new ClassRegistry();
    // The same jars the child JVM used, so the count matches what DeclarationAdaptor saw.
    registry.scanJars(new File(System.getProperty("com.midadex.root"), "lib/java"));
    int registered = registry.getCategory("Component").size();
    assertTrue(registered > 20, "registered: " + registered);

    SAXReader reader = new SAXReader(PreferredDocumentFactory.getDocumentFactory());
    Document declaration = reader.read(new File(dir, "declaration.xml"));
    List components = declaration.selectNodes("/Pipeline/Component");
    assertEquals(registered, components.size());
    assertEquals("integer", declaration.valueOf(
        "/Pipeline/Component[@type='Emitter']/attribute[@name='RecordCount']/simple_type/@type"));
    // The Mappings attribute is an array of a composite whose two items, in order, are From and
    // To.
    assertEquals("From To", declaration.valueOf("normalize-space(concat(" +
        "/Pipeline/Component[@type='PropertyRenamer']/attribute[@name='Mappings']/array_type/composite_type/composite_type_item[1]/@name, ' '," +
        "/Pipeline/Component[@type='PropertyRenamer']/attribute[@name='Mappings']/array_type/composite_type/composite_type_item[2]/@name))"));

    Document initialValues = reader.read(new File(dir, "initial-values.xml"));
    // The root holds one child per registered component plus two more.
    assertEquals(registered, initialValues.getRootElement().elements().size() - 2);
    assertEquals("0", initialValues.valueOf("/Pipeline/Emitter/RecordCount"));
  }

  @Test
  public void aJarWithoutAManifestIsPassedOver() throws Exception {
    File lib = new File(dir, "lib/java");
    lib.mkdirs();
    // An empty jar with no manifest; scanJars must pass over it and still register the components
    // of the copied forge.jar.
    new JarOutputStream(new FileOutputStream(new File(lib, "plain.jar"))).close();
    Files.copy(new File(System.getProperty("com.midadex.root"), "lib/java/forge.jar").toPath(),
               new File(lib, "forge.jar").toPath());
    ClassRegistry registry = new ClassRegistry();
    registry.scanJars(lib);
    assertTrue(registry.getCategory("Component").size() > 20);
  }
}
