package com.midadex.forge.components.flow;

import com.midadex.forge.base.FilterConfig;

import org.dom4j.XPath;

/**
 * Config interface for Separator
 *
 * @see com.midadex.forge.components.flow.Separator
 */
public interface SeparatorConfig extends FilterConfig {

	/**
	 * Set the XPath for the Separator.
	 * @param xpath the XPath to set
	 */
	public void setXPath(XPath xpath);

	/**
	 * get the XPath for the Separator.
	 * @return xpath the XPath 
	 */
	public XPath getXPath();
}
