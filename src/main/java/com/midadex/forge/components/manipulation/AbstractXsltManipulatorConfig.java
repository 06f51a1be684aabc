/*
 * Configuration type shared by XSLT manipulators; it adds nothing beyond the filter configuration.
 */
package com.midadex.forge.components.manipulation;

import com.midadex.forge.base.FilterConfig;

public interface AbstractXsltManipulatorConfig
  extends FilterConfig
{
}
