/*
 * Prints each record arriving on the single In input to standard output as pretty-printed XML,
 * preceded by the component and port names. The input port is an anonymous InputPort created
 * inside the engine constructor.
 */
package com.midadex.forge.components.misc;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;

import java.io.IOException;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * A Receiver component prints each record arriving on its input to
 * standard output.
 */
public class Receiver extends Component {

	{
		addInput("In");
		setShape(TERMINATOR_SHAPE);
	}

	public Component.Engine getEngine(Pipeline.Engine pipelineEngine) {
		return new Engine(pipelineEngine);
	}

	protected class Engine extends Component.Engine {

		protected Engine(Pipeline.Engine pipelineEngine) {
			super(pipelineEngine);
			//create an input
			new InputPort() {
				// Synchronized on the port so that output from concurrent calls to it is not
				// interleaved.
				public synchronized void process(Record record) {
		        	System.out.println("Component: " + Engine.this.getName() + ": ");
					System.out.println("received record on input: " + this.getName());
					try {
						XMLWriter xmlWriter = new XMLWriter(System.out,
								OutputFormat.createPrettyPrint());
						xmlWriter.write(record.getXML());
						xmlWriter.flush();
					} catch (IOException io) {
						io.printStackTrace();
						throw new RuntimeException(io);
					}
				}
			};  
		}
	}
}
