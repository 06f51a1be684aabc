package com.midadex.forge.components.misc;

import com.midadex.forge.base.FilterConfig;

import org.dom4j.XPath;

/**
 * Adds 'record identifier' functionality to a pipeline.
 * <p>
 * <b>CAUTION:</b> The use of this component, while providing flexibility, puts
 * the burden of correctness on the developer to ensure a pipeline is correct,
 * efficient and consistent with data from previous system runs. An example
 * being that the identifier information must pass through each filter in the
 * pipeline, transforming each record while leaving each identifier intact.
 */
public interface IdentifierConfig extends FilterConfig {
	/**
	 * Retrieves the currently configured XPath used for selecting the record
	 * identity.
	 */
	public XPath getIdentityXPath();

	/**
	 * Sets the XPath used to select the record identity.
	 */
	public void setIdentityXPath(XPath identityXPath);

	/**
	 * Retrieves the currently configured XPath used for selecting the identity
	 * action.
	 */
	public XPath getActionXPath();

	/**
	 * Sets the XPath used to select the identity action.
	 */
	public void setActionXPath(XPath actionXPath);
}
