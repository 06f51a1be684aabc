package com.midadex.forge.components.midadex;

import com.midadex.forge.components.input.MultiFileInputConfig;

/**
 * XmlRecordMultiFileInput Configuration.
 */
public interface XmlRecordMultiFileInputConfig extends MultiFileInputConfig {
}
