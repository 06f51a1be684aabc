package com.midadex.forge.components.flow;

/**
 * Configuration interface for {@link FlatCombiner}.
 * <p>
 * @see com.midadex.forge.components.flow
 */
public interface FlatCombinerConfig
    extends AbstractCombinerConfig
{
    /**
     * Obtains the name of the property used to pull out the value used to group records.
     * @return The property name.
     */
    String getKeyProperty();
    
    /**
     * Sets the name of the property used to pull out the value used to group records.
     * @param value The property name.
     */
    void setKeyProperty(String value);
}
