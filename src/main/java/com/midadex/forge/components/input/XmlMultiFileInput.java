package com.midadex.forge.components.input;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/** This Component reads XML files and emits records. A file is specified in the
 * source XML document.  The location of the file is considered to be relative
 * to the location of the source XML document.  The records in the file are obtained 
 * by the use of an XPath. Example:
 * 
 * <input filename="input.xml"/>
 * 
 */
public class XmlMultiFileInput
	extends MultiFileInput
	implements XmlMultiFileInputConfig
{
	XPath recordPathXPath = PreferredDocumentFactory.getDocumentFactory().createXPath("/input/@record-path");

	public void setRecordPathXPath(XPath recordPathXPath)
	{
		this.recordPathXPath = recordPathXPath;
	}
	
	public XPath getRecordPathXPath()
	{
		return recordPathXPath;
	}
	
	protected Component.Engine getEngine(Pipeline.Engine pipelineEngine)
	{
		return new Engine(pipelineEngine);
	}
	
	protected class Engine
		extends MultiFileInput.Engine
	{
		protected Engine(Pipeline.Engine pipelineEngine)
		{
			super(pipelineEngine);
		}
	
		protected MultiInput.Engine.Reader getReader(Record record, File file)
		{
			return new XMLFileReader(record, file);
		}
		
		protected class XMLFileReader
			extends MultiInput.Engine.Reader
		{
			File file;
			
			protected XMLFileReader(Record record, File file)
			{
				super(record);
				this.file = file;
			}
	
			protected void read()
			{
				final String recordPath = recordPathXPath.valueOf(record.getXML());
				if (recordPath == null)
					throw new RuntimeException("The XPath " + recordPathXPath.getText() + " did not select a RecordPath from the record " + record.getXML().asXML());
	
				SAXReader saxReader = new SAXReader(getDocumentFactory(), false);
				// Some files don't have DTDs, so external DTDs are not loaded
				try {
					// Disables external DTD and entity loading. If a feature is unsupported, a
					// warning is logged and parsing goes on.
					saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} 
				catch (SAXException e) 
				{
					getLogger().log(Level.WARNING,
						"Error configuring SAXReader ",
						e);
				}
				if (!("".equals(recordPath)))
				{
					saxReader.addHandler(
						recordPath,
						new ElementHandler()
						{
							public void onStart(ElementPath path) {}
							
							// Rows are emitted while parsing. Detaching the row and clearing its
							// parent keeps earlier rows from piling up in memory.
							public void onEnd(ElementPath path) {
								Element row = path.getCurrent();
								//we only care about the row, don't want any of the tree that is built up to it.
								//we clear it out content wise so as to try to limit memory consumption
								Element parent = row.getParent();
								row.detach();
								if (parent != null) parent.clearContent();
								
								Document output = getDocumentFactory().createDocument();
								output.add(row);
	
								try {
									// On overflow, the RuntimeException thrown below aborts the
									// SAX parse. It reaches the DocumentException catch, where it
									// is recognised by name.
									emit(output);
								} catch (MultiInput.Engine.Reader.RecordCountOverflowException rcoe) {
									getLogger().info("MaxRecordCount (" + maxRecordCount +
									") exceeded.  No more records will be read from XML file: \"" + file + ".\"");
	
	                //throw an exception in the sax parser to stop reading
	                throw new RuntimeException(rcoe);
	              }
	            }
	          });
	        }
	
	        try
	        {
	          // getInputStream also registers the file for progress statistics.
	          Document doc = saxReader.read(getInputStream(file));
	          // Here emit can throw RecordCountOverflowException directly, for example when the
	          // maximum is 0, and the last catch absorbs it.
	          if ("".equals(recordPath)) 
	          {
	            // no record path: the whole document is a single record
	            emit(doc);
	          }
	        }
	        catch (IOException e)
	        {
	          // Errors are logged, not rethrown, so processReader still traces the records emitted
	          // before the failure.
	          getLogger().log(Level.WARNING,
	            "Error reading XML file: \"" + file + "\"",
	            e);
		}
		catch (DocumentException de) {
	         //Don't log the exception above when we get past the maxRecord count
	         if( de.getMessage().lastIndexOf("RecordCountOverflowException") != -1 )
	         	return;
	         	
	         // Reached only for real parse errors, since an overflow abort returned above.
	         getLogger().log(Level.WARNING,
		      "Error parsing XML file: \"" + file + "\"",
		      de);
	      }
	      catch (MultiInput.Engine.Reader.RecordCountOverflowException ignore)
	      {
	        // An overflow is not an error here; make sure it doesn't get logged as a warning
	      }
	    }
	  }
  }
}
