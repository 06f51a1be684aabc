package com.midadex.forge.components.midadex;

import com.midadex.forge.components.output.FileOutputConfig;

/**
 * Configuration interface for BinaryRecordFileOutput.
 */
public interface BinaryRecordFileOutputConfig extends FileOutputConfig {

}
