package com.midadex.forge.components.misc;

import com.midadex.forge.base.FilterConfig;

/**
 * The Logger is a filter that will pass records along to its outputs and will
 * also log them with the configured logger.  The typical use of the logger is
 * to catch a slice of the data at some output port so that it can be logged.
 */
public interface LoggerConfig extends FilterConfig {

	/**
	 * Sets the number of records which will be passed onward before the next
	 * record is logged.  This is used to avoid a huge amount of logging.
	 * If you set the value to zero then no record will be logged.
	 */
	public void setLogInterval(int logInterval);
	
	/**
	 * Gets the number of records between logged records.
	 */
	public int getLogInterval();
}
