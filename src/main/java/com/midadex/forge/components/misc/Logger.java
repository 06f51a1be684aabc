package com.midadex.forge.components.misc;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Filter;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;

import java.io.IOException;
import java.io.StringWriter;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * The Logger is a filter that will pass records along to its outputs and will
 * also log them with the configured logger.  The typical use of the logger is
 * to catch a slice of the data at some output port so that it can be logged.
 */
public class Logger extends Filter implements LoggerConfig {
	
	int logInterval = 1;
	public void setLogInterval(int logInterval) {
		// Only negative values are refused. Zero is allowed and disables logging.
		if (logInterval < 0) throw new RuntimeException("Negative values are not allowed for logInterval.");
		this.logInterval = logInterval;
	}
	public int getLogInterval() { return logInterval; }
	
	private int recordCount = 0;
	java.util.logging.Logger log;
	
	{
		setShape(DATA_SHAPE);
	}
	
	protected class Engine extends Filter.Engine {
		
		java.util.logging.Logger log = java.util.logging.Logger.getLogger(getName());
		
		protected Engine(Pipeline.Engine pipelineEngine) {
			super(pipelineEngine);
		}
		
		protected void process(Record record) throws IOException {
			
			// The counter belongs to the Logger instance, is shared by all its engines and is
			// never reset, so it runs on across batches. The increment is synchronized to keep it
			// atomic.
			int recordCount;
			synchronized(Logger.this) {
				recordCount = ++Logger.this.recordCount;
			}
			
			// With logInterval 3, records 3, 6 and 9 are logged. Zero turns logging off and also
			// avoids a modulo by zero.
			if (logInterval > 0 && recordCount % logInterval == 0) {
				logRecord(record);
			}

			// The record is emitted whether or not it was logged.
			emit(record);
		}

		protected void logRecord(Record record) throws IOException {
			StringWriter sw = new StringWriter();
			XMLWriter xw = new XMLWriter(sw, OutputFormat.createPrettyPrint());
			xw.write(record.getXML());
			xw.close();
			log.info(sw.toString());
		}
	}

	protected Component.Engine getEngine(Pipeline.Engine pipelineEngine) {
		return new Engine(pipelineEngine);
	}

}
