/*
 * Configuration contract for the uniquer, adding nothing to the filter settings.
 */
package com.midadex.forge.components.flow;

import com.midadex.forge.base.FilterConfig;

public interface UniquerConfig extends FilterConfig { }
