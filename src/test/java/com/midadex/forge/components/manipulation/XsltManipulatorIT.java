/*
 * Integration tests for XsltManipulator, which uses its default stylesheet, and
 * XsltFileManipulator, which takes a stylesheet from a file. Each sits between three Emitter
 * records and a Receiver. One test drives a Forge instance directly and runs it twice, to check
 * that the second run still applies the stylesheet. Another checks that a stylesheet which does
 * not parse stops the run, with the file named in the top-level message and the parser's text in
 * the root one.
 */
package com.midadex.forge.components.manipulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.forge.Forge;
import com.midadex.forge.ForgeRun;

import java.io.File;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Transforms records with stylesheets through Forge. */
public class XsltManipulatorIT {
  @TempDir File dir;

  /**
   * The manipulator fragment must define a component named Xslt, because both links name it.
   */
  static String pipeline(String manipulator) {
    return "<pipeline>\n" +
        "  <Emitter name='Emitter' recordCount='3'/>\n" + manipulator +
        "  <Receiver name='Receiver'/>\n" +
        "  <link><from component='Emitter' port='Out'/><to component='Xslt' port='In'/></link>\n" +
        "  <link><from component='Xslt' port='Out'/><to component='Receiver' port='In'/></link>\n" +
        "</pipeline>";
  }

  static int count(String text, String part) {
    // Quoting makes part a literal, and the limit of -1 keeps trailing empty pieces, so n matches
    // give n + 1 pieces and the result is n.
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  @Test
  public void theDefaultStylesheetCopiesEachRecord() throws Exception {
    ForgeRun run = ForgeRun.run(dir, pipeline("  <XsltManipulator name='Xslt'/>\n"));
    // With no stylesheet given, each record comes out as a record-copy element and no record
    // element is left.
    assertEquals(3, count(run.output, "<record-copy>"), run.output);
    assertEquals(0, count(run.output, "<record>"), run.output);
    // The seq values run from 0, so a seq of 2 belongs to the third record.
    assertTrue(run.output.contains("<property name=\"seq\">2</property>"), run.output);
  }

  @Test
  public void aSecondRunCopiesWithTheSameStylesheet() throws Exception {
    // The state directory is set as a system property, because Forge is used directly here without
    // ForgeRun. The property stays set for the rest of the JVM.
    System.setProperty("com.midadex.forge.state", new File(dir, "state").getPath());
    File copies = new File(dir, "copies.xml");
    Forge forge = new Forge();
    forge.load(DocumentHelper.parseText("<pipeline><Emitter name='Emitter' recordCount='2'/><XsltManipulator name='Xslt'/>" +
        "<XmlFileOutput name='Out' filename='" + copies + "'/>" +
        "<link><from component='Emitter' port='Out'/><to component='Xslt' port='In'/></link>" +
        "<link><from component='Xslt' port='Out'/><to component='Out' port='In'/></link></pipeline>"));
    // load, then compile, then run. The second run reuses the same compiled instance.
    forge.compile();
    forge.run();
    // The first run's file is deleted, so the count below sees only what the second run wrote.
    copies.delete();
    forge.run();
    assertEquals(2, ForgeRun.values(copies, "//record-copy").size());
  }

  @Test
  public void aStylesheetFileTransformsEachRecord() throws Exception {
    File stylesheet = ForgeRun.write(new File(dir, "fruit.xsl"),
        "<xsl:stylesheet xmlns:xsl='http://www.w3.org/1999/XSL/Transform' version='1.0'>\n" +
        "  <xsl:template match='/record'><fruit><xsl:value-of select=\"property[@name='seq']\"/></fruit></xsl:template>\n" +
        "</xsl:stylesheet>\n");
    ForgeRun run = ForgeRun.run(dir, pipeline("  <XsltFileManipulator name='Xslt' filename='" + stylesheet + "'/>\n"));
    for (int i = 0; i < 3; i++) {
      assertTrue(run.output.contains("<fruit>" + i + "</fruit>"), run.output);
    }
  }

  @Test
  public void aStylesheetThatDoesNotParseStopsTheRun() throws Exception {
    File stylesheet = ForgeRun.write(new File(dir, "bad.xsl"),
        "<xsl:stylesheet xmlns:xsl='http://www.w3.org/1999/XSL/Transform' version='1.0'><xsl:template match='/'>\n");
    RuntimeException e = assertThrows(RuntimeException.class,
        () -> ForgeRun.run(dir, pipeline("  <XsltFileManipulator name='Xslt' filename='" + stylesheet + "'/>\n")));
    // The top-level message names the stylesheet's path, and the root cause holds the XML parser's
    // text.
    assertEquals("Error parsing XML file: \"" + stylesheet + "\"", e.getMessage());
    assertTrue(ForgeRun.rootMessage(e).contains("XML document structures must start and end within the same entity"),
               ForgeRun.rootMessage(e));
  }
}
