package com.midadex.forge.base;

/** A component with one input, "In", that checks the records it receives
 *  against a {@link Requirement}.
 */
public class Expector extends Component {
  /** What the records received by an Expector must satisfy. */
  public interface Requirement {
    void start();

    void check(Record record);

    /** Throws if the records received did not satisfy the requirement. */
    void finish();
  }

  Requirement requirement;

  public Expector(Requirement requirement) {
    this.requirement = requirement;
    // The only input. Links with a null input port are given "In".
    addInput("In");
  }

  protected Component.Engine getEngine(Pipeline.Engine pipelineEngine) {
    return new Component.Engine(pipelineEngine) {
      {
        new InputPort() {
          protected void process(Record record) {
            requirement.check(record);
          }

          // finish runs when the input closes, so a requirement that throws there fails the run.
          protected void portClosed() {
            requirement.finish();
          }
        };
      }

      // start runs when the batch starts, before any record is checked.
      protected void batchStarted() {
        requirement.start();
      }
    };
  }
}
