package com.midadex.forge.components.output;

/**
 * An interface that characterizes the properties of
 * {@link XmlMultiFileOutput}s.
 *
 */
public interface XmlMultiFileOutputConfig
extends MultiFileOutputConfig {

    /**
     * Determines the type of output to write.
     *
     * @ESDKDescription Indicates whether each XML file contains only a single
     *     record or it can have multiple records. In the latter case, a
     *     complete, valid XML document will be generated only once all records
     *     are processed.
     * @ESDKRequired
     * @ESDKCategory Output
     */
    void setSingleDocument(boolean singleDocument);

    /**
     * true writes each record to its own file; a second record for that file fails.
     */
    boolean getSingleDocument();

    /**
     * The name of the root element in the output XML document.
     *
     * @ESDKDescription The name of the root element in the output XML document.
     * @ESDKRequired
     * @ESDKCategory Output
     */
    void setRootElementName(String rootElementName);

    /**
     * Must not be empty; the implementation's setter throws on "".
     */
    String getRootElementName();
}
