package com.midadex.forge.util;

import java.util.Set;

/** A Set which can also be flushed, closed and destroyed. */
public interface FlushableSet extends Set, Flushable {}
