package com.midadex.forge;

import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/** Runs pipeline XML through Forge with the components that the jars under
 *  com.midadex.root register, as the start command does.
 */
public class ForgeRun {
  public final String output;
  public final int exitCode;

  ForgeRun(String output, int exitCode) {
    this.output = output;
    this.exitCode = exitCode;
  }

  /** Counts the records a Receiver printed. */
  public int receivedCount() {
    // With limit -1, trailing empty pieces are kept, so a match at the very end still counts. n
    // matches give n + 1 pieces.
    return output.split("received record on input", -1).length - 1;
  }

  /** Returns the message of the exception that started the chain. */
  public static String rootMessage(Throwable thrown) {
    while (thrown.getCause() != null) {
      thrown = thrown.getCause();
    }
    return thrown.getMessage();
  }

  /** Returns the values as a sorted list. */
  public static List sorted(String[] values) {
    List result = new ArrayList(Arrays.asList(values));
    Collections.sort(result);
    return result;
  }

  /** Returns the text of the nodes the XPath selects in an XML file, sorted;
   *  none when there is no file.
   */
  public static List values(File file, String xpath) throws Exception {
    List result = new ArrayList();
    if (file.exists()) {
      // With no file, the result stays an empty list.
      List nodes = new SAXReader(PreferredDocumentFactory.getDocumentFactory()).read(file).selectNodes(xpath);
      for (int i = 0; i < nodes.size(); i++) {
        result.add(((Node) nodes.get(i)).getText());
      }
    }
    Collections.sort(result);
    return result;
  }

  /** Tells if this process holds the file open (Linux's /proc). */
  public static boolean isOpen(File file) throws IOException {
    // Each entry is a link to a file this process holds open.
    File[] fds = new File("/proc/self/fd").listFiles();
    for (int i = 0; i < fds.length; i++) {
      // Canonical files resolve the links, so their targets are compared with the file rather than
      // the link names.
      if (file.getCanonicalFile().equals(fds[i].getCanonicalFile())) {
        return true;
      }
    }
    return false;
  }

  public static File write(File file, String text) throws IOException {
    file.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(file);
    out.write(text.getBytes("UTF-8"));
    out.close();
    return file;
  }

  /** Loads, compiles and runs the pipeline in this JVM, keeping the state in
   *  dir, and returns what it printed on standard output.
   */
  public static ForgeRun run(File dir, String pipelineXml) throws Exception {
    File file = write(new File(dir, "pipeline.xml"), pipelineXml);
    // The state lives under dir. Runs in the same dir share it, and runs in different dirs do not.
    System.setProperty("com.midadex.forge.state", new File(dir, "state").getPath());
    PrintStream original = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush, so everything printed reaches the buffer. System.out is restored in finally even
    // when the run throws.
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try {
      Forge forge = new Forge();
      forge.load(new SAXReader(PreferredDocumentFactory.getDocumentFactory()).read(file));
      forge.compile();
      forge.run();
    } finally {
      System.setOut(original);
    }
    // Failures propagate as exceptions, so a returned run always has exit code 0.
    return new ForgeRun(out.toString("UTF-8"), 0);
  }

  /** Starts a main class of Forge in its own JVM, in dir, with the root's jars
   *  as class path, and returns its output and exit code.
   */
  public static ForgeRun start(File dir, String mainClass, String[] args) throws Exception {
    String root = System.getProperty("com.midadex.root");
    List command = new ArrayList(Arrays.asList(new String[] {
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Dcom.midadex.root=" + root,
        "-cp", root + "/lib/java/*", mainClass }));
    command.addAll(Arrays.asList(args));
    // Standard error is merged into standard output, so one stream carries everything. It is read
    // to its end before waitFor, so the child never blocks on a full pipe.
    Process process = new ProcessBuilder(command).directory(dir)
        .redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
    return new ForgeRun(output, process.waitFor());
  }
}
