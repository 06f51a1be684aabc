package com.midadex.forge.components.flow;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.RecordData;
import com.midadex.forge.util.xml.PreferredDocumentFactory;
import com.midadex.forge.util.xml.XPathHelper;

import java.util.Collection;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * Joins records together that have a common key, to form a document that contains the relevant fragment of each one.
 * The combining operation is not customizable.
 * <p>
 * This component is compatible with updating.
 * <p>
 * @see com.midadex.forge.components.flow
 */
public class Combiner extends AbstractCombiner
    implements CombinerConfig
{
    /**
     * The {@link XPath} used to select the key from a record.  An empty value for which the XPath
     * also evaluates to false is treated as no key.
     */
    XPath keyXPath = PreferredDocumentFactory.getDocumentFactory().createXPath("/record/property[@name='key']");
    
    /**
     * Obtains the {@link XPath} used to select the key from a record.
     * @return The {@link XPath}.
     */
    public XPath getKeyXPath()
    {
        return keyXPath;
    }

    /**
     * Sets the {@link XPath} used to select the key from a record.
     * @param value The {@link XPath}.
     */
    public void setKeyXPath(XPath value)
    {
        keyXPath = value;
    }

    /**
     * The execution engine.
     */
    protected class Engine extends AbstractCombiner.Engine
    {
        /**
         * Constructor.
         * @param parent The parent pipeline engine.
         */
        protected Engine(Pipeline.Engine parent)
        {
            super(parent);
        }
       
        /**
         * An empty value is still a key when the XPath evaluates to true. Only an empty value that
         * also evaluates to false gives null, which makes the record a singleton of its own.
         */
        protected String selectKey(Document document)
        {
            String result = keyXPath.valueOf(document);
            if (result.equals("") && !XPathHelper.booleanValue(keyXPath, document))
                result = null;
            return result;
        }

        /**
         * Each member's root element is detached from its source document and moved under a
         * "combine" element named after this component, so the source documents lose their roots.
         */
        protected Document combine(Collection group)
        {
            Document document = getDocumentFactory().createDocument();
            Element root = document.addElement("combine");
            root.addAttribute("name", Combiner.this.getName());
            for (Iterator i = group.iterator(); i.hasNext();)
                root.add(((RecordData) i.next()).getXML().getRootElement().detach());
            
            return document;
        }
    }
    
    protected Component.Engine getEngine(Pipeline.Engine parent)
    {
        return new Engine(parent);
    }
}
