package com.midadex.forge.base;

import java.io.IOException;

/** A component with one input, "In", and one output, "Out".  Its engine
 *  processes each record received on "In", and closes "Out" once "In" has
 *  closed.
 */
public abstract class Filter extends Component implements FilterConfig {
  public Filter() {
    addInput("In");
    addOutput("Out");
  }

  /** The engine of a {@link Filter}; subclasses implement
   *  {@link #process(Record)}.
   */
  public abstract class Engine extends Component.Engine {
    Component.Engine.OutputPort out;
    Component.Engine.InputPort in;

    protected Engine(Pipeline.Engine pipelineEngine) {
      super(pipelineEngine);
      out = new OutputPort("Out");
      in = new InputPort("In") {
          protected void process(Record record) throws IOException {
            Engine.this.process(record);
          }

          protected void handleDelete(byte[] bytes) throws IOException {
            Engine.this.handleDelete(bytes);
          }

          protected void portClosed() throws IOException {
            Engine.this.portClosed();
          }
        };
    }

    /** Processes a record received on "In". */
    protected abstract void process(Record record) throws IOException;

    /** Handles the delete of a record traced by this filter. */
    protected void handleDelete(byte[] bytes) throws IOException {
    }

    /** Called once "In" has closed; closes "Out". */
    protected void portClosed() throws IOException {
      out.close();
    }

    /** Emits a record on "Out". */
    protected void emit(Record record) {
      out.emit(record);
    }

    /** Adds this filter to the trace of a record. */
    protected void trace(Record record, byte[] bytes) {
      in.trace(record, bytes);
    }

    /** Returns the number of updateable records received on "In". */
    protected long getUpdateCount() {
      return in.getUpdateCount();
    }
  }
}
