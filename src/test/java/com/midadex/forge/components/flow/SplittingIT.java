/*
 * Tests Splitter and FlatSplitter end to end through ForgeRun, running each pipeline repeatedly in
 * the same directory so that ids carry over between runs. ORDERS holds two orders whose keys
 * include plum twice. The splitter sends split records to split.xml and the originals to
 * original.xml, and checkRun checks both files after a run. identifiedPipeline runs one identified
 * order per call, so two calls show which keys the splitter keeps from one run to the next.
 */
package com.midadex.forge.components.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midadex.forge.ForgeRun;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Splits records through Forge, keeping the ids in the state directory. */
public class SplittingIT {
  @TempDir File dir;

  /**
   * Order 1 has keys apple, plum and pear and order 2 has plum, so there are three distinct keys
   * across four key properties.
   */
  static final String ORDERS =
      "  <Constant name='Orders'><records>\n" +
      "    <item><record><property name='order'>1</property><property name='key'>apple</property>" +
      "<property name='key'>plum</property><property name='key'>pear</property></record></item>\n" +
      "    <item><record><property name='order'>2</property><property name='key'>plum</property></record></item>\n" +
      "  </records></Constant>\n";

  String pipeline(String splitter) {
    return "<pipeline>\n" + ORDERS + splitter +
        "  <XmlFileOutput name='Split' filename='" + new File(dir, "split.xml") + "'/>\n" +
        "  <XmlFileOutput name='Original' filename='" + new File(dir, "original.xml") + "'/>\n" +
        "  <link><from component='Orders' port='Out'/><to component='Splitter' port='In'/></link>\n" +
        "  <link><from component='Splitter' port='Split'/><to component='Split' port='In'/></link>\n" +
        "  <link><from component='Splitter' port='Original'/><to component='Original' port='In'/></link>\n" +
        "</pipeline>";
  }

  /**
   * After a run, split.xml must hold one record for each distinct key, whose first key property is
   * that key, with the given ids, and original.xml must still hold both orders.
   */
  void checkRun(String pipeline, String idXPath, String[] ids) throws Exception {
    ForgeRun.run(dir, pipeline);
    assertEquals(ForgeRun.sorted(new String[] { "apple", "pear", "plum" }),
                 ForgeRun.values(new File(dir, "split.xml"), "/records/record/property[@name='key'][1]"));
    assertEquals(ForgeRun.sorted(ids), ForgeRun.values(new File(dir, "split.xml"), idXPath));
    assertEquals(2, ForgeRun.values(new File(dir, "original.xml"), "/records/record").size());
  }

  @Test
  public void splitterMakesARecordOfEachNewKeyAndItsIdsContinueInTheNextRun() throws Exception {
    String pipeline = pipeline("  <Splitter name='Splitter'/>\n");
    checkRun(pipeline, "/records/record/property[@name='id']", new String[] { "1", "2", "3" });
    // The same input run again gives ids 4 to 6, so new ids continue from the stored state instead
    // of starting over at 1.
    checkRun(pipeline, "/records/record/property[@name='id']", new String[] { "4", "5", "6" });
  }

  @Test
  public void flatSplitterDoesTheSameOnFlatRecords() throws Exception {
    // The split records come from the order property in local mode.
    String pipeline = pipeline("  <FlatSplitter name='Splitter' mode='local'><splitProperties><p>order</p></splitProperties></FlatSplitter>\n");
    checkRun(pipeline, "/records/record/property[@name='id']", new String[] { "1", "2", "3" });
    // The originals now carry four key properties for their four keys, but only three distinct
    // ids; the TreeSet removes duplicates and sorts, which shows that both plums got the same id.
    List keyIds = ForgeRun.values(new File(dir, "original.xml"), "/records/record/property[@name='key']");
    assertEquals(4, keyIds.size());
    assertEquals(ForgeRun.sorted(new String[] { "1", "2", "3" }), new ArrayList(new java.util.TreeSet(keyIds)));
    checkRun(pipeline, "/records/record/property[@name='id']", new String[] { "4", "5", "6" });
  }

  /**
   * One order whose id and order number are both the given id, with action add and the given key
   * properties, passes through an Identifier before the FlatSplitter.
   */
  String identifiedPipeline(String id, String keys) {
    return "<pipeline>\n  <Constant name='Orders'><records><i><record><property name='id'>" + id + "</property>" +
        "<property name='action'>add</property><property name='order'>" + id + "</property>" + keys + "</record></i></records></Constant>\n" +
        "  <Identifier name='Id'/>\n" +
        "  <FlatSplitter name='Splitter' mode='local'><splitProperties><p>order</p></splitProperties></FlatSplitter>\n" +
        "  <XmlFileOutput name='Split' filename='" + new File(dir, "split.xml") + "'/>\n" +
        "  <link><from component='Orders' port='Out'/><to component='Id' port='In'/></link>\n" +
        "  <link><from component='Id' port='Out'/><to component='Splitter' port='In'/></link>\n" +
        "  <link><from component='Splitter' port='Split'/><to component='Split' port='In'/></link>\n" +
        "</pipeline>";
  }

  @Test
  public void flatSplitterKeepsTheKeysOfRecordsWithIdentitiesForTheNextRun() throws Exception {
    ForgeRun.run(dir, identifiedPipeline("1", "<property name='key'>apple</property><property name='key'>plum</property>"));
    // The second run's order has only plum and pear, yet split.xml holds apple, pear and plum with
    // ids 1 to 3. So keys from the first run are kept, and plum, seen in both runs, gets no new
    // id.
    ForgeRun.run(dir, identifiedPipeline("2", "<property name='key'>plum</property><property name='key'>pear</property>"));
    assertEquals(ForgeRun.sorted(new String[] { "apple", "pear", "plum" }),
                 ForgeRun.values(new File(dir, "split.xml"), "/records/record/property[@name='key']"));
    assertEquals(ForgeRun.sorted(new String[] { "1", "2", "3" }),
                 ForgeRun.values(new File(dir, "split.xml"), "/records/record/property[@name='id']"));
  }
}
