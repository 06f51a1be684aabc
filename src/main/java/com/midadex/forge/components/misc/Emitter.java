package com.midadex.forge.components.misc;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Pipeline;

import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The Emitter emits the configured number of records when its batch is
 * processed.  This component is typically used for testing the performance of
 * components downstream from the emitter.  The emitter can also be used when
 * you want to generate documents from numbers which will ultimately drive some
 * other part of your application pipeline.
 */
public class Emitter extends Component implements EmitterConfig {
	
	int recordCount = 0;
	public void setRecordCount(int recordCount) { this.recordCount = recordCount; }
	public int getRecordCount() { return recordCount; }

	int propertyCount = 0;
	public void setPropertyCount(int propertyCount) { this.propertyCount = propertyCount; }
	public int getPropertyCount() { return propertyCount; }
	
	public Emitter() {
		addOutput("Out");
		setShape(DATA_SHAPE);
	}

	protected class Engine extends Component.Engine {
		
		Component.Engine.OutputPort out = new Component.Engine.OutputPort();

		protected Engine(Pipeline.Engine pipelineEngine) {
			super(pipelineEngine);
		}

		protected void batchStarted() throws IOException {
			enqueueTask(new Runnable() {
				public void run() {
					// Each record holds class, name and seq properties, then propertyCount value
					// properties. For example, recordCount 2 and propertyCount 3 give seq 0 and 1,
					// each followed by values 0, 1 and 2. Zero or negative counts skip the loop.
					for (int i = 0; i < recordCount; i++) {
						Document doc = getDocumentFactory().createDocument();
						Element root = doc.addElement("record");
						root.addElement("property").addAttribute("name", "class").setText("Emitter");
						root.addElement("property").addAttribute("name", "name").setText(Emitter.this.getName());
						root.addElement("property").addAttribute("name", "seq").setText(String.valueOf(i));
						for (int j = 0; j < propertyCount; j++) {
							// All extra properties share the name "value" and differ only in their
							// text.
							root.addElement("property").addAttribute("name", "value").setText(String.valueOf(j));
						}
						out.emit(getRecordFactory().createRecord(doc));
					}
					// Closed even when no record was emitted, so downstream still sees the batch
					// end.
					out.close();
				}
			});
		}
	}

	protected Component.Engine getEngine(Pipeline.Engine pipelineEngine) {
		return new Engine(pipelineEngine);
	}
}
