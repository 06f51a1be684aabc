package com.midadex.forge.components.input;

import org.dom4j.XPath;

/**
 * Evaluated against the incoming record. An empty result makes the whole file one record.
 */
public interface XmlMultiFileInputConfig
	extends MultiFileInputConfig
{
	 /** Set the XPath used to obtain the path/location to find the records in a given file
	   * 
	   * @param recordPathXPath The XPath used.
	   */
	public void setRecordPathXPath(XPath recordPathXPath);
	 /** Get the XPath used to obtain the path/location to find the records in a given file
	   * 
	   * @return The XPath used.
	   */
	public XPath getRecordPathXPath();

}
