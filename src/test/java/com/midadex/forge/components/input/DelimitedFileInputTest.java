/*
 * Unit tests that configure a DelimitedFileInput through its setters and read it with
 * Collector.collect. They compare the records' XML with expected strings. The input helper writes
 * the raw bytes, so each test controls the file's encoding and delimiters exactly. records sorts
 * the expected strings, so the order they are listed in does not matter. The comparison holds only
 * if the collected list comes in the same sorted order.
 */
package com.midadex.forge.components.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midadex.forge.ForgeRun;
import com.midadex.forge.base.Collector;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests the settings of DelimitedFileInput on the records it reads. */
public class DelimitedFileInputTest {
  /**
   * A fresh directory for each test. It holds the data file and the collector's state directory.
   */
  @TempDir File dir;

  /**
   * The file is written as bytes, not text, so that a test such as the ISO-8859-1 one can store
   * characters in another encoding. Only the name and filename are set, so each test changes just
   * the settings it checks.
   */
  DelimitedFileInput input(String name, byte[] content) throws Exception {
    File file = new File(dir, name);
    FileOutputStream out = new FileOutputStream(file);
    out.write(content);
    out.close();
    DelimitedFileInput input = new DelimitedFileInput();
    input.setName("Input");
    input.setFilename(file.getPath());
    return input;
  }

  List read(DelimitedFileInput input) {
    // Collector state goes into its own state subdirectory, apart from the data file.
    return Collector.collect(new File(dir, "state"), input);
  }

  /**
   * The array is sorted in place and then wrapped as a list. For example, the Apple record sorts
   * before the Plum one because the two strings first differ at the A and the P.
   */
  static List records(String[] xml) {
    Arrays.sort(xml);
    return Arrays.asList(xml);
  }

  @Test
  public void theFirstRowNamesTheColumnsAndWhitespaceAndEmptyColumnsGo() throws Exception {
    // With the defaults, " Apple " is trimmed to Apple and Plum's empty colour column gives no
    // colour property at all.
    DelimitedFileInput input = input("fruit.tsv", "name\tcolour\tsize\n Apple \tred\t3\nPlum\t\t2\n".getBytes("UTF-8"));
    assertEquals(records(new String[] {
        "<record><property name=\"name\">Apple</property><property name=\"colour\">red</property><property name=\"size\">3</property></record>",
        "<record><property name=\"name\">Plum</property><property name=\"size\">2</property></record>" }),
        read(input));
  }

  @Test
  public void whitespaceAndEmptyColumnsAreKeptWhenAsked() throws Exception {
    // Fig's row ends with a tab and then the newline, so its size column is an empty string, which
    // is now kept as an empty property.
    DelimitedFileInput input = input("fruit.tsv", "name\tcolour\tsize\n Apple \tred\t3\nPlum\t\t2\nFig\tgreen\t\n".getBytes("UTF-8"));
    input.setTrimWhitespace(false);
    input.setRemoveEmptyColumns(false);
    assertEquals(records(new String[] {
        "<record><property name=\"name\"> Apple </property><property name=\"colour\">red</property><property name=\"size\">3</property></record>",
        "<record><property name=\"name\">Plum</property><property name=\"colour\"></property><property name=\"size\">2</property></record>",
        "<record><property name=\"name\">Fig</property><property name=\"colour\">green</property><property name=\"size\"></property></record>" }),
        read(input));
  }

  @Test
  public void aGivenHeaderDelimitersAndEncodingAreUsed() throws Exception {
    // The umlaut is stored as a single ISO-8859-1 byte, so the record only matches if the input
    // decodes with the encoding set below. The explicit header means the first row is data, not
    // names.
    DelimitedFileInput input = input("fruit.csv", "Apple,gr\u00fcn\r\nPear,gelb\r\n".getBytes("ISO-8859-1"));
    input.setHeader(new String[] { "name", "colour" });
    input.setColumnDelimiter(",");
    // The Java text holds a backslash, r, backslash and n, not the control characters. The
    // expected records show the input reads it as the CR LF pair.
    input.setRowDelimiter("\\r\\n");
    input.setEncoding("ISO-8859-1");
    assertEquals(records(new String[] {
        "<record><property name=\"name\">Apple</property><property name=\"colour\">gr\u00fcn</property></record>",
        "<record><property name=\"name\">Pear</property><property name=\"colour\">gelb</property></record>" }),
        read(input));
  }

  @Test
  public void regexDelimitersMatchTheFieldsAndRows() throws Exception {
    // As regexes, the delimiters match the fields and rows themselves rather than the gaps between
    // them. [^;|]+ turns "name;colour|size" into three names. The row pattern matches only
    // non-empty lines, so the blank line is no row. "Plum;;purple" gives only two matches, so
    // purple lands in colour and size is absent.
    DelimitedFileInput input = input("fruit.txt", "name;colour|size\nApple;red|3\n\nPlum;;purple\n".getBytes("UTF-8"));
    input.setDelimitersAreRegex(true);
    input.setColumnDelimiter("[^;|]+");
    input.setRowDelimiter("[^\\n]+");
    assertEquals(records(new String[] {
        "<record><property name=\"name\">Apple</property><property name=\"colour\">red</property><property name=\"size\">3</property></record>",
        "<record><property name=\"name\">Plum</property><property name=\"colour\">purple</property></record>" }),
        read(input));
  }

  @Test
  public void rowsBeyondTheHeaderOrTheMaximumCountAreNotRead() throws Exception {
    // The Plum row has two columns against a one-name header and is left out. The expected Pear
    // record shows that the skipped row does not use up one of the two allowed records, so Fig is
    // the first row cut off.
    DelimitedFileInput input = input("fruit.tsv", "name\nApple\nPlum\tpurple\nPear\nFig\n".getBytes("UTF-8"));
    input.setMaxRecordCount(2);
    assertEquals(records(new String[] {
        "<record><property name=\"name\">Apple</property></record>",
        "<record><property name=\"name\">Pear</property></record>" }),
        read(input));
  }

  @Test
  public void aBaseLocationNamesTheDirectoryOfARelativeFilename() throws Exception {
    File data = new File(dir, "data");
    data.mkdirs();
    ForgeRun.write(new File(data, "fruit.tsv"), "name\nApple\n");
    // The base location name is looked up under this prefixed system property. The property stays
    // set for the rest of the JVM.
    System.setProperty("com.midadex.forge.fruitdata", data.getPath());
    DelimitedFileInput input = new DelimitedFileInput();
    input.setName("Input");
    input.setFilename("fruit.tsv");
    input.setBaseLocation("fruitdata");
    assertEquals(records(new String[] { "<record><property name=\"name\">Apple</property></record>" }),
                 read(input));
  }
}
