/*
 * Runs records through XmlMultiFileOutput and checks the files it writes under a JUnit temporary
 * directory. Each test builds records that carry a file and a value property, wires a Constant
 * component into the output through run, and reads the resulting files back with read, unzipping
 * where a file should be compressed. The filename XPath from fileXPath turns each record's file
 * property into a path inside the temporary directory, so each record chooses its own file. The
 * failure cases assert on the root message of the RuntimeException that the run throws.
 */
package com.midadex.forge.components.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.forge.ForgeRun;
import com.midadex.forge.base.Collector;
import com.midadex.forge.base.Component;
import com.midadex.forge.base.Link;
import com.midadex.forge.components.misc.Constant;
import com.midadex.forge.util.xml.PreferredDocumentFactory;
import com.midadex.forge.util.xml.XPathHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests how XmlMultiFileOutput chooses, compresses and fills its files. */
public class XmlMultiFileOutputTest {
  /**
   * A fresh directory per test; both the written files and the state directory that run hands to
   * Collector live here.
   */
  @TempDir File dir;

  /**
   * Builds a record element with two property children, named file and value, whose texts are the
   * arguments; the filename and compression XPaths in the tests select these.
   */
  static Element record(String file, String value) {
    Element record = PreferredDocumentFactory.getDocumentFactory().createElement("record");
    record.addElement("property").addAttribute("name", "file").setText(file);
    record.addElement("property").addAttribute("name", "value").setText(value);
    return record;
  }

  /**
   * Returns an output named Output whose filename is taken from the given XPath, evaluated against
   * each record.
   */
  XmlMultiFileOutput output(String filenameXPath) {
    XmlMultiFileOutput output = new XmlMultiFileOutput();
    output.setName("Output");
    output.setFilenameXPath(XPathHelper.createXPath(filenameXPath));
    return output;
  }

  /**
   * Feeds the records from a Constant into the output's In port over one link and runs both
   * through Collector.collect, which is given the output, its Out port and a state directory; the
   * tests read the returned list as what the output emitted.
   */
  List run(XmlMultiFileOutput output, Element[] records) {
    Constant constant = new Constant();
    constant.setName("Constant");
    constant.setRecords(records);
    return Collector.collect(new File(dir, "state"), new Component[] { constant, output },
        new Link[] { new Link(constant, "Out", output, "In") }, output, "Out");
  }

  /**
   * Parses a written file with the preferred document factory; the caller must say whether it was
   * gzipped, because a plain file is not unwrapped.
   */
  static Document read(File file, boolean compressed) throws Exception {
    return new SAXReader(PreferredDocumentFactory.getDocumentFactory()).read(
        compressed ? new GZIPInputStream(new FileInputStream(file)) : new FileInputStream(file));
  }

  /**
   * Builds an XPath that prefixes the file property with the temporary directory, so a record with
   * file f3.xml is written to dir/f3.xml.
   */
  String fileXPath() {
    return "concat('" + dir + "/', /record/property[@name='file'])";
  }

  @Test
  public void moreFilesThanOpenWritersStillGetAllTheirRecords() throws Exception {
    Element[] records = new Element[60];
    for (int i = 0; i < records.length; i++) {
      // Record i goes to file f(i mod 12), so each of the 12 files receives 5 records: f0 gets
      // values 0, 12, 24, 36 and 48.
      records[i] = record("f" + (i % 12) + ".xml", String.valueOf(i));
    }
    List written = run(output(fileXPath()), records);
    // Twelve entries come out, matching the twelve distinct files.
    assertEquals(12, written.size());
    for (int f = 0; f < 12; f++) {
      // Each file is a records document that holds all 5 of its records.
      assertEquals(5, read(new File(dir, "f" + f + ".xml"), false).selectNodes("/records/record").size());
    }
  }

  @Test
  public void compressionIsChosenPerFileAndMayNotChangeWithinOne() throws Exception {
    XmlMultiFileOutput output = output(fileXPath());
    // A record is compressed when its value property is zip, so a.xml.gz is gzipped and b.xml is
    // not.
    output.setCompressedXPath(XPathHelper.createXPath("/record/property[@name='value'] = 'zip'"));
    run(output, new Element[] { record("a.xml.gz", "zip"), record("b.xml", "plain") });
    assertEquals("zip", read(new File(dir, "a.xml.gz"), true).valueOf("/records/record/property[@name='value']"));
    assertEquals("plain", read(new File(dir, "b.xml"), false).valueOf("/records/record/property[@name='value']"));

    XmlMultiFileOutput mixed = output(fileXPath());
    mixed.setCompressedXPath(XPathHelper.createXPath("/record/property[@name='value'] = 'zip'"));
    String message = ForgeRun.rootMessage(assertThrows(RuntimeException.class,
        () -> run(mixed, new Element[] { record("c.xml", "zip"), record("c.xml", "plain") })));
    assertTrue(message.startsWith("Different records for the same output file"), message);
  }

  @Test
  public void singleDocumentsTakeOneRecordEach() throws Exception {
    XmlMultiFileOutput output = output(fileXPath());
    // In this mode a file holds a bare record as its root instead of a records wrapper, as the
    // XPath in the next read shows.
    output.setSingleDocument(true);
    run(output, new Element[] { record("one.xml", "1"), record("two.xml", "2") });
    assertEquals("2", read(new File(dir, "two.xml"), false).valueOf("/record/property[@name='value']"));

    XmlMultiFileOutput twice = output(fileXPath());
    twice.setSingleDocument(true);
    // A second record for the same file is refused in single-document mode.
    String message = ForgeRun.rootMessage(assertThrows(RuntimeException.class,
        () -> run(twice, new Element[] { record("same.xml", "1"), record("same.xml", "2") })));
    assertTrue(message.startsWith("A record was already written to the file"), message);
  }

  @Test
  public void aRecordWithoutAFilenameIsRefused() {
    // The filename XPath selects no node in these records, so no filename can be made and the run
    // fails with a message that names the XPath.
    String message = ForgeRun.rootMessage(assertThrows(RuntimeException.class,
        () -> run(output("/record/property[@name='missing']"), new Element[] { record("x.xml", "1") })));
    assertTrue(message.startsWith("The XPath /record/property[@name='missing'] did not select a filename"), message);
  }
}
