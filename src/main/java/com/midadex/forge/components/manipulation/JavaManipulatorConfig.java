package com.midadex.forge.components.manipulation;

import com.midadex.forge.base.FilterConfig;

/**
 * @specContainer{JavaManipulator}
 *
 * 
 */
public interface JavaManipulatorConfig
  extends FilterConfig
{
  /**
   * @property classpath
   * @default No default value
   * @type list of string
   * @description A set of paths to search when looking for referenced classes. Paths may be absolute or relative to the working directory of the process.
   */
  void setClasspath(String[] classpath);
  /**
   * Entries are added to the compile class path and also searched when the generated class is
   * loaded.
   */
  String[] getClasspath();

  /**
   * @property imports
   * @default No default value
   * @type list of strings
   * @description An array of Java import statements used by the code in the Java fields. The imports you might need vary depending on the code written in these fields.
   */
  void setImports(String[] imports);
  /**
   * Each entry becomes "import <entry>;" in the generated source.
   */
  String[] getImports();

  /**
   * @property processMethod
   * @default No default value
   * @type java_method_text
   * @description The text exactly as it should appear between the curly-braces of a method that is called on each record. For a <code>JavaManipulator</code>, the content of the text must include the following field:
   * <p/>document &mdash; <code>org.dom4j.Document</code>
   */
  void setProcessMethod(com.midadex.forge.util.jmx.Text methodText);
  /**
   * Pasted verbatim as the method body. A FlatJavaManipulator passes a FlatRecord named record
   * instead of document.
   */
  com.midadex.forge.util.jmx.Text getProcessMethod();

}
