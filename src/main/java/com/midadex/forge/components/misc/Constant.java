package com.midadex.forge.components.misc;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.util.xml.XMLHelper;

import org.dom4j.Element;

/**
 * Although most components produce an indefinite amount of output which depends
 * on the input records, there are some cases where you just want to hard code
 * some values.  The Constant component can be used to inject a predetermined
 * set of records.  You configure the records as a list of elements which are
 * copied to build the XML records to emit.
 */
public class Constant extends Component implements ConstantConfig {

	{
		setShape(TERMINATOR_SHAPE);
		addOutput("Out");
	}
	
	Element[] records = new Element[0];
	public void setRecords(Element[] records) { this.records = records; }
	public Element[] getRecords() { return records; }
	
	protected Component.Engine getEngine(Pipeline.Engine pipelineEngine) {
		return new Engine(pipelineEngine);
	}

	protected class Engine extends Component.Engine {
		
		OutputPort out = new OutputPort();

		protected Engine(Pipeline.Engine pipelineEngine) {
			super(pipelineEngine);
		}

		protected void batchStarted() {
			enqueueTask(new Runnable() {
				public void run() {
					// Records go out in array order.
					for (int i = 0; i < records.length; i++) {
						// Each configured element is passed through XMLHelper.deepCopy before it
						// becomes a document root, so the configured array is never itself the
						// emitted record.
						out.emit(getRecordFactory().createRecord(getDocumentFactory().createDocument(XMLHelper.deepCopy(records[i]))));
					}
					// The port is closed after the last record, and even when the array is empty,
					// so downstream always sees the batch end.
					out.close();
				}
			});
		}
	}
}
