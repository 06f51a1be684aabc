package com.midadex.forge.components.midadex;

import com.midadex.forge.components.output.MultiFileOutputConfig;

/**
 * Configuration for {@link BinaryRecordMultiFileOutput}, which works like
 * MultiFileOutput except that the records are written in an efficient
 * binary format instead of raw xml.
 */
public interface BinaryRecordMultiFileOutputConfig extends MultiFileOutputConfig {
}
