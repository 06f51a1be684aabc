/*
 * Runs Forge pipelines that read XML record files and write them back out, plain, gzip, or split
 * across several files. `copy` builds a one-step pipeline from an input file to an output file
 * with extra output attributes. `names` reduces a parsed file to its sorted name values for
 * comparison. The multi-file test picks each record's file with an XPath and checks both the files
 * and the filename records sent downstream.
 */
package com.midadex.forge.components.output;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midadex.forge.ForgeRun;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reads and writes XML record files through Forge. */
public class XmlFilesIT {
  @TempDir File dir;

  /**
   * Three records, each with a different colour, so splitting by colour gives one record per file.
   */
  static final String FRUIT =
      "<records>\n" +
      "  <record><property name='name'>Apple</property><property name='colour'>red</property></record>\n" +
      "  <record><property name='name'>Plum</property><property name='colour'>purple</property></record>\n" +
      "  <record><property name='name'>Pear</property><property name='colour'>green</property></record>\n" +
      "</records>\n";

  /**
   * Sorted, so files with the same records in a different order still compare equal.
   */
  static List names(Document document) {
    List result = new ArrayList();
    List nodes = document.selectNodes("/records/record/property[@name='name']");
    for (int i = 0; i < nodes.size(); i++) {
      result.add(((Node) nodes.get(i)).getText());
    }
    Collections.sort(result);
    return result;
  }

  static Document read(InputStream in) throws Exception {
    return new SAXReader(PreferredDocumentFactory.getDocumentFactory()).read(in);
  }

  /**
   * The attributes string goes into the output element as is, such as "compressed='true'".
   */
  String copy(File in, File out, String attributes) {
    return "<pipeline>\n" +
        "  <XmlFileInput name='In' filename='" + in + "'/>\n" +
        "  <XmlFileOutput name='Out' filename='" + out + "' " + attributes + "/>\n" +
        "  <link><from component='In' port='Out'/><to component='Out' port='In'/></link>\n" +
        "</pipeline>";
  }

  @Test
  public void recordsReadFromAFileAreWrittenToAnother() throws Exception {
    File in = ForgeRun.write(new File(dir, "in.xml"), FRUIT);
    // The "out" subdirectory is not created by the test before the run.
    File out = new File(dir, "out/fruit.xml");
    // Each run gets its own work directory, so the two copies do not share state.
    ForgeRun.run(new File(dir, "plain"), copy(in, out, ""));
    List expected = names(read(new FileInputStream(in)));
    assertEquals(3, expected.size());
    assertEquals(expected, names(read(new FileInputStream(out))));
    assertEquals(3, read(new FileInputStream(out)).selectNodes("/records/record/property[@name='colour']").size());

    File zipped = new File(dir, "out/fruit.xml.gz");
    // Reads the first run's output and writes it again with gzip, so the check covers both the
    // plain round trip and compression.
    ForgeRun.run(new File(dir, "zipped"), copy(out, zipped, "compressed='true'"));
    assertEquals(expected, names(read(new GZIPInputStream(new FileInputStream(zipped)))));
  }

  @Test
  public void eachRecordGoesToTheFileItsXPathNames() throws Exception {
    File in = ForgeRun.write(new File(dir, "in.xml"), FRUIT);
    ForgeRun run = ForgeRun.run(dir,
        "<pipeline>\n" +
        "  <XmlFileInput name='In' filename='" + in + "'/>\n" +
        "  <XmlMultiFileOutput name='ByColour' rootElementName='fruit'\n" +
        "     filenameXPath=\"concat('" + dir + "/', /record/property[@name='colour'], '.xml')\"/>\n" +
        "  <Receiver name='Files'/>\n" +
        "  <link><from component='In' port='Out'/><to component='ByColour' port='In'/></link>\n" +
        "  <link><from component='ByColour' port='Out'/><to component='Files' port='In'/></link>\n" +
        "</pipeline>");
    // One filename record per written file reaches the Receiver.
    assertEquals(3, run.receivedCount(), run.output);
    String[] colours = { "red", "purple", "green" };
    String[] fruit = { "Apple", "Plum", "Pear" };
    for (int i = 0; i < 3; i++) {
      File file = new File(dir, colours[i] + ".xml");
      // Each colour file holds exactly the one fruit of that colour.
      assertEquals(fruit[i], read(new FileInputStream(file)).valueOf("/fruit/record/property[@name='name']"));
      assertEquals(true, run.output.contains("<property name=\"filename\">" + file + "</property>"), run.output);
    }
  }
}
