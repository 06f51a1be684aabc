/*
 * Integration tests that write Emitter records to binary record files, read them back into an XML
 * file and compare the result with a plain Emitter run. They cover both the single-file components
 * and the multi-file ones. records turns an XML output file into the sorted XML strings of its
 * top-level elements. emitted runs the Emitter on its own with the same settings to give the
 * expected list. Because both lists are sorted, the order in which the files are read does not
 * matter.
 */
package com.midadex.forge.components.midadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.forge.ForgeRun;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Writes records to binary record files and reads them back through Forge. */
public class BinaryRecordFilesIT {
  @TempDir File dir;

  /** Returns the XML of the records in an XML output file, sorted. */
  List records(File file) throws Exception {
    // The top-level elements under the root are the records. Each one's XML text is collected and
    // the list is sorted, so two files are equal when they hold the same records in any order.
    List elements = new SAXReader(PreferredDocumentFactory.getDocumentFactory()).read(file).getRootElement().elements();
    List result = new ArrayList();
    for (int i = 0; i < elements.size(); i++) {
      result.add(((Element) elements.get(i)).asXML());
    }
    Collections.sort(result);
    return result;
  }

  String emitted(int count) throws Exception {
    // The reference run uses the same record and property counts as the tests, in its own expected
    // directory, so its state stays apart from the runs under test.
    ForgeRun.run(new File(dir, "expected"), "<pipeline>\n" +
        "  <Emitter name='Emitter' recordCount='" + count + "' propertyCount='2'/>\n" +
        "  <XmlFileOutput name='Out' filename='" + new File(dir, "expected.xml") + "'/>\n" +
        "  <link><from component='Emitter' port='Out'/><to component='Out' port='In'/></link>\n" +
        "</pipeline>");
    return records(new File(dir, "expected.xml")).toString();
  }

  @Test
  public void recordsWrittenToABinaryFileAreReadBackTheSame() throws Exception {
    File binary = new File(dir, "records.bin");
    // The first run writes the binary file, and the second, in another directory, reads it.
    ForgeRun.run(new File(dir, "write"), "<pipeline>\n" +
        "  <Emitter name='Emitter' recordCount='3' propertyCount='2'/>\n" +
        "  <BinaryRecordFileOutput name='Out' filename='" + binary + "'/>\n" +
        "  <link><from component='Emitter' port='Out'/><to component='Out' port='In'/></link>\n" +
        "</pipeline>");
    // The data is found under records-sgmt00.bin, with a segment suffix before the extension, not
    // under the given name.
    assertTrue(new File(dir, "records-sgmt00.bin").exists());
    // The input is given the name without the suffix and still reads the segment file written
    // above.
    ForgeRun.run(new File(dir, "read"), "<pipeline>\n" +
        "  <BinaryRecordFileInput name='In' filename='" + binary + "'/>\n" +
        "  <XmlFileOutput name='Out' filename='" + new File(dir, "read.xml") + "'/>\n" +
        "  <link><from component='In' port='Out'/><to component='Out' port='In'/></link>\n" +
        "</pipeline>");
    assertEquals(emitted(3), records(new File(dir, "read.xml")).toString());
  }

  @Test
  public void theMultiFileFormsSpreadRecordsOverFilesAndReadThemAll() throws Exception {
    ForgeRun.run(new File(dir, "run"), "<pipeline>\n" +
        "  <Emitter name='Emitter' recordCount='4' propertyCount='2'/>\n" +
        "  <BinaryRecordMultiFileOutput name='Write' filenameXPath=\"concat('" + dir +
        "/part', /record/property[@name='seq'] mod 2, '.bin')\" compressedXPath=\"'true'\"/>\n" +
        "  <BinaryRecordMultiFileInput name='Read' filenameXPath=\"/record/property[@name='filename']\"/>\n" +
        "  <XmlFileOutput name='Out' filename='" + new File(dir, "read.xml") + "'/>\n" +
        "  <link><from component='Emitter' port='Out'/><to component='Write' port='In'/></link>\n" +
        "  <link><from component='Write' port='Out'/><to component='Read' port='In'/></link>\n" +
        "  <link><from component='Read' port='Out'/><to component='Out' port='In'/></link>\n" +
        "</pipeline>");
    // As in the single-file case, each file gets the sgmt00 suffix.
    assertTrue(new File(dir, "part0-sgmt00.bin").exists() && new File(dir, "part1-sgmt00.bin").exists());
    assertFalse(ForgeRun.isOpen(new File(dir, "part0-sgmt00.bin")));
    // Matching emitted(4) exactly means every record comes back once, with none lost and none
    // repeated.
    assertEquals(emitted(4), records(new File(dir, "read.xml")).toString());
  }
}
