/*
 * Configuration type for DValIdGenerator; it adds nothing to ComponentConfig.
 */
package com.midadex.forge.components.midadex;

import com.midadex.forge.base.ComponentConfig;

public interface DValIdGeneratorConfig extends ComponentConfig 
{
}
