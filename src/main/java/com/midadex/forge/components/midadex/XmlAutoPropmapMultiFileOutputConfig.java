/*
 * Configuration interface for the XPath that chooses each auto-propmap file's name.
 */
package com.midadex.forge.components.midadex;

import com.midadex.forge.base.ComponentConfig;

import org.dom4j.XPath;

public interface XmlAutoPropmapMultiFileOutputConfig extends ComponentConfig {
    void setFilenameXPath(XPath path);
    XPath getFilenameXPath();
}
