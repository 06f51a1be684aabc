/*
 * Routes each record from the single input to at most one named output. Selectors are tried in
 * order, and the record goes to the output of the first selector whose XPath is true; a record
 * that no selector matches is dropped. Outputs are set by name through setOutputs, and the engine
 * checks when it is created that every selector names one of them.
 */
package com.midadex.forge.components.flow;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.util.xml.XPathHelper;

public class Switch extends Component implements SwitchConfig {

  /**
   * Replaces rather than extends the output list; an engine reads the list once, when it is
   * created.
   */
  public void setOutputs(String[] outputs) {
    clearOutputs();
    for (int i = 0; i < outputs.length; ++i) addOutput(outputs[i]);
  }

  Selector[] selectors = new Selector[0];
  public void setSelectors(Selector[] selectors) { this.selectors = selectors; }
  public Selector[] getSelectors() { return selectors; }

  public Switch() {
    addInput("In");
    setShape(EXTRACT_SHAPE);
  }

  public Component.Engine getEngine(Pipeline.Engine pipelineEngine) { return new Engine(pipelineEngine); }
  protected class Engine extends Component.Engine {
    class InputPort extends Component.Engine.InputPort {
      public void process(Record record) {
        // First match wins: the break skips later selectors, so a record is emitted at most once
        // even if several XPaths are true.
        for (int i = 0; i < selectors.length; ++i) {
          if (XPathHelper.booleanValue(selectors[i].xpath, record.getXML())) {
            getOutputPort(selectors[i].output).emit(record);
            break;
          }
        }
      }
      protected void portClosed() { for (int i = 0; i < outs.length; i++) outs[i].close(); }
    }

    /**
     * Sized from the component's outputs when the engine is built, and filled in the constructor.
     */
    OutputPort[] outs = new OutputPort[Switch.this.getOutputs().length];
    InputPort in = new InputPort();

    protected Engine(Pipeline.Engine pipelineEngine) {
      super(pipelineEngine);
      String[] outputs = Switch.this.getOutputs();
      for(int i = 0; i < outputs.length; ++i) outs[i] = new OutputPort(outputs[i]);
      // An unknown output name fails engine creation instead of surfacing while records flow.
      for(int i = 0; i < selectors.length; ++i) {
        if(getOutputPort(selectors[i].output) == null) { throw new RuntimeException(
          "Selector refers to non-existent output port: " + selectors[i].output);
        }
      }
    }
  }
}
