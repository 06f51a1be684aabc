/*
 * A MultiMap which can also be flushed, closed and destroyed.
 */
package com.midadex.forge.util;

public interface FlushableMultiMap extends Flushable, MultiMap {}
