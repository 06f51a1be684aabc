package com.midadex.forge.components.flow;

import com.midadex.forge.util.xml.PreferredDocumentFactory;
import com.midadex.forge.util.xml.XPathHelper;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.XPath;

public interface JoinerConfig extends AbstractJoinerConfig {
    public InputConfig getLeftInputConfig();
    public void setLeftInputConfig(InputConfig inputConfig);

    public InputConfig getRightInputConfig();
    public void setRightInputConfig(InputConfig inputConfig);

    /**
     * The InputConfig class is used to configure the inputs on the Joiner object.
     * <p/>
     * The member variables for this class are:
     * keyXPath - the XPath selecting the values to be joined on.
     * The default selects the property named 'key' of the record,
     * as in the example below.
     * <p/>
     * &lt;record>&lt;property name="key">&lt;/property>&lt;/record>
     */

    public static class InputConfig extends AbstractJoinerConfig.InputConfig {
        /**
         * By default it selects the property named 'key' directly under the record root.
         */
        XPath keyXPath = PreferredDocumentFactory.getDocumentFactory().createXPath("/record/property[@name='key']");
        public XPath getKeyXPath() { return keyXPath; }
        public void setKeyXPath(XPath xPath) { keyXPath = xPath; }

        /**
         * Returns the string values that keyXPath selects in the document.
         */
        public List selectKeys(Document document) { return XPathHelper.stringValues(keyXPath, document); }
    }
}
