package com.midadex.forge.components.output;

/**
 * A component used to create a file in XML format.
 *
 */
public class XmlFileOutput
extends FileOutput 
implements XmlFileOutputConfig {
    /**
     * Forwarded in the constructor, so the wrapped config always mirrors it.
     */
    boolean singleDocument = false;
    /**
     * Specifies the XML document's format.
     * <p>
     * If <code><b>true</b></code> then each XML file will
     * contain only a single record. If <code><b>false</b></code> then each XML
     * file that is specified by the <code>filename</code> may contain many records.
     * A complete XML document will be built for a <code>filename</code> only once all
     * input records for that file are fully processed.
     *
     * @ESDKDescription Indicates whether each XML file contains only a single
     *     record or it can have multiple records. In the latter case a complete,
     *     valid XML document will be generated only once all records are
     *     processed.
     * @ESDKRequired
     * @ESDKCategory Output
     */
    public void setSingleDocument(boolean singleDocument) {
        this.singleDocument = singleDocument;
        // Lands on the wrapped config's setSingleDocument, the only matching method name there.
        setAttribute("SingleDocument", new Boolean(singleDocument));
    }
    public boolean getSingleDocument() {
        return singleDocument;
    }

    String rootElementName = "records";
    /**
     * The name of the root element. The default is <code>records</code>.
     *
     * @ESDKDescription The name of the root element in the output XML document.
     * @ESDKRequired
     * @ESDKCategory Output
     */
    public void setRootElementName(String rootElementName) {
        this.rootElementName = rootElementName;
        // The wrapped setter rejects "" with IllegalArgumentException. By then this field has
        // already been changed.
        setAttribute("RootElementName", rootElementName);
    }
    public String getRootElementName() {
        return rootElementName;
    }

    /**
     * Each XmlFileOutput owns its own XmlMultiFileOutput, which becomes the component that
     * actually writes.
     */
    public XmlFileOutput() {
        this(new XmlMultiFileOutput());
    }

    /**
     * super(mfoc) has already forwarded the filename and compression. These two calls add the
     * XML-specific defaults.
     */
    protected XmlFileOutput(XmlMultiFileOutputConfig mfoc) {
        super(mfoc);

        // Push the defaults through to the wrapped XmlMultiFileOutputConfig.
        setRootElementName(rootElementName);
        setSingleDocument(singleDocument);
    }
}
