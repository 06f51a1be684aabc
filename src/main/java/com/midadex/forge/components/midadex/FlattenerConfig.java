/*
 * Exposes Flattener's switch between path-style and bare property names.
 */
package com.midadex.forge.components.midadex;

import com.midadex.forge.base.FilterConfig;

public interface FlattenerConfig extends FilterConfig 
{
    void setUseXPathAsName(boolean useXPathAsName);
    boolean getUseXPathAsName();
}
