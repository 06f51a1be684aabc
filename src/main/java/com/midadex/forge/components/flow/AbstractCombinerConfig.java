package com.midadex.forge.components.flow;

import com.midadex.forge.base.ComponentConfig;

/**
 * Configuration interface for all {@link AbstractCombiner} implementations.
 * <p>
 * @see com.midadex.forge.components.flow
 */
public interface AbstractCombinerConfig
    extends ComponentConfig
{
}
