package com.midadex.forge.components.output;

import com.midadex.forge.base.ComponentConfig;

import org.dom4j.XPath;

/**
 * An interface that characterizes the properties of {@link MultiFileOutput}s.
 *
 */
public interface MultiFileOutputConfig
extends ComponentConfig {

    /**
     * The XPath that returns the file to which the record is written. If it
     * returns a semantically equivalent file, a single file is generated;
     * otherwise, multiple files are generated.
     *
     * @ESDKDescription An XPath expression that returns the file to which a
     *     record should be written. If it returns a semantically equivalent
     *     file, then a single file is generated; otherwise, multiple files are
     *     generated.
     * @ESDKRequired
     * @ESDKCategory Output
     */
    public void setFilenameXPath(XPath filenameXPath);
    /**
     * The result of this XPath must not be empty for any record; otherwise writing that record
     * fails.
     */
    public XPath getFilenameXPath();

    /**
     * A consolidated list of XPaths that select nodes to remove.
     *
     * @ESDKDescription A consolidated list of XPaths that select nodes to
     *     remove.
     * @ESDKRequired
     * @ESDKCategory Output
     */
    public void setRemoveNodesXPath(XPath removeNodesXPath);
    /**
     * Nodes this XPath selects are detached from each record before it is written.
     */
    public XPath getRemoveNodesXPath();

    /**
     * An XPath expression that returns <code>true</code> or <code>false</code>
     * to indicate whether the record file is compressed.
     *
     * @ESDKDescription An XPath expression that returns <code>true</code> or
     *     <code>false</code> to indicate whether the record file is compressed.
     * @ESDKRequired
     * @ESDKCategory Output
     */
    public void setCompressedXPath(XPath compressedXPath);
    /**
     * The result is read with Boolean.valueOf, so only "true", ignoring case, compresses. One file
     * must not receive both modes.
     */
    public XPath getCompressedXPath();
}
