package com.midadex.forge.components.misc;

import com.midadex.forge.base.ComponentConfig;

import org.dom4j.Element;

/**
 * Although most components produce an indefinite amount of output which depends
 * on the input records, there are some cases where you just want to hard code
 * some values.  The Constant component can be used to inject a predetermined
 * set of records.
 */
public interface ConstantConfig extends ComponentConfig {
	
	/**
	 * Sets the list of records to emit as Elements.  These elements will be 
	 * copied as the root of the records produced by the component.
	 */
	public void setRecords(Element[] records);
	
	/**
	 * Returns the list of records to emit as Elements.  These elements will be 
	 * copied as the root of the records produced by the component.
	 */
	public Element[] getRecords();
}
