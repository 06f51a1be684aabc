package com.midadex.forge.components.midadex;

import com.midadex.forge.components.input.FileInput;

/**
 * XML record file input (filesystem).
 * <P>
 * This class may be used to load a single XML file consisting of
 * RECORDS/RECORD elements.
 * </P>
 */
public class XmlRecordFileInput extends FileInput implements XmlRecordFileInputConfig {
    /**
     * The single-file form delegates to a new multi-file reader.
     */
    public XmlRecordFileInput() {
        this(new XmlRecordMultiFileInput());
    }
    
    /**
     * Lets subclasses supply a different multi-file configuration.
     */
    protected XmlRecordFileInput(XmlRecordMultiFileInputConfig multiFileInput) {
        super(multiFileInput);
    }
}
