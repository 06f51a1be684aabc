package com.midadex.forge.components.output;

import com.midadex.forge.base.ComponentConfig;

/**
 * An interface that characterizes the properties of {@link FileOutput}s.
 *
 */
public interface FileOutputConfig
extends ComponentConfig {

    /**
     * The file to which records are written.
     *
     * @ESDKDescription The filename to which records are written.
     * @ESDKRequired
     * @ESDKCategory Output
     */
    public void setFilename(String filename);
    /**
     * Returns the plain string. The wrapped multi-file config receives it as a constant filename
     * XPath.
     */
    public String getFilename();

    /**
     * Indicates whether data records are compressed (<code>true</code>)
     * or not (<code>false</code>).
     *
     * @ESDKDescription Indicates whether data records are compressed
     *     (<code>true</code>) or not (<code>false</code>).
     * @ESDKRequired
     * @ESDKCategory Output
     */
    public void setCompressed(boolean compressed);
    /**
     * Returns the plain flag. The wrapped config receives it as the constant XPath "true" or
     * "false".
     */
    public boolean getCompressed();
}
