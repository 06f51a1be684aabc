package com.midadex.forge.components.input;

import com.midadex.forge.base.FilterConfig;

import org.dom4j.XPath;

/**
 * A value of -1 means no limit. The XPath must evaluate to a number.
 */
public interface MultiInputConfig
	extends FilterConfig
{
	/** Set the XPath to use to obtain the maximium number of records to read from the input source.
	 * If the maximum is set to -1, there will be no limit.
	 * 
	 * @param maxRecordCountXPath The XPath used.
	 */
	public void setMaxRecordCountXPath(XPath maxRecordCountXPath);
	/** Get the XPath used to obtain the maximium number of records to read from the input source.
	 * If the maximum is set to -1, there will be no limit.
	 * 
	 * @return The XPath used.
	 */
	public XPath getMaxRecordCountXPath();

}
