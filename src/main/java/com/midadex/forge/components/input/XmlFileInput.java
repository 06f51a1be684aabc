/*
 * Wraps a new XmlMultiFileInput configuration in a FileInput and keeps a record path string that
 * is mirrored into the RecordPath attribute.
 */
package com.midadex.forge.components.input;

/** An XmlMultiFileInput which restricts reading to a single file
 */
public class XmlFileInput
  extends FileInput
  implements XmlFileInputConfig
{
  String recordPath = "/records/record";
  
  public void setRecordPath(String recordPath)
  {
    this.recordPath = recordPath;
    setAttribute("RecordPath",recordPath);
  }
  
  public String getRecordPath()
  {
    return recordPath;
  }

  
  public XmlFileInput()
  {
    this(new XmlMultiFileInput());
  }

  protected XmlFileInput(XmlMultiFileInputConfig config)
  {
    super(config);
    // Re-applying the default path here sets the attribute from construction onward.
    setRecordPath(recordPath);
  }

}
