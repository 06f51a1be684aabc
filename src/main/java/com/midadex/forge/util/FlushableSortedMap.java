package com.midadex.forge.util;

import java.util.SortedMap;

/** A SortedMap which can also be flushed, closed and destroyed. */

public interface FlushableSortedMap extends Flushable, SortedMap {}
