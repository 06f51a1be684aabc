package com.midadex.forge.components.input;

/**
 * Interface that contains the specification of file-based inputs. The
 * <code>Filename</code> parameter is resolved relative to the
 * <code>BaseLocation</code>.
 * 
 * @see DelimitedFileInputConfig
 * @see DelimitedFileInput
 * @see DelimitedMultiFileInputConfig
 * @see FileInput
 * @see InputConfig
 */
public interface FileInputConfig extends InputConfig {
	/**
	 * Sets the filename. The filename is taken relative to the base location
	 * set by {@link #setBaseLocation}.
	 * 
	 * @param filename
	 *            the new value
	 */
	void setFilename(String filename);

	/**
	 * Gets the filename.
	 */
	String getFilename();

	/**
	 * Sets whether it is okay if the file does not exist.
	 * 
	 * @param missingFileAllowed
	 */
	void setMissingFileAllowed(boolean missingFileAllowed);

	/**
	 * Is it okay if the file does not exist?
	 */
	boolean getMissingFileAllowed();

	/**
	 * @param baseLocation directory to place the input data
	 */
	void setBaseLocation(String baseLocation);

	/**
	 * @return location into which the input data file will be placed
	 */
	String getBaseLocation();

}
