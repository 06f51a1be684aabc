package com.midadex.forge.components.flow;

import com.midadex.forge.base.ComponentConfig;

/**
 * Configuration interface for {@link Copier}.
 * <p>
 * @see com.midadex.forge.components.flow
 */
public interface CopierConfig
    extends ComponentConfig
{
    /**
     * Sets the names of all output ports.
     * @param outputs An array containing the names of output ports.
     */
    void setOutputs(String[] outputs);
}
