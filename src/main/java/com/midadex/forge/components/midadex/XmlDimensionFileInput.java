package com.midadex.forge.components.midadex;

import com.midadex.forge.components.input.FileInput;

/**
 * A convenience subclass of {@link com.midadex.forge.components.input.FileInput} using
 * {@link XmlDimensionMultiFileInput} as input.
 */
public class XmlDimensionFileInput extends FileInput implements XmlDimensionFileInputConfig {
    /**
     * Uses a fresh XmlDimensionMultiFileInput. Subclasses can pass a preconfigured one through the
     * protected constructor.
     */
    public XmlDimensionFileInput() {
        this(new XmlDimensionMultiFileInput());
    }
    protected XmlDimensionFileInput(XmlDimensionMultiFileInputConfig config) {
        super(config);
    }
}
