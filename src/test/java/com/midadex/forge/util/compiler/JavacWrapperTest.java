/*
 * Compiles a one-class source file with JavacWrapper into a chosen output directory, then checks
 * that the class file lands there and that the directory is the first classpath URL that compile
 * returns.
 */
package com.midadex.forge.util.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests the javac switches that JavacWrapper passes. */
public class JavacWrapperTest {
  @TempDir File dir;

  @Test
  public void aDirectoryTakesTheClassesAndIsTheClasspath() throws Exception {
    File source = new File(dir, "My.java");
    FileWriter out = new FileWriter(source);
    out.write("public class My {}\n");
    out.close();
    File classes = new File(dir, "classes");
    classes.mkdirs();
    JavacWrapper compiler = new JavacWrapper();
    // directory is a field that is set directly before compile.
    compiler.directory = classes.getPath();
    URL[] classpath = compiler.compile(source);
    assertTrue(new File(classes, "My.class").isFile());
    assertEquals(classes.toURI().toURL(), classpath[0]);
  }
}
