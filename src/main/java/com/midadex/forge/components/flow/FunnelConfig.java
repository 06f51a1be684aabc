/*
 * Lets a Funnel's input port names be set.
 */
package com.midadex.forge.components.flow;

import com.midadex.forge.base.ComponentConfig;

public interface FunnelConfig extends ComponentConfig {
    public void setInputs(String[] inputs);
}
