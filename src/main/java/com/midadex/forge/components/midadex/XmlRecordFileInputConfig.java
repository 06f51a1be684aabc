package com.midadex.forge.components.midadex;

import com.midadex.forge.components.input.FileInputConfig;

/**
 * XmlRecordFileInput Configuration.
 */
public interface XmlRecordFileInputConfig extends FileInputConfig {
}
