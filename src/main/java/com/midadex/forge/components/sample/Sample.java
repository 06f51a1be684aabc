/*
 * A pipeline component with one input "In" and one output "Out". For each record it logs "received
 * a record" count times and then emits the same record on the output. When the input port closes,
 * it closes the output.
 */
package com.midadex.forge.components.sample;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;

public class Sample extends Component implements SampleConfig {
	/**
	 * Number of log lines written per record; zero or a negative value writes none, but the record
	 * is still emitted.
	 */
	int count = 1;
	public void setCount(int count) { this.count = count; }
	public int getCount() { return count; }

	public Sample() { addInput("In"); addOutput("Out"); }

	public Component.Engine getEngine(Pipeline.Engine pipelineEngine) { return new Engine(pipelineEngine); }

	protected class Engine extends Component.Engine {
		InputPort in;
		OutputPort out;

		protected Engine(Pipeline.Engine pipelineEngine) {
			super(pipelineEngine);
			in = new InputPort() {
				public void process(Record rec) {
					if(rec.getIdentity() != null)
						trace(rec, rec.getIdentity().getBytes());
					logAndEmit(rec);
				}

				protected synchronized void handleDelete(byte[] id) {
					getLogger().info("delete record " + new String(id));
				}

				/* perform any flush-on-close operations within this routine */
				public void portClosed() {
					// Closing the input also closes the output, so the close is passed on
					// downstream.
					out.close();
				}
			};
			out = new OutputPort();
		}

		void logAndEmit(Record rec) {
			for(int i = 0; i < count; ++i)
				getLogger().info("received a record");
			out.emit(rec);
		}
	}
}
