/*
 * Configuration contract for the splitter: three XPaths for selecting split elements, deriving
 * their keys and assigning ids, plus the two stylesheets applied to them.
 */
package com.midadex.forge.components.flow;

import com.midadex.forge.base.ComponentConfig;

import org.dom4j.Element;
import org.dom4j.XPath;

public interface SplitterConfig extends ComponentConfig {
  void    setSplitXPath(XPath x);
  XPath   getSplitXPath();
  void    setKeyXPath(XPath x);
  XPath   getKeyXPath();
  void    setIdXPath(XPath x);
  XPath   getIdXPath();
  void    setReplacementStylesheet(Element x);
  Element getReplacementStylesheet();
  void    setSplitStylesheet(Element s);
  Element getSplitStylesheet();
}
