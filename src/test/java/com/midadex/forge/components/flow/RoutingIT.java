/*
 * Tests the routing components Copier, Funnel, Switch, FlatSwitch and Separator end to end through
 * ForgeRun. Most pipelines start from EMITTER, whose four records carry seq values 0 to 3, and
 * write each output through an XmlFileOutput to a file named after that output. seqs reads the seq
 * values back in file order and list turns an expected digit string into the same form, so each
 * assertion fixes both which records arrived and their order.
 */
package com.midadex.forge.components.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.midadex.forge.ForgeRun;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Copies, merges, switches and separates records through Forge. */
public class RoutingIT {
  @TempDir File dir;

  static final String EMITTER = "  <Emitter name='Emitter' recordCount='4'/>\n";

  /**
   * The file is the component name plus ".xml" in the test directory, which is where seqs looks
   * for it.
   */
  String output(String name) {
    return "  <XmlFileOutput name='" + name + "' filename='" + new File(dir, name + ".xml") + "'/>\n";
  }

  static String link(String from, String fromPort, String to, String toPort) {
    return "  <link><from component='" + from + "' port='" + fromPort + "'/><to component='" + to +
        "' port='" + toPort + "'/></link>\n";
  }

  List seqs(String output) throws Exception {
    return ForgeRun.values(new File(dir, output + ".xml"), "/records/record/property[@name='seq']");
  }

  /**
   * Splits text into one-character strings, so "0123" becomes the list 0, 1, 2, 3; this works only
   * for single-digit values.
   */
  static List list(String text) {
    List result = new ArrayList();
    for (int i = 0; i < text.length(); i++) {
      result.add(text.substring(i, i + 1));
    }
    return result;
  }

  String pipeline(String body) {
    return "<pipeline>\n" + EMITTER + body + "</pipeline>";
  }

  @Test
  public void copierSendsEachRecordToEveryOutput() throws Exception {
    ForgeRun.run(dir, pipeline(
        "  <Copier name='Copier'><outputs><o>A</o><o>B</o></outputs></Copier>\n" +
        output("A") + output("B") +
        link("Emitter", "Out", "Copier", "In") + link("Copier", "A", "A", "In") + link("Copier", "B", "B", "In")));
    // Both outputs get all four records in emission order.
    assertEquals(list("0123"), seqs("A"));
    assertEquals(list("0123"), seqs("B"));
  }

  @Test
  public void funnelMergesItsInputs() throws Exception {
    ForgeRun.run(dir, "<pipeline>\n" + EMITTER +
        "  <Emitter name='Other' recordCount='2'/>\n" +
        "  <Funnel name='Funnel'><inputs><i>X</i><i>Y</i></inputs></Funnel>\n" + output("Merged") +
        link("Emitter", "Out", "Funnel", "X") + link("Other", "Out", "Funnel", "Y") +
        link("Funnel", "Out", "Merged", "In") + "</pipeline>");
    // The expected list fixes how the four records from Emitter (0 to 3) and the two from Other (0
    // and 1) interleave in the merged file.
    assertEquals(list("001123"), seqs("Merged"));
  }

  String switchPipeline(String selectors) {
    return pipeline(
        "  <Switch name='Switch'><outputs><o>Even</o><o>One</o></outputs><selectors>" + selectors +
        "</selectors></Switch>\n" + output("Even") + output("One") +
        link("Emitter", "Out", "Switch", "In") + link("Switch", "Even", "Even", "In") +
        link("Switch", "One", "One", "In"));
  }

  @Test
  public void switchSendsARecordToItsFirstMatchingSelectorOnly() throws Exception {
    // Only the first matching selector counts. Record 0 matches both selectors but goes only to
    // Even, record 1 is odd and below 2 so goes to One, record 2 goes to Even, and record 3
    // matches neither and is dropped. The less-than sign is escaped because the XPath sits inside
    // XML.
    ForgeRun.run(dir, switchPipeline(
        "<s><output>Even</output><xpath>/record/property[@name='seq'] mod 2 = 0</xpath></s>" +
        "<s><output>One</output><xpath>/record/property[@name='seq'] &lt; 2</xpath></s>"));
    assertEquals(list("02"), seqs("Even"));
    assertEquals(list("1"), seqs("One"));
  }

  @Test
  public void aSelectorForAnOutputThatDoesNotExistIsRefused() throws Exception {
    // The only selector names Three, which is not among the Switch outputs, so the run fails; the
    // test compares the message ForgeRun.rootMessage returns for the thrown exception.
    String message = ForgeRun.rootMessage(assertThrows(RuntimeException.class, () -> ForgeRun.run(dir,
        switchPipeline("<s><output>Three</output><xpath>true()</xpath></s>"))));
    assertEquals("Selector refers to non-existent output port: Three", message);
  }

  @Test
  public void flatSwitchMatchesTheWholeKeyValue() throws Exception {
    // Each regex must match the whole seq value: [01] takes 0 and 1, and 2|3[0-9] takes 2 but not
    // 3, because 3 alone lacks the second digit, so record 3 goes to no output.
    ForgeRun.run(dir, pipeline(
        "  <FlatSwitch name='FlatSwitch' keyProperty='seq'><outputs><o>Low</o><o>High</o></outputs><selectors>" +
        "<s><output>Low</output><regex>[01]</regex></s><s><output>High</output><regex>2|3[0-9]</regex></s>" +
        "</selectors></FlatSwitch>\n" + output("Low") + output("High") +
        link("Emitter", "Out", "FlatSwitch", "In") + link("FlatSwitch", "Low", "Low", "In") +
        link("FlatSwitch", "High", "High", "In")));
    assertEquals(list("01"), seqs("Low"));
    assertEquals(list("2"), seqs("High"));
  }

  @Test
  public void separatorMakesARecordOfEachSelectedElement() throws Exception {
    // The single basket yields one record per /basket/fruit element, Apple then Plum, and the nut
    // element is not selected; each output record's root is fruit.
    ForgeRun.run(dir, "<pipeline>\n" +
        "  <Constant name='Basket'><records><item><basket><fruit>Apple</fruit><nut>Hazel</nut>" +
        "<fruit>Plum</fruit></basket></item></records></Constant>\n" +
        "  <Separator name='Separator' xpath='/basket/fruit'/>\n" + output("Fruit") +
        link("Basket", "Out", "Separator", "In") + link("Separator", "Out", "Fruit", "In") + "</pipeline>");
    List fruit = new ArrayList();
    fruit.add("Apple");
    fruit.add("Plum");
    assertEquals(fruit, ForgeRun.values(new File(dir, "Fruit.xml"), "/records/fruit"));
  }
}
