/*
 * Adds a record path string to the FileInputConfig settings.
 */
package com.midadex.forge.components.input;

public interface XmlFileInputConfig
	extends FileInputConfig
{
  public void setRecordPath(String recordPath);
  public String getRecordPath();
}
