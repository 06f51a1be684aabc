package com.midadex.forge.components.flow;

import com.midadex.forge.base.FilterConfig;

import org.dom4j.XPath;

/**
 * Config interface for MinMax Component
 */
public interface MinMaxConfig extends FilterConfig {

  /**
   * Set the xpath used for obtaining the property whose value and min and
   * max are of interest.
   * 
   * @param xpathProp The xpath to be used
   */
  public void setPropXPath(XPath xpathProp);

  /**
   * Retrieve the xpath used for obtaining the property whose value and min and
   * max are of interest.
   * 
   * @return The xpath
   */
  public XPath getPropXPath();

} // MinMaxConfig
