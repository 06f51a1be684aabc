package com.midadex.forge.components.midadex;

import com.midadex.forge.components.output.FileOutput;

/**
 * A convenience subclass of FileOutput whose configuration is an XmlDimensionMultiFileOutput; it
 * adds no attributes of its own.
 */
public class XmlDimensionFileOutput extends FileOutput implements XmlDimensionFileOutputConfig {

    /**
     * Create an <code>XmlDimensionFileOutput</code> with a new
     * XmlDimensionMultiFileOutput.
     */
    public XmlDimensionFileOutput() {
        this(new XmlDimensionMultiFileOutput());
    }

    /**
     * Create an <code>XmlDimensionFileOutput</code> with a preconfigured
     * XmlDimensionMultiFileOutput.
     */
    protected XmlDimensionFileOutput(XmlDimensionMultiFileOutputConfig config) {
        super(config);
    }
}
