package com.midadex.forge.util;

/** Handle exceptions that occur within asynchronous tasks. */
public interface Catcher {
	/**
	 * Takes Throwable, so it can receive Errors as well as Exceptions.
	 */
	void handle(Throwable t);
}
