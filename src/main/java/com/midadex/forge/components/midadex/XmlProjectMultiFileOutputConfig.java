/*
 * Configuration of the project output: the XPath giving each record's project filename, plus the
 * partition count and index written onto binary inputs.
 */
package com.midadex.forge.components.midadex;

import com.midadex.forge.base.ComponentConfig;

import org.dom4j.XPath;

/**
 * XmlProjectMultiFileOutput Configuration.
 **/
public interface XmlProjectMultiFileOutputConfig extends ComponentConfig {
    public void setFilenameXPath(XPath filenameXPath);
    public XPath getFilenameXPath();

    public int getPartitionCount();
    public void setPartitionCount(int partitionCount);

    public int getPartition();
    public void setPartition(int partition);
}
