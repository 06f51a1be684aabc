/*
 * Integration tests for a pipeline that reads a dimension file, adds new values from a Constant
 * and gives each DVAL an id with DValIdGenerator before writing out.xml. Values from the file and
 * from the Constant are funnelled together. A Copier then sends one copy to the generator's
 * Dimensions port and one to MinMax, whose range goes to the generator's Range port, unless a
 * Constant named Limit supplies the range instead. Runs in one test share dir, so ids given out in
 * one run are seen by the next.
 */
package com.midadex.forge.components.midadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.forge.ForgeRun;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reads, numbers and writes dimension hierarchies through Forge. */
public class DimensionsIT {
  @TempDir File dir;

  /**
   * One dimension, Fruit, with id 10. Its root node Fruit, also id 10, has the children Apple (11)
   * and Pear (12), and Pear carries a colour property. Only the root's synonym has DISPLAY='TRUE'.
   */
  static final String DIMENSIONS =
      "<DIMENSIONS><DIMENSION NAME='Fruit'><DIMENSION_ID ID='10'/>\n" +
      "  <DIMENSION_NODE><DVAL TYPE='EXACT'><DVAL_ID ID='10'/><SYN DISPLAY='TRUE' SEARCH='FALSE' CLASSIFY='FALSE'>Fruit</SYN></DVAL>\n" +
      "    <DIMENSION_NODE><DVAL TYPE='EXACT'><DVAL_ID ID='11'/><SYN>Apple</SYN></DVAL></DIMENSION_NODE>\n" +
      "    <DIMENSION_NODE><DVAL TYPE='EXACT'><DVAL_ID ID='12'/><SYN>Pear</SYN>" +
      "<PROP NAME='colour'><PVAL>green</PVAL></PROP></DVAL></DIMENSION_NODE>\n" +
      "  </DIMENSION_NODE>\n" +
      "</DIMENSION></DIMENSIONS>\n";

  /**
   * A new value is given by its dimension, its type, its name and a path of names from the root.
   * /Fruit/Fig places Fig under the Fruit node.
   */
  static String newValue(String name, String path) {
    return "<item><record><property name='dimension_name'>Fruit</property><property name='dval_type'>EXACT</property>" +
        "<property name='name'>" + name + "</property><property name='dval_path'>" + path + "</property></record></item>";
  }

  /**
   * When range is empty, MinMax feeds the generator's Range port. Otherwise the fragment must
   * define a component named Limit, which takes that place, while MinMax still receives the Ids
   * copy but its Out port is left unlinked.
   */
  String pipeline(File dimensions, String newValues, String range) {
    return "<pipeline>\n" +
        "  <XmlDimensionFileInput name='In' filename='" + dimensions + "'/>\n" +
        "  <Constant name='New'><records>" + newValues + "</records></Constant>\n" +
        "  <Funnel name='All'><inputs><i>File</i><i>New</i></inputs></Funnel>\n" +
        "  <Copier name='Copy'><outputs><o>Values</o><o>Ids</o></outputs></Copier>\n" +
        "  <MinMax name='Range'/>\n" + range +
        "  <DValIdGenerator name='Ids'/>\n" +
        "  <XmlDimensionFileOutput name='Out' filename='" + new File(dir, "out.xml") + "'/>\n" +
        "  <link><from component='In' port='Out'/><to component='All' port='File'/></link>\n" +
        "  <link><from component='New' port='Out'/><to component='All' port='New'/></link>\n" +
        "  <link><from component='All' port='Out'/><to component='Copy' port='In'/></link>\n" +
        "  <link><from component='Copy' port='Values'/><to component='Ids' port='Dimensions'/></link>\n" +
        "  <link><from component='Copy' port='Ids'/><to component='Range' port='In'/></link>\n" +
        (range.length() == 0
         ? "  <link><from component='Range' port='Out'/><to component='Ids' port='Range'/></link>\n"
         : "  <link><from component='Limit' port='Out'/><to component='Ids' port='Range'/></link>\n") +
        "  <link><from component='Ids' port='Out'/><to component='Out' port='In'/></link>\n" +
        "</pipeline>";
  }

  Document output() throws Exception {
    SAXReader reader = new SAXReader(PreferredDocumentFactory.getDocumentFactory());
    // This parser feature is turned off so that a DOCTYPE in the written file does not make the
    // reader load an external DTD.
    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return reader.read(new File(dir, "out.xml"));
  }

  static String id(Document document, String name) {
    // Finds the ID of the DVAL whose displayed synonym equals name. Apple and Pear have no DISPLAY
    // attribute in the input, so their lookups pass only if the written file marks them as
    // displayed. The name is pasted into a quoted XPath literal.
    return document.valueOf("//DVAL[SYN[@DISPLAY='TRUE'] = '" + name + "']/DVAL_ID/@ID");
  }

  @Test
  public void theHierarchyIsWrittenBackWithIdsThatStayTheSameInTheNextRun() throws Exception {
    File dimensions = ForgeRun.write(new File(dir, "dimensions.xml"), DIMENSIONS);
    String pipeline = pipeline(dimensions, newValue("Fig", "/Fruit/Fig"), "");
    // Both runs share dir, so the second one reads the state left by the first.
    for (int run = 0; run < 2; run++) {
      ForgeRun.run(dir, pipeline);
      Document written = output();
      assertEquals("Fruit", written.valueOf("/DIMENSIONS/DIMENSION/@NAME"));
      assertEquals("10", written.valueOf("/DIMENSIONS/DIMENSION/DIMENSION_ID/@ID"));
      assertEquals("10", id(written, "Fruit"));
      assertEquals("11", id(written, "Apple"));
      assertEquals("12", id(written, "Pear"));
      // Fig's new id is above the largest Java int, and it is the same in both runs.
      assertEquals("2147483648", id(written, "Fig"));
      // Apple, Pear and the new Fig all sit under the Fruit node.
      assertEquals(3, written.selectNodes("/DIMENSIONS/DIMENSION/DIMENSION_NODE/DIMENSION_NODE").size());
      assertEquals("green", written.valueOf("//DVAL[DVAL_ID/@ID='12']/PROP[@NAME='colour']/PVAL"));
    }
  }

  @Test
  public void newIdsCountOnFromTheLargestIdTheRangeEverGave() throws Exception {
    File dimensions = ForgeRun.write(new File(dir, "dimensions.xml"), DIMENSIONS);
    // Limit reports 3000000000 as the maximum, so Fig gets the next id, 3000000001.
    ForgeRun.run(dir, pipeline(dimensions, newValue("Fig", "/Fruit/Fig"),
        "  <Constant name='Limit'><records><i><record><property name='maximum'>3000000000</property>" +
        "</record></i></records></Constant>\n"));
    assertEquals("3000000001", id(output(), "Fig"));
    // This run has no Limit, and MinMax sees only the file's ids. Fig still keeps 3000000001.
    ForgeRun.run(dir, pipeline(dimensions, newValue("Fig", "/Fruit/Fig"), ""));
    assertEquals("3000000001", id(output(), "Fig"));
  }

  @Test
  public void aSecondValueAtTheSamePathIsRefused() throws Exception {
    File dimensions = ForgeRun.write(new File(dir, "dimensions.xml"), DIMENSIONS);
    // Apple at /Fruit/Apple already exists in the file with id 11, so adding it again is refused.
    String message = ForgeRun.rootMessage(assertThrows(RuntimeException.class,
        () -> ForgeRun.run(dir, pipeline(dimensions, newValue("Apple", "/Fruit/Apple"), ""))));
    assertTrue(message.startsWith("DVal with duplicate id"), message);
  }
}
