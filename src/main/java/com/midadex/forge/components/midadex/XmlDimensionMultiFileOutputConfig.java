package com.midadex.forge.components.midadex;

import com.midadex.forge.components.output.MultiFileOutputConfig;

/**
 * Configuration interface for an XmlDimensionMultiFileOutput Component.
 */


public interface XmlDimensionMultiFileOutputConfig extends MultiFileOutputConfig {

	/********* No extra methods - defaults from MultiFileOutputConfig will do **********/

}
