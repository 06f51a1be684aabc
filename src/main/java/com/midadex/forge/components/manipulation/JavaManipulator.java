package com.midadex.forge.components.manipulation;

import com.midadex.forge.base.Filter;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.dom4j.Document;

/** 
 * A filter whose behaviour is given by a Java method that the user 
 * writes and that is called on every record as it passes through the component.
 * The method is compiled into a class when the first batch starts.
 */
public class JavaManipulator
  extends Filter
  implements JavaManipulatorConfig
{
  // Constructor
  public JavaManipulator(){  
    this.setShape(USER_PROCESS_SHAPE);
  }

  /**
   * Empty by default, so the generated class sees only the JVM's own class path.
   */
  String[] classpath = new String[0];
  /** 
   * @getter{getClasspath,
   * Retrieves the set of paths to search when looking for referenced classes.
   * @return a list of paths }
   *
   * @setter{setClasspath,
   * Specifies the set of paths to search when looking for referenced classes.
   * @param classpath a list of paths }   
   *
   */
  public String[] getClasspath(){ return classpath; }
  public void setClasspath(String[] classpath){ this.classpath = classpath; }

  String[] imports = new String[0];
  /**
   * @getter{getImports, Fetches an array of import statements required by the code in the Java fields.
   * @return an array of imports }
   *
   * @setter{setImports, Sets an array of import statements required by the code in the Java fields.
   * @param imports an array of imports }   
   */
  public String[] getImports(){ return this.imports; }
  public void setImports(String[] imports){ this.imports = imports; }

  String processMethod =
    ("/**\n" +
     " * Process method code goes here.\n" +
     " * Parameters:\n" +
     " *   document - org.dom4j.Document - the Document from the current record.\n" +
     " * For example, the following prints the record as XML:\n" +
     " * java.util.logging.Logger.getLogger(\"JavaManipulator\").info(document.asXML());\n" +
     " */");
  /** 
   * @getter{getProcessMethod,
   * Retrieves the text of a method that is called on each record.
   * @return the text of a Java method }
   * 
   * @setter{setProcessMethod,
   * Specifies the text of a method that is called on each record.
   * Parameters:
   *   document - org.dom4j.Document
   * @param processMethod the text of a Java method }   
   *
   */
  public com.midadex.forge.util.jmx.Text getProcessMethod() {
    return new com.midadex.forge.util.jmx.Text(processMethod);
  }
  public void setProcessMethod(com.midadex.forge.util.jmx.Text processMethod) {
    this.processMethod = processMethod.getString();
  }

  //----------------------------------------------------------------------
  // Engine definition:
  //----------------------------------------------------------------------

  protected com.midadex.forge.base.Component.Engine getEngine(Pipeline.Engine pipelineEngine){
    return new JavaManipulator.Engine(pipelineEngine);
  }

  public static abstract class Implementation
  {
    public abstract void process(Document document) throws IOException;
    public org.dom4j.DocumentFactory getDocumentFactory()
    {
      return com.midadex.forge.util.xml.PreferredDocumentFactory.getDocumentFactory();
    }
  }
  
  
  class Engine
    extends Filter.Engine
  {
    /**
     * Stays null until the first batchStarted. It is then reused for every later batch of this
     * engine.
     */
    Implementation impl;

    protected Engine(Pipeline.Engine pipelineEngine){
      super(pipelineEngine);
    }

    protected String getSuperclass() {
      return "JavaManipulator.Implementation";
    }

    protected String getProcessMethodSignature() {
      return "void process(Document document) throws IOException";
    }

    protected void batchStarted() throws java.io.IOException
    {
      // Compiling is costly, so it happens only once per engine.
      if (impl == null) { impl = makeImplementation(); }
    }

    // Generates, compiles and loads a subclass wrapping the user's process method.
    Implementation makeImplementation() {
      StringBuffer src = new StringBuffer();
      src.append("import java.util.*;\n");
      src.append("import java.io.*;\n");
      src.append("import org.dom4j.*;\n");
      src.append("import org.dom4j.io.*;\n");
      src.append("import org.dom4j.tree.*;\n");
      src.append("import com.midadex.forge.util.flat.*;\n");
      src.append("import com.midadex.forge.util.xml.*;\n");
      src.append("// BEGIN Imports\n");
      // Each entry is written as "import <entry>;", so give only the name, for example
      // java.text.*.
      for (int i = 0; i < imports.length; i++) {
        src.append("import ");
        src.append(imports[i]);
        src.append(";\n");
      }
      src.append("// END   Imports\n");
      // getName() becomes the public class name, so it must be a legal Java identifier.
      src.append("public class "+getName()+" extends com.midadex.forge.components.manipulation."+getSuperclass()+" {\n"); 
      src.append("    public "+getProcessMethodSignature()+" {\n");
      src.append("// BEGIN Process Method\n");
      // The user text is pasted verbatim as the method body. Unbalanced braces break compilation
      // of the whole class.
      src.append(processMethod);
      src.append("\n");
      src.append("// END   Process method\n");
      src.append("    }\n");
      src.append("}\n");
      String srcString = src.toString();

      com.midadex.forge.util.compiler.JavacWrapper compiler = new com.midadex.forge.util.compiler.JavacWrapper();
      compiler.classDirectory = getStateDirectory();
      compiler.log = getLogger();

      String pathSep = System.getProperty("path.separator");
      // The JVM class path comes first so the generated code resolves the forge and dom4j types.
      // User entries are appended after it.
      StringBuffer cpbuf = new StringBuffer(System.getProperty("java.class.path"));
      for (int i = 0; i < classpath.length; i++) {
        cpbuf.append(pathSep);
        cpbuf.append(classpath[i]);
      }
      compiler.classpath = cpbuf.toString();

      URL[] urls;
      try {
        // Returns the locations of the compiled output under the state directory. A compile error
        // is rethrown unchecked.
        urls = compiler.compile(srcString, getName());
      } catch (com.midadex.forge.util.compiler.JavacException je) {
        throw new RuntimeException("Failed to compile class "+getName(), je);
      }

      // Search order is the user classpath entries first, then the compiled output. Example: 2
      // entries plus 1 output URL gives an array of length 3.
      URL[] fullpath = new URL[classpath.length + urls.length];
      for (int i = 0; i < classpath.length; i++) {
        try {
          // Relative entries are resolved against the process's working directory.
          fullpath[i] = new File(classpath[i]).getCanonicalFile().toURI().toURL();
        } catch (java.net.MalformedURLException mue) {
          throw new RuntimeException("Internal error", mue);
        } catch (IOException ioe) {
          throw new RuntimeException("Invalid path component in classpath: "+classpath[i], ioe);
        }
      }
      System.arraycopy(urls, 0, fullpath, classpath.length, urls.length);

      try {
        // The generated class has only the implicit public no-argument constructor, which
        // newInstance needs.
        return (Implementation)new java.net.URLClassLoader(fullpath).loadClass(getName()).newInstance();
      } catch (InstantiationException ie) {
        throw new RuntimeException("Failed to instantiate class "+getName(), ie);
      } catch (IllegalAccessException iae) {
        throw new RuntimeException("Non-public default constructor for class "+getName(), iae);
      } catch (java.lang.ClassNotFoundException cnfe) {
        // The message lists the full search path to help find why the class was not found.
        StringBuffer cp = new StringBuffer("classpath=");
        cp.append(fullpath[0].toString());
        for (int i = 1; i < fullpath.length; i++) {
          cp.append(java.io.File.pathSeparatorChar);
          cp.append(fullpath[i].toString());
        }
        throw new RuntimeException(cp.toString(), cnfe);
      }
    }

    protected void process(Record record) throws java.io.IOException {
      // Relies on batchStarted having run first to set impl. The user method edits the document in
      // place, and the same record is then emitted.
      impl.process(record.getXML());
      emit(record);
    }
  }

}
