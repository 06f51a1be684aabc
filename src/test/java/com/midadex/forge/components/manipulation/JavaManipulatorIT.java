/*
 * Integration tests that send three Emitter records through a component whose processMethod body
 * is Java source text, and check the records that reach a Receiver. The same pipeline helper
 * serves both JavaManipulator and FlatJavaManipulator. The last two tests run repeatedly in one
 * directory, so the compiled class stored under its state directory is carried from one run to the
 * next. They check that bad source fails with javac's message every time and that the class is
 * rewritten only when the source changes.
 */
package com.midadex.forge.components.manipulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.forge.ForgeRun;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Compiles and runs user code on records through Forge. */
public class JavaManipulatorIT {
  @TempDir File dir;

  /**
   * The manipulator's type is used as both the opening and the closing tag, and the component is
   * always named Change. That name also appears in the class file's path and in javac's messages.
   */
  static String pipeline(String manipulator, String processMethod) {
    return "<pipeline>\n" +
        "  <Emitter name='Emitter' recordCount='3'/>\n" +
        "  <" + manipulator + " name='Change'><processMethod>" + processMethod + "</processMethod></" + manipulator + ">\n" +
        "  <Receiver name='Receiver'/>\n" +
        "  <link><from component='Emitter' port='Out'/><to component='Change' port='In'/></link>\n" +
        "  <link><from component='Change' port='Out'/><to component='Receiver' port='In'/></link>\n" +
        "</pipeline>";
  }

  /**
   * A process method template. Replacing VALUE gives a string literal, while replacing "VALUE"
   * together with its quotes leaves a bare name that does not compile.
   */
  static final String ADD = "document.getRootElement().addElement(\"added\").setText(\"VALUE\");";

  static int count(String text, String part) {
    // Quoting makes part a literal, and the limit of -1 keeps trailing empty pieces, so n matches
    // give n + 1 pieces. For example, "ab ab" split on "ab" gives "", " " and "", which counts 2.
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  @Test
  public void javaManipulatorRunsItsProcessMethodOnEveryRecord() throws Exception {
    ForgeRun run = ForgeRun.run(dir, pipeline("JavaManipulator", ADD.replace("VALUE", "yes")));
    assertEquals(3, run.receivedCount(), run.output);
    assertEquals(3, count(run.output, "<added>yes</added>"), run.output);
  }

  @Test
  public void flatJavaManipulatorRunsItOnTheFlatRecord() throws Exception {
    ForgeRun run = ForgeRun.run(dir, pipeline("FlatJavaManipulator",
        "record.addProperty(\"double\").setValue(record.getProperty(\"seq\").getValue() + record.getProperty(\"seq\").getValue());"));
    for (int i = 0; i < 3; i++) {
      // After a string, i + i is joined as text, so i = 2 looks for 22 and the loop covers seq 0
      // to 2.
      assertTrue(run.output.contains("<property name=\"double\">" + i + i + "</property>"), run.output);
    }
  }

  @Test
  public void codeThatDoesNotCompileStopsEveryRunWithJavacsMessage() throws Exception {
    // A good run first leaves a compiled class behind, so the failing runs that follow start from
    // an existing class.
    ForgeRun.run(dir, pipeline("JavaManipulator", ADD.replace("VALUE", "yes")));
    String bad = pipeline("JavaManipulator", ADD.replace("\"VALUE\"", "yes"));
    // Two failing runs in a row show that the compile error is raised again and not skipped after
    // the first failure.
    for (int run = 0; run < 2; run++) {
      String message = ForgeRun.rootMessage(assertThrows(RuntimeException.class, () -> ForgeRun.run(dir, bad)));
      assertTrue(message.contains("Change.java:") && message.contains("error: cannot find symbol"), message);
    }
  }

  @Test
  public void theClassIsCompiledAgainOnlyWhenTheCodeChanges() throws Exception {
    // Where the compiled class of the component named Change is kept, under the run directory's
    // state tree.
    File classFile = new File(dir, "state/components/Change/state/Change.class");
    ForgeRun.run(dir, pipeline("JavaManipulator", ADD.replace("VALUE", "one")));
    // A modification time of 0 marks the file, so it is possible to tell whether the next run
    // rewrote it.
    assertTrue(classFile.setLastModified(0));
    ForgeRun.run(dir, pipeline("JavaManipulator", ADD.replace("VALUE", "one")));
    // The same source left the marked file untouched, so the class was not compiled again.
    assertEquals(0, classFile.lastModified());
    ForgeRun changed = ForgeRun.run(dir, pipeline("JavaManipulator", ADD.replace("VALUE", "two")));
    assertTrue(classFile.lastModified() > 0);
    assertEquals(3, count(changed.output, "<added>two</added>"), changed.output);
  }
}
