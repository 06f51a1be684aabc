/*
 * Variant of the Java manipulator whose user-written process method receives a flat view of the
 * record instead of a dom4j Document. The engine supplies a different superclass name and method
 * signature when the user's code is wrapped into a generated class. That class extends
 * Implementation, whose Document overload wraps the document in a FlatRecord and calls the user's
 * method.
 */
package com.midadex.forge.components.manipulation;

import com.midadex.forge.base.Pipeline;
import com.midadex.forge.util.flat.FlatRecord;

import org.dom4j.Document;

public class FlatJavaManipulator
  extends JavaManipulator
{
  String flatProcessMethod =
    ("/**\n" +
     " * Process method code goes here.\n" +
     " * Parameters:\n" +
     " *   record - com.midadex.forge.util.flat.FlatRecord - Flat view of the current record.\n" +
     " * For example, the following prints the record as a list of key-value pairs:\n" +
     " * java.util.logging.Logger log = java.util.logging.Logger.getLogger(\"JavaManipulator\");\n" +
     " * for (Iterator it = record.properties().iterator(); it.hasNext(); ) {\n" +
     " *   FlatProperty prop = (FlatProperty)it.next();\n" +
     " *   log.getLogger(\"JavaManipulator\").info(prop.getName() + \"=\" + prop.getValue() + \"\\n\");\n" +
     " * }\n" +
     " */");

  public FlatJavaManipulator(){
    super();
    // Replaces the Document-based default template set by the parent's field initializer.
    this.processMethod = flatProcessMethod;

  }

  public com.midadex.forge.base.Component.Engine getEngine(Pipeline.Engine pipelineEngine){
    return new FlatJavaManipulator.Engine(pipelineEngine);
  }

  protected class Engine extends JavaManipulator.Engine {

    protected Engine(Pipeline.Engine pipelineEngine){
      super(pipelineEngine);
    }

    protected String getSuperclass() {
      // Appended after the manipulation package name to form the generated class's superclass.
      return "FlatJavaManipulator.Implementation";
    }

    protected String getProcessMethodSignature() {
      return "void process(FlatRecord record) throws IOException";
    }

  }

  public static abstract class Implementation
    extends JavaManipulator.Implementation
  {
    public abstract void process(FlatRecord record)
      throws java.io.IOException;

    public void process(Document document)
      throws java.io.IOException
    {
      // Called by the engine for each record, so the user's code only ever sees the flat view.
      process(new FlatRecord(document));
    }
  }
}
