/*
 * Configuration type for the dimension file input; declares no attributes of its own.
 */
package com.midadex.forge.components.midadex;

import com.midadex.forge.components.input.FileInputConfig;

public interface XmlDimensionFileInputConfig extends FileInputConfig {}
