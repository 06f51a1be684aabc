package com.midadex.forge.components.input;

import org.dom4j.XPath;

/**
 * Configuration for inputs that read one file per incoming record.
 */
public interface MultiFileInputConfig
	extends MultiInputConfig
{
	/**Set the XPath used to obtain the name of the file to read.
	 * 
	 * @param filenameXPath The XPath used.
	 */
	public void setFilenameXPath(XPath filenameXPath);
	/**Get the XPath used to obtain the name of the file to read.
	 * 
	 * @return The XPath used.
	 */
	public XPath getFilenameXPath();
  
  /** Set the XPath to select a flag indicating whether missing input files are allowed.
   * If the selected value is true, a missing file indicated by the <code>filenameXPath</code>
   * is logged and skipped; otherwise a warning is logged and reading is attempted anyway.
   * If no value is selected for a missing file, an exception is thrown.
   * 
   * @param  xpathMfa  the XPath to select the missing-file-allowed value
   */
  public void setMissingFileAllowedXPath(XPath xpathMfa);
  
  /**
   * Evaluated only when the selected file does not exist. An empty result then throws.
   */
  public XPath getMissingFileAllowedXPath();

}
