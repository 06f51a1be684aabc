package com.midadex.forge.util;

import java.util.Map;

/** A Map which can also be flushed, closed and destroyed. */
public interface FlushableMap extends Flushable, Map {}
