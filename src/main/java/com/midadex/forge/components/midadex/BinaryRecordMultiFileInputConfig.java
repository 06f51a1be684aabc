package com.midadex.forge.components.midadex;

import com.midadex.forge.components.input.MultiFileInputConfig;

/**
 * Reads records in the Midadex binary record format.
 */
public interface BinaryRecordMultiFileInputConfig extends MultiFileInputConfig {  
}
