package com.midadex.forge.components.misc;

import com.midadex.forge.base.ComponentConfig;

/**
 * The Emitter emits the configured number of records when its batch is
 * processed.  This component is typically used for testing the performance of
 * components downstream from the emitter.  The emitter can also be used when
 * you want to generate documents from numbers which will ultimately drive some
 * other part of your application pipeline.
 */
public interface EmitterConfig extends ComponentConfig {

	/**
	 * Sets the number of records to emit when the batch is processed.
	 */
	public void setRecordCount(int recordCount);
	
	/**
	 * Returns the number of records which will be generated when the batch is processed.
	 */
	public int getRecordCount();
	
	/**
	 * The number of properties which will be generated for each record.
	 */
	public void setPropertyCount(int propertyCount);
	
	/**
	 * Returns the number of properties which will be generated for each record.
	 */
	public int getPropertyCount();
}
