/*
 * For each incoming record, process asks the subclass for a Reader and runs it. The Reader takes
 * its record limit from the record through maxRecordCountXPath, and its read method hands
 * documents to emit. emit counts them and stops the reader with RecordCountOverflowException once
 * the limit is reached. outputRecord wraps each document in a new record whose identity combines
 * the source identity with a sequence number. After reading, makeUpdateable passes the count and
 * identity to trace as bytes, and handleDelete decodes those bytes to rebuild every child identity
 * and notify its deletion.
 */
package com.midadex.forge.components.input;

import com.midadex.forge.base.Filter;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.base.RecordFactory;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.XPath;

/** Abstract class providing basic functionality for MultiInputs.  Allows multiple records 
 * to be read recursively from the same file based on a record's specifications rather than 
 * just one record.  Cannot be used as a stand alone component.  The subclass should provide 
 * information on how to read a file or other object of the subclass' source.
 */
public abstract class MultiInput
	extends Filter
{
	/**
	 * The default evaluates to the string '-1', which the Reader turns into -1, meaning no limit.
	 */
	protected XPath maxRecordCountXPath = PreferredDocumentFactory.getDocumentFactory().createXPath("'-1'");
	
	public void setMaxRecordCountXPath(XPath maxRecordCountXPath)
	{
		this.maxRecordCountXPath = maxRecordCountXPath;
	}
	
	public XPath getMaxRecordCountXPath()
	{
		return maxRecordCountXPath;
	}

	public MultiInput()
	{
		setShape(DATA_SHAPE);
	}
	
	protected abstract class Engine
		extends Filter.Engine
	{
		protected Engine(Pipeline.Engine pipelineEngine)
		{
			super(pipelineEngine);
		}
	
		protected void process(Record record)
			throws IOException
		{
			// If getReader throws an IOException, it propagates before any reading starts.
			Reader reader = getReader(record);
			reader.processReader();
		}
		
		protected abstract Reader getReader(Record record) throws IOException;
		
		protected abstract class Reader
		{
			protected long maxRecordCount;
			/**
			 * This is the sequence number of the last child emitted, and also the count saved for
			 * later deletion.
			 */
			private long numRecords = 0;
			protected Record record;
			
			protected Reader(Record record)
			{
				this.record = record;
				// A selection that is not numeric yields NaN and is rejected; a fraction such as
				// 2.7 is cut down to 2 by longValue.
				Number number = maxRecordCountXPath.numberValueOf(record.getXML());
				if (number == null || Double.isNaN(number.doubleValue()))
					throw new RuntimeException(
                new StringBuilder("The XPath ").append(getMaxRecordCountXPath().getText()).append(" did not ")
                .append("select a record count from the record ").append(record.getXML().asXML()).toString());    
				else
					maxRecordCount = number.longValue();
			}
	
			protected void processReader()
				throws IOException
			{
				// makeUpdateable runs only after read returns normally, so an IOException from
				// read propagates and no count is saved.
				read();
        try {
          if (record.getIdentity() != null)
          	makeUpdateable(record, numRecords);
        } catch (IOException ioex) {
          throw new RuntimeException(ioex);
        }
      } 
	  	  
			protected abstract void read() throws IOException;
			
			protected void emit(Document document)
				throws RecordCountOverflowException
			{
			  // if we've specified a max record count (>-1)
			  // and we've processed max records, then throw exception to stop.
				if (maxRecordCount > -1 & numRecords >= maxRecordCount)
					throw new RecordCountOverflowException();
				
				// The counter is incremented before use, so sequence numbers start at 1, as the
				// loop in handleDelete expects.
				outputRecord(record, document, ++numRecords);
			}
	
			/**
			 * Thrown to indicate that the max record count has been exceeded and no more records
			 * should be read from the input.
			 */
			public class RecordCountOverflowException
				extends Exception
			{}
		}
		
		protected void makeUpdateable(Record record, long numRecords)
			throws IOException
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			// The long is written before the UTF string; handleDelete reads them back in that same
			// order.
			out.writeLong(numRecords);
			out.writeUTF(record.getIdentity());
			out.flush();
			trace(record, baos.toByteArray());
		}
	
	 	protected void outputRecord(Record record, Document outputDoc, long numRecords) {
	 		if (record.getIdentity() != null)
	 		{
				DocumentFactory docFactory = PreferredDocumentFactory.getDocumentFactory();
				Document identityDoc = docFactory.createDocument();
	        
				// For source identity abc and sequence 3, this builds an element i with attribute
				// i="abc" and text 3, serialized as the child's identity.
				Element e = docFactory.createElement("i"); 
				e.addAttribute("i", record.getIdentity());
				e.setText(new Long(numRecords).toString());
				identityDoc.setRootElement(e);
				String newRecID = identityDoc.asXML();
	            
				emit(getRecordFactory().createRecord(newRecID, outputDoc));
			}
			else
			{
				emit(getRecordFactory().createRecord(outputDoc));
			}
	 	}
	
		protected void handleDelete(byte[] bytes)
			throws IOException
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream in = new DataInputStream(bais);
			long recordCount = in.readLong();
			String idString = in.readUTF();
			
			DocumentFactory docFactory = PreferredDocumentFactory.getDocumentFactory();
			Document identityDoc = docFactory.createDocument();
			Element e = docFactory.createElement("i");
            identityDoc.setRootElement(e);
			e.addAttribute("i", idString);
			// The loop regenerates identities 1 through recordCount exactly as outputRecord built
			// them; a count of 0 deletes nothing, and a missing trace aborts the remaining
			// deletions.
			for (long i = 1; i <= recordCount; i++) 
			{
				e.setText(String.valueOf(i));
				String recordID = identityDoc.asXML();
				
				RecordFactory.Trace trace = getRecordFactory().extractTrace(recordID, getPipelineEngine());
				if (trace == null)
					throw new RuntimeException("The trace for the given record identity : " + recordID + " does not exist.  Deletion failed.");
				trace.notifyDelete();
			}
		}
	}
}
