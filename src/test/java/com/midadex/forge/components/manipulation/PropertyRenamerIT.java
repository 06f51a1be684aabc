/*
 * Integration tests for a PropertyRenamer placed between a record source named Records and a
 * Receiver, given mappings of from and to names. They check that mapped properties are renamed in
 * place, unmapped ones are kept, a renamed property is not renamed again by another mapping, and
 * two mappings for one name stop the run.
 */
package com.midadex.forge.components.manipulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.forge.ForgeRun;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Renames record properties through Forge. */
public class PropertyRenamerIT {
  @TempDir File dir;

  /**
   * The records fragment must define a component named Records with an Out port, because the first
   * link refers to it.
   */
  static String pipeline(String records, String mappings) {
    return "<pipeline>\n" + records +
        "  <PropertyRenamer name='Renamer'><mappings>" + mappings + "</mappings></PropertyRenamer>\n" +
        "  <Receiver name='Receiver'/>\n" +
        "  <link><from component='Records' port='Out'/><to component='Renamer' port='In'/></link>\n" +
        "  <link><from component='Renamer' port='Out'/><to component='Receiver' port='In'/></link>\n" +
        "</pipeline>";
  }

  static String mapping(String from, String to) {
    return "<m><from>" + from + "</from><to>" + to + "</to></m>";
  }

  static int count(String text, String part) {
    // Quoting makes part a literal, and the limit of -1 keeps trailing empty pieces, so n matches
    // give n + 1 pieces and the result is n.
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  @Test
  public void theMappedPropertiesOfEachRecordAreRenamedAndTheOthersKept() throws Exception {
    // Each Emitter record is expected to carry class, name and seq in that order. The checked
    // fragment shows kind, name and number in the same places, so renaming keeps the positions.
    ForgeRun run = ForgeRun.run(dir, pipeline("  <Emitter name='Records' recordCount='3'/>\n",
                                              mapping("seq", "number") + mapping("class", "kind")));
    assertEquals(3, run.receivedCount(), run.output);
    assertEquals(3, count(run.output, "<property name=\"kind\">Emitter</property>\n" +
                                      "  <property name=\"name\">Records</property>\n" +
                                      "  <property name=\"number\">"), run.output);
    assertEquals(0, count(run.output, "\"seq\""), run.output);
  }

  @Test
  public void everyOccurrenceIsRenamedOnceWithoutChaining() throws Exception {
    // The record holds a, b and a again. With a→b and b→c, the first a becomes b and stays b
    // rather than going on to c, the original b becomes c, and the second a becomes b as well.
    ForgeRun run = ForgeRun.run(dir, pipeline(
        "  <Constant name='Records'><records><item><record><property name='a'>1</property>" +
        "<property name='b'>2</property><property name='a'>3</property></record></item></records></Constant>\n",
        mapping("a", "b") + mapping("b", "c")));
    assertTrue(run.output.contains("<property name=\"b\">1</property>\n" +
                                   "  <property name=\"c\">2</property>\n" +
                                   "  <property name=\"b\">3</property>"), run.output);
  }

  @Test
  public void twoMappingsForOnePropertyAreRefused() throws Exception {
    // The two mappings share the from name seq, and the run stops. The message gives the component
    // type, its name and the property.
    RuntimeException e = assertThrows(RuntimeException.class, () -> ForgeRun.run(dir,
        pipeline("  <Emitter name='Records' recordCount='1'/>\n", mapping("seq", "a") + mapping("seq", "b"))));
    assertEquals("PropertyRenamer Renamer has multiple mappings for property seq", ForgeRun.rootMessage(e));
  }
}
