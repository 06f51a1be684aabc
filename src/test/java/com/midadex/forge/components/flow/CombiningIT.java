/*
 * Tests Combiner and FlatCombiner end to end through ForgeRun, with pipelines written as XML text.
 * items builds a Constant with one record per character of a key string, and pipeline copies those
 * records to both combiners, which write combined.xml and flat.xml in the test directory. groups
 * reads a file back and turns each combined record into the sorted list of ids it holds, sorting
 * the lists so the output order does not matter. The identified test runs twice in the same
 * directory, so the second run starts from the state the first one left.
 */
package com.midadex.forge.components.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midadex.forge.ForgeRun;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Combines records by key through Forge, with and without identities. */
public class CombiningIT {
  @TempDir File dir;

  /**
   * The record at position i gets id i + 1 and the character at i as its key, while '-' gives no
   * key property; for example "a-b" gives id 1 with key a, id 2 with no key and id 3 with key b.
   */
  static String items(String keys) {
    StringBuffer result = new StringBuffer("  <Constant name='Items'><records>\n");
    for (int i = 0; i < keys.length(); i++) {
      result.append("    <item><record><property name='id'>" + (i + 1) + "</property>" +
                    "<property name='action'>add or replace</property>" +
                    (keys.charAt(i) == '-' ? "" : "<property name='key'>" + keys.charAt(i) + "</property>") +
                    "</record></item>\n");
    }
    return result.append("  </records></Constant>\n").toString();
  }

  /**
   * When identified is true, an Identifier sits between Items and Copy; otherwise Items feeds Copy
   * directly.
   */
  String pipeline(String keys, boolean identified) {
    return "<pipeline>\n" + items(keys) +
        (identified ? "  <Identifier name='Identifier'/>\n" : "") +
        "  <Copier name='Copy'><outputs><o>A</o><o>B</o></outputs></Copier>\n" +
        "  <Combiner name='Combiner'/>\n" +
        "  <FlatCombiner name='FlatCombiner'/>\n" +
        "  <XmlFileOutput name='Out' filename='" + new File(dir, "combined.xml") + "'/>\n" +
        "  <XmlFileOutput name='FlatOut' filename='" + new File(dir, "flat.xml") + "'/>\n" +
        (identified
         ? "  <link><from component='Items' port='Out'/><to component='Identifier' port='In'/></link>\n" +
           "  <link><from component='Identifier' port='Out'/><to component='Copy' port='In'/></link>\n"
         : "  <link><from component='Items' port='Out'/><to component='Copy' port='In'/></link>\n") +
        "  <link><from component='Copy' port='A'/><to component='Combiner' port='In'/></link>\n" +
        "  <link><from component='Copy' port='B'/><to component='FlatCombiner' port='In'/></link>\n" +
        "  <link><from component='Combiner' port='Out'/><to component='Out' port='In'/></link>\n" +
        "  <link><from component='FlatCombiner' port='Out'/><to component='FlatOut' port='In'/></link>\n" +
        "</pipeline>";
  }

  /** Returns each combined record as the sorted ids it holds, the groups sorted. */
  List groups(String file, String groupXPath) throws Exception {
    // Ids are read as text under each selected group element, so nested records are found at any
    // depth.
    List groups = new ArrayList();
    List combined = new SAXReader(PreferredDocumentFactory.getDocumentFactory())
        .read(new File(dir, file)).selectNodes(groupXPath);
    for (int i = 0; i < combined.size(); i++) {
      List ids = ((Element) combined.get(i)).selectNodes(".//property[@name='id']");
      List group = new ArrayList();
      for (int j = 0; j < ids.size(); j++) {
        group.add(((Node) ids.get(j)).getText());
      }
      // Ids are sorted as strings, which matches numeric order only for single digits; the key
      // strings here have at most five characters.
      Collections.sort(group);
      groups.add(group.toString());
    }
    Collections.sort(groups);
    return groups;
  }

  @Test
  public void combinerGroupsTheRecordsThatShareAKey() throws Exception {
    // For "abaca", ids 1, 3 and 5 share key a, id 2 has b and id 4 has c, which gives three
    // groups.
    ForgeRun.run(dir, pipeline("abaca", false));
    assertEquals(ForgeRun.sorted(new String[] { "[1, 3, 5]", "[2]", "[4]" }),
                 groups("combined.xml", "/records/combine[@name='Combiner']"));
  }

  @Test
  public void flatCombinerPutsTheGroupsPropertiesInOneRecord() throws Exception {
    ForgeRun.run(dir, pipeline("abaca", false));
    assertEquals(ForgeRun.sorted(new String[] { "[1, 3, 5]", "[2]", "[4]" }), groups("flat.xml", "/records/record"));
  }

  @Test
  public void aRecordWithoutAKeyIsAGroupOfItsOwn() throws Exception {
    // For "a-a-", ids 1 and 3 share key a, while ids 2 and 4 have no key and each form a group of
    // their own.
    ForgeRun.run(dir, pipeline("a-a-", false));
    assertEquals(ForgeRun.sorted(new String[] { "[1, 3]", "[2]", "[4]" }),
                 groups("combined.xml", "/records/combine"));
    assertEquals(ForgeRun.sorted(new String[] { "[1, 3]", "[2]", "[4]" }), groups("flat.xml", "/records/record"));
  }

  @Test
  public void identifiedRecordsAreRegroupedWhenALaterRunChangesTheirKey() throws Exception {
    ForgeRun.run(dir, pipeline("abaca", true));
    assertEquals(ForgeRun.sorted(new String[] { "[1, 3, 5]", "[2]", "[4]" }), groups("combined.xml", "/records/combine"));

    // The regex removes every item line whose id does not start with 3, so only record 3 is left,
    // and its key then changes from a to b. Keeping the same directory lets the second run regroup
    // record 3 with record 2 and leave 1 and 5 together.
    String third = pipeline("abaca", true).replaceAll("    <item><record><property name='id'>[^3].*\n", "")
        .replace("<property name='key'>a</property>", "<property name='key'>b</property>");
    ForgeRun.run(dir, third);
    assertEquals(ForgeRun.sorted(new String[] { "[1, 5]", "[2, 3]", "[4]" }), groups("combined.xml", "/records/combine"));
    assertEquals(ForgeRun.sorted(new String[] { "[1, 5]", "[2, 3]", "[4]" }), groups("flat.xml", "/records/record"));
  }
}
