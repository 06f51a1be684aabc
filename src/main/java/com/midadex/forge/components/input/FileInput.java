package com.midadex.forge.components.input;

import org.dom4j.XPath;

/**
 * Abstract subclass of Input to encapsulate the specification of file-based
 * inputs. The <code>Filename</code> parameter is resolved relative to the
 * <code>BaseLocation</code>.
 * 
 * @see DelimitedFileInputConfig
 * @see DelimitedFileInput
 * @see DelimitedMultiFileInputConfig
 * @see FileInputConfig
 * @see InputConfig
 */
public abstract class FileInput extends Input implements FileInputConfig {
	/**
	 * The filename
	 */
	protected String filename = "data.xml";

	/**
	 * Sets the filename.
	 * 
	 * @param filename the new value
	 */
	public void setFilename(String filename) {
		this.filename = filename;
		setAttribute("Filename", filename);
	}

	/**
	 * Gets the filename.
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * Defaults to "input" subdirectory
	 */
	String baseLocation = "input";

	/**
	 * @param baseLocation directory to place the input data (e.g. "input")
	 */
	public void setBaseLocation(String baseLocation) {
		this.baseLocation = baseLocation;
		// The filename XPath holds the base location that was current when it was built, so it is
		// rebuilt here.
		setFilename(filename); // sets input file to the new location
	}

	/**
	 * @return location into which the input data file will be placed
	 */
	public String getBaseLocation() {
		return baseLocation;
	}
  // Boolean flag describing whether unfound input files cause an exception
  // to be thrown
  //
  boolean missingFileAllowed = false;

  /**
   * Method to change the value of missingFileAllowed (when true, will not throw
   * exception if file is missing)
   *
   * @param allowed
   */
  public void setMissingFileAllowed(boolean allowed)
  {
    missingFileAllowed = allowed;
    setAttribute("MissingFileAllowed", new Boolean(missingFileAllowed));
  }

  /**
   * Method to return the value of missingFileAllowed (when true, will not throw
   * exception if file is missing)
   */
  public boolean getMissingFileAllowed()
  {
    return missingFileAllowed;
  }
	
	/**
	 * Override the setAttribute method in the superclass in order to treat
	 * <code>Filename</code> as a special case. The filename is stored as a
	 * constant, and the <code>XPath</code> passed on to the underlying
	 * component wraps it in <code>relative-location</code> so that it is
	 * resolved against the <code>BaseLocation</code>.
	 */
	protected void setAttribute(String name, Object value) {
		// The match ignores case, so "filename" is also wrapped.
		if (name.equalsIgnoreCase("Filename")) {
			XPath xpath = setAttributeConstant(name, value);
			// With base "input" and constant path p, this gives relative-location('input', p).
			xpath = xpath("relative-location('" + baseLocation + "', " + xpath
					.getText() + ")");
			setAttributeXPath(name, xpath);
		} else {
			super.setAttribute(name, value);
		}
	}

	/**
	 * Constructor
	 * 
	 * @param mfic
	 *            incoming <code>MultiFileInputConfig</code>
	 */
	protected FileInput(MultiFileInputConfig mfic) {
		super(mfic);
		// This runs after Input's constructor, when baseLocation has been initialized. Filename
		// cannot be set any earlier.
		setFilename(filename);
    setMissingFileAllowed(missingFileAllowed);
	}
}
