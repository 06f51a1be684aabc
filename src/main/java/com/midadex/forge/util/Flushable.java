package com.midadex.forge.util;

import java.io.IOException;

/** Command a testamentary IO flush. */
public interface Flushable {
	/**
	 * Any of the three operations may fail with IOException.
	 */
	void flush() throws IOException;
	void close() throws IOException;
	void destroy() throws IOException;
}
