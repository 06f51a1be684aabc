package com.midadex.forge.components.flow;

import org.dom4j.XPath;

/**
 * Configuration interface for {@link Combiner}.
 * <p>
 * @see com.midadex.forge.components.flow
 */
public interface CombinerConfig
    extends AbstractCombinerConfig
{
    /**
     * Obtains the {@link XPath} used to select the key from a record.
     * @return The {@link XPath}.
     */
    XPath getKeyXPath();
    
    /**
     * Sets the {@link XPath} used to select the key from a record.
     * @param value The {@link XPath}.
     */
    void setKeyXPath(XPath value);
}
