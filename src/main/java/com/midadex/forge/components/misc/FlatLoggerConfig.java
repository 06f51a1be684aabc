package com.midadex.forge.components.misc;

/**
 * The Flat Logger is an alternate form of the Logger which logs the flattened
 * record rather than the nested XML form.
 */
public interface FlatLoggerConfig extends LoggerConfig {
	// INTENTIONALLY BLANK
}
