/*
 * Configuration type for the dimension file output; declares no attributes of its own.
 */
package com.midadex.forge.components.midadex;

import com.midadex.forge.components.output.FileOutputConfig;

public interface XmlDimensionFileOutputConfig extends FileOutputConfig {}
