package com.midadex.forge.components.manipulation;

/**
 * @specContainer{XsltFileManipulator}
 *
 * 
 */
public interface XsltFileManipulatorConfig
  extends AbstractXsltManipulatorConfig
{
  /**
   * 
   * @property filename
   * @default stylesheet.xml
   * @type string
   * @obs_property_name stylesheetFilename
   * @description The name of the file containing the XSL stylesheet, relative to baseLocation unless it is an absolute path.
   */
  void setFilename(String stylesheetFilename);
  /**
   * An absolute path makes baseLocation irrelevant.
   */
  String getFilename();
  
  
  /**
   * 
   * @property baseLocation
   * @default input 
   * @type Virtual Pathname
   * @description The virtual path to the directory containing the file specified by filename property. A relative filename is resolved against this path.
   */
  void setBaseLocation(String baseLocation);
  /**
   * Only consulted when filename is a relative path.
   */
  String getBaseLocation();

}
