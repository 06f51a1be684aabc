package com.midadex.forge.components.flow;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Pipeline;

import java.util.Collection;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Combines the document objects of two input ports to form a single resulting document.  The candidate
 * document pairs are discovered by evaluating keys for all records per input port using the designated
 * property and value for that input port.  A matching key on each input port forms an image pair that
 * is handed to the combine method.
 */
public class FlatJoiner extends AbstractJoiner
    implements FlatJoinerConfig
{
    /**
     * The configuration for the left input port.
     */
    FlatJoinerConfig.InputConfig leftInputConfig = new FlatJoinerConfig.InputConfig();

    /**
     * Obtains the configuration for the left input port.
     * @return The left input port configuration.
     */
    public FlatJoinerConfig.InputConfig getLeftInputConfig()
    {
        return leftInputConfig;
    }

    /**
     * Sets the configuration for the left input port.
     * @param config The left input port configuration.
     */
    public void setLeftInputConfig(FlatJoinerConfig.InputConfig config)
    {
        leftInputConfig = config;
    }
    
    /**
     * The configuration for the right input port.
     */
    FlatJoinerConfig.InputConfig rightInputConfig = new FlatJoinerConfig.InputConfig();

    /**
     * Obtains the configuration for the right input port.
     * @return The right input port configuration.
     */
    public FlatJoinerConfig.InputConfig getRightInputConfig()
    {
        return rightInputConfig;
    }

    /**
     * Sets the configuration for the right input port.
     * @param config The right input port configuration.
     */
    public void setRightInputConfig(FlatJoinerConfig.InputConfig config)
    {
        rightInputConfig = config;
    }

    /**
     * The execution engine.
     */
    protected class Engine extends AbstractJoiner.Engine
    {
        /**
         * Combines the paired images into a single document image.
         * @param left The input(0) paired image.
         * @param right The input(1) paired image.
         * @return A single document composed of both the paired images.
         */
        protected Document combine(Collection/*Document*/ left, Document right)
        {
            // Used when several left documents match one right document. Left contents come first,
            // then right. Properties with the same name from both sides are all kept.
            Document document = getDocumentFactory().createDocument();
            Element root = document.addElement("record");
            for (Iterator i = left.iterator(); i.hasNext();)
                root.appendContent(((Document) i.next()).getRootElement());
            root.appendContent(right.getRootElement());
            
            return document;
        }

        /**
         * Mirror of the other combine: the single left document comes first, then every matching
         * right document.
         */
        protected Document combine(Document left, Collection/*Document*/ right)
        {
            Document document = getDocumentFactory().createDocument();
            Element root = document.addElement("record");
            root.appendContent(left.getRootElement());
            for (Iterator i = right.iterator(); i.hasNext();)
                root.appendContent(((Document) i.next()).getRootElement());
            
            return document;
        }

        /**
         * Constructor.
         * @param parent The parent pipeline engine.
         */
        Engine(Pipeline.Engine parent)
        {
            // The engine keeps the config objects held when it is built; replacing them through a
            // setter later does not affect it.
            super(parent, leftInputConfig, rightInputConfig);
        }
    }

    /**
     * Creates the execution engine for this component.
     */
    protected Component.Engine getEngine(Pipeline.Engine parent)
    {
        return new Engine(parent);
    }
}
