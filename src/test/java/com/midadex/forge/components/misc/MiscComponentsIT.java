/*
 * Runs the misc components in Forge pipelines and checks both what they pass on and what they log.
 * A handler added to the root logger before each test collects every message as "logger: message".
 * `logged` then counts those messages by logger name and text. The Identifier tests run several
 * pipelines in the same directory in turn, so identities stored by one run decide the action of
 * the next. Errors are checked through the root cause message of the thrown exception.
 */
package com.midadex.forge.components.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.forge.ForgeRun;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the misc components through Forge. */
public class MiscComponentsIT {
  @TempDir File dir;

  /**
   * Filled by the handler below, one "loggerName: message" entry per log record.
   */
  List messages = new ArrayList();
  Handler handler = new Handler() {
      public synchronized void publish(LogRecord record) {
        messages.add(record.getLoggerName() + ": " + record.getMessage());
      }
      public void flush() { }
      public void close() { }
    };

  @BeforeEach
  void listen() {
    // On the root logger, so messages from any named logger reach it. It is removed after each
    // test so handlers do not pile up across tests.
    java.util.logging.Logger.getLogger("").addHandler(handler);
  }

  @AfterEach
  void stopListening() {
    java.util.logging.Logger.getLogger("").removeHandler(handler);
  }

  synchronized int logged(String loggerName, String text) {
    int count = 0;
    for (int i = 0; i < messages.size(); i++) {
      String message = (String) messages.get(i);
      // The ": " after the name makes the match exact: counting for "Logger" does not pick up
      // "FlatLogger" messages.
      if (message.startsWith(loggerName + ": ") && message.contains(text)) {
        count++;
      }
    }
    return count;
  }

  @Test
  public void recordsAreMadeLoggedSampledPrintedAndCapped() throws Exception {
    ForgeRun run = ForgeRun.run(dir,
        "<pipeline>\n" +
        "  <Emitter name='Emitter' recordCount='3' propertyCount='2'/>\n" +
        "  <Logger name='Logger'/>\n" +
        "  <Sample name='Sample' count='2'/>\n" +
        "  <Receiver name='Receiver'/>\n" +
        "  <Constant name='Constant'><records>\n" +
        "    <item><record><property name='colour'>red</property></record></item>\n" +
        "    <item><record><property name='colour'>blue</property></record></item>\n" +
        "  </records></Constant>\n" +
        "  <FlatLogger name='FlatLogger'/>\n" +
        "  <link><from component='Emitter' port='Out'/><to component='Logger' port='In'/></link>\n" +
        "  <link><from component='Logger' port='Out'/><to component='Sample' port='In'/></link>\n" +
        "  <link><from component='Sample' port='Out'/><to component='Receiver' port='In'/></link>\n" +
        "  <link><from component='Constant' port='Out'/><to component='FlatLogger' port='In'/></link>\n" +
        "</pipeline>");
    // The Receiver gets all three Emitter records after Logger and Sample.
    assertEquals(3, run.receivedCount(), run.output);
    // Three records of two generated properties give six value properties in the printed output.
    assertEquals(6, run.output.split("<property name=\"value\">").length - 1, run.output);
    assertEquals(3, logged("Logger", "<property name=\"class\">Emitter</property>"));
    // The count of "received a record" messages expected under Sample's logger for this run.
    assertEquals(6, logged("Component.Sample.Sample", "received a record"));
    // FlatLogger writes each property as a PROPNAME line followed by a PROPVALUE line.
    assertEquals(1, logged("FlatLogger", "PROPNAME: colour\nPROPVALUE: red"));
    assertEquals(1, logged("FlatLogger", "PROPNAME: colour\nPROPVALUE: blue"));
  }

  /**
   * Two records, ids 1 and 2, each with its action as given.
   */
  String identifierPipeline(String firstAction, String secondAction) {
    return "<pipeline>\n" +
        "  <Constant name='Constant'><records>\n" +
        "    <item><record><property name='id'>1</property><property name='action'>" + firstAction + "</property></record></item>\n" +
        "    <item><record><property name='id'>2</property><property name='action'>" + secondAction + "</property></record></item>\n" +
        "  </records></Constant>\n" +
        "  <Identifier name='Identifier'/>\n" +
        "  <Receiver name='Receiver'/>\n" +
        "  <link><from component='Constant' port='Out'/><to component='Identifier' port='In'/></link>\n" +
        "  <link><from component='Identifier' port='Out'/><to component='Receiver' port='In'/></link>\n" +
        "</pipeline>";
  }

  @Test
  public void identitiesKnownFromAnEarlierRunDecideTheAction() throws Exception {
    // The first run records identities 1 and 2 in dir; the later runs in this test reuse dir and
    // see them.
    assertEquals(2, ForgeRun.run(dir, identifierPipeline("add", "add")).receivedCount());

    ForgeRun second = ForgeRun.run(dir, identifierPipeline("replace", "delete"));
    // Only the replaced record reaches the Receiver; the delete does not.
    assertEquals(1, second.receivedCount(), second.output);
    assertTrue(second.output.contains("replace"), second.output);

    // Id 1 is deleted. Id 2 is already gone, so "delete or ignore" skips it, and nothing reaches
    // the Receiver.
    assertEquals(0, ForgeRun.run(dir, identifierPipeline("delete", "delete or ignore")).receivedCount());

    // Deleting id 2 again, with no "or ignore", fails because the earlier run removed it.
    String missing = ForgeRun.rootMessage(assertThrows(RuntimeException.class,
        () -> ForgeRun.run(dir, identifierPipeline("add or replace", "delete"))));
    assertTrue(missing.startsWith(
        "The record identity 2 does not exist, therefore the action delete could not be applied"),
        missing);
  }

  @Test
  public void identifierRefusesUnknownActionsAndDuplicates() throws Exception {
    // Fresh subdirectories, so no earlier identities apply to these runs.
    String unknown = ForgeRun.rootMessage(assertThrows(RuntimeException.class,
        () -> ForgeRun.run(new File(dir, "unknown"), identifierPipeline("add", "insert"))));
    assertTrue(unknown.contains("selected an invalid action 'insert'"), unknown);

    String duplicate = ForgeRun.rootMessage(assertThrows(RuntimeException.class, () -> ForgeRun.run(new File(dir, "duplicate"),
        identifierPipeline("add", "add").replace(">2<", ">1<"))));
    assertTrue(duplicate.startsWith("A record with identity 1 was already processed in this batch"),
               duplicate);
  }

  @Test
  public void aNegativeLogIntervalIsRefused() throws Exception {
    Exception refused = assertThrows(Exception.class, () -> ForgeRun.run(dir,
        "<pipeline><Emitter name='E'/><Logger name='L' logInterval='-1'/></pipeline>"));
    // A negative logInterval is refused before any record is processed.
    assertEquals("Negative values are not allowed for logInterval.", ForgeRun.rootMessage(refused));
  }
}
