/*
 * Tests Uniquer and MinMax end to end through ForgeRun, including deletes made in later runs.
 * pipeline wraps each given record body in a Constant and either feeds it straight to the tested
 * component or, when identified, sends it through an Identifier and a Separator so that the
 * component gets only the value elements. The output always goes to out.xml in the test directory.
 * The delete tests reuse that directory across runs, so each run starts from the state the
 * previous one left.
 */
package com.midadex.forge.components.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.midadex.forge.ForgeRun;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs Uniquer and MinMax through Forge, with deletes from later runs. */
public class UniquerMinMaxIT {
  @TempDir File dir;

  /** Records with the given ids, actions and values, identified when asked. */
  String pipeline(String[] records, boolean identified, String component, String from) {
    // Each string becomes the body of one record, in the given order.
    StringBuffer constant = new StringBuffer("  <Constant name='Values'><records>\n");
    for (int i = 0; i < records.length; i++) {
      constant.append("    <item><record>" + records[i] + "</record></item>\n");
    }
    constant.append("  </records></Constant>\n");
    // In the identified form the component's input records are value elements rather than whole
    // records, which is why those tests read /records/value instead of /records/record/value.
    return "<pipeline>\n" + constant +
        (identified
         ? "  <Identifier name='Id'/>\n  <Separator name='Values Only' xpath='/record/value'/>\n" +
           "  <link><from component='Values' port='Out'/><to component='Id' port='In'/></link>\n" +
           "  <link><from component='Id' port='Out'/><to component='Values Only' port='In'/></link>\n" +
           "  <link><from component='Values Only' port='Out'/><to component='" + component + "' port='In'/></link>\n"
         : "  <link><from component='Values' port='Out'/><to component='" + component + "' port='In'/></link>\n") +
        from + "  <XmlFileOutput name='Out' filename='" + new File(dir, "out.xml") + "'/>\n" +
        "  <link><from component='" + component + "' port='Out'/><to component='Out' port='In'/></link>\n" +
        "</pipeline>";
  }

  /**
   * Builds a record body with an id, an action such as add or delete, and a value element.
   */
  static String record(int id, String action, String value) {
    return "<property name='id'>" + id + "</property><property name='action'>" + action +
        "</property><value>" + value + "</value>";
  }

  static final String UNIQUER = "  <Uniquer name='Uniquer'/>\n";
  static final String MINMAX = "  <MinMax name='MinMax' propXPath='//value'/>\n";

  @Test
  public void uniquerPassesOneOfEachDistinctRecord() throws Exception {
    ForgeRun.run(dir, pipeline(new String[] { "<value>a</value>", "<value>b</value>", "<value>a</value>" },
                               false, "Uniquer", UNIQUER));
    // The value a appears twice but is written once.
    assertEquals(ForgeRun.sorted(new String[] { "a", "b" }), ForgeRun.values(new File(dir, "out.xml"), "/records/record/value"));
  }

  @Test
  public void minMaxEmitsTheSmallestAndLargestValue() throws Exception {
    ForgeRun.run(dir, pipeline(new String[] { "<value>5</value>", "<value>-2</value>", "<value>9</value>" },
                               false, "MinMax", MINMAX));
    assertEquals(ForgeRun.sorted(new String[] { "-2" }), ForgeRun.values(new File(dir, "out.xml"), "/records/record/property[@name='minimum']"));
    assertEquals(ForgeRun.sorted(new String[] { "9" }), ForgeRun.values(new File(dir, "out.xml"), "/records/record/property[@name='maximum']"));
  }

  @Test
  public void withoutRecordsNothingIsEmitted() throws Exception {
    // Each component runs in its own state subdirectory, but both write the same out.xml, so the
    // assertion holds only if neither run creates that file.
    ForgeRun.run(new File(dir, "minmax"), pipeline(new String[0], false, "MinMax", MINMAX));
    ForgeRun.run(new File(dir, "uniquer"), pipeline(new String[0], false, "Uniquer", UNIQUER));
    assertFalse(new File(dir, "out.xml").exists());
  }

  @Test
  public void uniquerDropsARecordOnceItsLastDuplicateIsDeleted() throws Exception {
    ForgeRun.run(dir, pipeline(new String[] { record(1, "add", "a"), record(2, "add", "b"), record(3, "add", "a") },
                               true, "Uniquer", UNIQUER));
    assertEquals(ForgeRun.sorted(new String[] { "a", "b" }), ForgeRun.values(new File(dir, "out.xml"), "/records/value"));
    // Deleting id 1 still leaves id 3 with value a, so a stays in the output.
    ForgeRun.run(dir, pipeline(new String[] { record(1, "delete", "a") }, true, "Uniquer", UNIQUER));
    assertEquals(ForgeRun.sorted(new String[] { "a", "b" }), ForgeRun.values(new File(dir, "out.xml"), "/records/value"));
    // Deleting id 3 removes the last record with value a, so only b remains.
    ForgeRun.run(dir, pipeline(new String[] { record(3, "delete", "a") }, true, "Uniquer", UNIQUER));
    assertEquals(ForgeRun.sorted(new String[] { "b" }), ForgeRun.values(new File(dir, "out.xml"), "/records/value"));
  }

  @Test
  public void minMaxFollowsDeletedValues() throws Exception {
    ForgeRun.run(dir, pipeline(new String[] { record(1, "add", "5"), record(2, "add", "-2"), record(3, "add", "9") },
                               true, "MinMax", MINMAX));
    assertEquals(ForgeRun.sorted(new String[] { "-2" }), ForgeRun.values(new File(dir, "out.xml"), "/records/record/property[@name='minimum']"));
    // Deleting id 2 removes -2, so the minimum becomes 5 and the maximum stays 9.
    ForgeRun.run(dir, pipeline(new String[] { record(2, "delete", "-2") }, true, "MinMax", MINMAX));
    assertEquals(ForgeRun.sorted(new String[] { "5" }), ForgeRun.values(new File(dir, "out.xml"), "/records/record/property[@name='minimum']"));
    assertEquals(ForgeRun.sorted(new String[] { "9" }), ForgeRun.values(new File(dir, "out.xml"), "/records/record/property[@name='maximum']"));
  }
}
