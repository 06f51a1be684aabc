/*
 * Tests Joiner and FlatJoiner end to end through ForgeRun. LEFT has keys 1 to 3 and RIGHT has keys
 * 2 to 4, and each record's side property names where it came from, so a joined record is known by
 * the sides it holds. pipeline feeds L to the Left input and R to the Right input and writes
 * joined.xml; joins reads that file back as sorted side lists. The flags for multiKey and
 * mustMatch on each input control whether unmatched records appear and how records with several
 * keys join.
 */
package com.midadex.forge.components.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midadex.forge.ForgeRun;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Joins a left and a right input on their keys through Forge. */
public class JoiningIT {
  @TempDir File dir;

  /**
   * Keys 1, 2 and 3 with sides L1 to L3; only keys 2 and 3 also appear on the right.
   */
  static final String LEFT = "<item><record><property name='key'>1</property><property name='side'>L1</property></record></item>" +
      "<item><record><property name='key'>2</property><property name='side'>L2</property></record></item>" +
      "<item><record><property name='key'>3</property><property name='side'>L3</property></record></item>";
  /**
   * Keys 2, 3 and 4 with sides R2 to R4; key 4 has no match on the left.
   */
  static final String RIGHT = "<item><record><property name='key'>2</property><property name='side'>R2</property></record></item>" +
      "<item><record><property name='key'>3</property><property name='side'>R3</property></record></item>" +
      "<item><record><property name='key'>4</property><property name='side'>R4</property></record></item>";

  /**
   * Builds a leftInputConfig or rightInputConfig element whose keyXPath selects the key property.
   */
  static String input(String side, boolean multiKey, boolean mustMatch) {
    return "<" + side + "InputConfig><keyXPath>/record/property[@name='key']</keyXPath><multiKey>" + multiKey +
        "</multiKey><mustMatch>" + mustMatch + "</mustMatch></" + side + "InputConfig>";
  }

  String pipeline(String left, String right, String joiner) {
    return "<pipeline>\n" +
        "  <Constant name='L'><records>" + left + "</records></Constant>\n" +
        "  <Constant name='R'><records>" + right + "</records></Constant>\n" + joiner +
        "  <XmlFileOutput name='Out' filename='" + new File(dir, "joined.xml") + "'/>\n" +
        "  <link><from component='L' port='Out'/><to component='Joiner' port='Left'/></link>\n" +
        "  <link><from component='R' port='Out'/><to component='Joiner' port='Right'/></link>\n" +
        "  <link><from component='Joiner' port='Out'/><to component='Out' port='In'/></link>\n" +
        "</pipeline>";
  }

  /**
   * The right input's multiKey is always false; only the left side's can be switched on.
   */
  String joiner(boolean leftMultiKey, boolean leftMustMatch, boolean rightMustMatch) {
    return "  <Joiner name='Joiner'>" + input("left", leftMultiKey, leftMustMatch) +
        input("right", false, rightMustMatch) + "</Joiner>\n";
  }

  /** Returns the sides each joined record holds, in order, the joins sorted. */
  List joins(String joinXPath) throws Exception {
    Document document = new SAXReader(PreferredDocumentFactory.getDocumentFactory()).read(new File(dir, "joined.xml"));
    List joins = new ArrayList();
    List nodes = document.selectNodes(joinXPath);
    for (int i = 0; i < nodes.size(); i++) {
      List sides = ((Element) nodes.get(i)).selectNodes(".//property[@name='side']");
      List join = new ArrayList();
      for (int j = 0; j < sides.size(); j++) {
        join.add(((Node) sides.get(j)).getText());
      }
      // Sides are sorted within each join, so [L2, R2] is expected whatever order the joiner puts
      // its records in.
      Collections.sort(join);
      joins.add(join.toString());
    }
    Collections.sort(joins);
    return joins;
  }

  @Test
  public void joinerJoinsTheRecordsWhoseKeysMatch() throws Exception {
    ForgeRun.run(dir, pipeline(LEFT, RIGHT, joiner(false, true, true)));
    assertEquals(ForgeRun.sorted(new String[] { "[L2, R2]", "[L3, R3]" }), joins("/records/join[@name='Joiner'][count(record) = 2]"));
    assertEquals(2, joins("/records/*").size());
  }

  @Test
  public void keysAreTheValuesTheKeyXPathsSelect() throws Exception {
    // replaceFirst changes only the first 'key', which is in the left config, to 'cust', and the
    // remaining one on the right becomes 'ref'. The key values stay the same, so the same two
    // joins come out.
    ForgeRun.run(dir, pipeline(LEFT.replace("'key'", "'cust'"), RIGHT.replace("'key'", "'ref'"),
        joiner(false, true, true).replaceFirst("'key'", "'cust'").replace("'key'", "'ref'")));
    assertEquals(ForgeRun.sorted(new String[] { "[L2, R2]", "[L3, R3]" }), joins("/records/join"));
  }

  @Test
  public void recordsThatNeedNotMatchAreEmittedAlone() throws Exception {
    // Each run uses its own state subdirectory, but both write the same joined.xml under dir, so
    // each assertion reads the latest run. With the right side not required to match, R4 is
    // emitted alone, while L1 is still dropped; with neither required, L1 and R4 each appear
    // alone.
    ForgeRun.run(new File(dir, "right"), pipeline(LEFT, RIGHT, joiner(false, true, false)));
    assertEquals(ForgeRun.sorted(new String[] { "[L2, R2]", "[L3, R3]", "[R4]" }), joins("/records/join"));
    ForgeRun.run(new File(dir, "neither"), pipeline(LEFT, RIGHT, joiner(false, false, false)));
    assertEquals(ForgeRun.sorted(new String[] { "[L1]", "[L2, R2]", "[L3, R3]", "[R4]" }), joins("/records/join"));
  }

  @Test
  public void duplicateKeysJoinSeparatelyAndAMultiKeyRecordJoinsAllItsKeys() throws Exception {
    // R4's key becomes 2, so L2 matches R2 and R4 and gives two separate joins.
    ForgeRun.run(new File(dir, "duplicate"), pipeline(LEFT, RIGHT.replace("'key'>4<", "'key'>2<"), joiner(false, true, true)));
    assertEquals(ForgeRun.sorted(new String[] { "[L2, R2]", "[L2, R4]", "[L3, R3]" }), joins("/records/join"));
    // L1 now carries keys 2 and 3. With multiKey it joins R2 and R3 in one join. Without it, the
    // expected result shows L1 joining on key 2 alone.
    String twoKeys = LEFT.replace("<property name='key'>1</property>", "<property name='key'>2</property><property name='key'>3</property>");
    ForgeRun.run(new File(dir, "multi"), pipeline(twoKeys, RIGHT, joiner(true, true, true)));
    assertEquals(ForgeRun.sorted(new String[] { "[L1, R2, R3]", "[L2, R2]", "[L3, R3]" }), joins("/records/join"));
    ForgeRun.run(new File(dir, "single"), pipeline(twoKeys, RIGHT, joiner(false, true, true)));
    assertEquals(ForgeRun.sorted(new String[] { "[L1, R2]", "[L2, R2]", "[L3, R3]" }), joins("/records/join"));
  }

  @Test
  public void flatJoinerMergesTheMatchingRecordsProperties() throws Exception {
    // FlatJoiner names its key by keyProperty instead of keyXPath and writes the merged records as
    // /records/record.
    ForgeRun.run(dir, pipeline(LEFT, RIGHT,
        "  <FlatJoiner name='Joiner'><leftInputConfig><keyProperty>key</keyProperty><multiKey>false</multiKey>" +
        "<mustMatch>true</mustMatch></leftInputConfig><rightInputConfig><keyProperty>key</keyProperty>" +
        "<multiKey>false</multiKey><mustMatch>true</mustMatch></rightInputConfig></FlatJoiner>\n"));
    assertEquals(ForgeRun.sorted(new String[] { "[L2, R2]", "[L3, R3]" }), joins("/records/record"));
  }
}
