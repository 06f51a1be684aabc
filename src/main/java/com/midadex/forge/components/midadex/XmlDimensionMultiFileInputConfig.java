package com.midadex.forge.components.midadex;

import com.midadex.forge.components.input.MultiFileInputConfig;

/**
 * Configuration interface for XmlDimensionMultiFileInput.
 */
public interface XmlDimensionMultiFileInputConfig extends MultiFileInputConfig
{
}
