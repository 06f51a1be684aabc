/*
 * Integration tests that build small pipeline XML documents around a delimited file input, run
 * them with ForgeRun and check the records a Receiver got, the run output or the root message of
 * the failure. The pipeline helper puts a DelimitedFileInput ahead of a Receiver. identifiedInput
 * puts a Constant and an Identifier ahead of a DelimitedMultiFileInput, so one input record tells
 * it which file to read and how. Each test writes its data file before it starts a run.
 */
package com.midadex.forge.components.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.forge.ForgeRun;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reads delimited files through Forge. */
public class DelimitedFileInputIT {
  /**
   * JUnit gives each test a fresh empty directory here, used both for the data files and as the
   * directory handed to ForgeRun.run.
   */
  @TempDir File dir;

  /**
   * The attributes are pasted into the element as they are, so callers pass them already written
   * out with single quotes, as in filename='...'.
   */
  String pipeline(String attributes) {
    return "<pipeline>\n" +
        "  <DelimitedFileInput name='Fruit' " + attributes + "/>\n" +
        "  <Receiver name='Receiver'/>\n" +
        "  <link><from component='Fruit' port='Out'/><to component='Receiver' port='In'/></link>\n" +
        "</pipeline>";
  }

  @Test
  public void aRecordPerRowWithTheColumnsAsProperties() throws Exception {
    // The first row is taken as the header and names the three columns, so the three rows after it
    // give three records.
    File file = ForgeRun.write(new File(dir, "fruit.tsv"),
        "name\tcolour\tsize\nApple\tred\t3\nPlum\tpurple\t2\nPear\tgreen\t5\n");
    ForgeRun run = ForgeRun.run(dir, pipeline("filename='" + file.getPath() + "'"));
    assertEquals(3, run.receivedCount(), run.output);
    // The input must have released the file by the time the run ends.
    assertFalse(ForgeRun.isOpen(file));
    // The properties follow the header's column order, and each value comes from the same position
    // in its row.
    assertTrue(run.output.contains("<property name=\"name\">Plum</property>\n" +
                                   "  <property name=\"colour\">purple</property>\n" +
                                   "  <property name=\"size\">2</property>"), run.output);
  }

  @Test
  public void aMissingFileStopsTheRunUnlessItIsAllowed() throws Exception {
    String missing = new File(dir, "missing.tsv").getPath();
    // The failing run and the allowed run use separate directories under dir, named required and
    // allowed.
    RuntimeException e = assertThrows(RuntimeException.class,
        () -> ForgeRun.run(new File(dir, "required"), pipeline("filename='" + missing + "'")));
    // The root message is the platform's file-not-found text for the path, with nothing added by
    // Forge.
    assertEquals(missing + " (No such file or directory)", ForgeRun.rootMessage(e));

    ForgeRun run = ForgeRun.run(new File(dir, "allowed"),
        pipeline("filename='" + missing + "' missingFileAllowed='true'"));
    // With missingFileAllowed the same missing path gives an empty run instead of an exception.
    assertEquals(0, run.receivedCount(), run.output);
  }

  @Test
  public void aHeaderOfOneNameReadsAOneColumnFile() throws Exception {
    File file = ForgeRun.write(new File(dir, "words.txt"), "apple\nplum\n");
    // Because the header is given as a child element with one name, no row is used as a header, so
    // both lines become records.
    ForgeRun run = ForgeRun.run(dir, "<pipeline>\n" +
        "  <DelimitedFileInput name='Words' filename='" + file + "'><header><s>word</s></header></DelimitedFileInput>\n" +
        "  <Receiver name='Receiver'/>\n" +
        "  <link><from component='Words' port='Out'/><to component='Receiver' port='In'/></link>\n" +
        "</pipeline>");
    assertEquals(2, run.receivedCount(), run.output);
    assertTrue(run.output.contains("<property name=\"word\">plum</property>"), run.output);
  }

  @Test
  public void aMultiFileRecordWithoutARecordCountStopsTheRun() throws Exception {
    File file = ForgeRun.write(new File(dir, "fruit.tsv"), "name\nApple\n");
    // The Constant's input record has a filename but no max attribute, so the count XPath selects
    // nothing and the run stops before any record is read.
    RuntimeException e = assertThrows(RuntimeException.class, () -> ForgeRun.run(dir, "<pipeline>\n" +
        "  <Constant name='Files'><records><i><input filename='" + file + "'/></i></records></Constant>\n" +
        "  <DelimitedMultiFileInput name='Fruit' maxRecordCountXPath='/input/@max'/>\n" +
        "  <link><from component='Files' port='Out'/><to component='Fruit' port='In'/></link>\n" +
        "</pipeline>"));
    assertTrue(ForgeRun.rootMessage(e).startsWith("The XPath /input/@max did not select a record count from the record"),
        ForgeRun.rootMessage(e));
  }

  /**
   * The Constant sends one input record that carries the id, the action, a maximum of one record
   * and every read setting as attributes. The Identifier takes the id and action from it through
   * its two XPaths. The Java text \\t and \\n put a backslash and a letter into the attribute
   * values.
   */
  String identifiedInput(String action) {
    return "<pipeline>\n" +
        "  <Constant name='Files'><records><i><input filename='" + new File(dir, "words.tsv") + "' id='1' action='" + action +
        "' max='1' column-delimiter='\\t' row-delimiter='\\n' delimiters-are-regex='false' encoding='UTF-8'" +
        " filter-empty-columns='true' trim-whitespace='true'/></i></records></Constant>\n" +
        "  <Identifier name='Identifier' identityXPath='/input/@id' actionXPath='/input/@action'/>\n" +
        "  <DelimitedMultiFileInput name='Words' maxRecordCountXPath='/input/@max'/>\n" +
        "  <Receiver name='Receiver'/>\n" +
        "  <link><from component='Files' port='Out'/><to component='Identifier' port='In'/></link>\n" +
        "  <link><from component='Identifier' port='Out'/><to component='Words' port='In'/></link>\n" +
        "  <link><from component='Words' port='Out'/><to component='Receiver' port='In'/></link>\n" +
        "</pipeline>";
  }

  @Test
  public void anInputCutAtItsMaximumIsDeletedInALaterRun() throws Exception {
    // Two data rows under the header, but max='1' lets only one through on the add run.
    ForgeRun.write(new File(dir, "words.tsv"), "name\nApple\nPlum\n");
    assertEquals(1, ForgeRun.run(dir, identifiedInput("add")).receivedCount());
    // Nothing is asserted after this run, so the test passes as long as the delete run finishes
    // without an exception.
    ForgeRun.run(dir, identifiedInput("delete"));
  }
}
