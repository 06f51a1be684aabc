package com.midadex.forge.components.misc;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.util.flat.FlatProperty;
import com.midadex.forge.util.flat.FlatRecord;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

/**
 * The Flat Logger is an alternate form of the Logger which logs the XML records
 * in the <em>flattened</em> form.  The benefit of this is that you don't have
 * to write code to extract property names and values from the nested XML.  The
 * Flattened XML simply displays a list of properties with names and values.
 */
public class FlatLogger extends Logger implements FlatLoggerConfig {

	protected class Engine extends Logger.Engine {

		protected Engine(Pipeline.Engine pipelineEngine) {
			super(pipelineEngine);
		}

		/**
		 * Only the format changes. The interval check and the pass-through emit stay in
		 * Logger.Engine.process.
		 */
		protected void logRecord(Record record) {
			FlatRecord flatRecord = new FlatRecord(record);
			List properties = flatRecord.properties();
			StringWriter sw = new StringWriter();
			// Output looks like a RECORD banner followed by PROPNAME and PROPVALUE line pairs, one
			// pair per flattened property.
			sw.write("\n**** RECORD ****\n");
			for (Iterator it = properties.iterator(); it.hasNext();) {
				FlatProperty prop = (FlatProperty) it.next();
				sw.write("\nPROPNAME: " + prop.getName() + "\n");
				sw.write("PROPVALUE: " + prop.getValue() + "\n");
			}
			// The whole record goes out in one info call on the logger named after the component.
			log.info(sw.toString());
		}
	}

	protected Component.Engine getEngine(Pipeline.Engine pipelineEngine) {
		return new Engine(pipelineEngine);
	}
}
