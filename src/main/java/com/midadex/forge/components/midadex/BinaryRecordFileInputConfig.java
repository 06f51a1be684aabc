package com.midadex.forge.components.midadex;

import com.midadex.forge.components.input.FileInputConfig;

/**
 * Configuration interface for BinaryRecordFileInput.
 *
 */
public interface BinaryRecordFileInputConfig extends FileInputConfig {

}
