package com.midadex.forge.base;

/** Discards or ignores records.  May be used
 *  to intentionally ignore output from components
 *  (such as in the case of intermediate components
 *  which are being allowed to run only for their
 *  side effects).
 */
public class OutputEndCap extends Component {
  public OutputEndCap() {
    // The only port, so every record reaching this component arrives on "In".
    addInput("In");
  }

  class Engine extends Component.Engine {
    public Engine(Pipeline.Engine pipelineEngine) {
      super(pipelineEngine);

      // The port instance is not kept here. Its process ignores each record, so records sent to
      // this component are dropped.
      new Component.Engine.InputPort() {
        @Override
        public void process(Record record) { }
      };
    }
  }

  @Override
  protected Component.Engine getEngine(Pipeline.Engine pipelineEngine) {
    return new Engine(pipelineEngine);
  }
}
