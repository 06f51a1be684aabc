/*
 * Checks that the record-XML input components turn RECORD, PROP/PVAL and DVAL_ID elements into
 * Forge records of properties. The single-file test reads one file and inspects the records a
 * Receiver prints. The multi-file test passes two file names as Constant records and checks that
 * every file's records arrive.
 */
package com.midadex.forge.components.midadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.forge.ForgeRun;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reads files in the record XML format through Forge. */
public class XmlRecordInputIT {
  @TempDir File dir;

  /**
   * Apple has one dimension id, Plum none, and Pear two, which tests repeated references.
   */
  static final String RECORDS =
      "<RECORDS>\n" +
      "  <RECORD><PROP NAME='name'><PVAL>Apple</PVAL></PROP><PROP NAME='colour'><PVAL>red</PVAL></PROP><DVAL_ID ID='12'/></RECORD>\n" +
      "  <RECORD><PROP NAME='name'><PVAL>Plum</PVAL></PROP></RECORD>\n" +
      "  <RECORD><PROP NAME='name'><PVAL>Pear</PVAL></PROP><DVAL_ID ID='13'/><DVAL_ID ID='14'/></RECORD>\n" +
      "</RECORDS>\n";

  @Test
  public void eachRecordOfTheFileBecomesARecordOfProperties() throws Exception {
    File file = ForgeRun.write(new File(dir, "records.xml"), RECORDS);
    ForgeRun run = ForgeRun.run(dir, "<pipeline>\n" +
        "  <XmlRecordFileInput name='In' filename='" + file + "'/>\n" +
        "  <Receiver name='Receiver'/>\n" +
        "  <link><from component='In' port='Out'/><to component='Receiver' port='In'/></link>\n" +
        "</pipeline>");
    // One record per RECORD element.
    assertEquals(3, run.receivedCount(), run.output);
    // Properties keep file order, and each DVAL_ID ID becomes a dval_id_ref property after the
    // PROP values.
    assertTrue(run.output.contains("<record>\n  <property name=\"name\">Apple</property>\n" +
        "  <property name=\"colour\">red</property>\n  <property name=\"dval_id_ref\">12</property>\n</record>"), run.output);
    // Two DVAL_IDs give two dval_id_ref properties, in file order.
    assertTrue(run.output.contains("<property name=\"dval_id_ref\">13</property>\n" +
        "  <property name=\"dval_id_ref\">14</property>"), run.output);
  }

  @Test
  public void theMultiFileFormReadsEveryFileItIsGiven() throws Exception {
    File first = ForgeRun.write(new File(dir, "first.xml"), RECORDS);
    File second = ForgeRun.write(new File(dir, "second.xml"),
        "<RECORDS><RECORD><PROP NAME='name'><PVAL>Fig</PVAL></PROP></RECORD></RECORDS>");
    ForgeRun run = ForgeRun.run(dir, "<pipeline>\n" +
        "  <Constant name='Files'><records><i><input filename='" + first + "'/></i>" +
        "<i><input filename='" + second + "'/></i></records></Constant>\n" +
        "  <XmlRecordMultiFileInput name='In'/>\n" +
        "  <Receiver name='Receiver'/>\n" +
        "  <link><from component='Files' port='Out'/><to component='In' port='In'/></link>\n" +
        "  <link><from component='In' port='Out'/><to component='Receiver' port='In'/></link>\n" +
        "</pipeline>");
    // Three records from the first file plus one from the second.
    assertEquals(4, run.receivedCount(), run.output);
    assertTrue(run.output.contains("<property name=\"name\">Fig</property>"), run.output);
  }
}
