/*
 * Runs whole Forge pipelines that build index project files and then checks the files they write.
 * Each test sets the output directory through a system property, runs a pipeline, and reads back
 * the XML project file, its gzip dimension file, its auto propmap file and its gzip binary record
 * segments. The `pipeline` method feeds four records through a property mapper into EneOutput,
 * with the partition count as a parameter. The `records` method follows the project file's record
 * URLs, so the assertions stay independent of how records are split into segments or partitions.
 * The last test wires the auto propmap and project outputs by hand, without EneOutput.
 */
package com.midadex.forge.components.midadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.forge.ForgeRun;
import com.midadex.forge.util.io.BinaryFormatInputStream;
import com.midadex.forge.util.io.BinaryRecordReader;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Writes index files with EneOutput and its parts through Forge. */
public class EneOutputIT {
  /**
   * A fresh temporary directory for each test, so files from one run are never seen by another.
   */
  @TempDir File dir;
  File output;

  @BeforeEach
  void outputDirectory() {
    // The tests only ever look for written files under this directory, relative to it.
    output = new File(dir, "output");
    output.mkdirs();
    // Set before each run, because every file read in this class is looked for under this
    // directory.
    System.setProperty("com.midadex.forge.output", output.getPath());
  }

  /**
   * One dimension, Fruit, with root value 10 and children Apple 11 and Pear 12. Plum is absent, so
   * the AutoGen mapping has to create it.
   */
  static final String DIMENSIONS =
      "<DIMENSIONS><DIMENSION NAME='Fruit'><DIMENSION_ID ID='10'/>" +
      "<DIMENSION_NODE><DVAL TYPE='EXACT'><DVAL_ID ID='10'/><SYN>Fruit</SYN></DVAL>" +
      "<DIMENSION_NODE><DVAL TYPE='EXACT'><DVAL_ID ID='11'/><SYN>Apple</SYN></DVAL></DIMENSION_NODE>" +
      "<DIMENSION_NODE><DVAL TYPE='EXACT'><DVAL_ID ID='12'/><SYN>Pear</SYN></DVAL></DIMENSION_NODE>" +
      "</DIMENSION_NODE></DIMENSION></DIMENSIONS>";

  /**
   * Of the four records, the last has no colour and so gets no shade; the Plum record names a
   * fruit the dimension file lacks. Colour is renamed to shade, fruit is mapped into Fruit, and
   * EneOutput splits records on shade into partitionCount projects. The same dimension file also
   * feeds the PreservedDimensions port.
   */
  String pipeline(int partitionCount) throws Exception {
    File dimensions = ForgeRun.write(new File(dir, "dimensions.xml"), DIMENSIONS);
    return "<pipeline>\n" +
        "  <Constant name='Records'><records>" +
        "<i><record><property name='colour'>red</property><property name='fruit'>Apple</property></record></i>" +
        "<i><record><property name='colour'>green</property><property name='fruit'>Pear</property></record></i>" +
        "<i><record><property name='colour'>purple</property><property name='fruit'>Plum</property></record></i>" +
        "<i><record><property name='fruit'>Pear</property></record></i>" +
        "</records></Constant>\n" +
        "  <XmlDimensionFileInput name='Dimensions' filename='" + dimensions + "'/>\n" +
        "  <XmlDimensionFileInput name='Preserved' filename='" + dimensions + "'/>\n" +
        "  <PropertyMapper name='Mapper'><mappings>" +
        "<m><from>colour</from><to>shade</to><mode>Property</mode></m>" +
        "<m><from>fruit</from><to>Fruit</to><mode>AutoGen</mode></m></mappings></PropertyMapper>\n" +
        "  <EneOutput name='Ene' projectName='shop' partitionCount='" + partitionCount + "'>" +
        "<partitionProperties><p>shade</p></partitionProperties></EneOutput>\n" +
        "  <Receiver name='Files'/>\n" +
        "  <link><from component='Records' port='Out'/><to component='Mapper' port='Records'/></link>\n" +
        "  <link><from component='Dimensions' port='Out'/><to component='Mapper' port='Dimensions'/></link>\n" +
        "  <link><from component='Mapper' port='Records'/><to component='Ene' port='Records'/></link>\n" +
        "  <link><from component='Mapper' port='Dimensions'/><to component='Ene' port='Dimensions'/></link>\n" +
        "  <link><from component='Preserved' port='Out'/><to component='Ene' port='PreservedDimensions'/></link>\n" +
        "  <link><from component='Ene' port='Out'/><to component='Files' port='In'/></link>\n" +
        "</pipeline>";
  }

  Document xml(String name, boolean compressed) throws Exception {
    SAXReader reader = new SAXReader(PreferredDocumentFactory.getDocumentFactory());
    // External DTDs are not loaded, so parsing needs nothing beyond the file itself.
    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    InputStream in = new FileInputStream(new File(output, name));
    // Only dimension files are gzip; project and propmap files are plain XML.
    return reader.read(compressed ? new GZIPInputStream(in) : in);
  }

  /** The records of a project's record files, as "shade/dimension id", sorted. */
  List records(String project) throws Exception {
    List result = new ArrayList();
    List urls = xml(project, false).selectNodes("/PROJECT/RECORD_INPUTS/INPUT/@URL");
    for (int i = 0; i < urls.size(); i++) {
      BinaryRecordReader reader = new BinaryRecordReader(new BinaryFormatInputStream(new GZIPInputStream(
          new FileInputStream(new File(output, ((org.dom4j.Node) urls.get(i)).getText())))));
      // Reads until next returns null, which ends each segment file.
      for (Document record; (record = reader.next()) != null;) {
        result.add(record.valueOf("/record/property[@name='shade']") + "/" +
                   record.valueOf("/record/property[@name='dval_id_ref']"));
      }
    }
    Collections.sort(result);
    return result;
  }

  @Test
  public void oneProjectWithItsRecordDimensionAndAutoPropmapFiles() throws Exception {
    ForgeRun run = ForgeRun.run(dir, pipeline(1));
    // The Receiver prints each file EneOutput reports as a record with a filename property; the
    // project file is among them.
    assertTrue(run.output.contains("<property name=\"filename\">" + new File(output, "shop.xml") + "</property>"),
               run.output);
    Document project = xml("shop.xml", false);
    // The project refers to its sibling files by bare name, not by full path.
    assertEquals("shop.auto_propmap.xml", project.valueOf("/PROJECT/@AUTO_PROPMAP"));
    assertEquals("shop.dimensions.xml.gz", project.valueOf("/PROJECT/DIMENSION_INPUTS/INPUT/@URL"));
    // Red Apple maps to 11, green and shadeless Pear both map to 12, and Plum carries the
    // generated id 2147483648.
    assertEquals(ForgeRun.sorted(new String[] { "/12", "green/12", "purple/2147483648", "red/11" }), records("shop.xml"));

    Document dimensions = xml("shop.dimensions.xml.gz", true);
    // The generated Plum value is written with a displayed synonym and the same id the record
    // refers to.
    assertEquals("2147483648", dimensions.valueOf("//DVAL[SYN[@DISPLAY='TRUE'] = 'Plum']/DVAL_ID/@ID"));
    // Three children under the Fruit root: Apple, Pear and the generated Plum.
    assertEquals(3, dimensions.selectNodes("/DIMENSIONS/DIMENSION/DIMENSION_NODE/DIMENSION_NODE").size());

    Document autoPropmap = xml("shop.auto_propmap.xml", false);
    assertEquals("Fruit", autoPropmap.valueOf("/AUTO_PROPMAP/AUTO_PRECEDENCE_RULE/@NAME"));
    assertEquals("shade", autoPropmap.valueOf("/AUTO_PROPMAP/PROPNAME"));
  }

  @Test
  public void recordsArePartitionedByTheHashOfTheirPartitionPropertiesAndTheOthersCopied() throws Exception {
    // With two partitions, the project files are named shop-part0 and shop-part1 instead of shop.
    ForgeRun.run(dir, pipeline(2));
    for (int i = 0; i < 2; i++) {
      Document project = xml("shop-part" + i + ".xml", false);
      assertEquals("shop-part" + i + ".dimensions.xml.gz", project.valueOf("/PROJECT/DIMENSION_INPUTS/INPUT/@URL"));
    }
    // "purple".hashCode() is even and negative; "red" and "green" hash odd.
    assertEquals(ForgeRun.sorted(new String[] { "/12", "purple/2147483648" }), records("shop-part0.xml"));
    // The shadeless record "/12" appears in both partitions: a record without the partition
    // property is copied to every part instead of being hashed.
    assertEquals(ForgeRun.sorted(new String[] { "/12", "green/12", "red/11" }), records("shop-part1.xml"));
    // Each partition's project records the total partition count.
    assertEquals("2", xml("shop-part1.xml", false).valueOf("/PROJECT/RECORD_INPUTS/INPUT/@NUM_PARTITIONS"));
    // The unsuffixed dimension file is written even when partitioning.
    assertTrue(new File(output, "shop.dimensions.xml.gz").exists());
  }

  @Test
  public void autoPropmapAndProjectOutputsWriteTheirFilesFromRecords() throws Exception {
    File autoPropmap = new File(output, "own.auto_propmap.xml");
    File project = new File(output, "own.xml");
    // This record file holds no records, only a segment list. The project output is expected to
    // list the segment it names, not the file itself (see the last assertion).
    ForgeRun.write(new File(output, "own.records.binary.gz"),
                   "<segments><segment>own-sgmt00.records.binary.gz</segment></segments>");
    // The filenameXPath values are quoted string literals, so every record goes to the same fixed
    // file. The record and dimension files arrive as Constant records with a filename property.
    ForgeRun.run(dir, "<pipeline>\n" +
        "  <Constant name='Properties'><records><i><record><property name='property_name'>shade</property>" +
        "<property name='property_name'>size</property></record></i></records></Constant>\n" +
        "  <Constant name='Dimensions'><records><i><record><property name='dimension_name'>Fruit</property></record></i>" +
        "<i><record><property name='dimension_name'>Shop</property></record></i></records></Constant>\n" +
        "  <XmlAutoPropmapMultiFileOutput name='AutoPropmap' filenameXPath=\"'" + autoPropmap + "'\"/>\n" +
        "  <Constant name='RecordFiles'><records><i><record><property name='filename'>" + output +
        "/own.records.binary.gz</property></record></i></records></Constant>\n" +
        "  <Constant name='DimensionFiles'><records><i><record><property name='filename'>" + output +
        "/own.dimensions.xml.gz</property></record></i></records></Constant>\n" +
        "  <XmlProjectMultiFileOutput name='Project' filenameXPath=\"'" + project + "'\"/>\n" +
        "  <link><from component='Properties' port='Out'/><to component='AutoPropmap' port='Properties'/></link>\n" +
        "  <link><from component='Dimensions' port='Out'/><to component='AutoPropmap' port='Dimensions'/></link>\n" +
        "  <link><from component='AutoPropmap' port='Out'/><to component='Project' port='AutoPropmapFiles'/></link>\n" +
        "  <link><from component='RecordFiles' port='Out'/><to component='Project' port='RecordFiles'/></link>\n" +
        "  <link><from component='DimensionFiles' port='Out'/><to component='Project' port='DimensionFiles'/></link>\n" +
        "</pipeline>");
    Document written = xml("own.auto_propmap.xml", false);
    List rules = new ArrayList();
    // The rule order is not fixed, so the first two names are collected and sorted. If fewer than
    // two rules are written, get throws and the test fails.
    for (int i = 0; i < 2; i++) {
      rules.add(((org.dom4j.Node) written.selectNodes("/AUTO_PROPMAP/AUTO_PRECEDENCE_RULE/@NAME").get(i)).getText());
    }
    Collections.sort(rules);
    assertEquals(ForgeRun.sorted(new String[] { "Fruit", "Shop" }), rules);
    // Both property names from the single Properties record are written as PROPNAME entries.
    assertEquals(2, written.selectNodes("/AUTO_PROPMAP/PROPNAME[. = 'shade' or . = 'size']").size());
    Document projectXml = xml("own.xml", false);
    // Although the inputs give full paths, the project refers to each file by its bare name.
    assertEquals("own.auto_propmap.xml", projectXml.valueOf("/PROJECT/@AUTO_PROPMAP"));
    assertEquals("own.dimensions.xml.gz", projectXml.valueOf("/PROJECT/DIMENSION_INPUTS/INPUT/@URL"));
    assertEquals("own-sgmt00.records.binary.gz", projectXml.valueOf("/PROJECT/RECORD_INPUTS/INPUT/@URL"));
  }
}
