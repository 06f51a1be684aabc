package com.midadex.forge.components.flow;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.RecordData;
import com.midadex.forge.util.flat.FlatProperty;
import com.midadex.forge.util.flat.FlatRecord;

import java.util.Collection;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Joins records together that have a common key, to form a document that contains the relevant fragment of each one.
 * The combining operation is not customizable.
 * <p>
 * This component is compatible with updating.
 * <p>
 * @see com.midadex.forge.components.flow
 */
public class FlatCombiner extends AbstractCombiner
    implements FlatCombinerConfig
{
    /**
     * The name of the property used to pull out the value used to
     * group records.
     */
    String keyProperty = "key";
    
    /**
     * Obtains the name of the property used to pull out the value used to group records.
     * @return The property name.
     */
    public String getKeyProperty()
    {
        return keyProperty;
    }

    /**
     * Sets the name of the property used to pull out the value used to group records.
     * @param value The property name.
     */
    public void setKeyProperty(String value)
    {
        keyProperty = value;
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
         * A missing property gives a null key, so the record is emitted on its own.
         */
        protected String selectKey(Document document)
        {
            FlatProperty key = new FlatRecord(document).findProperty(keyProperty);
            return (key == null) ? null : key.getValue();
        }

        /**
         * Unlike Combiner, the members' root elements are not kept. Their contents are appended
         * under one "record" root, so the properties of all members sit side by side there.
         */
        protected Document combine(Collection group)
        {
            Document document = getDocumentFactory().createDocument();
            Element root = document.addElement("record");
            for (Iterator i = group.iterator(); i.hasNext();)
                root.appendContent(((RecordData) i.next()).getXML().getRootElement());
            
            return document;
        }
    }
    
    protected Component.Engine getEngine(Pipeline.Engine parent)
    {
        return new Engine(parent);
    }
}
